/*
 * AsyncTask that fetches a URL body as text with a GET request in the background and reports it to
 * a WebDataCallback when done. doInBackground takes the first param as the URL, and onPostExecute
 * passes the string to deliverResult. deliverResult maps a null or empty body to code 0 with an
 * empty string, and anything else to code 1. The callback must be set before the task finishes for
 * the result to be reported.
 */
package com.wellebex.miniapp;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MyAsyncTask extends AsyncTask {
    private LMAJSCoreManager.WebDataCallback callback;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchUrl(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    protected String fetchUrl(Object... params) {
        try {
            if (isCancelled()) {
                return null;
            }
            // params[0] must be a URL String; any other type throws a ClassCastException, which is
            // not caught here.
            HttpURLConnection conn = (HttpURLConnection) new URL((String) params[0]).openConnection();
            // Only the connect step is capped, at 5 seconds; no read timeout is set.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            // Any status other than 200 falls through to return null, which deliverResult reports
            // as code 0.
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                while (true) {
                    int len = is.read(buf);
                    if (len == -1) {
                        break;
                    }
                    bos.write(buf, 0, len);
                }
                is.close();
                // The whole body is buffered and then decoded once as UTF-8, so multi-byte
                // characters split across 1024-byte reads stay intact.
                String str = bos.toString("utf-8");
                bos.close();
                conn.disconnect();
                return str;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            // An interrupted read after cancel returns null here; otherwise it also ends in the
            // null below.
            if (isCancelled()) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void deliverResult(String result) {
        super.onPostExecute(result);
        if (this.callback != null) {
            if (TextUtils.isEmpty(result)) {
                this.callback.onResult(0, "");
            } else {
                this.callback.onResult(1, result);
            }
        }
    }

    public void setCallback(LMAJSCoreManager.WebDataCallback callback) {
        this.callback = callback;
    }
}
