/*
 * Keeps preloaded mini-app page contexts so a page can open without first building its WebView.
 * Two static stores are shared: a stack of generic contexts that fillPool tops up to poolSize, and
 * a map from entry URL to a context whose bridge, template page and script cacheOnePage already
 * loaded. takeContext hands out the URL-specific entry first and a generic one otherwise. It then
 * schedules a rebuild of whichever store it drained, one second later. buildCacheKey turns a URL
 * into an MD5 key, and pages whose URLs give the same key share one JS bridge.
 */
package com.wellebex.miniapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.h5update.H5ResourceMD5Utils;
import com.wellebex.update.H5OfflinePackManager;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 小程序应用的Context Factory 用来缓存Context
 */

public class LMAContextFactory {
    static final String TAG = LMAContextFactory.class.getName();
    /**
     * Generic contexts with the fixed multiload key and no page detail; filled only by cacheOne,
     * drained by takeContext and clearPool.
     */
    private static Stack<LMAContext> contextPool = new Stack<LMAContext>();
    /**
     * Entry URL to fully preloaded context; a later cacheOnePage for the same URL replaces the
     * entry, and takeContext removes it before returning it.
     */
    private static Map<String, LMAContext> contextMap = new HashMap<String, LMAContext>();
    /**
     * Target size of contextPool; lowering it never removes contexts already pooled.
     */
    private static int poolSize = 1;

    /**
     * Failures in the preset scan are logged and swallowed, so callers continue with whatever was
     * cached before the failure.
     */
    public static void prepareCache(Context context, String[] presetCache) {
        try {
            cachePresetPackages(context, presetCache);
        } catch (Exception e) {
            LogUtils.e(TAG, "prepare createPresetCache error", e);
        }
    }

    /**
     * 设置预缓存大小
     */
    public static synchronized void setPoolSize(int size) {
        poolSize = size;
    }

    /**
     * 缓存Context
     *
     * @throws Exception
     */
    @MainThread
    public static synchronized void fillPool(Context context) throws Exception {
        // Only the shortfall is built: with poolSize 1 and an empty stack exactly one cacheOne
        // runs, and a stack already at poolSize builds nothing.
        int poolSize2 = contextPool.size();
        for (int i = poolSize2; i < poolSize; i++) {
            cacheOne(context);
        }
    }

    /**
     * 清空Context
     *
     * @throws Exception
     */
    public static synchronized void clearPool() throws Exception {
        contextPool.clear();
    }


    /**
     * Matching is by exact URL string, so the same page with a different fragment or query counts
     * as not cached.
     */
    public static boolean isCached(String url) {
        if (contextMap.containsKey(url)) return true;
        else return false;
    }


    public static String getCachedPageName(String url) {
        if (contextMap.containsKey(url)) {
            return contextMap.get(url).getPageDetail().getName();
        } else return "";
    }

