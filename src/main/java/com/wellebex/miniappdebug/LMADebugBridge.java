/*
 * Implements ILMAJSBridge by sending scripts as JSON messages through the debug client held by
 * LMADebugManager, and acting on what that client posts back through injectData. invokeNative
 * sends the page's bundle, with screen metrics, and sets scriptLoaded; only after that does the
 * queue filled by loadUrl drain, so URLs given earlier wait in pendingScripts. Pages register by
 * id in contexts, and dispatchEvent delivers to one page or to each registered page before the
 * type listeners in eventListeners. Patches for a page not yet registered wait in pendingPatches
 * until getPendingScripts takes them, and callJSAPI requests run through the inner HSJSBridge,
 * which finds a plugin class from the action name and invokes it by reflection.
 */
package com.wellebex.miniappdebug;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.JSAPIManager;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.miniapp.HSJSBridgeCallback;
import com.wellebex.miniapp.HSMultiProcessJSAPI;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.LMAAppLooperThread;
import com.wellebex.miniapp.LMAContext;
import com.wellebex.miniapp.LMAInfo;
import com.wellebex.miniapp.LMAJSCoreEvent;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.LMAJSCoreObject;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class LMADebugBridge implements ILMAJSBridge {
    private static final String TAG = "lmadebug";
    private final Object lock = new Object();
    /**
     * Listeners keyed by event type, looked up by dispatchEvent and emptied by release and pause.
     */
    private HashMap<String, List<LMAJSCoreEvent.IJSCoreEventListener>> eventListeners = new HashMap();
    /**
     * Registered pages keyed by page id, such as "/index"; filled by initContext and emptied by
     * removePage, release and pause.
     */
    private ConcurrentHashMap<String, LMAContext> contexts = new ConcurrentHashMap();

    /**
     * Script URLs from loadUrl, in arrival order, waiting until invokeNative has sent the bundle.
     */
    private ConcurrentLinkedQueue<String> pendingScripts = new ConcurrentLinkedQueue();

    /**
     * Starts empty, and getCurrentContext returns null while it is empty.
     */
    private String currentPageId = "";
    private LMAInfo info;
    /**
     * Set by the first invokeNative that builds its message; until then flushPendingScripts sends
     * nothing.
     */
    private boolean scriptLoaded = false;

    private  HSJSBridge jsBridge;

    /**
     * Patch strings per page path for pages not yet in contexts; created lazily, so null until the
     * first such patch arrives.
     */
    private HashMap<String, ArrayList<String>> pendingPatches;

    /**
     * A null lmaInfo is replaced by one with empty key and name, so later info.getAppKey() calls
     * still get a value.
     */
    public LMADebugBridge(Context ctx1, LMAInfo lmaInfo) {
        if (lmaInfo != null) {
            this.info = lmaInfo;
        } else {
            this.info = new LMAInfo();
            this.info.setAppKey("");
            this.info.setAppName("");
        }

        jsBridge = new HSJSBridge();
    }

    /**
     * Returns 1 when the data went to a connected client and 0 otherwise; on 0 the data is not
     * kept anywhere, and only the manager's reconnect flag is set.
     */
    private int sendDebugMessage(String data) {
        if (LMADebugManager.getInstance().getClient() != null
                && LMADebugManager.getInstance().getClient().isConnected()) {
            LMADebugManager.getInstance().getClient().send(data);
            return 1;
        } else {
            LMADebugManager.getInstance().setNeedReconnect(true);
            return 0;
        }
    }

    @Override
    public LMAInfo getInfo() {
        return info;
    }

    @Override
    public void release() {
        // Unregisters by app key before info is cleared, since the key is read from it; methods
        // that read info must not run after this.
        LMAJSCoreManager.getInstance().removeBridge(info.getAppKey());
        info = null;
        if (this.eventListeners != null) {
            this.eventListeners.clear();
        }
        if (this.contexts != null) {
            this.contexts.clear();
        }

        if(this.pendingPatches != null){
            this.pendingPatches.clear();
        }
        System.gc();
    }

    @Override
    public void loadUrl(String url) {
        // Queued first and then flushed, so URLs keep their order; before invokeNative has run,
        // the URL just waits.
        pendingScripts.add(url);
        flushPendingScripts();
    }

    /**
     * Polls one entry, sends it as {"method":"LightDebug.eval","params":{"source":url}}, then
     * recurses until the queue is empty. The entry leaves the queue before sending, so one sent
     * while the client is disconnected is not tried again.
     */
    private void flushPendingScripts() {
        if (scriptLoaded && !pendingScripts.isEmpty()) {
            String data = pendingScripts.poll();
            JSONObject msgData = new JSONObject();
            JSONObject message = new JSONObject();
            try {
                if (!TextUtils.isEmpty(data)) {
                    msgData.put("method", "LightDebug.eval");
                    message.put("source", data);
                    msgData.put("params", message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendDebugMessage(msgData.toString());
            flushPendingScripts();
        }
    }


    @Override
    public boolean invokeNative(LMAContext context, String jsCode, String bundlePath) {
        if (context == null){
            return false;
        }
        JSONObject msgData = new JSONObject();
        JSONObject message = new JSONObject();
        try {
            msgData.put("method", "LightDebug.importScript");

            // The env block is added only when the page's Android context is a PageBaseActivity;
            // otherwise the message goes without it.
            if(context.getContext() instanceof PageBaseActivity){
                JSONObject env = new JSONObject();
                DisplayMetrics dm = new DisplayMetrics();

                WindowManager windowManager = ((PageBaseActivity)context.getContext()).getWindowManager();
                windowManager.getDefaultDisplay().getMetrics(dm);

                env.put("platform", "Android");
                // Sizes are in density-independent units, for example 1080 pixels wide at density
                // 3.0 gives a deviceWidth of 360.0.
                env.put("deviceHeight", dm.heightPixels / dm.density);
                env.put("deviceWidth", dm.widthPixels / dm.density);
                env.put("dpr", dm.density);
                env.put("container",jsCode);
                message.put("env",env);
            }

            // With no path passed in, the bundle script registered under the page's mini app key
            // is used.
            if (TextUtils.isEmpty(bundlePath)){
                bundlePath = LMAJSCoreManager.getInstance().getBundleScript(context.getMiniAppKey());
            }

            if (TextUtils.isEmpty(bundlePath)){
                return false;
            }
            message.put("source", bundlePath);
            if(!LMAJSCoreManager.getInstance().getBaseUrl(info.getAppKey()).startsWith("http://") && !LMAJSCoreManager.getInstance().getBaseUrl(info.getAppKey()).startsWith("https://")){
                message.put("bundleUrl","file://" + LMAJSCoreManager.getInstance().getBundleUrl(context.getMiniAppKey()));
            }else{
                message.put("bundleUrl", LMAJSCoreManager.getInstance().getBundleUrl(context.getMiniAppKey()));
            }
            msgData.put("params", message);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // scriptLoaded is set whether or not the send reached the client, after which queued and
        // later URLs are flushed at once.
        sendDebugMessage(msgData.toString());
        scriptLoaded = true;
        flushPendingScripts();
        return true;
    }



    @Override
    public void addCoreObject(LMAJSCoreObject coreObject) {

    }

    @Override
    public void dispatchEvent(LMAJSCoreEvent event) {
        // An untargeted event goes to every registered page, each as its own copy.
        if (!event.isSingleTarget()) {
            for (Map.Entry<String, LMAContext> entry : contexts.entrySet()) {
                LMAContext pageContext = entry.getValue();
                // A fresh copy per page, so the handled flag and context set for one page do not
                // carry over to the next.
                LMAJSCoreEvent bgEvent = new LMAJSCoreEvent();
                bgEvent.setSingleTarget(false);
                bgEvent.setData(event.getData());
                bgEvent.setType(event.getType());
                bgEvent.setContext(pageContext);
                bgEvent.setSource(event.getSource());
                this.dispatchToContext(pageContext, bgEvent);
                // The listener lookup sits inside the page loop, so with three registered pages
                // each listener sees three copies.
                List<LMAJSCoreEvent.IJSCoreEventListener> plist = this.eventListeners.get(event.getType());
                if (plist != null) {
                    // Starts from the flag the page's own dispatch left, so an event the page
                    // handled never reaches handleEvent.
                    boolean wasConsumed = bgEvent.isHandled();

                    for (LMAJSCoreEvent.IJSCoreEventListener listener : plist) {
                        if (listener.interceptEvent(bgEvent)) {
                            wasConsumed = true;
                        }
                    }

                    bgEvent.setHandled(wasConsumed);
                    if (!wasConsumed) {
                        for (LMAJSCoreEvent.IJSCoreEventListener listener : plist) {
                            listener.handleEvent(bgEvent);
                        }
                    }
                }
            }
        } else {

            // A null context skips page delivery, and the event still goes to the listeners.
            this.dispatchToContext(event.getContext(), event);
            List<LMAJSCoreEvent.IJSCoreEventListener> plist = this.eventListeners.get(event.getType());
            if (plist != null) {
                boolean wasConsumed = event.isHandled();

                for (LMAJSCoreEvent.IJSCoreEventListener listener : plist) {
                    if (listener.interceptEvent(event)) {
                        wasConsumed = true;
                    }
                }

                event.setHandled(wasConsumed);
                if (!wasConsumed) {
                    for (LMAJSCoreEvent.IJSCoreEventListener listener : plist) {
                        listener.handleEvent(event);
                    }
                }
            }
        }
    }

    /**
     * The context receives the event before its view; a null context is ignored, while any
     * registered context must have a view.
     */
    private void dispatchToContext(LMAContext context, LMAJSCoreEvent event) {
        if (context == null) {
            return;
        }
            context.dispatchEvent(event);
            context.getView().handleEvent(event);

    }



    @Override
    public void initContext(String id, LMAContext context) {
        if (this.contexts == null) {
            this.contexts = new ConcurrentHashMap();
        }

        this.contexts.put(id, context);
    }



    @Override
    public ArrayList<String> getPendingScripts(String path) {
        if (pendingPatches == null || TextUtils.isEmpty(path)){
            return null;
        }

        return pendingPatches.remove(path);
    }

    @Override
    public void removePage(String id) {
        // A null or empty id is ignored.
        if (this.contexts != null && !TextUtils.isEmpty(id)) {
            this.contexts.remove(id);
        }
    }

    @Override
    public LMAContext getCurrentContext() {
        LMAContext curentContext = null;
        if (!TextUtils.isEmpty(this.currentPageId) && this.contexts != null){
            curentContext = contexts.get(currentPageId);
        }

        return curentContext;
    }


    @Override
    public void injectData(String action,JSONObject postdata) {

        if("LightDebug.postPatch".equals(action)){

            // Without a pageId the patch targets "/index".
            String path = "/index";

            if(!TextUtils.isEmpty(postdata.optString("pageId"))){
                path = postdata.optString("pageId");
            }

            // Patches for an unregistered page are queued in order, for example two patches for
            // "/detail" sent before that page registers come back from getPendingScripts as a list
            // of two.
            if(contexts.get(path) == null ){
                if(pendingPatches == null){
                    pendingPatches = new HashMap<>();
                }

                if(pendingPatches.containsKey(path)){
                    pendingPatches.get(path).add(postdata.optString("patch"));
                }else{
                    ArrayList<String> tmpList = new ArrayList<>();
                    tmpList.add(postdata.optString("patch"));
                    pendingPatches.put(path,tmpList);
                }
            }else{
                // A registered page's view applies the patch straight away.
                contexts.get(path).getView().applyPatch(postdata.optString("patch"));
            }

            return;
        }


        if("LightDebug.triggerEvent".equals(action)){
            String eventName = postdata.optString("action");
            JSONObject params = postdata.optJSONObject("params");
            if("goPage".equals(eventName)){
                String path = "/index";
                if(params != null && !TextUtils.isEmpty(params.optString("path"))){
                    path = params.optString("path");
                }
                Bundle bundle = new Bundle();
                bundle.putString("lma_key",info.getAppKey());
                bundle.putString("lmaPageid",path);
                GmuManager.getInstance().openGmu(((XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(info.getAppKey())).getCurrentActivity(),"gmu://miniapp_sub", null, bundle);
            }else if("navigateBack".equals(eventName)){
                if(params != null){
                    // delta is how many pages to go back; a zero, negative or missing value, which
                    // optInt reads as 0, does nothing.
                    int page = params.optInt("delta");
                    if(page > 0){
                        HybridCore.getInstance().getPageManager().back(page);
                    }
                }
            }
        }else if("LightDebug.callJSAPI".equals(action)){
            // Passes name, callbackId and pageId as strings, with a missing one read as "", and
            // data as JSON text, or null when absent.
            if(jsBridge != null &&  postdata != null && postdata != null){
                String name = postdata.optString("name");
                JSONObject data1 =  postdata.optJSONObject("data");
                String callbackId = postdata.optString("callbackId");
                String pageId = postdata.optString("pageId");
                jsBridge.exec(name,callbackId,data1 != null ? data1.toString(): null,pageId);
            }
        }
    }


    @Override
    public LMAContext getContext2(String id) {
        // Null for an empty id or for one that is not registered.
        return !TextUtils.isEmpty(id) && this.contexts != null ? (LMAContext)this.contexts.get(id) : null;
    }



    @Override
    public void pause() {
        if (this.eventListeners != null){
            this.eventListeners.clear();
        }

        if (this.contexts != null){
            this.contexts.clear();
        }

        if(this.pendingPatches != null){
            this.pendingPatches.clear();
        }
        System.gc();
    }

    /**
     * This bridge supplies no looper thread and no multi-process API; both getters return null.
     */
    @Override
    public LMAAppLooperThread getLooperThread() {
        return null;
    }

    @Override
    public HSMultiProcessJSAPI getMultiProcessApi() {
        return null;
    }

    /**
     * Runs a JS API call by reflection: the action, such as "x.y", selects a plugin class and the
     * part after the last dot names the method. Each failure goes back to the page through
     * HSJSBridgeCallback with an error code, not as an exception.
     */
    public  class HSJSBridge{
        public void exec(String action,String callbackId,String arguments,String pageId) {
            Log.d(TAG, "HSJSBridge exec:[pageid="+pageId+",action="+action + ",callbackId=" + callbackId + ",arguments=" + arguments + "]");
            String className = ClassUtil.getClassFromName(action);
            String jsbid = info.getAppKey();
            String appid = LMAJSCoreManager.getInstance().getBaseUrl(jsbid);
            String methodName = null;
            // Permission is checked with the app's base URL against the part of the action before
            // the first dot, so "x.y" checks "x", while an action without a dot is checked whole.
            boolean bResultAuth = JSAPIManager.getInstance().requestAction(appid, action.indexOf(".") >= 0 ? action.substring(0, action.indexOf(".")) : action);
            if (bResultAuth) {
                // With permission but no class found, failure 10000 is sent and the method runs
                // on, doing nothing more since className stays null.
                if (className == null) {
                    new HSJSBridgeCallback(callbackId , pageId, jsbid).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action);
                }
            } else {
                // A denied action gets code 10005 and stops here.
                new HSJSBridgeCallback(callbackId , pageId, jsbid).sendFailInfoJavascript(null, "10005", "无权限的API:[" + action + "]");
                return;
            }
            JSONObject arguments_json;
            if (className != null) {
                Object bridgeObject = null;
                Class<?> mClass = ClassManager.getClass(className);
                if (mClass == null) {
                    new HSJSBridgeCallback(callbackId , pageId, jsbid).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action + "," + className);
                    return;
                }
                // Everything after the last dot, so "x.y.z" calls z.
                methodName = action.substring(action.lastIndexOf(".") + 1);
                // A new plugin instance for every call; none is kept between calls.
                bridgeObject = ClassManager.newInstance(mClass);
                boolean resultExecute;
                // push.addEventListener gets its callback from LMAJSCoreManager, while every other
                // action gets a new HSJSBridgeCallback.
                if (action.equals("push.addEventListener")){
                    resultExecute = null != ClassManager.invoke(bridgeObject, "setPluginCallback", new Object[] {LMAJSCoreManager.getInstance().getPluginCallback(pageId,methodName,callbackId,jsbid)},new Class[]{IPluginCallback.class});
                } else {
                    resultExecute = null != ClassManager.invoke(bridgeObject, "setPluginCallback", new Object[] { new HSJSBridgeCallback(callbackId , pageId, jsbid)},new Class[]{IPluginCallback.class});
                }

                // A null result from ClassManager.invoke counts as failure, here meaning
                // setPluginCallback could not be called.
                if (!resultExecute) {
                    new HSJSBridgeCallback(callbackId, pageId, jsbid).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + action + "未实现setPluginCallback方法!");
                    return;
                }

                try {
                    String json2 = arguments;
                    // Empty or literal "null" arguments become an empty object, so a call without
                    // data gets only lmabridgeid and, when pageId is set, lmaPageid.
                    if (TextUtils.isEmpty(arguments) || arguments.equals("null")){
                        json2 = "{}";
                    }
                    arguments_json = new JSONObject(json2);
                    arguments_json.put("lmabridgeid",jsbid);
                    if (!TextUtils.isEmpty(pageId)){
                        arguments_json.put("lmaPageid",pageId);
                    }

                    // The plugin method receives exactly one JSONObject, and a null result is
                    // reported as unsupported with code 10000.
                    resultExecute = null != ClassManager.invoke(bridgeObject,methodName,new Object[]{arguments_json},new Class[]{JSONObject.class});
                    if (!resultExecute) {
                        new HSJSBridgeCallback(callbackId , pageId, jsbid).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + methodName);
                    }
                } catch (JSONException e) {
                    new HSJSBridgeCallback(callbackId , pageId, jsbid).sendFailInfoJavascript(null, "10000", "不支持或未集成的API:" + e.getMessage());
                }
            }
        }
    }
}
