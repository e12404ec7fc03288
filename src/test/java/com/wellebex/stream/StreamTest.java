/*
 * Exercises the stream.invoke bridge call end to end. setUp starts a loopback HttpServer on a free
 * port and points a Weex page's bundle address at /dir/page.js on it. fetch sends the call through
 * the page's LightJSBridge module, waits until the callback has appended a new answer to the
 * shared list, and unwraps it. The tests check that relative, absolute and file addresses resolve
 * against the bundle address, and that HTTP errors, unreachable hosts, a missing url and paths
 * outside the sandbox answer with a status rather than throwing.
 */
package com.wellebex.stream;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.jsnative.JsNativeManager;
import com.wellebex.jsnative.JsNativePageTest;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.JSCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

/** stream.invoke from a Weex page (LightJSBridge), its base address the page's bundle on a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    /**
     * Written from the callback, which need not run on the test thread, hence a copy-on-write
     * list; fetch only reads its newest element.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private WXSDKInstance page;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so the bundle address is built from getAddress
        // once the server exists.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes());
            // Only /dir/echo and /dir/nodata.json answer: echo reflects the method, body and X-A
            // header into a data object, and nodata.json answers JSON without data. Every other
            // path gets null here and so a 404.
            String reply = path.equals("/dir/echo") ? "{\"data\":{\"method\":\"" + ex.getRequestMethod() + "\",\"body\":\"" + body
                    + "\",\"x\":\"" + ex.getRequestHeaders().getFirst("X-A") + "\"}}" : path.equals("/dir/nodata.json") ? "{\"msg\":\"bad\"}" : null;
            // A length of -1 means the 404 is sent with no body.
            ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length());
            if (reply != null) try (OutputStream out = ex.getResponseBody()) { out.write(reply.getBytes()); }
            ex.close();
        });
        server.start();
        JsNativeManager.getInstance().init(RuntimeEnvironment.getApplication());
        page = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // Relative urls in the tests resolve against this address, so 'echo' reaches /dir/echo and
        // 'missing.json' reaches /dir/missing.json.
        page.setBundleUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/dir/page.js");
    }

    @After
    public void tearDown() {
        // Stopping with no delay keeps one test's server from outliving it.
        server.stop(0);
    }

    /** The stream answer of stream.invoke(options): {status, ok, statusText, headers, data}, or {info} when it fails. */
    private JSONObject fetch(String options) throws Exception {
        JSONArray args = new JSONArray();
        args.add("stream.invoke");
        args.add(options);
        args.add(new JSCallback() {
            public void invoke(Object data) { answers.add((JSONObject) data); }
            public void invokeAndKeepAlive(Object data) { answers.add((JSONObject) data); }
        });
        // The size is taken before the call so that until waits for an answer to this call, not an
        // earlier one.
        int before = answers.size();
        page.callModuleMethod("LightJSBridge", "call", args);
        JsNativePageTest.until(() -> answers.size() > before);
        JSONObject answer = answers.get(answers.size() - 1);
        // An answer without a data envelope is returned whole, which is how the info error of the
        // call without a url is read.
        return answer.containsKey("data") ? answer.getJSONObject("data") : answer;
    }

    @Test
    public void fetchesOverHttpAgainstThePageAddress() throws Exception {
        JSONObject answer = fetch("{url:'echo',method:'post',headers:{'X-A':'1'},body:'hi',type:'json'}");
        assertEquals(200, answer.getIntValue("status"));
        assertTrue(answer.getBooleanValue("ok"));
        assertEquals("OK", answer.getString("statusText"));
        JSONObject echo = answer.getJSONObject("data");
        assertEquals("POST hi 1", echo.getString("method") + " " + echo.getString("body") + " " + echo.getString("x"));
        // An absolute path also resolves on the page's host. With type text the reply comes back
        // unparsed, and a GET with no body and no X-A header makes the server write an empty body
        // and the string null.
        assertEquals("{\"data\":{\"method\":\"GET\",\"body\":\"\",\"x\":\"null\"}}", fetch("{url:'/dir/echo',type:'text'}").getString("data"));
    }

    @Test
    public void failuresAnswerWithTheirStatus() throws Exception {
        JSONObject missing = fetch("{url:'missing.json',type:'json'}");
        assertEquals(404, missing.getIntValue("status"));
        assertFalse(missing.getBooleanValue("ok"));
        assertEquals("Not Found", missing.getString("statusText"));
        JSONObject noData = fetch("{url:'nodata.json',type:'json'}");
        // nodata.json is served with 200 but lacks data, and the answer reports status 500 with
        // the reply's msg as statusText.
        assertEquals(500, noData.getIntValue("status"));
        assertEquals("bad", noData.getString("statusText"));
        // Nothing listens on loopback port 1, so the connection fails; the timeout bounds the
        // wait, and such a failure answers with status -1.
        JSONObject unreachable = fetch("{url:'http://127.0.0.1:1/x',type:'json',timeout:2000}");
        assertEquals(-1, unreachable.getIntValue("status"));
        assertFalse(unreachable.getBooleanValue("ok"));
        // With no url at all the call fails with an info object instead of a stream answer.
        assertEquals("10001", fetch("{type:'json'}").getJSONObject("info").getString("error_code"));
    }

    @Test
    public void readsFileAddressesAndSandboxPathsOnly() throws Exception {
        File data = new File(GmuUtils.getSandBoxPathNoSlash() + "/data/b.json");
        data.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(data)) { out.write("[1,2]".getBytes()); }
        // With the bundle inside the sandbox, the leading-slash url '/b.json' is read from the
        // sandbox's data directory, as the first assertion shows.
        page.setBundleUrl(GmuUtils.getSandBoxPathNoSlash() + "/www/index.js");
        assertEquals("[1,2]", fetch("{url:'/b.json',type:'json'}").getString("data"));
        JSONObject file = fetch("{url:'file://" + data.getPath() + "',type:'text'}");
        assertEquals(200, file.getIntValue("status"));
        assertEquals("[1,2]", file.getString("data"));
        // Parent-directory steps that would climb out of the sandbox are answered 404 instead of
        // being read.
        assertEquals(404, fetch("{url:'/../../../../../../etc/hosts',type:'text'}").getIntValue("status"));
        // A file address that does not exist also answers 404.
        assertEquals(404, fetch("{url:'file:///no/such/file',type:'text'}").getIntValue("status"));
    }
}
