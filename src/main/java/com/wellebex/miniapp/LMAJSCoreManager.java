/*
 * Keeps one shared registry of mini-app JavaScript bridges keyed by app key, and resolves where
 * each app's files live: a bridge's stored base URL, else the origin of a remote app URL, else an
 * offline-pack path. loadBridge ties the steps together: it resolves the base URL, unpacks the
 * page template via prepareMiniApp, reads the app's manifest.json into an LMAInfo, builds a V8 or
 * reflective debug bridge and caches it. The script, template and bundle getters then build paths
 * from that same base URL. Reference counts in multiLoadInfos and the shared multiLoad flag decide
 * which key's bridge counts as current and when a shared bridge is released. Background AsyncTasks
 * fetch text and icons and report back through WebDataCallback.
 */
package com.wellebex.miniapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.ModuleVersion;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.DataConver;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.miniapp.debug.IDebugManager;
import com.wellebex.update.H5OfflinePackManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class LMAJSCoreManager {

    /**
     * Record for one multi-loaded app: the widget id and URL that getBaseUrl uses in place of
     * HybridCore's mini-app list while multiLoad is set.
     */
    public class MultiLoadInfo {
        public String key;
        public String widgetId;
        public String url;
        /**
         * Number of addMultiLoad calls for this key not yet matched by releaseMultiLoad; the
         * bridge is released when it drops to zero.
         */
        public int refCount;
    }

    /**
     * Per-app table of plugin callbacks keyed by the callback id that the JavaScript side
     * generated, so a repeated id maps to the same callback object.
     */
    private class JSCallbackProvider {

        private Hashtable<String, HSJSBridgeCallback> callbacks;

        /**
         * The widget id argument is not stored; the provider is found only by its key in
         * callbackProviders.
         */
        public JSCallbackProvider(String widgetID) {
            callbacks = new Hashtable<String, HSJSBridgeCallback>();
        }

        public HSJSBridgeCallback getCallback(String key) {
            return callbacks.get(key);
        }

        public void putCallback(String key, HSJSBridgeCallback callback) {
            // Empty keys and null callbacks are ignored, so the table never holds them.
            if (TextUtils.isEmpty(key) || null == callback) {
                return;
            }
            callbacks.put(key, callback);
        }

    }

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static LMAJSCoreManager instance;

    /**
     * App key to bridge; created on the first loadBridge call, so the readers below treat null as
     * "no bridges".
     */
    private HashMap<String, ILMAJSBridge> bridges;

    private HashMap<String, MultiLoadInfo> multiLoadInfos;

    /**
     * Shared mode flag: every loadBridge call overwrites it, and it switches getBaseUrl to
     * multiLoadInfos and getCurrentBridge to the multiLoadKey entry.
     */
    private boolean multiLoad = false;

    /**
     * Key under which getCurrentBridge looks up the bridge while multiLoad is set.
     */
    private String multiLoadKey = "multiload";

    /**
     * Set and cleared by callers; releaseMultiLoad resets it to false when it releases a bridge.
     */
    private boolean unloading = false;

    private boolean debugMode = false;

    private boolean autoRefresh = false;

    /**
     * Only stored and returned here.
     */
    private String debugKey = "";

    /**
     * Static, so callback tables outlive any one bridge until removeCallbackProvider drops a key.
     */
    private static Hashtable<String, JSCallbackProvider> callbackProviders;

    /**
     * Only stored and returned here; loadBridge picks its bridge type itself.
     */
    private Class bridgeClass;

    /**
     * Prepended to every thread script: it defines global.LightJSBridge once, gives each async
     * call an id "hsbcb_" plus a running counter, stores the JS callback under it and passes the
     * id to hsbridge.exec; callbackFromNative later looks that id up and invokes it, ignoring
     * unknown ids.
     */
    private static final String hsBridgeScript = "(function(){if(global.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\");return}else{console.log(\"hsbridge,first load hsbridge.js!\")}global.LightJSBridge={call:call,callSync:callSync,callbackFromNative:callbackFromNative};var callbacks={};var uniqueId=1;function call(action,param,callback,pageid){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(action,callbackId,JSON.stringify(param),pageid)}function callSync(action,param,pageid){var result=hsbridge.execSync(action,JSON.stringify(param),pageid);return result}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}})();";

    private LMAJSCoreManager() {
    }

    public void setBridgeClass(Class cls) {
        bridgeClass = cls;
    }

    public Class getBridgeClass() {
        return bridgeClass;
    }

    /**
     * Lazy creation on first call; later calls return the same object.
     */
    public static LMAJSCoreManager getInstance() {
        if (instance == null) {
            instance = new LMAJSCoreManager();
        }
        return instance;
    }

    /**
     * Loads in single-app mode, which also switches HybridCore into XUI mode for the key.
     */
    public ILMAJSBridge loadBridge(String key) {
        return loadBridge(key, false);
    }

    /**
     * Returns the cached bridge for the key, creating it first if absent; the caller always gets
     * it paused.
     */
    public ILMAJSBridge loadBridge(String key, Boolean multiLoad) {
        // Written before the empty-key check, so even a call that returns null changes the mode
        // used by getBaseUrl and getCurrentBridge.
        this.multiLoad = multiLoad;
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (bridges == null) {
            bridges = new HashMap<String, ILMAJSBridge>();
        }
        // In debug mode an existing bridge is always rebuilt
        if (isDebugMode() && bridges.containsKey(key)) {
            ILMAJSBridge bridge = bridges.remove(key);
            bridge.release();
        }
        if (!bridges.containsKey(key)) {
            if (!this.multiLoad) {
                // Done before getBaseUrl so HybridCore's current XUI key already names this app
                // when the bridge is built.
                HybridCore.getInstance().enterXUIMode(key);
            }
            LMAInfo info = new LMAInfo();
            // The bridge is not in the map yet, so this resolves through the mini-app or
            // multi-load lists and the offline pack rather than a stored base URL.
            String baseUrl = getBaseUrl(key);
            // Unpacks template.html and core scripts into the app's local folder before the bridge
            // can ask for them.
            prepareMiniApp(key);
            info.setBaseUrl(baseUrl);
            info.setAppKey(key);
            try {
                if (baseUrl == null || baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
                    info.setBundleJS("app.miniapp.js");
                    info.setBundleCSS("app.miniapp.css");
                } else {
                    // Local apps may name their bundle files in manifest.json; empty or missing
                    // fields fall back to the default names.
                    String jsonStr = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), baseUrl + "/manifest.json");
                    if (!TextUtils.isEmpty(jsonStr)) {
                        JSONObject object = new JSONObject(jsonStr);
                        info.setVersion(object.optString("version"));
                        String bundleJSUrl = object.optString("bundleJS");
                        String bundleCSSUrl = object.optString("bundleCSS");
                        if (TextUtils.isEmpty(bundleJSUrl)) {
                            bundleJSUrl = "/app.miniapp.js";
                        }
                        if (TextUtils.isEmpty(bundleCSSUrl)) {
                            bundleCSSUrl = "/app.miniapp.css";
                        }
                        info.setBundleJS(bundleJSUrl);
                        info.setBundleCSS(bundleCSSUrl);
                    } else {
                        info.setBundleJS("/app.miniapp.js");
                        info.setBundleCSS("/app.miniapp.css");
                    }
                }
            } catch (Exception e) {
                // A bad manifest is only printed; the bridge is still created, with whatever
                // fields were set before the failure.
                e.printStackTrace();
            }
            // The debug bridge is built by reflection from com.wellebex.miniappdebug, so this class
            // has no compile-time dependency on that module.
            if (isDebugMode()) {
                bridges.put(key, createBridge(HybridCore.getInstance().getContext(), info));
                getDebugManager().attachBridge(bridges.get(key));
            } else {
                bridges.put(key, new LMAV8Bridge(HybridCore.getInstance().getContext(), info));
            }

        }
        // Runs for both new and cached bridges, so each load hands back a paused bridge.
        bridges.get(key).pause();
        return bridges.get(key);
    }

    /**
     * Returns the live map, or null before the first loadBridge.
     */
    public HashMap<String, ILMAJSBridge> getBridges() {
        return bridges;
    }

    /**
     * Only drops the map entry; the bridge is not released here.
     */
    public void removeBridge(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (bridges == null || bridges.size() == 0) {
            return;
        }
        bridges.remove(key);
    }

    public ILMAJSBridge getBridge(String key) {
        if (bridges == null || bridges.size() == 0) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return bridges.get(key);
    }

    /**
     * In multi-load mode the current bridge is the one under multiLoadKey; otherwise it is the one
     * named by HybridCore's current XUI key, or null if that key is empty.
     */
    public ILMAJSBridge getCurrentBridge() {
        if (this.multiLoad && bridges != null) {
            return bridges.get(multiLoadKey);
        } else if (bridges == null || bridges.size() == 0) {
            return null;
        } else {
            if (TextUtils.isEmpty(HybridCore.getInstance().getCurretnXUIKey())) {
                return null;
            }
            return bridges.get(HybridCore.getInstance().getCurretnXUIKey());
        }
    }

    /**
     * Fills the app's local folder with the page template; remote apps share one folder, "miniapp"
     * under the transfer path, created here if missing.
     */
    public void prepareMiniApp(String key) {
        String baseLocalUrl = getBaseUrl(key);
        if (TextUtils.isEmpty(baseLocalUrl)) {
            return;
        }
        if (baseLocalUrl.startsWith("http://") || baseLocalUrl.startsWith("https://")) {
            if (!GmuUtils.fileIsExists(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp")) {
                File file = new File(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp");
                file.mkdirs();
            }
            baseLocalUrl = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp";
        }
        // A downloaded template zip, when present, is unpacked on every call and overwrites
        // earlier files; extraction errors are printed, not thrown.
        if (GmuUtils.fileIsExists(AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "/data/miniapp_template.zip")) {
            try {
                unzipFile(HybridCore.getInstance().getContext(), AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "/data/miniapp_template.zip", baseLocalUrl + "/");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The bundled asset template is unpacked only while template.html is still missing, so
            // later calls skip it.
            if (!GmuUtils.fileIsExists(baseLocalUrl + "/template.html")) {
                try {
                    unzipAsset(HybridCore.getInstance().getContext(), "miniapp/template.zip", baseLocalUrl + "/");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the worker script: the bridge script, a newline, then core/miniapp.thread.js read
     * from the same folder prepareMiniApp filled.
     */
    public String getThreadScript(String key) {
        String baseUrl = getBaseUrl(key);
        String script = hsBridgeScript + "\n";
        if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            script += GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp" + "/core/miniapp.thread.js");
        } else {
            script += GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), baseUrl + "/core/miniapp.thread.js");
        }
        return script;
    }

    public String getTemplateUrl(String key) {
        String baseUrl = getBaseUrl(key);
        String url = "";
        if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            url = "file://" + AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp" + "/template.html";
        } else {
            url = "file://" + baseUrl + "/template.html";
        }
        return url;
    }

    /**
     * Reads the bundle file, cutting the path after its first ".js", so "/d/app.miniapp.js?v=2"
     * becomes "/d/app.miniapp.js".
     */
    public String getBundleScript(String key) {
        String bundleUrl = getBundleUrl(key);
        if (!TextUtils.isEmpty(bundleUrl)) {
            int index = bundleUrl.indexOf(".js");
            if (index > -1) {
                bundleUrl = bundleUrl.substring(0, index + 3);
            }

        }
        return GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), bundleUrl);
    }

    /**
     * Fetches the bundle URL's text on the thread pool and reports through the callback.
     */
    public void downloadPage(String key, WebDataCallback callback) {
        String url = getBundleUrl(key);
        fetchText(url, callback);
    }

    /**
     * Same fetch, but run by the caller's task object.
     */
    public void downloadPage(String key, WebDataCallback callback, MyAsyncTask task) {
        String url = getBundleUrl(key);
        executeTask(url, callback, task);
    }

    /**
     * Only records the URL as the bridge's bundle script, so getBundleUrl and getBundleScript pick
     * it up; an empty key targets the current XUI bridge.
     */
    public void evaluateJs(String key, String url) {
        if (!TextUtils.isEmpty(url)) {
            if (TextUtils.isEmpty(key)) {
                ILMAJSBridge bridge = bridges == null ? null : bridges.get(HybridCore.getInstance().getCurretnXUIKey());
                if (bridge != null && bridge.getInfo() != null) {
                    bridge.getInfo().setBundleJS(url);
                }
            } else {
                ILMAJSBridge bridge = bridges.get(key);
                if (bridge != null && bridge != null && bridge.getInfo() != null) {
                    bridge.getInfo().setBundleJS(url);
                }

            }
        }
    }

    /**
     * Joins the base URL with the bridge's bundle name; with no bridge the bundle part is "" and
     * only the base URL is returned.
     */
    public String getBundleUrl(String key) {
        String url = "";
        if (TextUtils.isEmpty(key)) {
            if (bridges != null && bridges.get(HybridCore.getInstance().getCurretnXUIKey()) != null) {
                url = bridges.get(HybridCore.getInstance().getCurretnXUIKey()).getInfo().getBundleJS();
            }
        } else {
            if (bridges != null && bridges.get(key) != null) {
                url = bridges.get(key).getInfo().getBundleJS();
            }
        }
        String baseUrl = getBaseUrl(key);
        return baseUrl + url;
    }

    /**
     * Resolves a local folder from the offline-pack record for the key's vhost: element 0 is the
     * mode, element 1 the path.
     */
    public String getOfflineLocalPath(String key) {
        String localPath = "";
        List<Object> list = H5OfflinePackManager.getInstance().getOfflineInfo(key + ".vhost.light.com/");
        if (list != null) {
            // "useLocal" drops the first seven characters and the last one, so a 20-character
            // value keeps characters 7 through 18; "download" drops only the last character.
            if ("useLocal".equalsIgnoreCase((String) list.get(0))) {
                localPath = (String) list.get(1);
                if (!TextUtils.isEmpty(localPath)) {
                    localPath = localPath.substring(7, localPath.length() - 1);
                }
            } else if ("download".equalsIgnoreCase((String) list.get(0))) {
                localPath = (String) list.get(1);
                if (!TextUtils.isEmpty(localPath)) {
                    localPath = localPath.substring(0, localPath.length() - 1);
                }
            }
        }
        return localPath;
    }

    /**
     * Picks the widget id and URL from multiLoadInfos in multi-load mode or from HybridCore's
     * mini-app list otherwise; when neither lists the key, the key itself serves as both.
     */
    public String getBaseUrl(String key) {
        String widgetId = "";
        String url = "";
        String baseUrl = "";
        if (!multiLoad) {
            if (HybridCore.getInstance().getMiniAppList() == null || HybridCore.getInstance().getMiniAppList().size() <= 0 || HybridCore.getInstance().getMiniAppList().get(key) == null) {
                widgetId = key;
                url = key;
            } else {
                widgetId = HybridCore.getInstance().getMiniAppList().get(key).offlineWidgetId;
                url = HybridCore.getInstance().getMiniAppList().get(key).url;
            }
        } else {
            if (multiLoadInfos == null || !multiLoadInfos.containsKey(key)) {
                widgetId = key;
                url = key;
            } else {
                widgetId = multiLoadInfos.get(key).widgetId;
                url = multiLoadInfos.get(key).url;
            }
        }
        // A base URL already stored on an existing bridge wins over every other source.
        if (bridges != null && bridges.get(key) != null && bridges.get(key).getInfo() != null) {
            baseUrl = bridges.get(key).getInfo().getBaseUrl();
        }
        if (TextUtils.isEmpty(baseUrl)) {
            // Remote mini apps use the origin of their URL as base
            if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
                try {
                    URL urlCheck = new URL(url);
                    return urlCheck.getProtocol() + "://" + urlCheck.getHost() + (urlCheck.getPort() == -1 ? "" : (":" + urlCheck.getPort())) + "/";
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // A malformed remote URL yields "" and does not fall through to the offline pack.
                return baseUrl;
            }
            // Local apps take their path from the offline-pack record for the widget id, with the
            // same trimming rules as getOfflineLocalPath; no record or another mode leaves "".
            List<Object> list = H5OfflinePackManager.getInstance().getOfflineInfo(widgetId + ".vhost.light.com/");
            if (list != null) {
                if ("useLocal".equalsIgnoreCase((String) list.get(0))) {
                    baseUrl = (String) list.get(1);
                    if (!TextUtils.isEmpty(baseUrl)) {
                        baseUrl = baseUrl.substring(7, baseUrl.length() - 1);
                    }
                } else if ("download".equalsIgnoreCase((String) list.get(0))) {
                    baseUrl = (String) list.get(1);
                    if (!TextUtils.isEmpty(baseUrl)) {
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    }

                }
            }
        }
        return baseUrl;
    }

    /**
     * Returns the callback for this app and callback id, creating the app's table on first use; a
     * new callback is made only when service and action are both non-empty, otherwise an unknown
     * id yields null.
     */
    public IPluginCallback getPluginCallback(String key, String callbackId, String service, String action) {
        if (callbackProviders == null) {
            callbackProviders = new Hashtable<String, JSCallbackProvider>();
        }
        JSCallbackProvider provider = null;
        if (!callbackProviders.containsKey(key)) {
            provider = new JSCallbackProvider(key);
            callbackProviders.put(key, provider);
        } else {
            provider = callbackProviders.get(key);
        }
        HSJSBridgeCallback callback = provider.getCallback(callbackId);
        if (callback == null && !TextUtils.isEmpty(service) && !TextUtils.isEmpty(action)) {
            callback = new HSJSBridgeCallback(service, key, action);
            provider.putCallback(callbackId, callback);
        }
        return callback;
    }

    /**
     * Drops the whole callback table of one app; later ids for that key start with a fresh table.
     */
    public void removeCallbackProvider(String key) {
        if (callbackProviders == null) {
            return;
        }
        if (!callbackProviders.containsKey(key)) {
            return;
        }
        callbackProviders.remove(key);
    }

    public void setMultiLoadKey(String multiLoadKey) {
        this.multiLoadKey = multiLoadKey;
    }

    public String getMultiLoadKey() {
        return this.multiLoadKey;
    }

    /**
     * Appends a separator line and the log text, both UTF-8, to the end of a fixed file on
     * external storage.
     */
    public void writeDebugLog(final String log) {
        FragmentActivity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        int permissionCheck = 0;
        // Below API 23 the check is skipped and 0 equals PERMISSION_GRANTED, so the file is
        // written directly.
        if (Build.VERSION.SDK_INT > 22) {
            permissionCheck = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The permission request answers asynchronously; the write happens in onSucessed, and
            // a denial drops the log silently.
            PermissionsHelper.checkPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallBack() {
                @Override
                public void onSucessed(Bundle permissions) {
                    File file = new File("/sdcard/postPatchLog.txt");
                    RandomAccessFile randomAccessFile = null;
                    try {
                        randomAccessFile = new RandomAccessFile(file, "rw");
                        // Seeking to the current length makes every write an append.
                        randomAccessFile.seek(file.length());
                        randomAccessFile.write("\n==================================================\n".getBytes("utf-8"));
                        randomAccessFile.write(log.getBytes("utf-8"));
                        randomAccessFile.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        closeQuietly(randomAccessFile);
                    }
                }

                @Override
                public void onFailed(Bundle unGrantedPermissions) {

                }
            });
        } else {
            File file = new File("/sdcard/postPatchLog.txt");
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(file, "rw");
                randomAccessFile.seek(file.length());
                randomAccessFile.write("\n==================================================\n".getBytes("utf-8"));
                randomAccessFile.write(log.getBytes("utf-8"));
                randomAccessFile.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeQuietly(randomAccessFile);
            }
        }

    }

    /**
     * Downloads the URL as UTF-8 text on the thread pool, so several fetches can run at once.
     */
    public void fetchText(String url, final WebDataCallback callback) {
        AsyncTask<String, Void, String> fetchListener = new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... params) {

                String result = null;
                String downLoadUrl = params[0];
                HttpURLConnection conn = null;
                InputStream inputStream = null;
                try {
                    URL url = new URL(downLoadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Five-second connect timeout; anything but HTTP 200 leaves the result null.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        inputStream = conn.getInputStream();
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        inputStream.close();
                        result = outputStream.toString("utf-8");
                        outputStream.close();
                        conn.disconnect();
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(inputStream);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (callback != null) {
                    if (!TextUtils.isEmpty(result)) {
                        callback.onResult(1, result);
                    } else {
                        callback.onResult(0, "");
                    }
                }
            }
        };
        // The thread-pool executor lets this run beside other AsyncTasks instead of queueing
        // behind them.
        fetchListener.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * The callback is set before the task starts; an AsyncTask can be executed only once, so each
     * call needs a new task.
     */
    public void executeTask(final String url, final WebDataCallback callback, MyAsyncTask task) {
        task.setCallback(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Tries the icon paths in order against the base URL and saves the first one that answers 200
     * into the "icon/" folder under the miniapp path.
     */
    public void downloadIcons(final ArrayList<String> iconPaths, final String url, final WebDataCallback callback) {
        AsyncTask<Object, Void, String> download = new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String result = null;
                String tempPath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/";
                // With no paths the folder path is returned without a download, so the callback
                // reports 1.
                if (null == iconPaths || iconPaths.size() < 1) {
                    result = tempPath + "icon/";
                    return result;
                }
                HttpURLConnection conn = null;
                InputStream inputStream = null;
                FileOutputStream outputStream1 = null;
                try {
                    // The params are the same list and URL passed to execute; the loop reads the
                    // captured ones.
                    ArrayList<String> iconsPaths = (ArrayList<String>) params[0];
                    String url = (String) params[1];
                    int len = iconPaths.size();
                    File file = new File(tempPath);
                    // mkdir makes one level, so the miniapp folder is created before its icon
                    // folder.
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    file = new File(tempPath + "icon/");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    for (int i = 0; i < len; i++) {
                        String path = iconPaths.get(i);
                        String downLoadUrl = url + path;
                        URL urlObject = new URL(downLoadUrl);
                        conn = (HttpURLConnection) urlObject.openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        conn.setRequestMethod("GET");
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            inputStream = conn.getInputStream();
                            // The first three bytes are read to check the file type, then written
                            // back first so the saved file is complete.
                            byte[] headBuffer = new byte[3];
                            inputStream.read(headBuffer, 0, headBuffer.length);
                            String headHex = DataConver.byte2HexFormatted(headBuffer);
                            // Only PNG or JPEG data is accepted
                            if ("89:50:4E".equals(headHex) || "FF:D8:FF".equals(headHex)) {
                                int index = path.lastIndexOf("/");
                                String fileName = path;
                                // Saves under the last path segment, e.g. "img/a/logo.png" becomes
                                // "logo.png"; a path without an inner slash keeps its name.
                                if (index > 0) {
                                    fileName = path.substring(index + 1);
                                }
                                file = new File(tempPath + "icon/" + fileName);
                                outputStream1 = new FileOutputStream(file);
                                outputStream1.write(headBuffer, 0, headBuffer.length);
                                byte[] buffer = new byte[1024];
                                int len1;
                                while ((len1 = inputStream.read(buffer)) != -1) {
                                    outputStream1.write(buffer, 0, len1);
                                }
                                inputStream.close();
                                outputStream1.close();
                                conn.disconnect();
                                result = tempPath + "icon/";
                                // Stops after the first saved icon; later paths are not
                                // downloaded.
                                break;
                            } else {
                                inputStream.close();
                                conn.disconnect();
                                // A 200 reply with another header ends the whole task with null,
                                // so the callback reports 0 even if later paths would work.
                                return null;
                            }
                        } else {
                            // Non-200 replies skip to the next path; if none succeed the result
                            // stays null.
                            conn.disconnect();
                        }

                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(inputStream);
                    closeQuietly(outputStream1);
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (callback != null) {
                    if (result != null) {
                        callback.onResult(1, result);
                    } else {
                        callback.onResult(0, "");
                    }
                }
            }
        };
        // Uses plain execute, unlike fetchText's thread-pool executor.
        download.execute(iconPaths, url);
    }

    /**
     * Pulls the script path out of a link and records it as the app's bundle through evaluateJs;
     * only paths containing ".js" are used.
     */
    public void preloadScript(String key, String linkHref) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(linkHref)) {
            return;
        }
        if (linkHref.startsWith("http://") || linkHref.startsWith("https://")) {
            if (linkHref.length() > 8) {
                int start = linkHref.indexOf("/", 8);
                if (start > 0) {
                    int end = linkHref.indexOf("#", start);
                    String viewPath = "";
                    if (end > 0) {
                        viewPath = linkHref.substring(start, end);
                    } else {
                        viewPath = linkHref.substring(start);
                    }
                    if (viewPath.startsWith("/")) {
                        viewPath = viewPath.substring(1);
                    }
                    if (!"/".equals(viewPath) && viewPath.contains(".js")) {
                        evaluateJs(key, viewPath);
                    }
                }
            }
        } else {
            // Virtual-host links keep the leading slash: "k.vhost.light.com/v.js" gives "/v.js".
            int start = linkHref.indexOf(".vhost.light.com");
            if (start > 0) {
                int pathStart = linkHref.indexOf("/", start);
                String viewPath = "";
                if (pathStart > 0) {
                    int end = linkHref.indexOf("#", pathStart);
                    if (end > 0) {
                        viewPath = linkHref.substring(pathStart, end);
                    } else {
                        viewPath = linkHref.substring(pathStart);
                    }
                    if (!"/".equals(viewPath) && viewPath.contains(".js")) {
                        evaluateJs(key, viewPath);
                    }
                }
            }
        }
    }

    public void setUnloading(boolean unloading) {
        this.unloading = unloading;
    }

    public boolean isUnloading() {
        return this.unloading;
    }

    /**
     * The first add stores widget id and URL with count 1; later adds for the key only raise the
     * count and keep the first values.
     */
    public void addMultiLoad(String key, String widgetID, String url) {
        if (multiLoadInfos == null) {
            multiLoadInfos = new HashMap<String, MultiLoadInfo>();
        }
        if (!multiLoadInfos.containsKey(key)) {
            MultiLoadInfo multiLoadInfo = new MultiLoadInfo();
            multiLoadInfo.key = key;
            multiLoadInfo.widgetId = widgetID;
            multiLoadInfo.url = url;
            multiLoadInfo.refCount = 1;
            multiLoadInfos.put(key, multiLoadInfo);
        } else {
            multiLoadInfos.get(key).refCount++;
        }
    }

    /**
     * Free means no entry for the key or a count at or below zero.
     */
    public boolean isMultiLoadFree(String key) {
        if (multiLoadInfos == null || multiLoadInfos.size() <= 0) {
            return true;
        } else {
            if (!multiLoadInfos.containsKey(key)) {
                return true;
            } else {
                if (multiLoadInfos.get(key).refCount <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops the entry whatever its count, without releasing the bridge.
     */
    public void removeMultiLoad(String key) {
        if (multiLoadInfos == null || multiLoadInfos.size() <= 0) {
            return;
        }
        if (multiLoadInfos.containsKey(key)) {
            multiLoadInfos.remove(key);
        }
    }

    /**
     * True when the count is 1 or less, i.e. the next release ends the entry; with a non-empty map
     * the key must be present.
     */
    public boolean isLastMultiLoad(String key) {
        if (multiLoadInfos == null || multiLoadInfos.size() <= 0) {
            return false;
        } else {
            if (multiLoadInfos.get(key).refCount > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decrements the count; at exactly zero, and only if a bridge exists for the key, the bridge
     * is released and the entry removed, while the bridge itself stays in the bridges map.
     */
    public void releaseMultiLoad(String key) {
        if (multiLoadInfos == null || multiLoadInfos.size() <= 0) {
            return;
        }
        multiLoadInfos.get(key).refCount--;
        if (multiLoadInfos.get(key).refCount == 0) {
            if (getBridge(key) != null) {
                // Both branches release the bridge and remove the entry; the unloading branch also
                // clears the flag.
                if (isUnloading()) {
                    setUnloading(false);
                    getBridge(key).release();
                    multiLoadInfos.remove(key);
                } else {
                    getBridge(key).release();
                    multiLoadInfos.remove(key);
                }
            }

        }
    }

    public boolean isMultiLoad() {
        return multiLoad;
    }

    public void setMultiLoad(boolean multiLoad) {
        this.multiLoad = multiLoad;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * Acts only when the mode changes; with enableRefresh it sends a local "debugRefresh"
     * broadcast so listeners can reload.
     */
    public void setDebugMode(boolean debug, boolean enableRefresh) {
        if (debug != debugMode) {
            debugMode = debug;
            if (enableRefresh) {
                Intent intent = new Intent();
                intent.setAction("debugRefresh");
                LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
            }
        }
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugKey(String key) {
        debugKey = key;
    }

    public String getDebugKey() {
        return debugKey;
    }

    /**
     * Looks up the debug module's singleton by reflection; returns null when the class is absent
     * or the object is not an IDebugManager.
     */
    public IDebugManager getDebugManager() {
        IDebugManager debugManager = null;
        try {
            Class cls = Class.forName("com.wellebex.miniappdebug.LMADebugManager");
            if (null != cls) {
                Method m = cls.getMethod("getInstance");
                Object obj = m.invoke(null);
                if (obj instanceof IDebugManager) {
                    debugManager = (IDebugManager) obj;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return debugManager;
    }

    /**
     * Builds the debug bridge through its (Context, LMAInfo) constructor by reflection; returns
     * null when the class or constructor is absent or the object is not an ILMAJSBridge.
     */
    public ILMAJSBridge createBridge(Context context, LMAInfo info) {
        ILMAJSBridge jsBridge = null;
        try {
            Class cls = Class.forName("com.wellebex.miniappdebug.LMADebugBridge");
            if (null != cls) {
                Constructor cl = cls.getConstructor(new Class[]{Context.class, LMAInfo.class});
                Object obj = cl.newInstance(context, info);
                if (obj instanceof ILMAJSBridge) {
                    jsBridge = (ILMAJSBridge) obj;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return jsBridge;
    }

    // Entries under "www/" or "template/" are extracted without that prefix; the template's manifest.json is skipped
    private void unzipFile(Context context, String zipFilePath, String outputRoot) throws IOException {
        // One 1 MiB buffer is reused for every entry.
        byte[] buffer = new byte[1024 * 1024];
        FileInputStream zipFile = null;
        ZipInputStream is = null;
        FileOutputStream os = null;
        try {
            File zip = new File(zipFilePath);
            zipFile = new FileInputStream(zip);
            is = new ZipInputStream(new BufferedInputStream(zipFile));
            ZipEntry entry = null;
            while ((entry = is.getNextEntry()) != null) {
                String entryName = entry.getName();
                // Directory entries get the same prefix removal as files, so "www/css/" becomes
                // "css/" under the output root.
                if (entry.isDirectory()) {
                    File f = null;
                    if (entryName.startsWith("www/")) {
                        f = resolveEntry(outputRoot, entryName.substring(4));
                    } else if (entryName.startsWith("template/")) {
                        f = resolveEntry(outputRoot, entryName.substring(9));
                    } else {
                        f = resolveEntry(outputRoot, entryName);
                    }
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } else {
                    os = null;
                    // Stripping "www/" (4 characters) or "template/" (9 characters) puts entries
                    // directly under the output root; FileOutputStream does not create parent
                    // folders, so they must already exist on disk or come from earlier directory
                    // entries.
                    if (entryName.startsWith("www/")) {
                        os = new FileOutputStream(resolveEntry(outputRoot, entryName.substring(4)));
                    } else if (entryName.startsWith("template/")) {
                        String outputEntryName = outputRoot + entryName.substring(9);
                        // Skipping any template file ending in "manifest.json" keeps the app's own
                        // manifest.json, which loadBridge reads from this same folder, from being
                        // overwritten.
                        if (!outputEntryName.endsWith("manifest.json")) {
                            os = new FileOutputStream(resolveEntry(outputRoot, entryName.substring(9)));
                        }
                    } else {
                        os = new FileOutputStream(resolveEntry(outputRoot, entryName));
                    }
                    if (os != null) {
                        int len = 0;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // copies just one file.
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        os.close();
                    }
                }
                // Closing the entry moves the stream to the next one even when a skipped file was
                // never read.
                is.closeEntry();
            }
            is.close();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(os);
            closeQuietly(is);
            closeQuietly(zipFile);
        }
    }

    /**
     * Same extraction rules as unzipFile, reading the zip from the app's assets instead of a file.
     */
    private void unzipAsset(Context context, String assetName, String outputRoot) throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        InputStream inputStream = null;
        ZipInputStream is = null;
        FileOutputStream os = null;
        try {
            inputStream = context.getAssets().open(assetName);
            is = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry entry = null;
            while ((entry = is.getNextEntry()) != null) {
                String entryName = entry.getName();
                if (entry.isDirectory()) {
                    File f = null;
                    if (entryName.startsWith("www/")) {
                        f = resolveEntry(outputRoot, entryName.substring(4));
                    } else if (entryName.startsWith("template/")) {
                        f = resolveEntry(outputRoot, entryName.substring(9));
                    } else {
                        f = resolveEntry(outputRoot, entryName);
                    }
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                } else {
                    os = null;
                    if (entryName.startsWith("www/")) {
                        os = new FileOutputStream(resolveEntry(outputRoot, entryName.substring(4)));
                    } else if (entryName.startsWith("template/")) {
                        String outputEntryName = outputRoot + entryName.substring(9);
                        if (!outputEntryName.endsWith("manifest.json")) {
                            os = new FileOutputStream(resolveEntry(outputRoot, entryName.substring(9)));
                        }
                    } else {
                        os = new FileOutputStream(resolveEntry(outputRoot, entryName));
                    }
                    if (os != null) {
                        int len = 0;
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        os.close();
                    }
                }
                is.closeEntry();
            }
            is.close();
        } catch (IOException e) {
            throw e;
        } finally {
            closeQuietly(os);
            closeQuietly(is);
            closeQuietly(inputStream);
        }
    }

    /**
     * Resolves an entry name under the output root and throws IOException if its canonical path
     * leaves the root; e.g. root "/d/m/" with "../x" resolves to "/d/x" and is refused, which
     * aborts the extraction.
     */
    private static File resolveEntry(String outputRoot, String relativeName) throws IOException {
        File target = new File(outputRoot + relativeName);
        String rootPath = new File(outputRoot).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling such as "/d/mx" from passing as inside "/d/m".
        String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPrefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + relativeName);
        }
        return target;
    }

    /**
     * Closes and only prints a failure; closing an already closed Closeable has no effect, so it
     * may follow an explicit close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static listeners keyed by name; registering under an existing key replaces the earlier
     * listener.
     */
    private static Hashtable<String, IMultiProcessOnBind> multiProcessBinds;

    /**
     * Calls onBind on every registered listener; nothing happens before the first registration.
     */
    public void notifyBinds() {
        if (multiProcessBinds == null || multiProcessBinds.size() == 0) {
            return;
        }
        for (Map.Entry<String, IMultiProcessOnBind> entry : multiProcessBinds.entrySet()) {
            entry.getValue().onBind();
        }
    }

    public void registerBind(String key, IMultiProcessOnBind onBind) {
        if (multiProcessBinds == null) {
            multiProcessBinds = new Hashtable<String, IMultiProcessOnBind>();
        }
        multiProcessBinds.put(key, onBind);
    }

    /**
     * Result channel for the background fetches; calls arrive on the main thread from
     * onPostExecute.
     */
    public interface WebDataCallback {

        /**
         * result is 1 on success with the data, 0 on failure with "".
         */
        void onResult(int result, String data);

    }

    /**
     * Builds the text of a JavaScript "env" object literal describing the device, screen, app and
     * SDK versions and the container key.
     */
    public String getEnvInfo(Activity activity, String key) {
        float density = HybridCore.getInstance().getContext().getResources().getDisplayMetrics().density;
        String deviceBrand = BaseTool.getDeviceBrand();
        String model = android.os.Build.MODEL;
        // Converts the status bar height from pixels to density-independent units; the +0.5 before
        // the int cast rounds, e.g. 72 px at density 3.0 gives 24.
        double statusHeight = BaseTool.getStatusBarHeight() / density;
        int[] arr = BaseTool.getValidSize(activity);
        int width = arr[0];
        int height = arr[1];
        String version = AppConfig.getAppVersionNumber();
        String system = "Android" + " " + Build.VERSION.RELEASE;
        // The valid width and height from BaseTool fill both the device and screen fields; tab bar
        // and header heights are fixed.
        String env = "  env: { platform: \"android\", deviceHeight: " + height + ", deviceWidth: " + width
                + ", dpr: " + density + ", container: \"" + key + "\""
                + ",brand: \"" + deviceBrand + "\",model: \"" + model + "\""
                + ",screenHeight: " + height + ",screenWidth: " + width + ",statusBarHeight:" + ((int) (statusHeight + 0.5)) + ",version:\"" + version + "\",system:\"" + system + "\",SDKVersion:\"" + ModuleVersion.version + "\",tabBarHeight:57,headerHeight:47}";
        return env;
    }
}
