package com.wellebex.h5update;

import java.security.MessageDigest;

/** MD5 digests of H5 resources and keys. */
public class H5ResourceMD5Utils {
    private static H5ResourceMD5Utils sInstance;

    public static synchronized H5ResourceMD5Utils getInstance() {
        if (sInstance == null) sInstance = new H5ResourceMD5Utils();
        return sInstance;
    }

    /** The lower-case hex MD5 of the text's UTF-8 bytes. */
    public String getStringMD5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
