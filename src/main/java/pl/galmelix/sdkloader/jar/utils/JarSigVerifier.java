/*
 * Checks that every content entry of a JAR is signed, and that each certificate in each signer
 * chain is within its validity period and signed by one of the trusted certificates loaded from
 * the keystore that Res supplies. Results are cached per instance: certificates that passed go
 * into _verifiedCerts and are skipped afterwards, and ones that failed go into _unverifiedCerts so
 * a later occurrence fails at once. Any failure ends verification with a JarException whose
 * message names the JAR, and other exceptions are wrapped into one.
 */
package pl.galmelix.sdkloader.jar.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import pl.galmelix.sdkloader.versions.res.Res;

public class JarSigVerifier {

	private Collection<X509Certificate> _trustedCerts;
	private List<X509Certificate> _verifiedCerts;
	private List<X509Certificate> _unverifiedCerts;

	public JarSigVerifier() throws CertificateException, IOException {
		_trustedCerts = new HashSet<>();
		_verifiedCerts = new ArrayList<>();
		_unverifiedCerts = new ArrayList<>();		
		
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(Res.loadCList(), "0123456789".toCharArray());
            // Only certificate entries become trusted; key entries in the keystore are ignored.
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isCertificateEntry(alias)) {
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    _trustedCerts.add(cert);
                }
            }
		} catch (KeyStoreException | NoSuchAlgorithmException e) {
			throw new IOException("Błąd danych autoryzacji!!!");
		}
	}

	// metoda sprawdza podpisy jara
	public void verifyFile(JarFile jarFile, String remoteFileName) throws JarException {
		
		// Lets the error messages name where the file came from instead of its local path.
		String jarName = remoteFileName != null ? remoteFileName : jarFile.getName();
		try {
			Manifest manifest = jarFile.getManifest();

			if (manifest == null) { // plik nie podpisany
				throw new JarException("Plik " + jarName
						+ " nie został podpisany!");
			}

			for (JarEntry entry : Collections.list(jarFile.entries())) {
				// Directories and the signature metadata files themselves carry no signature, so
				// they are skipped rather than rejected.
				if (entry.isDirectory()
						|| entry.getName().toUpperCase().endsWith("MANIFEST.MF")
						|| entry.getName().toUpperCase().endsWith(".SF") 
						|| entry.getName().toUpperCase().endsWith(".RSA") 
						|| entry.getName().toUpperCase().endsWith(".DSA") )
					continue;

				// code signers are only available once the entry has been read completely
				nullRead(jarFile.getInputStream(entry));
				CodeSigner[] codeSigners = entry.getCodeSigners();
				// A null result means the entry is unsigned, and a single unsigned entry rejects
				// the whole JAR.
				if (codeSigners == null) {
					throw new JarException("Plik " + jarName
							+ " zawiera niepodpisaną zawartość!");
				}
				for (CodeSigner cs : codeSigners) {
					Collection<X509Certificate> signingCerts = new ArrayList<X509Certificate>();
					CertPath certPath = cs.getSignerCertPath();
					// Every certificate in the chain is checked on its own, not only the leaf.
					for (X509Certificate c : (List<X509Certificate>) certPath.getCertificates()) {
						if (_unverifiedCerts.contains(c))
							throwNotAuthorizedSignature(jarName);
						if (!_verifiedCerts.contains(c)) {
							try {
								// With a timestamp, validity is judged at signing time, so a
								// certificate that expired afterwards still passes; without one,
								// it is judged at the current time.
								Timestamp ts = cs.getTimestamp();
								if (ts == null)
									c.checkValidity();
								else
									c.checkValidity(ts.getTimestamp());
							} catch (CertificateExpiredException
									| CertificateNotYetValidException eee) {
								throw new JarException("Plik " + jarName
										+ " został podpisany nieważnym certyfikatem!");
							}
							// A certificate is checked until it has passed once; later entries
							// signed with it then skip the checks.
							signingCerts.add(c);
						}
					}
					// Only certificates new to this instance reach the signature check.
					if (!signingCerts.isEmpty())
						verifyCertificates(jarName, signingCerts);
				}
			}
		} catch (JarException ee) {
			// Rethrown as is so its specific message is not replaced by the generic wrapper below.
			throw ee;
		} catch (Exception e) {
			throw new JarException("Plik " + jarName + " nie został poprawnie zweryfikowany. Błąd weryfikacji: "
					+ e.getMessage());
		}
	}

	private void verifyCertificates(String jarName,
			Collection<X509Certificate> signingCerts)
			throws NoSuchAlgorithmException, NoSuchProviderException, JarException {
		for (X509Certificate sigCert : signingCerts)
			verifyCertSignature(jarName, sigCert);
	}

	/**
	 * A certificate passes if the public key of any trusted certificate verifies its signature,
	 * and the first match ends the search. For example, a leaf issued by an intermediate that is
	 * not itself in the trusted set fails, even if that intermediate was issued by a trusted root.
	 */
	private void verifyCertSignature(String jarName, X509Certificate signingCert)
			throws NoSuchAlgorithmException, NoSuchProviderException, JarException {
		boolean verified = false;
		for (X509Certificate trustedCert : _trustedCerts) {
			try {
				PublicKey trustedPublicKey = trustedCert.getPublicKey();
				signingCert.verify(trustedPublicKey);
				verified = true;
				break;
			} catch (InvalidKeyException | CertificateException
					| SignatureException e) {
			}
		}
		// The failing certificate is remembered so that its next appearance fails in verifyFile
		// without repeating the signature attempts.
		if (!verified) {
			_unverifiedCerts.add(signingCert);
			throwNotAuthorizedSignature(jarName);
		}
		_verifiedCerts.add(signingCert);
	}

	/**
	 * Reads and discards the whole stream in 4 KB chunks, and the finally block closes the stream
	 * even if a read fails.
	 */
	private void nullRead(InputStream is) throws IOException {
		try {
			byte[] buf = new byte[4096];
			while (is.read(buf) >= 0)
				;
		} finally {
			is.close();
		}
	}

	private void throwNotAuthorizedSignature(String jarName) throws JarException {
		throw new JarException("Plik " + jarName
				+ " zawiera nieautoryzowany podpis!");
	}
	
}
