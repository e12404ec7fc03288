/*
 * Each fragment shows one page of the mini app or light-web app named by lmaKey. onInitPage reads
 * the arguments, registers three local-broadcast receivers and an app-state listener, and then
 * either loads the bridge for the key or reuses the existing one. On a first load, a light-web app
 * with a vhost first waits for an offline-pack sync, behind the loading view. initWebView creates
 * a fresh LMAContext and LMAView, installs the JS interface, WebView client and key listener, and
 * starts the bundle through PageLoadCallback, downloading first when the base URL is http or
 * https. onDestroy undoes the registrations and releases the context and, for light-web pages, the
 * multi-load entry.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.miniapp.ui.LMAToastView;
import com.wellebex.update.H5OfflinePackManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A mini-app page in a fragment (route gmu://lightweb): a tab of a mini-app container (argument
 * "miniapp") or a light-web page. Its WebView loads the app's template, its LMAContext is bound to
 * the app's bridge, and the bundle is started through PageLoadCallback.
 */
public class LMAFragment extends PageBaseFragment {
    /** Told when a light-web page has loaded or failed to load. */
    public interface LoadLifeCycle {
        void onLoadFinish();

        void onLoadError();
    }

    private static final String ERROR_PAGE = "<html><body style=\"text-align:center;padding-top:40%\">"
            + "<p>数据加载失败</p><button onclick=\"LightJSBridge.reloadCurrentPage()\">重新加载</button></body></html>";

    /** By default a light-web page tells a running preview that it is up, as the other page hosts do. */
    public LoadLifeCycle lifeCycle = new LoadLifeCycle() {
        public void onLoadFinish() {
            LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(new Intent("LIGHTVIEV_PREVIEW_COMPLETE"));
        }

        public void onLoadError() {
            // A failed load is reported like a finished one, so the preview broadcast is sent
            // either way.
            onLoadFinish();
        }
    };
    /**
     * firstLoad is true while no bridge exists for lmaKey; packVersion stays empty until
     * initWebView reads a pack version.
     */
    boolean isMiniApp, useLightWeb, firstLoad = true;
    String lmaKey, vhostName, packVersion = "", pageUrl;
    ILMAJSBridge jsBridge;
    LMAContext lmaContext;
    View customLoadingView, loadingView, customErrorView, errorView;
    LMAToastView toastView;
    /**
     * Message 1 carries a toast config to show and message 2 hides the toast; showToast and
     * hideToast queue them.
     */
    Handler toastHandler = new ToastHandler(this);
    private final JSONObject windowConfig = new JSONObject();
    private BroadcastReceiver reloadReceiver, offlineReceiver, themeReceiver;

    /** Exposed to the page as "callnativemethod". */
    static class MywebviewInterface {
        final LMAFragment fragment;

        MywebviewInterface(LMAFragment fragment) {
            this.fragment = fragment;
        }

        @JavascriptInterface
        public void reloadCurrentPage() {
            // JavascriptInterface methods are not called on the main thread, so the reload is
            // posted to the main looper before it touches any views.
            new Handler(Looper.getMainLooper()).post(new ReloadPageRunnable(this));
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No content view is built here; initWebView and the loading and error helpers add their
        // views to getContainer() later.
        return null;
    }

