/*
 * Runs each request on a new thread and hands the result back through the caller's Handler, so the
 * caller reads it on that Handler's thread. Failures are only logged. downloadBitmap still sends
 * its message with a null bitmap, and asyncPost sends an empty string, so a receiver cannot tell a
 * failure from an empty answer by the message alone.
 */
package com.wellebex.gmubase.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.gmubase.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The platform's HTTP helpers; answers reach the caller's Handler. */
public class HttpManager {
    /** The what of the message asyncPost answers with; obj is the response text. */
    public static final int MSG_ASYNC_POST = 281;

    public static boolean isUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Downloads an image; the message {@code what} carries it in getData() under "icon_bitmap" (null if none). */
    public static void downloadBitmap(final String url, final Handler handler, final int what) {
        new Thread(new Runnable() {
            public void run() {
                Bitmap bitmap = null;
                // A non-http URL skips the download but still sends the message, with a null
                // bitmap.
                if (isUrl(url)) {
                    try (InputStream in = new URL(url).openStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        LogUtils.e("HttpManager", "downloadBitmap " + url + ": " + e);
                    }
                }
                // The handler is used here without a null check, so callers must pass one, unlike
                // asyncPost.
                Message msg = handler.obtainMessage(what);
                Bundle data = new Bundle();
                data.putParcelable("icon_bitmap", bitmap);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /** POSTs {@code param} with the user token; the answer text reaches {@code handler} as MSG_ASYNC_POST. */
    public static void asyncPost(Activity activity, final String token, final String param, final Object tag, final Handler handler, final String url) {
        new Thread(new Runnable() {
            public void run() {
                String result = "";
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // With token "abc" the header is "Authorization: UserToken abc". A null or
                    // empty token sends no header.
                    if (!TextUtils.isEmpty(token)) conn.setRequestProperty("Authorization", "UserToken " + token);
                    try (OutputStream out = conn.getOutputStream()) {
                        // The body stream is opened even when param is null, so an empty POST is
                        // still sent.
                        if (param != null) out.write(param.getBytes("UTF-8"));
                    }
                    // HttpURLConnection throws here for an error status such as 404 or 500, so
                    // such a reply also ends as the empty result.
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] b = new byte[4096];
                        // Copies in 4 KB chunks until read reports no more bytes. The whole body
                        // is then decoded as UTF-8.
                        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
                        result = buf.toString("UTF-8");
                    }
                } catch (Exception e) {
                    LogUtils.e("HttpManager", "asyncPost " + url + ": " + e);
                }
                // A null handler silently drops the result.
                if (handler != null) handler.sendMessage(handler.obtainMessage(MSG_ASYNC_POST, result));
            }
        }).start();
    }
}
