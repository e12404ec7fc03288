/*
 * Opens, appends to and closes the file on every call, so nothing stays open between entries.
 */
package com.wellebex.common.utils;

import com.wellebex.common.config.HsConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/** The user's action log: lines "<time> <text>" appended to files/user_log.txt. */
public class UserLogUtils {
    private static final UserLogUtils sInstance = new UserLogUtils();

    public static UserLogUtils getInstance() {
        return sInstance;
    }

    public synchronized void addLog(String text) {
        // true opens in append mode; synchronized keeps two entries from interleaving, and a write
        // failure is only logged.
        try (FileWriter out = new FileWriter(new File(HsConfiguration.getInstance().getContext().getFilesDir(), "user_log.txt"), true)) {
            out.write(Tool.formatDate("yyyy-MM-dd HH:mm:ss", new Date()) + " " + text + "\n");
        } catch (Exception e) {
            HsLog.logException(e);
        }
    }
}
