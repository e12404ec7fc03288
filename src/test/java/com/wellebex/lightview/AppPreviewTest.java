/*
 * Robolectric tests that call the `lightview.startPreview` JS API and check, for each preview
 * type, which page opens, what it receives, how the loading dialog behaves and which result codes
 * come back for bad input. Before each test, `setUp` starts a local file server on port 18081 and
 * follows the splash screen to the host main page. Tests serve zips built in memory by `appZip` or
 * `packZip` through `files.put`. They then reach the opened page by following activities, reading
 * the next started Intent or searching the view tree with `findWebView`. `tearDown` stops the
 * server and resets the static preview state so that no test sees another's preview.
 */
package com.wellebex.lightview;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.JsApi;
import com.wellebex.StartApp;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.jsnative.JsNativePageTest;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.apppreview.AppPreviewManager;
import com.wellebex.lightview.apppreview.FabUtil;
import com.wellebex.lightview.apppreview.LoadingDialog;
import com.wellebex.lightview.apppreview.PreviewSplashActivity;
import com.wellebex.lightview.base.util.ToolUtil;
import com.wellebex.lightview.guidepage.GuideActivity;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniappdebug.LMADebugManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.PreviewFileServer;

import static com.wellebex.miniapp.MiniAppEngineTest.assertPatch;
import static com.wellebex.miniapp.MiniAppEngineTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPreviewTest {
    /**
     * One `JsApi` per test instance; every preview call goes through its `call` method, which
     * returns the JSON answer whose `resultCode` and `data` the tests read.
     */
    private final JsApi api = new JsApi();
    private PreviewFileServer files;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        files = new PreviewFileServer(18081, null).start();
        // Following the splash activity gives the host main page, which later
        // `StartApp.follow(main)` calls start from to reach the previewed page.
        main = StartApp.follow(Robolectric.buildActivity(CommonSplashActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        // The calls below reset a server, static helpers, singletons and a static field, all of
        // which outlive this test instance; skipping one would leave a preview, dialog, floating
        // button or debug session open for the next test.
        files.stop();
        LoadingDialog.dismissLoading();
        FabUtil.hide();
        GmuManager.getInstance().reloadGMUfile(null);
        GmuManager.getInstance().setPreviewStatus(false);
        AppPreviewManager.debugServer = "";
        LMADebugManager.getInstance().stopDebug(false);
    }

    /** A previewed app: its own main GMU (one tab "Demo"), a launch image and one guide image. */
    static byte[] appZip() throws Exception {
        // One PNG buffer is reused for both images, and the zip buffer holds the finished archive.
        ByteArrayOutputStream png = new ByteArrayOutputStream(), zip = new ByteArrayOutputStream();
        // A 4x4 bitmap encoded as PNG is enough, since the tests only check that the files exist
        // and are used.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("App/Resource/gmu/lightIn_main.gmu"));
            // The main GMU names `PreviewGMUActivity` and one tab titled "Demo"; the first test
            // reads that title back to prove the app's own main page replaced the host's.
            out.write(("{\"class\":\"com.wellebex.lightview.apppreview.PreviewGMUActivity\",\"config\":{\"tabs\":"
                    + "[{\"title\":\"Demo\",\"gmu\":\"gmu://lightIn_personal\"}]}}").getBytes());
            // The same PNG bytes go to the launch image and to a single file under `www/splash`,
            // which matches the guide pager's expected count of one page.
            for (String image : new String[]{"App/Info/LaunchImage/LaunchImage-700-568h@2x.png", "App/Resource/www/splash/0.png"}) {
                out.putNextEntry(new ZipEntry(image));
                out.write(png.toByteArray());
            }
        }
        // The bytes are read only after the try block has closed the stream, because closing
        // writes the zip's central directory; reading earlier would give an archive that cannot be
        // unzipped.
        return zip.toByteArray();
    }

    /**
     * Returns only the `resultCode` string of a `startPreview` answer, for the error-code test.
     */
    private String code(String json) throws Exception {
        return api.call("lightview.startPreview", json).getString("resultCode");
    }

    /**
     * Each call consumes one queued Intent from the shadow application, so calls must match the
     * order in which pages were started; it returns null when none is left.
     */
    private static Intent nextPage() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String url(Intent page) {
        return page.getStringExtra(GmuManager.BUNDLE_KEY_GMU_URL);
    }

    private static JSONObject input(Intent page) {
        // Reads the input parameters from the `GmuConfig` parcelable that the started page
        // carries, which is where `startPage` and `previewId` end up.
        return ((GmuConfig) page.getParcelableExtra(PageBaseActivity.BUNDLE_KEY_GMU_CONFIG)).getInputParams();
    }

    @Test
    public void appPreviewDownloadsUnzipsThenOpensSplashGuideAndTheAppsOwnMain() throws Exception {
        // The zip is served under the name "demo", which is the `appId` that the next call asks
        // for.
        files.put("demo", appZip());
        JSONObject answer = api.call("lightview.startPreview", "{type:'app',appId:'demo'}");
        assertEquals("success", answer.getJSONObject("data").getString("result"));
        // Following the host page now yields the preview's own splash rather than a GMU page.
        Activity splash = StartApp.follow(main);
        assertTrue(splash instanceof PreviewSplashActivity);
        // Advances the main looper clock by one second before the splash is followed on; the
        // storage permission is granted before the guide is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity guide = StartApp.follow(splash);
        assertTrue(guide instanceof GuideActivity);
        ViewPager pager = guide.findViewById(R.id.welcome_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        // Clicking the only guide page leaves the guide and opens the app's main page.
        pager.getChildAt(0).performClick();
        Activity appMain = StartApp.follow(guide);
        assertEquals("Demo", ((GMUActivity) appMain).mGmuBundles[0].getString(PageBaseActivity.BUNDLE_KEY_GMU_TITLE));
        // This also checks that the loading dialog opened for the preview is gone by the time the
        // app's main page is up.
        assertFalse("the loading dialog closes on the app's main page", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void jsnH5MiniAppAndOfflinePreviewsOpenTheirRoutesAndStartDebugging() throws Exception {
        // The jsn page gets `startPage` URL-encoded into its gmu URL, so "a/b.js" becomes
        // "a%2Fb.js", and its input carries the current preview id.
        api.call("lightview.startPreview", "{type:'jsn',previewUrl:'u1',inputParams:{startPage:'a/b.js'}}");
        Intent page = nextPage();
        assertTrue(url(page).startsWith("gmu://lightIn_jsn?startPage=a%2Fb.js"));
        assertEquals(AppPreviewManager.getPreviewId(), input(page).getString("previewId"));
        api.call("lightview.startPreview", "{type:'h5',inputParams:{startPage:'http://127.0.0.1:18081/x'}}");
        page = nextPage();
        assertEquals("http://127.0.0.1:18081/x", input(page).getString("startPage"));
        assertTrue(url(page).startsWith("gmu://lightIn_web?"));
        // For miniapp, the given `debugServer` turns on JS core debug mode and becomes its debug
        // key; debugging is stopped right after, so the offline case below must turn it on by
        // itself.
        api.call("lightview.startPreview", "{type:'miniapp',debugServer:'ws://127.0.0.1:1',inputParams:{startPage:'app1'}}");
        assertEquals("gmu://miniapp", url(page = nextPage()));
        assertEquals("app1", input(page).getString("startPage"));
        assertTrue(LMAJSCoreManager.getInstance().isDebugMode());
        assertEquals("ws://127.0.0.1:1", LMAJSCoreManager.getInstance().getDebugKey());
        LMADebugManager.getInstance().stopDebug(false);

        files.put("pack.zip", appZip());
        // For offline types, `appId` is the full download URL: "pack.zip" is unpacked to
        // `offline/lightviewpack` in the sandbox and served as host
        // "lightviewpack.vhost.light.com". Likewise, "web.zip" becomes "lightviewweb" in a later
        // test.
        api.call("lightview.startPreview", "{type:'offline-lightweb',debugServer:'ws://127.0.0.1:1',"
                + "appId:'http://127.0.0.1:18081/file/pack.zip',inputParams:{startPage:'/index.html'}}");
        assertEquals("gmu://lightweb?startPage=lightviewpack.vhost.light.com%2Findex.html", url(nextPage()));
        assertTrue(new File(GmuUtils.getSandBoxPathNoSlash(), "offline/lightviewpack/App/Resource/www/splash/0.png").isFile());
        assertTrue("debugging starts for offline-lightweb too", LMAJSCoreManager.getInstance().isDebugMode());
    }

    @Test
    public void badCodesAnswerTheirErrorsAndACachedZipIsReused() throws Exception {
        // The codes are 10001 for a missing or unknown type ("zip"), 10002 for an empty `appId`,
        // and 10004 when the download is missing or is not a zip.
        assertEquals("10001", code("{}"));
        assertEquals("10001", code("{type:'zip'}"));
        assertEquals("10002", code("{type:'app',appId:''}"));
        assertEquals("10002", code("{type:'offline-jsn',appId:'',inputParams:{startPage:'a'}}"));
        assertEquals("10004", code("{type:'app',appId:'gone'}"));
        assertEquals("10004", code("{type:'offline-h5',appId:'http://127.0.0.1:18081/file/gone.zip',inputParams:{startPage:'a'}}"));
        files.put("bad", "not a zip".getBytes());
        assertEquals("10004", code("{type:'app',appId:'bad'}"));
        // A failed unzip leaves no folder named after the `appId` in the app directory and leaves
        // no loading dialog open.
        assertFalse(new File(ToolUtil.getAppDirectory(), "bad").exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A zip already in the app directory under the `appId` is used as is: "kept" is never put
        // on the server, yet the call answers "0" and opens the preview splash.
        new File(ToolUtil.getAppDirectory()).mkdirs();
        Files.write(new File(ToolUtil.getAppDirectory(), "kept").toPath(), appZip());
        assertEquals("0", code("{type:'app',appId:'kept'}"));
        assertEquals(PreviewSplashActivity.class.getName(), nextPage().getComponent().getClassName());
    }

    @Test
    public void loadingDialogShowsTheTypesImageUntilThePageIsUp() throws Exception {
        // A jsn preview shows the jsn loading image, and by the time following the page returns,
        // the dialog is already closed.
        api.call("lightview.startPreview", "{type:'jsn',inputParams:{startPage:'file:///android_asset/www/home/app.native.js'}}");
        StartApp.follow(main);
        assertEquals(R.drawable.loading_jsn, shadowOf(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_image)).getDrawable()).getCreatedFromResId());
        assertFalse("closed once the page has rendered", ShadowDialog.getLatestDialog().isShowing());

        // An h5 preview keeps its dialog, with the h5 image, open until the WebView client reports
        // the page finished. The test calls `onPageFinished` by hand and idles the looper so the
        // close can run.
        api.call("lightview.startPreview", "{type:'h5',inputParams:{startPage:'http://127.0.0.1:18081/x'}}");
        Activity web = StartApp.follow(main);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.loading_h5, shadowOf(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_image)).getDrawable()).getCreatedFromResId());
        WebView page = findWebView(web.getWindow().getDecorView());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An offline pack with a light-web bundle and an H5 page. */
    private static byte[] packZip() throws Exception {
        // Both entries sit at the zip root, so "/index.html" and "/app.js" map straight onto them
        // once unpacked.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("app.js"));
            out.write("var started = true;".getBytes());
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>offline</p>".getBytes());
        }
        return zip.toByteArray();
    }

    @Test
    public void lightwebAndOfflinePreviewsRunTheirPageAndCloseTheLoadingDialog() throws Exception {
        // A separate HTTP server serves `app.miniapp.js` for the online lightweb case. The
        // `finally` block stops it even if an assertion fails, so its port is freed.
        HttpServer site = JsNativePageTest.serve(Collections.singletonMap("/app.miniapp.js", "Page('/index',{render:function(){return '<p>online</p>'}});".getBytes()));
        try {
            api.call("lightview.startPreview", "{type:'lightweb',inputParams:{startPage:'" + JsNativePageTest.base(site) + "/'}}");
            Activity light = StartApp.follow(main);
            // Arrays let the polling lambdas store the WebView or activity they find.
            WebView[] view = {null};
            waitFor(() -> (view[0] = findWebView(light.getWindow().getDecorView())) != null);
            // Progress 100 is fed in by hand before the rendered patch of the online page is
            // checked.
            shadowOf(view[0]).getWebChromeClient().onProgressChanged(view[0], 100);
            assertPatch(view[0], "<p>online</p>");
        } finally {
            site.stop(0);
        }

        files.put("web.zip", packZip());
        api.call("lightview.startPreview", "{type:'offline-h5',appId:'http://127.0.0.1:18081/file/web.zip',inputParams:{startPage:'/index.html'}}");
        Activity[] web = {main};
        // `waitFor` polls until following `main` gives a new activity, which is the offline-h5
        // page.
        waitFor(() -> (web[0] = StartApp.follow(main)) != main);
        WebView page = findWebView(web[0].getWindow().getDecorView());
        assertEquals("file://" + GmuUtils.getSandBoxPathNoSlash() + "/offline/lightviewweb/index.html", shadowOf(page).getLastLoadedUrl());

        files.put("light.zip", packZip());
        api.call("lightview.startPreview", "{type:'offline-lightweb',appId:'http://127.0.0.1:18081/file/light.zip',inputParams:{startPage:'/app.js'}}");
        // For offline-lightweb, the test polls until a page follows and the loading dialog has
        // closed.
        waitFor(() -> StartApp.follow(web[0]) != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse("closed once the light-web page has started", ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree has
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