    /**
     * 获取缓存Context
     */
    public static synchronized LMAContext takeContext(final Context context, final String url) {
        try {
            if (contextMap.containsKey(url)) {
                LMAContext context1 = contextMap.get(url);
                contextMap.remove(url);

                // The replacement for this URL is built one second later via the handed-out view's
                // handler, and because cacheOnePage is synchronized on the class it waits for any
                // running factory call.
                context1.getView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            cacheOnePage(context.getApplicationContext(), url);
                        } catch (Exception ex) {
                            LogUtils.e(TAG, "exception null package", ex);
                        }
                    }
                }, 1000);

                return context1;
            } else if (contextPool.size() > 0) {
                LMAContext context1 = contextPool.pop();
                context1.getView().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            fillPool(context.getApplicationContext());
                        } catch (Exception ex) {
                            LogUtils.e(TAG, "exception null package", ex);
                        }
                    }
                }, 1000);

                return context1;
            }

        } catch (Exception ex) {
            // Any failure while taking or scheduling returns null, as do a missing map entry plus
            // an empty pool, so callers have to handle null.
            return null;
        }

        return null;
    }


    /**
     * 缓存一个页面
     */
    @SuppressLint("JavascriptInterface")
    private static synchronized void cacheOne(Context context) {
        LogUtils.d(TAG, "cacheOne start");
        Context container = new MutableContextWrapper(context.getApplicationContext());
        try {
            //创建一个Context  - 上下文
            LMAContext cacheContext = new LMAContext();
            // The shared key and null page detail make every pooled context interchangeable across
            // URLs.
            cacheContext.setMiniAppKey("multiload");

            cacheContext.bindPage(context, null);

            //对当前的webview进行初始化
            LMAView cacheView = new LMAView();


            cacheView.setContext(cacheContext);

            // The push comes last, so an exception earlier leaves the pool one short until the
            // next fillPool.
            contextPool.push(cacheContext);
            Log.v(TAG, "cache pool size" + contextPool.size());


        } catch (Exception ex) {
            LogUtils.e(TAG, "base cache error", ex);
        }

        LogUtils.d(TAG, "cacheOne finish");


    }

    /**
     * Extracts the route after '#', or /index when there is none. For http, https and file entries
     * the '#' is searched from index 8, past the scheme. For entries containing the vhost suffix
     * it is searched after the suffix, and for other entries anywhere. Example: an https entry
     * ending in #/detail gives /detail. Null or empty input, and a scheme entry of 8 characters or
     * fewer, come back unchanged.
     */
    private static String getPagePath(String entry) {
        String pageName = entry;

        if (!TextUtils.isEmpty(entry)) {
            if (entry.startsWith("http://") || entry.startsWith("https://") || entry.startsWith("file://")) {
                if (entry.length() > 8) {
                    int pos = entry.indexOf("#", 8);
                    if (pos > 0)
                        pageName = pageName.substring(pos + 1);
                    else pageName = "/index";
                }
            } else {

                int pos = entry.indexOf(".vhost.light.com");
                if (pos > 0) {
                    pos = entry.indexOf("#", pos);
                    if (pos > 0) {
                        pageName = pageName.substring(pos + 1);
                    } else pageName = "/index";
                } else {
                    pos = entry.indexOf("#");
                    if (pos > 0) {
                        pageName = entry.substring(pos + 1);
                    } else pageName = "/index";
                }
            }

        }


        return pageName;

    }


    @MainThread
    public static synchronized void cachePresetPackages(Context context, String[] presetCache) throws Exception {


        String str[] = null;
        // Entry names of the local stream folder are the available packages; if list() returns
        // null nothing is cached.
        File rootWebDir = new File(AppConfig.QII_LOCAL_STREAM_PATH);
        str = rootWebDir.list();
        //加入缓存



        if (presetCache != null && presetCache.length > 0) {
            if (str != null && str.length > 0) {
                // Only the first three presets are considered: five presets give min 3, two give
                // min 2.
                int min = presetCache.length > 3 ? 3 : presetCache.length;


                for (int i = 0; i < min; i++) {
                    String vHost = presetCache[i];
                    boolean hasMath = false;

                    if (!hasMath) {
                        for (int j = 0; j < str.length; j++) {
                            if (str[j].equals(presetCache[i])) {
                                hasMath = true;
                                break;
                            }
                        }
                    }

                    // The preset becomes a vhost-style entry for its app.miniapp.js, which
                    // buildCacheKey maps to a per-package key.
                    if (hasMath)
                        cacheOnePage(context, vHost + ".vhost.light.com/app.miniapp.js");
                }
            }

        }
    }

    /**
     * 缓存一个页面
     *
     * @param url1
     */
    @SuppressLint("JavascriptInterface")
    static synchronized void cacheOnePage(Context context, String url1) {
        LogUtils.d(TAG, "cacheOne start");
        Context container = new MutableContextWrapper(context.getApplicationContext());
        try {

            boolean newBridge = false;
            String key = buildCacheKey(url1);

            ILMAJSBridge jsBridge = LMAJSCoreManager.getInstance().getBridge(key);

            // Order matters here: register the multiload key and entry, load the bridge, record
            // the newest version folder, then preload the script.
            if (jsBridge == null) {
                newBridge = true;
                String mainPageFile = H5OfflinePackManager.getInstance().getPackageName(url1);


                LMAJSCoreManager.getInstance().setMultiLoadKey(key);
                LMAJSCoreManager.getInstance().addMultiLoad(key, mainPageFile, url1);
                jsBridge = LMAJSCoreManager.getInstance().loadBridge(key, true);
                String versionDir = findLatestVersionDir(context, mainPageFile);
                jsBridge.getInfo().setVersionDir(versionDir);

                LMAJSCoreManager.getInstance().preloadScript(key, url1);


            }


            //创建一个Context  - 上下文
            LMAContext cacheContext = new LMAContext();
            cacheContext.setMiniAppKey(key);

            LMAInfo.PageDetail pageDetail = new LMAInfo.PageDetail();

            // A fresh id per cached page, stored in its page detail and also sent in the template
            // URL as _pageId.
            String pageId = "lightweb-" + UUID.randomUUID().toString();
            pageDetail.setPageId(pageId);
            cacheContext.bindPage(context, pageDetail);


            //对当前的webview进行初始化
            LMAView cacheView = new LMAView();

            cacheView.setContext(cacheContext);

            cacheContext.setPageDetail(pageDetail);
            // The caller's Context object itself is exposed to page JavaScript as
            // window.callnativemethod.
            cacheView.getWebView().addJavascriptInterface(context, "callnativemethod");

            String lightUrl = LMAJSCoreManager.getInstance().getTemplateUrl(key) + "?_pageId=" + pageId;

            cacheView.getWebView().loadUrl(lightUrl);
            cacheContext.setPageData(new JSONObject().put("baseUrl", LMAJSCoreManager.getInstance().getBaseUrl(key)));
            // Only a newly loaded bridge receives the lightweb call; pages reusing a bridge skip
            // it.
            if (newBridge)
                jsBridge.invokeNative(cacheContext, "lightweb", null);

            // Reached only if every step succeeded; an exception above is logged and leaves the
            // map unchanged.
            contextMap.put(url1, cacheContext);

            Log.v(TAG, "cache pool size" + contextPool.size());


        } catch (Exception ex) {
            LogUtils.e(TAG, "base cache error", ex);
        }

        LogUtils.d(TAG, "cacheOne finish");


    }


    /**
     * Starts from the first listed subfolder and switches to a candidate whenever
     * BaseTool.compareVersion(candidate, current) returns 1. It returns an empty string when the
     * package folder is missing or holds no subfolders.
     */
    private static String findLatestVersionDir(Context context, String mainPageFile) {


        String latestVersion = "";
        String rootpath = AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream/";

        File qiiFile = new File(rootpath + mainPageFile);
        if (qiiFile.exists() && qiiFile.isDirectory() && qiiFile.listFiles() != null && qiiFile.listFiles().length > 0) {
            File[] dirs = qiiFile.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    return false;
                }
            });

            latestVersion = dirs.length > 0 ? dirs[0].getName() : "";
            for (File f : dirs) {
                long result = BaseTool.compareVersion(f.getName(), latestVersion);
                if (result == 1L) {
                    latestVersion = f.getName();
                }
            }

        }

        return latestVersion;
    }


    /**
     * Reduces an entry URL to its bridge key and hashes it with MD5. Where the URL has no http,
     * https, file or vhost form that the code recognizes, the key stays multiload, so all such
     * pages share one bridge. If an exception occurs, the key built so far is returned without
     * hashing; a null URL yields plain multiload.
     */
    private static String buildCacheKey(String url) {
        String key = "multiload";
        try {
            if (url.startsWith("file://")) {
                String[] paths = url.substring(7).split("/");
                if (paths != null && paths.length > 9) {
                    key = paths[7] + ".vhost.light.com/";
                    for (int i = 9; i<paths.length; i++) {
                        if (paths[i].contains(".js")) {
                            if (paths[i].contains("#"))
                                key += paths[i].substring(0, paths[i].length() - 1);
                            else
                                key += paths[i];
                            break;
                        }else   key += paths[i] + "/";

                    }
                }
            } else {

                //去除#号
                if (url.contains("#"))
                    url = url.replaceAll("#", "");


                if (url.startsWith("http://") || url.startsWith("https://")) {
                    if (url.length() > 8) {
                        // After removing '#', the key is scheme plus host: everything before the
                        // first '/' found at or after index 8.
                        int pos = url.indexOf("/", 8);
                        if (pos > 0) {
                            key = url.substring(0, pos);
                        }
                    }
                } else {
                    int pos = url.indexOf(".vhost.light.com");
                    if (pos > 0) {
                        // Here .js is searched from the start of the string, and the key keeps
                        // everything through it.
                        pos = url.indexOf(".js");
                        if (pos > 0)
                            key = url.substring(0, pos + 3);
                    }
                }
            }

            key = H5ResourceMD5Utils.getInstance().getStringMD5(key);//缓存的key使用md5值
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return key;
    }


}
