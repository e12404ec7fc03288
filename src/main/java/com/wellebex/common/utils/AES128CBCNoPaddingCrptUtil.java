/*
 * Encrypts with one static call that reads the key param afresh each time, so nothing is cached
 * between calls.
 */
package com.wellebex.common.utils;

import android.util.Base64;

import com.wellebex.common.config.HsConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-128-CBC without padding (the text is zero-filled to whole blocks), key and IV param "bs_token_key"; Base64 out. */
public class AES128CBCNoPaddingCrptUtil {
    public static String encrypt(String text) throws Exception {
        // These bytes serve as both key and IV, and CBC needs a 16-byte IV, so the param must be
        // exactly 16 bytes of UTF-8 or init throws.
        byte[] key = HsConfiguration.getInstance().getParamConfig().getConfig("bs_token_key").getBytes(StandardCharsets.UTF_8);
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Rounds the length up to whole blocks: 20 bytes become 32, 16 stay 16, and empty text
        // stays empty.
        data = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
