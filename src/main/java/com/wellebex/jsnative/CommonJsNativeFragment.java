/*
 * Hosts a Weex page inside a hybrid-framework fragment: it resolves the start address from input
 * parameters, picks a loading path (remote download, local bundle copy, offline pack or direct
 * render), and renders through a WXSDKInstance into `container`. Lifecycle callbacks from the
 * fragment are forwarded to that instance, and keyboard, tab bar, screenshot and app
 * foreground/background changes are fired into the page as global events. One broadcast receiver
 * handles reload, login and offline-pack notices, and `handler` carries offline-update results and
 * reload requests back onto the thread that built it. The nav-bar setters store tags and JS
 * callbacks that the button click handlers consult in a fixed order. `initViews` must run before
 * any render path, because both `createWeexInstance` and `loadBundle` write into `container` and
 * `handler` is created there.
 */
package com.wellebex.jsnative;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.bean.imageAdapter.DiskCacheStrategy;
import com.wellebex.gmubase.bean.imageAdapter.HsImageResourceType;
import com.wellebex.gmubase.bean.imageAdapter.HsImageStrategy;
import com.wellebex.gmubase.listener.APPStateListener;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.ImageAdapterManager;
import com.wellebex.gmubase.manager.RedPointerManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.utils.ScreenShotListenManager;
import com.wellebex.gmubase.utils.SoftKeyboardStateWatcher;
import com.wellebex.gmubase.widget.BadgeRedView;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.NavigationFragment;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.h5update.H5ResourceUpdateSessionManager;
import com.wellebex.jsnative.https.WXHttpManager;
import com.wellebex.jsnative.https.WXHttpTask;
import com.wellebex.jsnative.https.WXRequestListener;
import com.wellebex.plugin.ClassManager;
import com.wellebex.update.H5OfflinePackManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.weex.IWXRenderListener;
import org.apache.weex.RenderContainer;
import org.apache.weex.WXEnvironment;
import org.apache.weex.WXSDKEngine;
import org.apache.weex.WXSDKInstance;
import org.apache.weex.appfram.navigator.IActivityNavBarSetter;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXRenderStrategy;
import org.apache.weex.ui.component.NestedContainer;
import org.json.JSONException;

