/*
 * Keeps a set of SHA-256 file digests and answers whether a given digest or file belongs to it.
 * Digests are stored wrapped in ByteBuffer so that set lookups compare array contents rather than
 * array identity. The set is saved to a file as a serialized list of plain byte arrays and read
 * back from any stream in that same form, with two shortcuts that load the lists supplied by Res.
 */
package pl.galmelix.sdkloader.jar.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.galmelix.sdkloader.versions.res.Res;

public class FileHashVerifier {

	private Set<ByteBuffer> hashSet = new HashSet<ByteBuffer>();

	public Set<ByteBuffer> getHashSet() {
		return hashSet;
	}

	public void setHashSet(Set<ByteBuffer> hashSet) {
		this.hashSet = hashSet;
	}

	public boolean contains(byte[] hash) {
		// Wrapping gives content-based equals and hashCode; a raw byte[] key would only match the
		// very same array instance.
		return hashSet.contains(ByteBuffer.wrap(hash));
	}

	public boolean contains(File f) {
		try {
			// Hashes the whole file with SHA-256; a file that cannot be opened is reported and
			// treated as absent, so the method returns false.
			byte[] hash = DigestUtils.digestFile(DigestUtils.DigestAlgo.SHA256, f);
			return hashSet.contains(ByteBuffer.wrap(hash));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void serialize(FileHashVerifier jarHashVerifier,
			File outputFile) throws IOException {
		// Unwraps to plain byte arrays because ByteBuffer is not Serializable, and a list of
		// arrays is the form deserialize expects.
		List<byte[]> hashList = new ArrayList<byte[]>();
		for (ByteBuffer hashBB : jarHashVerifier.getHashSet()) {
			hashList.add(hashBB.array());
		}
		try (ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(outputFile))) {
			oos.writeObject(hashList);

		}
	}

	public static FileHashVerifier deserializeJar() throws ClassNotFoundException, IOException {
		return deserialize(Res.loadHList());
	}
	
	public static FileHashVerifier deserializeNative() throws ClassNotFoundException, IOException {
		return deserialize(Res.loadWList());
	}

	@SuppressWarnings("unchecked")
	public static FileHashVerifier deserialize(InputStream inputStream) throws ClassNotFoundException, IOException {
		FileHashVerifier jarHashVerifier = new FileHashVerifier();
		try (ObjectInputStream ois = new ObjectInputStream(inputStream)) {

			Set<ByteBuffer> hashSet = jarHashVerifier.getHashSet();
			// The stream must hold a List of byte arrays; another object type fails with
			// ClassCastException here or in the loop below.
			List<byte[]> hashList = (List<byte[]>) ois.readObject();
			for (byte[] hash : hashList) {
				hashSet.add(ByteBuffer.wrap(hash));
			}

		}
		return jarHashVerifier;

	}
}
