/*
 * Encrypts and decrypts byte strings with elliptic-curve keys on Bouncy Castle's sm2p256v1
 * parameters, read once into static fields from which each instance builds its curve and base
 * point. encrypt draws a random k, emits C1 = k·G, turns the shared point k·P into a keystream via
 * KDF1 over SHA-256 cut to 20 bytes, XORs it with the message and appends a 20-byte check value
 * C3. decrypt rebuilds the shared point as d·C1, undoes the XOR and returns the plaintext only if
 * C3 matches. generateKeyPair supplies d and P = d·G.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.DerivationFunction;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.ShortenedDigest;
import org.bouncycastle.crypto.generators.KDF1BytesGenerator;
import org.bouncycastle.crypto.params.ISO18033KDFParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

public class SM2 {

    // the curve is Bouncy Castle's named SM2 curve
    private static X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");

    /**
     * The group order n bounds the random k and private keys and is the multiplier in the public
     * key check.
     */
    private static BigInteger order = sm2p256v1.getN();

    private static BigInteger prime = sm2p256v1.getCurve().getField().getCharacteristic();

    private static BigInteger curveA = sm2p256v1.getCurve().getA().toBigInteger();

    private static BigInteger curveB = sm2p256v1.getCurve().getB().toBigInteger();

    private static BigInteger baseX = sm2p256v1.getG().getAffineXCoord().toBigInteger();

    private static BigInteger baseY = sm2p256v1.getG().getAffineYCoord().toBigInteger();

    private ECCurve.Fp curve;

    private ECPoint basePoint;

    private static SecureRandom random = new SecureRandom();

    public SM2() {
        curve = new ECCurve.Fp(prime, curveA, curveB);
        basePoint = curve.createPoint(baseX, baseY);
    }

    public static void printHex(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
        }
    }

    // every draw uses the bit length of the limit; draws not below the limit are repeated
    public BigInteger randomBelow(BigInteger limit) {
        int bits = limit.bitLength();
        BigInteger result = new BigInteger(bits, random);
        while (result.compareTo(limit) >= 0) {
            result = new BigInteger(bits, random);
        }

        return result;
    }

    //check byte array all zero
    private boolean isZero(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public byte[] encrypt(String src, ECPoint publicKey) {

        // getBytes() uses the platform default charset, so whoever decodes decrypt's result must
        // use the same one.
        byte[] data = src.getBytes();

        printHex(data);

        BigInteger k;

        k = randomBelow(order);

        printHex(k.toByteArray());

        //step1
        ECPoint c1Point = basePoint.multiply(k);
        byte[] c1 = c1Point.getEncoded(false);

        printHex(c1);

        //step2
        ECPoint kp = publicKey.multiply(k);
        // Normalizing gives affine coordinates, which both the KDF input encoding and the x/y
        // passed to computeC3 depend on.
        kp = kp.normalize();

        byte[] kpb = kp.getEncoded(false);

        //step3
        DerivationFunction kdf = new KDF1BytesGenerator(new ShortenedDigest(new SHA256Digest(), 20));
        byte[] t = new byte[data.length];
        kdf.init(new ISO18033KDFParameters(kpb));
        kdf.generateBytes(t, 0, t.length);

        boolean allZero = isZero(t);

        //step4
        byte[] mt = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            mt[i] = (byte) (data[i] ^ t[i]);
        }

        //step5

        byte[] c3 = computeC3(kp.getXCoord().toBigInteger(), data, kp.getYCoord().toBigInteger());

        // The keystream is as long as the message, so the output is 65 + n + 20 bytes: 90 for a
        // 5-byte message.
        byte[] result = new byte[c1.length + mt.length + c3.length];

        //c1, c2 mt, c3
        System.arraycopy(c1, 0, result, 0, c1.length);
        System.arraycopy(mt, 0, result, c1.length, mt.length);
        System.arraycopy(c3, 0, result, mt.length + c1.length, c3.length);

        printHex(result);
        return result;
    }

    public byte[] decrypt(byte[] data, BigInteger d) {

        // 65 bytes is an uncompressed point on this 256-bit curve, one prefix byte and two 32-byte
        // coordinates, matching encrypt's getEncoded(false).
        byte[] c1 = new byte[65];
        System.arraycopy(data, 0, c1, 0, c1.length);
        ECPoint exp = curve.decodePoint(c1);

        // d·C1 equals k·P, so with the matching private key the shared point and keystream equal
        // those in encrypt.
        exp = exp.normalize().multiply(d);
        exp = exp.normalize();

        byte[] kpb = exp.getEncoded(false);

        DerivationFunction kdf = new KDF1BytesGenerator(new ShortenedDigest(new SHA256Digest(), 20));

        // The message length is what remains after C1 and the 20-byte C3: 90 - 65 - 20 = 5. Input
        // shorter than 85 bytes makes this negative and the allocation throws.
        byte[] mt = new byte[data.length - c1.length - 20];
        kdf.init(new ISO18033KDFParameters(kpb));
        kdf.generateBytes(mt, 0, mt.length);

        boolean allZero = isZero(mt);

        // An all-zero keystream is only reported; decryption carries on.
        if (allZero) {
            System.err.println("all zero");
        }


        byte[] src = new byte[mt.length];

        for (int i = 0; i < src.length; i++) {
            src[i] = (byte) (data[c1.length + i] ^ mt[i]);
        }

        printHex(src);


        byte[] c3 = new byte[20];
        System.arraycopy(data, data.length - 20, c3, 0, 20);
        byte[] computedC3 = computeC3(exp.getXCoord().toBigInteger(), src, exp.getYCoord().toBigInteger());

        // A wrong key or altered ciphertext yields null instead of plaintext, so callers must
        // check for null.
        if (Arrays.equals(computedC3, c3)) {
            return src;
        } else {
            printHex(computedC3);
            printHex(c3);
            return null;
        }
    }

    /**
     * encrypt and decrypt both build C3 here, so the variable-length toByteArray() forms of x2 and
     * y2 come out identically on both sides.
     */
    private byte[] computeC3(BigInteger x2, byte[] data, BigInteger y2) {

        ShortenedDigest digest = new ShortenedDigest(new SHA256Digest(), 20);

        byte[] x2b = x2.toByteArray();
        digest.update(x2b, 0, x2b.length);

        byte[] temp = data;
        digest.update(temp, 0, temp.length);

        byte[] y2b = y2.toByteArray();
        digest.update(y2b, 0, y2b.length);

        byte[] c3 = new byte[20];
        digest.doFinal(c3, 0);

        return c3;
    }

    // a<=, <b
    private boolean inRange(BigInteger i, BigInteger a, BigInteger b) {
        if ((i.compareTo(a) >= 0) && (i.compareTo(b) < 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rejects infinity, coordinates outside [0, prime), points off y² = x³ + a·x + b mod prime,
     * and points that n does not send to infinity; it reads affine coordinates, so the point must
     * be normalized first.
     */
    private boolean isValidPublicKey(ECPoint publicKey) {

        if (publicKey.isInfinity()) {
            return false;
        }

        BigInteger x = publicKey.getXCoord().toBigInteger();
        BigInteger y = publicKey.getYCoord().toBigInteger();

        if (!inRange(x, new BigInteger("0"), prime)) {
            return false;
        }

        if (!inRange(y, new BigInteger("0"), prime)) {
            return false;
        }

        BigInteger rp = x.pow(3).add(curveA.multiply(x)).add(curveB).mod(prime);

        BigInteger yp = (y.pow(2)).mod(prime);

        if (!(yp.equals(rp))) {
            return false;
        }

        publicKey = publicKey.multiply(order);
        return publicKey.isInfinity();
    }

    public SM02KeyPair generateKeyPair() {

        BigInteger privateKey;

        // d falls in [0, order - 2]; a draw of 0 gives the point at infinity, which the check
        // rejects, so the method returns null.
        privateKey = randomBelow(order.subtract(new BigInteger("1")));

        ECPoint publicKey = basePoint.multiply(privateKey).normalize();

        SM02KeyPair keypair = new SM02KeyPair(publicKey, privateKey);

        if (isValidPublicKey(keypair.getPublicKey())) {
            return keypair;
        }
        return null;
    }

    /**
     * Parses both coordinates as hexadecimal onto a fresh curve from the static parameters, so no
     * instance is needed.
     */
    public static ECPoint createPoint(String x, String y) {
        BigInteger bx = new BigInteger(x, 16);
        BigInteger by = new BigInteger(y, 16);
        ECCurve.Fp curve = new ECCurve.Fp(prime, curveA, curveB);
        return curve.createPoint(bx, by);
    }

    /**
     * Non-static inner class with a package-private constructor, so pairs are made within this
     * package through an SM2 instance; the fields have no setters.
     */
    public class SM02KeyPair {
        private ECPoint publicKey;

        private BigInteger privateKey;

        SM02KeyPair(ECPoint publicKey, BigInteger privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }

        public ECPoint getPublicKey() {
            return publicKey;
        }

        public BigInteger getPrivateKey() {
            return privateKey;
        }
    }
}
