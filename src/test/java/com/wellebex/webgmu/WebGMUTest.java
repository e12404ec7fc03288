package com.wellebex.webgmu;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.jsnative.JsNativePageTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import static com.wellebex.jsnative.JsNativePageTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebGMUTest {

    /**
     * Delegates to the shared page helper, so every page here, the preview one included, is built
     * the same way.
     */
    static WebGMUFragment open(String route) {
        return JsNativePageTest.open(route, WebGMUFragment.class, null);
    }

    @Test
    public void opensTheComposedPageAndBackWalksItsHistoryThenCloses() throws Exception {
        // Nothing listens on loopback port 1, but the shadow WebView only records the URL, so an
        // absolute start page must come back unchanged.
        WebGMUFragment page = open("gmu://web?startPage=http://127.0.0.1:1/index.html");
        ShadowWebView web = shadowOf(page.mWebView);
        assertEquals("http://127.0.0.1:1/index.html", web.getLastLoadedUrl());
        assertTrue(page.mWebView.getSettings().getJavaScriptEnabled());
        // With history available, the back press must call goBack and leave the activity running.
        web.setCanGoBack(true);
        HybridCore.getInstance().getPageManager().backButtonClick();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.getActivity().isFinishing());
        web.setCanGoBack(false);
        HybridCore.getInstance().getPageManager().backButtonClick();
        // Still one goBack call: with no history left, the press finishes the activity instead.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(page.getActivity().isFinishing());

        assertEquals("file:///android_asset/www/home/index.html?a=1", shadowOf(open("gmu://web?startPage=home/index.html%3Fa%3D1").mWebView).getLastLoadedUrl());
        // a previewed app's own page and GMU config (title) win over the app's
        File app = new File(GmuUtils.getSandBoxPathNoSlash(), "previewapp");
        new File(app, "www/home").mkdirs();
        new FileOutputStream(new File(app, "www/home/index.html")).close();
        new File(app, "gmu").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(app, "gmu/web.gmu"))) {
            // The GMU file names this fragment class and a navigation bar title, which the page
            // header must then show.
            out.write("{\"class\":\"com.wellebex.webgmu.WebGMUFragment\",\"navigationbar\":{\"title\":\"Docs\"}}".getBytes());
        }
        GmuManager.getInstance().reloadGMUfile(app.getPath());
        try {
            WebGMUFragment preview = open("gmu://web?startPage=home/index.html");
            assertEquals("file://" + app.getPath() + "/www/home/index.html", shadowOf(preview.mWebView).getLastLoadedUrl());
            assertEquals("Docs", ((TextView) preview.getHeader().getTitleView().getChildAt(0)).getText().toString());
        } finally {
            // Runs in finally, so the preview folder is dropped even when an assertion fails, and
            // later pages go back to the bundled assets.
            GmuManager.getInstance().reloadGMUfile(null);
        }
    }

    /** The page's callback script for {@code callbackId}: LightJSBridge.callbackFromNative(id, {info, data}). */
    static JSONObject answer(ShadowWebView web, String callbackId) throws Exception {
        String script = web.getLastEvaluatedJavascript();
        // JSONObject.quote wraps the id in double quotes, so for hsbcb_1 the script must begin
        // with LightJSBridge.callbackFromNative("hsbcb_1", and have no space after the comma.
        String head = "LightJSBridge.callbackFromNative(" + JSONObject.quote(callbackId) + ",";
        assertTrue(script, script.startsWith(head) && script.endsWith(")"));
        // Cutting off the head and the closing parenthesis leaves only the answer object:
        // ...("hsbcb_1",{"info":{...},"data":{...}}) gives {"info":{...},"data":{...}}.
        return new JSONObject(script.substring(head.length(), script.length() - 1));
    }

    @Test
    public void bridgeRunsThePluginAndHandsTheAnswerToThePageCallback() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        files.put("/dir/index.html", "<html></html>".getBytes());
        files.put("/dir/a.json", "{\"data\":{\"x\":1}}".getBytes());
        HttpServer server = JsNativePageTest.serve(files);
        try {
            WebGMUFragment page = open("gmu://web?startPage=" + JsNativePageTest.base(server) + "/dir/index.html");
            ShadowWebView web = shadowOf(page.mWebView);
            // The shadow WebView never finishes a load on its own, so the callback is fired by
            // hand; that is the point where the fragment evaluates its bridge script.
            web.getWebViewClient().onPageFinished(page.mWebView, web.getLastLoadedUrl());
            assertEquals(WebGMUFragment.BRIDGE_SCRIPT, web.getLastEvaluatedJavascript());
            // The bridge object the fragment exposes to page JavaScript under the name hsbridge.
            WebGMUFragment.LightJSBridge bridge = (WebGMUFragment.LightJSBridge) web.getJavascriptInterface("hsbridge");

            // a.json is relative; the 200 answer carrying x 1 shows it was resolved against the
            // page URL to /dir/a.json on the test server.
            bridge.exec(web.getLastLoadedUrl(), "stream.invoke", "hsbcb_1", "{\"url\":\"a.json\",\"type\":\"json\"}");
            // The fetch answers asynchronously, so this polls until a callback for this id has
            // been evaluated.
            until(() -> web.getLastEvaluatedJavascript().contains("hsbcb_1"));
            JSONObject fetched = answer(web, "hsbcb_1");
            assertEquals("0", fetched.getJSONObject("info").getString("error_code"));
            assertEquals(200, fetched.getJSONObject("data").getInt("status"));
            // The served file's own data object sits inside the answer's data, hence data.data.x.
            assertEquals(1, fetched.getJSONObject("data").getJSONObject("data").getInt("x"));

            // These failures are asserted right after exec, so their callbacks are evaluated
            // before exec returns: an unknown action gives 10000, unparsable params give 10002 and
            // null params give 10001.
            bridge.exec("", "nope.x", "hsbcb_2", "{}");
            assertEquals("10000", answer(web, "hsbcb_2").getJSONObject("info").getString("error_code"));
            bridge.exec("", "stream.invoke", "hsbcb_3", "{bad");
            assertEquals("10002", answer(web, "hsbcb_3").getJSONObject("info").getString("error_code"));
            bridge.exec("", "stream.invoke", "hsbcb_4", null);
            assertEquals("10001", answer(web, "hsbcb_4").getJSONObject("info").getString("error_code"));
        } finally {
            // Stops the server at once, with no delay, however the assertions ended.
            server.stop(0);
        }
    }
}
