/*
 * Exposes mini-app JavaScript APIs to native code: setting the navigation bar title and colours,
 * opening a gmu module, reloading a mini app, showing and hiding toasts, navigating back,
 * reporting system info and switching tabs. Each public method takes a JSONObject of arguments,
 * checks it, and reports failure through the static callback with code 10001 (missing argument),
 * 10002 (bad format) or 10004 (internal error). It then finds the target page through HybridCore,
 * using either the host PageManager or the per-bridge XUIPageManager keyed by "lmabridgeid", and
 * calls LMAFragment or LMAActivity depending on which one the page is. getSystemInfo answers
 * synchronously with a result string, while the other methods report through the callback.
 */
package com.wellebex.miniapp.JSAPI;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.wellebex.JSAPI.HSJSSyncResult;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.PageManager;
import com.wellebex.gmubase.manager.XUIPageManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.JOSNUtil;
import com.wellebex.gmubase.utils.ToastDialog;
import com.wellebex.miniapp.ILMAJSBridge;
import com.wellebex.miniapp.ILMAPage;
import com.wellebex.miniapp.ILMASplashPage;
import com.wellebex.miniapp.LMAActivity;
import com.wellebex.miniapp.LMAFragment;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniapp.ui.LMAToastView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state; every method reads the static callback and the HybridCore and
 * LMAJSCoreManager singletons, so any instance behaves the same.
 */
public class LightJSAPI  {

    /**
     * Shared by every instance. The last setPluginCallback wins, and results of all calls go to that one
     * callback.
     */
    static IPluginCallback callback;
    private static LMAToastView toastView;
    private static ToastDialog toastDialog;

    /**
     * Set this before calling the API methods: the null-guarded success and failure reports are
     * skipped without notice while it is null.
     */
    public static void setPluginCallback(IPluginCallback pCallback) {
        callback = pCallback;
    }

