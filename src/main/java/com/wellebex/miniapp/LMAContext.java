/*
 * Per-page state for a mini-app page: Android Context, page detail, render view, free-form data
 * and event listeners. Each bridge call looks up the bridge by miniAppKey, so setMiniAppKey must
 * run before bindPage, setPageDetail, setPageData or detach. Binding registers this object with
 * the bridge under the page URL. Whenever a page detail or view arrives, the bridge's pending
 * scripts for that URL run on the view. getView blocks until setView supplies a view. Compiled app
 * CSS is escaped and kept in a static cache shared by all instances, keyed by file path. Once
 * markReady has run, setPageData stops forwarding data.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LMAContext {
    private static final String TAG = "LMAContext";

    public static final String TITLE_CONFIG_KEY = "titleConfig";

    public static final int TYPE_PAGE = 1;
    String appId;
    Context context;
    private LMAInfo.PageDetail pageDetail;

    /**
     * 当前页面的渲染视图
     */
    LMAView view;
    /**
     * Static, so one value applies to every context. While it is 1, dispatchEvent also passes each
     * event to the event context's view.
     */
    public static int debugMode = 1;

    // 当页面退出时设置为true
    private boolean ready;
    /**
     * Free-form per-page values read and written by name. Putting the same name twice replaces the
     * earlier value.
     */
    private HashMap<String, Object> dataMap = new HashMap<String, Object>();

    /**
     * 存放监听的map
     */
    private HashMap<String, List<LMAJSCoreEvent.IJSCoreEventListener>> listenerMap = new HashMap<String,
            List<LMAJSCoreEvent.IJSCoreEventListener>>();

    /**
     * 存放css的缓存
     */
    private static HashMap<String, String> styleCache = new HashMap<String, String>();
    /**
     * 存放的微应用key
     */
    private String miniAppKey;

    public String getAppId() {
        return appId;
    }

    /**
     * 加载小程序通用样式
     *
     * @param path
     */
    public void loadAppCss(String path) {
        // Null or empty path does nothing. Otherwise the file looked up is path plus the app
        // stylesheet name, for example "pages/a" becomes "pages/a/app.miniapp.css".
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String surfix = "/app.miniapp.css";
        String cacheKey = path + surfix;

        // For an http or https root, the built URL itself goes to injectCss rather than file
        // contents, and nothing is cached.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            injectCss(cacheKey);
            return;
        }

        // 先从缓存中找styles
        if (styleCache != null && styleCache.get(cacheKey) != null) {
            // The cache holds contents already escaped, so a hit skips both the file read and the
            // escaping.
            injectCss(styleCache.get(cacheKey));
            return;
        }

        // Reads through the stored Android Context, so bindPage or rebindPage must have set it
        // first.
        String styles = GmuUtils.readFileFromStorage(context, cacheKey);
        if (!TextUtils.isEmpty(styles)) {
            // Strips CR and LF, then backslash-escapes double and single quotes so the CSS can sit
            // inside a quoted script string. For example a"b becomes a\"b.
            styles = styles.replaceAll("\r|\n", "").replaceAll("\"", "\\\\\"").replaceAll("'", "\\\\'");
            injectCss(styles);
            // Only non-empty contents are cached, so a missing or empty file is read again on each
            // call.
            styleCache.put(cacheKey, styles);
        }
    }

    /**
     * The Context is stored even when the detail is null or has no URL. Only a detail with a URL
     * is kept and registered with the bridge.
     */
    public void bindPage(final Context context, final LMAInfo.PageDetail pageDetail) {
        this.context = context;
        if (pageDetail == null) {
            return;
        }
        if (TextUtils.isEmpty(pageDetail.getUrl())) {
            return;
        }
        this.pageDetail = pageDetail;

        // Registers this context under the page URL, which requires a bridge to exist for
        // miniAppKey.
        LMAJSCoreManager.getInstance().getBridge(miniAppKey).initContext(pageDetail.getUrl(), this);
    }

    /**
     * 设置App标识
     *
     * @param miniAppKey
     */
    public void setMiniAppKey(final String miniAppKey) {
        this.miniAppKey = miniAppKey;
    }

    /**
     * @return miniapp
     */
    public String getMiniAppKey() {
        return this.miniAppKey;
    }

    public LMAInfo.PageDetail getPageDetail() {
        return pageDetail;
    }

    /**
     * Unlike bindPage, this keeps a null or URL-less detail too, and it also flushes the bridge's
     * pending scripts for the URL. The view must already be set whenever scripts are pending.
     */
    public void setPageDetail(final LMAInfo.PageDetail pageDetail) {
        this.pageDetail = pageDetail;
        if (pageDetail == null) {
            return;
        }

        if (TextUtils.isEmpty(pageDetail.getUrl())) {
            return;
        }

        LMAJSCoreManager.getInstance().getBridge(miniAppKey).initContext(pageDetail.getUrl(), this);

        ArrayList<String> scripts = LMAJSCoreManager.getInstance().getBridge(miniAppKey).getPendingScripts(pageDetail
                .getUrl());
        if (scripts != null && scripts.size() > 0) {
            for (int i = 0; i < scripts.size(); i++) {
                // Scripts run in list order on the calling thread.
                view.executeScript(scripts.get(i));
            }
        }
    }

    /**
     * 页面退出：标记状态，释放桥接，并在线程中清除view
     */
    void detach() {
        // Marked first so that setPageData stops sending data from this point on.
        markReady();
        LMAJSCoreManager.getInstance().getBridge(miniAppKey).release();
        if (this.getLooperThread() != null) {
            // Clearing the view on the looper thread queues it behind tasks already posted, which
            // may still use the view. getHandler blocks until that thread has a handler.
            this.getLooperThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    view = null;
                }
            });
        } else {
            view = null;
        }
    }

    /**
     * 添加引擎事件监听器
     *
     * @param eventName 事件名称
     * @param listener  事件监听器
     */
    public void addEventListener(final String eventName, final LMAJSCoreEvent.IJSCoreEventListener listener) {
        List<LMAJSCoreEvent.IJSCoreEventListener> listeners;
        // The first listener for a name creates its list. Adding the same listener twice keeps
        // both entries, so it is called twice.
        if (!listenerMap.containsKey(eventName)) {
            listeners = new ArrayList<LMAJSCoreEvent.IJSCoreEventListener>();
            listenerMap.put(eventName, listeners);
        } else {
            listeners = listenerMap.get(eventName);
        }
        listeners.add(listener);
    }

    /**
     * 向引擎分发事件
     *
     * @param event 事件
     */
    public void dispatchEvent(LMAJSCoreEvent event) {
        // Listeners are looked up by the event's type, and an unknown type skips straight to the
        // debug step.
        List<LMAJSCoreEvent.IJSCoreEventListener> listeners = listenerMap.get(event.getType());
        if (listeners != null) {
            // 事件是否已经处理过
            boolean handle = event.isHandled();
            for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                if (listener.interceptEvent(event)) {
                    handle = true;
                }
            }
            event.setHandled(handle);
            // handleEvent reaches all listeners only when the event was not already handled and no
            // listener intercepted it.
            if (!handle) {
                for (LMAJSCoreEvent.IJSCoreEventListener listener : listeners) {
                    listener.handleEvent(event);
                }
            }
        }

        // The debug step uses the event's own context, which may be a different page than this
        // one.
        if (event.getContext() == null) {
            return;
        }

        if (event.getContext().getDebugMode() == 1) {
            // getView can block here until that context receives a view.
            event.getContext().getView().handleEvent(event);
        }
    }

    public int getDebugMode() {
        return debugMode;
    }

    /**
     * 返回页面是否已退出
     *
     * @return
     */
    boolean isReady() {
        // Returns the flag set by markReady, which stays true once set.
        return ready;
    }

    /**
     * 标记页面已退出
     */
    void markReady() {
        ready = true;
    }

    public void putData(String name, Object obj) {
        dataMap.put(name, obj);
    }

    /**
     * 获得当前数据信息
     *
     * @param name 名称
     * @return 返回一个数据信息
     */
    public Object getData(String name) {
        return dataMap.get(name);
    }

    /**
     * 获得当前线程
     *
     * @return 返回线程信息
     */
    public LMAAppLooperThread getLooperThread() {
        // Looks up the bridge by miniAppKey on each call, so the thread follows whichever bridge
        // is current.
        return LMAJSCoreManager.getInstance().getBridge(miniAppKey).getLooperThread();

    }

    private JSONObject pageData;

    public JSONObject getPageData() {
        return pageData;
    }

    /**
     * 注入当前页面数据
     *
     * @param pageData
     * @return
     */
    public LMAContext setPageData(JSONObject pageData) {
        this.pageData = pageData;
        // Stored data is sent only while the page is live and non-null. For {"a":1} the script is:
        // var __page__data={"a":1};
        if (!ready && pageData != null) {
            LMAJSCoreManager.getInstance().getBridge(miniAppKey).loadUrl(buildScript("__page__data", pageData));
        }
        return this;
    }

    /**
     * 获得当前Context
     *
     * @return 返回当前Context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * 构建当前js脚本文件
     *
     * @param name 名称
     * @return 返回js信息
     */
    public static String buildScript(String name, JSONObject obj) {
        // obj must be non-null. name and the JSON text go in as they are, for example name "x"
        // with {"k":2} gives: var x={"k":2};
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("var ");
        sBuilder.append(name);
        sBuilder.append("=");
        sBuilder.append(obj.toString());
        sBuilder.append(";");
        Log.v("LMAContext", ": " + sBuilder.toString());
        return sBuilder.toString();
    }

    /**
     * 注入样式文件
     *
     * @param path
     */
    public void injectCss(String path) {
        // Null or empty input is ignored. Any other value needs a view to be set.
        if (!TextUtils.isEmpty(path)) {
            this.view.injectStyle(path);
        }
    }

    /**
     * 获得当前渲染Layout
     *
     * @return 返回当前UI
     */
    public LMAView getView() {
        // With no view yet, waits for setView to notify. After an interrupt, the current value is
        // returned, which may still be null.
        if (view == null) {
            Log.v("LMAContext", "wait:" + new Date().getTime());
            awaitView(false);
        }
        return view;
    }

    // 锁定当前view
    private synchronized void awaitView(boolean notify) {
        // Synchronized on this context, so wait and notifyAll share one monitor with setView. The
        // wait happens once, and only while view is null.
        try {
            if (!notify) {
                if (view == null) {
                    wait();
                }
            } else {
                notifyAll();
            }
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "error lock self", e);
        }
    }

    /**
     * 设置当前UI
     *
     * @param view 渲染UI
     * @return 返回Context
     */
    public LMAContext setView(LMAView view) {
        // Assigned before the notify so that woken callers of getView read the new view.
        this.view = view;
        if (view != null) {
            Log.v("LMAContext", "notify:" + new Date().getTime());
            // Wakes every thread waiting in getView.
            awaitView(true);
        }

        // Runs the scripts queued for this page before the view arrived, in list order.
        if (pageDetail != null && !TextUtils.isEmpty(pageDetail.getUrl())) {
            ArrayList<String> scripts = LMAJSCoreManager.getInstance().getBridge(miniAppKey).getPendingScripts
                    (pageDetail.getUrl());
            if (scripts != null && scripts.size() > 0) {
                for (int i = 0; i < scripts.size(); i++) {
                    view.executeScript(scripts.get(i));
                }
            }
        }
        return this;
    }

    /**
     * Same as bindPage except that the stored page detail is left unchanged; only the URL passed
     * in is registered.
     */
    public void rebindPage(final Context context, final LMAInfo.PageDetail pageDetail) {
        this.context = context;
        if (pageDetail == null) {
            return;
        }
        if (TextUtils.isEmpty(pageDetail.getUrl())) {
            return;
        }

        LMAJSCoreManager.getInstance().getBridge(miniAppKey).initContext(pageDetail.getUrl(), this);
    }

    /**
     * Destroys the view, then removes the callback provider and the page registration for the URL.
     * Only this method checks that the bridge exists before using it.
     */
    public void release() {
        if (view != null) {
            view.destroy();
        }
        if (pageDetail != null && !TextUtils.isEmpty(pageDetail.getUrl())) {
            LMAJSCoreManager.getInstance().removeCallbackProvider(pageDetail.getUrl());
            if (LMAJSCoreManager.getInstance().getBridge(miniAppKey) != null) {
                LMAJSCoreManager.getInstance().getBridge(miniAppKey).removePage(pageDetail.getUrl());
            }
        }
    }
}
