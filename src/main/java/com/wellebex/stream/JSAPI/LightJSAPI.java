/*
 * Runs fetch-style requests for script code. invoke checks that a url is present and finds a base
 * bundle URL, either from the plugin callback or from the WebView's current page on the main
 * thread via messageHandler. sendRequest normalises the options into Options, and executeRequest
 * rewrites the URL against the bundle URL. Sandbox files are read directly; other URLs go to
 * DefaultHttpAdapter with a StreamHttpListener. The ResponseCallback in sendRequest builds a map
 * of status, ok, statusText, headers and data and returns it through sendSuccessInfoJavascript,
 * including for most failures.
 */
package com.wellebex.stream.JSAPI;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.plugin.WellebexJSBridgeCallback;
import com.wellebex.stream.DefaultHttpAdapter;
import com.wellebex.stream.DefaultUriAdapter;
import com.wellebex.stream.FileUtils;
import com.wellebex.stream.HttpUtil;
import com.wellebex.stream.IHttpAdapter;
import com.wellebex.stream.Options;
import com.wellebex.stream.Request;
import com.wellebex.stream.Response;
import com.wellebex.stream.Status;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI {

    public final static String USER_AGENT_KEY = "user-agent";
    public final static String STATUS_TEXT_KEY = "statusText";
    public final static String STATUS_KEY = "status";

    /**
     * Must be set before invoke. When null, results and errors are silently dropped.
     */
    IPluginCallback callback = null;
    public void setPluginCallback(IPluginCallback callback) {
        this.callback = callback;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates this object. The
     * main-thread runnable in invoke posts the options in msg.obj and the derived URL under
     * "bundleUrl", and this handler continues with sendRequest on that looper.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject options = (JSONObject) msg.obj;
            String bundleUrl = msg.getData().getString("bundleUrl");
            sendRequest(options, bundleUrl);
        }
    };

    interface ResponseCallback {
        void onResponse(Response response, Map<String, String> headers);
    }

    /**
     * JSON text must be an object, otherwise JSONException. JSONP strips the wrapper:
     * "cb({\"a\":1})" gives startIndex 3 and endIndex 10, leaving {"a":1}. Without a usable
     * parenthesis pair the whole body is parsed. A null or empty JSONP body yields an empty
     * object. Any other type returns the raw text.
     */
    Object parseBody(String body, Options.Type type) throws JSONException {
        if (type == Options.Type.json) {
            return new JSONObject(body);
        }else if (type == Options.Type.jsonp) {
            if (body != null && !body.isEmpty()) {
                int startIndex = body.indexOf( "(" )+1;
                int endIndex = body.lastIndexOf(")");
                if (startIndex == 0 || startIndex >= endIndex || endIndex <= 0){
                    return new JSONObject(body);
                }
                return new JSONObject(body.substring(startIndex, endIndex));
            }
            return new JSONObject();
        }
        return body;
    }


    /**
     * Tries the exact key first and then its lower-case form, so "Content-Type" still finds a
     * "content-type" entry. Other spellings are not matched.
     */
    static String getHeaderValue(Map<String, String> headers, String key) {
        if (headers == null || key == null) {
            return null;
        }
        if (headers.containsKey(key)) {
            return headers.get(key);
        }

        return headers.get(key.toLowerCase());
    }

    /**
     * The content type is lower-cased before matching. "text/html; charset=GBK" selects "gbk". A
     * quoted value such as charset="utf-8" does not match and keeps the utf-8 default. An unknown
     * charset name falls back to the platform default.
     */
    static String decodeBytes(byte[] bytes, String contentType) {
        String charsetName = "utf-8";
        if (contentType != null) {
            Matcher m = CHARSET_PATTERN.matcher(contentType.toLowerCase());
            if (m.find()) {
                charsetName = m.group(1);
            }
        }
        try {
            return new String(bytes, charsetName);
        }catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * Remembers the flattened response headers from onHeadersReceived and hands them, with the
     * response, to the ResponseCallback in onHttpFinish. Headers stay null if the request failed
     * before any headers arrived.
     */
    private static class StreamHttpListener implements IHttpAdapter.OnHttpListener{
        private Map<String, Object> responseData = new HashMap<>();
        private Map<String, Object> extras = new HashMap<>();
        private ResponseCallback callback;
        private Map<String, String> headers;

        private StreamHttpListener(ResponseCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onHttpStart() {

        }

        @Override
        public void onResponseProgress(int len) {

        }

        @Override
        public void onHeadersReceived(int status, Map<String, List<String>> headers) {
            responseData.put(STATUS_KEY, status);
            Map<String, String> headerMap = new HashMap<String, String>();
            if (headers != null) {
                // Multiple values are joined with commas, so ["a","b"] becomes "a,b". An empty
                // first value is overwritten by the next one. Keys with an empty list are skipped,
                // and the null-keyed status-line entry is stored under "_".
                for (Map.Entry<String, List<String>> entry : headers.entrySet()){
                    if (entry.getValue().size() > 0) {
                        String valueStr = "";
                        for (String str : entry.getValue()) {
                            if ("".equals(valueStr)){
                                valueStr = str;
                            }else {
                                valueStr = valueStr + "," + str;
                            }
                        }
                        headerMap.put(entry.getKey() == null ? "_" : entry.getKey(), valueStr);
                    }
                }
            }
            responseData.put("headers", headerMap);
            this.headers = headerMap;
        }

        @Override
        public void onHttpFinish(Response response) {
            if (callback != null) {
                callback.onResponse(response, headers);
            }
        }

        @Override
        public void onUploadProgress(long uploadSize, long fileSize) {

        }
    }

    /**
     * Every header is copied except the exact key "user-agent", which replaces the default agent.
     * The agent is always added last. Matching is case-sensitive, so "User-Agent" is copied as an
     * ordinary header and the default agent is still added.
     */
    private void applyHeaders(JSONObject headers, Options.Builder builder) {
        String defaultUA = HttpUtil.getDefaultUserAgent();
        if (headers != null) {
            Iterator iterator = headers.keys();
            while (iterator.hasNext())
            {
                String key = (String) iterator.next();
                if (key.equals(USER_AGENT_KEY)) {
                    defaultUA = headers.optString(key);
                }else {
                    builder.putHeader(key, headers.optString(key));
                }
            }
        }
        builder.putHeader(USER_AGENT_KEY, defaultUA);
    }

    /**
     * optString returns "" for a missing method, so missing or unsupported methods such as
     * "options" fall through to GET. The timeout defaults to 30000 ms.
     */
    private void sendRequest(JSONObject options, String bundleUrl) {
        String method = options.optString("method");
        String url = options.optString("url");
        JSONObject headersJson = options.optJSONObject("headers");
        String body = options.optString("body");
        String dataType = options.optString("type");
        int timeout = options.optInt("timeout", 30 * 1000);
        if (method != null) {
            method = method.toUpperCase();
        }
        if (!"GET".equals(method)
                && !"POST".equals(method)
                && !"PUT".equals(method)
                && !"DELETE".equals(method)
                && !"HEAD".equals(method)
                && !"PATCH".equals(method)) {
            method = "GET";
        }
        Options.Builder builder = new Options.Builder()
                .setMethod(method)
                .setUrl(url)
                .setBody(body)
                .setType(dataType)
                .setTimeout(timeout);
        applyHeaders(headersJson, builder);
        Options requestOptions = builder.build();

        final Options finalOptions = requestOptions;
        executeRequest(requestOptions, new ResponseCallback() {
            @Override
            public void onResponse(final Response response, final Map<String, String> responseHeaders) {
                Map<String, Object> map = new HashMap<>();
                Object responseBody = null;
                // No body bytes means an HTTP error status, a transport failure or a result
                // already built in executeRequest. A prepared extendParams map is forwarded
                // unchanged. Otherwise a failure map carries the numeric status, for example 404
                // or -1.
                if (response.originalData == null) {
                    if (response.extendParams == null) {
                        map.put(STATUS_KEY, Integer.valueOf(response.statusCode));
                        map.put("ok", false);
                        map.put(STATUS_TEXT_KEY, Status.getStatusText(response.statusCode));
                        map.put("headers", responseHeaders != null ? new JSONObject(responseHeaders) : new JSONObject());
                    }
                    if (callback != null) {
                        callback.sendSuccessInfoJavascript(new JSONObject(response.extendParams != null ? response.extendParams : map));
                    }
                    return;
                }

                try {
                    String contentType = getHeaderValue(responseHeaders, "Content-Type");
                    String bodyText = decodeBytes(response.originalData, contentType);
                    responseBody = parseBody(bodyText, finalOptions.getType());
                    // For object bodies only the "data" member is returned. When it is absent, get
                    // throws and the script receives status 500 with errorMessage, or else msg, as
                    // statusText.
                    if (responseBody instanceof JSONObject){
                        try {
                            map.put("data", ((JSONObject) responseBody).get("data"));
                        }catch (JSONException e) {
                            String msg = ((JSONObject) responseBody).optString("errorMessage");
                            if (TextUtils.isEmpty(msg)) {
                                msg = ((JSONObject) responseBody).optString("msg");
                            }
                            Map<String, Object> result = new HashMap<>();
                            result.put("status", 500);
                            result.put("statusText", msg);
                            result.put("headers", new JSONObject(responseHeaders));
                            result.put("ok", false);
                            Response finalResponse = new Response();
                            finalResponse.statusCode = response.statusCode;
                            finalResponse.extendParams = result;
                            if (callback != null) {
                                callback.sendSuccessInfoJavascript(new JSONObject(finalResponse.extendParams));
                            }
                            return;
                        }
                    }else {
                        // Non-object results, such as plain text for other types, are returned
                        // whole as data.
                        map.put("data", responseBody);
                    }

                    map.put(STATUS_KEY, Integer.valueOf(response.statusCode));
                    map.put("ok", true);
                    map.put(STATUS_TEXT_KEY, Status.getStatusText(response.statusCode));
                    map.put("headers", new JSONObject(responseHeaders));
                } catch (JSONException e) {
                    e.printStackTrace();
                    map.put(STATUS_KEY, Integer.valueOf(response.statusCode));
                    map.put("ok", false);
                    map.put(STATUS_TEXT_KEY, Status.getStatusText(response.statusCode));
                    map.put("headers", responseHeaders != null ? new JSONObject(responseHeaders) : new JSONObject());
                }

                Response finalResponse = new Response();
                finalResponse.statusCode = response.statusCode;
                finalResponse.extendParams = map;
                if (callback != null) {
                    callback.sendSuccessInfoJavascript(new JSONObject(finalResponse.extendParams));
                }
            }
        }, bundleUrl);
    }

    /**
     * A missing or blank url fails at once with code 10001. With a bundle URL from the callback
     * the request starts on the calling thread. Otherwise one is derived from the WebView. If
     * neither is available, nothing is sent and no callback fires.
     */
    public void invoke(JSONObject options) {
        final JSONObject obj = options;
        if (options == null || options.optString("url") == null || TextUtils.isEmpty(options.optString("url").trim())) {
            if (callback != null) {
                callback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[url]");
            }
            return;
        }
        if (callback != null && callback.getBundleUrl() != null) {
            sendRequest(options, callback.getBundleUrl());
        }else if (callback instanceof WellebexJSBridgeCallback && ((WellebexJSBridgeCallback) callback).getmWebView() != null) {
            WebView webView = ((WellebexJSBridgeCallback) callback).getmWebView();
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String callUrl = webView.getUrl();
                    try {
                        URL url = new URL(callUrl);
                        String result = String.format("%s://%s", url.getProtocol(), url.getHost());
                        if (url.getPort() != -1) {
                            result = String.format("%s:%d", result, url.getPort());
                        }
                        String filePath = url.getPath();
                        filePath = filePath.replaceFirst("^/var(?=/|$)", "/private/var");
                        result = String.format("%s%s", result, filePath);
                        Message message = Message.obtain();
                        message.obj = obj;
                        Bundle bundle = new Bundle();
                        bundle.putString("bundleUrl", result);
                        message.setData(bundle);
                        // Hands off to messageHandler so sendRequest runs on that handler's
                        // looper, not inside this main-thread runnable.
                        messageHandler.sendMessage(message);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        Map<String, Object> map = new HashMap<>();
                        map.put(STATUS_KEY, -1);
                        map.put(STATUS_TEXT_KEY, "ERR_INVALID_REQUEST");
                        map.put("ok", false);
                        if (callback != null) {
                            callback.sendSuccessInfoJavascript(new JSONObject(map));
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds the Request and chooses one path: reject a null URL, serve a scheme-less path or a
     * file: URL from the sandbox, reject an unparseable URL, or send over HTTP. Each early path
     * answers the callback with a prepared extendParams map and null headers.
     */
    private void executeRequest(Options options, ResponseCallback callback, String bundleUrl) {
        IHttpAdapter http;
        Request request = new Request();
        request.method = options.getMethod();
        // The request URL is resolved against the bundle URL. A null result is reported below as
        // ERR_INVALID_REQUEST.
        Uri requestUri = DefaultUriAdapter.rewrite(bundleUrl, DefaultUriAdapter.REQUEST, Uri.parse(options.getUrl()));
        String requestUrl = requestUri != null ? requestUri.toString() : null;
        request.url = requestUrl;
        request.body = options.getBody();
        request.timeoutMs = options.getTimeout();
        if (options.getHeaders() != null) {
            if (request.headers == null) {
                request.headers = options.getHeaders();
            }else {
                request.headers.putAll(options.getHeaders());
            }
        }

        if (request.url == null) {
            Map<String, Object> map = new HashMap<>();
            map.put(STATUS_KEY,-1);
            map.put(STATUS_TEXT_KEY,"ERR_INVALID_REQUEST");
            map.put("ok", false);
            if (callback != null) {
                Response response = new Response();
                response.extendParams = map;
                callback.onResponse(response, null);
            }
            return;
        }else {
            // A scheme-less URI is a local path. If it is absolute, missing, and its parent folder
            // is not under the sandbox data folder, that folder is prefixed: with sandbox S,
            // "/cfg/a.json" becomes "S/data/cfg/a.json".
            if (requestUri != null && requestUri.getScheme() == null) {
                String documentPath = GmuUtils.getSandBoxPathNoSlash() + "/data";
                File file = new File(requestUri.getPath());
                if (!file.exists() && requestUri.getPath().startsWith("/")) {
                    if (!requestUri.getPath().substring(0, requestUri.getPath().lastIndexOf("/")).startsWith(documentPath)) {
                        requestUri = Uri.parse(documentPath + requestUri.getPath());
                    }
                }
                file = new File(requestUri.getPath());
                // The file must exist and its canonical path must lie in the sandbox, otherwise a
                // 404 result is returned.
                if (!file.exists() || !isInsideDirectory(file, GmuUtils.getSandBoxPathNoSlash())) {
                    Map<String, Object> map = new HashMap<String, Object>() {{
                        put(STATUS_KEY, 404);
                        put(STATUS_TEXT_KEY, Status.getStatusText("404"));
                        put("headers", new JSONObject());
                        put("ok", false);
                    }};
                    Response response = new Response();
                    response.extendParams = map;
                    if (callback != null) {
                        callback.onResponse(response, null);
                    }
                    return;
                }
                // Below API level 25 the URI is reduced to its bare path before "file:" is
                // prepended.
                if (Build.VERSION.SDK_INT < 25) {
                    requestUri = Uri.parse(requestUri.getPath());
                }
                request.url = "file:" + requestUri.toString();
            }

            // File URLs are read directly, with the sandbox check repeated so file: URLs from the
            // rewrite are covered too. JSON text starting with "[" is parsed as an array because
            // parseBody only builds objects. Any failure, including the sandbox check, yields 404.
            if (request.url != null && request.url.startsWith("file:")) {
                Map<String, Object> map = new HashMap<>();
                try {
                    URL url = new URL(request.url);
                    if (!isInsideDirectory(new File(Uri.parse(request.url).getPath()), GmuUtils.getSandBoxPathNoSlash())) {
                        throw new IOException("file not accessible");
                    }
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    String content = FileUtils.readStreamAsString(connection.getInputStream());
                    if (!TextUtils.isEmpty(content) && options.getType() == Options.Type.json && content.startsWith("[")) {
                        map.put("data", new JSONArray(content));
                    }else {
                        map.put("data", parseBody(content, options.getType()));
                    }
                    map.put(STATUS_KEY, 200);
                    map.put("ok", true);
                    map.put(STATUS_TEXT_KEY, Status.getStatusText("200"));
                    map.put("headers", "");

                    Response response = new Response();
                    response.extendParams = map;
                    if (callback != null) {
                        callback.onResponse(response, null);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Map<String, Object> result = map;
                    result.put(STATUS_KEY, 404);
                    result.put(STATUS_TEXT_KEY, Status.getStatusText("404"));
                    result.put("headers", new JSONObject());
                    result.put("ok", false);
                    Response response = new Response();
                    response.extendParams = map;

                    if (callback != null) {
                        callback.onResponse(response, null);
                    }
                }
                return;
            }

            // Any remaining URL must parse as java.net.URL. Otherwise status -1 with
            // ERR_INVALID_REQUEST is returned.
            try {
                new URL(request.url);
            }catch (Exception e){
                e.printStackTrace();
                Map<String, Object> result = new HashMap<>();
                result.put(STATUS_KEY,-1);
                result.put(STATUS_TEXT_KEY,"ERR_INVALID_REQUEST");
                result.put("ok", false);

                Response response = new Response();
                response.extendParams = result;
                if (callback != null) {
                    callback.onResponse(response, null);
                }
                return;
            }
        }

        // The response arrives later on an adapter worker thread through StreamHttpListener.
        http = DefaultHttpAdapter.getInstance();
        if (http != null) {
            http.sendRequest(request, new StreamHttpListener(callback));
        }else {
            LogUtils.e("streamgmu", "No HttpAdapter found,request failed.");
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps "/data/app2" from counting as inside "/data/app". Failure to resolve a path counts as
     * outside.
     */
    private static boolean isInsideDirectory(File file, String baseDir) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Applied to lower-cased text, so only lower-case letters, digits and hyphens are needed in
     * the group.
     */
    static final Pattern CHARSET_PATTERN = Pattern.compile("charset=([a-z0-9-]+)");
}
