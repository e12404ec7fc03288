/*
 * Drives the mini-app engine end to end under Robolectric. writeApp lays out a local pack, and
 * open wires a bridge, page context, view and template before triggering navigation. waitFor and
 * assertPatch then idle the main looper until the WebView's last evaluated script is the expected
 * patch. The tests cover local and remote bundles, sync and async JS API calls with their error
 * codes, timers and console logging, threads waiting on a page view, and the prepared-context
 * cache. tearDown releases every loaded bridge, leaves XUI mode and deletes the permission config,
 * so state set in one test does not reach the next.
 */
package com.wellebex.miniapp;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.jsnative.JsNativePageTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniAppEngineTest {
    /**
     * Shared start of a bundle: an /index page whose render returns its data as JSON, with onLoad
     * opened and p bound to the page. Each test appends statements plus the closing "}});", so the
     * final patch shows exactly what setData received.
     */
    private static final String RENDER = "Page('/index',{data:{},render:function(d){return JSON.stringify(d)},onLoad:function(){var p=this;";

    @Before
    public void setUp() {
        Robolectric.buildActivity(FragmentActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Iterates over a copy of the bridges, so the loop does not depend on whether release
        // changes the manager's map; the null check covers a test that never loaded a bridge.
        if (LMAJSCoreManager.getInstance().getBridges() != null) {
            for (ILMAJSBridge bridge : new ArrayList<>(LMAJSCoreManager.getInstance().getBridges().values())) bridge.release();
        }
        HybridCore.getInstance().exitXUIMode();
        AppConfig.deleteConfig("jsapi_permission");
    }

    /** A local mini app: <files>/data/<id>/ (an offline-pack root) with manifest.json and the bundle. */
    public static File writeApp(String id, String bundle) throws IOException {
        // Files.writeString truncates existing files, so writing the same id again replaces that
        // pack's manifest and bundle.
        File dir = new File(AppConfig.QII_LOCAL_STREAM_PATH, id);
        dir.mkdirs();
        Files.writeString(new File(dir, "manifest.json").toPath(), "{\"version\":\"1.0\"}");
        Files.writeString(new File(dir, "app.miniapp.js").toPath(), bundle);
        return dir;
    }

    /** Opens page "p1" of the app as LMAFragment joins it: bridge, context, view, template, bundle, navigate. */
    public static WebView open(String key, boolean remote) {
        final ILMAJSBridge bridge = LMAJSCoreManager.getInstance().loadBridge(key);
        final LMAContext page = new LMAContext();
        page.setMiniAppKey(key);
        page.bindPage(HybridCore.getInstance().getContext(), null);
        LMAView view = new LMAView();
        view.setContext(page);
        LMAInfo.PageDetail detail = new LMAInfo.PageDetail();
        detail.setUrl(LMAJSCoreManager.getInstance().getTemplateUrl(key));
        detail.setPageId("p1");
        page.setPageDetail(detail);
        // Set before loadUrl so that the shadow WebView runs the client's page-started and
        // page-finished callbacks for the template load.
        shadowOf(view.getWebView()).performSuccessfulPageLoadClientCallbacks();
        view.getWebView().loadUrl(detail.getUrl());
        // For a remote app, downloadPage fetches the bundle first and its callback hands the
        // script to invokeNative; a local app is started with no script.
        if (remote) {
            LMAJSCoreManager.getInstance().downloadPage(key, (state, script) -> bridge.invokeNative(page, "miniapp", script));
        } else {
            bridge.invokeNative(page, "miniapp", null);
        }
        // Navigation comes last and targets pageId "p1", the same id the page detail carries, so
        // the render for /index is sent to this view.
        bridge.loadUrl("__thread__.triggerEvent('navigate',{path:'/index',pageId:'p1'})");
        return view.getWebView();
    }

    /** Idles the main looper until done (5 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 5000 ms and returns without failing on timeout. Callers
        // must therefore assert afterwards, as assertPatch does.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
        }
    }

    /** The page's last patch, once it is the one expected. */
    public static void assertPatch(WebView web, String html) throws InterruptedException {
        // JSONObject.quote turns the HTML into a JS string literal and escapes "/", so "<p>x</p>"
        // is expected as LMA.applyPatch("<p>x<\/p>").
        String expected = "LMA.applyPatch(" + JSONObject.quote(html) + ")";
        waitFor(() -> expected.equals(shadowOf(web).getLastEvaluatedJavascript()));
        // Asserted again after waiting, so that a timeout fails with the actual last script in the
        // message.
        assertEquals(expected, shadowOf(web).getLastEvaluatedJavascript());
    }

    public static String pref(String key) {
        // Returns null when the key was never stored; tests use this to tell a performed writeData
        // from a refused one.
        return RuntimeEnvironment.getApplication().getSharedPreferences("light_winner_pref", Context.MODE_PRIVATE).getString(key, null);
    }

    private static List<String> jsLog() {
        List<String> lines = new ArrayList<>();
        // Keeps only LMAV8Bridge messages that start with "js_console". The expected lines show
        // each argument followed by a space, e.g. console.log('done',n) appears as
        // "js_console_log:done 3 ".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LMAV8Bridge")) if (item.msg.startsWith("js_console")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void localAndRemoteAppsRunTheirBundleIntoThePage() throws Exception {
        // The render joins a*b, which is 42, with __base__.bundleUrl. The patch therefore also
        // shows where the bundle was loaded from: a file path for the local app and the server URL
        // for the remote one.
        String bundle = "Page('/index',{data:{a:6,b:7},render:function(d){return d.a*d.b+' '+__base__.bundleUrl}});";
        File dir = writeApp("local1", bundle);
        assertPatch(open("local1", false), "42 file://" + dir + "/app.miniapp.js");
        // Opening the local app is expected to leave template.html in the pack directory.
        assertTrue(new File(dir, "template.html").isFile());

        // Port 0 lets the OS choose a free loopback port; the real port is read back after start
        // to build the origin.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.miniapp.js", exchange -> {
            byte[] body = bundle.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            HybridCore.MiniAppInfo info = new HybridCore.MiniAppInfo();
            // The app's URL is origin plus "index.html", while the patch expects origin plus
            // "app.miniapp.js", so the bundle URL is expected to be resolved against the app's
            // URL.
            info.url = origin + "index.html";
            HybridCore.getInstance().getMiniAppList().put("remote1", info);
            assertPatch(open("remote1", true), "42 " + origin + "app.miniapp.js");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void jsApiCallsAnswerTheBundle() throws Exception {
        HttpServer server = JsNativePageTest.serve(Collections.singletonMap("/echo", "pong".getBytes()));
        // onLoad chains writeData, then a stream.invoke against the echo server, then setData of
        // async and stream. Before any callback runs, callSync sets sync, which is why sync comes
        // first in the merged data of the last patch.
        writeApp("api1", RENDER + "var v=String(6*7);"
                + "LightJSBridge.call('winner.writeData',{key:'answer',value:v},function(r){"
                + "LightJSBridge.call('stream.invoke',{url:'" + JsNativePageTest.base(server) + "/echo',type:'text'},"
                + "function(s){p.setData({async:r.info.error_code,stream:s.data.data})},'p1')},'p1');"
                + "p.setData({sync:JSON.parse(LightJSBridge.callSync('miniapp.getSystemInfo',{pageid:'p1'},'p1')).info.error_code})}});");
        try {
            assertPatch(open("api1", false), "{\"sync\":\"0\",\"async\":\"0\",\"stream\":\"pong\"}");
        } finally {
            server.stop(0);
        }
        // The writeData call is expected to have stored "42" in the shared preferences under
        // "answer".
        assertEquals("42", pref("answer"));
    }

    @Test
    public void unknownAndRefusedActionsAnswerTheirErrors() throws Exception {
        // The permission config lists only another origin for the winner namespace, so winner
        // calls from this app are refused. Unknown actions, and a name without a dot, are expected
        // to answer a different code.
        AppConfig.setConfig("jsapi_permission", "{\"winner\":[\"http://elsewhere/\"]}");
        writeApp("err1", RENDER + "function code(k){return function(r){var o={};o[k]=r.info.error_code;p.setData(o)}}"
                + "p.setData({sync:JSON.parse(LightJSBridge.callSync('nothing.here',{},'p1')).info.error_code,"
                + "syncRefused:JSON.parse(LightJSBridge.callSync('winner.readData',{key:'k'},'p1')).info.error_code});"
                + "LightJSBridge.call('nothing.here',{},code('unknown'),'p1');"
                + "LightJSBridge.call('winner.writeData',{key:'k',value:'v'},code('refused'),'p1');"
                + "LightJSBridge.call('nodot',{},code('nodot'),'p1')}});");
        assertPatch(open("err1", false), "{\"sync\":\"10000\",\"syncRefused\":\"10005\","
                + "\"unknown\":\"10000\",\"refused\":\"10005\",\"nodot\":\"10000\"}");
        // The refused writeData must leave the key unset.
        assertNull(pref("k"));
    }

    @Test
    public void timersFireAndConsoleLogs() throws Exception {
        writeApp("timer1", "var n=0;clearTimeout(setTimeout(function(){console.log('cleared')},20));"
                + "setTimeout(function(){console.log('nodelay')});"
                + "var i=setInterval(function(){if(++n==3){clearInterval(i);setTimeout(function(){console.log('done',n);console.error('bye')},60)}},10);");
        open("timer1", false);
        // Waits for "bye" because it is logged after every other line the bundle produces.
        waitFor(() -> jsLog().contains("js_console_error:bye"));
        List<String> log = jsLog();
        assertTrue(log.toString(), log.contains("js_console_log:nodelay ") && log.contains("js_console_log:done 3 ") && log.contains("js_console_error:bye"));
        assertFalse(log.toString(), log.toString().contains("cleared"));
    }

    @Test
    public void everyThreadWaitingForThePageViewGetsIt() throws Exception {
        LMAContext page = new LMAContext();
        List<LMAView> got = new CopyOnWriteArrayList<>();
        List<Thread> waiters = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each thread blocks in getView until a view is set; the threads are daemons, so one
            // that is never woken cannot keep the JVM alive.
            Thread waiter = new Thread(() -> got.add(page.getView()));
            waiter.setDaemon(true);
            waiter.start();
            waiters.add(waiter);
        }
        // Spins until both threads are WAITING, so setView happens only after each has blocked.
        // Otherwise a thread could arrive after setView and never exercise the wake-up path.
        for (Thread waiter : waiters) while (waiter.getState() != Thread.State.WAITING) Thread.sleep(5);
        page.setView(new LMAView());
        // join is capped at 5 s, so a waiter that is not woken leaves got with fewer than 2 views
        // instead of hanging the test.
        for (Thread waiter : waiters) waiter.join(5000);
        assertEquals(2, got.size());
    }

    @Test
    public void cachedContextIsPreparedTakenOnceAndRefilled() throws Exception {
        File dir = writeApp("pack1", "console.log('cached',6*7);");
        // Built the way the start page is built elsewhere: the pack id followed by the vhost host
        // and the bundle name.
        String url = "pack1.vhost.light.com/app.miniapp.js";
        Context app = RuntimeEnvironment.getApplication();
        // "none" has no pack on disk. The test only expects that pack1 ends up with a prepared
        // context whose bridge base URL is its pack directory.
        LMAContextFactory.prepareCache(app, new String[]{"none", "pack1"});
        LMAContext taken = LMAContextFactory.takeContext(app, url);
        assertNotNull(taken);
        assertEquals(dir.getPath(), LMAJSCoreManager.getInstance().getBridge(taken.getMiniAppKey()).getInfo().getBaseUrl());
        assertNotNull(taken.getView().getWebView());
        waitFor(() -> jsLog().contains("js_console_log:cached 42 "));
        assertTrue(jsLog().toString(), jsLog().contains("js_console_log:cached 42 "));
        // A cached context is handed out once: a second take before refilling gets null. After one
        // second of looper time, a new and different context is ready.
        assertNull(LMAContextFactory.takeContext(app, url));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LMAContext refilled = LMAContextFactory.takeContext(app, url);
        assertNotNull(refilled);
        assertNotSame(taken, refilled);
    }
}
