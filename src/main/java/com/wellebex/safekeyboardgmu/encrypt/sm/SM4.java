/*
 * Encrypts text with SM4 through Bouncy Castle's padded block cipher and returns only the bytes
 * written.
 */
package com.wellebex.safekeyboardgmu.encrypt.sm;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

public class SM4 {

    /** SM4 (ECB, PKCS7 padding) of the text's UTF-8 bytes under a 16-byte key. */
    public static byte[] encrypt(String plain, byte[] key) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(true, new KeyParameter(key));
        byte[] in = plain.getBytes("UTF-8");
        // Room for the padded result: 5 input bytes need 16, and 16 bytes need 32, since a full
        // padding block is added.
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        len += cipher.doFinal(out, len);
        // Trims the buffer to the bytes processBytes and doFinal actually wrote.
        return Arrays.copyOf(out, len);
    }
}
