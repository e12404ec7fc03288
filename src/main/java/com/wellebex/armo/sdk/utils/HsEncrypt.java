package com.wellebex.armo.sdk.utils;

import java.security.MessageDigest;

/** A fixed tag of the data, safe in file names: its MD5 digest as hex text. */
public class HsEncrypt {
    public static byte[] encrypt(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString().getBytes();
        } catch (Exception e) {
            return new byte[0];
        }
    }
}
