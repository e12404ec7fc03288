package com.wellebex.gmubase.utils;

/** The two parts of the platform's 3DES key, set by the app's splash listener as it starts. */
public class Encrypt3Des {
    public static String sEncryptKey1;
    public static String sEncryptKey2;
}
