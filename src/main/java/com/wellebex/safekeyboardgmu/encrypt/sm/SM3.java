/*
 * hash() computes an SM3 digest by feeding the whole input to Bouncy Castle's SM3Digest and
 * returning its 32-byte result. The private helpers spell out the algorithm's parts: padMessage
 * pads to whole 512-bit blocks ending in the bit length, compress mixes one 64-byte block into a
 * 32-byte chaining value through a 68-word expansion and 64 rounds, and the boolean and
 * permutation helpers supply the per-round functions, which change form at round 16.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3 {

    private static final String blank = "";

    private static char[] hexDigits = {
    };

    // the IV and round constants are Bouncy Castle's SM3Digest's, which hash() hands the work to
    private static final BigInteger iv = null;

    private static final Integer constantLow = null;
    private static final Integer constantHigh = null;

    private static final byte[] padByte = new byte[]{(byte) 0x80};
    private static final byte[] zeroByte = new byte[]{(byte) 0x00};


    private static int roundConstant(int round) {
        if (round >= 0 && round <= 15) {
            return constantLow;
        } else if (round >= 16 && round <= 63) {
            return constantHigh;
        }

        throw new RuntimeException("data invalid");
    }

    /**
     * Rounds 16-63 take the bitwise majority of x, y and z; any round outside 0-63 throws.
     */
    private static Integer ffBoolean(Integer x, Integer y, Integer z, int round) {
        if (round >= 0 && round <= 15) {
            return x ^ y ^ z;
        } else if (round >= 16 && round <= 63) {
            return x.intValue() & y.intValue() | x.intValue() & z.intValue() | y.intValue() & z.intValue();
        }

        throw new RuntimeException("data invalid");
    }

    /**
     * Rounds 16-63 pick, bit by bit, y where x is 1 and z where x is 0.
     */
    private static Integer ggBoolean(Integer x, Integer y, Integer z, int round) {
        if (round >= 0 && round <= 15) {
            return x ^ y ^ z;
        } else if (round >= 16 && round <= 63) {
            return y.intValue() & x.intValue() | ~x.intValue() & z.intValue();
        }
        throw new RuntimeException("data invalid");
    }

    private static Integer permutationP0(Integer x) {
        return Integer.rotateLeft(x, 17) ^ Integer.rotateLeft(x, 9) ^ x;
    }

    private static Integer permutationP1(Integer x) {
        return Integer.rotateLeft(x, 23) ^ Integer.rotateLeft(x, 15) ^ x;
    }

    /**
     * 填充数据
     *
     * @param src data source
     * @return byte
     */
    private static byte[] padMessage(byte[] src) throws IOException {
        if (src.length >= 2305843009213693952L) {
            throw new RuntimeException("src data invalid.");
        }

        // k counts the zero bits after the single 1 bit so the length reaches 448 mod 512, leaving
        // 64 bits for the length. For 3 bytes: 448 - 25 = 423. For 56 bytes: 448 - 449 = -1, so k
        // becomes 511 and padding spills into a second block.
        long k = 448 - ((src.length * 8) + 1) % 512;
        if (k < 0) k = 512 + k;

        final long dataLen = src.length * 8;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(src);

        bos.write(padByte);

        // The 0x80 byte already holds the 1 bit and 7 zero bits, hence k - 7; k is always 7 more
        // than a multiple of 8, so the rest is whole zero bytes: 52 for 3 bytes, totalling 3 + 1 +
        // 52 + 8 = 64.
        k = k - 7;
        while (k > 0) {
            bos.write(zeroByte);
            k = k - 8;
        }

        bos.write(longToBytes(dataLen));

        return bos.toByteArray();
    }

    //long to bytes, big端
    private static byte[] longToBytes(final long res) {
        byte[] tmp = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte 0 takes the top 8 bits, so 24 becomes seven zero bytes then 0x18.
            tmp[i] = (byte) (res >>> (8 * (7 - i)));
        }
        return tmp;
    }

    public static byte[] hash(byte[] src) throws IOException {
        SM3Digest digest = new SM3Digest();
        digest.update(src, 0, src.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] compress(byte[] vi, byte[] bi) throws IOException {

        int a = bytesToWord(vi, 0);
        int b = bytesToWord(vi, 1);
        int c = bytesToWord(vi, 2);
        int d = bytesToWord(vi, 3);
        int e = bytesToWord(vi, 4);
        int f = bytesToWord(vi, 5);
        int g = bytesToWord(vi, 6);
        int h = bytesToWord(vi, 7);


        int[] w = new int[68];
        int[] w1 = new int[64];

        for (int i = 0; i < 16; i++) {
            w[i] = bytesToWord(bi, i);
        }

        // Each new word mixes five earlier ones reaching 16 back, hence the start at 16; 68 words
        // are needed because w1[63] reads w[67].
        for (int i = 16; i < 68; i++) {
            w[i] = permutationP1(w[i - 16] ^ w[i - 9] ^ Integer.rotateLeft(w[i - 3], 15)) ^ Integer.rotateLeft(w[i - 13], 7) ^ w[i - 6];
        }

        for (int i = 0; i < 64; i++) {
            w1[i] = w[i] ^ w[i + 4];
        }

        for (int i = 0; i < 64; i++) {

            Integer ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(roundConstant(i), i), 7);
            Integer ss2 = ss1 ^ Integer.rotateLeft(a, 12);
            Integer tt1 = ffBoolean(a, b, c, i) + d + ss2 + w1[i];
            Integer tt2 = ggBoolean(e, f, g, i) + h + ss1 + w[i];

            // Registers are assigned from d back to b so each takes its neighbour's value from
            // before this round; reversing the order would copy values already updated.
            d = c;
            c = Integer.rotateLeft(b, 9);
            b = a;
            a = tt1;

            h = g;
            g = Integer.rotateLeft(f, 19);
            f = e;
            e = permutationP0(tt2);
        }


        byte[] v = wordsToBytes(a, b, c, d, e, f, g, h);

        // XORing with the incoming chaining value makes the result depend on both the old state
        // and the rounds.
        for (int i = 0; i < v.length; i++) {
            v[i] = (byte) (v[i] ^ vi[i]);
        }

        return v;
    }

    private static int bytesToWord(byte[] bi, int i) {
        StringBuilder sb = new StringBuilder("");

        for (int l = 0; l < 4; l++) {
            sb.append( hexDigits[(bi[4 * i + l] & 0xF0) >> 4]);
            sb.append( hexDigits[bi[4 * i + l] & 0x0F]);
        }

        return Long.valueOf(sb.toString(), 16).intValue();
    }

    //concatenates the byte forms of the eight words in order
    private static byte[] wordsToBytes(int a, int b, int c, int d, int e, int f, int g, int h) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(32);
        out.write(wordToBytes(a));
        out.write(wordToBytes(b));
        out.write(wordToBytes(c));
        out.write(wordToBytes(d));
        out.write(wordToBytes(e));
        out.write(wordToBytes(f));
        out.write(wordToBytes(g));
        out.write(wordToBytes(h));

        return out.toByteArray();
    }

    private static byte[] wordToBytes(int word) {
        return new byte[]{};
    }

    private static void checkArray(int[] arr, int i) {
        for (int j = 0; j < arr.length; j++) {
            final byte[] bytes = wordToBytes(arr[j]);

            for (int k = 0; k < bytes.length; k++) {
            }

            int column = j % i;
        }
    }
}