    @Override
    protected void onInitPage() {
        // Missing arguments become an empty bundle, so isMiniApp defaults to false and lmaKey
        // falls back to the start page.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String startPage = mInputParam.optString("startPage");
        isMiniApp = args.getBoolean("miniapp");
        useLightWeb = mInputParam.optBoolean("useLightWeb");
        lmaKey = args.getString("lma_key", startPage);
        // vhostName is the text before ".vhost.light.com": "demo.vhost.light.com/index.html" gives
        // "demo", while a match at index 0 or no match leaves it null.
        int vhost = startPage.indexOf(".vhost.light.com");
        if (vhost > 0) {
            vhostName = startPage.substring(0, vhost);
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getActivity());
        // The receivers are kept in fields so onDestroy can unregister them; they are registered
        // before the early return below, so that path has them too.
        broadcasts.registerReceiver(reloadReceiver = new ReloadReceiver(this), filter("RELOAD_MINIAPP", "MINIAPP_LOAD_ERROR"));
        broadcasts.registerReceiver(offlineReceiver = new OfflinePackReceiver(this), filter("OFFLINE_PACK_UPDATE"));
        broadcasts.registerReceiver(themeReceiver = new ThemeSwitchReceiver(this), filter("SwitchTheme"));
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setAPPStateListener(hashCode(), new AppStateListener(this));
        }
        // Light-web pages register a multi-load entry before the bridge lookup; onDestroy releases
        // it.
        if (!isMiniApp) {
            LMAJSCoreManager.getInstance().setMultiLoadKey(lmaKey);
            LMAJSCoreManager.getInstance().addMultiLoad(lmaKey, vhostName, startPage);
        }
        // A null bridge means this key's bundle has not been loaded yet in this process.
        firstLoad = LMAJSCoreManager.getInstance().getBridge(lmaKey) == null;
        if (!isMiniApp && firstLoad && vhostName != null) {
            // A light-web offline pack is loaded when OfflinePackReceiver hears it is up to date.
            showLoadingView();
            GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(getActivity(), vhostName + ".vhost.light.com");
            return;
        }
        if (firstLoad) {
            // The second argument is true for light-web pages and false for mini-app tabs.
            jsBridge = LMAJSCoreManager.getInstance().loadBridge(lmaKey, !isMiniApp);
        } else {
            // Reusing a bridge still sets the multi-load mode for this kind of page.
            LMAJSCoreManager.getInstance().setMultiLoad(!isMiniApp);
            jsBridge = LMAJSCoreManager.getInstance().getBridge(lmaKey);
        }
        initWebView();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        return filter;
    }

    /** Builds the page: a new context and view for the template, then starts the app's bundle. */
    void initWebView() {
        // Also reached from refresh and the receivers; it does nothing until a bridge exists and
        // the fragment is attached.
        if (jsBridge == null || getActivity() == null) {
            return;
        }
        if (lmaContext != null) {
            // A context from an earlier build is released before it is replaced, so a reload does
            // not leave two contexts bound to the page.
            lmaContext.release();
        }
        // packVersion comes from the "version" field of the pack info JSON; a missing entry or
        // JSON that fails to parse leaves it "".
        if (vhostName != null && H5OfflinePackManager.getInstance().getPackInfoMap() != null) {
            String packInfo = (String) H5OfflinePackManager.getInstance().getPackInfoMap().get(vhostName + ".vhost.light.com");
            try {
                packVersion = packInfo == null ? "" : new JSONObject(packInfo).optString("version", "");
            } catch (JSONException e) {
                packVersion = "";
            }
        }
        lmaContext = new LMAContext();
        lmaContext.setMiniAppKey(lmaKey);
        lmaContext.bindPage(getActivity(), null);
        LMAView view = new LMAView();
        view.setContext(lmaContext);
        pageUrl = LMAJSCoreManager.getInstance().getTemplateUrl(lmaKey);
        LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();
        pageDetail.setUrl(pageUrl);
        pageDetail.setPageId(mPageId);
        lmaContext.setPageDetail(pageDetail);
        WebView webView = view.getWebView();
        webView.addJavascriptInterface(new MywebviewInterface(this), "callnativemethod");
        webView.setWebViewClient(new JsBridgeWebViewClient(this, webView));
        webView.setOnKeyListener(new BackKeyListener(this));
        // Every earlier view, including a loading or error view, is removed; a mini-app tab shows
        // the page view at once, while a light-web page shows the loading view instead.
        getContainer().removeAllViews();
        if (isMiniApp) {
            getContainer().addView(view.getContentView(), new ViewGroup.LayoutParams(-1, -1));
        } else {
            showLoadingView();
        }
        // Posted to the view's handler, so PageUrlRunnable runs later, not inside this call.
        view.getHandler().post(new PageUrlRunnable(this));
        String baseUrl = LMAJSCoreManager.getInstance().getBaseUrl(lmaKey);
        lmaContext.loadAppCss(baseUrl);
        // A remote base URL needs the page downloaded first; a local one goes straight to
        // PageLoadCallback with result 1 and no data.
        if (baseUrl.startsWith("http://") || baseUrl.startsWith("https://")) {
            LMAJSCoreManager.getInstance().downloadPage(lmaKey, new PageLoadCallback(this));
        } else {
            new PageLoadCallback(this).onResult(1, null);
        }
    }

