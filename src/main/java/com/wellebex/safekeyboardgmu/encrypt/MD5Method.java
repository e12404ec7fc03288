/*
 * Returns the raw 16-byte MD5 digest; a null text also gives null, since its NullPointerException
 * is caught.
 */
package com.wellebex.safekeyboardgmu.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class MD5Method {

    /** MD5 of the text's UTF-8 bytes. */
    public static byte[] digest(String data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
