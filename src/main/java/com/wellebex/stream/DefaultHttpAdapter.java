/*
 * Sends HTTP requests on a lazily created pool of three worker threads and reports progress and
 * results through OnHttpListener callbacks. sendRequest calls onHttpStart on the caller's thread
 * and then queues a task. On the worker, prepareConnection sets headers and the method and uploads
 * any body. The worker then reads the status and headers, and reads either the error stream as
 * text or the body as bytes, ending with onHttpFinish. An IEventReporterDelegate is told of the
 * request, the response arrival and IO errors, and may wrap the body stream. The default delegate
 * passes everything through unchanged.
 */
package com.wellebex.stream;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultHttpAdapter implements IHttpAdapter {
    
    /**
     * One shared adapter, created on the first getInstance call and reused afterwards.
     */
    private static IHttpAdapter instance;

    public static IHttpAdapter getInstance() {
        if (instance == null) {
            instance = new DefaultHttpAdapter();
        }
        return instance;
    }

    private ExecutorService executor;
    /**
     * The pool is built on the first task. At most three requests run at once and any further
     * tasks wait in its queue.
     */
    private void executeTask(Runnable task) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        executor.execute(task);
    }

    @Override
    public void sendRequest(final Request request, final OnHttpListener listener) {
        // Called on the caller's thread before the work is queued, so it always precedes the
        // worker's callbacks.
        if (listener != null) {
            listener.onHttpStart();
        }

        executeTask(new Runnable() {
            @Override
            public void run() {
                Response response = new Response();
                IEventReporterDelegate eventDelegate = getDefaultEventDelegate();
                try {
                    // For POST, PUT and PATCH with a body, the upload has already finished when
                    // this returns.
                    HttpURLConnection conn = prepareConnection(request, listener);
                    eventDelegate.onRequest(conn, request.body);

                    // Reading the header fields makes the connection perform the exchange if it
                    // has not yet done so.
                    Map<String, List<String>> headers = conn.getHeaderFields();
                    int status = conn.getResponseCode();
                    if (listener != null) {
                        listener.onHeadersReceived(status, headers);
                    }
                    eventDelegate.onResponseReceived();

                    response.statusCode = String.valueOf(status);
                    // A status outside 200–299, for example 404, stores the error stream's text in
                    // errorMsg and leaves originalData null. Callers use that null to tell failure
                    // from success.
                    if (status < 200 || status > 299) {
                        response.errorMsg = readString(conn.getErrorStream(), listener);
                    } else {
                        // The delegate may substitute its own stream. The default returns the
                        // connection's stream as is.
                        InputStream inputStream = eventDelegate.wrapInputStream(conn.getInputStream());
                        try {
                            response.originalData = readBytes(inputStream, listener);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            conn.disconnect();
                        }
                    }

                    if (listener != null) {
                        listener.onHttpFinish(response);
                    }
                }catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    response.statusCode = String.valueOf(-1);
                    response.errorCode = String.valueOf(-1);
                    response.errorMsg = e.getMessage();

                    if (listener != null) {
                        listener.onHttpFinish(response);
                    }
                    // Only IO failures are forwarded to the delegate. Anything the delegate throws
                    // is printed so it cannot escape the worker.
                    if (e instanceof IOException) {
                        try {
                            eventDelegate.onError((IOException) e);
                        }catch (Throwable err) {
                            err.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * The same timeout applies to both connecting and reading, and caching is turned off for every
     * request.
     */
    private HttpURLConnection prepareConnection(Request request, OnHttpListener listener) throws IOException {
        URL url = new URL(request.url);
        HttpURLConnection conn = openConnection(url);
        conn.setConnectTimeout(request.timeoutMs);
        conn.setReadTimeout(request.timeoutMs);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // addRequestProperty appends values, so a key given here joins any value already set for
        // it rather than replacing it.
        if (request.headers != null) {
            for (String key : request.headers.keySet()) {
                conn.addRequestProperty(key, request.headers.get(key));
            }
        }

        // Only these three methods write a body. The text is encoded with the platform default
        // charset. Progress is reported per 1024-byte chunk: a 2500-byte body gives calls for
        // 1024, 2048 and 2500, each out of 2500.
        if ("POST".equals(request.method) || "PUT".equals(request.method) || "PATCH".equals(request.method)) {
            conn.setRequestMethod(request.method);
            if (request.body != null) {
                conn.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                try {
                    ByteArrayInputStream fin = new ByteArrayInputStream(request.body.getBytes());
                    long fileSize = request.body.getBytes().length;
                    long uploadSize = 0;
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];

                    int length = -1;
                    while ((length = fin.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                        uploadSize += length;
                        if (listener != null) {
                            listener.onUploadProgress(uploadSize, fileSize);
                        }
                    }
                    out.flush();
                } catch (IOException e) {
                    // On a write failure the stream is closed and the connection dropped before
                    // rethrowing, so sendRequest's catch reports it as status -1.
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                    conn.disconnect();
                    throw e;
                }

                out.close();
            }
        }else if(!TextUtils.isEmpty(request.method)){
            conn.setRequestMethod(request.method);
        }else {
            conn.setRequestMethod("GET");
        }

        return conn;
    }

    /**
     * Returns null for a null stream. Progress reports the running byte total after each read of
     * up to 2048 bytes.
     */
    private byte[] readBytes(InputStream inputStream, OnHttpListener listener) throws IOException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream bais = new ByteArrayOutputStream();

        byte[] buffer = new byte[2 * 1024];
        int length = -1;
        int readLen = 0;
        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
            bais.write(buffer, 0, length);
            readLen += length;
            if (listener != null) {
                listener.onResponseProgress(readLen);
            }
        }
        bais.flush();
        return bais.toByteArray();
    }

    /**
     * Decodes with the platform default charset. Progress here counts characters, not bytes, so it
     * differs from readBytes for multi-byte text.
     */
    private String readString(InputStream inputStream, OnHttpListener listener) throws IOException {
        if (inputStream == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        char[] chars = new char[2 * 1024];
        int length = -1;
        while ((length = reader.read(chars)) != -1) {
            sb.append(chars, 0, length);
            if (listener != null) {
                listener.onResponseProgress(sb.length());
            }
        }
        reader.close();

        return sb.toString();
    }

    /**
     * Subclasses can override this to supply their own connection for a URL.
     */
    protected HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection conn;
        conn = (HttpURLConnection) url.openConnection();
        return conn;
    }

    @NonNull
    public IEventReporterDelegate getDefaultEventDelegate() {
        return defaultEventDelegate;
    }

    /**
     * A single stateless no-op delegate shared by all requests.
     */
    private static final IEventReporterDelegate defaultEventDelegate = new NOPEventReportDelegate();

    /**
     * Hooks called from the worker thread in this order: onRequest after the connection is
     * prepared, onResponseReceived after the headers, wrapInputStream only on 2xx responses, and
     * onError only for IOExceptions.
     */
    public interface IEventReporterDelegate {
        InputStream wrapInputStream(@Nullable InputStream stream);

        void onRequest(HttpURLConnection conn, @Nullable String body);

        void onResponseReceived();

        void onError(IOException e);
    }

    /**
     * Leaves every stream and event untouched.
     */
    private static class NOPEventReportDelegate implements IEventReporterDelegate {

        @Override
        public InputStream wrapInputStream(@Nullable InputStream stream) {
            return stream;
        }

        @Override
        public void onRequest(HttpURLConnection conn, @Nullable String body) {
        }

        @Override
        public void onResponseReceived() {
        }

        @Override
        public void onError(IOException e) {
        }
    }
}
