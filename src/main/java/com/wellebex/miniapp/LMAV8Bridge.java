/*
 * Runs one mini app's JavaScript on a V8 runtime that lives on a dedicated looper thread, and
 * connects that script to native pages, plugins and timers. The constructor binds a multi-process
 * service, starts the looper thread and posts runtime setup, which installs console, timer,
 * page-patch, event and API-dispatch functions as JS globals, then waits up to one second for that
 * setup to signal. Scripts passed to loadUrl wait in a queue until invokeNative has posted the
 * bundle once, and are then run one per looper message. Patches and events coming from JS are
 * routed to page contexts keyed by page path, and release tears down the runtime, timers, service
 * binding and shared maps.
 */
package com.wellebex.miniapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;
import com.eclipsesource.v8.utils.MemoryManager;
import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LMAV8Bridge implements ILMAJSBridge {
    private static final String loggerTag = "LMAV8Bridge";
    /**
     * Created lazily by getLooperThread; each method here that touches the runtime posts its work
     * to this thread's handler rather than running it on the caller's thread.
     */
    private LMAAppLooperThread looperThread;

    /**
     * Null until the posted setup assigns it, and set back to null by release; posted tasks check
     * it before use because they may run after release.
     */
    V8 runtime;
    /**
     * A concurrent queue because loadUrl can add from any thread while the looper thread polls.
     */
    ConcurrentLinkedQueue<String> pendingScripts = new ConcurrentLinkedQueue<>();
    /**
     * executePendingScripts only drains the queue once this is true; invokeNative sets it after
     * the bundle script has run, even if that script threw.
     */
    boolean bundleLoaded = false;
    /**
     * True while the bundle load is posted but not yet run, so a second invokeNative call in that
     * window returns false instead of posting the bundle twice.
     */
    boolean bundleLoading = false;
    /**
     * Keyed by page path; postPatch and triggerEvent fall back to "/index" when JS supplies no
     * path.
     */
    ConcurrentHashMap<String, LMAContext> contexts = new ConcurrentHashMap<>();
    /**
     * Bridge-wide listeners by event type, filled by addEventListener when no context is given and
     * consulted by dispatchEvent after each page has had the event.
     */
    private HashMap<String, List<LMAJSCoreEvent.IJSCoreEventListener>> eventListeners = new HashMap<>();
    /**
     * Created on the first patch for an unregistered page; each entry is handed over and removed
     * by getPendingScripts.
     */
    HashMap<String, ArrayList<String>> pendingPatches;
    private String currentPageId = "";
    /**
     * Created on the looper thread during setup, so messages sent to it from timer threads are
     * handled on the JS thread.
     */
    Handler handler;
    /**
     * Separate Timer instances for timeouts and intervals, each created on first use; a Timer runs
     * tasks on its own background thread, so tasks only send a message to handler instead of
     * calling into V8.
     */
    Timer timer;
    Timer intervalTimer;
    /**
     * Ids are stored as decimal strings: timeoutSeq starts at 0, so the third setTimeout call
     * returns 2 and is stored under "2". Intervals use their own map and counter, so an id only
     * matches within its own kind.
     */
    HashMap<String, TimerTask> timeouts = new HashMap<>();
    int timeoutSeq = 0;
    HashMap<String, TimerTask> intervals = new HashMap<>();
    int intervalSeq = 0;
    /**
     * Built right after the runtime so it covers the handles created during setup; release frees
     * them before the runtime closes.
     */
    MemoryManager memoryManager;
    private static final int MSG_WHAT_RUN = 1;
    private String configName = "";
    /**
     * Set when the service connects and cleared on disconnect; binding completes asynchronously,
     * so this can still be null after the constructor returns.
     */
    HSMultiProcessJSAPI multiProcessApi;
    private boolean serviceBound = false;

    /**
     * Never null between the constructor and release; release sets it to null, which exec and
     * execSync check before doing anything.
     */
    LMAInfo info;

    HSJSBridge jsBridge;

    /**
     * Dispatches JS API calls to plugin classes by reflection. An action has the form
     * module.method: the text before the first dot is checked with JSAPIManager against the app's
     * base URL, and the text after the last dot is the method name, so "push.addEventListener"
     * checks "push" and calls addEventListener.
     */
    class HSJSBridge {

        /**
         * Asynchronous path: the order is permission check, plugin class lookup,
         * setPluginCallback, then the method call, and every failure is reported to JS through an
         * HSJSBridgeCallback built from the request id, page id and app key.
         */
        public void exec(String action, String request, String requestParams, String pageId) {
            LogUtils.d(loggerTag, "HSJSBridge exec:[pageid=" + pageId + ",action=" + action + ",callbackId=" + request + ",arguments=" + requestParams + "]");
            String classPath = ClassUtil.getClassFromName(action);
            // After release the call is dropped without any callback to JS.
            if (info == null) {
                return;
            }
            String miniAppId = info.getAppKey();
            String bundleUrl = LMAJSCoreManager.getInstance().getBaseUrl(miniAppId);
            // An action without a dot is checked as a whole, e.g. "scan" checks "scan".
            String importPath = action.indexOf(".") >= 0 ? action.substring(0, action.indexOf(".")) : action;
            if (!JSAPIManager.getInstance().requestAction(bundleUrl, importPath)) {
                HSJSBridgeCallback pluginCallback = new HSJSBridgeCallback(request, pageId, miniAppId);
                pluginCallback.sendFailInfoJavascript(null, "10005", "无权限的API:[" + action + "]");
                return;
            }
            if (classPath == null) {
                HSJSBridgeCallback pluginCallback = new HSJSBridgeCallback(request, pageId, miniAppId);
                pluginCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
            }
            if (classPath != null) {
                Class apiClass = ClassManager.getClass(classPath);
                if (apiClass == null) {
                    HSJSBridgeCallback pluginCallback = new HSJSBridgeCallback(request, pageId, miniAppId);
                    pluginCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action + "," + classPath);
                    return;
                }
                String methodName = action.substring(action.lastIndexOf(".") + 1);
                Object newInstance = ClassManager.newInstance(apiClass);
                Object object;
                // Only this action gets its callback from LMAJSCoreManager for the page, method
                // and request; all other actions get a new HSJSBridgeCallback.
                if (action.equals("push.addEventListener")) {
                    object = ClassManager.invoke(newInstance, "setPluginCallback", new Object[]{LMAJSCoreManager.getInstance().getPluginCallback(pageId, methodName, request, miniAppId)}, new Class[]{IPluginCallback.class});
                } else {
                    object = ClassManager.invoke(newInstance, "setPluginCallback", new Object[]{new HSJSBridgeCallback(request, pageId, miniAppId)}, new Class[]{IPluginCallback.class});
                }
                // A null result from invoking setPluginCallback is reported as failure code 10000
                // and the API method is not called.
                if (object == null) {
                    HSJSBridgeCallback pluginCallback = new HSJSBridgeCallback(request, pageId, miniAppId);
                    pluginCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action + "未实现setPluginCallback方法!");
                    return;
                }

                try {
                    // Empty params or the literal text "null" become "{}" so the parse yields an
                    // object; malformed params throw JSONException, which is reported as code
                    // 10000 with the parser's message.
                    String str = (TextUtils.isEmpty(requestParams) || requestParams.equals("null")) ? "{}" : requestParams;
                    JSONObject jObj = new JSONObject(str);
                    // The app key and, when present, the page id are added to every request so the
                    // plugin can address its reply.
                    jObj.put("lmabridgeid", miniAppId);
                    if (!TextUtils.isEmpty(pageId)) {
                        jObj.put("lmaPageid", pageId);
                    }

                    Object json = ClassManager.invoke(newInstance, methodName, new Object[]{jObj}, new Class[]{JSONObject.class});
                    // Only a null return counts as failure here; any other return value is not
                    // used further.
                    if (json == null) {
                        HSJSBridgeCallback pluginCallback = new HSJSBridgeCallback(request, pageId, miniAppId);
                        pluginCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + methodName);
                    }
                } catch (JSONException e) {
                    HSJSBridgeCallback pluginCallback = new HSJSBridgeCallback(request, pageId, miniAppId);
                    pluginCallback.sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + e.getMessage());
                }
            }
        }

        /**
         * Synchronous path: returns the plugin method's string straight back to JS, and each
         * failure detected here becomes the string form of an HSJSSyncResult fail object, so JS
         * receives text either way.
         */
        public String execSync(String action, String requestParams, String pageId) {
            LogUtils.d(loggerTag, "HSJSBridge execSync:[pageid=" + pageId + ",action=" + action + ",arguments=" + requestParams + "]");
            String classPath = ClassUtil.getClassFromName(action);
            // Unlike exec, a released bridge answers with code 10004 instead of staying silent.
            if (info == null) {
                HSJSSyncResult result = new HSJSSyncResult();
                return result.generateFailInfo(null, "10004", "API内部错误:miniapp bridge is release").toString();
            }

            String miniAppId = info.getAppKey();
            String bundleUrl = LMAJSCoreManager.getInstance().getBaseUrl(miniAppId);
            int dotIndex = action.indexOf(".");
            String importPath = dotIndex >= 0 ? action.substring(0, dotIndex) : action;
            if (!JSAPIManager.getInstance().requestAction(bundleUrl, importPath)) {
                HSJSSyncResult result = new HSJSSyncResult();
                return result.generateFailInfo(null, "10005", "无权限的API:[" + action + "]").toString();
            }
            if (classPath == null) {
                HSJSSyncResult result = new HSJSSyncResult();
                return result.generateFailInfo(null, "10000", "不支持或未集成的API:" + action).toString();
            }

            if (classPath != null) {
                Class apiClass = ClassManager.getClass(classPath);
                if (apiClass == null) {
                    HSJSSyncResult result = new HSJSSyncResult();
                    return result.generateFailInfo(null, "10000", "不支持或未集成的API:" + action + "," + classPath).toString();
                }
                String methodName = action.substring(action.lastIndexOf(".") + 1);
                Object newInstance = ClassManager.newInstance(apiClass);
                try {
                    String str = (TextUtils.isEmpty(requestParams) || requestParams.equals("null")) ? "{}" : requestParams;
                    JSONObject jObj = new JSONObject(str);
                    jObj.put("lmabridgeid", miniAppId);
                    if (!TextUtils.isEmpty(pageId)) {
                        jObj.put("lmaPageid", pageId);
                    }
                    // Sync requests also carry the bundle URL and issync=true, on top of the app
                    // key and page id.
                    jObj.put("bundleurl", info.getBundleUrl());
                    jObj.put("issync", true);

                    // getMethod finds only a public method taking exactly one JSONObject; a
                    // missing one throws NoSuchMethodException, which lands in the generic catch
                    // as code 10000.
                    Method method = apiClass.getMethod(methodName, JSONObject.class);
                    // A non-String return throws ClassCastException, also reported as code 10000
                    // by the generic catch.
                    String result = (String) method.invoke(newInstance, jObj);
                    // A null or empty string is treated as the method not being synchronous and
                    // reported as code 10004.
                    if (TextUtils.isEmpty(result)) {
                        HSJSSyncResult syncResult = new HSJSSyncResult();
                        return syncResult.generateFailInfo(null, "10004", "API内部错误:" + action + "is not sync function").toString();
                    } else {
                        return result;
                    }
                } catch (InvocationTargetException e) {
                    // Exceptions thrown inside the plugin method arrive wrapped; the underlying
                    // cause's message is reported as code 10004.
                    Throwable cause = e.getTargetException();
                    HSJSSyncResult syncResult = new HSJSSyncResult();
                    return syncResult.generateFailInfo(null, "10004", "API内部错误:" + cause.getMessage()).toString();
                } catch (Exception e) {
                    HSJSSyncResult result = new HSJSSyncResult();
                    return result.generateFailInfo(null, "10000", "不支持或未集成的API:" + e.getMessage()).toString();
                }
            }
            HSJSSyncResult syncResult = new HSJSSyncResult();
            return syncResult.generateFailInfo(null, "10004", "API内部错误:unknow error").toString();
        }
    }

    /**
     * Binds the callback under the given global name; before setup has created the runtime, or
     * after release, the call is ignored.
     */
    public void registerCallback(String key, JavaCallback callback) {
        if (runtime == null) {
            return;
        }
        runtime.registerJavaMethod(callback, key);

    }

    /**
     * A null appInfo is replaced with an empty LMAInfo whose key and name are blank, so later
     * getAppKey calls have an object to read.
     */
    public LMAV8Bridge(Context context, LMAInfo appInfo) {
        if (appInfo != null) {
            info = appInfo;
        } else {
            info = new LMAInfo();
            info.setAppKey("");
            info.setAppName("");
        }

        bindMultiProcessService();

        // The thread script is looked up by app key before the looper thread starts and is run by
        // the setup task after the globals exist.
        String script = LMAJSCoreManager.getInstance().getThreadScript(info.getAppKey());
        getLooperThread().start();
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        startRuntime(context, countDownLatch, script);
        try {
            // The latch is counted down after the globals are installed but before the thread
            // script runs, so this wait covers only global setup.
            countDownLatch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.e(loggerTag, "init lite app context native failed", e);
        }
        // If setup has not assigned the runtime within the second, or the wait was interrupted,
        // the bridge releases itself; the constructed object is still returned to the caller.
        if (runtime == null) {
            LogUtils.e(loggerTag, "lite app context init failed");
            release();
            return;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Android delivers these callbacks on the main thread; the binder is wrapped through
            // the AIDL stub and LMAJSCoreManager is notified that the API is available.
            multiProcessApi = HSMultiProcessJSAPI.Stub.asInterface(iBinder);
            LMAJSCoreManager.getInstance().notifyBinds();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            multiProcessApi = null;
        }
    };

    /**
     * Uses HybridCore's context and an intent limited to the app's own package with a fixed
     * action; BIND_AUTO_CREATE starts the service if it is not running.
     */
    private void bindMultiProcessService() {
        Intent serviceIntent = new Intent();
        serviceIntent.setPackage(AppConfig.getAppId());
        serviceIntent.setAction("com.wellebex.miniapp.multi");
        serviceBound = HybridCore.getInstance().getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Everything runs in one posted task on the looper thread, in this order: create runtime and
     * memory manager, create the timer handler, install globals and callbacks, count down the
     * latch, then run the script.
     */
    public void startRuntime(Context context, final CountDownLatch countDownLatch, final String script) {
        getLooperThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                runtime = V8.createV8Runtime();
                memoryManager = new MemoryManager(runtime);

                // Runs timer callbacks on the JS thread
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // The function captured by the timer task is called with no receiver and
                        // no arguments, so extra setTimeout arguments are never forwarded.
                        if (msg.what == MSG_WHAT_RUN) {
                            V8Function function = (V8Function) msg.obj;
                            function.call(null, null);
                        }
                    }
                };
                // In J2V8 the runtime object is the global object, so "global" refers back to
                // itself and bundle code can write global.name.
                final V8Object globalObj = runtime;
                runtime.add("global", globalObj);
                final V8Object baseObj = new V8Object(runtime);
                final V8Object consoleObj = new V8Object(runtime);
                // Each console function returns 0 when called with no arguments; otherwise it
                // appends String.valueOf of each value plus one space, so the text always ends
                // with a space, and logs it to logcat and to saveAppLog with the current time in
                // milliseconds.
                registerCallback("v8log", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array == null || v8Array.length() == 0) {
                            return 0;
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < v8Array.length(); i++) {
                            sb.append(String.valueOf(v8Array.g(i)));
                            sb.append(" ");
                        }
                        Log.v(loggerTag, "js_console_log:" + sb.toString());
                        // console.log and console.info are both saved at level "info".
                        saveAppLog("info", sb.toString(), "", System.currentTimeMillis() + "");
                        return 0;
                    }
                });
                consoleObj.add("log", (V8Value) runtime.i_("v8log"));

                registerCallback("v8error", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array == null || v8Array.length() == 0) {
                            return 0;
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < v8Array.length(); i++) {
                            sb.append(String.valueOf(v8Array.g(i)));
                            sb.append(" ");
                        }
                        // Logcat is skipped when the text at index 0 starts with "[Vue warn]", but
                        // saveAppLog still receives the joined text for every call that has
                        // arguments.
                        if (!v8Array.g(0).toString().startsWith("[Vue warn]")) {
                            Log.v(loggerTag, "js_console_error:" + v8Array.g(0).toString());
                        }
                        saveAppLog("error", sb.toString(), "", System.currentTimeMillis() + "");
                        return 0;
                    }
                });
                consoleObj.add("error", (V8Value) runtime.i_("v8error"));

                registerCallback("v8debug", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array == null || v8Array.length() == 0) {
                            return 0;
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < v8Array.length(); i++) {
                            sb.append(String.valueOf(v8Array.g(i)));
                            sb.append(" ");
                        }
                        Log.v(loggerTag, "js_console_debug:" + sb.toString());
                        saveAppLog("debug", sb.toString(), "", System.currentTimeMillis() + "");
                        return 0;
                    }
                });
                consoleObj.add("debug", (V8Value) runtime.i_("v8debug"));

                registerCallback("v8warn", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array == null || v8Array.length() == 0) {
                            return 0;
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < v8Array.length(); i++) {
                            sb.append(String.valueOf(v8Array.g(i)));
                            sb.append(" ");
                        }
                        Log.v(loggerTag, "js_console_warn:" + sb.toString());
                        saveAppLog("warn", sb.toString(), "", System.currentTimeMillis() + "");
                        return 0;
                    }
                });
                consoleObj.add("warn", (V8Value) runtime.i_("v8warn"));

                registerCallback("v8info", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array == null || v8Array.length() == 0) {
                            return 0;
                        }
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < v8Array.length(); i++) {
                            sb.append(String.valueOf(v8Array.g(i)));
                            sb.append(" ");
                        }
                        Log.v(loggerTag, "js_console_info:" + sb.toString());
                        saveAppLog("info", sb.toString(), "", System.currentTimeMillis() + "");
                        return 0;
                    }
                });
                consoleObj.add("info", (V8Value) runtime.i_("v8info"));

                registerCallback("v8goBrowser", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (TextUtils.isEmpty(v8Array.g(0).toString())) {
                            return 0;
                        }
                        if (v8Array.g(0).toString().length() < 2) {
                            return 0;
                        }

                        if (TextUtils.isEmpty(v8Array.g(0).toString())) {
                            return 0;
                        }
                        if (v8Array.g(0).toString().length() < 2) {
                            return 0;
                        }
                        if (!v8Array.g(0).toString().startsWith("[Vue warn]")) {
                            Log.v(loggerTag, "js_console_error:" + v8Array.g(0).toString());
                        }
                        return 0;
                    }
                });
                baseObj.add("goBrowser", (V8Value) runtime.i_("v8goBrowser"));

                registerCallback("v8start", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (TextUtils.isEmpty(v8Array.g(0).toString())) {
                            return 0;
                        }
                        if (v8Array.g(0).toString().length() < 2) {
                            return 0;
                        }
                        TextUtils.isEmpty(v8Array.g(1).toString());
                        return 0;
                    }
                });
                baseObj.add("start", (V8Value) runtime.i_("v8start"));

                // Applies a view patch from JS: index 0 is the patch text and index 1 an optional
                // page path, defaulting to "/index"; patch text shorter than two characters is
                // ignored.
                registerCallback("v8postPatch", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        String key = "/index";
                        if (v8Array != null && v8Array.length() > 1) {
                            if (!TextUtils.isEmpty(v8Array.g(1).toString())) {
                                key = v8Array.g(1).toString();
                            }
                        }
                        if (TextUtils.isEmpty(v8Array.g(0).toString())) {
                            return 0;
                        }
                        if (v8Array.g(0).toString().length() < 2) {
                            return 0;
                        }
                        // Patches for pages not created yet are kept until the page asks for them
                        if (contexts.get(key) == null) {
                            if (pendingPatches == null) {
                                pendingPatches = new HashMap<>();
                            }
                            // Patches for one path are appended in arrival order, so a page that
                            // registers later receives them oldest first, e.g. two patches for
                            // "/detail" before its context exists are returned as a two-item list.
                            if (pendingPatches.containsKey(key)) {
                                pendingPatches.get(key).add(v8Array.g(0).toString());
                            } else {
                                ArrayList<String> pending = new ArrayList<>();
                                pending.add(v8Array.g(0).toString());
                                pendingPatches.put(key, pending);
                            }
                        } else {
                            // Runs on the looper thread, so the view receives the patch on that
                            // thread.
                            contexts.get(key).getView().applyPatch(v8Array.g(0).toString());
                        }
                        return 0;
                    }
                });
                baseObj.add("postPatch", (V8Value) runtime.i_("v8postPatch"));
                // Turns a JS event into native dispatch: index 0 is the event type, index 1 a JSON
                // option string whose non-empty "path" selects the page; malformed JSON is logged
                // and "/index" is kept.
                registerCallback("v8triggerEvent", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (TextUtils.isEmpty(v8Array.g(0).toString())) {
                            return 0;
                        }
                        if (v8Array.g(0).toString().length() < 2) {
                            return 0;
                        }
                        String pageId = "/index";
                        if (v8Array != null && v8Array.length() > 1) {
                            try {
                                JSONObject pageOption = new JSONObject(v8Array.g(1).toString());
                                if (!TextUtils.isEmpty(pageOption.optString("path"))) {
                                    pageId = pageOption.optString("path");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if ("goPage".equals(v8Array.g(0).toString())) {
                            final String pagePath = pageId;
                            // These callbacks run on the looper thread, so page navigation is
                            // posted to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("lma_key", info.getAppKey());
                                    bundle.putString("lmaPageid", pagePath);
                                    if (LMAJSCoreManager.getInstance().isMultiLoad()) {
                                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightweb", null, bundle);
                                    } else {
                                        GmuManager.getInstance().openGmu(
                                                ((XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(info.getAppKey())).getCurrentActivity(), "gmu://miniapp_sub", null, bundle);
                                    }
                                }
                            });
                            return 0;
                        } else if ("navigateBack".equals(v8Array.g(0).toString())) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    HybridCore mInstance = HybridCore.getInstance();
                                    PageManager pageManager = mInstance.getPageManager();
                                    if (pageManager != null) {
                                        pageManager.backButtonClick();
                                    }
                                }
                            });
                        }
                        LMAJSCoreEvent event = new LMAJSCoreEvent();
                        // If no context is registered for the path, the page is skipped in
                        // dispatchToContext but bridge-wide listeners still run.
                        event.setContext((LMAContext) contexts.get(pageId));
                        event.setData(v8Array.g(1).toString());
                        event.setType(v8Array.g(0).toString());
                        if (v8Array.length() > 2) {
                            // A third argument of "true" makes the event a broadcast; anything
                            // else, or no third argument, keeps it single-target. For example
                            // triggerEvent("tap", "{\"path\":\"/a\"}", "true") sends a copy to
                            // every registered context.
                            event.setSingleTarget(!TextUtils.equals("true", v8Array.g(2).toString()));
                        } else {
                            event.setSingleTarget(true);
                        }
                        dispatchEvent(event);
                        return 0;
                    }
                });
                baseObj.add("triggerEvent", (V8Value) runtime.i_("v8triggerEvent"));


                V8Object hsBridgeObj = new V8Object(runtime);
                runtime.add("hsbridge", hsBridgeObj);
                globalObj.add("__base__", baseObj);
                globalObj.add("console", consoleObj);
                globalObj.add("hsbridge", hsBridgeObj);

                // Scripts that read __thread__ or Vue find empty objects rather than undefined
                // until they define them.
                globalObj.add("__thread__", new V8Object(runtime));
                globalObj.add("Vue", new V8Object(runtime));


                // Needs more than three arguments (action, callback id, params, page id); shorter
                // calls are ignored and 0 is returned, since any result reaches JS later through
                // the callback.
                registerCallback("v8exec", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {

                        if (v8Array != null && v8Array.length() > 3) {
                            if (jsBridge == null) {
                                jsBridge = new HSJSBridge();
                            }
                            jsBridge.exec(new String((v8Array.g(0).toString())), new String((v8Array.g(1).toString())),v8Array.g(2).toString(), v8Array.g(3).toString());
                        }
                        return 0;
                    }
                });
                // Needs more than two arguments (action, params, page id); the plugin's string is
                // returned to the caller, and shorter calls get an empty string.
                registerCallback("v8execSync", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array != null && v8Array.length() > 2) {
                            String str = "";
                            for (int i = 0; i < (v8Array.length() - 1); i++) {
                                str += v8Array.g(i);
                                if (i == (v8Array.length() - 1))
                                    System.out.println("devtest,hsjsbridge oncalled!parameters=" + str);
                            }

                            if (jsBridge == null) {
                                jsBridge = new HSJSBridge();
                            }
                            Object result = jsBridge.execSync(new String((v8Array.g(0).toString())), new String((v8Array.g(1).toString())), v8Array.g(2).toString());
                            return result;
                        }
                        return "";
                    }
                });
                hsBridgeObj.add("exec", (V8Value) runtime.i_("v8exec"));
                hsBridgeObj.add("execSync", (V8Value) runtime.i_("v8execSync"));

                registerCallback("setTimeout", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        // Argument 0 is the function and argument 1 the delay in milliseconds.
                        if (v8Array.g(0) == null || v8Array.g(1) == null || v8Array.length() == 0) {
                            return 0;
                        }
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // The function handle is captured here and later called on the looper
                        // thread through handler.
                        final V8Function function = (V8Function) v8Array.i(0);
                        TimerTask timerTask = new TimerTask() {

                            @Override
                            public void run() {
                                if (handler != null) {
                                    Message message = new Message();
                                    message.what = MSG_WHAT_RUN;
                                    message.obj = function;
                                    handler.sendMessage(message);
                                }
                            }
                        };
                        // java.util.Timer throws for a negative delay; delayOf clamps to zero or
                        // more, so a negative JS delay fires immediately.
                        timer.schedule(timerTask, delayOf(v8Array));
                        timeouts.put(timeoutSeq + "", timerTask);
                        // Returns the id before incrementing, so the first call returns 0.
                        return timeoutSeq++;
                    }
                });
                registerCallback("clearTimeout", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array.g(0) == null || v8Array.length() == 0) {
                            return 0;
                        }
                        // Looked up by the text of index 0, matching the decimal keys setTimeout
                        // stores; unknown ids, and calls before any setTimeout, do nothing.
                        TimerTask timerTask = timeouts.get(v8Array.g(0).toString());
                        if (timer == null || timerTask == null) {
                            return 0;
                        }
                        timerTask.cancel();
                        // purge drops cancelled tasks from the timer's queue so they are not held
                        // until their scheduled time.
                        timer.purge();
                        timeouts.remove(v8Array.g(0).toString());
                        return 0;
                    }
                });
                registerCallback("setInterval", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array.g(0) == null || v8Array.g(1) == null || v8Array.length() == 0) {
                            return 0;
                        }
                        if (intervalTimer == null) {
                            intervalTimer = new Timer();
                        }
                        final V8Function function = (V8Function) v8Array.i(0);
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (handler != null) {
                                    Message message = new Message();
                                    message.what = MSG_WHAT_RUN;
                                    message.obj = function;
                                    handler.sendMessage(message);
                                }
                            }
                        };
                        // Timer rejects a period of zero or less, so the period is raised to at
                        // least 1 ms: setInterval(f, 0) first fires at once and then repeats every
                        // millisecond.
                        intervalTimer.schedule(timerTask, delayOf(v8Array), Math.max(1, delayOf(v8Array)));
                        intervals.put(intervalSeq + "", timerTask);
                        return intervalSeq++;
                    }
                });
                registerCallback("clearInterval", new JavaCallback() {
                    @Override
                    public Object invoke(V8Object v8Object, V8Array v8Array) {
                        if (v8Array.g(0) == null || v8Array.length() == 0) {
                            return 0;
                        }
                        TimerTask timerTask = intervals.get(v8Array.g(0).toString());
                        if (intervalTimer == null || timerTask == null) {
                            return 0;
                        }
                        timerTask.cancel();
                        intervalTimer.purge();
                        intervals.remove(v8Array.g(0).toString());
                        return 0;
                    }
                });


                // Counted down before the script runs, so a slow or failing thread script does not
                // hold up the constructor; script exceptions are only logged.
                countDownLatch.countDown();
                if (TextUtils.isEmpty(script)) {
                    return;
                }
                try {
                    runtime.i(script);
                } catch (Exception e) {
                    LogUtils.e(loggerTag, e.getMessage());
                }
            }
        });
    }

    @Override
    public void injectData(String key, JSONObject data) {

    }

    @Override
    public LMAInfo getInfo() {
        return info;
    }

    @Override
    public void addCoreObject(LMAJSCoreObject o) {

    }

    @Override
    public void release() {
        // Runtime teardown is posted so it runs on the looper thread after tasks already queued
        // there: the memory manager frees its tracked handles before the runtime closes, then the
        // looper quits.
        getLooperThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!memoryManager.isReleased()) {
                    memoryManager.release();
                    memoryManager = null;
                }
                if (runtime != null) {
                    runtime.close();
                }
                runtime = null;
                Looper mLooper = getLooperThread().getLooper();
                if (mLooper != null) {
                    mLooper.quit();
                }
            }
        });
        // Pending timer messages are dropped and the handler cleared, so timer tasks that still
        // fire find it null and send nothing.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        if (timer != null) {
            timer.cancel();
        }
        if (intervalTimer != null) {
            intervalTimer.cancel();
        }
        looperThread.interrupt();
        looperThread = null;
        // Must stay before info is set to null, since it reads the app key.
        LMAJSCoreManager.getInstance().removeBridge(info.getAppKey());
        info = null;

        unbindMultiProcessService();

        if (eventListeners != null) {
            eventListeners.clear();
        }
        if (contexts != null) {
            contexts.clear();
        }
        if (pendingPatches != null) {
            pendingPatches.clear();
        }
        System.gc();
    }

    /**
     * The script runs right away only once the bundle is loaded; before that it waits in the queue
     * until invokeNative drains it.
     */
    @Override
    public void loadUrl(final String script) {
        pendingScripts.add(script);
        executePendingScripts();
    }

    /**
     * Each posted task polls one script, runs it, then calls this method again to post the next,
     * so queued scripts run in FIFO order, one per looper message, with other posted work able to
     * run between them; an empty queue ends the chain and null or empty scripts are skipped.
     */
    final void executePendingScripts() {
        if (!bundleLoaded) {
            Log.v(loggerTag, "bundlejs not yet,cache");
            return;
        }
        if (pendingScripts.size() > 0) {
            getLooperThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (runtime == null) {
                        LogUtils.e(loggerTag, "null reference for executing script");
                        return;
                    }
                    String script = pendingScripts.poll();
                    if (!TextUtils.isEmpty(script)) {
                        try {
                            if (runtime != null) {
                                runtime.i(script);
                            }
                        } catch (Exception e) {
                            LogUtils.e(loggerTag, e.getMessage());
                        }

                    }
                    executePendingScripts();
                }
            });
        }
    }


    /**
     * Loads the bundle at most once: returns false when it is loaded, already loading, the context
     * is null or ready, and true only when the load has been posted.
     */
    @Override
    public boolean invokeNative(final LMAContext context, String name, final String params) {
        if (bundleLoaded || bundleLoading || context == null || context.isReady()) {
            return false;
        }
        bundleLoading = true;
        getLooperThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (context.isReady()) {
                    return;
                }
                if (runtime == null) {
                    LogUtils.e(loggerTag, "null reference for executing script");
                    return;
                }
                String id = context.getMiniAppKey();
                HybridCore.getInstance().getContext().getResources().getDisplayMetrics();
                // Config and bundle URL are set before the bundle script runs
                String script = "__base__.config = {" + info.getConfig() + "};";
                String bundleUrl = LMAJSCoreManager.getInstance().getBaseUrl(id);
                if (bundleUrl.startsWith("http://") || bundleUrl.startsWith("https://")) {
                    script += "__base__.bundleUrl='" + LMAJSCoreManager.getInstance().getBundleUrl(id) + "';";
                } else {
                    script += "__base__.bundleUrl='file://" + LMAJSCoreManager.getInstance().getBundleUrl(id) + "';";
                }
                // Non-empty params replace the stored bundle script, so the config and URL lines
                // are followed by params instead.
                if (TextUtils.isEmpty(params)) {
                    script += LMAJSCoreManager.getInstance().getBundleScript(id);
                } else {
                    script += params;
                }
                try {
                    runtime.i(script);
                } catch (Exception e) {
                    LogUtils.e(loggerTag, e.getMessage());
                }
                // Set even if the script threw, so queued scripts still drain afterwards.
                bundleLoaded = true;
                bundleLoading = false;
                executePendingScripts();
            }
        });
        return true;
    }

    /**
     * Pages receive the event first, then bridge-wide listeners for its type. Each listener's
     * interceptEvent is asked every time; if any returns true, or the event was already handled,
     * handleEvent is skipped for every listener.
     */
    @Override
    public void dispatchEvent(LMAJSCoreEvent event) {
        if (!event.isSingleTarget()) {
            // A broadcast gives each registered context its own copy with the same type, data and
            // source, and runs the listeners once per copy: with two pages and one listener,
            // interceptEvent is called twice.
            for (Map.Entry<String, LMAContext> pair : contexts.entrySet()) {
                LMAContext context = pair.getValue();
                LMAJSCoreEvent customEvent = new LMAJSCoreEvent();
                customEvent.setSingleTarget(false);
                customEvent.setData(event.getData());
                customEvent.setType(event.getType());
                customEvent.setContext(context);
                customEvent.setSource(event.getSource());
                dispatchToContext(context, customEvent);
                List<LMAJSCoreEvent.IJSCoreEventListener> l = eventListeners.get(event.getType());
                if (l != null) {
                    boolean flag = customEvent.isHandled();
                    for (LMAJSCoreEvent.IJSCoreEventListener listener : l) {
                        if (listener.interceptEvent(customEvent)) {
                            flag = true;
                        }
                    }
                    customEvent.setHandled(flag);
                    if (!flag) {
                        for (LMAJSCoreEvent.IJSCoreEventListener listener : l) {
                            listener.handleEvent(customEvent);
                        }
                    }
                }
            }
        } else {
            dispatchToContext(event.getContext(), event);
            List<LMAJSCoreEvent.IJSCoreEventListener> l = eventListeners.get(event.getType());
            if (l != null) {
                boolean flag = event.isHandled();
                for (LMAJSCoreEvent.IJSCoreEventListener listener : l) {
                    if (listener.interceptEvent(event)) {
                        flag = true;
                    }
                }
                event.setHandled(flag);
                if (!flag) {
                    for (LMAJSCoreEvent.IJSCoreEventListener listener : l) {
                        listener.handleEvent(event);
                    }
                }
            }
        }
    }

    /**
     * A later call for the same path replaces the earlier context; queued patches are not applied
     * here, the page collects them through getPendingScripts.
     */
    @Override
    public void initContext(String fullPath, LMAContext context) {
        if (contexts == null) {
            contexts = new ConcurrentHashMap<>();
        }
        contexts.put(fullPath, context);
    }

    @Override
    public ArrayList<String> getPendingScripts(String fullPath) {
        if (pendingPatches == null || TextUtils.isEmpty(fullPath)) {
            return null;
        }
        // Removing the list hands it over once: a second call for the same path, or a path with
        // nothing queued, returns null.
        return pendingPatches.remove(fullPath);
    }

    @Override
    public LMAAppLooperThread getLooperThread() {
        if (looperThread == null) {
            looperThread = new LMAAppLooperThread();
        }
        return looperThread;
    }

    @Override
    public void removePage(String pagePath) {
        // After removal, patches for this path queue up again and single-target events for it
        // reach only the bridge-wide listeners.
        if (contexts == null || TextUtils.isEmpty(pagePath)) {
            return;
        }
        contexts.remove(pagePath);
    }

    @Override
    public LMAContext getCurrentContext() {
        // Returns null while currentPageId is empty.
        if (TextUtils.isEmpty(currentPageId) || contexts == null) {
            return null;
        }
        return contexts.get(currentPageId);
    }

    @Override
    public LMAContext getContext2(String pageId) {
        if (TextUtils.isEmpty(pageId) || contexts == null) {
            return null;
        }
        return contexts.get(pageId);
    }

    /**
     * Clears only listeners, page contexts and queued patches; the runtime, timers and queued
     * scripts keep going, and pages must call initContext again to receive patches directly.
     */
    @Override
    public void pause() {
        if (eventListeners != null) {
            eventListeners.clear();
        }
        if (contexts != null) {
            contexts.clear();
        }
        if (pendingPatches != null) {
            pendingPatches.clear();
        }
    }

    @Override
    public HSMultiProcessJSAPI getMultiProcessApi() {
        return this.multiProcessApi;
    }

    /**
     * The context gets the event before its view; a null context is skipped entirely.
     */
    private void dispatchToContext(LMAContext context, LMAJSCoreEvent event) {
        if (context == null) {
            return;
        }
        context.dispatchEvent(event);
        context.getView().handleEvent(event);
    }

    /**
     * With no context the listener joins the bridge-wide list for its type, where duplicates are
     * kept, so a listener added twice is asked twice; otherwise it is registered on the context
     * alone.
     */
    public void addEventListener(String type, LMAJSCoreEvent.IJSCoreEventListener listener, LMAContext context) {
        if (context == null) {
            List<LMAJSCoreEvent.IJSCoreEventListener> list;
            if (!eventListeners.containsKey(type)) {
                list = new ArrayList<>();
                eventListeners.put(type, list);
            } else {
                list = eventListeners.get(type);
            }
            list.add(listener);
        } else {
            context.addEventListener(type, listener);
        }
    }

    /**
     * The call is posted to the looper thread and does nothing if the runtime has been released or
     * the function is null.
     */
    public void invokeCallback(final V8Object function, final V8Array params) {

        getLooperThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (runtime == null || function == null) {
                    LogUtils.e(loggerTag, "null reference for jni call native ref function");
                    return;
                }
                V8Array p = params;
                if (p == null) {
                    // A null params is replaced with a new array holding one empty string.
                    p = new V8Array(runtime).push("");
                }
                runtime.a(function.J(), new Object[]{p});
                // This closes the array even when it came from the caller, so callers must not use
                // params after passing it here.
                p.close();
            }
        });
    }

    /** A timer's delay (argument 1) in ms: a number given as any JS number, else 0. */
    private static long delayOf(V8Array args) {
        try {
            // Double.parseDouble accepts text such as "2.7", the cast truncates it to 2, and
            // negatives become 0; text that is not a number, including "null", throws and yields
            // 0.
            return Math.max(0, (long) Double.parseDouble(String.valueOf(args.g(1))));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static class LMAAppLooperHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Forwards the entry to HybridCore's preview log manager when one exists; reads info, so it is
     * meant to run only before release.
     */
    final void saveAppLog(String lev, String msg, String pageUrl, String clientTime) {
        if (HybridCore.getAppPreviewLogManager() != null && this.info.getPreviewMode().contains("")) {
            HybridCore.getAppPreviewLogManager().saveLog(lev, msg, pageUrl, clientTime);
        }
    }

    /**
     * Unbinds only if the bind call in the constructor succeeded.
     */
    private void unbindMultiProcessService() {
        if (serviceBound) {
            // Cleared before unbinding so a second release does not unbind again; Android throws
            // when unbinding a connection that is not bound.
            serviceBound = false;
            HybridCore.getInstance().getContext().unbindService(serviceConnection);
        }
    }
}
