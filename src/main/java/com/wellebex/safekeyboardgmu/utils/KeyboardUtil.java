package com.wellebex.safekeyboardgmu.utils;

public class KeyboardUtil {

    /** A digit key's tag: one character 0-9 (the idcard key's "10" is not one). */
    public static boolean isDigitKey(String tag) {
        return tag != null && tag.matches("[0-9]");
    }

    /** A letter key's tag: one character a-z or A-Z. */
    public static boolean isLetterKey(String tag) {
        return tag != null && tag.matches("[a-zA-Z]");
    }

    /** Strength of a text: how many of digits, lower case, upper case and other characters it holds. */
    public static int strengthOf(String text) {
        int strength = 0;
        if (text.matches(".*[0-9].*")) strength++;
        if (text.matches(".*[a-z].*")) strength++;
        if (text.matches(".*[A-Z].*")) strength++;
        if (text.matches(".*[^0-9a-zA-Z].*")) strength++;
        return strength;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
