/*
 * Wraps RSA for this package: building an instance generates a 2048-bit key pair, and the two
 * getters return new key objects rebuilt from that pair's modulus and exponents. The static
 * encrypt and decrypt methods run RSA/ECB/PKCS1Padding over input of any length by cutting it into
 * cipher blocks and joining the per-block results, so encrypt's output under one key goes back
 * through decrypt under the matching key. The parse methods turn Base64 text into keys and do not
 * touch the generated pair.
 */
package com.wellebex.safekeyboardgmu.encrypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAMethod {

    /**
     * Set once by the constructor and left null if generation fails; both getters dereference it,
     * so they need a successful construction.
     */
    private KeyPair keyPair = null;

    public RSAMethod() {
        try {
            keyPair = generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private KeyPair generateKeyPair() throws Exception {
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
            keyPairGen.initialize(2048, new SecureRandom());
            KeyPair kp = keyPairGen.genKeyPair();
            return kp;
        } catch (Exception e) {
            // Rethrows as a plain Exception carrying only the message, so callers see neither the
            // original type nor its cause; the same wrapping recurs throughout this class.
            throw new Exception(e.getMessage());
        }
    }

    private RSAPublicKey createPublicKey(byte[] modulus, byte[] publicExponent) throws Exception {
        KeyFactory keyFac = null;
        try {
            keyFac = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException ex) {
            throw new Exception(ex.getMessage());
        }

        // new BigInteger(byte[]) reads big-endian two's complement, the form toByteArray()
        // produced in the getters, so a positive value with a leading sign byte comes back
        // unchanged.
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(modulus), new BigInteger(publicExponent));
        try {
            return (RSAPublicKey) keyFac.generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException ex) {
            throw new Exception(ex.getMessage());
        }
    }

    private RSAPrivateKey createPrivateKey(byte[] modulus, byte[] privateExponent) throws Exception {
        KeyFactory keyFac = null;
        try {
            keyFac = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException ex) {
            throw new Exception(ex.getMessage());
        }

        RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(new BigInteger(modulus), new BigInteger(privateExponent));
        try {
            return (RSAPrivateKey) keyFac.generatePrivate(privateKeySpec);
        } catch (InvalidKeySpecException ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * 说明：  加密
     */
    public static byte[] encrypt(byte[] data, Key key) throws Exception {
        // Encrypts data in blockSize pieces, each with its own doFinal, and writes every result at
        // i * outputSize in raw. With a block size of 100 and 250 input bytes, leavedSize is 50
        // and blocksSize is 3, so the loop encrypts 100, 100 and 50 bytes into three slots. Empty
        // input gives blocksSize 0, skips the loop and returns an empty array.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            int blockSize = cipher.getBlockSize();
            int outputSize = cipher.getOutputSize(data.length);
            int leavedSize = data.length % blockSize;
            int blocksSize = leavedSize != 0 ? data.length / blockSize + 1
                    : data.length / blockSize;
            byte[] raw = new byte[outputSize * blocksSize];
            int i = 0;
            while (data.length - i * blockSize > 0) {
                if (data.length - i * blockSize > blockSize)
                    cipher.doFinal(data, i * blockSize, blockSize, raw, i * outputSize);
                else
                    cipher.doFinal(data, i * blockSize, data.length - i * blockSize, raw, i * outputSize);
                i++;
            }
            return raw;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 说明：    解密
     */
    public static byte[] decrypt(byte[] data, Key key) throws Exception {
        // Decrypts each blockSize slice with its own doFinal and appends the plaintexts in order.
        // Every slice is passed as a full blockSize, so data must be a whole number of blocks
        // long; empty input returns an empty array.
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            int blockSize = cipher.getBlockSize();
            ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
            int j = 0;
            while (data.length - j * blockSize > 0) {
                byte[] buf = cipher.doFinal(data, j * blockSize, blockSize);
                bout.write(buf);
                j++;
            }
            return bout.toByteArray();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public RSAPublicKey getPublicKey() throws Exception {
        RSAPublicKey pub = (RSAPublicKey) this.keyPair.getPublic();
        return createPublicKey(pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray());
    }

    public RSAPrivateKey getPrivateKey() throws Exception {
        RSAPrivateKey prv = (RSAPrivateKey) this.keyPair.getPrivate();
        return createPrivateKey(prv.getModulus().toByteArray(), prv.getPrivateExponent().toByteArray());
    }


    /**
     * 解析生成PublicKey对象的方法
     *
     * @param formatText 持久化后的RSA公钥字符串
     */
    public static RSAPublicKey parsePublicKey(String formatText) {
        // The decoded bytes must be an X.509 encoding of an RSA public key; on failure the stack
        // trace is printed and null is returned, so callers must check the result.
        byte[] prikeyByte = Base64.decode(formatText, Base64.DEFAULT);
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(prikeyByte);
        KeyFactory keyFactory = null;
        RSAPublicKey publicKey = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");

            publicKey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return publicKey;
    }

    /**
     * Same flow as parsePublicKey, but the bytes are read as a PKCS#8 private key; failure also
     * yields null.
     */
    public static RSAPrivateKey parsePrivateKey(String formatText) {
        byte[] prikeyByte = Base64.decode(formatText, Base64.DEFAULT);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(prikeyByte);
        KeyFactory keyFactory = null;
        RSAPrivateKey privateKey = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");

            privateKey = (RSAPrivateKey) keyFactory.generatePrivate(pkcs8KeySpec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return privateKey;
    }
}
