/*
 * Unpacks a zip archive into a folder by streaming each entry to its own file. Every entry's path
 * is checked against the folder before anything is written. If an entry is refused, the files
 * already written stay on disk.
 */
package com.wellebex.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Has no fields, so the one shared instance can serve every caller.
 */
public class ZipUtil {
    private static final ZipUtil sInstance = new ZipUtil();

    public static ZipUtil getInstance() {
        return sInstance;
    }

    /** Unzips the file into the folder; an entry that would land outside the folder is refused. */
    public void unzip(String zipPath, String dirPath) throws IOException {
        File dir = new File(dirPath);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                // Both paths are canonical, so "a/../../x" is compared after resolving. An entry
                // that resolves to the folder itself is also refused, because the check needs the
                // trailing separator.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) throw new IOException("bad entry " + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                // An existing file of the same name is overwritten.
                try (OutputStream out = new FileOutputStream(file)) {
                    // The read returns -1 at the end of the current entry, which ends this loop.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        }
    }
}
