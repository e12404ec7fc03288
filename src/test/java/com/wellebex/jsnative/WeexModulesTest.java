/*
 * Calls Weex modules and components on a rendered asset page the way the JS bridge would, through
 * callModuleMethod, callComponentMethod and createComponent on the page's instance. Each test
 * starts from a fresh page opened by openPage, and one callback records every answer in arrival
 * order, so tests read the newest one with last or lastMap. call idles the main looper after each
 * module call so that answers posted there arrive before the assertions. Route checks reuse
 * openedRoute and find from JsNativePageTest.
 */
package com.wellebex.jsnative;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.wellebex.JsApi;
import com.wellebex.jsnative.extend.component.multiPicker.widget.WheelView;
import com.wellebex.webgmu.WebGMUFragment;

import org.apache.weex.bridge.JSCallback;
import org.apache.weex.ui.component.WXComponent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.wellebex.jsnative.JsNativePageTest.find;
import static com.wellebex.jsnative.JsNativePageTest.openedRoute;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Modules and components called as Weex's bridge calls them from a page's JS. */
@RunWith(RobolectricTestRunner.class)
public class WeexModulesTest {
    /**
     * Both invoke kinds append here, so counting answers sees every reply whatever its kind.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<>();
    private final JSCallback callback = new JSCallback() {
        public void invoke(Object data) { answers.add(data); }
        public void invokeAndKeepAlive(Object data) { answers.add(data); }
    };
    private CommonJsNativeFragment page;

    @Before
    public void openPage() throws Exception {
        // Runs before each test, so no test sees header, picker or answer state left by another.
        page = JsNativePageTest.open("gmu://jsnative?startPage=" + JsNativePageTest.ASSET_PAGE);
        JsNativePageTest.until(() -> JsNativePageTest.rendered(page));
    }

    /**
     * The varargs become a JSONArray in order; callbacks are passed as elements just like the
     * other arguments.
     */
    private Object call(String module, String method, Object... args) throws Exception {
        JSONArray list = new JSONArray();
        Collections.addAll(list, args);
        Object result = page.weexInstance.callModuleMethod(module, method, list);
        // Answers that a module posts to the main looper are delivered before call returns.
        ShadowLooper.idleMainLooper();
        return result;
    }

    private Object last() {
        // Throws when no answer has arrived yet.
        return answers.get(answers.size() - 1);
    }

    private Map<?, ?> lastMap() {
        return (Map<?, ?>) last();
    }

    @Test
    public void pageModulesOpenPagesAndAnswer() throws Exception {
        // The landscape option picks jsnativeLandscape; the whole address, query included, is
        // URL-encoded as startPage.
        call("event", "openJsNativePage", "http://127.0.0.1:1/a.js?x=1", "{\"landscape\":true}");
        assertEquals("gmu://jsnativeLandscape?startPage=http%3A%2F%2F127.0.0.1%3A1%2Fa.js%3Fx%3D1", openedRoute());
        call("event", "openGmuPage", "web", "{\"startPage\":\"http://127.0.0.1:1/g.html\",\"pageId\":\"p9\"}");
        assertEquals("gmu://web#p9", openedRoute());
        call("webgmu", "openWebPage", "http://127.0.0.1:1/b.html");
        assertEquals("gmu://web?startPage=http%3A%2F%2F127.0.0.1%3A1%2Fb.html", openedRoute());
        call("navigator", "push", "{\"url\":\"http://127.0.0.1:1/c.js\"}", callback);
        assertEquals("gmu://jsnative?startPage=http%3A%2F%2F127.0.0.1%3A1%2Fc.js", openedRoute());
        // push without a url is expected to fail; the two push calls give the two answers in that
        // order.
        call("navigator", "push", "{}", callback);
        assertEquals("[WX_SUCCESS, WX_FAILED]", answers.toString());

        call("system", "showTip", "saved", callback);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        call("system", "setLandscape", true, callback);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getActivity().getRequestedOrientation());