public class CommonJsNativeFragment extends PageBaseFragment
		implements Handler.Callback, IWXRenderListener,
		WXSDKInstance.NestedInstanceInterceptor {
	private static final String LOG_TAG = "CommonJsNativeFragment";

	public static final String WX_PAGE_SCHEME = "wxpage";
	/**
	 * Set in onCreateContentView. onDestroy clears it only if it still points at this fragment's
	 * activity, so a later page's activity is not wiped by an older page being destroyed.
	 */
	public static Activity sCurrentActivity;

	/**
	 * Received by handleMessage, which does nothing for it.
	 */
	private static final int MSG_PAGE_ACTION = 286401075;

	public Uri pageUri;

	/**
	 * Filled from the "bundleUrl" input parameter; when present it overrides "startPage" as the
	 * source of pageUri.
	 */
	public String bundleUrl;

	/**
	 * Replaced by each loadBundle call and by createWeexInstance(true); callbacks that can run
	 * before or after its lifetime null-check it.
	 */
	protected WXSDKInstance weexInstance;

	private BroadcastReceiver refreshReceiver;

	private Handler handler;

	private LinearLayout loadingLayout;

	private ImageView loadingImage;

	private RedPointerManager redPointerManager;

	/**
	 * Render options passed to every renderByUrl and render call: "inputParam" holds the input
	 * parameters plus the URL query as a fastjson object, and "bundleUrl" holds the resolved page
	 * address.
	 */
	HashMap paramsMap = new HashMap();

	/**
	 * real container for weex page
	 */
	ViewGroup container;

	/**
	 * Display density, used to turn dp into px for the failure view and px into dp for keyboard
	 * events; with density 3.0 a 20dp padding becomes 60px.
	 */
	float density;
	/**
	 * Set only by onRenderSuccess; onException shows the failure view only while this is still
	 * false.
	 */
	private boolean renderSucceeded;

	/**
	 * Resolved by initViews and applied to the render container, `container` and the instance
	 * before each render.
	 */
	private int backgroundColor = Color.WHITE;

	/**
	 * URL tags for the four nav buttons, set by setLeftNavButton and setRightNavButton; the click
	 * handlers try them before the view's own tag.
	 */
	private String rightBtn1Tag;

	private String rightBtn2Tag;

	private String leftBtn1Tag;

	private String leftBtn2Tag;

	/**
	 * Four badge slots shared with redPointerManager; the setters below use index 0 for right
	 * button 1, 1 for right button 2, 2 for left button 1 and 3 for left button 2.
	 */
	private BadgeRedView[] badgeViews;

	/**
	 * JS callbacks invoked by the matching click handler when no URL tag opened a page;
	 * invokeAndKeepAlive lets each fire on every click.
	 */
	private JSCallback leftBtn1Callback;

	private JSCallback rightBtn1Callback;

	private JSCallback leftBtn2Callback;

	private JSCallback rightBtn2Callback;
	/**
	 * Loaded from the "observeScreenShot" config flag; onVisible starts a screenshot listener and
	 * onInVisible stops it only when this is true.
	 */
	private Boolean observeScreenShot = false;

	private ScreenShotListenManager screenShotListener = null;

	/**
	 * Set by the logout broadcast when the config allows it, or by onVisible during preload;
	 * reloadIfNeeded consumes it and resets it to false.
	 */
	private Boolean reloadOnLogin = false;

	/**
	 * handleLoginSuccess navigates back to the previous page only while this is null.
	 */
	private String backTarget = null;

	/**
	 * Read from the "mCanNotBack" argument; when true the back key listener consumes back presses.
	 */
	Boolean canNotBack = false;

	/**
	 * Set from the disableBack or disableSwipeGestureBack input flags or the same keys in the
	 * start page query; when true the back key is consumed.
	 */
	Boolean disableBack = false;

	private OfflineUpadteBroadcastManager offlineUpdateBroadcastManager;

	/**
	 * Message code for offline-pack results relayed from RefreshBroadcastReceiver to
	 * handleMessage.
	 */
	private static final int MSG_OFFLINE_UPDATE = 286401092;

	private boolean offlinePackReady = false;

	/**
	 * Limits the offline-pack retry to one: handleMessage sets it and isOfflinePackReady then
	 * reports false.
	 */
	private boolean retried = false;

	/**
	 * Guards showLoadingIcon against adding a second overlay; hideLoading resets it.
	 */
	private Boolean loadingShown = false;

	/**
	 * Set in onViewCreated; onVisible only tells the instance the view appeared after the root
	 * view exists.
	 */
	private Boolean viewReady = false;

	/**
	 * Installed on the host activity by onVisible and sends the selected tab index to the page as
	 * {"index": n} under "onTabBarItemSelected".
	 */
	FragmentGroup.ITabBarCallback tabBarCallback = new FragmentGroup.ITabBarCallback() {
		@Override
		public void onTabBarItemSelected(int index) {
			if (null != weexInstance) {
				JSONObject data = new JSONObject();
				data.put("index", index);
				weexInstance.fireGlobalEventCallback("onTabBarItemSelected", data);
			}
		}
	};

	/**
	 * Plain Handler bound to the looper of the thread that constructs the fragment; loadBundle's
	 * failure path sends it an empty message so the loading overlay is removed and the failure
	 * view added from that looper rather than from the network listener.
	 */
	Handler loadFailedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideLoading();
			LinearLayout loadFailedView = (LinearLayout) createLoadFailedView();
			if (null != container && null != loadFailedView) {
				container.addView(loadFailedView);
			}
		}
	};

	int pageIndex = 0;

	/**
	 * Applies fullscreen in landscape and removes it in portrait. When a forced orientation came
	 * from the input parameters, landscape changes are skipped and only the portrait case is
	 * handled.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (null != getActivity() && (screenOrientationFromJSAPI == null
				|| newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
			switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				// 横向
				getActivity().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				// 纵向
				getActivity().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onInitPage() {
		// Caches density once for the page; onCreateContentView reads it again on the
		// default-address path.
		density = getResources().getDisplayMetrics().density;
	}

	private void onPreCreate() {

	}

	/**
	 * Asks the offline-pack manager whether the pack named by the configured "startPage" needs a
	 * synchronous update. It returns true only when an update is needed and no retry has happened
	 * yet; after handleMessage sets `retried`, later calls return false even if the pack still
	 * needs syncing.
	 */
	private boolean isOfflinePackReady() {
		String url = mGmuConfig.getInputParams().optString("startPage");
		offlinePackReady = H5OfflinePackManager.needSyncUpdate(
				H5OfflinePackManager.getInstance().getPackName(url));

		return offlinePackReady && !retried ? true : false;
	}

	/**
	 * Builds the page view. The loading overlay is shown first, the badge manager and parameters
	 * are set up, and initViews creates `container` and `handler` before any render path uses
	 * them. A null pageUri returns null after a toast, so no receivers are registered.
	 */
	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = View.inflate(getActivity(), R.layout.activity_wxpage, null);
		showLoadingIcon();
		sCurrentActivity = getActivity();
		WXSDKEngine.setActivityNavBarSetter(new NavigatorAdapter());
		Bundle args = getArguments();
		canNotBack = args.getBoolean("mCanNotBack");
		badgeViews = new BadgeRedView[4];
		redPointerManager = new RedPointerManager();
		redPointerManager.register(getActivity(), getHeader(), badgeViews);

		parseInputParams();
		if (pageUri == null) {
			Toast.makeText(getActivity(), "the uri is empty!",
					Toast.LENGTH_SHORT).show();
			return null;
		}
		initViews(v);
		// The built-in default address set by parseInputParams is never rendered: the failure view
		// is shown instead. If `container` is missing, control falls through to the scheme checks.
		if ("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js"
				.equals(pageUri.toString())) {
			hideLoading();
			density = getResources().getDisplayMetrics().density;
			LinearLayout loadFailedView = (LinearLayout) createLoadFailedView();
			if (null != this.container) {
				this.container.addView(loadFailedView);
				return v;
			}
		}
		// wxpage addresses are fetched over plain http and then the hot-reload address is posted.
		if (WX_PAGE_SCHEME.equals(this.pageUri.getScheme())) {
			this.pageUri = this.pageUri.buildUpon().scheme("http").build();
			this.loadBundle(this.pageUri.toString());
			connectHotReload();
		} else if (TextUtils.equals("http", this.pageUri.getScheme())
				|| TextUtils.equals("https", this.pageUri.getScheme())) {
			String absolutePageUri = this.pageUri.toString();
			String newPageUri = findLocalBundleUrl(absolutePageUri);

			if (newPageUri == null) {
				loadBundle(absolutePageUri);
				connectHotReload();
			} else {
				this.pageUri = Uri.parse("file://" + newPageUri + getUrlSuffix(absolutePageUri));
				createWeexInstance(false);
			}
		} else if (this.pageUri.toString().contains("vhost.light.com")) {
			if (isOfflinePackReady()) {
				String url = mGmuConfig.getInputParams().optString("startPage");
				String newPageUri = H5OfflinePackManager.getInstance().getPackName(url);
				GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(getActivity(), newPageUri);
				registerReceivers();
				updateObserveScreenShot();
				return v;
			} else {
				loadFromOfflinePack();
			}
		} else {
			createWeexInstance(false);
		}
		// createWeexInstance assigns weexInstance synchronously and only posts the render, so the
		// instance exists here even though rendering has not started.
		weexInstance.onActivityCreate();
		registerReceivers();
		registerAppStateListener();
		updateObserveScreenShot();

		return v;
	}

	/**
	 * Leaves observeScreenShot unchanged when there is no config; otherwise mirrors the
	 * "observeScreenShot" flag, defaulting to false.
	 */
	private void updateObserveScreenShot() {
		if (null != mGmuConfig && null != mGmuConfig.getConfig()) {
			if (mGmuConfig.getConfig().optBoolean("observeScreenShot", false)) {
				observeScreenShot = true;
			} else {
				observeScreenShot = false;
			}
		}
	}

	private String findLocalBundleUrl(String absolutePageUri) {
		String[] url = absolutePageUri.split("\\.js");
		String pageUri = url[0] + ".js";

		String widgetID = H5ResourceUpdateSessionManager.getInstance().getWidgetIDFromMatchedURI(pageUri);
		if (!TextUtils.isEmpty(widgetID)) {
			String newPageUri = H5ResourceUpdateSessionManager.getInstance().getMatchedUrlFromLoaclFiles(widgetID,
					pageUri);
			if (!TextUtils.isEmpty(newPageUri)) {
				H5ResourceUpdateSessionManager.getInstance().startH5ResourceUpdateTask(widgetID);
				return newPageUri;
			} else {
				H5ResourceUpdateSessionManager.getInstance().startH5ResourceUpdateTask(widgetID);
			}
		}
		return null;
	}

	private String getUrlSuffix(String absolutePageUri) {
		String suffix = "";
		if (absolutePageUri.contains("?") || absolutePageUri.contains("#")) {
			int postion = absolutePageUri.indexOf(".js");
			if (postion != -1) {
				postion += 3;
				suffix = absolutePageUri.substring(postion, absolutePageUri.length());
			}
		}
		return suffix;
	}

	/**
	 * Merges the query between '?' and the first '#' into the "inputParam" map, URL-decoding
	 * values. For "p.js?a=1%202&b#x" it stores a="1 2" and b="". Only the text between the first
	 * two '=' is kept, so "a=b=c" stores "b". A '#' before '?' means nothing is parsed, and when
	 * there is no "inputParam" entry the put throws and the exception is logged.
	 */
	private void parseUrlParams(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		try {
			int startIndex = url.indexOf("?");
			int endIndex;
			if (url.indexOf("#") < 0) { // no fragment part
				endIndex = url.length();
			} else {
				endIndex = url.indexOf("#");
			}
			if (startIndex >= 0 && endIndex > startIndex) {
				String requestParams = url.substring(startIndex + 1, endIndex);
				JSONObject jsonObject = (JSONObject) paramsMap
						.get("inputParam");
				if (!TextUtils.isEmpty(requestParams)) {
					String[] params = requestParams.split("&");
					org.json.JSONObject jsonObj = new org.json.JSONObject();
					for (String param : params) {
						String[] keyValue = param.split("=");
						if (keyValue.length > 1) {
							jsonObject.put(keyValue[0],
									URLDecoder.decode(keyValue[1]));
						} else {
							jsonObject.put(keyValue[0], "");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		// The manager is initialised with the application before the base class's onCreate runs.
		JsNativeManager.getInstance().init(getActivity().getApplication());
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reads startPage, landscape, bundleUrl and the back-disabling flags from the input
	 * parameters, copies them into a fastjson object for paramsMap, and decides pageUri: bundleUrl
	 * wins over startPage, and the built-in default address is used when neither is given. It then
	 * merges the address query and adjusts the navigation bar entries of mGmuConfig.
	 */
	public void parseInputParams() {
		String startPage = null;
		String bundleUrl = null;
		if (mInputParam != null) {
			try {
				if (mInputParam.has("startPage")) {
					startPage = (String) mInputParam.getString("startPage");
					// Query flags such as "?disableBack=true" on the start page also set
					// disableBack, independent of the explicit input keys below.
					parseSwipeBackParams(startPage);
				}
				if (mInputParam.has("landscape")) {
					if (mInputParam.getBoolean("landscape")) {
						// Any non-empty value here makes createWeexInstance and loadBundle force
						// landscape rendering and changes onConfigurationChanged.
						screenOrientationFromJSAPI = "landscape_right";
					}
				}
				if (mInputParam.has("bundleUrl")) {
					bundleUrl = (String) mInputParam.getString("bundleUrl");
				}
				if (mInputParam.has("disableBack")
						&& mInputParam.optBoolean("disableBack")) {
					disableBack = true;
				}

				if (mInputParam.has("disableSwipeGestureBack")
						&& mInputParam.optBoolean("disableSwipeGestureBack")) {
					disableBack = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			JSONObject jsonObject = JSON
					.parseObject(mInputParam.toString());

			// "stocktype" is mirrored under "codeType" so the page can read either key.
			if (jsonObject.containsKey("stocktype")) {
				String codeType =  jsonObject.getString("stocktype");
				jsonObject.put("codeType", codeType);
			}
			paramsMap.put("inputParam", jsonObject);
		}

		if (startPage != null) {
			pageUri = Uri.parse(startPage);
		}
		final Uri initialUri = pageUri;
		if (bundleUrl != null) {
			this.bundleUrl = bundleUrl;
		} else {
			this.bundleUrl = null;
		}
		if (pageUri == null && this.bundleUrl == null) {
			pageUri = Uri.parse("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js");
		}

		if (this.bundleUrl != null) {
			paramsMap.put("bundleUrl", this.bundleUrl);
			pageUri = Uri.parse(this.bundleUrl);
		} else if (pageUri != null) {
			paramsMap.put("bundleUrl", pageUri.toString());
		}
		parseUrlParams(pageUri.toString());

		final JSONObject jsonObject = ((JSONObject) paramsMap
				.get("inputParam"));
		// Hack for support navBarType.
		try {
			// navBarType only stores the type and returns, so the hide and navigationBarShow
			// branches below are skipped when it is present. If mInputParam was null, jsonObject
			// is null here and the exception is caught, leaving the bar config untouched.
			if (jsonObject.containsKey("navBarType")) {
				if (mGmuConfig.getNavigationBar() == null) {
					org.json.JSONObject navigationbarObj = new org.json.JSONObject();
					mGmuConfig.setValue("navigationbar", navigationbarObj);
				}
				int type = jsonObject.getInteger("navBarType");
				mGmuConfig.getNavigationBar().put("navBarType", type);
				return;
			}
			// The bar is hidden with immersive mode off when headHidden or statusBarOnly is true
			// in the input, or statusBarOnly is true in the config's own input parameters.
			if ((jsonObject.containsKey("headHidden") && jsonObject.getBoolean("headHidden"))
					|| (jsonObject.containsKey("statusBarOnly") && jsonObject.getBoolean("statusBarOnly"))
					|| (mGmuConfig.getInputParams() != null
					&& mGmuConfig.getInputParams().has("statusBarOnly")
					&& mGmuConfig.getInputParams().getBoolean("statusBarOnly"))) {
				if (mGmuConfig.getNavigationBar() != null) {
					mGmuConfig.getNavigationBar().put("show", false);
					mGmuConfig.getNavigationBar().put("immersiveMode", false);
				} else {
					org.json.JSONObject navigationbarObj = new org.json.JSONObject();
					navigationbarObj.put("show", false);
					navigationbarObj.put("immersiveMode", false);
					mGmuConfig.setValue("navigationbar", navigationbarObj);
				}
			} else if (jsonObject.containsKey("navigationBarShow")) {
				if (mGmuConfig.getNavigationBar() == null) {
					org.json.JSONObject navigationbarObj = new org.json.JSONObject();
					mGmuConfig.setValue("navigationbar", navigationbarObj);
				}
				if (jsonObject.getBoolean("navigationBarShow")) {
					mGmuConfig.getNavigationBar().put("show", true);
				} else {
					mGmuConfig.getNavigationBar().put("show", false);
					mGmuConfig.getNavigationBar().put("immersiveMode", true);
				}

			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * With refresh true the old instance is destroyed first; otherwise an existing instance is
	 * reused. The render container is not added to `container` here: onViewCreated adds the
	 * rendered root view. Rendering is posted to `container` so it runs after the current call
	 * returns.
	 */
	private void createWeexInstance(boolean refresh) {
		if (refresh && weexInstance != null) {
			weexInstance.destroy();
			weexInstance = null;
		}
		if (weexInstance == null) {// avoid duplicate initialize weex instance
			RenderContainer realContainer = new RenderContainer(getActivity());
			weexInstance = new WXSDKInstance(getActivity());
			weexInstance.setRenderContainer(realContainer);
			if (!TextUtils.isEmpty(screenOrientationFromJSAPI)) {
				weexInstance.setIsForceLandScape(true);
			}
			realContainer.setBackgroundColor(backgroundColor);

			container.setBackgroundColor(backgroundColor);
			weexInstance.setBackgroudColor(backgroundColor);
			weexInstance.registerRenderListener(this);
			weexInstance.setNestedInstanceInterceptor(this);
			weexInstance.setTrackComponent(true);
		}
		container.post(new Runnable() {
			@Override
			public void run() {
				weexInstance.renderByUrl(getUriPath(pageUri),
						pageUri.toString(), paramsMap, null,
						WXRenderStrategy.APPEND_ASYNC);
			}
		});
	}

	private String getUriPath(Uri uri) {
		// Returns "" for a missing path; replaceFirst takes the regex "/" and removes only the
		// first slash.
		if (uri == null || uri.getPath() == null) {
			return "";
		}
		return uri.getPath().replaceFirst("/", "");
	}

	/**
	 * Finds `container` and resolves the background colour in priority order: the
	 * "backgroundColor" input parameter, this page's style colour, the main config's content
	 * colour, then white. Integer.MIN_VALUE from getStyleColor means the colour is missing.
	 */
	private void initViews(View v) {
		container = (ViewGroup) v.findViewById(R.id.container);
		if (null != mGmuConfig && Integer.MIN_VALUE !=
				mGmuConfig.getStyleColor("backgroundColor")) {
			backgroundColor = mGmuConfig.getStyleColor("backgroundColor");
		} else {
			// 如果getConfig中没有背景色，取框架
			GmuConfig mainGmuConfig = GmuManager.getInstance().getMainGmuConfig();
			if (mainGmuConfig != null)  {
				int tmpBgColor = mainGmuConfig.getStyleColor("content", "backgroundColor");
				backgroundColor = tmpBgColor == Integer.MIN_VALUE ? Color.WHITE
						: tmpBgColor;
			}
		}
		if (mInputParam != null && mInputParam.has("backgroundColor")) {
			try {
				// An empty string selects white; an unparseable colour throws, is logged, and
				// keeps the colour chosen above.
				if (TextUtils.isEmpty(mInputParam.getString("backgroundColor"))) {
					backgroundColor = Color.WHITE;
				} else {
					backgroundColor = Color.parseColor(mInputParam
							.getString("backgroundColor"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// `handler` exists only from here on; connectHotReload and the offline-update broadcast
		// both post to it.
		handler = new Handler(this);
		onPreCreate();
	}

	/**
	 * Destroys any previous instance, clears `container` (which also drops a shown failure view),
	 * mounts a new render container and downloads the bundle text. On success the body is rendered
	 * under mPageId with paramsMap; an empty body or network failure goes through
	 * loadFailedHandler.
	 */
	final void loadBundle(String bundleUrl) {
		if (weexInstance != null) {
			weexInstance.destroy();
		}

		RenderContainer realContainer = new RenderContainer(getActivity());
		container.removeAllViews();
		container.addView(realContainer);

		weexInstance = new WXSDKInstance(getActivity());
		weexInstance.setRenderContainer(realContainer);
		if (!TextUtils.isEmpty(screenOrientationFromJSAPI)) {
			weexInstance.setIsForceLandScape(true);
		}
		realContainer.setBackgroundColor(backgroundColor);
		container.setBackgroundColor(backgroundColor);
		weexInstance.setBackgroudColor(backgroundColor);
		weexInstance.registerRenderListener(this);
		weexInstance.setNestedInstanceInterceptor(this);
		weexInstance.setBundleUrl(bundleUrl);
		weexInstance.setTrackComponent(true);

		WXHttpTask httpTask = new WXHttpTask();
		httpTask.url = bundleUrl;
		httpTask.listener = new WXRequestListener() {
			@Override
			public void onSuccess(WXHttpTask task) {
				// A zero-length body counts as a failure.
				if (task.response.body != null && task.response.body.length != 0) {
					weexInstance.render(mPageId, new String(task.response.body),
							paramsMap, null, WXRenderStrategy.APPEND_ASYNC);
				} else {
					onFailure(task);
				}
			}

			@Override
			public void onFailure(WXHttpTask task) {
				loadFailedHandler.sendEmptyMessage(0);
			}
		};
		WXHttpManager.getInstance().submit(httpTask);
	}

	/**
	 * Returns null when the fragment has no activity, which callers check before adding it. Builds
	 * a full-size centred column with a message and a refresh button that calls reloadPage; sizes
	 * are in dp, so with density 2.0 the button gets 40px side and 10px vertical padding.
	 */
	private View createLoadFailedView() {
		if (getActivity() == null) {
			return null;
		}
		LinearLayout loadFailedLayout = new LinearLayout(getActivity());

		loadFailedLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
		loadFailedLayout.setGravity(Gravity.CENTER);
		loadFailedLayout.setOrientation(LinearLayout.VERTICAL);

		TextView loadInfo = new TextView(getActivity()), refresh = new TextView(
				getActivity());
		loadInfo.setText("页面加载失败，请检查你的\n网络环境重试");
		loadInfo.setGravity(Gravity.CENTER);
		loadInfo.setPadding(0, 0, 0, (int) (20 * density));

		refresh.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
		refresh.setText("刷新");
		refresh.setPadding((int) (20 * density), (int) (5 * density),
				(int) (20 * density), (int) (5 * density));
		refresh.setTextColor(0xff97d9fc);
		refresh.setGravity(Gravity.CENTER);

		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadPage();
			}
		});

		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setStroke(2, 0xff97d9fc);
		// A 2px light-blue stroke with a 1dp corner radius forms the button border.
		gradientDrawable.setCornerRadius(1 * density);

		refresh.setBackgroundResource(0);
		refresh.setBackgroundDrawable(gradientDrawable);

		loadFailedLayout.addView(loadInfo);
		loadFailedLayout.addView(refresh);

		return loadFailedLayout;
	}

	private void connectHotReload() {
		try {
			URL url = new URL(pageUri.toString());
			String destHost = "ws://" + url.getHost() + ":8082";
			handler.obtainMessage(273, 0, 0,
					destHost).sendToTarget();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each resume attaches a keyboard watcher that reports the keyboard height and screen height
	 * in dp, for example 900px at density 3.0 sends 300. It also installs the back key listener on
	 * the fragment's root view.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(
					getActivity().getWindow().getDecorView(), getActivity());
			softKeyboardStateWatcher
					.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
						@Override
						public void onSoftKeyboardOpened(int keyboardHeightInPx) {
							final JSONObject data = new JSONObject();
							data.put("keyboardHeightInDp",
									(int) (keyboardHeightInPx / density));
							data.put("screenH",
									(int) (getResources().getDisplayMetrics().heightPixels / density));
							if (weexInstance != null) {
								weexInstance
								.fireGlobalEventCallback(
										"softKeyboardDidShow",
										data);
							}
						}

						@Override
						public void onSoftKeyboardClosed() {
							if (weexInstance != null) {
								JSONObject data = new JSONObject();
								weexInstance
								.fireGlobalEventCallback(
										"softKeyboardWillHide",
										data);
							}
						}
					});
		}
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						// Only the first key-down of a back press is considered; repeats fall
						// through to false.
						if (event.getRepeatCount() == 0) {
							HybridCore.getInstance().getPageManager()
							.preBackBtnPressed();
							// The press is consumed when back is disabled, when the page manager
							// cannot go back, when the "shouldInterceptBackBtn" config equals
							// true, or when canNotBack is set; otherwise false lets normal back
							// handling run.
							if (disableBack) {
								return true;
							}
							if (!HybridCore.getInstance().getPageManager().canGoBack()
									|| null != AppConfig
									.getConfig("shouldInterceptBackBtn")
									&& AppConfig
									.getConfig("shouldInterceptBackBtn")
									.equals(true)) {
								return true;
							}
							if (canNotBack) {
								return true;
							}
						}
					}
					return false;
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The instance is told about destruction before `container` is dropped and the receivers
		// are removed.
		if (weexInstance != null) {
			weexInstance.onActivityDestroy();
		}
		container = null;
		unregisterReceivers();
		if (sCurrentActivity == getActivity()) {
			sCurrentActivity = null;
		}
		if (null != redPointerManager) {
			redPointerManager = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (null != weexInstance) {
			weexInstance.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != weexInstance) {
			weexInstance.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 275 reloads the bundle from pageUri and 276 shows a connection error toast. For offline
	 * updates the message object is the status from the broadcast: 1 or -1 trigger one retry
	 * through loadFromOfflinePack, and any other value, including the default 0, is ignored. It
	 * returns false in every case.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PAGE_ACTION:
			break;
		case 275:
			loadBundle(pageUri.toString());
			break;
		case 276:
			Toast.makeText(getActivity(), "hot refresh connect error!",
					Toast.LENGTH_SHORT).show();
			break;
		case MSG_OFFLINE_UPDATE:
			int result = (int)msg.obj;
			if ((result == 1 || result == -1) && !retried) {
				retried = true;
				hideLoading();
				loadFromOfflinePack();
			}
			break;
		default:
		}
		return false;
	}

	/**
	 * Called with the rendered root view. The view is added only when it has no parent, since a
	 * view cannot be attached to two parents, and the instance hears about appearance only if the
	 * page is visible.
	 */
	@Override
	public void onViewCreated(WXSDKInstance instance, View view) {
		viewReady = true;
		if (isPageVisible()) {
			weexInstance.onViewAppear();
		}
		if (view.getParent() == null) {
			container.addView(view);
		}
		container.requestLayout();
	}

	@Override
	public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
		renderSucceeded = true;
		// The root background is made fully transparent so `container`'s colour shows through.
		Drawable drawable = weexInstance.getRootView().getBackground();
		drawable.setAlpha(0);
		hideLoading();
		// The same local broadcast is sent from onException, so listeners get it on either
		// outcome.
		Intent intent = new Intent();
		intent.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(weexInstance.getContext());
		manager.sendBroadcast(intent);
	}

	@Override
	public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {

	}

	/**
	 * Hides loading and broadcasts completion, then returns silently for "-2013". Codes of the
	 * form "type|code" are split: "1|1002" shows the downgrade dialog, any other type shows a
	 * toast. Codes without '|' add the failure view only if no render has succeeded yet.
	 */
	@Override
	public void onException(WXSDKInstance instance, String errCode, String msg) {
		hideLoading();
		Intent intent = new Intent();
		intent.setAction("LIGHTVIEV_PREVIEW_COMPLETE");
		LocalBroadcastManager manager = LocalBroadcastManager
				.getInstance(weexInstance.getContext());
		manager.sendBroadcast(intent);
		if ("-2013".equals(errCode)) {
			return;
		}
		if (!TextUtils.isEmpty(errCode) && errCode.contains("|")) {
			String errCodeOnly = errCode.split("\\|")[1];
			String codeType = errCode.substring(0, errCode.indexOf("|"));
			if (TextUtils.equals("1", codeType)) {
				showDowngradeDialog("codeType:" + codeType + "\n errCode:"
						+ errCodeOnly + "\n ErrorInfo:" + msg);
				return;
			}
			Toast.makeText(getActivity(), "errCode:" + errCode + " Render ERROR:" + msg,
					Toast.LENGTH_SHORT).show();
		} else if (renderSucceeded == false) { //onException happens before onRenderSuccess
			LinearLayout loadFailedView = (LinearLayout) createLoadFailedView();
			if (null != container) {
				container.addView(loadFailedView);
			}
		}
	}

	private void showDowngradeDialog(String message) {
		new AlertDialog.Builder(getActivity()).setTitle("Downgrade success").setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	@Override
	public void onCreateNestInstance(WXSDKInstance instance,
			NestedContainer container) {

	}

	@Override
	public void onPause() {
		super.onPause();
		if (weexInstance != null) {
			weexInstance.onActivityPause();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (weexInstance != null) {
			weexInstance.onActivityStop();
		}
	}

	/**
	 * Resumes the instance, then handles reloads, badges, navigation bar state, view appearance,
	 * the tab callback and screenshots. During preload reloadOnLogin is forced, so reloadIfNeeded
	 * below rebuilds the page; otherwise this page's id is published as "jsnPageId".
	 */
	@Override
	public void onVisible() {
		super.onVisible();
		if (weexInstance != null) {
			weexInstance.onActivityResume();
		}
		if (isPreLoad()) {
			reloadOnLogin = true;
		} else {
			AppConfig.setConfig("jsnPageId", mPageId);
		}
		reloadIfNeeded();
		redPointerManager.setViewAppear(true);
		redPointerManager.showRedPointer();
		if (null != mGmuConfig && null != mGmuConfig.getNavigationBar()) {
			if (!isPreLoad() && isPage()) {
				try {
					// Bar visibility and immersive mode are applied only when no navBarType was
					// set; the host activity is cast to PageBaseActivity and any failure is
					// logged.
					if (!mGmuConfig.getNavigationBar().has("navBarType")) {
						if (mGmuConfig.getNavigationBar().has("show")) {
							if (mGmuConfig.getNavigationBar().getBoolean("show")) {
								if (null != getHeader()) {
									getHeader().setVisibility(View.VISIBLE);
								}
								((PageBaseActivity) getActivity())
								.getBaseLayout()
								.getfillEmptyPostionView()
								.setVisibility(View.VISIBLE);
							} else {
								if (null != getHeader()) {
									getHeader().setVisibility(View.GONE);
								}
								((PageBaseActivity) getActivity())
								.getBaseLayout()
								.getfillEmptyPostionView()
								.setVisibility(View.GONE);
							}
						}
						if (mGmuConfig.getNavigationBar().has("immersiveMode")) {
							if (mGmuConfig.getNavigationBar().getBoolean("immersiveMode")) {
								((PageBaseActivity) getActivity())
								.setImmersiveMode(true);
							} else {
								((PageBaseActivity) getActivity())
								.setImmersiveMode(false);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		// Everything after this point needs an instance, so it is skipped while rendering has not
		// started.
		if (null == weexInstance) {
			return;
		}
		if (viewReady && !isPreLoad()) {
			this.weexInstance.onViewAppear();
		}
		if (getActivity() instanceof PageBaseActivity && !isPreLoad()) {
			((IHybridPage) getActivity())
			.setTabBarCallback(this.tabBarCallback);
		}
		// A new listener is made on each show and stopped in onInVisible; each screenshot path is
		// sent as {"imagePath": path} under "onScreenShot".
		if (this.observeScreenShot) {
			this.screenShotListener = ScreenShotListenManager.newInstance(getActivity());
			this.screenShotListener.setListener(new ScreenShotListenManager.OnScreenShotListener() {
				@Override
				public void onShot(String imagePath) {
					final JSONObject data = new JSONObject();
					data.put("imagePath", imagePath);
					weexInstance.fireGlobalEventCallback("onScreenShot", data);
				}
			});
			this.screenShotListener.startListen();
		}
	}

	/**
	 * Undoes what onVisible set up: the keep-screen-on flag is cleared, the instance hears the
	 * view disappeared unless preloading, badges hide and the screenshot listener stops.
	 */
	@Override
	public void onInVisible() {
		super.onInVisible();
		if (getActivity() != null) {
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (null != this.weexInstance && !isPreLoad()) {
			this.weexInstance.onViewDisappear();
		}
		if (null != redPointerManager) {
			redPointerManager.setViewAppear(false);
			redPointerManager.hideRedPointer();
		}
		if (this.observeScreenShot && null != this.screenShotListener) {
			this.screenShotListener.stopListen();
			this.screenShotListener = null;
		}
	}

	/**
	 * One instance serves three registrations: the activity-level login actions, the local reload
	 * actions and the offline-pack updates.
	 */
	public class RefreshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("js_framework_reload".equals(intent.getAction())
					|| WXSDKInstance.ACTION_DEBUG_INSTANCE_REFRESH
					.equalsIgnoreCase(intent.getAction())) {
				Log.d("jsnlog",
						"RefreshBroadcastReceiver,action="
								+ intent.getAction() + ",pageid=" + mPageId);
				// Reloads are skipped for GMUActivity pages in remote debug mode and for the
				// built-in default address. http and https pages are downloaded again; other
				// schemes re-render with a fresh instance.
				if (pageUri != null) {
					if (WXEnvironment.sRemoteDebugMode
							&& mPageId.contains("GMUActivity")) {
						// dont reload page GMUActivity in JSNRemoteDebug
						// mode.
						return;
					}
					if ("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js"
							.equals(pageUri.toString())) {
						return;
					}
					if (TextUtils.equals(pageUri.getScheme(), "http")
							|| TextUtils.equals(pageUri.getScheme(), "https")) {
						loadBundle(pageUri.toString());
					} else {
						createWeexInstance(true);
					}
				}
			} else if ("ONLOGINOUT".equals(intent.getAction())) {
				if (null != mGmuConfig && null != mGmuConfig.getConfig()) {
					if (mGmuConfig.getConfig().has("enableReloadPageForUserStatus")) {
						if (mGmuConfig.getConfig().optBoolean(
								"enableReloadPageForUserStatus")) {
							reloadOnLogin = true;
						}
					}
				}
			} else if ("ONLOGINSUCCESS".equals(intent.getAction())) {
				handleLoginSuccess();
			} else if ("OFFLINE_PACK_UPDATE".equals(intent.getAction())) {
				// The status is read from an extra keyed by the pack name of the configured start
				// page, defaulting to 0, and passed through `handler` to handleMessage.
				String url = mGmuConfig.getInputParams().optString("startPage");
				int status = intent.getIntExtra(H5OfflinePackManager.getInstance().getPackName(url), 0);
				Message msg = handler.obtainMessage();
				msg.obj = status;
				msg.what = MSG_OFFLINE_UPDATE;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Set globally by onCreateContentView; every method does nothing and returns false.
	 */
	private static class NavigatorAdapter implements IActivityNavBarSetter {
		@Override
		public boolean setNavBarLeftItem(String config) {
			return false;
		}

		@Override
		public boolean clearNavBarLeftItem(String config) {
			return false;
		}

		@Override
		public boolean setNavBarRightItem(String config) {
			return false;
		}

		@Override
		public boolean clearNavBarRightItem(String config) {
			return false;
		}

		@Override
		public boolean setNavBarTitle(String config) {
			return false;
		}

		@Override
		public boolean setNavBarMoreItem(String config) {
			return false;
		}

		@Override
		public boolean clearNavBarMoreItem(String config) {
			return false;
		}

		@Override
		public boolean push(String config) {
			return false;
		}

		@Override
		public boolean pop(String config) {
			return false;
		}
	}

	/**
	 * Login actions are registered on the activity, reload actions on LocalBroadcastManager, and
	 * pack updates through the offline manager wrapper; unregisterReceivers undoes all three.
	 */
	private void registerReceivers() {
		refreshReceiver = new RefreshBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ONLOGINOUT");
		intentFilter.addAction("ONLOGINSUCCESS");
		getActivity().registerReceiver(refreshReceiver, intentFilter);
		IntentFilter jsFramework = new IntentFilter();
		jsFramework.addAction("js_framework_reload");
		jsFramework.addAction(WXSDKInstance.ACTION_DEBUG_INSTANCE_REFRESH);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				refreshReceiver, jsFramework);

		offlineUpdateBroadcastManager = new OfflineUpadteBroadcastManager(getContext(), refreshReceiver);
		offlineUpdateBroadcastManager.register();
	}

	/**
	 * Does nothing when registerReceivers never ran, for example after onCreateContentView
	 * returned early; the field is cleared afterwards.
	 */
	private void unregisterReceivers() {
		if (null != refreshReceiver) {
			getActivity().unregisterReceiver(refreshReceiver);
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(refreshReceiver);
			if (offlineUpdateBroadcastManager != null) {
				offlineUpdateBroadcastManager.unregister();
			}
		}
		refreshReceiver = null;
	}

	/**
	 * The strategy list holds a mode at index 0 and an address at index 1. "useLocal" renders the
	 * local address, "download" fetches it and posts the hot-reload address, and a null list
	 * renders pageUri directly. Any other mode leaves the page unrendered.
	 */
	private void loadFromOfflinePack() {
		String url = pageUri.toString();
		List<Object> ret = H5OfflinePackManager.getInstance().getLoadStrategy(url);
		if (ret != null) {
			if ("useLocal".equalsIgnoreCase((String) ret.get(0))) {
				pageUri = Uri.parse((String) ret.get(1));
				createWeexInstance(false);
			} else if ("download".equalsIgnoreCase((String) ret.get(0))) {
				pageUri = Uri.parse((String) ret.get(1));
				loadBundle((String) ret.get(1));
				connectHotReload();
			}
		} else {
			createWeexInstance(false);
		}
	}

	/**
	 * Shows the preload icon while the page is loading.
	 */
	private void showLoadingIcon() {
		// The string "true" in "disableShowLoading" turns the overlay off; a boolean value is read
		// with optString and compared the same way.
		if (null != mGmuConfig && null != mGmuConfig.getConfig() &&
				mGmuConfig.getConfig().has("disableShowLoading") &&
				mGmuConfig.getConfig().optString("disableShowLoading").equals("true")
				) {
			return;
		}

		if (loadingShown || null == getActivity() ||
				getActivity().isFinishing()) {
			return;
		}

		loadingShown = true;
		// A "preload_icon" is looked up in the sandbox gmu/gmu_icon folder first, then in the
		// app's assets; when neither has it the default spinner is used.
		if (mGmuConfig != null && mGmuConfig.getConfig() != null &&
				mGmuConfig.getConfig().has("preload_icon")) {
			loadingImage = new ImageView(getActivity());
			String imagePath = GmuUtils.getSandBoxPathNoSlash() + "/gmu/gmu_icon/"
					+ mGmuConfig.getConfig().optString("preload_icon");
			if (!new File(imagePath).exists()) {
				// 从apk文件获取
				String assetsPath = GmuUtils.constructAssetName("gmu/gmu_icon");
				imagePath = "file:///android_asset/"
						+ assetsPath + "/" + mGmuConfig.getConfig().optString("preload_icon");
				if (!GmuUtils.assetExists(assetsPath, mGmuConfig.getConfig().optString("preload_icon"))) {
					// 从apk文件获取失败
					showDefaultLoading();
					return;
				}
			}

			// The adapter loads the image into the view; the stream opened below is used only to
			// size the view. The GIF strategy needs the path to end in ".gif", while sizing treats
			// any path containing ".gif" as a movie.
			if (imagePath.toLowerCase().endsWith(".gif")) {
				HsImageStrategy stragy = new HsImageStrategy();
				stragy.setResourceType(HsImageResourceType.GIF);
				stragy.setDiskCacheStrategy(DiskCacheStrategy.DATA);

				ImageAdapterManager.getInstance().getIHsImgLoaderAdapter()
						.setImage(this, imagePath, loadingImage, stragy);
			} else {
				ImageAdapterManager.getInstance().getIHsImgLoaderAdapter()
							.setImage(this, imagePath, loadingImage);
			}
			InputStream inputStream = null;
			try {
				if (imagePath.startsWith("file:///android_asset")) {
					inputStream = getActivity().getAssets().open(
							imagePath.replace("file:///android_asset/", ""));
				} else {
					inputStream = new FileInputStream(imagePath);
				}

				FrameLayout.LayoutParams layoutParams;
				if (imagePath.toLowerCase().contains(".gif")) {
					Movie movie = Movie.decodeStream(inputStream);
					layoutParams = new FrameLayout.LayoutParams(movie.width(), movie.height());
				} else {
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int maxSize = GmuUtils.dip2px(getActivity(), 50.0F);
					// Images with a side of at least 50dp are resized to 50dp wide, keeping the
					// aspect ratio: with maxSize 150px, a 300x200 image becomes 150x100.
					if (width >= maxSize || height >= maxSize) {
						float proportion = (float) height / (float) width;
						width = maxSize;
						height = (int)(proportion * maxSize);
					}
					layoutParams = new FrameLayout.LayoutParams(width, height);
				}

				layoutParams.gravity = Gravity.CENTER;
				loadingImage.setLayoutParams(layoutParams);
				loadingLayout = new LinearLayout(getActivity());
				loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
				loadingLayout.setGravity(Gravity.CENTER);
				loadingLayout.setOrientation(LinearLayout.VERTICAL);
				loadingLayout.addView(loadingImage);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if (null != getContainer() && null != loadingLayout) {
				getContainer().addView(loadingLayout);
			}
		} else {
			// 加载默认动画
			showDefaultLoading();
		}
	}

	/**
	 * Shows the bundled loading GIF at 30dp square, for example 90px at density 3.0; any failure
	 * is logged and no overlay is shown.
	 */
	private void showDefaultLoading() {
		try {
			loadingLayout = new LinearLayout(getActivity());
			loadingLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
			loadingLayout.setGravity(Gravity.CENTER);
			loadingLayout.setOrientation(LinearLayout.VERTICAL);
			loadingImage = new ImageView(getActivity());

			HsImageStrategy stragy = new HsImageStrategy();
			stragy.setResourceType(HsImageResourceType.GIF);
			stragy.setDiskCacheStrategy(DiskCacheStrategy.DATA);

			ImageAdapterManager.getInstance().getIHsImgLoaderAdapter()
					.setImage(this, Integer.valueOf(R.drawable.hljsn_loading),
							loadingImage, stragy);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					(int) (getResources().getDisplayMetrics().density * 30.0F),
					(int) (getResources().getDisplayMetrics().density * 30.0F));
			layoutParams.gravity = Gravity.CENTER;
			loadingImage.setLayoutParams(layoutParams);
			loadingLayout.addView(loadingImage);
			if (null != getContainer() && null != loadingLayout) {
				getContainer().addView(loadingLayout);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registered under this fragment's hash code; sends empty events to the page when the app
	 * comes to the foreground or goes to the background.
	 */
	protected void registerAppStateListener() {
		if (getActivity() instanceof PageBaseActivity) {
			((PageBaseActivity) getActivity()).setAPPStateListener(
					hashCode(), new APPStateListener() {
						@Override
						public void onActive() {
							// launch App
							final JSONObject data = new JSONObject();
							if (null != weexInstance) {
								weexInstance.fireGlobalEventCallback(
										"onApplicationWillEnterForeground",
										data);
							}
						}

						@Override
						public void onInActive() {
							// launch in Back
							final JSONObject data = new JSONObject();
							if (null != weexInstance) {
								weexInstance
								.fireGlobalEventCallback(
										"onApplicationDidEnterBackground",
										data);
							}
						}
					});
		}
	}

	/**
	 * Hide loading view
	 */
	final void hideLoading() {
		// Resetting the flag first lets showLoadingIcon add a new overlay later. The overlay is
		// removed only when both it and the base container exist, and exceptions are logged.
		loadingShown = false;
		try {
			if (null != loadingLayout && null != getContainer()) {
				getContainer().removeView(loadingLayout);
				if (null != loadingLayout) {
					loadingImage = null;
				}
				if (null != loadingImage) {
					loadingImage = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks for the page before this one, scanning from the second-to-last page down and taking
	 * the first Fragment, or the first Activity that is not current. Without a "targetGmuName"
	 * argument it only returns to that page. With a target it opens the target, removes this page,
	 * finishes the activity and sends "onLoginSuccess" to the previous page.
	 */
	private void handleLoginSuccess() {
		Bundle bundle = getArguments();

		Object obj = null;
		for (int i = HybridCore.getInstance().getPageManager().getPageCount() - 2; i >= 0; --i) {
			Object page = HybridCore.getInstance().getPageManager().getPageAt(i);
			if (page instanceof Fragment) {
				obj = page;
				break;
			} else if (page instanceof Activity
					&& page != HybridCore.getInstance().getPageManager()
					.getCurrentActivity()) {
				obj = page;
				break;
			}
		}

		String gmu = bundle.getString("targetGmuName");
		if (TextUtils.isEmpty(gmu)) {
			//返回登陆页面之前的页面
			if (backTarget == null) {
				// A previous CommonJsNativeFragment is left by page-manager back navigation; any
				// other kind finishes this activity.
				if (obj != null) {
					if (obj instanceof CommonJsNativeFragment) {
						HybridCore.getInstance().getPageManager().back();
					} else {
						getActivity().finish();
					}
				}
			}
			return;
		}
		String targetUrl = bundle.getString("targetPageId");

		Bundle args = bundle.getBundle("targetArguments");
		String extraParams = bundle.getString("targetExtraParams");
		org.json.JSONObject extraParamsObj = null;
		if (!TextUtils.isEmpty(extraParams)) {
			try {
				extraParamsObj = new org.json.JSONObject(extraParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (extraParamsObj == null) {
			extraParamsObj = new org.json.JSONObject();
		}
		try {
			// The target always receives isFromLoginWebPage=true, even when the extra parameters
			// were missing or unparsable.
			extraParamsObj.put("isFromLoginWebPage", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The target opens only on a short page stack: four pages or fewer in preview, two or
		// fewer otherwise. With three pages in normal mode nothing opens, yet this page is still
		// removed and the activity finished.
		if (GmuManager.getInstance().getPreviewStatus()) {// 预览界面
			if (HybridCore.getInstance().getPageManager().getPageCount() <= 4) {
				GmuManager.getInstance().openGmu(getActivity(), gmu, targetUrl,
						extraParamsObj, args);
			}
		} else {// 正常界面
			if (HybridCore.getInstance().getPageManager().getPageCount() <= 2) {
				GmuManager.getInstance().openGmu(getActivity(), gmu, targetUrl,
						extraParamsObj, args);
			}
		}
		HybridCore.getInstance().getPageManager().removePage(CommonJsNativeFragment.this);
		getActivity().finish();
		if (obj instanceof Fragment) {
			if (obj instanceof NavigationFragment) {
				((NavigationFragment) obj).onMessage("onLoginSuccess", null);
			} else {
				Fragment fragment = (Fragment) obj;
				if (fragment.getActivity() instanceof GMUActivity) {
					((GMUActivity) fragment.getActivity()).onMessage(
							"onLoginSuccess", null);
				}
			}
		} else {
			Activity activity = (Activity) obj;
			if (activity instanceof GMUActivity) {
				((GMUActivity) activity).onMessage("onLoginSuccess", null);
			}
		}
	}

	/**
	 * Reloads only when the flag is set, skipping the built-in default address; the flag is
	 * cleared on every call.
	 */
	private void reloadIfNeeded() {
		if (reloadOnLogin && pageUri != null) {
			if ("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js"
					.equals(pageUri.toString())) {
				reloadOnLogin = false;
				return;
			}
			if (TextUtils.equals(pageUri.getScheme(), "http")
					|| TextUtils.equals(pageUri.getScheme(), "https")) {
				loadBundle(pageUri.toString());
			} else {
				createWeexInstance(true);
			}
		}
		reloadOnLogin = false;
	}

	private boolean openGmuUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			if (url.startsWith("http://")
					|| url.startsWith("https://")) {
				if (url.indexOf(".js") > -1) {
					GmuManager.getInstance().openGmu(getActivity(),
							"gmu://jsnative?startPage=" + Uri.encode(url), null,
							null);
				} else {
					GmuManager.getInstance()
							.openGmu(getActivity(),
									"gmu://web?startPage=" + Uri.encode(url), null, null);
				}
				return true;
			} else if (url.startsWith("gmu://")) {
				GmuManager.getInstance()
						.openGmu(getActivity(), url, null, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends {"data":{"result":"success","status":"click"}} to the callback and keeps it alive for
	 * later clicks; returns false only for a null callback.
	 */
	private boolean invokeCallback(JSCallback callback) {
		org.json.JSONObject data;
		org.json.JSONObject ret;
		if (null != callback) {
			data = new org.json.JSONObject();
			ret = new org.json.JSONObject();
			try {
				data.put("result", "success");
				data.put("status", "click");
				ret.put("data", data);

				callback.invokeAndKeepAlive(JSON.parseObject(ret.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRight1ButtonClicked(View view) {
		// The stored tag wins over the view tag; if neither opens a page the JS callback runs, and
		// only then the base class handler.
		if (openGmuUrl(rightBtn1Tag != null ? rightBtn1Tag : (String) view.getTag())) {
			return;
		} else if (invokeCallback(rightBtn1Callback)) {
			return;
		} else {
			super.onRight1ButtonClicked(view);
		}
	}

	@Override
	public void onRight2ButtonClicked(View view) {
		if (openGmuUrl(rightBtn2Tag != null ? rightBtn2Tag : (String) view.getTag())) {
			return;
		} else if (invokeCallback(rightBtn2Callback)) {
			return;
		} else {
			super.onRight2ButtonClicked(view);
		}
	}

	@Override
	public void onLeft1ButtonClicked(View view) {
		if (openGmuUrl(leftBtn1Tag != null ? leftBtn1Tag : (String) view.getTag())) {
			return;
		} else if (invokeCallback(leftBtn1Callback)) {
			return;
		} else {
			super.onLeft1ButtonClicked(view);
		}
	}

	@Override
	public void onLeft2ButtonClicked(View view) {
		if (openGmuUrl(leftBtn2Tag != null ? leftBtn2Tag : (String) view.getTag())) {
			return;
		} else if (invokeCallback(leftBtn2Callback)) {
			return;
		} else {
			super.onLeft2ButtonClicked(view);
		}
	}

	/**
	 * A null config hides left button 1 and drops its callback. An icon takes precedence over a
	 * title, and the accepted item is stored as navigationbar.left_item. A local icon name "x" is
	 * read from gmu/gmu_icon/x.png in assets, or under the gmu file path when one is set; an http
	 * or https icon is treated as a Weex bundle and rendered into a bitmap by loadBundleAsync.
	 */
	public void setLeftNavItem(JSONObject config, final JSCallback callback) {
		if (null == getHeader()) {
			return;
		}
		if (null == config) {
			getHeader().getLeftBtn1().setVisibility(View.INVISIBLE);
			getHeader().getLeftBtn1().setText(null);
			this.leftBtn1Callback = null;
			getHeader().getLeftBtn1().setBackgroundDrawable(null);
		} else {
			try {
				org.json.JSONObject jsonObject = new org.json.JSONObject(config.toJSONString());
				String leftItemIcon = jsonObject.optString("icon");
				String leftItemTitle = jsonObject.optString("title");
				if (!TextUtils.isEmpty(leftItemIcon)) {
					leftBtn1Callback = callback;
					getHeader().getLeftBtn1().setVisibility(View.VISIBLE);
					try {
						if (!leftItemIcon.startsWith("http://") && !leftItemIcon.startsWith("https://")) {
							InputStream in;
							if (TextUtils.isEmpty(GmuManager.getInstance().getGmuFilePath())) {
								in = this.getActivity().getApplicationContext().getAssets()
										.open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", leftItemIcon));
							} else {
								in = new FileInputStream(GmuManager.getInstance().getGmuFilePath() + "/"
										+ String.format("gmu/gmu_icon/%s.png", leftItemIcon));
							}
							BitmapDrawable drawable = new BitmapDrawable(BitmapFactory.decodeStream(in));
							in.close();
							getHeader().getLeftBtn1().setBackgroundDrawable(drawable);
						} else {
							/**
							 * 加载bundle.js
							 */
							loadBundleAsync(leftItemIcon, true);
						}

						mGmuConfig.setStringValue("navigationbar", "left_item", jsonObject); // store data.

					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (!TextUtils.isEmpty(leftItemTitle)) {
					this.leftBtn1Callback = callback;
					getHeader().getLeftBtn1().setVisibility(View.VISIBLE);
					getHeader().getLeftBtn1().setText(leftItemTitle);
					mGmuConfig.setStringValue("navigationbar", "left_item", jsonObject); // store data.
				} else {
					// This path hides with INVISIBLE rather than GONE, so a later setLeftNavButton
					// sees the button as not GONE and fills left button 2.
					getHeader().getLeftBtn1().setVisibility(View.INVISIBLE);
					getHeader().getLeftBtn1().setText(null);
					this.leftBtn1Callback = null;
					getHeader().getLeftBtn1().setBackgroundDrawable(null);
					mGmuConfig.setStringValue("navigationbar", "left_item", null); // store data.
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getHeader().getLeftBtn1().requestLayout();
	}

	/**
	 * Same rules as setLeftNavItem, applied to right button 2 and stored under
	 * navigationbar.right_item2.
	 */
	public void setRightSecondItem(JSONObject config, final JSCallback callback) {
		if (null == getHeader()) {
			return;
		}
		if (null == config) {
			getHeader().getRightBtn2().setVisibility(View.INVISIBLE);
			getHeader().getRightBtn2().setText(null);
			this.rightBtn2Callback = null;
			getHeader().getRightBtn2().setBackgroundDrawable(null);
		} else {
			try {
				org.json.JSONObject jsonObject = new org.json.JSONObject(config.toJSONString());
				String rightItemIcon = jsonObject.optString("icon");
				String rightItemTitle = jsonObject.optString("title");
				if (!TextUtils.isEmpty(rightItemIcon)) {
					this.rightBtn2Callback = callback;
					getHeader().getRightBtn2().setVisibility(View.VISIBLE);
					try {
						if (!rightItemIcon.startsWith("http://") && !rightItemIcon.startsWith("https://")) {
							InputStream in;
							if (TextUtils.isEmpty(GmuManager.getInstance().getGmuFilePath())) {
								in = this.getActivity().getApplicationContext().getAssets()
										.open(String.format(GmuUtils.constructAssetName("gmu/gmu_icon") + "/%s.png", rightItemIcon));
							} else {
								in = new FileInputStream(GmuManager.getInstance().getGmuFilePath() + "/"
										+ String.format("gmu/gmu_icon/%s.png", rightItemIcon));
							}
							BitmapDrawable drawable = new BitmapDrawable(
									BitmapFactory.decodeStream(in));
							in.close();
							getHeader().getRightBtn2().setBackgroundDrawable(drawable);
						} else {
							/**
							 * 加载bundle文件
							 */
							loadBundleAsync(rightItemIcon, false); // false for right item.

						}
						mGmuConfig.setStringValue("navigationbar", "right_item2", jsonObject);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else if (!TextUtils.isEmpty(rightItemTitle)) {
					this.rightBtn2Callback = callback;
					getHeader().getRightBtn2().setVisibility(View.VISIBLE);
					getHeader().getRightBtn2().setText(rightItemTitle);
					mGmuConfig.setStringValue("navigationbar", "right_item2", jsonObject);
				} else {
					getHeader().getRightBtn2().setVisibility(View.INVISIBLE);
					getHeader().getRightBtn2().setText(null);
					this.rightBtn2Callback = null;
					getHeader().getRightBtn2().setBackgroundDrawable(null);
					mGmuConfig.setStringValue("navigationbar", "right_item2", null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getHeader().getRightBtn2().requestLayout();
	}

	/**
	 * Requires a title or an icon. Left button 1 is used while it is GONE, otherwise left button
	 * 2, replacing that slot's callback and tag. A non-empty positionType shows a badge in slot 2
	 * or 3; otherwise the badge is removed and the tag is set on the button view.
	 */
	public void setLeftNavButton(org.json.JSONObject params, String positionType, String title,
			Bitmap icon, String tag, final JSCallback callback) {
		if (title == null && icon == null) {
			return;
		}
		if (null == getHeader()) {
			return;
		}
		if (getHeader().getLeftBtn1().getVisibility() == View.GONE) {
			this.leftBtn1Callback = callback;
			getHeader().getLeftBtn1().setVisibility(View.VISIBLE);

			leftBtn1Tag = tag;

			if (icon != null) {
				BitmapDrawable sourceBitmap = new BitmapDrawable(icon);
				getHeader().getLeftBtn1().setBackgroundDrawable(sourceBitmap);
				getHeader().getLeftBtn1().setText(null);
			} else if (title != null) {
				getHeader().getLeftBtn1().setText(title);
				getHeader().getLeftBtn1().setBackgroundDrawable(null);
			}
			if (!TextUtils.isEmpty(positionType)) {
				redPointerManager.showRedPointer(params, 2);
				redPointerManager.setRedPointTag(
						ResUtil.getID(getActivity(), "markTag"), 2,
						positionType);
			} else {
				redPointerManager.deleteRedPointer(2);
				getHeader().getLeftBtn1().setTag(tag);
			}
			getHeader().getLeftBtn1().requestLayout();
		} else {
			this.leftBtn2Callback = callback;
			getHeader().getLeftBtn2().setVisibility(View.VISIBLE);

			leftBtn2Tag = tag;

			if (icon != null) {
				BitmapDrawable sourceBitmap = new BitmapDrawable(icon);
				getHeader().getLeftBtn2().setBackgroundDrawable(sourceBitmap);
				getHeader().getLeftBtn2().setText(null);
			} else if (title != null) {
				getHeader().getLeftBtn2().setText(title);
				getHeader().getLeftBtn2().setBackgroundDrawable(null);
			}
			if (!TextUtils.isEmpty(positionType)) {
				redPointerManager.showRedPointer(params, 3);
				redPointerManager.setRedPointTag(
						ResUtil.getID(getActivity(), "markTag"), 3,
						positionType);
			} else {
				redPointerManager.deleteRedPointer(3);
				getHeader().getLeftBtn2().setTag(tag);
			}
			getHeader().getLeftBtn2().requestLayout();
		}
	}

	/**
	 * Clears left button 2 when it is visible; otherwise clears left button 1 only if it carries a
	 * view tag, a callback or a badge mark tag.
	 */
	public void clearLeftNavButton() {
		if (null == getHeader()) {
			return;
		}
		if (getHeader().getLeftBtn2().getVisibility() == View.VISIBLE) {
			getHeader().getLeftBtn2().setVisibility(View.GONE);
			getHeader().getLeftBtn2().setText(null);
			getHeader().getLeftBtn2().setBackgroundDrawable(null);
			this.leftBtn2Callback = null;
			getHeader().getLeftBtn2().requestLayout();
			redPointerManager.deleteRedPointer(3);
		} else {
			String tag = (String) getHeader().getLeftBtn1().getTag();
			final String markTag = badgeViews[2] != null ? (String) badgeViews[2]
					.getTag(ResUtil.getID(getActivity(), "markTag")) : null;
			if (tag != null || leftBtn1Callback != null || markTag != null) {
				getHeader().getLeftBtn1().setVisibility(View.GONE);
				getHeader().getLeftBtn1().setText(null);
				getHeader().getLeftBtn1().setBackgroundDrawable(null);
				this.leftBtn1Callback = null;
				getHeader().getLeftBtn1().requestLayout();
				redPointerManager.deleteRedPointer(2);
			}
		}
	}

	/**
	 * Same slot rule as setLeftNavButton, using right button 1 while it is GONE and badge slots 0
	 * and 1, but without the title-or-icon check.
	 */
	public void setRightNavButton(org.json.JSONObject params, String positionType, String title,
			Bitmap icon, String tag, final JSCallback callback) {
		if (null == getHeader()) {
			return;
		}
		if (getHeader().getRightBtn1().getVisibility() == View.GONE) {
			this.rightBtn1Callback = callback;
			getHeader().getRightBtn1().setVisibility(View.VISIBLE);

			rightBtn1Tag = tag;

			if (icon != null) {
				BitmapDrawable sourceBitmap = new BitmapDrawable(icon);
				getHeader().getRightBtn1().setBackgroundDrawable(sourceBitmap);
				getHeader().getRightBtn1().setText(null);
			} else if (title != null) {
				getHeader().getRightBtn1().setText(title);
				getHeader().getRightBtn1().setBackgroundDrawable(null);
			}
			if (!TextUtils.isEmpty(positionType)) {
				redPointerManager.showRedPointer(params, 0);
				redPointerManager.setRedPointTag(
						ResUtil.getID(getActivity(), "markTag"), 0,
						positionType);
			} else {
				redPointerManager.deleteRedPointer(0);
				getHeader().getRightBtn1().setTag(tag);
			}
			getHeader().getRightBtn1().requestLayout();
		} else {
			this.rightBtn2Callback = callback;
			getHeader().getRightBtn2().setVisibility(View.VISIBLE);

			rightBtn2Tag = tag;

			if (icon != null) {
				BitmapDrawable sourceBitmap = new BitmapDrawable(icon);
				getHeader().getRightBtn2().setBackgroundDrawable(sourceBitmap);
				getHeader().getRightBtn2().setText(null);
			} else if (title != null) {
				getHeader().getRightBtn2().setText(title);
				getHeader().getRightBtn2().setBackgroundDrawable(null);
			}
			if (!TextUtils.isEmpty(positionType)) {
				redPointerManager.showRedPointer(params, 1);
				redPointerManager.setRedPointTag(
						ResUtil.getID(getActivity(), "markTag"), 1,
						positionType);
			} else {
				redPointerManager.deleteRedPointer(1);
				getHeader().getRightBtn2().setTag(tag);
			}
			getHeader().getRightBtn2().requestLayout();
		}
	}

	/**
	 * Clears right button 2 first when visible, otherwise right button 1.
	 */
	public void clearRightNavButton() {
		if (null == getHeader()) {
			return;
		}
		if (getHeader().getRightBtn2().getVisibility() == View.VISIBLE) {
			getHeader().getRightBtn2().setVisibility(View.GONE);
			getHeader().getRightBtn2().setText(null);
			getHeader().getRightBtn2().setBackgroundDrawable(null);
			this.rightBtn2Callback = null;
			getHeader().getRightBtn2().requestLayout();
			redPointerManager.deleteRedPointer(1);
		} else if (getHeader().getRightBtn1().getVisibility() == View.VISIBLE) {
			getHeader().getRightBtn1().setVisibility(View.GONE);
			getHeader().getRightBtn1().setText(null);
			getHeader().getRightBtn1().setBackgroundDrawable(null);
			this.rightBtn1Callback = null;
			getHeader().getRightBtn1().requestLayout();
			redPointerManager.deleteRedPointer(0);
		}
	}

	/**
	 * A path containing "dynamic/replace" starts the dynamic Weex intent. A "_wx_devtool" query
	 * sets the remote debug proxy, reloads the engine and reloads this page. Other http or https
	 * addresses without "_wx_debug" open a new native page, using the current page's _wx_tpl value
	 * when present and the given address otherwise.
	 */
	final void handleSchemeUrl(String url) {
		if (url == null) {
			return;
		}
		if (!TextUtils.isEmpty(url)) {
			Uri uri = Uri.parse(url);
			if (uri.getPath().contains("dynamic/replace")) {
				Intent intent = new Intent("weex.intent.action.dynamic",
						uri);
				intent.addCategory("weex.intent.category.dynamic");
				startActivity(intent);
			} else if (uri.getQueryParameterNames().contains("_wx_devtool")) {
				WXEnvironment.sRemoteDebugProxyUrl = uri
						.getQueryParameter("_wx_devtool");
				WXEnvironment.sDebugServerConnectable = true;
				WXSDKEngine.reload(WXEnvironment.getApplication(), false);
				Toast.makeText(getActivity(), "devtool", Toast.LENGTH_SHORT)
						.show();
				if (pageUri != null) {
					if (TextUtils.equals(pageUri.getScheme(), "http")
							|| TextUtils.equals(pageUri.getScheme(), "https")) {
						loadBundle(pageUri.toString());
					} else {
						createWeexInstance(true);
					}
				}
			} else if (!url.contains("_wx_debug")
					&& (TextUtils.equals("http", uri.getScheme())
					|| TextUtils.equals("https", uri.getScheme()))) {

				String wx_tpl = pageUri.getQueryParameter("_wx_tpl");
				String targetPageUri = TextUtils.isEmpty(wx_tpl) ? uri
						.toString() : wx_tpl;

				Toast.makeText(getActivity(), url, Toast.LENGTH_SHORT).show();

				GmuManager.getInstance().openGmu(getActivity(),
						"gmu://jsnative?startPage=" + Uri.encode(targetPageUri));
			}
		}
	}

	/**
	 * Loads the scanning plugin by class name through reflection, sets the callback, then starts a
	 * scan with empty options. Success codes are reported as "onScanStart"; failures other than a
	 * cancel are reported as "onScannerError".
	 */
	public void startScan() {
		Class lightJSAPIClass = ClassManager.getClass("com.wellebex.scanninggmu.JSAPI.LightJSAPI");
		Object lightJSAPI = ClassManager.newInstance(lightJSAPIClass);
		ClassManager.invoke(lightJSAPI, "setPluginCallback", new Object[] { new IPluginCallback() {

			@Override
			public void onSuccessed(org.json.JSONObject result) {
				String resultCode = result.optString(GmuConfig.KEY_CALLBACK_RESULT_CODE);
				String resultMessage = result.optString(GmuConfig.KEY_CALLBACK_RESULT_MESSAGE);
				if (GmuConfig.JSAPI_SUCCESS_CODE.equals(resultCode)) {
					// notify weex scan result.
					JSONObject data = new JSONObject();
					data.put(GmuConfig.KEY_CALLBACK_RESULT_CODE, resultCode);
					data.put(GmuConfig.KEY_CALLBACK_RESULT_MESSAGE, resultMessage);
					weexInstance.fireGlobalEventCallback("onScanStart", data);
				}
			}

			@Override
			public void onFailed(org.json.JSONObject result) {
				String resultCode = result.optString(GmuConfig.KEY_CALLBACK_RESULT_CODE);
				String resultMessage = result.optString(GmuConfig.KEY_CALLBACK_RESULT_MESSAGE);
				if (!GmuConfig.JSAPI_CANCEL_CODE.equals(resultCode)) {
					// notify weex scan result.
					JSONObject data = new JSONObject();
					data.put(GmuConfig.KEY_CALLBACK_RESULT_CODE, resultCode);
					data.put(GmuConfig.KEY_CALLBACK_RESULT_MESSAGE, resultMessage);
					weexInstance.fireGlobalEventCallback("onScannerError", data);
				}
			}
			} }, new Class[] { IPluginCallback.class });
		ClassManager.invoke(lightJSAPI, "scan", new Object[] { new org.json.JSONObject() },
				new Class[] { org.json.JSONObject.class });
	}

	/**
	 * Renders a Weex bundle from an http address into a bitmap for a nav button: on a new thread
	 * it creates a throwaway instance and downloads the bundle, which renders under "WEEX_ITEM".
	 * An empty body or a failed download leaves the button unchanged.
	 */
	public void loadBundleAsync(final String uri, final boolean left) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final WXSDKInstance itemInstance = new WXSDKInstance(
						CommonJsNativeFragment.this.getActivity());
				final RenderContainer itemRenderContainer = new RenderContainer(
						CommonJsNativeFragment.this.getActivity());
				itemRenderContainer.setBackgroundColor(Color.TRANSPARENT);

				itemInstance.setRenderContainer(itemRenderContainer);

				itemInstance.registerRenderListener(new IWXRenderListener() {
					@Override
					public void onViewCreated(WXSDKInstance instance,
											  View view) {
						// set view.
						view.measure(0, 0);
						view.getBackground().setAlpha(0);
						view.layout(0, 0, view.getMeasuredWidth(),
								view.getMeasuredHeight());
						Bitmap bitmap = Bitmap.createBitmap(
								view.getMeasuredWidth(),
								view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						view.draw(canvas);
						// 使用完destory
						instance.destroy();
						// left selects left button 1; otherwise right button 2 receives the
						// bitmap.
						if (left) {
							if (null == getHeader()) {
								return;
							}
							getHeader().getLeftBtn1().setVisibility(View.VISIBLE);
							if (null != bitmap) {
								BitmapDrawable sourceBitmap = new BitmapDrawable(
										bitmap);
								getHeader().getLeftBtn1().setBackgroundDrawable(sourceBitmap);
							}
						} else {
							if (null == getHeader()) {
								return;
							}
							getHeader().getRightBtn2().setVisibility(View.VISIBLE);
							if (null != bitmap) {
								BitmapDrawable sourceBitmap = new BitmapDrawable(
										bitmap);
								getHeader().getRightBtn2().setBackgroundDrawable(sourceBitmap);
							}
						}
					}

					@Override
					public void onRenderSuccess(WXSDKInstance instance, int width,
												int height) {

					}

					@Override
					public void onRefreshSuccess(WXSDKInstance instance, int width,
												 int height) {

					}

					@Override
					public void onException(WXSDKInstance instance, String errCode,
											String msg) {

					}
				});

				WXHttpTask httpTask = new WXHttpTask();
				httpTask.url = uri; // 加载icon的地址
				httpTask.listener = new WXRequestListener() {
					@Override
					public void onSuccess(WXHttpTask task) {
						if (task.response.body != null
								&& task.response.body.length != 0) {
							itemInstance
									.render("WEEX_ITEM",
											new String(task.response.body), null,
											null, WXRenderStrategy.APPEND_ASYNC);
						}
					}

					@Override
					public void onFailure(WXHttpTask task) {
					}
				};
				WXHttpManager.getInstance().submit(httpTask);

			}
		});
		thread.start();
	}

	protected void registerAppStateListenerIfNeeded() {
	}

	/**
	 * Ignores the built-in default address; http and https pages are downloaded again and other
	 * schemes re-render with a fresh instance.
	 */
	public void reloadPage() {
		if (pageUri != null) {
			if ("http://h5.m.taobao.com?_wx_tpl=http://g.tbcdn.cn/weex/weex-tc/0.1.2/build/TC__Home.js"
					.equals(pageUri.toString())) {
				return;
			}
			if (TextUtils.equals(pageUri.getScheme(), "http")
					|| TextUtils.equals(pageUri.getScheme(), "https")) {
				loadBundle(pageUri.toString());
			} else {
				createWeexInstance(true);
			}
		}
	}

	@Override
	public void refreshPage() {
		reloadPage();
	}

	/**
	 * Reads disableBack / disableSwipeGestureBack flags from the query of the start page.
	 */
	private void parseSwipeBackParams(String url) {
		// Scans the text after the first '?', or the whole address when there is none, since
		// indexOf then gives -1 and the start becomes 0. Each word=word pair is checked:
		// "p.js?disableBack=TRUE&x=1" sets disableBack, while a value containing other characters,
		// such as "true-1", does not match.
		int questionIndex = url.indexOf("?");
		int length = url.length();
		int queryStart = questionIndex + 1;
		if (length > queryStart) {
			String query = url.substring(queryStart);
			Matcher matcher = Pattern.compile("\\w+=\\w+").matcher(query);
			if (matcher != null) {
				while (matcher.find()) {
					String pair = matcher.group(0);
					if (!TextUtils.isEmpty(pair)) {
						String[] keyValue = pair.split("=");
						if (keyValue != null && keyValue.length > 1 && !TextUtils.isEmpty(keyValue[1])
								&& keyValue[1].equalsIgnoreCase("true")
								&& (keyValue[0].equals("disableBack")
								|| keyValue[0].equals("disableSwipeGestureBack"))) {
							disableBack = true;
						}
					}
				}
			}
		}
	}

}
