/*
 * Runs a mini app's JavaScript in a native engine on a dedicated looper thread and connects the
 * functions that script calls to Android page contexts. The constructor binds a multi-process
 * service, starts the looper thread and posts initContext, which creates the native executor and
 * registers the __base__, console and hsbridge globals; the constructor then waits up to one
 * second for nativeContext to become non-zero. Scripts given to loadUrl wait in scriptQueue until
 * invokeNative has run the config and bundle script and set bundleReady. Each native call that
 * returns a timer delay starts a scheduleTick or scheduleTickLater loop, so engine timers keep
 * firing. release posts executor disposal and a looper quit, then clears the maps shared with the
 * page contexts.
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
import android.util.DisplayMetrics;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LMAJSCoreBridge implements ILMAJSBridge {
    private static final String LOG_TAG = "LMAJSCoreBridge";
    /**
     * Created lazily by getLooperThread. All engine work is posted to its handler so the native
     * executor is only touched from this one thread.
     */
    private LMAAppLooperThread looperThread;
    /**
     * Bridge-wide listeners keyed by event type. addEventListener uses this map when it is given
     * no target context, and dispatchEvent runs them after the page contexts are notified.
     */
    private HashMap<String, List<LMAJSCoreEvent.IJSCoreEventListener>> eventListeners = new HashMap();
    /**
     * Page contexts keyed by page id. initContext(String, LMAContext) fills this map and
     * removePage empties it; postPatch, triggerEvent and dispatchEvent read it on the looper
     * thread.
     */
    ConcurrentHashMap<String, LMAContext> contexts = new ConcurrentHashMap();
    /**
     * Holds scripts from loadUrl until bundleReady is set. flushScripts then drains it one script
     * per looper message.
     */
    ConcurrentLinkedQueue<String> scriptQueue = new ConcurrentLinkedQueue();
    /**
     * Set true only inside the task that invokeNative posts, and only after the bootstrap script
     * has run. Until then, flushScripts leaves queued scripts untouched.
     */
    boolean bundleReady = false;
    /**
     * Created on the first postPatch for a page that has no context yet. It maps a page id to
     * patches in arrival order, and getPendingScripts removes each list when it hands it out.
     */
    HashMap<String, ArrayList<String>> pendingMessages;
    /**
     * A value of 0 means no usable engine. It is set on the looper thread by initContext and reset
     * to 0 by release, so posted tasks that test it do nothing after release.
     */
    long nativeContext = 0;
    // Written only on the looper thread when the executor is created.
    private long executorHandle = 0;
    /**
     * Never null from the end of the constructor until release sets it to null, which is why
     * HSJSBridge.exec checks it.
     */
    LMAInfo info;

    /**
     * While this is empty, getCurrentContext returns null, so addCoreObject returns at once.
     */
    private String currentContextId = "";
    HSMultiProcessJSAPI multiProcessJsApi;
    HSJSBridge hsJsBridge;


    public LMAJSCoreBridge(Context context, LMAInfo info) {
        // A null info is replaced by one with empty key and name, so the getAppKey calls here and
        // in later methods have a non-null object to call.
        if (null != info) {
            this.info = info;
        } else {
            this.info = new LMAInfo();
            this.info.setAppKey("");
            this.info.setAppName("");
        }
        // Binding finishes asynchronously in serviceConnection, so getMultiProcessApi can return
        // null for some time after construction.
        bindMultiProcessService();
        // Fetched now but executed only at the end of initContext's task, after the latch has been
        // released.
        String script = LMAJSCoreManager.getInstance().getThreadScript(this.info.getAppKey());
        // The thread is started before initContext posts its setup task to the thread's handler.
        getLooperThread().start();

        // Counted down once every global object is registered and before the thread script runs,
        // so the constructor never waits on script execution.
        CountDownLatch latch = new CountDownLatch(1);
        initContext(context,latch, script);
        try {
            //所有js先上锁，等待context执行
            latch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.e(LOG_TAG, "init lite app context native failed", e);
        }
        // If the executor was not created within the wait, release stops the thread and unbinds
        // the service before the constructor returns.
        if (nativeContext == 0) {
            LogUtils.e(LOG_TAG, "lite app context init failed");
            release();
            return;
        }
    }

    static {
        // The shared C++ runtime is loaded first so that the two libraries after it can resolve
        // against it. All native methods below need these libraries loaded.
        System.loadLibrary("c++_shared");
        System.loadLibrary("jsc");
        System.loadLibrary("halberd");
    }

    @Override
    public void injectData(String base_json_data, JSONObject param){
    }

    /**
     * Wraps the engine's global-object reference in a new Java object on each call. It returns
     * null while there is no engine.
     */
    public LMAJSCoreObject getGlobalObject() {
        if (nativeContext == 0)
            return null;
        long ref = getGlobalObjectRef(nativeContext);

        LMAJSCoreObject globalObject = new LMAJSCoreObject();
        globalObject.ref = ref;
        return globalObject;
    }

    /**
     * Adds a function-backed property called name to the engine's global object and binds the
     * returned reference to jsobject. Setting path to the bare name gives children dotted paths
     * such as "console.log".
     */
    public void registerGlobalObject(String name, LMAJSObject jsobject) {
        if (nativeContext == 0)
            return;
        if (jsobject.released) {
            return;
        }
        long ref = getGlobalObjectRef(nativeContext);
        long newRef = LMAJSCoreBridge.addObjectFunction(nativeContext, ref, name);
        //注册成功并添加
        LMAJSObject.bindRef(jsobject, newRef);
        jsobject.path = name;
    }

    /**
     * Adds name as a function property of the parent's reference. The child path is the parent
     * path, a dot and the name, for example "__base__" with "postPatch" gives
     * "__base__.postPatch".
     */
    public void registerChildObject(LMAJSObject parent, String name, LMAJSObject jsobject) {
        if (parent.released) {
            return;
        }
        if (jsobject.released) {
            return;
        }

        long ref = LMAJSCoreBridge.addObjectFunction(nativeContext, parent.ref, name);
        LMAJSObject.bindRef(jsobject, ref);
        jsobject.path = parent.path + "." + name;
    }


    @Override
    public void loadUrl(String script) {
        // Queuing before flushing means a script sent before the bundle is ready stays queued and
        // runs in order once invokeNative sets bundleReady.
        scriptQueue.add(script);
        flushScripts();
    }

    //url队列，如果bundle已经执行，url队列推入待执行；反之等待bundle环境准备完毕
    final void flushScripts() {

        if (bundleReady) {
            if (scriptQueue.size() > 0) {
                getLooperThread().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // release may zero nativeContext between the post and the run, so the task
                        // stops here instead of calling into a disposed executor.
                        if (nativeContext == 0) {
                            LogUtils.e(LOG_TAG, "null reference for executing script");
                            return;
                        }
                        String script = scriptQueue.poll();
                        // poll returns null when the queue is already empty, and null or empty
                        // scripts are skipped. The recursive flush below still runs in that case.
                        if (!TextUtils.isEmpty(script))

                        {
                            long nextInvokeTime = executeScript(nativeContext, script);
                            // executeScript returns the delay in milliseconds until the engine's
                            // next timer, and that delay starts a tick loop.
                            scheduleTick(nextInvokeTime, nativeContext);
                        }

                        flushScripts();

                    }
                });
            }
        } else {
            Log.v(LOG_TAG, "bundlejs not yet,cache");
        }
    }


    @Override
    public boolean invokeNative(final LMAContext context, final String uri, final String base) {
        if (context != null && !context.isReady()) {

            getLooperThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (context.isReady())
                        return;
                    if (nativeContext == 0) {
                        LogUtils.e(LOG_TAG, "null reference for executing script");
                        return;
                    }
                    String miniAppKey = context.getMiniAppKey();
                    DisplayMetrics metrics = HybridCore.getInstance().getContext().getResources().getDisplayMetrics();
                    // Builds __base__.config.env. Height and width are given in
                    // density-independent units, so 1920 px tall at density 3.0 gives deviceHeight
                    // 640.0; dpr is the raw density and container is the uri in quotes.
                    StringBuilder builder = new StringBuilder("__base__.config = {  env: { platform: \"Android\", deviceHeight: ").append((metrics.heightPixels / metrics.density)).append(", deviceWidth: ").append((metrics.widthPixels / metrics.density)).append(", dpr: ").append(metrics.density).append(", container: ").append("\"").append(uri).append("\"}};");
                    String currentUrl=LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
                    if (currentUrl.startsWith("http://") ||currentUrl.startsWith("https://")){
                        builder.append("__base__.bundleUrl='").append(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey)).append("';");
                    }else{
                        builder.append("__base__.bundleUrl='file://").append(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey)).append("';");
                    }


                    // With no base code, the app's bundle script from the manager follows the
                    // config in the same executeScript call. Otherwise base is appended there.
                    if (TextUtils.isEmpty(base)) {
                        //异步引导执行
                        builder.append(LMAJSCoreManager.getInstance().getBundleScript(miniAppKey));
                    } else {
                        builder.append(base);
                    }
                    long nextInvokeTime = executeScript(nativeContext, builder.toString());
                    // bundleReady is set only after the bootstrap has run, so scripts that loadUrl
                    // queued earlier are posted behind this task and run after the bundle.
                    bundleReady = true;
                    //再次确认url是执行的
                    flushScripts();
                    scheduleTick(nextInvokeTime, nativeContext);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void addCoreObject(final LMAJSCoreObject coreObject) {
        final long ref = coreObject.ref;
        if(null==getCurrentContext()){
            return ;
        }
        if (getCurrentContext().isReady()) {
            deletePurgedContextObjectRef(ref);
            return;
        }
                getLooperThread().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The state is checked again on the looper thread because the current
                        // context can change or become ready between the post and the run.
                        if (null==getCurrentContext()){
                            return ;
                        }
                        if (getCurrentContext().isReady()) {
                            deletePurgedContextObjectRef(ref);
                            return;
                        }
                        if (nativeContext == 0 || ref == 0)
                            return;
                        unprotectObjectRef(nativeContext, ref);
                    }
                });
    }


    @Override
    public void pause() {
        if (eventListeners != null) {
            eventListeners.clear();
        }
        if (contexts != null) {
            contexts.clear();
        }
        if (pendingMessages != null) {
            pendingMessages.clear();
        }
    }

    /**
     * Calls the engine function held by object with one string argument; a null jscontextID is
     * passed as "". registerEventListener uses it to pass event data to script callbacks.
     */
    public void invokeObjectFunction(final LMAJSCoreObject object, final String jscontextID) {

        getLooperThread().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (nativeContext == 0 || object.ref == 0) {
                    LogUtils.e(LOG_TAG, "null reference for jni call native ref function");
                    return;
                }
                String finalID = jscontextID != null ? jscontextID : "";
                //调用
                long nextInvokeTime = callObjectRefFunction(nativeContext, object.ref, finalID);
                // The returned delay starts another tick loop, so timers that the callback created
                // also fire.
                scheduleTick(nextInvokeTime, nativeContext);
            }
        });
    }

    /**
     * Runs on the calling thread rather than being posted, and reads nativeContext without
     * checking it.
     */
    public LMAJSCoreObject getObjectProperty(LMAJSCoreObject object, String propertyName) {
        LMAJSCoreObject ret = new LMAJSCoreObject();
        ret.ref = getObjectPropertyRef(this.nativeContext, object.ref, propertyName);
        return ret;
    }

    /**
     * A delay above 100000 ms ends the loop, as if no timer were pending. Otherwise tickTimer runs
     * after the delay and its result schedules the next tick: 16 gives a tick in 16 ms, and 200000
     * gives none. Every call starts its own chain of ticks.
     */
    private void scheduleTick(final long nextInvokeTime, final long ref) {
        if(nextInvokeTime>100000){
            return;
        }
        getLooperThread().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long actualNextInvoke = tickTimer(ref);
                scheduleTick(actualNextInvoke, ref);
            }
        }, nextInvokeTime);
    }

    /**
     * Everything below runs in one looper task: it creates the executor, registers the native
     * globals, releases the constructor's latch and then runs the thread script.
     */
    public void initContext(final Context context, final CountDownLatch latch, final String script) {
        getLooperThread().getHandler().post(new Runnable() {

            @Override
            public void run() {
                executorHandle = LMAJSCoreBridge.createAsyncExecutor();
                // nativeContext must be set before the registrations below, because
                // registerGlobalObject returns early while it is 0.
                nativeContext = executorHandle;

                // Registered as the global __base__. goBrowser, start, postPatch, triggerEvent and
                // registerEventListener are attached to it as children.
                LMAJSObject hbsObject = new LMAJSObject() {
                };
                registerGlobalObject("__base__", hbsObject);
                //console.log,console.info
                LMAJSObject console = new LMAJSObject() {
                };
                registerGlobalObject("console", console);
                // Each console method joins all of its string arguments with a trailing space
                // each, so ("a","b") becomes "a b ". It logs the result, passes it to
                // savePreviewLog with its level and the current time in milliseconds, and returns
                // 0 when called without arguments.
                LMAJSObject console_log = new LMAJSObject() {
                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (paramValues == null || paramValues.length == 0)
                            return 0;
                        StringBuilder builder = new StringBuilder();
                        for (String paramValue : paramValues) {
                            builder.append(paramValue).append(" ");
                        }
                        Log.v("LMAJSObject", "js_console_log:" + builder.toString());
                        savePreviewLog("info", builder.toString(), "", "" + System.currentTimeMillis());

                        return 0;
                    }
                };
                registerChildObject(console, "log", console_log);

                //console
                LMAJSObject console_error = new LMAJSObject() {
                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (paramValues == null || paramValues.length == 0)
                            return 0;
                        StringBuilder builder = new StringBuilder();
                        for (String paramValue : paramValues) {
                            builder.append(paramValue).append(" ");
                        }
                        // Logcat receives only the first argument, and none at all when that
                        // argument starts with the warning prefix tested here. The preview log
                        // still receives the full joined text.
                        if (!paramValues[0].startsWith("[Vue warn]"))
                            Log.v("LMAJSObject", "js_console_error:" + paramValues[0]);
                        savePreviewLog("error", builder.toString(), "", "" + System.currentTimeMillis());

                        return 0;
                    }
                };
                registerChildObject(console, "error", console_error);

                LMAJSObject console_debug = new LMAJSObject() {

                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (paramValues == null || paramValues.length == 0)
                            return 0;
                        StringBuilder builder = new StringBuilder();
                        for (String paramValue : paramValues) {
                            builder.append(paramValue).append(" ");
                        }
                        Log.v("LMAJSObject", "js_console_debug:" + builder.toString());
                        savePreviewLog("debug", builder.toString(), "", "" + System.currentTimeMillis());

                        return 0;
                    }
                };
                registerChildObject(console, "debug", console_debug);

                LMAJSObject console_warn = new LMAJSObject() {
                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (paramValues == null || paramValues.length == 0)
                            return 0;
                        StringBuilder builder = new StringBuilder();
                        for (String paramValue : paramValues) {
                            builder.append(paramValue).append(" ");
                        }
                        Log.v("LMAJSObject", "js_console_warn:" + builder.toString());
                        savePreviewLog("warn", builder.toString(), "", "" + System.currentTimeMillis());

                        return 0;
                    }
                };
                registerChildObject(console, "warn", console_warn);

                LMAJSObject console_info = new LMAJSObject() {

                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (paramValues == null || paramValues.length == 0)
                            return 0;
                        StringBuilder builder = new StringBuilder();
                        for (String paramValue : paramValues) {
                            builder.append(paramValue).append(" ");
                        }
                        Log.v("LMAJSObject", "js_console_info:" + builder.toString());
                        // log and info both save their text at level "info".
                        savePreviewLog("info", builder.toString(), "", "" + System.currentTimeMillis());

                        return 0;
                    }
                };
                registerChildObject(console, "info", console_info);
                //console.log ,end
                //goBrowserView
                LMAJSObject goBrowser = new LMAJSObject() {

                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (TextUtils.isEmpty(paramValues[0]) || paramValues[0].length() < 2)
                            return 0;

                        if (TextUtils.isEmpty(paramValues[0]) || paramValues[0].length() < 2)
                            return 0;
                        if (!paramValues[0].startsWith("[Vue warn]"))
                            Log.v("LMAJSObject", "js_console_error:" + paramValues[0]);
                        return 0;
                    }
                };
                registerChildObject(hbsObject, "goBrowser", goBrowser);

                //start
                LMAJSObject start = new LMAJSObject() {

                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (TextUtils.isEmpty(paramValues[0]) || paramValues[0].length() < 2)
                            return 0;

                        if (paramValues.length > 1 && TextUtils.isEmpty(paramValues[1])) {
                            paramValues[1] = "{}";
                        }
                        return 0;
                    }
                };
                registerChildObject(hbsObject, "start", start);


                //patch
                LMAJSObject postPatch = new LMAJSObject() {
                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        String pageID = "/index";
                        if (paramValues!=null&&paramValues.length>1&&!TextUtils.isEmpty(paramValues[1])){
                            pageID = paramValues[1];
                        }
                        // Patches shorter than two characters are dropped without being buffered.
                        if (TextUtils.isEmpty(paramValues[0]) || paramValues[0].length() < 2)
                            return 0;
                        if (contexts.get(pageID)==null) {
                            if (pendingMessages==null){
                                pendingMessages=new HashMap<>();
                            }
                            if (pendingMessages.containsKey(pageID)){
                                ArrayList<String> strings = pendingMessages.get(pageID);
                                strings.add(paramValues[0]);
                            }else{
                                ArrayList<String> strings=new ArrayList<>();
                                strings.add(paramValues[0]);
                                pendingMessages.put(pageID,strings);
                            }
                        } else {
                            contexts.get(pageID).getView().applyPatch(paramValues[0]);
                        }
                        return 0;
                    }
                };
                registerChildObject(hbsObject, "postPatch", postPatch);

                //触发事件
                LMAJSObject triggerEvent = new LMAJSObject() {
                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (TextUtils.isEmpty(paramValues[0]) || paramValues[0].length() < 2)
                            return 0;
                        String pageID = "/index";
                        if (paramValues!=null&&paramValues.length>1){
                            JSONObject jsonObject = null;
                            try {
                                // Malformed JSON or a missing path leaves the page id at "/index".
                                jsonObject = new JSONObject(paramValues[1]);
                                String path = jsonObject.optString("path");
                                if (!TextUtils.isEmpty(path)){
                                    pageID = path;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        if ("goPage".equals(paramValues[0])) {
                            final String finalPageID = pageID;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("lma_key", info.getAppKey());
                                    bundle.putString("lmaPageid", finalPageID);
                                    if (LMAJSCoreManager.getInstance().isMultiLoad()) {
                                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightweb", null, bundle);
                                    } else {
                                        GmuManager.getInstance().openGmu(((XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(info.getAppKey())).getCurrentActivity(), "gmu://miniapp_sub", null, bundle);

                                    }
                                }

                            });
                            return 0;
                        } else if ("navigateBack".equals(paramValues[0])) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    PageManager currentActivity = HybridCore.getInstance().getPageManager();
                                    if (currentActivity != null)
                                        currentActivity.backButtonClick();
                                }
                            });
                        }

                        LMAJSCoreEvent jsCoreEvent = new LMAJSCoreEvent();
                        // This is null when no context is registered under pageID; notifyContext
                        // skips a null context and the bridge-wide listeners still run.
                        jsCoreEvent.setContext(contexts.get(pageID));
                        jsCoreEvent.setData(paramValues.length > 1 ? paramValues[1] : null);
                        jsCoreEvent.setType(paramValues[0]);
                        jsCoreEvent.setSource(params != null && params.length > 1 ? params[1] : null);
                        if (paramValues.length > 2) {
                            // The flag is inverted: a third argument of exactly "true" makes the
                            // event go to every context, and any other value, or no third
                            // argument, keeps it single-target.
                            jsCoreEvent.setSingleTarget(!TextUtils.equals("true", paramValues[2]));
                        } else {
                            jsCoreEvent.setSingleTarget(true);
                        }
                        dispatchEvent(jsCoreEvent);
                        return 0;
                    }
                };
                registerChildObject(hbsObject, "triggerEvent", triggerEvent);

                //注册监听事件
                LMAJSObject registerEventListener = new LMAJSObject() {
                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (TextUtils.isEmpty(paramValues[0]) || paramValues[0].length() < 2)
                            return 0;
                        String pageID = "/index";
                        if (paramValues != null && paramValues.length > 1) {
                            pageID = paramValues[1];
                        }
                        if (params == null || params.length < 2)
                            return 0;
                        final LMAJSCoreObject function = params[1];

                        // The listener never intercepts. It passes the event's data string to the
                        // script callback through invokeObjectFunction.
                        addEventListener(paramValues[0], new LMAJSCoreEvent.IJSCoreEventListener() {
                            LMAJSCoreObject callbackObject = function;

                            @Override
                            public void handleEvent(LMAJSCoreEvent event) {
                                invokeObjectFunction(callbackObject, event.getData());
                            }

                            @Override
                            public boolean interceptEvent(LMAJSCoreEvent event) {
                                return false;
                            }
                        }, contexts.get(pageID));
                        return 0;
                    }
                };
                registerChildObject(hbsObject, "registerEventListener", registerEventListener);

                //jsbridge
                LMAJSObject hsbridgeObject = new LMAJSObject() {
                };
                registerGlobalObject("hsbridge", hsbridgeObject);

                //jsbridge exec
                LMAJSObject hsbridgeexec = new LMAJSObject() {
                    @Override
                    protected long onInvoke(LMAJSCoreObject[] params, String[] paramValues) {
                        if (paramValues == null || paramValues.length <= 3)
                            return 0;
                        if (null == hsJsBridge) {
                            hsJsBridge = new HSJSBridge();
                        }
                        hsJsBridge.exec(paramValues[0], paramValues[1], paramValues[2], paramValues[3]);
                        return 0;
                    }
                };
                registerChildObject(hsbridgeObject, "exec", hsbridgeexec);

                //上锁解锁
                latch.countDown();
                // With no thread script, no tick loop is started here; the first one then starts
                // from invokeNative or loadUrl.
                if (TextUtils.isEmpty(script)) {
                    return;
                }
                long nextInvokeTime = executeScript(nativeContext, script);
                // Uses the same 100000 ms cutoff and rescheduling rule as scheduleTick.
                scheduleTickLater(nextInvokeTime, nativeContext);
            }
        });

    }

    /**
     * Forwards to the app preview log manager only when one exists; without one, console output
     * goes to logcat alone.
     */
    final void savePreviewLog(String level, String message, String namespace, String time) {
        if (HybridCore.getAppPreviewLogManager() != null) {
            if (info.getPreviewMode().contains("")) {
                HybridCore.getAppPreviewLogManager().saveLog(level, message, namespace, time);
            }
        }
    }

    /**
     * Same behaviour as scheduleTick; initContext uses it for the tick loop of the thread script.
     */
    private void scheduleTickLater(final long nextInvokeTime, final long ref) {
        if(nextInvokeTime>100000){
            return;
        }
        getLooperThread().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long actualNextInvoke = tickTimer(ref);
                scheduleTickLater(actualNextInvoke, ref);
            }
        }, nextInvokeTime);

    }


    @Override
    public void release() {
        // Capture the executor and thread now, the fields are reset below before the task runs
        final long handle = nativeContext;
        final LMAAppLooperThread thread = getLooperThread();
        getLooperThread().getHandler().post(new Runnable() {
            @Override
            public void run() {

                // If nativeContext was already 0 (the constructor gave up waiting), the setup task
                // posted earlier has finished by the time this task runs, so executorHandle holds
                // the executor it created.
                disposeAsyncExecutor(handle != 0 ? handle : executorHandle);

                // Quitting the looper after disposal ends the thread once this task returns.
                Looper looper = thread.getLooper();
                if (looper != null)
                    looper.quit();

            }
        });
        looperThread.interrupt();
        looperThread = null;
        // The manager entry is removed while info still holds the app key; info is set to null two
        // lines later.
        LMAJSCoreManager.getInstance().removeBridge(info.getAppKey());
        nativeContext = 0;
        info = null;
        // The service is unbound only if it was bound.
        unbindMultiProcessService();
        //清理监听事件
        if (this.eventListeners != null) {
            this.eventListeners.clear();
        }
        if (contexts != null) {
            contexts.clear();
        }

        if (pendingMessages != null) {
            pendingMessages.clear();
        }

        System.gc();
    }

    /**
     * With a null target, the listener joins the bridge-wide list for eventName, which is created
     * on first use; duplicates are kept. With a target context, the context stores it.
     */
    public void addEventListener(String eventName, LMAJSCoreEvent.IJSCoreEventListener listener, LMAContext targetContext) {
        if (targetContext == null) {
            List<LMAJSCoreEvent.IJSCoreEventListener> listeners;
            if (!eventListeners.containsKey(eventName)) {
                listeners = new ArrayList();
                eventListeners.put(eventName, listeners);
            } else {
                listeners = eventListeners.get(eventName);
            }
            listeners.add(listener);
        } else {
            targetContext.addEventListener(eventName, listener);
        }
    }

    @Override
    public void dispatchEvent(LMAJSCoreEvent event) {

        if (!event.isSingleTarget()) {
            for (Map.Entry<String, LMAContext> next : contexts.entrySet()) {
                LMAContext context = next.getValue();

                LMAJSCoreEvent messageEvent = new LMAJSCoreEvent();
                messageEvent.setSingleTarget(false);
                messageEvent.setData(event.getData());
                messageEvent.setType(event.getType());
                messageEvent.setContext(context);
                messageEvent.setSource(event.getSource());
                notifyContext(context, messageEvent);
                List<LMAJSCoreEvent.IJSCoreEventListener> listeners = eventListeners.get(event.getType());
                if (null != listeners) {
                    // Each context gets its own copy, so an interception stops handleEvent for that
                    // context only.
                    boolean called = messageEvent.isHandled();
                    for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                        if (listener.interceptEvent(messageEvent)) called = true;
                    }
                    messageEvent.setHandled(called);
                    if (!called) {
                        for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                            listener.handleEvent(messageEvent);
                        }
                    }
                }

            }
        } else {
            // The single-target context may be null; it is then skipped and only the bridge-wide
            // listeners run.
            notifyContext(event.getContext(), event);
            List<LMAJSCoreEvent.IJSCoreEventListener> listeners = eventListeners.get(event.getType());
            if (null != listeners) {
                boolean called = event.isHandled();
                for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                    if (listener.interceptEvent(event)) called = true;
                }
                event.setHandled(called);
                if (!called) {
                    for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                        listener.handleEvent(event);
                    }
                }
            }
        }

    }

    /**
     * Context listeners run before the view handles the event.
     */
    private void notifyContext(LMAContext context, LMAJSCoreEvent event) {
        if (context == null) return;
        context.dispatchEvent(event);
        context.getView().handleEvent(event);
    }

    @Override
    public LMAAppLooperThread getLooperThread() {
        if (looperThread == null)
            looperThread = new LMAAppLooperThread();
        return looperThread;
    }

    @Override
    public LMAInfo getInfo() {
        return info;
    }

    public static native void disposeAsyncExecutor(long handle);

    public static native long createAsyncExecutor();

    public static native long callObjectRefFunction(long context, long ref, String info);

    /**
     * executeScript, tickTimer and callObjectRefFunction return the delay in milliseconds to the
     * engine's next timer, which scheduleTick consumes. Handles and references are opaque longs,
     * and 0 is treated as none.
     */
    public static native long executeScript(long handle, String script);

    public static native long tickTimer(long handle);

    public static native long addObjectFunction(long context, long ref, String property);

    public static native void addObjectProperty(long context, long target, String property, String propertypath);

    public static native long getGlobalObjectRef(long context);

    public static native void protectObjectRef(long context, long ref);

    public static native void unprotectObjectRef(long context, long ref);

    public static native long getObjectPropertyRef(long context, long ref, String propertyName);

    public static native void deletePurgedContextObjectRef(long ref);

    /**
     * Routes hsbridge.exec calls to plugin classes that ClassManager finds by name, and reports
     * each failure back through HSJSBridgeCallback.
     */
    class HSJSBridge {

        /**
         * As the log line labels them, service is the "module.command" name, action is the value
         * HSJSBridgeCallback receives first, and callbackId holds the JSON arguments.
         */
        public void exec(String service, String action, String callbackId, String pageID) {
            Log.d(LOG_TAG, "HSJSBridge exec:[pageid=" + pageID + ",action=" + service + ",callbackId=" + action + ",arguments=" + callbackId + "]");
            String className = ClassUtil.getClassFromName(service);
            if (info==null){
                return;
            }
            String infoKey = info.getAppKey();
            String baseKey = LMAJSCoreManager.getInstance().getBaseUrl(infoKey);
            // Permission is checked on the part before the first dot, so "push.addEventListener"
            // is checked as "push". A refusal is reported with code 10005.
            final boolean isValid = JSAPIManager.getInstance().requestAction(baseKey, service.indexOf(".") < 0 ? service : service.substring(0, service.indexOf(".")));
            if (!isValid) {
                new HSJSBridgeCallback(action, pageID, infoKey).sendFailInfoJavascript(null, "10005", "无权限的API:[" + service + "]");
                return;
            }
            // An unknown service reports code 10000; the block below is then skipped because
            // className is null.
            if (className == null) {
                new HSJSBridgeCallback(action, pageID, infoKey).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + service);
            }

            if (className != null) {
                Class<?> clsInServices = ClassManager.getClass(className);
                if (clsInServices == null) {
                    new HSJSBridgeCallback(action, pageID, infoKey).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + service + "," + className);
                    return;
                }
                // The command is the text after the last dot, so "device.getInfo" calls getInfo. A
                // new plugin instance is created for every exec call.
                String command = service.substring(service.lastIndexOf(".") + 1);
                Object iteropResult = null;
                Object o = ClassManager.newInstance(clsInServices);
                // Only "push.addEventListener" takes its callback from the manager, keyed by page,
                // command, action and app key; every other service gets a new HSJSBridgeCallback.
                if (!service.equals("push.addEventListener")) {
                    iteropResult = ClassManager.invoke(o, "setPluginCallback", new Object[]{new HSJSBridgeCallback(action, pageID, infoKey)}, new Class[]{IPluginCallback.class});
                } else {
                    iteropResult = ClassManager.invoke(o, "setPluginCallback", new Object[]{LMAJSCoreManager.getInstance().getPluginCallback(pageID, command, action, infoKey)}, new Class[]{IPluginCallback.class});
                }
                // A null result from invoking setPluginCallback is reported as a missing
                // setPluginCallback method.
                if (iteropResult == null) {
                    new HSJSBridgeCallback(action, pageID, infoKey).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + service + "未实现setPluginCallback方法!");
                } else {
                    try {
                        // Empty arguments, or the literal text "null", become "{}". The app key is
                        // then added as "lmabridgeid" before the command receives the JSONObject.
                        if (TextUtils.isEmpty(callbackId) || callbackId.equals("null")) {
                            callbackId = "{}";
                        }
                        JSONObject contextJSONObject = new JSONObject(callbackId);
                        contextJSONObject.put("lmabridgeid", infoKey);
                        iteropResult = ClassManager.invoke(o, command, new Object[]{contextJSONObject}, new Class[]{JSONObject.class});
                        if (iteropResult == null) {
                            new HSJSBridgeCallback(action, pageID, infoKey).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + command);
                        }
                    } catch (JSONException e) {
                        new HSJSBridgeCallback(action, pageID, infoKey).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + e.getMessage());
                    }

                }
            }
        }
    }
    public static class LMAAppLooperHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    @Override
    public ArrayList<String> getPendingScripts(String pageID) {
        if (pendingMessages ==null||TextUtils.isEmpty(pageID))
            return null;
        return pendingMessages.remove(pageID);
    }

    @Override
    public LMAContext getCurrentContext(){
        if (TextUtils.isEmpty(currentContextId)||contexts==null){
            return null;
        }
        return contexts.get(currentContextId);
    }

    @Override
    public LMAContext getContext2(String pageID) {
        if (TextUtils.isEmpty(pageID)||contexts==null){
            return null;
        }
        return contexts.get(pageID);
    }

    @Override
    public void initContext(String pageID,LMAContext context) {
        if (contexts==null){
            contexts=new ConcurrentHashMap<>();
        }
        contexts.put(pageID,context);
    }

    @Override
    public void removePage(String pageID) {
        if (contexts==null||TextUtils.isEmpty(pageID))
            return ;
        contexts.remove(pageID);
    }

    @Override
    public HSMultiProcessJSAPI getMultiProcessApi() {
        return multiProcessJsApi;
    }

    /**
     * On connect, the AIDL proxy is stored and the manager is notified. On disconnect, the proxy
     * is cleared, so getMultiProcessApi returns null until the service connects again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            multiProcessJsApi = HSMultiProcessJSAPI.Stub.asInterface(iBinder);
            LMAJSCoreManager.getInstance().notifyBinds();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            multiProcessJsApi = null;
        }
    };
    /**
     * Holds the result of bindService, so unbinding happens only after a successful bind. It is
     * cleared before unbindService, so a second release does not unbind again.
     */
    private boolean serviceBound = false;
    private void bindMultiProcessService() {
        // The intent is limited to the app's own package and the multi-process action;
        // BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent();
        intent.setPackage(AppConfig.getAppId());
        intent.setAction("com.wellebex.miniapp.multi");
        serviceBound = HybridCore.getInstance().getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindMultiProcessService() {
        if (serviceBound) {
            serviceBound = false;
            HybridCore.getInstance().getContext().unbindService(serviceConnection);
        }
    }


}
