/*
 * Runs the "hsdebug.handlePreview" JS API against a loopback HTTP server. The action's params nest
 * a "result" string under data.data, giving the pack's URL and length. In the first test the
 * server serves a zip, and the test checks the answer, the file unzipped into the app's
 * "light_debug" directory and that the waiting dialog has closed. In the second the server serves
 * nothing, and the test polls the main looper until that dialog closes.
 */
package com.wellebex.hsdebug;

import android.support.v4.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.wellebex.JsApi;
import com.wellebex.plugin.ClassManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HsDebugJsApiTest {

    @Test
    public void handlePreviewDownloadsAndUnzipsTheControlPack() throws Exception {
        // Gives the plugin a started activity; both tests read the dialog it shows through
        // ShadowDialog.
        Robolectric.buildActivity(FragmentActivity.class).setup();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream writes the zip's directory, so zip.size() and toByteArray() below
        // hold the whole archive.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write("<p>debug</p>".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the system pick a free port on the loopback address, read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/control.zip", exchange -> {
            // The declared length equals the body written next, so the client reads the whole
            // pack.
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // fileLength equals the bytes served; the second test gives 1 for a pack that is never
            // found.
            String result = "type=preview&fileUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/control.zip&fileLength=" + zip.size();
            JSONObject answer = new JsApi().call("hsdebug.handlePreview", new JSONObject().put("data", new JSONObject().put("data", new JSONObject().put("result", result))).toString());
            // The answer's data reports "http" as the static server type.
            assertEquals("http", answer.getJSONObject("data").getString("staticServer"));
        } finally {
            server.stop(0);
        }
        File unzipped = new File(RuntimeEnvironment.getApplication().getFileStreamPath("light_debug"), "www/index.html");
        assertEquals("<p>debug</p>", new String(Files.readAllBytes(unzipped.toPath()), StandardCharsets.UTF_8));
        // The waiting dialog is closed once the download and unzip have succeeded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedDownloadTakesTheWaitingDialogDown() throws Exception {
        Robolectric.buildActivity(FragmentActivity.class).setup();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();   // serves nothing: the pack is not found
        try {
            String result = "type=preview&fileUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/control.zip&fileLength=1";
            // Called straight through ClassManager rather than JsApi.call, which would wait for an
            // answer; a JsApi still serves as the callback.
            ClassManager.callPlugin("hsdebug.handlePreview", new JSONObject().put("data", new JSONObject().put("data", new JSONObject().put("result", result))).toString(), new JsApi());
            // The dialog is up right after the call, before the main looper has run anything.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Polls at most 300 rounds of 10 ms sleep plus a looper idle, about three seconds of
            // sleep, ending as soon as the dialog closes.
            for (int i = 0; i < 300 && ShadowDialog.getLatestDialog().isShowing(); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            server.stop(0);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
