/*
 * Robolectric tests of the winner.* actions of JsApi. Each action is called with a loosely written
 * JSON parameter string (unquoted keys, single quotes) and checked through its resultCode or its
 * data object. Before every test, a QuoteServer on port 18082 serves three comma-separated quote
 * rows and a blank activity is set up; the server is stopped afterwards. Settings the actions read
 * are first written into shared preferences. Started pages are read back as intents from the
 * activity's shadow, and the search jump is caught as an EventBus event.
 */
package com.wellebex.winner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.wellebex.JsApi;
import com.wellebex.common.event.EventAction;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import server.QuoteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WinnerJsApiTest {
    /**
     * JUnit makes a new test object for each test method, so every test gets a fresh JsApi and its
     * own answers list.
     */
    private final JsApi api = new JsApi();
    private QuoteServer quotes;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // IF2409 and IF24099 share a prefix, so a look-up of IF2409 matches two rows; the third
        // row is a stock of the XSHG.E type.
        quotes = new QuoteServer(18082, Arrays.asList("IF2409,沪深300指数期货2409,CCFX.F,3500.2,1",
                "IF24099,沪深300指数期货24099,CCFX.F,3501.2,1", "600570,恒生电子,XSHG.E,30.12,2")).start();
        // setup() runs the activity through create, start and resume, so its shadow can later
        // report the activities it starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        quotes.stop();
    }

    private static String code(JSONObject answer) {
        // optString gives an empty string when the answer carries no resultCode, so a missing code
        // fails the comparison instead of throwing.
        return answer.optString("resultCode");
    }

    private static void put(String prefs, String key, String value) {
        // commit writes synchronously, so the next api.call already sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void selfStockListAddsListsFindsAndRemoves() throws Exception {
        // The lower-case code is accepted, and the immediate answer is success while further work
        // is still pending.
        assertEquals("success", api.call("winner.addSelfStock", "{stockCode:'if2409'}").getJSONObject("data").getString("result"));
        Thread.sleep(300);
        // Waits for one asynchronous answer after a short pause; exactly one arrives, although the
        // quote look-up matched two rows.
        api.await(1);
        assertEquals("one answer, though the look-up found two stocks", 1, api.answers.size());
        // Adding IF2409 again answers 107, and a code the quote server does not know answers 104.
        assertEquals("107", code(api.call("winner.addSelfStock", "{stockCode:'IF2409'}")));
        assertEquals("104", code(api.call("winner.addSelfStock", "{stockCode:'ZZ1'}")));
        JSONObject list = api.call("winner.getSelfStockList", "{}").getJSONObject("data");
        // The list keeps the upper-case code together with the type from the matching quote row.
        assertEquals("[{\"stockCode\":\"IF2409\",\"stockCodeType\":\"CCFX.F\"}]", list.getJSONArray("selfStocklist").toString());
        assertEquals("1", api.call("winner.isContainInSelfStockList", "{stockCode:'IF2409'}").getJSONObject("data").getString("isContain"));
        assertEquals("0", code(api.call("winner.delSelfStock", "{stockCode:'IF2409'}")));
        // A second delete of the same code answers 108. Once the list is empty, getSelfStockList
        // answers 103 rather than an empty array.
        assertEquals("108", code(api.call("winner.delSelfStock", "{stockCode:'IF2409'}")));
        assertEquals("0", api.call("winner.isContainInSelfStockList", "{stockCode:'IF2409'}").getJSONObject("data").getString("isContain"));
        assertEquals("103", code(api.call("winner.getSelfStockList", "{}")));
    }

    public static class Events {
        EventAction last;

        @Subscribe
        public void on(EventAction event) {
            last = event;
        }
    }

    @Test
    public void navigationForwardsToThePagesNamed() throws Exception {
        api.call("winner.toSelfStockListPage", "{}");
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The self-stock list page opens with page id 1-21-31 and login flag 0.
        assertEquals("1-21-31", next.getStringExtra("page_id"));
        assertEquals("0", next.getStringExtra("login_flag"));
        api.call("winner.toStockDetailPage", "{stockCode:'IF2409'}");
        next = shadowOf(activity).getNextStartedActivity();
        // A futures code of type CCFX.F opens page 1-6 with a serialized stock object. The XSHG.E
        // stock 600570 opens 1-21-31-10, titled with its name from the quote row.
        assertEquals("1-6", next.getStringExtra("page_id"));
        assertNotNull(next.getSerializableExtra("stock_key"));
        api.call("winner.toStockDetailPage", "{stockCode:'600570'}");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("1-21-31-10", next.getStringExtra("page_id"));
        assertEquals("恒生电子", next.getStringExtra("title"));
        api.call("winner.forwardPage", "{pageId:'2-30-1'}");
        assertEquals("2-30-1", shadowOf(activity).getNextStartedActivity().getStringExtra("page_id"));
        Events events = new Events();
        // The event is read only after unregistering, so it must have arrived during the call.
        // EventBus's default posting mode delivers on the posting thread before post returns.
        EventBus.getDefault().register(events);
        assertEquals("0", code(api.call("winner.forwardPage", "{client_jump_url:'searchWindow'}")));
        EventBus.getDefault().unregister(events);
        assertEquals("open_softkeyboard", events.last.getAction());
        // Without pageId or client_jump_url, the action answers -1.
        assertEquals("-1", code(api.call("winner.forwardPage", "{}")));
    }

    @Test
    public void infoAnswersMobileAndDevice() throws Exception {
        // With no stored mobile number the call answers 101; after the number is written into
        // user_config, the same call returns it.
        assertEquals("101", code(api.call("winner.getUserInfo", "{}")));
        put("user_config", "mobile", "13800000000");
        assertEquals("13800000000", api.call("winner.getUserInfo", "{}").getJSONObject("data").getString("mobile"));
        // The device id must be present even though the test stores nothing for it.
        assertFalse(api.call("winner.getDeviceInfo", "{}").getJSONObject("data").getString("udid").isEmpty());
    }

    @Test
    public void lightConfigFailsWhenItsServerCannotBeReached() throws Exception {
        // Loopback port 1 has no listener, so the remote light config fetch fails and the action
        // answers -1.
        put("param_config", "light_config_server", "http://127.0.0.1:1");
        assertEquals("-1", code(api.call("winner.getLightConfig", "{module:'a-b'}")));
    }

    @Test
    public void lightConfigIsReadFromTheLocalFileWhenSet() throws Exception {
        // With this flag set, the config is taken from files under light_config in the app's files
        // dir.
        put("user_config", "use_local_light_config", "true");
        File file = new File(activity.getFilesDir(), "light_config/b");
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"title\":\"b\"}");
        }
        // Module a-b reads the file named b and returns its text unchanged; module ab answers -1.
        assertEquals("{\"title\":\"b\"}", api.call("winner.getLightConfig", "{module:'a-b'}").getJSONObject("data").getString("config"));
        assertEquals("-1", code(api.call("winner.getLightConfig", "{module:'ab'}")));
    }

    @Test
    public void storageAndNativeData() throws Exception {
        assertEquals("0", code(api.call("winner.writeData", "{key:'k',value:'v'}")));
        assertEquals("v", api.call("winner.readData", "{key:'k'}").getJSONObject("data").getString("value"));
        // writeData without a value answers -1.
        assertEquals("-1", code(api.call("winner.writeData", "{key:'k'}")));
        // getNativeData looks up each requested key, here skin_name in runtime_config, and returns
        // it under the same key.
        put("runtime_config", "skin_name", "night");
        assertEquals("night", api.call("winner.getNativeData", "{keys:['skin_name']}").getJSONObject("data").getString("skin_name"));
    }
}
