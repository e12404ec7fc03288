// Stand-in for the Weex SDK's WXSDKInstance (no native renderer): reads the bundle, answers with a plain view.
package org.apache.weex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;

import org.apache.weex.bridge.JSCallback;
import org.apache.weex.bridge.MethodInvoker;
import org.apache.weex.common.Destroyable;
import org.apache.weex.common.WXModule;
import org.apache.weex.common.WXRenderStrategy;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.NestedContainer;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXVContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The bundle text is never run, so no component tree is built from it as in Weex. Components exist
 * only through createComponent, and module and component methods are reached through MethodInvoker
 * directly instead of from a JS engine.
 */
public class WXSDKInstance {
    public static final String ACTION_DEBUG_INSTANCE_REFRESH = "DEBUG_INSTANCE_REFRESH";
    /** Error code given to onException when the bundle cannot be read. */
    public static final String ERR_BUNDLE_NOT_READ = "-1002";
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    public interface NestedInstanceInterceptor {
        void onCreateNestInstance(WXSDKInstance instance, NestedContainer container);
    }

    /** Events sent to JS, in order, each {ref (null for a global event), type, data}; modules and components
     *  take JSON arguments through callModuleMethod/callComponentMethod, as from a page's JS. */
    public final List<Object[]> firedEvents = new CopyOnWriteArrayList<>();
    private final String mInstanceId = String.valueOf(sNextId.getAndIncrement());
    private final Map<String, WXModule> mModules = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private RenderContainer mRenderContainer;
    private View mRootView;
    private IWXRenderListener mRenderListener;
    private NestedInstanceInterceptor mNestedInstanceInterceptor;
    private String mBundleUrl = "";
    private int mBackgroundColor = Color.TRANSPARENT;
    private boolean mForceLandScape;
    private boolean mTrackComponent;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public View getRootView() {
        return mRootView;
    }

    public void setRenderContainer(RenderContainer container) {
        mRenderContainer = container;
    }

    public void setIsForceLandScape(boolean forceLandScape) {
        mForceLandScape = forceLandScape;
    }

