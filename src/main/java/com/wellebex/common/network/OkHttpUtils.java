/*
 * Keeps one lazily built OkHttpClient for the app, with a 10-second connect and a 30-second read
 * timeout, and runs two asynchronous calls on it. The download saves a response body to a file and
 * the form post hands back the answer text; both do their network work on OkHttp's threads and
 * post results to the main thread through one shared Handler, so listeners and callbacks may touch
 * views.
 */
package com.wellebex.common.network;

import android.os.Handler;
import android.os.Looper;

import com.wellebex.common.utils.HsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The app's shared HTTP client. */
public class OkHttpUtils {
    private static OkHttpClient sClient;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so that threads racing on the first call still share a single client, and with
     * it one connection pool and dispatcher.
     */
    public static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
        }
        return sClient;
    }

    public interface DownloadResultListener {
        /** result: the saved file's path, "" when the download failed. */
        void onDownloadResult(String result, String fileName);
    }

    /** Downloads url into dir/fileName in the background; the listener is told on the main thread. */
    public static void download(String url, String dir, final String fileName, final DownloadResultListener listener) {
        final File file = new File(dir, fileName);
        // Creates the folders above the target; whether that worked is not checked, and a failure
        // surfaces as an IOException when the file is opened.
        file.getParentFile().mkdirs();
        getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HsLog.logException(e);
                done("");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    // A non-2xx answer is turned into an IOException so it takes the same path as
                    // a broken stream: logged and reported as "".
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    done(file.getPath());
                } catch (IOException e) {
                    HsLog.logException(e);
                    done("");
                }
            }

            private void done(final String result) {
                // Runs on OkHttp's thread, so the result is posted to the main thread before the
                // listener sees it.
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadResult(result, fileName);
                    }
                });
            }
        });
    }

    /** Posts the params as a form (values go as given: the caller escapes them); a failure is only logged. */
    public static void post(String url, Map<?, ?> params, final StringCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            // Keys pass through String.valueOf, so a null key is sent as "null", while a null
            // value becomes an empty field.
            form.addEncoded(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        getClient().newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HsLog.logException(e);
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The text reaches the callback whatever the HTTP status, so an error page is also
                // handed to onSuccess; it is read here, off the main thread.
                final String text = response.body().string();
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(call, text);
                    }
                });
            }
        });
    }
}
