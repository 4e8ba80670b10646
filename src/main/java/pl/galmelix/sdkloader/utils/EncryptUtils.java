/*
 * Encrypts UTF-8 text with AES in GCM mode, using a key loaded from a PKCS12 keystore that is read
 * as a class resource. prepareSecretKey supplies the SecretKey that encrypt consumes. encrypt
 * returns Base64 text whose first 12 decoded bytes are the IV, followed by the ciphertext and its
 * tag, so a receiver can split them apart again. Both public methods are synchronized on the
 * class.
 */
package pl.galmelix.sdkloader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import pl.galmelix.sdkloader.versions.res.Res;

public class EncryptUtils {
	
	private static final String AES_GCM_ALGORITHM = "AES/GCM/NoPadding";

	public synchronized static String encrypt(String body, SecretKey secretKey)
            throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
                InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        Cipher encryptor = Cipher.getInstance(AES_GCM_ALGORITHM);  
        // Each call draws a fresh IV from SecureRandom, because repeating a GCM IV under the same
        // key undoes both confidentiality and authentication.
        byte[] iv = new byte[12]; //NEVER REUSE THIS IV WITH SAME KEY  
        SecureRandom random = new SecureRandom(); 
        random.nextBytes(iv); 
        // The 128 is the tag length in bits, so doFinal appends a 16-byte tag after the
        // ciphertext.
        encryptor.init(Cipher.ENCRYPT_MODE, secretKey , new GCMParameterSpec(128, iv));

        byte[] cipherTextBytes = encryptor.doFinal(body.getBytes(StandardCharsets.UTF_8));
        // Output layout example: a 5-byte body gives 12 IV + 5 cipher + 16 tag = 33 bytes, which
        // Base64 encodes to 44 characters.
        String cipherText = Base64.getEncoder().encodeToString(arrayConcatenate(iv, cipherTextBytes));
        return cipherText;
	}

	public synchronized static SecretKey prepareSecretKey(String fileName, char[] keyStorePassword, String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // The name is resolved against the Res class through getResourceAsStream.
        InputStream in = Res.load(fileName);
        keyStore.load(in, keyStorePassword);

        // The same password unlocks both the keystore file and the key entry inside it.
        KeyStore.ProtectionParameter protectionParam = 
            new KeyStore.PasswordProtection(keyStorePassword);

        // getEntry returns null for an unknown alias, and the cast requires the alias to name a
        // secret-key entry.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, protectionParam);
        SecretKey secretKey = secretKeyEntry.getSecretKey();

        return secretKey;
	}

    /**
     * Returns a new array holding arrayA followed by arrayB; encrypt uses it to put the IV in
     * front of the ciphertext.
     */
    private static byte[] arrayConcatenate(byte[] arrayA, byte[] arrayB) {
        byte[] arrayC = new byte[arrayA.length + arrayB.length];
        System.arraycopy(arrayA, 0, arrayC, 0, arrayA.length );
        System.arraycopy(arrayB, 0, arrayC, arrayA.length, arrayB.length);

        return arrayC;
    }
}