    public void setBackgroudColor(int color) {
        mBackgroundColor = color;
        if (mRootView != null) {
            mRootView.setBackgroundColor(color);
        }
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    public void setNestedInstanceInterceptor(NestedInstanceInterceptor interceptor) {
        mNestedInstanceInterceptor = interceptor;
    }

    public void setTrackComponent(boolean trackComponent) {
        mTrackComponent = trackComponent;
    }

    public void setBundleUrl(String url) {
        mBundleUrl = url;
    }

    public String getBundleUrl() {
        return mBundleUrl;
    }

    /** http(s) is fetched on a worker thread; a file path, file:// URL or asset path is read here. */
    public void renderByUrl(final String pageName, final String url, final Map<String, Object> options,
                            final String jsonInitData, final WXRenderStrategy flag) {
        setBundleUrl(url);
        final Uri uri = Uri.parse(url == null ? "" : url);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    render(pageName, fetch(url), options, jsonInitData, flag);
                }
            }).start();
        } else {
            render(pageName, readLocal(uri), options, jsonInitData, flag);
        }
    }

    /** On the main looper: onViewCreated and onRenderSuccess, or onException for an empty bundle. */
    public void render(String pageName, final String template, Map<String, Object> options,
                       String jsonInitData, WXRenderStrategy flag) {
        // Only the emptiness of template is tested, and options, jsonInitData and flag go unused,
        // where Weex would execute the bundle with the options and initial data. A null from a
        // failed read and an empty file both end in onException.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRenderListener == null) {
                    return;
                }
                if (TextUtils.isEmpty(template)) {
                    mRenderListener.onException(WXSDKInstance.this, ERR_BUNDLE_NOT_READ, "bundle cannot be read: " + mBundleUrl);
                    return;
                }
                mRootView = new FrameLayout(mContext);
                mRootView.setBackgroundColor(mBackgroundColor);
                View view = mRootView;
                if (mRenderContainer != null) {
                    mRenderContainer.removeAllViews();
                    mRenderContainer.addView(mRootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    view = mRenderContainer;
                }
                mRenderListener.onViewCreated(WXSDKInstance.this, view);
                mRenderListener.onRenderSuccess(WXSDKInstance.this, view.getWidth(), view.getHeight());
            }
        });
    }

    private String readLocal(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        try {
            File file = new File(path);
            return read(file.isFile() ? new FileInputStream(file)
                    : mContext.getAssets().open(path.replaceFirst("^/(android_asset/)?", "")));
        } catch (Exception e) {
            return null;
        }
    }

    private static String fetch(String url) {
        try {
            // The bundle is fetched here with HttpURLConnection, not through the app's registered
            // IWXHttpAdapter as Weex does, so no adapter sees the request.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                return connection.getResponseCode() == 200 ? read(connection.getInputStream()) : null;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Calls a registered module's @JSMethod with JSON arguments, as a page's JS does through the bridge. */
    public Object callModuleMethod(String moduleName, String method, JSONArray args) throws Exception {
        WXModule module;
        synchronized (mModules) {
            module = mModules.get(moduleName);
            if (module == null) {
                module = WXSDKEngine.getModule(moduleName);
                mModules.put(moduleName, module);
            }
        }
        module.mWXSDKInstance = this;
        return MethodInvoker.invoke(module, method, args);
    }

    /** Creates a registered component, builds its host view and applies props (may be null). */
    public WXComponent createComponent(String type, String ref, Map<String, Object> props) throws Exception {
        WXComponent component = WXSDKEngine.getComponentClass(type)
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(this, null, new BasicComponentData(ref, type, null));
        component.getHostView();
        if (props != null) {
            component.updateProperties(props);
        }
        return component;
    }

    public Object callComponentMethod(String ref, String method, JSONArray args) throws Exception {
        return MethodInvoker.invoke(WXSDKManager.getInstance().getWXRenderManager().getWXComponent(mInstanceId, ref), method, args);
    }

    /**
     * The event is only appended to firedEvents, whereas Weex would deliver it over the bridge to
     * the page's JS handlers.
     */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
        firedEvents.add(new Object[]{ref, type, data});
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        fireEvent(null, eventName, params);
    }

    public boolean checkModuleEventRegistered(String eventName, WXModule module) {
        return !module.getEventCallbacks(eventName).isEmpty();
    }

    public void fireModuleEvent(String eventName, WXModule module, Map<String, Object> params) {
        for (JSCallback callback : module.getEventCallbacks(eventName)) {
            callback.invokeAndKeepAlive(params);
        }
    }

    /** Resolves a relative address against the bundle URL, e.g. "img/a.png" under "http://h/p/i.js" gives "http://h/p/img/a.png". */
    public Uri rewriteUri(Uri uri, String type) {
        // type is not read here, whereas Weex passes uri and type to the app's registered URI
        // adapter and returns its result.
        if (TextUtils.isEmpty(mBundleUrl) || uri.isAbsolute()) {
            return uri;
        }
        Uri base = Uri.parse(mBundleUrl);
        Uri.Builder builder = base.buildUpon().encodedQuery(uri.getEncodedQuery()).encodedFragment(uri.getEncodedFragment());
        if (!TextUtils.isEmpty(uri.getEncodedAuthority())) {
            return builder.encodedAuthority(uri.getEncodedAuthority()).encodedPath(uri.getEncodedPath()).build();
        }
        String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (!path.startsWith("/")) {
            String basePath = base.getEncodedPath() == null ? "" : base.getEncodedPath();
            path = basePath.substring(0, basePath.lastIndexOf('/') + 1) + path;
        }
        return builder.encodedPath(path).build();
    }

    public void onViewAppear() {
        if (mRootView != null) {
            fireEvent("_root", "viewappear", null);
        }
    }

    public void onViewDisappear() {
        if (mRootView != null) {
            fireEvent("_root", "viewdisappear", null);
        }
    }

    // No module or component of the stand-in follows the activity's state or results.
    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
        destroy();
    }

    public void destroy() {
        WXSDKManager.getInstance().getWXRenderManager().removeComponents(mInstanceId);
        synchronized (mModules) {
            for (WXModule module : mModules.values()) {
                if (module instanceof Destroyable) ((Destroyable) module).destroy();
            }
            mModules.clear();
        }
        if (mRenderContainer != null) {
            mRenderContainer.removeAllViews();
        }
        mRootView = null;
        mRenderListener = null;
    }
}