    void loadUrl(String url) {
        // Does nothing until initWebView has built a context whose view has a WebView.
        if (lmaContext != null && lmaContext.getView() != null && lmaContext.getView().getWebView() != null) {
            lmaContext.getView().getWebView().loadUrl(url);
        }
    }

    /** The page path of a start page "<app>#<path>"; "/index" when it names none. */
    String getPagePath(String startPage) {
        // For example, "app#/pages/detail" gives "/pages/detail"; without "#" a non-empty
        // "lmaPageid" argument is used, otherwise "/index".
        int index = startPage == null ? -1 : startPage.indexOf("#");
        if (index > -1) {
            return startPage.substring(index + 1);
        }
        String lmaPageid = getArguments() != null ? getArguments().getString("lmaPageid") : null;
        return lmaPageid != null && !lmaPageid.isEmpty() ? lmaPageid : "/index";
    }

    View getLoadingView() {
        // A custom loading view, when set, takes precedence over the built-in one.
        return customLoadingView != null ? customLoadingView : loadingView;
    }

    void showLoadingView() {
        // The built-in LMALoadingView is created only when neither loading view exists yet.
        if (getLoadingView() == null) {
            loadingView = new LMALoadingView(getActivity());
        }
        View view = getLoadingView();
        // The view is added to the container only once; later calls just make it visible again and
        // call startLoading.
        if (view.getParent() == null) {
            getContainer().addView(view, new ViewGroup.LayoutParams(-1, -1));
        }
        view.setVisibility(View.VISIBLE);
        if (view instanceof LMALoadingView) {
            ((LMALoadingView) view).startLoading();
        }
    }

    View getErrorView() {
        // A custom error view is returned as it is; the built-in one is created once and loads
        // ERROR_PAGE with the same "callnativemethod" interface as the page.
        if (customErrorView != null) {
            return customErrorView;
        }
        if (errorView == null) {
            LMAErrorView view = new LMAErrorView(getActivity());
            view.getWebView().addJavascriptInterface(new MywebviewInterface(this), "callnativemethod");
            view.getWebView().loadData(ERROR_PAGE, "text/html; charset=UTF-8", null);
            errorView = view;
        }
        return errorView;
    }

    /** Asks the pages of this app to show the error page (ReloadReceiver). */
    void sendLoadError() {
        // lmaKey travels as "lmabridgeid" so the receivers can tell which app failed.
        Intent intent = new Intent("MINIAPP_LOAD_ERROR").putExtra("lmabridgeid", lmaKey);
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
    }

    /** Loads the page again, with a fresh bridge when the old one was dropped. */
    void refresh() {
        if (jsBridge == null) {
            jsBridge = LMAJSCoreManager.getInstance().loadBridge(lmaKey, !isMiniApp);
        }
        // The rebuilt page is treated as a first load again.
        firstLoad = true;
        initWebView();
    }

    /** Prepares the previewed app's files again before it reloads. */
    void refreshAppPreview() {
        LMAJSCoreManager.getInstance().prepareMiniApp(lmaKey);
    }

