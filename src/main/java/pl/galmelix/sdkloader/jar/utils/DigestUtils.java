package pl.galmelix.sdkloader.jar.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class DigestUtils {

	public enum DigestAlgo {
		SHA1("SHA-1"), SHA256("SHA-256");

		private final String algorithm;

		DigestAlgo(String algorithm) {
			this.algorithm = algorithm;
		}
	}

	/**
	 * Digest of the UTF-8 bytes of the given texts, one after another; null texts are skipped.
	 */
	public static byte[] digest(DigestAlgo algo, String... texts) {
		MessageDigest md = org.apache.commons.codec.digest.DigestUtils.getDigest(algo.algorithm);
		for (String text : texts) {
			if (text != null) {
				md.update(text.getBytes(StandardCharsets.UTF_8));
			}
		}
		return md.digest();
	}

	/**
	 * A read error after the file was opened is thrown as UncheckedIOException.
	 */
	public static byte[] digestFile(DigestAlgo algo, File file) throws FileNotFoundException {
		try (InputStream in = new FileInputStream(file)) {
			return org.apache.commons.codec.digest.DigestUtils.digest(
					org.apache.commons.codec.digest.DigestUtils.getDigest(algo.algorithm), in);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String toHex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}
}
