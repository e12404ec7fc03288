package com.wellebex.gmubase.utils;

/** Byte conversions. */
public class DataConver {
    /** Upper-case hex bytes joined by ":", e.g. "89:50:4E". */
    public static String byte2HexFormatted(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