    /** Keeps a window setting (title, colours) the page changed, applied whenever it is shown. */
    public void updatePageWindowConfig(String key, String value) {
        try {
            // A later value for the same key overwrites the earlier one; applyPageWindowConfig
            // merges these values last, so they win.
            windowConfig.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // The back-button listener is replaced each time this page becomes visible, so the
        // activity's back button acts on the visible fragment.
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).setBackButtonClickListener(new BackButtonListener(this));
        }
        // Only a mini-app tab styles the title bar, and only when its activity is an ILMAPage.
        if (isMiniApp && getActivity() instanceof ILMAPage) {
            applyPageWindowConfig((ILMAPage) getActivity());
        }
    }

    /** Styles the container's title bar from the manifest's window and page settings and the page's own changes. */
    private void applyPageWindowConfig(ILMAPage page) {
        JSONObject manifest = LMAManifestConfig.getConfig(lmaKey);
        JSONObject pages = manifest == null ? null : manifest.optJSONObject("pages");
        JSONObject config = new JSONObject();
        // Merges three layers in order, with later keys overriding earlier ones: the manifest's
        // "window", the manifest's "pages" entry for this page path, then windowConfig. For
        // example, a window title "A" followed by a page change to "B" gives "B".
        for (JSONObject part : new JSONObject[]{manifest == null ? null : manifest.optJSONObject("window"),
                pages == null ? null : pages.optJSONObject(getPagePath(mInputParam.optString("startPage"))), windowConfig}) {
            for (Iterator<String> keys = part == null ? null : part.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                try {
                    config.put(key, part.get(key));
                } catch (JSONException ignored) {
                }
            }
        }
        String title = getArguments() != null ? getArguments().getString(PageBaseActivity.BUNDLE_KEY_GMU_TITLE) : null;
        // When the merged config has no title, the title from the GMU arguments is used.
        page.getNavigationBar().setTitle(config.optString("navigationBarTitleText", title));
        String color = config.optString("navigationBarBackgroundColor");
        // Only values starting with "#" are applied; an unparsable one throws
        // IllegalArgumentException and leaves both colours as they were.
        if (color.startsWith("#")) {
            try {
                page.getNavigationBar().setBackgroundColor(Color.parseColor(color));
                page.getBaseLayout().setStausBarColor(Color.parseColor(color));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (config.has("navigationBarTextStyle")) {
            page.setNavBarTextStyle(config.optString("navigationBarTextStyle"));
        }
    }

    /** The page's size in dp. */
    public JSONObject getPageSize() {
        // Divides the pixel size by density; for example, 1080 px at density 3.0 gives 360.0.
        float density = getResources().getDisplayMetrics().density;
        JSONObject size = new JSONObject();
        try {
            size.put("width", getContainer().getWidth() / density);
            size.put("height", getContainer().getHeight() / density);
        } catch (JSONException ignored) {
        }
        return size;
    }

    public void showToast(String title, int duration, boolean mask, String image) {
        // A still-queued show message is dropped, so only the newest toast is shown.
        toastHandler.removeMessages(1);
        JSONObject config = new JSONObject();
        try {
            config.put("title", title).put("duration", duration).put("mask", mask).put("image", image);
        } catch (JSONException ignored) {
        }
        toastHandler.sendMessage(Message.obtain(toastHandler, 1, config));
    }

    public void hideToast() {
        // Any queued hide is dropped and replaced by one new hide message.
        toastHandler.removeMessages(2);
        toastHandler.sendEmptyMessage(2);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext());
        // A receiver is null when onInitPage did not run, and it is skipped.
        for (BroadcastReceiver receiver : new BroadcastReceiver[]{reloadReceiver, offlineReceiver, themeReceiver}) {
            if (receiver != null) broadcasts.unregisterReceiver(receiver);
        }
        if (getActivity() instanceof PageBaseActivity) {
            ((PageBaseActivity) getActivity()).removeAPPStateListener(hashCode());
        }
        if (lmaContext != null) {
            lmaContext.release();
        }
        // Only light-web pages registered a multi-load entry in onInitPage, so only they release
        // one.
        if (!isMiniApp && lmaKey != null) {
            LMAJSCoreManager.getInstance().releaseMultiLoad(lmaKey);
        }
        super.onDestroy();
    }
}
