// Stand-in for the Cipher, KeyGenerator and MessageDigest classes of agraham's Encryption library,
// on javax.crypto and java.security.
package anywheresoftware.b4a.agraham.encryption;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherWrapper {
    private String transformation;
    private byte[] iv;

    public void Initialize(String transformation) {
        this.transformation = transformation;
    }

    public void setInitialisationVector(byte[] iv) {
        this.iv = iv;
    }

    private byte[] run(int mode, byte[] data, Key key, boolean useIV) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(transformation);
        if (useIV)
            c.init(mode, key, new IvParameterSpec(iv));
        else
            c.init(mode, key);
        return c.doFinal(data);
    }

    public byte[] Encrypt(byte[] data, Key key, boolean useIV) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, data, key, useIV);
    }

    public byte[] Decrypt(byte[] data, Key key, boolean useIV) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, data, key, useIV);
    }

    public static class KeyGeneratorWrapper {
        private String algorithm;
        private Key key;

        public void Initialize(String algorithm) {
            this.algorithm = algorithm;
        }

        /** A 16-byte DESede key is two-key 3DES (K1 K2 K1), as Android's providers take it. */
        public void KeyFromBytes(byte[] keyBytes) {
            if (algorithm.equalsIgnoreCase("DESEDE") && keyBytes.length == 16) {
                keyBytes = Arrays.copyOf(keyBytes, 24);
                System.arraycopy(keyBytes, 0, keyBytes, 16, 8);
            }
            key = new SecretKeySpec(keyBytes, algorithm);
        }

        public Key getKey() {
            return key;
        }
    }

    public static class MessageDigestWrapper {
        public byte[] GetMessageDigest(byte[] data, String algorithm) throws GeneralSecurityException {
            return MessageDigest.getInstance(algorithm).digest(data);
        }
    }
}
