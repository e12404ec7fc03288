/*
 * Fetches a URL with a blocking call and writes the body to a file, telling the listener its
 * progress and then success or failure, all on the caller's thread.
 */
package com.wellebex.common.utils;

import com.wellebex.common.network.OkHttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/** Downloads a file on the calling thread, reporting the percent done. */
public class DownloadUtils {
    public interface DownloadListener {
        void onProgress(int currentProgress);

        void onSuccess();

        void onFailed(Exception e);
    }

    public static void download(String url, File file, DownloadListener listener) {
        // execute blocks, so this must run off the main thread; the response is closed when the
        // block ends.
        try (Response response = OkHttpUtils.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
            long total = response.body().contentLength(), done = 0;
            int percent = -1;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: total 20000 with 8192 bytes read gives 40; an unknown length (-1)
                    // keeps it at 0, so onProgress fires only once.
                    int now = total > 0 ? (int) (done * 100 / total) : 0;
                    if (now != percent) listener.onProgress(percent = now);
                }
            }
            listener.onSuccess();
        } catch (Exception e) {
            // Any failure, including one thrown by the listener's own callbacks, removes the
            // partial file before onFailed.
            file.delete();
            listener.onFailed(e);
        }
    }
}