    /**
     * Sets the title for a page given by "lmaPageid", or the current page when none is given. The
     * title is stored in the page's config and also pushed to the visible navigation bar.
     */
    public void setNavigationBarTitle(final JSONObject json) {
        try {
            // A key that is present but holds JSON null counts as missing, so {"title": null} gets
            // 10001 rather than 10002.
            if (json == null || !json.has("title") || json.isNull("title")) {
                if (callback != null) {
                    String error_info = "缺少必要的参数[title]";
                    callback.sendFailInfoJavascript(null, "10001", error_info);
                }
                return;
            }

            final String title = JOSNUtil.toString(json, "title");

            // Only a null from JOSNUtil.toString is treated as a bad format; any non-null string,
            // including an empty one, goes on.
            if (title == null) {
                if (callback != null) {
                    String error_info = "参数格式不正确[title]";
                    callback.sendFailInfoJavascript(null, "10002", error_info);
                }
                return;
            }

            String pageid;
            // An empty "lmaPageid" ends up the same as an absent one, because the runnable below
            // falls back to the current page when the id is empty.
            if (json.has("lmaPageid")) {
                pageid = json.optString("lmaPageid");
            } else {
                pageid = null;
            }

            // Success goes to JavaScript before the posted UI work runs, so JavaScript sees
            // success even when no page matches the id or the page is neither type.
            if (callback != null) {
                callback.sendSuccessInfoJavascript((JSONObject) null);
            }

            // View changes must happen on the main thread, so the lookup and update are posted to
            // the main looper instead of running on the caller's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager mPageManager = HybridCore.getInstance().getPageManager();
                    Object currentPage;
                    if (!TextUtils.isEmpty(pageid)) {
                        currentPage = mPageManager.getPage(pageid);
                    } else {
                        currentPage = mPageManager.getCurrentPage();
                    }
                    // A fragment page keeps the title in its window config, and the bar itself
                    // belongs to the containing activity, which is updated only when it implements
                    // ILMAPage. An activity page saves the title to its mini-app config and owns
                    // its bar directly.
                    if (currentPage instanceof LMAFragment) {
                        LMAFragment fragment = (LMAFragment) currentPage;
                        fragment.updatePageWindowConfig("navigationBarTitleText", title);
                        FragmentActivity fragmentActivity = mPageManager.getContainerActivity(currentPage);
                        if (fragmentActivity instanceof ILMAPage) {
                            ((ILMAPage) fragmentActivity).getNavigationBar().setTitle(title);
                        }
                    } else if (currentPage instanceof LMAActivity) {
                        LMAActivity currentActivity = (LMAActivity) currentPage;
                        currentActivity.save2MiniAppConfig("navigationBarTitleText", title);
                        currentActivity.getNavigationBar().setTitle(title);
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown during validation and posting reach this handler; anything
            // thrown later inside the posted runnable runs on the main thread, outside this try.
            String error_info = "API内部错误:" + e.getMessage();
            callback.sendFailInfoJavascript(null, "10004", error_info);
        }
    }

    /**
     * Both "backgroundColor" and "frontColor" are required and are checked in that order, so when
     * both are missing only the backgroundColor error is reported.
     */
    public void setNavigationBarColor(final JSONObject json) {
        try {
            if (json == null || !json.has("backgroundColor")
                    || json.isNull("backgroundColor")) {
                if (callback != null) {
                    String error_info = "缺少必要的参数:[backgroundColor]";
                    callback.sendFailInfoJavascript(null, "10001", error_info);
                }
                return;
            } else if (!json.has("frontColor") || json.isNull("frontColor")) {
                if (callback != null) {
                    String error_info = "缺少必要的参数:[frontColor]";
                    callback.sendFailInfoJavascript(null, "10001", error_info);
                }
                return;
            }
            final String bgColor;
            try {
                bgColor = json.optString("backgroundColor");
                // The leading '#' is required on top of Color.parseColor. For example, "#ff3300"
                // passes both checks, "red" fails the prefix check, and "#zz0000" passes the
                // prefix but throws in parseColor and lands in the catch below, all giving 10002.
                if (TextUtils.isEmpty(bgColor) || (bgColor.charAt(0) != '#')) {
                    if (callback != null) {
                        String error_info = "参数格式不正确:[backgroundColor]";
                        callback.sendFailInfoJavascript(null, "10002", error_info);
                    }
                    return;
                }
                Color.parseColor(bgColor);
            } catch (Exception e) {
                if (callback != null) {
                    String error_info = "参数格式不正确:[backgroundColor]";
                    callback.sendFailInfoJavascript(null, "10002", error_info);
                }
                return;
            }

            final String textStyle;
            String frontColor = json.optString("frontColor");
            // Only the exact lowercase strings are accepted, so "#ffffff" maps to "white" and
            // "#000000" to "black", while "#FFFFFF" or "#fff" is rejected with 10002.
            if ("#ffffff".equals(frontColor)) {
                textStyle = "white";
            } else if ("#000000".equals(frontColor)) {
                textStyle = "black";
            } else {
                if (callback != null) {
                    String error_info = "参数格式不正确:[frontColor]";
                    callback.sendFailInfoJavascript(null, "10002", error_info);
                }
                return;
            }
            // Same page selection as setNavigationBarTitle: an empty or missing id falls back to
            // the current page.
            String pageid;
            if (json.has("lmaPageid")) {
                pageid = json.optString("lmaPageid");
            } else {
                pageid = null;
            }
            // As with the title, success is reported before the main-thread update has run.
            if (callback != null) {
                callback.sendSuccessInfoJavascript((JSONObject) null);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    PageManager mPageManager = HybridCore.getInstance().getPageManager();
                    Object currentPage;
                    if (!TextUtils.isEmpty(pageid)) {
                        currentPage = mPageManager.getPage(pageid);
                    } else {
                        currentPage = mPageManager.getCurrentPage();
                    }
                    // The string was already checked with parseColor above, so parsing it again
                    // here on the main thread yields the int colour used for both the status bar
                    // and the navigation bar.
                    int bgColorInt = Color.parseColor(bgColor);
                    // Background colour and text style are saved to the page config and applied
                    // together, so the status bar, the navigation bar and the bar text stay in
                    // step for the page.
                    if (currentPage instanceof LMAFragment) {
                        ((LMAFragment) currentPage).updatePageWindowConfig("navigationBarBackgroundColor", bgColor);
                        ((LMAFragment) currentPage).updatePageWindowConfig("navigationBarTextStyle", textStyle);
                        FragmentActivity fragmentActivity = mPageManager.getContainerActivity(currentPage);
                        if (fragmentActivity instanceof ILMAPage) {
                            ILMAPage page = (ILMAPage) fragmentActivity;
                            page.getBaseLayout().setStausBarColor(bgColorInt);
                            page.getNavigationBar().setBackgroundColor(bgColorInt);
                            page.setNavBarTextStyle(textStyle);
                        }
                    } else if (currentPage instanceof LMAActivity) {
                        LMAActivity currentActivity = (LMAActivity) currentPage;
                        currentActivity.save2MiniAppConfig("navigationBarBackgroundColor", bgColor);
                        currentActivity.save2MiniAppConfig("navigationBarTextStyle", textStyle);
                        currentActivity.setStausBarColor(bgColorInt);
                        currentActivity.getNavigationBar().setBackgroundColor(bgColorInt);
                        currentActivity.setNavBarTextStyle(textStyle);
                    }
                }
            });
        } catch (Exception e) {
            // Same scope as in setNavigationBarTitle: failures in the posted runnable are not
            // reported here.
            e.printStackTrace();
            String error_info = "API内部错误:" + e.getMessage();
            callback.sendFailInfoJavascript(null, "10004", error_info);
        }
    }

    public void openGmu2(JSONObject pJSONObject) {
        if (pJSONObject == null) {
            if (callback != null) {
                String error_info = "参数格式不正确:入参为空!";
                callback.sendFailInfoJavascript(null, "10002", error_info);
            }
            return;
        }
        // "lost" is the default used to detect an absent key, so a module really named "lost" is
        // also rejected with 10001.
        String gmuName = pJSONObject.optString("gmuName", "lost");
        JSONObject params = pJSONObject.optJSONObject("params");
        Bundle bundle = new Bundle();

        if (gmuName.equals("lost")) {
            if (callback != null) {
                String error_info = "缺少必要的参数:[gmuName]";
                callback.sendFailInfoJavascript(null, "10001", error_info);
            }
            return;
        }
        // For "miniapp", a startPage inside an already loaded bridge's base URL reuses that
        // bridge. The module becomes "miniapp_sub" with the bridge id under "lma_key", and any
        // text after '#' becomes "lmaPageid"; for example "…/index.html#home" gives lmaPageid
        // "home".
        if ("miniapp".equals(gmuName)) {
            String startPage = params != null ? params.optString("startPage") : null;
            String bridgeId = findBridgeId(startPage);
            if (!TextUtils.isEmpty(bridgeId)) {
                gmuName = "miniapp_sub";
                bundle.putString("lma_key", bridgeId);
                int index = startPage.indexOf("#");
                // index > 0 skips both a missing '#' (-1) and a '#' in the first position.
                if (index > 0) {
                    String id = startPage.substring(index + 1);
                    bundle.putString("lmaPageid", id);
                }
            }
        }
        String url = "gmu://" + gmuName;
        PageManager pageManager = HybridCore.getInstance().getPageManager();
        Activity cur = pageManager.getCurrentActivity();
        GmuManager.getInstance().openGmu(cur, url, params, bundle);
    }

    /**
     * Returns the id of the first loaded bridge whose base URL appears anywhere in startPage, or
     * null for an empty startPage or no match. The bridges come from a HashMap, so when several
     * base URLs match, which id is returned depends on iteration order.
     */
    private String findBridgeId(String startPage) {
        if (!TextUtils.isEmpty(startPage)) {
            HashMap<String, ILMAJSBridge> miniAppList = LMAJSCoreManager.getInstance().getBridges();
            if (miniAppList != null) {
                Iterator<Map.Entry<String, ILMAJSBridge>> iterator = miniAppList.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, ILMAJSBridge> entry = iterator.next();
                    String bridgeId = entry.getKey();
                    String bridgeRoot = LMAJSCoreManager.getInstance().getBaseUrl(bridgeId);
                    if (startPage.contains(bridgeRoot)) {
                        return bridgeId;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Reloads a mini app by sending a local "RELOAD_MINIAPP" broadcast that carries "lmabridgeid";
     * only receivers registered with LocalBroadcastManager for that action see it. No success
     * callback is sent.
     */
    public void reloadMiniApp(JSONObject pJSONObject) {
        String bridgeId = "";
        if (pJSONObject != null) {
            bridgeId = pJSONObject.optString("lmabridgeid");
        }

        // A null options object and a missing or empty "lmabridgeid" both arrive here as an empty
        // id and give 10004.
        if (TextUtils.isEmpty(bridgeId)) {
            if (callback != null) {
                String error_info = "API内部错误:找不到对应的桥接层对象!";
                callback.sendFailInfoJavascript(null, "10004", error_info);
            }
            return;
        }
        Intent intent = new Intent();
        intent.setAction("RELOAD_MINIAPP");
        intent.putExtra("lmabridgeid", bridgeId);
        // The activity only serves as the Context for LocalBroadcastManager. In multi-load mode it
        // comes from the host PageManager; otherwise it comes from the XUIPageManager registered
        // for this bridge id.
        if (LMAJSCoreManager.getInstance().isMultiLoad()) {
            PageManager pageManager = HybridCore.getInstance().getPageManager();
            Activity cur = pageManager.getCurrentActivity();
            LocalBroadcastManager.getInstance(cur).sendBroadcast(intent);
        } else {
            XUIPageManager manager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
            Activity cur = manager.getCurrentActivity();
            LocalBroadcastManager.getInstance(cur).sendBroadcast(intent);
        }
    }

    /**
     * Shows a toast on the page given by "lmabridgeid" and "lmaPageid", with a required "title",
     * an optional positive "duration" (default 1500), an optional boolean "mask" (default false)
     * and an icon. The icon is one of "success", "loading" or "none", or an "image" path resolved
     * against the bridge's base URL. A null options object does nothing and sends no callback.
     */
    public void showToast2(JSONObject options) {
        if (options != null) {
            String bridgeId = options.optString("lmabridgeid");
            if (TextUtils.isEmpty(bridgeId)) {
                if (callback != null) {
                    String error_info = "API内部错误:找不到对应的桥接层对象!";
                    callback.sendFailInfoJavascript(null, "10004", error_info);
                }
                return;
            }
            String pageid = options.optString("lmaPageid");
            if (TextUtils.isEmpty(pageid)) {
                if (callback != null) {
                    String error_info = "API内部错误:找不到对应页面!";
                    callback.sendFailInfoJavascript(null, "10004", error_info);
                }
                return;
            }
            if (!options.has("title")) {
                if (callback != null) {
                    String error_info = "缺少必要的参数:[title]!";
                    callback.sendFailInfoJavascript(null, "10001", error_info);
                }
                return;
            }
            final String title = BaseTool.toString(options.opt("title"));
            if (title == null) {
                if (callback != null) {
                    String error_info = "缺少必要的参数:[title]!";
                    callback.sendFailInfoJavascript(null, "10001", error_info);
                }
                return;
            }
            // The value passed to showToast when "duration" is absent; when present it must
            // convert to an Integer above zero, so 0 and -5 both give 10002.
            int durationInt = 1500;
            if (options.has("duration")) {
                Integer duration = BaseTool.toInteger(options.opt("duration"));
                if (duration == null || duration <= 0) {
                    if (callback != null) {
                        String error_info = "参数格式不正确:[duration]格式错误!";
                        callback.sendFailInfoJavascript(null, "10002", error_info);
                    }
                    return;
                }
                durationInt = duration.intValue();
            }
            boolean maskBooolean = false;
            if (options.has("mask")) {
                // Keys are optional, but once present they must convert; a "mask" that
                // BaseTool.toBoolean cannot convert gives 10002 instead of falling back to false.
                Boolean isMask = BaseTool.toBoolean(options.opt("mask"));
                if (isMask == null) {
                    if (callback != null) {
                        String error_info = "参数格式不正确:[mask]格式错误!";
                        callback.sendFailInfoJavascript(null, "10002", error_info);
                    }
                    return;
                }
                maskBooolean = isMask.booleanValue();
            }

            // Known names map to themselves and unknown ones are kept as they are. An unknown icon
            // is rejected further down only when no "image" is given; with an image, the image
            // path replaces it.
            String icon = "success";
            String iconString;
            if (options.has("icon")) {
                icon = options.optString("icon");
                if ("success".equals(icon)) {
                    iconString = "success";
                } else if ("loading".equals(icon)) {
                    iconString = "loading";
                } else if ("none".equals(icon)) {
                    iconString = "none";
                } else {
                    iconString = icon;
                }
            } else {
                iconString = icon;
            }
            // A single leading '/' is dropped so the path is relative to the bridge root:
            // "/img/a.png" becomes "img/a.png". A two-character value such as "/a" is kept
            // unchanged because of the length check.
            if (options.has("image")) {
                String bridgeRoot = LMAJSCoreManager.getInstance().getBaseUrl(bridgeId);
                String imgRoot = options.optString("image");
                String path = imgRoot;
                if (imgRoot.startsWith("/") && imgRoot.length() > 2) {
                    path = imgRoot.substring(1);
                }
                // For a remote base URL the image is downloaded first. The toast and the success
                // report come from the download callback, and this method returns at once.
                if (bridgeRoot.startsWith("http://") || bridgeRoot.startsWith("https://")) {
                    ArrayList<String> imgList = new ArrayList<>();
                    imgList.add(path);
                    final String finalPath = path;
                    final JSONObject finalOptions = options;
                    final int finalDurationInt = durationInt;
                    final boolean finalMaskBooolean = maskBooolean;
                    LMAJSCoreManager.WebDataCallback webDataCallback = new LMAJSCoreManager.WebDataCallback() {
                        @Override
                        public void onResult(int code, String map) {
                            String originalIconString;
                            // Code 1 means the download worked. `map` is then used as a directory
                            // prefix to which the file-name part of the path is appended: path
                            // "img/a.png" with map "/cache" gives "/cache/a.png". Path "a.png" has
                            // no '/', so it gives "/cacheа.png"-style plain concatenation, that is
                            // "/cache" + "a.png".
                            if (code == 1) {
                                String head = map;
                                int index = finalPath.lastIndexOf("/");
                                if (index > 0) {
                                    originalIconString = head + finalPath.substring(index);
                                } else {
                                    originalIconString = head + finalPath;
                                }
                            } else {
                                String icon = finalOptions.optString("icon", "success");
                                if ("success".equals(icon)) {
                                    originalIconString = "success";
                                } else if ("loading".equals(icon)) {
                                    originalIconString = "loading";
                                } else if ("none".equals(icon)) {
                                    originalIconString = "none";
                                } else {
                                    if (callback != null) {
                                        String error_info = "参数格式不正确:[icon]格式错误!";
                                        callback.sendFailInfoJavascript(null, "10002", error_info);
                                    }
                                    return; //异常情况返回，直接退出
                                }
                            }
                            // The page is looked up when the callback runs, so a page closed
                            // during the download is not found, and success is still reported
                            // below.
                            Object currentPage;
                            if (HybridCore.getInstance().isMiniAppMode()) {
                                XUIPageManager manager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
                                currentPage = manager.getPage(pageid);
                            } else {
                                PageManager pm = HybridCore.getInstance().getPageManager();
                                currentPage = pm.getPage(pageid);
                            }
                            if (currentPage instanceof LMAFragment) {
                                ((LMAFragment) currentPage).showToast(title, finalDurationInt, finalMaskBooolean, originalIconString);
                            } else if (currentPage instanceof LMAActivity) {
                                ((LMAActivity) currentPage).showToast(title, finalDurationInt, finalMaskBooolean, originalIconString);
                            }
                            if (callback != null) {
                                if (callback != null) {
                                    callback.sendSuccessInfoJavascript((JSONObject) null);
                                }
                            }
                        }
                    };
                    LMAJSCoreManager.getInstance().downloadIcons(imgList, bridgeRoot, webDataCallback);
                    return;
                } else {
                    // For a local base URL the icon becomes the absolute file path base + "/" +
                    // path. The toast goes on only if GmuUtils.fileIsExists reports that file
                    // present; otherwise 10002 is sent.
                    iconString = bridgeRoot + "/" + path;
                    if (GmuUtils.fileIsExists(iconString) || iconString == "success" || iconString == "loading" || iconString == "none") {
                        // 图片存在，继续显示
                    } else {
                        if (callback != null) {
                            String error_info = "参数格式不正确:[icon]格式错误!";
                            callback.sendFailInfoJavascript(null, "10002", error_info);
                        }
                        return;
                    }
                }
            } else {
                // Without an "image", only the three built-in icon names are accepted; for example
                // "warn" gives 10002.
                if (!"success".equals(iconString) && !"loading".equals(iconString)
                        && !"none".equals(iconString)) {
                    if (callback != null) {
                        String error_info = "参数格式不正确:[icon]格式错误!";
                        callback.sendFailInfoJavascript(null, "10002", error_info);
                    }
                    return;
                }
            }

            // Unlike the title and colour APIs, this lookup and showToast call run on the calling
            // thread with no main-looper post. In mini-app mode the page is looked up in the
            // bridge's own XUIPageManager, otherwise in the host PageManager.
            Object currentPage;
            if (HybridCore.getInstance().isMiniAppMode()) {
                XUIPageManager manager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
                currentPage = manager.getPage(pageid);
            } else {
                PageManager pm = HybridCore.getInstance().getPageManager();
                currentPage = pm.getPage(pageid);
            }
            if (currentPage instanceof LMAFragment) {
                ((LMAFragment) currentPage).showToast(title, durationInt, maskBooolean, iconString);
            } else if (currentPage instanceof LMAActivity) {
                ((LMAActivity) currentPage).showToast(title, durationInt, maskBooolean, iconString);
            }

            // Success is reported even when no page with this id is an LMAFragment or LMAActivity.
            if (callback != null) {
                if (callback != null) {
                    callback.sendSuccessInfoJavascript((JSONObject) null);
                }
            }

        }
    }

    /**
     * Hides the toast on the page given by "lmabridgeid" and "lmaPageid". options must be non-null
     * because it is read without a check. No success callback is sent.
     */
    public void hideToast2(JSONObject options) {
        String bridgeId = options.optString("lmabridgeid");
        if (TextUtils.isEmpty(bridgeId)) {
            if (callback != null) {
                String error_info = "API内部错误:找不到对应的桥接层对象!";
                callback.sendFailInfoJavascript(null, "10004", error_info);
            }
            return;
        }
        String pageid = options.optString("lmaPageid");
        if (TextUtils.isEmpty(pageid)) {
            if (callback != null) {
                String error_info = "API内部错误:找不到对应页面!";
                callback.sendFailInfoJavascript(null, "10004", error_info);
            }
            return;
        }
        // Same mode-dependent page lookup as showToast2, so a toast shown there is hidden on the
        // same page here.
        Object currentPage;
        if (HybridCore.getInstance().isMiniAppMode()) {
            XUIPageManager manager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
            currentPage = manager.getPage(pageid);
        } else {
            PageManager pm = HybridCore.getInstance().getPageManager();
            currentPage = pm.getPage(pageid);
        }
        if (currentPage instanceof LMAFragment) {
            ((LMAFragment) currentPage).hideToast();
        } else if (currentPage instanceof LMAActivity) {
            ((LMAActivity) currentPage).hideToast();
        }
    }

    /**
     * Navigates back only in mini-app mode; in other modes nothing happens and no callback is
     * sent. All checking happens inside the posted runnable, so failures are reported later from
     * the main thread.
     */
    public void navigateBack(final JSONObject options) {
        if (HybridCore.getInstance().isMiniAppMode()) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // With no "number" key, backForward stays 0 and the plain back() call
                        // below is used.
                        int backForward = 0;
                        if (options != null && options.has("number")) {
                            try {
                                Integer number = BaseTool.toInteger(options.opt("number"));
                                if (number == null) {
                                    if (callback != null) {
                                        String error_info = "参数格式不正确:number必须为字符串或整数类型的数字";
                                        callback.sendFailInfoJavascript(null, "10002", error_info);
                                    }
                                    return;
                                }
                                backForward = number.intValue();
                                // Negative values give 10002. Zero passes this check but is
                                // stopped just below.
                                if (backForward < 0) {
                                    if (callback != null) {
                                        String error_info = "参数格式不正确:number必须为大于0的整数类型的数字";
                                        callback.sendFailInfoJavascript(null, "10002", error_info);
                                    }
                                    return;
                                }
                            } catch (Exception e) {
                                //转换异常处理
                                if (callback != null) {
                                    String error_info = "参数格式不正确:number必须为字符串或整数类型的数字";
                                    callback.sendFailInfoJavascript(null, "10002", error_info);
                                }
                                return;
                            }
                            // "number": 0 means no movement, and it returns before any callback,
                            // so JavaScript gets neither success nor failure.
                            if (backForward == 0) {
                                return;
                            }
                        }
                        // Success is reported before the page manager moves.
                        if (callback != null) {
                            callback.sendSuccessInfoJavascript((JSONObject) null);
                        }
                        // An empty or missing "lmabridgeid" selects the host PageManager;
                        // otherwise the mini-app page manager registered for that bridge is cast
                        // to PageManager.
                        String bridgeId = options != null ? options.optString("lmabridgeid", "") : "";
                        PageManager pageManager;
                        if (TextUtils.isEmpty(bridgeId)) {//宿主
                            pageManager = HybridCore.getInstance().getPageManager();
                        } else {
                            pageManager = (PageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
                        }
                        // A given "number" (already known to be positive here) goes back that many
                        // pages; for example 2 calls backForward(2). Without it, back() is used.
                        if (options != null && options.has("number")) {//选择了返回层级
                            pageManager.backForward(backForward);
                        } else {
                            pageManager.back();
                        }
                    }
                });
            } catch (Exception e) {
                // Covers only creating the Handler and posting the runnable; failures inside run()
                // are not caught here.
                e.printStackTrace();
                String error_info = "API内部错误:" + e.getMessage();
                callback.sendFailInfoJavascript(null, "10004", error_info);
            }
        }
    }

    /**
     * Builds the system info result on the calling thread and returns it as a string instead of
     * using the callback. It requires "pageid", spelled differently from "lmaPageid" in the other
     * methods: a missing key gives 10001 and an empty value gives 10002. The result has the page
     * window size, the bluetooth, location and Wi-Fi states, and a safe area.
     */
    public String getSystemInfo(JSONObject pJSONObject) {
        HSJSSyncResult mSyncResult = new HSJSSyncResult();
        if (pJSONObject != null && pJSONObject.has("pageid")) {
            String pageID = pJSONObject.optString("pageid");
            if (TextUtils.isEmpty(pageID)) {
                String error_info = "参数格式不正确:[pageid]入参为空!";
                mSyncResult.generateFailInfo(null, "10002", error_info);
                return mSyncResult.toString();
            }
            boolean bluetoothEnabled = BaseTool.getBlueToothStatus();
            boolean gpsEnabled = BaseTool.getLocationStatus(HybridCore.getInstance().getContext());
            boolean wifiEnabled = NetworkManager.getInstance().isWiFiConnected();
            // These stay 0 when the page is not found, is neither type, or returns no size object.
            float windowWidth = 0;
            float windowHeight = 0;
            String bridgeId = pJSONObject.optString("lmabridgeid");
            Object currentPage;
            if (HybridCore.getInstance().isMiniAppMode()) {
                XUIPageManager manager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
                currentPage = manager.getPage(pageID);
            } else {
                PageManager pm = HybridCore.getInstance().getPageManager();
                currentPage = pm.getPage(pageID);
            }

            if (currentPage instanceof LMAFragment) {
                LMAFragment currentFragment = (LMAFragment) currentPage;
                JSONObject pageSize = currentFragment.getPageSize();
                if (pageSize != null) {
                    windowHeight = (float) pageSize.optDouble("height");
                    windowWidth = (float) pageSize.optDouble("width");
                }
            } else if (currentPage instanceof LMAActivity) {
                LMAActivity currentLMAActivity = (LMAActivity) currentPage;
                JSONObject pageSize = currentLMAActivity.getWindowSize();
                if (pageSize != null) {
                    windowHeight = (float) pageSize.optDouble("height");
                    windowWidth = (float) pageSize.optDouble("width");
                }
            }

            // Stored "realwidth"/"realheight" config values take precedence. Only when either one
            // is empty is the size measured from the current activity with BaseTool.getValidSize.
            String realwidthStr = HybridCore.getInstance().readConfig("realwidth");
            String realheightStr = HybridCore.getInstance().readConfig("realheight");
            Log.d("LMAV8Bridge", "LMAFragment getWindowSize::realwidth=" + realwidthStr + ",realheight=" + realheightStr);
            int realwidth;
            int realheight;
            if (TextUtils.isEmpty(realheightStr) || TextUtils.isEmpty(realwidthStr)) {
                Activity cur;
                if (HybridCore.getInstance().isMiniAppMode()) {
                    XUIPageManager manager = (XUIPageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
                    cur = manager.getCurrentActivity();
                } else {
                    PageManager pageManager = HybridCore.getInstance().getPageManager();
                    cur = pageManager.getCurrentActivity();
                }
                int widthHeight[] = BaseTool.getValidSize(cur);
                realwidth = widthHeight[0];
                realheight = widthHeight[1];
            } else {
                realwidth = Integer.valueOf(realwidthStr);
                realheight = Integer.valueOf(realheightStr);
            }
            PageManager pageManager = HybridCore.getInstance().getPageManager();
            Activity cur = pageManager.getCurrentActivity();
            // In portrait the two values are swapped, so the larger side of a portrait screen ends
            // up in realwidth. For example, a stored 1080 x 2340 becomes realwidth 2340,
            // realheight 1080.
            int orientation = cur.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                int temp = realwidth;
                realwidth = realheight;
                realheight = temp;
            }
            float density = HybridCore.getInstance().getContext().getResources().getDisplayMetrics().density;
            float leftBottomX = 0;
            float leftBottomY = 0;
            float rightTopX = 0;
            float rightTopY = 0;
            // 根据刘海区域计算安全区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The insets always come from the host PageManager's current activity, even in
                // mini-app mode where the page was looked up through the bridge's manager.
                WindowInsets windowInsets = HybridCore.getInstance().getPageManager().getCurrentActivity().getWindow().getDecorView().getRootWindowInsets();
                if (windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    if (displayCutout != null) {
                        List<Rect> rects = displayCutout.getBoundingRects();
                        // Only the first cutout rectangle is used, and its bottom edge in pixels
                        // is divided by density. For example, bottom 80 at density 2.5 gives 32,
                        // which becomes top when realwidth > realheight and left otherwise. Right
                        // and bottom are set from realheight and realwidth with no density
                        // division.
                        if (rects != null && rects.size() > 0) {
                            if (realwidth > realheight) {
                                leftBottomX = 0;
                                leftBottomY = rects.get(0).bottom / density;
                                rightTopX = realheight;
                                rightTopY = realwidth;
                            } else {
                                leftBottomX = rects.get(0).bottom / density;
                                leftBottomY = 0;
                                rightTopX = realheight;
                                rightTopY = realwidth;
                            }
                        }
                    }
                }
            }
            // Width and height are right minus left and bottom minus top: with right 1080, bottom
            // 2340 and top 32, the width is 1080 and the height is 2308.
            float mSafeAreaWidth = rightTopX - leftBottomX;
            float mSafeAreaHeight = rightTopY - leftBottomY;
            JSONObject data = new JSONObject();
            try {
                data.put("windowWidth", windowWidth);
                data.put("windowHeight", windowHeight);
                data.put("bluetoothEnabled", bluetoothEnabled);
                data.put("locationEnabled", gpsEnabled);
                data.put("wifiEnabled", wifiEnabled);

                JSONObject safeAreaJSONObject = new JSONObject();
                safeAreaJSONObject.put("left", leftBottomX);
                safeAreaJSONObject.put("top", leftBottomY);
                safeAreaJSONObject.put("right", rightTopX);
                safeAreaJSONObject.put("bottom", rightTopY);
                safeAreaJSONObject.put("width", mSafeAreaWidth);
                safeAreaJSONObject.put("height", mSafeAreaHeight);
                data.put("safeArea", safeAreaJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mSyncResult.generateSuccessInfo(data).toString();
        } else {
            String error_info = "缺少必要的参数:[pageid]";
            mSyncResult.generateFailInfo(null, "10001", error_info);
            return mSyncResult.toString();
        }
    }

    /**
     * Switches tabs only in mini-app mode; in other modes nothing happens and no callback is sent.
     * "url" is required and trimmed, so a value made only of spaces gives 10002. The tab switch
     * itself is done on the main thread through the splash page of the bridge's page manager.
     */
    public void switchTab(final JSONObject pJSONObject) {
        if (HybridCore.getInstance().isMiniAppMode()) {
            if (pJSONObject == null || !pJSONObject.has("url")) {
                if (callback != null) {
                    String error_info = "缺少必要的参数:[url]";
                    callback.sendFailInfoJavascript(null, "10001", error_info);
                }
                return;
            }
            String url = pJSONObject.optString("url").trim();
            if (TextUtils.isEmpty(url)) {
                if (callback != null) {
                    String error_info = "参数格式不正确:[url]不能为空或空格";
                    callback.sendFailInfoJavascript(null, "10002", error_info);
                }
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String bridgeId = pJSONObject.optString("lmabridgeid");
                        PageManager manager = (PageManager) HybridCore.getInstance().getMiniAppPageManagers().get(bridgeId);
                        // An unknown or missing "lmabridgeid" leaves no manager and ends here with
                        // code 10001.
                        if (manager == null) {
                            String error_info = "缺少必要的参数:[url]";
                            if (callback != null) {
                                callback.sendFailInfoJavascript(null, "10001", error_info);
                            }
                            return;
                        }
                        FragmentActivity cur = manager.getCurrentActivity();
                        // The tab switch needs a splash page on top. If the top activity is not
                        // one, the first page in the stack must be. That page is first asked with
                        // switchTab(url, false); only if it answers true is the stack popped back
                        // to it and the top re-read.
                        if (!(cur instanceof ILMASplashPage)) {
                            //检查第一个页面是否为开机页
                            Object firstPage = manager.getPageAt(0);
                            if (firstPage instanceof ILMASplashPage) {
                                boolean legalForward = ((ILMASplashPage) firstPage)
                                        .switchTab(url, false);
                                if (legalForward) {
                                    manager.backForward(999);//清除所有非开机页的页面
                                    //重新取回栈顶页面，此时栈顶为开机页
                                    cur = manager.getCurrentActivity();
                                } else {
                                    if (callback != null) {
                                        String error_info = "参数格式不正确:[url]入参不正确!";
                                        callback.sendFailInfoJavascript(null, "10002", error_info);
                                    }
                                    return;
                                }
                            } else {
                                if (callback != null) {
                                    String error_info = "参数格式不正确:[url]入参不正确!";
                                    callback.sendFailInfoJavascript(null, "10002", error_info);
                                }
                                return;
                            }
                        }
                        // The second call passes true and its result decides between success and
                        // 10002. A false answer here reports a bad url even after the stack has
                        // already been popped.
                        if (((ILMASplashPage) cur).switchTab(url, true)) {
                            if (callback != null) {
                                callback.sendSuccessInfoJavascript((JSONObject) null);
                            }
                        } else {
                            if (callback != null) {
                                String error_info = "参数格式不正确:[url]入参不正确!";
                                callback.sendFailInfoJavascript(null, "10002", error_info);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the runnable, including one from the page managers or
                        // the casts, is reported as 10004 with its message.
                        e.printStackTrace();
                        if (callback != null) {
                            String error_info = "API内部错误:" + e.getMessage();
                            callback.sendFailInfoJavascript(null, "10004", error_info);
                        }
                    }

                }
            });
        }

    }
}
