/*
 * Checks the JS-native page fragment under Robolectric by opening gmu routes the way the app does,
 * then running the main looper until the page renders or shows its failure view. serve starts a
 * loopback HTTP server that supplies bundles, and until idles the main looper repeatedly, for at
 * most five seconds, so results that background fetches post back are handled. The helpers open,
 * rendered, events, find and openedRoute are static and package-visible, and WeexModulesTest
 * reuses them. The tests cover bundle sources, the loading and failure views, header buttons,
 * global events, the back key, reload and login broadcasts, and offline packs.
 */
package com.wellebex.jsnative;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.update.H5OfflinePackManager;

import org.apache.weex.WXSDKInstance;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsNativePageTest {
    /**
     * Start page inside the app's assets, used wherever a test needs a page that renders without
     * any server.
     */
    public static final String ASSET_PAGE = "file:///android_asset/www/home/app.native.js";
    /**
     * The same bytes are served, written to disk and packed as every bundle in these tests, so any
     * page that renders here rendered this text.
     */
    static final String BUNDLE = "// { \"framework\": \"Vue\" }\nnew Vue({})";

    /** Serves the files of {@code files} (path to body) on loopback; other paths answer 404. */
    public static HttpServer serve(Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context on "/" matches every path, so a later context for a longer path, such as
        // /p/slow.js, takes over that path because HttpServer picks the longest matching prefix.
        server.createContext("/", ex -> {
            // The map is read on every request, so a test can add a body after the server starts,
            // as the refresh test does, and the server thread reads it while the test thread
            // writes.
            byte[] body = files.get(ex.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; a found file announces its exact byte
            // count.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            // close ends the exchange on both paths, including the 404 path where no body stream
            // was opened.
            ex.close();
        });
        server.start();
        return server;
    }

    public static String base(HttpServer server) {
        // Has no trailing slash, so callers append a path that starts with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Idles the main looper until {@code done} holds (5 s at most). */
    public static void until(BooleanSupplier done) throws InterruptedException {
        // done is checked before each idle, so a condition that already holds returns at once; the
        // 10 ms sleep gives server and worker threads time to post their results.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the deadline, so a timeout fails with the message "in time"
        // instead of falling through.
        assertTrue("in time", done.getAsBoolean());
    }

    /** Opens a gmu route as the app does and returns the page it hosts. */
    public static <T extends Fragment> T open(String route, Class<T> page, Bundle bundle) {
        Application app = RuntimeEnvironment.getApplication();
        // The test expects openGmu to answer 0 for a route it accepts; the page is only built once
        // the recorded GMUActivity intent is taken from the shadow application on the next line.
        assertEquals(0, GmuManager.getInstance().openGmu(app, route, null, bundle));
        // setup runs create, start and resume, so the fragments are attached before the list is
        // searched.
        Activity activity = Robolectric.buildActivity(GMUActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The first fragment of the requested type is returned; if there is none, the
        // AssertionError names both the type and the route.
        for (Fragment f : activity.getFragmentManager().getFragments()) if (page.isInstance(f)) return page.cast(f);
        throw new AssertionError("no " + page.getSimpleName() + " in " + route);
    }

    static CommonJsNativeFragment open(String route) {
        return open(route, CommonJsNativeFragment.class, null);
    }

    static boolean rendered(CommonJsNativeFragment f) {
        // The slow-fetch test sees two children while the loading view is up, so a count of
        // exactly 1 together with a root view means the loading view is gone and the page is in
        // place.
        return f.weexInstance != null && f.weexInstance.getRootView() != null && f.getContainer().getChildCount() == 1;
    }

    static List<Object[]> events(CommonJsNativeFragment f) {
        // Each entry is read elsewhere as a target ref or null, then the event name, then the
        // payload.
        return f.weexInstance.firedEvents;
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        // Checks the view before its children, so the outermost match wins; when text is given the
        // view is cast to TextView, so type must then be TextView or a subclass of it.
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return type.cast(view);
        // The condition is tested again on each pass, so a view that is not a group skips the
        // loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static TextView refreshButton(View view) {
        // Returns null while no failure view is shown; the tests use this to wait for the button
        // to appear or to vanish.
        return find(view, TextView.class, "刷新");
    }

    static void write(File file, byte[] data) throws Exception {
        // Creates the sandbox subfolders that pages look in; the result is ignored because the
        // folder may already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
    }

    @Test
    public void pageTakesItsBundleFromEachSourceAndHidesTheLoadingView() throws Exception {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        files.put("/p/page.js", BUNDLE.getBytes());
        HttpServer server = serve(files);
        try {
            CommonJsNativeFragment asset = open("gmu://jsnative?startPage=" + ASSET_PAGE);
            until(() -> rendered(asset));
            // The root view is wrapped: its parent, not the root itself, is the container's only
            // child.
            assertSame(asset.weexInstance.getRootView().getParent(), asset.container.getChildAt(0));

            // Holds the /p/slow.js answer until the loading view has been checked; the handler
            // waits at most 5 s and then answers anyway.
            CountDownLatch fetched = new CountDownLatch(1);
            // This path is longer than "/", so this handler answers it even though serve
            // registered "/" first.
            server.createContext("/p/slow.js", ex -> {
                try { fetched.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                ex.sendResponseHeaders(200, BUNDLE.length());
                try (OutputStream out = ex.getResponseBody()) { out.write(BUNDLE.getBytes()); }
            });
            CommonJsNativeFragment http = open("gmu://jsnative?startPage=" + base(server) + "/p/slow.js?a=1");
            // open returns while the handler is still blocked, so the container holds the page's
            // view plus the loading view.
            assertEquals("loading view shown while fetching", 2, http.getContainer().getChildCount());
            fetched.countDown();
            until(() -> rendered(http));
            // The start page's query a=1 reaches paramsMap under inputParam, holding the string
            // "1".
            assertEquals("1", ((com.alibaba.fastjson.JSONObject) http.paramsMap.get("inputParam")).getString("a"));

            // The Landscape route opens the same fragment type; the wxpage address with host and
            // port is expected to be fetched over http, as the pageUri scheme check shows.
            CommonJsNativeFragment wx = open("gmu://jsnativeLandscape?startPage=wxpage://127.0.0.1:" + server.getAddress().getPort() + "/p/page.js");
            until(() -> rendered(wx));
            assertEquals("http", wx.pageUri.getScheme());

            // a widget's page that is on disk is rendered from there, not fetched
            write(new File(GmuUtils.getSandBoxPathNoSlash() + "/offline/w1/index.js"), BUNDLE.getBytes());
            CommonJsNativeFragment widget = open("gmu://jsnative?startPage=http://w1.vhost.light.com/index.js?v=2");
            until(() -> rendered(widget));
            assertEquals("file", widget.pageUri.getScheme());
            // The query v=2 from the start page is carried onto the file path.
            assertTrue(widget.pageUri.toString().endsWith("/offline/w1/index.js?v=2"));
        } finally {
            // stop(0) shuts the server down at once, even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void unreadableBundleShowsFailureViewWhoseRefreshLoadsAgain() throws Exception {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        HttpServer server = serve(files);
        try {
            CommonJsNativeFragment http = open("gmu://jsnative?startPage=" + base(server) + "/late.js");
            // files is empty at this point, so the fetch gets a 404 and the failure view is
            // expected.
            until(() -> refreshButton(http.container) != null);
            assertEquals("loading view gone", 1, http.getContainer().getChildCount());
            // Added only now, so the refresh has to fetch again to succeed.
            files.put("/late.js", BUNDLE.getBytes());
            refreshButton(http.container).performClick();
            // Both must hold: the page renders and the failure view with its button is gone.
            until(() -> rendered(http) && refreshButton(http.container) == null);

            // An asset path that does not exist fails the same way, without any server involved.
            CommonJsNativeFragment asset = open("gmu://jsnative?startPage=file:///android_asset/www/none.js");
            until(() -> refreshButton(asset.container) != null);
        } finally {
            server.stop(0);
        }
    }

    static String openedRoute() {
        // Takes the next recorded activity start, so each call sees a new one; returns null when
        // no activity was started since the last call.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getStringExtra(GmuManager.BUNDLE_KEY_GMU_URL);
    }

    @Test
    public void headerButtonsAnswerJsOrOpenTheirAddress() throws Exception {
        CommonJsNativeFragment f = open("gmu://jsnative?startPage=" + ASSET_PAGE);
        List<Object> clicks = new java.util.ArrayList<>();
        // A header tap can happen many times, so answers must come through invokeAndKeepAlive; a
        // plain invoke fails the test.
        org.apache.weex.bridge.JSCallback callback = new org.apache.weex.bridge.JSCallback() {
            public void invoke(Object data) { fail("a header callback stays alive"); }
            public void invokeAndKeepAlive(Object data) { clicks.add(data); }
        };
        TextView right1 = f.getHeader().getRightBtn1(), right2 = f.getHeader().getRightBtn2(), left1 = f.getHeader().getLeftBtn1();
        // Two successive calls fill right button 1 and then right button 2.
        f.setRightNavButton(null, null, "Go", null, null, null);
        f.setRightNavButton(null, null, "Web", null, "http://127.0.0.1:1/x.html", null);
        assertEquals("Go", right1.getText().toString());
        assertEquals("Web", right2.getText().toString());
        right2.performClick();
        // An address on the button opens a web gmu, with the address URL-encoded as startPage.
        assertEquals("gmu://web?startPage=http%3A%2F%2F127.0.0.1%3A1%2Fx.html", openedRoute());
        // Each clear hides one button: the second goes first, then the first.
        f.clearRightNavButton();
        assertEquals(View.GONE, right2.getVisibility());
        assertEquals(View.VISIBLE, right1.getVisibility());
        f.clearRightNavButton();
        assertEquals(View.GONE, right1.getVisibility());

        com.alibaba.fastjson.JSONObject item = new com.alibaba.fastjson.JSONObject();
        item.put("title", "Back");
        f.setLeftNavItem(item, callback);
        assertEquals("Back", left1.getText().toString());
        left1.performClick();
        left1.performClick();
        // Two taps give two identical click answers through the kept-alive callback.
        assertEquals("[{\"data\":{\"result\":\"success\",\"status\":\"click\"}}, {\"data\":{\"result\":\"success\",\"status\":\"click\"}}]", clicks.toString());
        f.clearLeftNavButton();
        assertEquals(View.GONE, left1.getVisibility());
        // An address ending in .js opens a jsnative route instead of a web one.
        f.setLeftNavButton(null, null, "Js", null, "http://127.0.0.1:1/p.js", null);
        left1.performClick();
        assertEquals("gmu://jsnative?startPage=http%3A%2F%2F127.0.0.1%3A1%2Fp.js", openedRoute());
        // After the left item was cleared and set again with an address, the earlier callback gets
        // no third answer.
        assertEquals(2, clicks.size());
        // One tap started exactly one activity.
        assertNull(openedRoute());
    }

    static boolean fired(CommonJsNativeFragment f, String event) {
        // Counts only events with no target ref, that is, with a null first element.
        for (Object[] e : events(f)) if (e[0] == null && event.equals(e[1])) return true;
        return false;
    }

    @Test
    public void globalEventsReachThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GmuManager.getInstance().openGmu(app, "gmu://main");
        Activity main = Robolectric.buildActivity(com.wellebex.lightview.apppreview.PreviewGMUActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        CommonJsNativeFragment f = null;
        for (Fragment page : main.getFragmentManager().getFragments()) if (page instanceof CommonJsNativeFragment) f = (CommonJsNativeFragment) page;
        // Copied into a final local so the lambda can use it.
        CommonJsNativeFragment home = f;
        until(() -> rendered(home));
        View decor = main.getWindow().getDecorView();
        int height = decor.getHeight();
        // The test expects a global layout after doubling the decor's height to fire
        // softKeyboardDidShow, and restoring the height to fire softKeyboardWillHide.
        decor.layout(0, 0, decor.getWidth(), height * 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue("softKeyboardDidShow", fired(f, "softKeyboardDidShow"));
        decor.layout(0, 0, decor.getWidth(), height);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue("softKeyboardWillHide", fired(f, "softKeyboardWillHide"));

        // what HybridCore tells this page's activity when the app goes to the background and back
        Field field = com.wellebex.gmubase.widget.PageBaseActivity.class.getDeclaredField("mAppStateCallback");
        // mAppStateCallback is private to PageBaseActivity, so it is reached by reflection.
        field.setAccessible(true);
        ((HybridCore.IAppStateCallback) field.get(main)).onDeactivated();
        ((HybridCore.IAppStateCallback) field.get(main)).onActivated();
        assertTrue(fired(f, "onApplicationDidEnterBackground"));
        assertTrue(fired(f, "onApplicationWillEnterForeground"));
        com.wellebex.gmubase.widget.TabBarGroup tabs = find(decor, com.wellebex.gmubase.widget.TabBarGroup.class, null);
        tabs.getChildAt(0).performClick(); // the shown tab, tapped again
        // Tapping the tab again fires onTabBarItemSelected last, with index 0 as its JSON payload.
        Object[] last = events(f).get(events(f).size() - 1);
        assertEquals("onTabBarItemSelected", last[1]);
        assertEquals("{\"index\":0}", last[2].toString());

    }

    static boolean backConsumed(CommonJsNativeFragment f) {
        // Sends only an ACTION_DOWN back key to the page's view; true means the page kept the key.
        return f.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyIsKeptOnlyWhenThePageSaysSo() throws Exception {
        // A plain page lets back through; the disableBack route query, disableSwipeGestureBack in
        // the start page's own query and the mCanNotBack argument each keep it.
        assertFalse(backConsumed(open("gmu://jsnative?startPage=" + ASSET_PAGE)));
        assertTrue(backConsumed(open("gmu://jsnative?disableBack=true&startPage=" + ASSET_PAGE)));
        assertTrue("query of the start page", backConsumed(open("gmu://jsnative?startPage=" + ASSET_PAGE + "?disableSwipeGestureBack=true")));
        Bundle args = new Bundle();
        args.putBoolean("mCanNotBack", true);
        assertTrue(backConsumed(open("gmu://jsnative?startPage=" + ASSET_PAGE, CommonJsNativeFragment.class, args)));
    }

    @Test
    public void reloadAndLoginBroadcastsReachThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File gmuDir = new File(GmuUtils.getSandBoxPathNoSlash(), "preview");
        // The jsnative entry in this preview config turns on enableReloadPageForUserStatus, which
        // the ONLOGINOUT part below relies on.
        write(new File(gmuDir, "gmu/jsnative.gmu"), "{\"class\":\"com.wellebex.jsnative.CommonJsNativeFragment\",\"config\":{\"enableReloadPageForUserStatus\":true}}".getBytes());
        GmuManager.getInstance().reloadGMUfile(gmuDir.getPath());
        CommonJsNativeFragment first, login;
        try {
            first = open("gmu://jsnative?startPage=" + ASSET_PAGE);
            login = open("gmu://jsnative?startPage=" + ASSET_PAGE);
        } finally {
            // Passing null restores the default gmu files even when open fails, so later tests are
            // not affected.
            GmuManager.getInstance().reloadGMUfile(null);
        }
        until(() -> rendered(login));
        WXSDKInstance before = login.weexInstance;
        // The reload broadcast goes through LocalBroadcastManager and is expected to replace the
        // weex instance after one idle.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("js_framework_reload"));
        ShadowLooper.idleMainLooper();
        assertNotSame("reloaded", before, login.weexInstance);
        until(() -> rendered(login));

        before = login.weexInstance;
        // ONLOGINOUT is sent as a global app broadcast; the shown page keeps its instance until it
        // is hidden and shown again.
        app.sendBroadcast(new Intent("ONLOGINOUT"));
        ShadowLooper.idleMainLooper();
        assertSame("reloads when shown again", before, login.weexInstance);
        login.getFragmentManager().beginTransaction().hide(login).commitNow();
        login.getFragmentManager().beginTransaction().show(login).commitNow();
        assertNotSame(before, login.weexInstance);

        // ONLOGINSUCCESS is expected to finish the page's activity.
        app.sendBroadcast(new Intent("ONLOGINSUCCESS"));
        ShadowLooper.idleMainLooper();
        assertTrue("the login page closes", login.getActivity().isFinishing());
    }

    @Test
    public void offlinePackIsDownloadedSyncedAndServesItsPages() throws Exception {
        // Builds a pack in memory with a manifest of version 1.0.2, index.js, and an entry whose
        // path climbs two folders above the pack.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"version\":\"1.0.2\"}".getBytes());
            out.putNextEntry(new ZipEntry("index.js"));
            out.write(BUNDLE.getBytes());
            out.putNextEntry(new ZipEntry("../../escape.js"));
            out.write(BUNDLE.getBytes());
        }
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        files.put("/pack.zip", zip.toByteArray());
        HttpServer server = serve(files);
        List<Integer> done = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records the code of each message it handles and checks that the 1122333 message carries
        // appId pk2.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                done.add(msg.what);
                if (msg.what == 1122333) assertEquals("pk2", msg.getData().getString("appId"));
            }
        };
        H5OfflinePackManager packs = GmuManager.getInstance().getOfflineUpdateManager();
        try {
            packs.applyStreamPack4PreView(base(server) + "/pack.zip", "1.0.2", "pk2", handler, "jsnative", "{}");
            // No /none.zip exists, so this download gets a 404.
            packs.applyStreamPack4PreView(base(server) + "/none.zip", "1.0.2", "pk3", handler, "jsnative", "{}");
            // Waits for one message per pack request.
            until(() -> done.size() == 2);
        } finally {
            server.stop(0);
        }
        // Both codes must arrive, one for each of the two requests.
        assertTrue(done.contains(1122333) && done.contains(1122334));
        String sandbox = GmuUtils.getSandBoxPathNoSlash();
        assertTrue(new File(sandbox + "/offline/pk2/index.js").isFile());
        assertFalse("stays in the pack folder", new File(sandbox + "/escape.js").exists());

        // the page waits for the pack's sync (OFFLINE_PACK_UPDATE 1), then loads from it
        CommonJsNativeFragment page = open("gmu://jsnative?startPage=pk2.vhost.light.com/index.js");
        until(() -> rendered(page));
        // The page address is the pack file's absolute path, with no query.
        assertEquals("file://" + new File(sandbox, "offline/pk2/index.js").getAbsolutePath(), page.pageUri.toString());
        // The pack info map is keyed by the vhost name, and its value includes the pack's version.
        assertTrue(packs.getPackInfoMap().get("pk2.vhost.light.com").contains("1.0.2"));
        // no such pack: OFFLINE_PACK_UPDATE -1, the page fails instead of loading for ever
        CommonJsNativeFragment missing = open("gmu://jsnative?startPage=pk3.vhost.light.com/index.js");
        until(() -> refreshButton(missing.container) != null);
        // The failed pack is still flagged as needing a sync.
        assertTrue(H5OfflinePackManager.needSyncUpdate("pk3.vhost.light.com"));
    }
}
