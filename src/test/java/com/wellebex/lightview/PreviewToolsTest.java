/*
 * Robolectric tests for the tools a running preview offers: the shake menu, the floating exit
 * button, preview logs read through the `lightview` JS API, and the performance monitor service.
 * `setUp` registers a shadow accelerometer and then starts a jsn preview of the home page with a
 * debug server, so every test begins inside an active, debugged preview. `shake` fires one strong
 * accelerometer event and returns an item of the menu it opens. `fab` finds the floating button
 * among the window manager's views. `tearDown` clears the static preview state, including the
 * sensor listener and the remote debug flag.
 */
package com.wellebex.lightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.JsApi;
import com.wellebex.StartApp;
import com.wellebex.gmubase.Interface.ILightStorageManager;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.apppreview.AppPreviewLogManager;
import com.wellebex.lightview.apppreview.AppPreviewManager;
import com.wellebex.lightview.apppreview.FabUtil;
import com.wellebex.lightview.apppreview.LoadingDialog;
import com.wellebex.lightview.monitor.MonitorManager;
import com.wellebex.lightview.monitor.MonitorService;

import org.apache.weex.WXEnvironment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewToolsTest {
    private final JsApi api = new JsApi();
    private SensorManager sensors;
    private Activity page;

    /** A jsn preview of the app's home page, with debugging on, as a scanned code starts it. */
    @Before
    public void setUp() throws Exception {
        Activity main = StartApp.follow(Robolectric.buildActivity(CommonSplashActivity.class).setup().get());
        // The accelerometer is added before the preview starts, so the preview has a sensor to
        // listen to; `shake` then drives its listeners directly.
        sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Because `debugServer` is given, remote debug mode comes on; the exit test checks it
        // turns off again, and `tearDown` resets the static flag regardless.
        api.call("lightview.startPreview", "{type:'jsn',previewUrl:'u1',debugServer:'http://127.0.0.1:1',"
                + "inputParams:{startPage:'file:///android_asset/www/home/app.native.js'}}");
        page = StartApp.follow(main);
    }

    @After
    public void tearDown() {
        LoadingDialog.dismissLoading();
        FabUtil.hide();
        GmuManager.getInstance().setPreviewStatus(false);
        AppPreviewManager.unregisterSensor();
        WXEnvironment.sRemoteDebugMode = false;
        AppPreviewManager.debugServer = "";
    }

    private View shake(int item) {
        // A single reading of 0, 0, 20 is enough to open the menu, as the assertion below
        // requires; the looper is idled first so the popup can show.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, 20}).build());
        ShadowLooper.idleMainLooper();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView().findViewById(item);
    }

    /** The preview's floating exit button, while it is in a window. */
    private View fab() {
        // Scans every view the shadow window manager holds for one containing `fab_icon`, and
        // returns null once the button has been removed.
        ShadowWindowManagerImpl windows = Shadow.extract(page.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) if (view.findViewById(R.id.fab_icon) != null) return view;
        return null;
    }

    private static String nextPage() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when no activity was started, which lets the feedback step assert that
        // nothing opened.
        return next == null ? null : next.getStringExtra(GmuManager.BUNDLE_KEY_GMU_URL);
    }

    private JSONArray rows(String action, String params) throws Exception {
        // Returns only the `data` array of a `lightview` JS API answer.
        return api.call("lightview." + action, params).getJSONArray("data");
    }

    @Test
    public void shakeOpensTheMenuAndExitUndoesThePreview() throws Exception {
        assertTrue(WXEnvironment.sRemoteDebugMode);
        shake(R.id.exitBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(GmuManager.getInstance().getPreviewStatus());
        assertTrue("the previewed page closes", page.isFinishing());
        assertFalse("debugging stops", WXEnvironment.sRemoteDebugMode);
        // Exiting clears the stored `LVP_PreviewId` to an empty string and removes every sensor
        // listener, so further shakes do nothing.
        assertEquals("", HybridCore.getInstance().readConfig("LVP_PreviewId", ILightStorageManager.Scope_type.Component_global, null));
        assertTrue("no more shakes", shadowOf(sensors).getListeners().isEmpty());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertNull("the exit button goes", fab());
    }

    @Test
    public void menuItemsOpenCollectAndLogPagesSwitchMonitorAndNavBarAndTakeAScreenshot() throws Exception {
        shake(R.id.collectBtn).performClick();
        // The collect page gets the home vhost URL with the preview's url "u1" and type "jsn"
        // encoded into its hash route.
        assertEquals("gmu://lightIn_collect?startPage=home.vhost.light.com%2Fapp.native.js%23%2Fcollect%3Furl%3Du1%26type%3Djsn&title=收藏", nextPage());
        shake(R.id.gotoLog).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("gmu://miniapp?startPage=applog.vhost.light.com%2Fapp.miniapp.js", nextPage());
        shake(R.id.pmSwitch).performClick();
        assertEquals("FPS_COMMAND_SHOW_OVERLAY", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("FPS_COMMAND"));
        // The header's visibility is read first, because `navBarSwitch` toggles it: visible
        // becomes gone and gone becomes visible.
        int header = ((PageBaseActivity) page).getHeader().getVisibility();
        shake(R.id.navBarSwitch).performClick();
        assertEquals(header == View.VISIBLE ? View.GONE : View.VISIBLE, ((PageBaseActivity) page).getHeader().getVisibility());
        shake(R.id.feedbackBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "cutPhoto.jpg").length() > 0);
        assertNull("gmu://feedback has no page in this app", nextPage());
        shake(R.id.cancelBtn).performClick();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Cancel only closes the menu; the preview stays on.
        assertTrue(GmuManager.getInstance().getPreviewStatus());
    }

    @Test
    public void previewLogsAreKeptInTheirGroupAndServedByTheLightviewJsApi() throws Exception {
        String id = AppPreviewManager.getPreviewId();
        // The log lands in the group of the current preview, whose url "u1" and type "jsn" come
        // from `setUp`.
        HybridCore.getAppPreviewLogManager().saveLog("error", "1", "boom", "{}");
        JSONObject group = rows("getAllLogGroups", "{}").getJSONObject(0);
        assertEquals(id, group.getString("previewId"));
        assertEquals("u1", group.getString("url"));
        assertEquals("jsn", group.getString("rtExtend"));
        assertEquals("boom", rows("getLogsByGroupId2", "{previewId:'" + id + "'}").getJSONObject(0).getString("display"));
        // Both per-group queries answer 10001 when `previewId` is missing.
        assertEquals("10001", api.call("lightview.getLogsByGroupId2", "{}").getString("resultCode"));
        assertEquals("10001", api.call("lightview.getRuntimesByGroupId2", "{}").getString("resultCode"));
        // After `stopLog` new logs are dropped, so the count stays at one.
        AppPreviewLogManager.getInstance().stopLog();
        HybridCore.getAppPreviewLogManager().saveLog("error", "1", "after stop", "{}");
        assertEquals(1, rows("getLogsByGroupId2", "{previewId:'" + id + "'}").length());
        api.call("lightview.deleteLogGroups", "{previewId:['" + id + "']}");
        assertEquals(0, rows("getLogsByGroupId2", "{previewId:'" + id + "'}").length());
        assertFalse(rows("getAllLogGroups", "{}").toString().contains(id));
        // A fresh group for "u2"/"h5" is started so that `deleteAllLogGroups` has more than
        // nothing to clear.
        AppPreviewLogManager.getInstance().startLog("u2", "h5");
        api.call("lightview.deleteAllLogGroups", "{}");
        assertEquals(0, rows("getAllLogGroups", "{}").length());
    }

    @Test
    public void performanceMonitorShowsAndStoresSamplesUntilHidden() throws Exception {
        String id = AppPreviewManager.getPreviewId();
        // The choreographer is paused before the service starts; the loop below then moves the
        // main looper clock on 20 ms per pass.
        ShadowChoreographer.setPaused(true);
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class,
                new Intent().putExtra("FPS_COMMAND", "FPS_COMMAND_SHOW_OVERLAY")).create().startCommand(0, 1);
        // The loop polls for up to five seconds of real time until at least three samples are
        // stored for this preview.
        for (long end = System.currentTimeMillis() + 5000; rows("getRuntimesByGroupId2", "{previewId:'" + id + "'}").length() < 3
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Hiding is sent through `onStartCommand` on the same service instance that is sampling.
        monitor.get().onStartCommand(new Intent().putExtra("FPS_COMMAND", "FPS_COMMAND_HIDE_OVERLAY"), 0, 2);
        JSONArray samples = rows("getRuntimesByGroupId2", "{previewId:'" + id + "'}");
        JSONObject last = samples.getJSONObject(samples.length() - 1);
        assertTrue(last.getDouble("fps") > 0);
        assertTrue(MonitorManager.getInstance().isOverlayHidden());
        // `getPerformanceInfo` reports the same fps, cpu and pss as the last stored sample.
        JSONObject perf = api.call("lightview.getPerformanceInfo", "{}").getJSONObject("data");
        assertEquals(last.getDouble("fps"), perf.getDouble("fps"), 0.001);
        assertEquals(last.getInt("cpu"), perf.getInt("cpu"));
        assertEquals(last.getInt("pss"), perf.getInt("pss"));
        // After 1.5 seconds of real time plus an idle, the sample count must not have grown, which
        // shows hiding stopped sampling.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals("sampling stops", samples.length(), rows("getRuntimesByGroupId2", "{previewId:'" + id + "'}").length());
    }

    @Test
    public void floatingButtonAsksThenStopsThePreview() throws Exception {
        View fab = fab();
        assertNotNull("the preview shows its exit button", fab);
        // Clicking the button first asks for confirmation in a dialog; only the confirm button
        // ends the preview.
        fab.findViewById(R.id.fab_icon).performClick();
        assertEquals("将退出预览模式", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // The button is removed after the click rather than at once, so the test polls for up to
        // five seconds, idling the looper each pass.
        for (long end = System.currentTimeMillis() + 5000; fab() != null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertNull(fab());
        assertFalse(GmuManager.getInstance().getPreviewStatus());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(page.isFinishing());
    }
}
