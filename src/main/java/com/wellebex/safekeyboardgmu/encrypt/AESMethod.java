/*
 * Runs AES over whole byte arrays in one doFinal call; encrypt and decrypt both go through run,
 * which differs only in the cipher mode.
 */
package com.wellebex.safekeyboardgmu.encrypt;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class AESMethod {
    /**
     * ECB takes no IV, so init needs only the key, and equal 16-byte plaintext blocks give equal
     * ciphertext blocks.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /** Encrypts; null when the key cannot be used. */
    public static byte[] encrypt(byte[] data, SecretKey key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    /** Decrypts; null when the key cannot be used. */
    public static byte[] decrypt(byte[] data, SecretKey key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, SecretKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