        // goBack answers MSG_SUCCESS and finishes the page's activity.
        call("head", "goBack", "{}", callback);
        assertEquals("MSG_SUCCESS", last());
        assertTrue(page.getActivity().isFinishing());
    }

    @Test
    public void bridgeLocationAndScrollModulesAnswer() throws Exception {
        // The method is named as "module.method" with its params as a JSON string; each answer is
        // a map with an info map.
        call("LightJSBridge", "call", "head.setTitleAndSubtitle", "{\"title\":\"T\",\"subtitle\":\"S\"}", callback);
        // A TreeMap sorts the keys, so the string comparison does not depend on the map's order; a
        // success answer carries no data key.
        assertEquals("{error_code=0, error_message=success}", new java.util.TreeMap<>((Map<?, ?>) lastMap().get("info")).toString());
        assertFalse(lastMap().containsKey("data"));
        call("LightJSBridge", "call", "head.setTitleAndSubtitle", "{\"title\":\"T\"}", callback);
        // A missing subtitle gives 10001, an unknown method gives 10000 and unparseable JSON gives
        // 10002, all as strings.
        assertEquals("10001", ((Map<?, ?>) lastMap().get("info")).get("error_code"));
        call("LightJSBridge", "call", "nope.x", "{}", callback);
        assertEquals("10000", ((Map<?, ?>) lastMap().get("info")).get("error_code"));
        call("LightJSBridge", "call", "head.setTitleAndSubtitle", "{bad", callback);
        assertEquals("10002", ((Map<?, ?>) lastMap().get("info")).get("error_code"));

        // The same callback serves for success and error, so every answer lands in answers.
        JSCallback error = callback;
        LocationManager locations = (LocationManager) page.getActivity().getSystemService(Context.LOCATION_SERVICE);
        // With no provider enabled and no fix, the answer code is 90002.
        call("geolocation", "getCurrentPosition", callback, error, "{}");
        assertEquals(90002, lastMap().get("code"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.17);
        here.setTime(System.currentTimeMillis());
        // The fix carries current wall-clock and elapsed times, so it counts as recent.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
        call("geolocation", "getCurrentPosition", callback, error, "{}");
        assertEquals(90000, lastMap().get("code"));
        // The longitude comes back as the same double that was fed in.
        assertEquals(120.17, ((Map<?, ?>) lastMap().get("coords")).get("longitude"));

        // Created with ref s1 so that scrollerview can find it by that ref.
        WXComponent sync = page.weexInstance.createComponent("synccomponent", "s1", null);
        call("scrollerview", "scrollTo", "{\"ref\":\"s1\",\"x\":0,\"y\":30}", callback);
        assertEquals(30, sync.getHostView().getScrollY());
        assertEquals("success", lastMap().get("result"));
        // An unknown ref answers error.
        call("scrollerview", "scrollTo", "{\"ref\":\"none\"}", callback);
        assertEquals("error", lastMap().get("result"));

        call("geolocation", "watchPosition", callback, error, "{}");
        // watchPosition registers exactly one listener; removing the page is expected to
        // unregister it.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        assertTrue("a closed page watches no more", shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    private Button sheetButton(String text) {
        // The sheet is added as its own window, so the newest window is searched; call this right
        // after showing a sheet.
        ShadowWindowManagerImpl windowManager = Shadow.extract(page.getActivity().getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        return find(windows.get(windows.size() - 1), Button.class, text);
    }

    @Test
    public void actionSheetAnswersTheChosenItemOrCancel() throws Exception {
        // Close has type 1 and sits first in the input, A has type 0 and Delete type 2.
        String sheet = "{\"title\":\"T\",\"items\":[{\"type\":1,\"message\":\"Close\"},{\"type\":0,\"message\":\"A\"},{\"type\":2,\"message\":\"Delete\"}]}";
        call("actionSheet", "showActionSheet", sheet, callback);
        Button delete = sheetButton("Delete"), close = sheetButton("Close");
        ViewGroup items = (ViewGroup) delete.getParent();
        assertEquals("the type 1 item comes last", items.getChildCount() - 1, items.indexOfChild(close));
        close.performClick();
        assertEquals("success", lastMap().get("result"));
        // The answer gives Close's index in the input list, 0, not its shown position, which is
        // last.
        assertEquals(0, ((Map<?, ?>) lastMap().get("data")).get("index"));

        call("actionSheet", "showActionSheet", "{\"items\":[{\"type\":0,\"message\":\"A\"}]}", callback);
        // The grandparent of the A button is the area around the sheet; a down touch at (1, 1)
        // there cancels it.
        View outside = (View) sheetButton("A").getParent().getParent();
        outside.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("cancel", lastMap().get("result"));

        // Two type 1 items answer error, and so does the unknown type 7.
        call("actionSheet", "showActionSheet", "{\"items\":[{\"type\":1},{\"type\":1}]}", callback);
        assertEquals("error", lastMap().get("result"));
        call("actionSheet", "showActionSheet", "{\"items\":[{\"type\":7}]}", callback);
        assertEquals("error", lastMap().get("result"));
        // Four sheets gave four answers, so closing a sheet adds no extra answer.
        assertEquals("one answer a sheet", 4, answers.size());
    }

    @Test
    public void headModuleSetsTheHeaderForWeexAndJsApiCallers() throws Exception {
        call("head", "setRightItem", "{\"title\":\"Go\"}", callback);
        TextView right = page.getHeader().getRightBtn1();
        assertEquals("Go", right.getText().toString());
        right.performClick();
        assertEquals("{\"data\":{\"result\":\"success\",\"status\":\"click\"}}", last().toString());
        // With position right, the answer is a bare success and the right button is hidden.
        call("head", "setResultCallback", "{\"position\":\"right\"}", callback);
        assertEquals("{\"data\":{\"result\":\"success\"}}", last().toString());
        assertEquals(View.GONE, right.getVisibility());

        // JsApi accepts relaxed JSON with unquoted keys and answers resultCode as a string.
        JsApi api = new JsApi();
        assertEquals("10001", api.call("head.setNavItem", "{}").getString("resultCode"));
        // Empty params give 10001; a javascript: action gives 10002.
        assertEquals("10002", api.call("head.setNavItem", "{action:'javascript:alert(1)'}").getString("resultCode"));
        assertEquals("0", api.call("head.setNavItem", "{action:'gmu://web?startPage=http://127.0.0.1:1/n.html',title:'N',position:'left'}").getString("resultCode"));
        // The header change is posted to the main looper, so it is idled before the tap.
        ShadowLooper.idleMainLooper();
        page.getHeader().getLeftBtn1().performClick();
        // The left button opens the action route exactly as given, without re-encoding it.
        assertEquals("gmu://web?startPage=http://127.0.0.1:1/n.html", openedRoute());
        assertEquals("0", api.call("head.setNavBarColor", "{color:'#00ff00'}").getString("resultCode"));
        assertEquals("10001", api.call("head.setHeaderVisibility", "{}").getString("resultCode"));
        assertEquals("0", api.call("head.setTitleAndSubtitle", "{title:'T',subtitle:'S'}").getString("resultCode"));
    }

    @Test
    public void pickerBuildsWheelsAndReportsTurns() throws Exception {
        Map<String, Object> props = new HashMap<>();
        // columns is the string "2"; the host holds three wheels and the unused third one is
        // hidden.
        props.put("pickerData", "{\"columns\":\"2\",\"data\":[{\"key\":\"a\",\"values\":[\"a1\",\"a2\"]},{\"key\":\"b\",\"values\":[\"b1\"]}]}");
        WXComponent picker = page.weexInstance.createComponent("picker", "p1", props);
        ViewGroup host = (ViewGroup) picker.getHostView();
        WheelView first = (WheelView) host.getChildAt(0), second = (WheelView) host.getChildAt(1);
        assertEquals(View.GONE, host.getChildAt(2).getVisibility());
        // The second wheel is moved first; moving the first wheel then resets the second to 0 and
        // fires only for the first.
        second.setCurrentItem(1);
        first.setCurrentItem(1);
        List<Object[]> events = page.weexInstance.firedEvents;
        assertEquals("{column=two, index=1}", String.valueOf(events.get(events.size() - 2)[2]));
        assertEquals("the reset second wheel tells nothing", "{column=one, index=1}", String.valueOf(events.get(events.size() - 1)[2]));
        page.weexInstance.callComponentMethod("p1", "getSelectedIndexes", JSONArray.parseArray("[]").fluentAdd(callback));
        // Indexes come back as strings: the first wheel at 1, the reset second wheel at 0.
        assertEquals("[\"1\",\"0\"]", last().toString());

        // Takes a nested array; the change is posted, so the looper is idled.
        page.weexInstance.callComponentMethod("p1", "setSelectedIndexes", JSONArray.parseArray("[[0,1]]"));
        ShadowLooper.idleMainLooper();
        // Updating props rebuilds the wheels but keeps the count at 3, and the indexes set before
        // the rebuild are the ones reported.
        picker.updateProperties(props);
        assertEquals("wheels are replaced, not added", 3, host.getChildCount());
        page.weexInstance.callComponentMethod("p1", "getSelectedIndexes", JSONArray.parseArray("[]").fluentAdd(callback));
        assertEquals("[\"0\",\"1\"]", last().toString());
        page.weexInstance.callComponentMethod("p1", "setSelectedIndexes", JSONArray.parseArray("[[1,0]]"));
        ShadowLooper.idleMainLooper();
        // The child is read again because the rebuild replaced the wheel views.
        assertEquals("the shown wheel moves", 1, ((WheelView) host.getChildAt(0)).getCurrentItem());
    }

    @Test
    public void componentsShowTheirContent() throws Exception {
        page.weexInstance.createComponent("synccomponent", "s1", null);
        // testSyncCall returns its result at once, a map holding the component's ref.
        assertEquals("{\"ref\":\"s1\"}", String.valueOf(page.weexInstance.callComponentMethod("s1", "testSyncCall", new JSONArray())));

        Map<String, Object> props = new HashMap<>();
        props.put("src", "http://127.0.0.1:1/a.html");
        WebView web = (WebView) page.weexInstance.createComponent("web", "w1", props).getHostView();
        assertEquals("http://127.0.0.1:1/a.html", shadowOf(web).getLastLoadedUrl());
        // loadWebUrl finds the web component by its ref and loads the new address into the same
        // WebView.
        call("webview", "loadWebUrl", "{\"ref\":\"w1\",\"url\":\"http://127.0.0.1:1/b.html\"}", true);
        assertEquals("http://127.0.0.1:1/b.html", shadowOf(web).getLastLoadedUrl());

        props.put("src", "gmu://web?startPage=http://127.0.0.1:1/f.html");
        ViewGroup host = (ViewGroup) page.weexInstance.createComponent("fragmentview", "f1", props).getHostView();
        // The host goes into the container before idling, so the posted fragment transaction can
        // find its id in the view tree.
        page.container.addView(host);
        ShadowLooper.idleMainLooper();
        WebGMUFragment shown = (WebGMUFragment) page.getFragmentManager().findFragmentById(host.getId());
        assertNotNull(shown);
        // The fragment's view is placed directly inside the host.
        assertSame(host, shown.getView().getParent());
    }
}
