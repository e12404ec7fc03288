/*
 * Hosts a mini app as a tabbed screen, with a custom navigation bar, floating menu and close
 * controls, and a full-screen loading overlay that covers everything until the first tab opens.
 * onInitPage reads the start page and either loads the JS bridge and manifest at once or waits for
 * an offline-pack broadcast. loadManifest reads the manifest from a URL or from storage, and
 * parseManifest turns its tab list into tabConfigs, tabCount and one button per tab. Checking a
 * tab runs beforeTabChange, which opens the tab page in the content area, dismisses the loading
 * overlay and refreshes tab icons; any failure shows an error WebView whose page can request a
 * reload. Receivers registered in onInitPage are released by loadManifest, finish or onDestroy,
 * and onDestroy repeats finish's cleanup only when finish did not run.
 */
package com.wellebex.miniapp;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.utils.GMUAnimationUtil;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.FragmentGroup;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.TabBarButton;
import com.wellebex.gmubase.widget.TabBarGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own tab-bar listener, so every tab selection in the footer goes through
 * beforeTabChange, and serves as the mini app page and splash page for helper classes that are
 * given this activity.
 */
public class LMASplashActivity extends PageBaseActivity implements FragmentGroup.ITabBarCallback,
		ILMAPage, ILMASplashPage {
	/**
	 * onActivityResult looks up the fragment with this tag and hands it each activity result
	 * before the base class handles it.
	 */
	public final static String FRAGMENT_ON_ACTIVITY_RESULT_TAG = "fragmentOnActivityResultTag";
	private static FragmentGroup.ITabBarCallback tabBarCallback;
	private LMANavBarLayout navigationBar;
	private TextView titleView;
	private ImageView backButton;
	private RelativeLayout leftNavContainer;
	private RelativeLayout rightNavContainer;
	/**
	 * Holds one JSON object per manifest tab, with its index matching the tab button's child index
	 * in the tab bar; parseManifest adds normalized "page", "icon" and "iconSelected" keys that
	 * the tab-switching and icon code read.
	 */
	JSONObject[] tabConfigs = null;
	private Object[] tabPages = null;
	private String pendingPath = null;
	/**
	 * Number of tabs built by parseManifest, at least one once a manifest has parsed; while it is
	 * zero, every loop over tabs does nothing.
	 */
	int tabCount = 0;
	/**
	 * Both tab text colours are replaced by parseManifest from the manifest's "color" and
	 * "selectedColor", or from its fallbacks.
	 */
	private int selectedTabColor = 0xff838383;
	private int normalTabColor = 0xffe81f1f;
	/**
	 * Created while the activity is being constructed, so delayed tasks such as overlay removal
	 * and tab re-enabling run on that thread's looper.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Index of a tab whose opening was intercepted (openGmu returned -12), kept until a
	 * login-success message refreshes it; -1 means nothing is pending.
	 */
	private int pendingTabIndex = -1;
	TabBarGroup tabBarGroup;
	/**
	 * When set to "custom", rotating back to portrait turns immersive mode back on.
	 */
	private String navBarStyle = "default";
	
	LMANavBarContorlView navBarControlView;
	
	/**
	 * Set by applyPageOrientation for the first tab and never cleared here; when true, dismissal
	 * of the loading overlay is delayed after the first page opens.
	 */
	private boolean landscapeMode = false;
	
	/**
	 * Replaced with a new receiver on each successful tab change and unregistered by
	 * unregisterTabBarReceiver in onDestroy.
	 */
	public BroadcastReceiver tabBarClickReceiver;
	ILMAJSBridge jsBridge;
	/**
	 * Read from the "lma_key" intent extra; keys the JS bridge, the manifest config, the page
	 * manager and the mini app info map.
	 */
	String miniAppKey = null;
	/**
	 * Host prefix of the start page before ".vhost.light.com"; when set, manifest loading waits
	 * for the offline-pack update broadcast.
	 */
	String offlineWidgetId = null;
	
	/**
	 * True when no bridge was already held for this mini app key at launch.
	 */
	private boolean notCached = true;
	/**
	 * Ensures that bridge registration and the first manifest load run only once, even if
	 * onInitPage runs again.
	 */
	private boolean firstPageInit = true;

	/**
	 * Full-screen overlay shown until the first tab page opens; null checks elsewhere treat a null
	 * value as already dismissed.
	 */
	LMALoadingView loadingView;
	LMAErrorView errorView;
	
	/**
	 * Created lazily by showMenu, or supplied through setCustomMenuView.
	 */
	ILMAMenuView menuView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing zero for both resources turns off the window's entry transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onSetContentView(Context context, ViewGroup contentPanel) {
        // Puts the mini app tab bar layout into the footer; getTabBarGroup later finds the tab bar
        // there by id.
        View.inflate(this,
                R.layout.hlma_miniapp_bottom,
                mLayout.getFooter());
		
		// The custom navigation bar replaces the base header, and its back button stays hidden
		// until onInitPage finds more than one page.
		navigationBar = new LMANavBarLayout(context);
		titleView = navigationBar.getTitleView();
		backButton = navigationBar.getBackButton();
		backButton.setVisibility(View.GONE);
		getBaseLayout().getHeader().setVisibility(View.GONE);
		getBaseLayout().setCustomHeader(navigationBar);
		
        navBarControlView = new LMANavBarContorlView(context);
        leftNavContainer = navBarControlView.getMenuButton();
        rightNavContainer = navBarControlView.getCloseButton();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	Resources r = getResources();
    	float dpX = 0;
    	// Places the menu and close controls 12 dp below the status bar; with density 3.0 and a 72
    	// px status bar, the top margin is 36 + 72 = 108 px.
    	float dpY = r.getDisplayMetrics().density * 12;
    	layoutParams.setMargins(0, getBaseLayout().getStatusBarHeight() + (int)dpY, (int)dpX, 0);
        
    	setImmersiveMode(false);
    	// A light status bar with dark text needs API 23, so the white and black colours are
    	// applied only from that version on.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		setStausBarColor(Color.WHITE);
    		setStausBarTextColor(0xff000000);
    	}
    	
		// Added before the control view, so the menu and close buttons stay tappable above the
		// loading overlay.
		loadingView = new LMALoadingView(this);
		RelativeLayout.LayoutParams loadingViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		getBaseLayout().addView(loadingView, loadingViewLayoutParams);
		
		// 要放在最上层显示
		getBaseLayout().addView(navBarControlView, layoutParams);
	}

	/**
	 * Reads the launch extras: the mini app key, and whether a bridge for that key already exists,
	 * which sets notCached. With no extras, miniAppKey stays null and XUI mode is not entered.
	 */
	@Override
	protected void setTitleButtonClickListener() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			miniAppKey = bundle.getString("lma_key");
			if (LMAJSCoreManager.getInstance().getBridge(miniAppKey) != null) {
				notCached = false;
			} else {
				notCached = true;
			}
			
			//Important! 一旦进入 miniapp，标记使用 XUI 模式
			HybridCore.getInstance().enterXUIMode(miniAppKey);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Marks every redelivered intent with "isFromNotifacation" = true before the base class
		// sees it; missing extras are replaced by an empty bundle so the flag can still be added.
		Bundle bundle = intent.getExtras();
		if(bundle == null){
			bundle = new Bundle();
		}
		bundle.putBoolean("isFromNotifacation", true);
		intent.putExtras(bundle);
		super.onNewIntent(intent);
	}
	
	//XUI 不需要触发 pageIn/pageOut 了
	@Override
	public void pageIn() {
	}
	
	@Override
	public void pageOut() {
		// Plays the hold/exit animation pair when this page leaves.
		overridePendingTransition(R.anim.hlma_miniapp_hold,R.anim.hlma_miniapp_exit);
	}

	/**
	 * Reacts only to OFFLINE_PACK_UPDATE. A non-zero int extra keyed by the widget host (for
	 * widget "demo", the key "demo.vhost.light.com") means the pack is ready, so the bridge is
	 * reloaded and the manifest loaded; zero or a missing extra leaves the screen waiting.
	 */
	public class MyOfflineBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if("OFFLINE_PACK_UPDATE".equals(intent.getAction())){
				int index_1 = intent.getIntExtra(offlineWidgetId+".vhost.light.com", 0);
				if(index_1 !=0){
					jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
					Bundle bundle = getIntent().getExtras();
					loadManifest(bundle);
				}
			}
		}
	}
	/**
	 * loadManifest unregisters and nulls this receiver, so the manifest is loaded from the
	 * broadcast path at most once.
	 */
	public MyOfflineBroadcastReceiver offlineReceiver = new MyOfflineBroadcastReceiver();

	@Override
	protected void onInitPage() {
		// The spinner starts before any loading work, so the user sees progress while the bridge
		// and manifest load.
		loadingView.startLoading();
		
		tabBarGroup = getTabBarGroup();
		tabBarGroup.setOnCheckedChangeListener(this);

		IntentFilter filter = new IntentFilter();  
		filter.addAction("OFFLINE_PACK_UPDATE");
		filter.addAction("debugRefresh");
		LocalBroadcastManager.getInstance(this).registerReceiver(offlineReceiver, filter);

		IntentFilter reloadfilter = new IntentFilter();
		reloadfilter.addAction("RELOAD_MINIAPP");
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(reloadReceiver, reloadfilter);
		
		// The start page from the input parameters overwrites the mini app's recorded url; for
		// "demo.vhost.light.com/index.html" the marker is found at index 4, so offlineWidgetId
		// becomes "demo" and is stored on the same info entry.
		if(mInputParam != null){
			String startPage = mInputParam.optString("startPage");
			((HybridCore.MiniAppInfo) HybridCore.getInstance().getMiniAppList().get(miniAppKey)).url = startPage;
			int index = startPage.indexOf(".vhost.light.com");
			if(index > -1){
				offlineWidgetId = startPage.substring(0, index);
				((HybridCore.MiniAppInfo) HybridCore.getInstance().getMiniAppList().get(miniAppKey)).offlineWidgetId = offlineWidgetId;
			}
		}
		
		leftNavContainer.setOnClickListener(new LMASplashMenuClickListener(this));
		rightNavContainer.setOnClickListener(new LMASplashCloseClickListener(this));
		// The back button is shown only when the page manager holds more than one page, meaning
		// something lies beneath this activity.
		if(HybridCore.getInstance().getPageManager().getPageCount() > 1){
			backButton.setVisibility(View.VISIBLE);
		}else{
			backButton.setVisibility(View.GONE);
		}
		
		if (firstPageInit) {
			LMAJSCoreManager.getInstance().registerBind(getClass().getSimpleName(), new LMASplashServiceBindListener(this));
			
			// Without an offline widget id the bridge and manifest load right away; otherwise
			// loading waits for offlineReceiver after a pack sync has been requested.
			if(TextUtils.isEmpty(offlineWidgetId)){
				jsBridge = LMAJSCoreManager.getInstance().loadBridge(miniAppKey);
				loadManifest(getIntent().getExtras());
				
			}else{
				//splash activtiy 主动触发一次离线包更新管理检查
				if (GmuManager.getInstance().getOfflineUpdateManager() != null && !offlineWidgetId.contains("/") && !offlineWidgetId.contains("#")) {
					GmuManager.getInstance().getOfflineUpdateManager().syncPackUpdate(this, offlineWidgetId + ".vhost.light.com");
				}
			}
			firstPageInit = false;
		}
	}

    void loadManifest(Bundle bundle) {
    	if (offlineReceiver != null) {
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
    		offlineReceiver = null;
    	}
    	
		String url = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
		if (url.startsWith("http://") || url.startsWith("https://")) {
			String manifest_json_url = url + "manifest.json";
			if(!url.endsWith("/"))
				manifest_json_url = url + "/manifest.json";
			LMAJSCoreManager.getInstance().fetchText(manifest_json_url, new LMASplashManifestCallback(this));
		} else {
			// The file content goes straight to parseManifest; text that is not valid JSON throws
			// inside its try block and ends in the error view.
			String manifestStr = GmuUtils.readFileFromStorage(HybridCore.getInstance().getContext(), url + "/manifest.json");
			parseManifest(manifestStr);
		}
    }
    
    /**
     * Destroying the WebView frees its native resources; the null check and the reset make
     * repeated calls harmless.
     */
    final void removeErrorView() {
    	if (errorView != null) {
    		getBaseLayout().removeView(errorView);
    		errorView.getWebView().clearHistory();
    		errorView.getWebView().destroy();
    		errorView = null;
    	}
    }
    
    /**
     * Exposed to the error page's script as "callnativemethod". Interface methods are called from
     * a WebView background thread, so the reload task is posted to the main looper before touching
     * views.
     */
    class ReloadMiniappInterface {
    	final LMASplashActivity owner = LMASplashActivity.this;
    	
    	@JavascriptInterface
    	public void reloadCurrentPage() {
    		Handler handler = new Handler(Looper.getMainLooper());
    		handler.post(new LMASplashReloadTask(this));
    	}
    }
    
	/**
	 * Replaces any current error view. A local miniapperror.html is used when present; otherwise a
	 * built-in page with a reload button is used.
	 */
	final void showErrorView() {
    	removeErrorView();
    	errorView = new LMAErrorView(this);
    	
    	WebView errorWebView = errorView.getWebView();
    	errorWebView.addJavascriptInterface(new ReloadMiniappInterface(), "callnativemethod");
    	File htmlstr_file = new File(AppConfig.QII_LOCAL_PATH + "miniapperror.html");
    	String htmlstr = null;
    	if(htmlstr_file.exists())
    		htmlstr = GmuUtils.getString(AppConfig.QII_LOCAL_PATH+"miniapperror.html");
    	else
    		htmlstr = "<!DOCTYPE html><html lang=\"en\"><head>"
    				+ "    <meta charset=\"UTF-8\">"
    				+ "    <meta name=\"viewport\" content=\"user-scalable=no\">"
    				+ "    <title>error</title>"
    				+ "    <style type=\"text/css\">"
    				+ "        * {"
    				+ "            margin: 0;"
    				+ "            padding: 0;"
    				+ "            text-align: center;"
    				+ "        }"
    				+ "        "
    				+ "        .error-image {"
    				+ "            width: 40.6%;"
    				+ "            margin-top: 45%;"
    				+ "        }"
    				+ "        "
    				+ "        .error-title {"
    				+ "            font-family: PingFangSC-Medium;"
    				+ "            color: #000000;"
    				+ "            font-size: 3.75em;"
    				+ "            letter-spacing: 0.79px;"
    				+ "            margin-top: 5%;"
    				+ "        }"
    				+ "        "
    				+ "        .error-message {"
    				+ "            font-family: PingFangSC-Regular;"
    				+ "            color: #999999;"
    				+ "            font-size: 2.75em;"
    				+ "            letter-spacing: 0;"
    				+ "            margin-top: 5%;"
    				+ "        }"
    				+ "        "
    				+ "        .reload-button {"
    				+ "            width: 35.6%;"
    				+ "            color: #ffffff;"
    				+ "            font-size: 2.75em;"
    				+ "            margin-top: 8%;"
    				+ "            margin-bottom: 8%;"
    				+ "            padding: 25px 0;"
    				+ "            border-radius: 60px;"
    				+ "            background-color: #3880ff;"
    				+ "        }"
    				+ "    </style>"
    				+ "</head>"
    				+ "<body>"
    				+ "    <img class=\"error-image\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAVgAAAD+CAYAAAB/Xh0HAAAAAXNSR0IArs4c6QAAPztJREFUeAHtfQl4XFd177kz2ldb+2LLkrzvduIktpMAWUkpDRBaUmihZSmlpeVr6UJfy+v2pe8B3d5rga8pvJJCoAQetCwvQOzEZPGSxMSWHSd2bGvxIlmbJUuypJFm5r7f78p3dOdqZjSr5s7M/3zf6J577rln+d3Rb879n/+ilCRBQBAQBASBlCCgpaRVaVQQEARyHgFd110AgR8NaTYcIKiXzzrhrqerHGOeSbRvx00q0QnJ/YKAIJA+BEiqnb0DPusINE1db2+qL7OWWfOdvf3ndV21W8uckHcXuJpaa2v7EhkLf10kCQKCgCCQFASw6vMvaEg3VrELinOhQAg2F56yzFEQSCMC+pyYII0jSF/XeenrWnoWBASBbESAq1iKCoyjUlzRhpW/zs2fsk49YXlnsrHEHPDbIEkQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUFAEBAEBAFBQBAQBAQBQUAQEAQEAUHAiQhkXcgYJ4IcaUyd/RP1yj/1q2Hr6Fp/e1PN42Gv37iwaDuLNZDM61GM2VHjTdbco5h3uK7C4pFAm+H6kvKlQyAb/cEuHXpJ6Mntm1qBkC5/F7apuVAcixLsou2E7SAFF6IYs6PGmywIoph3uK7C4pFAm+H6kvKlQ0AiGiwd1tKTICAI5BgCQrA59sBluoKAILB0CIiIYOmwDtmTu9DV7/P4/z7kRRRqSrsU7pq1fLF2rHVTnY9mzE4ab7LwiGbe4foKh0cibYbrS8oFAUFAEBAEBIGMR+D/A9f9vz+rifYOAAAAAElFTkSuQmCC\"/>"
    				+ "    <p class=\"error-title\">数据加载失败</p>"
    				+ "    <p class=\"error-message\">网络或服务器加载超时</p>"
    				+ "    <button class=\"reload-button\" onclick=\"ref()\">重新加载</button>"
    				+ "    <script type=\"text/javascript\">"
    				+ "        function ref() {"
    				+ "            LightJSBridge.reloadCurrentPage()"
    				+ "        }"
    				+ "    </script>"
    				+ "</body></html>";
		// Inserts the bridge script just before the last "</html>", so the page's
		// LightJSBridge.reloadCurrentPage calls callnativemethod; for "<html>x</html>" the tag is
		// at index 7, giving "<html>x" + script + "</html>".
		if (htmlstr != null && htmlstr.length() > 0) {
			int length = htmlstr.length();
			int endlen = htmlstr.lastIndexOf("</html>");
			htmlstr = htmlstr.substring(0,endlen)+
				"<script>(function(){var url=window.location.href;if(window.LightJSBridge){console.log(\"hsbridge,has loaded hsbridge.js!\"+url);return}else{console.log(\"hsbridge,first load hsbridge.js!\"+url)}window.LightJSBridge={call:call,callbackFromNative:callbackFromNative,pageShouldBack:pageShouldBack,setPulldownRefreshBGColor:setPulldownRefreshBGColor,switchPulldownRefresh:switchPulldownRefresh,reloadCurrentPage:reloadCurrentPage};var callbacks={};var uniqueId=1;function call(action,param,callback){var callbackId=\"hsbcb_\"+(uniqueId++);callbacks[callbackId]=callback;hsbridge.exec(url,action,callbackId,JSON.stringify(param))}function callbackFromNative(callbackid,result){if(callbackid){var callback=callbacks[callbackid];if(!callback){return}callback(result)}}function pageShouldBack(){return\"true\"}function setPulldownRefreshBGColor(color){try{window.callnativemethod.setPulldownRefreshBGColor(color)}catch(e){console.log(e)}}function switchPulldownRefresh(on){try{window.callnativemethod.enablePulldownRefresh(on)}catch(e){console.log(e)}}function reloadCurrentPage(){try{window.callnativemethod.reloadCurrentPage()}catch(e){console.log(e)}}function sendDeviceReadyEvent(){var event=document.createEvent(\"Events\");event.initEvent(\"deviceready\",false,false);document.dispatchEvent(event)}sendDeviceReadyEvent()})();</script>"
				+htmlstr.substring(endlen,length);
		}
		if(htmlstr_file.exists())
			errorWebView.loadDataWithBaseURL("file://"+AppConfig.QII_LOCAL_PATH+"lightweberror.html", htmlstr, "text/html", "UTF-8", null);
		else
			errorWebView.loadDataWithBaseURL(null, htmlstr, "text/html", "UTF-8", null);
		
		// loadingView 尚未移除，则等待其移除动画执行完毕后再移除之
		if (loadingView != null) {
			// While the overlay is still attached, its exit animation starts and the error view
			// goes beneath the last two children, the overlay and the control view; with 5
			// children it is inserted at index 3.
			playExitAnimation();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			getBaseLayout().addView(errorView, (getBaseLayout().getChildCount()-2)>0?(getBaseLayout().getChildCount()-2):(getBaseLayout().getChildCount()-1), lp);
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// Without the overlay, the error view is inserted below the last child so the menu and
			// close controls stay on top.
			getBaseLayout().addView(errorView, (getBaseLayout().getChildCount()-1)>0?(getBaseLayout().getChildCount()-1):0, lp);
		}
	}
	
	/**
	 * Builds the tab bar from the manifest's "config.tabBar": colours with fallbacks, then one
	 * button per list entry. Remote mini apps download the icons before a tab is selected; local
	 * ones select tab 0 directly. Any exception, including invalid JSON, shows the error view.
	 */
	void parseManifest(String manifestStr) {
		String url = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
		try {
			JSONObject root = new JSONObject(manifestStr);
			JSONObject tabBarConfig = null;
			JSONObject config = root.optJSONObject("config");
			// The whole config is stored under the mini app key so other mini app code can read it
			// later.
			if (config != null) {
				tabBarConfig = config.optJSONObject("tabBar");
				
				//for mini program configs
				LMAManifestConfig.setConfig(miniAppKey, config);
			}
			if (tabBarConfig == null) {
				tabBarConfig = new JSONObject();
			}
			// A colour that is empty or lacks a leading '#', such as "red", is replaced with the
			// default before parsing; a malformed hex string still throws and falls back in the
			// catch.
			String color = tabBarConfig.optString("color", "#000000");
			if (TextUtils.isEmpty(color) || color.charAt(0) != '#') {
				color = "#000000";
			}
			try {
				normalTabColor = Color.parseColor(color);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				normalTabColor = 0xff000000;
			}
			
			String selectColor = tabBarConfig.optString("selectedColor", "#3880ff");
			if (TextUtils.isEmpty(selectColor) || selectColor.charAt(0) != '#') {
				selectColor = "#3880ff";
			}
			try {
				selectedTabColor = Color.parseColor(selectColor);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				selectedTabColor = 0xff3880ff;
			}
			
			String backgroundColor = tabBarConfig.optString("backgroundColor", "#ffffff");
			if (TextUtils.isEmpty(backgroundColor) || backgroundColor.charAt(0) != '#') {
				backgroundColor = "#ffffff";
			}
			try {
				int color_code = Color.parseColor(backgroundColor);
				tabBarGroup.setBackgroundColor(color_code);
			} catch (Exception e) {
				LogUtils.e("LMAGMU", e.getMessage());
				tabBarGroup.setBackgroundColor(0xffffffff);
			}
			
			JSONArray list = tabBarConfig.optJSONArray("list");
			// A missing or empty list becomes a single "/index" tab, so at least one tab always
			// exists.
			if (list == null || list.length() == 0) {
				list = new JSONArray();
				JSONObject tab = new JSONObject();
				tab.put("pagePath", "/index");
				list.put(tab);
			}
			
			// With a single tab there is nothing to switch, so the footer is hidden.
			if (list.length() == 1) {
				mLayout.getFooter().setVisibility(View.GONE);
			}
			tabCount = list.length();
			int windowWidth = getResources().getDisplayMetrics().widthPixels;
			// Integer division gives each button an equal share; for 1080 px and 4 tabs, each is
			// 270 px wide.
			int tabWidth = windowWidth/tabCount;
			tabConfigs = new JSONObject[tabCount];
			tabPages = new Object[tabCount];
			ArrayList<String> icons = new ArrayList<>();
			for (int loop = 0; loop < tabCount; loop++) {
				tabPages[loop] = null;
				JSONObject tabConfig = list.optJSONObject(loop);
				// A non-object list entry aborts the build with the error view; buttons already
				// added stay in the bar.
				if (tabConfig == null) {
					showErrorView();
					return;
				}
				// A blank pagePath defaults to "/index"; the "page", "icon" and "iconSelected"
				// keys are what the tab-switching and icon code read later.
				String page = JOSNUtil.optString(tabConfig, "pagePath").trim();
				if (TextUtils.isEmpty(page)) {
					page = "/index";
				}
				tabConfig.put("page", page);
				tabConfig.put("icon", tabConfig.optString("iconPath"));
				tabConfig.put("iconSelected", tabConfig.optString("selectedIconPath"));
				
				tabConfigs[loop] = tabConfig;
				
				// For remote mini apps, one leading '.' and then one leading '/' are stripped, so
				// "./img/a.png" becomes "img/a.png", and the relative paths are collected for
				// download.
				if(!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))){
					String icon = tabConfig.optString("icon");
					String iconSelected = tabConfig.optString("iconSelected");
					if(!TextUtils.isEmpty(icon)){
						if(icon.startsWith(".")){
							icon = icon.substring(1);
						}
						if(icon.startsWith("/")){
							icon = icon.substring(1);
						}
						icons.add(icon);
						tabConfigs[loop].put("icon", icon);
					}
					if(!TextUtils.isEmpty(iconSelected)){
						if(iconSelected.startsWith(".")){
							iconSelected = iconSelected.substring(1);
						}
						if(iconSelected.startsWith("/")){
							iconSelected = iconSelected.substring(1);
						}
						icons.add(iconSelected);
						tabConfigs[loop].put("iconSelected", iconSelected);
					}
				}
				
				tabConfigs[loop].put("bundle_key_need_cache", true);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.weight = 1;
				TabBarButton tabButton = new TabBarButton(this);
				tabButton.setText(tabConfig.optString("text"));
				// The first tab starts in the selected colour because it is the one opened first.
				if (loop == 0) {
					tabButton.setTextColor(selectedTabColor);
				} else {
					tabButton.setTextColor(normalTabColor);
				}
				tabButton.setId(ResUtil.generateId());
				tabButton.setWidth(tabWidth);
				tabButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);		// 字号设置为 12
				tabButton.setEllipsize(TextUtils.TruncateAt.END);
				tabButton.setGravity(Gravity.CENTER);
				tabButton.setBackgroundColor(Color.TRANSPARENT);
				tabButton.setPadding(0, 0, 0, 0);
				tabButton.setSingleLine(true);
				ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				tabButton.setLayoutParams(lp2);
				getTabBarGroup().addView(tabButton, lp);
				
				// A button animation is set only when both "type" and "transform" are present.
				if (!TextUtils.isEmpty(tabConfig.optString("type")) && !TextUtils.isEmpty(tabConfig.optString("transform"))) {
					getTabBarGroup().setButtonAnimation(loop, GMUAnimationUtil.parse(tabConfig.optString("transform")));
				}
				
				if(loop == 0)
				{
					// Orientation is decided from the first tab's page, the one shown at launch.
					applyPageOrientation(config, page);
				}
			}
			if(!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))){
				LMAJSCoreManager.getInstance().downloadIcons(icons, url, new LMASplashIconsCallback(this));
			}else {
				tabBarGroup.setChecked(0);
			}
		} catch (Exception e) {
            e.printStackTrace();
			showErrorView();
		}
	}
	
	/**
	 * Uses the window-level "pageOrientation" as the default, overridden by the page's own entry
	 * when it is "landscape", "portrait" or "auto". Only "landscape", or "auto" on a screen wider
	 * than tall, sets landscapeMode; nothing here clears it.
	 */
	private void applyPageOrientation(JSONObject config, String page)
	{
		String pageOrientation = "portrait";

		if (config != null) {
			JSONObject windowCfg = config.optJSONObject("window");

			if(windowCfg != null && windowCfg.has("pageOrientation"))
				pageOrientation = windowCfg.optString("pageOrientation");

			JSONObject pagesCfg = config.optJSONObject("pages");
			if(pagesCfg != null && pagesCfg.has(page))
			{
				JSONObject myPageCfg = pagesCfg.optJSONObject(page);
				if(myPageCfg != null && myPageCfg.has("pageOrientation"))
				{
					String myPageOrientation = myPageCfg.optString("pageOrientation", "");
					if("landscape".equals(myPageOrientation) || "portrait".equals(myPageOrientation) || "auto".equals(myPageOrientation))
						pageOrientation = myPageOrientation;
				}
			}
		}
		if("landscape".equals(pageOrientation))
			landscapeMode = true;
		else if("auto".equals(pageOrientation))
		{
			// For "auto", the current display decides: a 2340x1080 screen is wider than tall, so
			// it counts as landscape.
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			if (screenHeight < screenWidth)
				landscapeMode = true;
		}
	}

	/**
	 * After a successful login, the tab whose opening was intercepted gets its icons refreshed
	 * once, and the pending index is cleared.
	 */
	@Override
	public Object onMessage(String action, Object param) {
		if("onLoginSuccess".equalsIgnoreCase(action)) {
			if (pendingTabIndex >= 0) {
				refreshTabBar(pendingTabIndex);
				pendingTabIndex = -1;
			}
		}
		return null;
	}

	/**
	 * Does nothing once the overlay is gone. Otherwise it stops the spinner, scales the logo to
	 * 1.5x around its centre and fades the overlay over 500 ms, then posts the remover after the
	 * same 500 ms so removal follows the animation.
	 */
	final void playExitAnimation() {
		if (loadingView == null) {
			return;
		}
		loadingView.stopLoading();
		//放大动画
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillAfter(true);
        
        int[] location = new int[2];
        loadingView.getLoadingContainer().getLocationOnScreen(location);
        Animation scaleAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f,
        		Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setFillAfter(true);
        
        Animation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(500);
        
        float density = getResources().getDisplayMetrics().density;
        Animation translateAnimation = new TranslateAnimation(0, 0, 0, -250 * density);
        translateAnimation.setDuration(500);
        translateAnimation.setFillAfter(true);
        
        animationSet.addAnimation(alphaAnimation);
        loadingView.getLogoView().startAnimation(scaleAnimation);
        loadingView.startAnimation(animationSet);
        
        uiHandler.postDelayed(new LMASplashLoadingViewRemover(this), 500);
	}
	
	/**
	 * Re-enters XUI mode whenever the window comes back. A tab path stored under
	 * "miniapp_switchTab" is applied and then deleted, so it runs once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//activity window 获取焦点，标记使用 XUI 模式
		HybridCore.getInstance().enterXUIMode(miniAppKey);
		String switchTabPath = AppConfig.getConfig("miniapp_switchTab");
		if (!TextUtils.isEmpty(switchTabPath)) {
			switchTab(switchTabPath, true);
			AppConfig.deleteConfig("miniapp_switchTab");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The multi-process API is told the page paused; a RemoteException from the other
			// process is only logged.
			if (jsBridge != null && jsBridge.getMultiProcessApi() != null) {
				jsBridge.getMultiProcessApi().onPagePause();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases tab pages, receivers, the bridge and this key's page manager right when finishing,
	 * then clears destroyCleanupNeeded so onDestroy does not release them again.
	 */
	@Override
	public void finish() {
		super.finish();
		if(tabConfigs != null)
			for (int i = 0; i < tabConfigs.length; i++) {
				if (tabConfigs[i] != null) {
					// Builds the same page id format that beforeTabChange gives each tab: class
					// name + ".lmaTab" + index.
					String pageFullName = getClass().getName() + ".lmaTab" + i;
					HybridCore.getInstance().getPageManager().removeHiddenPage(pageFullName);
				}
			}
		destroyCleanupNeeded = false;
		
		if (offlineReceiver != null) {
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
    		offlineReceiver = null;
    	}
		if (reloadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
			reloadReceiver = null;
		}
		
		if (jsBridge != null) {
			jsBridge.release();
		}
		
		// Removing the page manager from the shared map before clearing it means no later lookup
		// finds a manager whose pages are gone.
		XUIPageManager pm = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
		if (pm != null) {
			pm.clearAllPages();
		}
	}
	
	/**
	 * Still true when the activity is destroyed without finish(), so onDestroy performs the same
	 * cleanup.
	 */
	private boolean destroyCleanupNeeded = true;
	@Override
	protected void onDestroy() {
		// The tab-click receiver is released on every destroy; the remaining cleanup runs only if
		// finish did not already do it.
		super.onDestroy();
		unregisterTabBarReceiver();
		if(destroyCleanupNeeded){
			if(tabConfigs != null)
				for (int i = 0; i < tabConfigs.length; i++) {
					if (tabConfigs[i] != null) {
						String pageFullName = getClass().getName() + ".lmaTab" + i;
						HybridCore.getInstance().getPageManager().removeHiddenPage(pageFullName);
					}
				}
			if (offlineReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(offlineReceiver);
				offlineReceiver = null;
			}
			if (reloadReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
				reloadReceiver = null;
			}
			
			if (jsBridge != null) {
				jsBridge.release();
			}
			
			XUIPageManager pm = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().remove(miniAppKey);
			if (pm != null) {
				pm.clearAllPages();
			}
		}
		
		// Hides any keyboard still attached to this window's token.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);	// 隐藏键盘
	}

	public TabBarGroup getTabBarGroup() {
		return ((TabBarGroup) findViewById(R.id.framework_tab_bar));
	}
	
	/**
	 * Indexes outside the tab bar's children are ignored.
	 */
	public void switchTab(int index) {
		if(index < getTabBarGroup().getChildCount() && index >=0){
			getTabBarGroup().setChecked(index);
		}
	}
	
	/**
	 * Maps the new button id to a tab index, broadcasts TABBAR_CLICK, registers a receiver for
	 * that tab, and opens its page in the content container. Reselecting the current tab returns
	 * early. Result 0 dismisses the overlay and refreshes the icons; any other result, including
	 * an id that matches no tab, shows the error view. Every path returns false.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public boolean beforeTabChange(int oldId, int newId) {
		int index = -1;
		for(int i =0; i < tabCount; i++){
			View v = getTabBarGroup().getChildAt(i);
			if(v.getId() == newId){
				index = i;
				break;
			}
		}

		int result = -1;
		if(index != -1){
			String pageFullName = getClass().getName() + ".lmaTab" + index;
			// The tab page is appended as a fragment; start page "demo.vhost.light.com/index.html"
			// and page "/list" give "demo.vhost.light.com/index.html#/list".
			String newPath = mInputParam.optString("startPage") + "#" + tabConfigs[index].optString("page");
			if (oldId == newId || getTabBarGroup().getChildAt(index).isSelected()) {
				return false;
			}
			try {
				JSONObject paramJson = new JSONObject();
				paramJson.put("containerId", mLayout.getContent().getId());
				paramJson.put("pageid", pageFullName);
				paramJson.put("startPage", newPath);
				// The "nlb" flag is added only for the first tab.
				if(index == 0)
					paramJson.put("nlb", true);

				Bundle bundle = new Bundle();
				bundle.putString("bundle_key_gmu_title", JOSNUtil.optString(tabConfigs[index], "text"));
				bundle.putBoolean("bundle_key_need_cache", true);

				bundle.putString("lma_key", miniAppKey);
				bundle.putBoolean("miniapp", true);
				bundle.putString("lmaPageid", tabConfigs[index].optString("page"));
				// A single-tab mini app tells the opened page that it has no tab bar.
				if (tabCount <= 1) {
					bundle.putBoolean("hastabbar", false);
				} else {
					bundle.putBoolean("hastabbar", true);
				}

				Intent intent = new Intent();
				intent.setAction("TABBAR_CLICK");
				intent.putExtra("pageId", pageFullName);
				intent.putExtra("index", index);
				intent.putExtra("path", tabConfigs[index].optString("page"));
				LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);

				tabBarClickReceiver = new LMASplashTabBarClickReceiver(this, index, pageFullName);
				IntentFilter filter = new IntentFilter();
				filter.addAction("TABBAR_CLICK");
				LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tabBarClickReceiver, filter);

				result = GmuManager.getInstance().openGmu(getActivity(), "gmu://lightweb", paramJson, bundle);
				// -12: the page was intercepted, retry the icon update after login
				if (result == -12) {
					pendingTabIndex = index;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (result == 0) {
			// In landscape mode the spinner stops at once, but the exit animation waits 800 ms;
			// otherwise it plays immediately.
			if (loadingView != null && landscapeMode) {
				loadingView.stopLoading();
				uiHandler.postDelayed(new LMASplashExitAnimation(this), 800);
			} else {
				playExitAnimation();
			}
			refreshTabBar(index);
		} else {
			showErrorView();
		}
		return false;
	}
	
	
	/**
	 * Safe to call when nothing is registered; the field is always cleared afterwards.
	 */
	final void unregisterTabBarReceiver() {
		if (tabBarClickReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tabBarClickReceiver);
		}
		tabBarClickReceiver = null;
	}
	
	/**
	 * Sets each tab's text colour and icon, with the selected index getting its selected icon and
	 * colour. Remote mini apps load icons by file name from the local icon folder, so
	 * "img/home.png" becomes prefix + "/home.png"; local ones use the base URL plus the path.
	 * Afterwards every tab is briefly disabled.
	 */
	void refreshTabBar(final int idx) {
    	boolean useMoResource = false;
    	String url = LMAJSCoreManager.getInstance().getBaseUrl(miniAppKey);
    	String prefix = url;
    	if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
    		prefix = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "miniapp/icon";
    		useMoResource = true;
    	}
    	
    	final TabBarGroup tabBarGroup = getTabBarGroup();
		for (int loop = 0; loop < tabCount; loop++) {
			View tabButton = tabBarGroup.getChildAt(loop);
			String tabTitle = JOSNUtil.optString(tabConfigs[loop], "text");
			String path = null;
			if(loop == idx){
				if(TextUtils.isEmpty(tabConfigs[loop].optString("iconSelected"))){
					if(!TextUtils.isEmpty(tabConfigs[loop].optString("icon"))){
						path = tabConfigs[loop].optString("icon");
					}
				} else
				if(!TextUtils.isEmpty(tabConfigs[loop].optString("icon"))){
					path = tabConfigs[loop].optString("iconSelected");
				}
			} else {
				if(!TextUtils.isEmpty(tabConfigs[loop].optString("icon"))){
					path = tabConfigs[loop].optString("icon");
				}
			}
			
			// A missing child stops the refresh and skips the disabling step below.
			if (tabButton != null) {
				if (tabButton instanceof TabBarButton) {
					TabBarButton tabBarTabButton = (TabBarButton) tabButton;
					tabBarTabButton.setText(tabTitle);
					// 更新所有 item 的颜色
					if (loop == idx) {
						tabBarTabButton.setTextColor(selectedTabColor);
					} else {
						tabBarTabButton.setTextColor(normalTabColor);
					}
					if(!TextUtils.isEmpty(path)){
						if(!path.startsWith("/"))
							path = "/" + path;
						// Since downloaded icons sit flat in one folder, only the last path
						// segment is kept; a path with its only slash at index 0 is already a bare
						// name.
						if(useMoResource){
							int _idx = path.lastIndexOf("/");
							if(_idx > 0){
								path = path.substring(_idx);
							}
						}
						Drawable icn =  GmuUtils.getDrawable(getActivity(), prefix + path);
						if(icn != null){
							// Icons are drawn 25 dp square above the text.
							icn.setBounds(0, 0,  GmuUtils.dip2px(getApplicationContext(), 25), GmuUtils.dip2px(getApplicationContext(), 25));
							tabBarTabButton.setCompoundDrawables(null, icn, null, null);
						}
					} else {
						tabBarTabButton.setCompoundDrawables(null, null, null, null);
					}
				} else if (tabButton instanceof ImageView) {
					if(!TextUtils.isEmpty(path)){
						String iconPath = tabConfigs[loop].optString("icon");
						if(!iconPath.startsWith("/"))
							iconPath = "/" + iconPath;
						if(useMoResource){
							int _idx = iconPath.lastIndexOf("/");
							if(_idx > 0){
								iconPath = iconPath.substring(_idx);
							}
						}
						Drawable icn =  GmuUtils.getDrawable(getActivity(), prefix + iconPath);
						if(icn != null){
							icn.setBounds(0, 0, tabButton.getWidth(), tabButton.getHeight());
							((ImageView) tabButton).setImageDrawable(icn);
						}
					}
				}
			} else {
				return;
			}
		}
		
		//更新完 tab 选中图标后，禁用所有底部 tab 的点击，0.3 秒后再启用 
		for (int loop = 0; loop < tabCount; loop++) {
			View tabButton = tabBarGroup.getChildAt(loop);
			tabButton.setEnabled(false);
			tabButton.setClickable(false);

		}
		uiHandler.postDelayed(new LMASplashTabEnabler(this, tabBarGroup), 300);
	}
	
	@Override
	public void afterTabChanged(FragmentGroup fragmentGroup) {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The tagged fragment gets the result before the base activity, so a fragment that started
		// the request can handle it.
		Fragment fragment = this.getFragmentManager().findFragmentByTag(FRAGMENT_ON_ACTIVITY_RESULT_TAG);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Lists the gmu icon asset folder and checks for path + ".png"; for "home" a listing that
	 * contains "home.png" gives true, and a listing error gives false.
	 */
	private boolean hasIconAsset(String path){
		String assets = GmuUtils.constructAssetName("gmu/gmu_icon");
		try {
			String[] icons = getAssets().list(assets);
			for(String icon : icons){
				if(icon.equals(path + ".png"))
					return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * With no path, a pending target stored under "jumpto" is used. A target equal to bundle URL +
	 * "#" + a tab page selects that tab; any other target is opened as a gmu page. The stored
	 * value is cleared so the same jump does not repeat on the next focus gain.
	 */
	private void handleJumpTo(@Nullable String path) {
		SharedPreferences sharedPreferences = getSharedPreferences("gmu", Context.MODE_PRIVATE);
		String jumpto = null;
		if (TextUtils.isEmpty(path)) {
			if (sharedPreferences != null) {
				jumpto = sharedPreferences.getString("jumpto", "");
				if(!TextUtils.isEmpty(jumpto)) {
					for (int loop = 0; loop < tabCount; loop++) {
						if (jumpto.equals(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey)+"#"+tabConfigs[loop].optString("page"))) {
							sharedPreferences.edit().putString("jumpto", "").apply();
							getTabBarGroup().setChecked(loop);
							return;
						}
					}
					GmuManager.getInstance().openGmu(this,jumpto);
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putString("jumpto", "");
					edit.apply();
				}
			}
		} else if (!TextUtils.isEmpty(path)) {
			jumpto = path;
			for (int loop = 0; loop < tabCount; loop++) {
				if (jumpto.equals(LMAJSCoreManager.getInstance().getBundleUrl(miniAppKey)+"#"+tabConfigs[loop].optString("page"))) {
					getTabBarGroup().setChecked(loop);
					return;
				}
			}
			GmuManager.getInstance().openGmu(this,jumpto);
		}
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("jumpto", "");
		edit.apply();

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Each time the window gains focus, any jump stored while the app was elsewhere is
			// handled.
			handleJumpTo(null);
		}
	}
	
	@Override
	public void onBackButtonClicked(View button) {
	}
	
	@Override
	public void setTabBarCallback(FragmentGroup.ITabBarCallback callback) {
		// Stored in a static field, so the callback is shared by every instance of this activity.
		tabBarCallback = callback;
	}
	
	@Override
	public void onBackPressed() {
		// 返回键不做处理
	}
	
	@Override
	public void applyGmuConfigForTitleBar() {
	}

	@Override
	public Context getContext() {
		return this;
	}
	
	/**
	 * 屏幕旋转时，调整 navBar 控制区的边距
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		RelativeLayout.LayoutParams lp;
		// 竖屏
		if ( screenHeight > screenWidth) {
			// 恢复沉浸式模式
			if ("custom".equals(navBarStyle)) {
				// The "custom" style draws content under the status bar, so immersive mode is
				// restored in portrait.
				setStatusBarHidden(false);
				setImmersiveMode(true);
			} else {
				setStatusBarHidden(false);
			}
			float density = getResources().getDisplayMetrics().density;
			// 需要考虑状态栏，设置按钮下移
			int statusBarHeight= getBaseLayout().getStatusBarHeight();
			// Portrait keeps the controls 12 dp below the status bar; with density 2.0 and a 48 px
			// bar, the top margin is 24 + 48 = 72 px.
			int dpY = (int)(12 * density) + statusBarHeight;
			float dpX = 0 * density;
			lp = (RelativeLayout.LayoutParams)navBarControlView.getLayoutParams();
			lp.setMargins(0, dpY, (int)dpX, 0);
			navBarControlView.setLayoutParams(lp);
			
		} else {//如果是横屏
			// Landscape hides the status bar, so fixed margins of 9 dp top and 14 dp right are
			// used instead.
			setStatusBarHidden(true);
			float scaledDensity = getResources().getDisplayMetrics().density;
			lp = (RelativeLayout.LayoutParams)navBarControlView.getLayoutParams();
			lp.setMargins(0, (int)(9 * scaledDensity), (int)(14 * scaledDensity), 0);
			navBarControlView.setLayoutParams(lp);
			
		}
		
		//隐藏悬浮菜单
		hideMenu();
	}
	
    @Override
    public LMANavBarContorlView getNavBarControlView() {
    	return (LMANavBarContorlView)navBarControlView;
    }
    
	private static String optStringIfString(JSONObject start, String key, String def) {
	    Object o = start.opt(key);
	    return o instanceof String ? key : def;
	}

	@Override
	public void setNavBarStyle(String style) {
		this.navBarStyle = style;
	}

	public LMALoadingView getLoadingView() {
		return loadingView;
	}
	
	@Override
	public void setNavBarTextStyle(String navBarTextStyle) {
		// Only "black" and "white" are recognised; any other value leaves the status bar and nav
		// text unchanged.
		if("black".equals(navBarTextStyle)){
			setStausBarTextColor(0xff000000);
			getNavigationBar().setTextStyle(navBarTextStyle);
			navBarControlView.setTextStyle(navBarTextStyle);
		} else if("white".equals(navBarTextStyle)){
			setStausBarTextColor(0xffffffff);
			getNavigationBar().setTextStyle(navBarTextStyle);
			navBarControlView.setTextStyle(navBarTextStyle);
		}
	}

	/**
	 * Looks for a tab whose page equals the given string exactly, but only when there are at least
	 * two tabs. It returns true on a match even when fireEvent is false, so callers can test
	 * whether a page is a tab without switching to it.
	 */
	@Override
	public boolean switchTab(String page, boolean fireEvent) {
		if (!TextUtils.isEmpty(page) && tabConfigs != null && tabConfigs.length > 1) {
			int length = tabCount;
			JSONObject tabConfig;
			for (int i = 0; i < length; ++i) {
				tabConfig = tabConfigs[i];
				if (tabConfig != null && page.equals(tabConfig.optString("page"))) {
					if (fireEvent) {
						switchTab(i);
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public LMANavBarLayout getNavigationBar() {
		return navigationBar;
	}

	@Override
	public void setOrientation(int standard) {
		// Expects one of the ActivityInfo screen-orientation constants.
		setRequestedOrientation(standard);
	}

	@Override
	public String getMiniAppKey() {
		return miniAppKey;
	}

	@Override
	public void hideMenu() {
		if (menuView != null) {
			menuView.hide();
		}
	}

	/**
	 * On first use, builds the menu from the configured class through its no-argument constructor,
	 * or uses the default menu when no class is configured. A class that does not implement
	 * ILMAMenuView, or that fails to instantiate, leaves menuView null, so nothing is shown. Later
	 * calls reattach the existing menu.
	 */
	public void showMenu() {
		if (menuView == null) {
			if (LMAJSCoreManager.getInstance().getBridgeClass() != null) {
				Class clss = LMAJSCoreManager.getInstance().getBridgeClass();
				try {
					Object menu = clss.newInstance();
					if (menu instanceof ILMAMenuView) {
						menuView = (ILMAMenuView) menu;
						menuView.attachActivity(this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				menuView = new LMADefaultMenuView();
				menuView.attachActivity(this);
			}
		} else {
			menuView.attachActivity(this);
		}
	}

	/**
	 * Replaces any menu, so the next showMenu attaches this one instead of creating one.
	 */
	public void setCustomMenuView(ILMAMenuView menu) {
		menuView = menu;
	}

	public ILMAMenuView getCustomMenuView() {
		return menuView;
	}

	/**
	 * Registered for RELOAD_MINIAPP in onInitPage and released in finish or onDestroy.
	 */
	public BroadcastReceiver reloadReceiver = new LMASplashReloadReceiver(this);
	
}
