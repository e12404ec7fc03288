/*
 * Opens mini apps through GmuManager routes, as the app does, and checks the screens they reach
 * under Robolectric. These include the tabbed container, sub pages, the GMU-style activity, the
 * error page, the menu and about screens, broadcast-driven reloads, and the JsApi actions that
 * style bars, switch tabs and show toasts. setUp binds the multi-process service to a real binder
 * and gives each test a fresh pack and start-page key. open writes the manifest and bundle,
 * routes, follows the started activity and lets 600 ms of looper time pass. tearDown finishes and
 * detaches every page that was opened, and releases the app's bridge.
 */
package com.wellebex.miniapp;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.JsApi;
import com.wellebex.StartApp;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.plugin.ClassManager;
import com.wellebex.plugin.ClassUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiniAppScreensTest {
    /**
     * Fragment tag prefix for the container's tabs: tab(screen, i) finds TAB + i, and JS API calls
     * address the first tab page as lmaPageid TAB + "0".
     */
    private static final String TAB = LMASplashActivity.class.getName() + ".lmaTab";
    /**
     * Three pages that each render one fixed paragraph, so "home", "mine" or "detail" in a patch
     * tells which page rendered.
     */
    private static final String BUNDLE = "Page('/index',{render:function(){return '<p>home</p>'}});"
            + "Page('/mine',{render:function(){return '<p>mine</p>'}});Page('/detail',{render:function(){return '<p>detail</p>'}});";
    /**
     * Manifest with a green navigation bar for every page, a title for /detail only, and two tabs,
     * /index and /mine.
     */
    private static final String TABS = "{\"config\":{\"window\":{\"navigationBarBackgroundColor\":\"#00ff00\"},"
            + "\"pages\":{\"/detail\":{\"navigationBarTitleText\":\"Detail\"}},\"tabBar\":{\"list\":"
            + "[{\"pagePath\":\"/index\",\"text\":\"Home\"},{\"pagePath\":\"/mine\",\"text\":\"Mine\"}]}}}";
    /**
     * Static because JUnit builds a new instance per test; each test increments it, so the first
     * pack is "screens1", the next "screens2", and so on.
     */
    private static int seq;
    private final JsApi api = new JsApi();
    /**
     * Every activity reached through open or openSub is kept here, so tearDown can end it.
     */
    private final List<Activity> screens = new ArrayList<>();
    private Activity host;
    private File pack;
    private String startPage;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric binds a service only to the binder it is given (the app's own), and unlike Android
        // tells of a disconnection on unbind unless told not to
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LMAMultiProcessService.class),
                Robolectric.setupService(LMAMultiProcessService.class).onBind(null));
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // a new pack each test: the engine keeps bridges and page managers by key across tests
        pack = new File(host.getFilesDir(), "offline/screens" + ++seq);
        // The start-page key is also the bridge key: for "screens1" it is "screens1" plus the
        // vhost host and "/app.miniapp.js".
        startPage = pack.getName() + ".vhost.light.com/app.miniapp.js";
    }

    /**
     * Ends what would outlive the test: its pages (their listeners) and the app's bridge. The container is left
     * open: after a page's load error it holds the bridge the page released, and closing it releases that again.
     */
    @After
    public void tearDown() {
        for (Activity screen : screens) {
            // Robolectric ends a back-pressed root activity without calling its finish(): the page's own end
            if (screen instanceof LMAActivity) screen.finish();
            for (Fragment page : screen.getFragmentManager().getFragments()) {
                if (page instanceof LMAFragment) screen.getFragmentManager().beginTransaction().remove(page).commitNowAllowingStateLoss();
            }
        }
        if (LMAJSCoreManager.getInstance().getBridge(startPage) != null) LMAJSCoreManager.getInstance().getBridge(startPage).release();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /** Writes the mini app's offline pack, opens it as the app does and returns the screen reached. */
    private Activity open(String route, String manifest) throws Exception {
        write(new File(pack, "manifest.json"), manifest);
        write(new File(pack, "app.miniapp.js"), BUNDLE);
        // openGmu must return 0; the route gets the start page as input, and StartApp.follow
        // yields the activity the route started from host.
        assertEquals(0, GmuManager.getInstance().openGmu(host, route, new JSONObject().put("startPage", startPage), null));
        screens.add(StartApp.follow(host));
        return settle(screens.get(screens.size() - 1));
    }

    private LMAActivity openSub(Activity screen, String page) {
        Bundle bundle = new Bundle();
        // A sub page is addressed by extras: "lma_key" names the app's bridge and "lmaPageid" the
        // page path.
        bundle.putString("lma_key", startPage);
        bundle.putString("lmaPageid", page);
        assertEquals(0, GmuManager.getInstance().openGmu(screen, "gmu://miniapp_sub", null, bundle));
        screens.add(StartApp.follow(screen));
        return (LMAActivity) settle(screens.get(screens.size() - 1));
    }

    private static <T> T settle(T screen) {
        // Runs everything posted to the main looper within the next 600 ms of looper time, delayed
        // tasks included. Both open and openSub return only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return screen;
    }

    /** Plays the browser (the template has loaded); returns the render the JS thread sent the page. */
    private static String rendered(WebView web) throws InterruptedException {
        // Reporting progress 100 to the page's WebChromeClient tells it that the template has
        // loaded. The loop then polls up to 5 s, idling every 10 ms, for a script starting with
        // LMA.applyPatch, and throws if none arrives.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("LMA.applyPatch")) return js;
        }
        throw new AssertionError("not rendered");
    }

    private static String rendered(LMAFragment page) throws InterruptedException {
        return rendered(page.lmaContext.getView().getWebView());
    }

    private static LMAFragment tab(Activity screen, int index) {
        return (LMAFragment) screen.getFragmentManager().findFragmentByTag(TAB + index);
    }

    private static String title(ILMAPage page) {
        return page.getNavigationBar().getTitleView().getText().toString();
    }

    private static int color(View view) {
        // Casts the background to ColorDrawable, so it fails for a view whose background is
        // anything else.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // Local broadcasts are delivered through the main looper, so idling ensures every receiver
        // has run before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given one exactly,
     * or null if none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static PopupWindow menu(ILMAPage page) {
        // Clicks the menu button, then takes the most recent PopupWindow the application shadow
        // recorded.
        page.getNavBarControlView().getMenuButton().performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String code(JSONObject answer) {
        // optString yields "" when the answer has no resultCode.
        return answer.optString("resultCode");
    }

    /** An action that answers by its return value (sync) or not at all, called as the bridges do. */
    private static String run(String action, String params) throws Exception {
        // Resolves the plugin class from the action name, instantiates it, and invokes the method
        // named after the dot with one JSONObject. For example, "miniapp.hideToast2" calls
        // hideToast2. String.valueOf gives "null" when the method returns nothing.
        Object plugin = ClassManager.newInstance(ClassManager.getClass(ClassUtil.getClassFromName(action)));
        Object answer = ClassManager.invoke(plugin, action.substring(action.indexOf('.') + 1), new Object[]{new JSONObject(params)}, new Class[]{JSONObject.class});
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(answer);
    }

    @Test
    public void miniappOpensTheContainerWithTheManifestTabs() throws Exception {
        LMASplashActivity screen = (LMASplashActivity) open("gmu://miniapp", TABS);
        TabBarGroup tabs = screen.getTabBarGroup();
        assertEquals(2, tabs.getChildCount());
        assertEquals("Mine", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, screen.getBaseLayout().getFooter().getVisibility());
        assertNull("the splash has left", screen.getLoadingView());
        assertEquals("Home", title(screen));
        assertEquals(startPage + "#/index", tab(screen, 0).getGMUInputParam().optString("startPage"));
        // The multi-process service is expected to record the container's short component name
        // under the app's key.
        assertTrue(LMAMultiProcessService.pages.get(startPage).contains(screen.getComponentName().toShortString()));
        tabs.getChildAt(1).performClick();
        assertEquals(1, tabs.getCheckedIndex());
        assertTrue(tab(screen, 0).isHidden());
        assertEquals("Mine", title(screen));
        assertEquals(startPage + "#/mine", tab(screen, 1).getGMUInputParam().optString("startPage"));
        // Preview status is set only around the close, because a close in preview ends the whole
        // app; it is reset so later steps and tests run outside preview.
        GmuManager.getInstance().setPreviewStatus(true);
        screen.getNavBarControlView().getCloseButton().performClick();
        GmuManager.getInstance().setPreviewStatus(false);
        assertFalse("close told the service", LMAMultiProcessService.pages.containsKey(startPage));
        assertTrue("and in preview ended the app", screen.isFinishing());
        assertNull(HybridCore.getInstance().getMiniAppPageManagers().get(startPage));
    }

    @Test
    public void aStoredJumpToATabIsTakenOnce() throws Exception {
        LMASplashActivity screen = (LMASplashActivity) open("gmu://miniapp", TABS);
        // Stores the app's bundle URL plus "#/mine" as the jump target; gaining window focus reads
        // it and is expected to select tab 1.
        screen.getSharedPreferences("gmu", 0).edit().putString("jumpto", LMAJSCoreManager.getInstance().getBundleUrl(startPage) + "#/mine").commit();
        screen.onWindowFocusChanged(true);
        assertEquals(1, settle(screen).getTabBarGroup().getCheckedIndex());
        screen.getTabBarGroup().getChildAt(0).performClick();
        // A second focus gain after the user picked tab 0 must not jump again, which shows that
        // the stored target was consumed.
        screen.onWindowFocusChanged(true);
        assertEquals("the user's tab stays", 0, settle(screen).getTabBarGroup().getCheckedIndex());
    }

    @Test
    public void aFailedLoadShowsTheErrorPageWhoseReloadLoadsAgain() throws Exception {
        LMASplashActivity screen = (LMASplashActivity) open("gmu://miniapp", "{broken");
        // The error page is expected as the second-to-last child of the base layout.
        View error = screen.getBaseLayout().getChildAt(screen.getBaseLayout().getChildCount() - 2);
        assertTrue(error instanceof LMAErrorView);
        assertEquals(0, screen.getTabBarGroup().getChildCount());
        // The manifest is made valid before reloading, so the reload can succeed.
        write(new File(pack, "manifest.json"), "{}");
        // The error page's WebView exposes the reload object under the name "callnativemethod".
        Object reload = shadowOf(((LMAErrorView) error).getWebView()).getJavascriptInterface("callnativemethod");
        ((LMASplashActivity.ReloadMiniappInterface) reload).reloadCurrentPage();
        settle(screen);
        assertNull(error.getParent());
        assertEquals("a manifest without tabs gets one /index tab", 1, screen.getTabBarGroup().getChildCount());
        assertEquals(View.GONE, screen.getBaseLayout().getFooter().getVisibility());
        assertTrue(rendered(tab(screen, 0)).contains("home"));
        assertFalse("one tab is not switched to", screen.switchTab("/index", false));
    }

    @Test
    public void lightwebPageRunsTheBundleInItsWebView() throws Exception {
        LMAFragment home = tab(open("gmu://miniapp", TABS), 0);
        WebView web = home.lmaContext.getView().getWebView();
        // The page's WebView sits as the first child of the fragment's container and loads
        // template.html from the pack.
        assertSame(web, home.getContainer().getChildAt(0));
        assertEquals("file://" + pack.getPath() + "/template.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("LMA.applyPatch(\"<p>home<\\/p>\")", rendered(web));
    }

    @Test
    public void pageReceiversShowTheErrorPageAndLoadAgain() throws Exception {
        LMAFragment home = tab(open("gmu://miniapp", TABS), 0);
        String vhost = pack.getName() + ".vhost.light.com";
        // The update broadcast is keyed by the vhost host. A value of -1 is expected to put up the
        // error page and drop the page's bridge, and 1 to load the page again.
        broadcast(new Intent("OFFLINE_PACK_UPDATE").putExtra(vhost, -1));
        View error = home.getContainer().getChildAt(0);
        assertTrue(error instanceof LMAErrorView);
        assertNull(home.jsBridge);
        // A theme switch is expected to rebuild the error page rather than keep the same view.
        broadcast(new Intent("SwitchTheme"));
        assertTrue(home.getContainer().getChildAt(0) instanceof LMAErrorView);
        assertNotSame("rebuilt in the new theme", error, home.getContainer().getChildAt(0));
        broadcast(new Intent("OFFLINE_PACK_UPDATE").putExtra(vhost, 1));
        assertTrue(rendered(home).contains("home"));
        WebView before = home.lmaContext.getView().getWebView();
        // A reload aimed at another bridge id must leave this page's WebView alone; one carrying
        // this app's key must give it a new WebView.
        broadcast(new Intent("RELOAD_MINIAPP").putExtra("lmabridgeid", "another app"));
        assertSame(before, home.lmaContext.getView().getWebView());
        broadcast(new Intent("RELOAD_MINIAPP").putExtra("lmabridgeid", startPage));
        assertNotSame(before, home.lmaContext.getView().getWebView());
        assertTrue(rendered(home).contains("home"));
    }

    @Test
    public void miniappSubOpensAPageStyledFromTheManifest() throws Exception {
        LMAActivity sub = openSub(open("gmu://miniapp", TABS), "/detail");
        assertEquals("Detail", title(sub));
        // The window's navigationBarBackgroundColor "#00ff00" comes out as opaque ARGB 0xff00ff00.
        assertEquals(0xff00ff00, color(sub.getNavigationBar().getBackgroundView()));
        assertEquals("LMA.applyPatch(\"<p>detail<\\/p>\")", rendered((WebView) sub.getBaseLayout().getContent().getChildAt(0)));
        sub.getNavigationBar().getBackButton().performClick();
        assertTrue(sub.isFinishing());
    }

    @Test
    public void aPageCloseInPreviewEndsTheMiniAppAndItsBridge() throws Exception {
        Activity screen = open("gmu://miniapp", TABS);
        LMAActivity sub = openSub(screen, "/detail");
        // The close itself is expected to clear preview status, finish the sub page and the
        // container, and remove the app's bridge.
        GmuManager.getInstance().setPreviewStatus(true);
        sub.getNavBarControlView().getCloseButton().performClick();
        assertFalse(GmuManager.getInstance().getPreviewStatus());
        assertTrue(sub.isFinishing());
        assertTrue("the container's finish releases the bridge", screen.isFinishing());
        assertNull(LMAJSCoreManager.getInstance().getBridge(startPage));
    }

    @Test
    public void lmaGmuActivityBuildsItsTabsFromTheTopLevelTabBar() throws Exception {
        pack.mkdirs();
        // A 4x4 PNG in the pack serves as the first tab's icon, which the manifest references as
        // "/a.png".
        try (FileOutputStream out = new FileOutputStream(new File(pack, "a.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity screen = open("gmu://miniapp_gmu", "{\"tabBar\":{\"list\":[{\"text\":\"A\",\"page\":\"/index\",\"icon\":\"/a.png\"},"
                + "{\"text\":\"B\",\"page\":\"/mine\"}]}}");
        TabBarGroup tabs = (TabBarGroup) screen.findViewById(R.id.framework_tab_bar);
        assertEquals("B", ((TextView) tabs.getChildAt(1)).getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, where the tab icon is expected.
        assertNotNull(((TextView) tabs.getChildAt(0)).getCompoundDrawables()[1]);
        assertNull("a tab without icon gets none", ((TextView) tabs.getChildAt(1)).getCompoundDrawables()[1]);
        View header = (View) screen.findViewById(R.id.xui_head_title).getParent();
        // Expects 47 dp rounded to pixels, e.g. density 1.5 gives (int)(70.5 + 0.5) = 71.
        assertEquals("the header takes its own height", (int) (47 * screen.getResources().getDisplayMetrics().density + 0.5f), header.getHeight());
        assertTrue("the page shows below it", ((LMAGMUActivity) screen).getBaseLayout().getContent().getHeight() > 0);
        // Tabs of this activity are tagged with its class name plus ".A" and the index.
        assertTrue(rendered((LMAFragment) screen.getFragmentManager().findFragmentByTag(LMAGMUActivity.class.getName() + ".A0")).contains("home"));
    }

    @Test
    public void menuOpensAboutGoesBackHomeAndCancels() throws Exception {
        Activity screen = open("gmu://miniapp", TABS);
        LMAActivity sub = openSub(screen, "/detail");
        PopupWindow menu = menu(sub);
        assertTrue(menu.isShowing());
        ((View) find(menu.getContentView(), "关于").getParent()).performClick();
        assertFalse(menu.isShowing());
        Activity about = StartApp.follow(sub);
        assertNotNull(find(about.getWindow().getDecorView(), "Light"));
        // The about screen's enter button only finishes that screen, leaving the sub page to open
        // its menu again.
        about.findViewById(R.id.about_layout_enter_app).performClick();
        assertTrue(about.isFinishing());
        menu = menu(sub);
        menu.getContentView().findViewById(R.id.hlma_menu_cancel).performClick();
        assertFalse(menu.isShowing());
        ((View) find(menu(sub).getContentView(), "返回首页").getParent()).performClick();
        assertTrue(sub.isFinishing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void jsApiStylesTheBarSwitchesTabsAndShowsToasts() throws Exception {
        LMASplashActivity screen = (LMASplashActivity) open("gmu://miniapp", TABS);
        // Parameters are written in lenient JS-object style with unquoted keys and single quotes,
        // which org.json's JSONObject accepts.
        assertEquals("0", code(api.call("miniapp.setNavigationBarTitle", "{title:'My home'}")));
        assertEquals("My home", title(screen));
        assertEquals("0", code(api.call("miniapp.setNavigationBarColor", "{backgroundColor:'#112233',frontColor:'#ffffff'}")));
        assertEquals(0xff112233, color(screen.getNavigationBar()));
        // Appended inside the braces to address this app's bridge; page adds the first tab's
        // lmaPageid as well.
        String key = ",lmabridgeid:'" + startPage + "'";
        assertEquals("0", code(api.call("miniapp.switchTab", "{url:'/mine'" + key + "}")));
        assertEquals("Mine", title(screen));
        assertEquals("0", code(api.call("miniapp.switchTab", "{url:'/index'" + key + "}")));
        // Switching back restores the title this tab set for itself, not the manifest's tab text.
        assertEquals("the page keeps its own title", "My home", title(screen));
        String page = key + ",lmaPageid:'" + TAB + "0'";
        View container = tab(screen, 0).getContainer();
        // With a duration of 500 ms, the toast must be gone after 500 ms of looper time.
        assertEquals("0", code(api.call("miniapp.showToast2", "{title:'가가가가가가가一二三四五六七八',duration:500" + page + "}")));
        assertNotNull("14 units a line beside the icon, U+AC00 narrow", find(container, "가가가가가가가一二三四\n五六七八"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(find(container, "가가가가가가가一二三四\n五六七八"));
        api.call("miniapp.showToast2", "{title:'Saved',icon:'none'" + page + "}");
        // hideToast2 is called through run; substring(1) drops the leading comma, so the object
        // starts with lmabridgeid.
        run("miniapp.hideToast2", "{" + page.substring(1) + "}");
        assertNull(find(container, "Saved"));
        JSONObject info = new JSONObject(run("miniapp.getSystemInfo", "{pageid:'" + TAB + "0'" + key + "}"));
        // The window width is checked within a tolerance of 1 because it is read as a double.
        assertEquals(320, info.getJSONObject("data").getDouble("windowWidth"), 1);
    }

    @Test
    public void jsApiReportsMissingAndMalformedParameters() throws Exception {
        open("gmu://miniapp", TABS);
        String key = ",lmabridgeid:'" + startPage + "',lmaPageid:'" + TAB + "0'";
        // The cases pair missing parameters with one code and malformed ones with another.
        // Uppercase hex, a non-tab switch target, a zero duration and an unknown icon all count as
        // malformed.
        assertEquals("10001", code(api.call("miniapp.setNavigationBarTitle", "{}")));
        assertEquals("10001", code(api.call("miniapp.setNavigationBarColor", "{backgroundColor:'#ffffff'}")));
        assertEquals("10002", code(api.call("miniapp.setNavigationBarColor", "{backgroundColor:'white',frontColor:'#ffffff'}")));
        assertEquals("10002", code(api.call("miniapp.setNavigationBarColor", "{backgroundColor:'#ffffff',frontColor:'#FFFFFF'}")));
        assertEquals("10001", code(api.call("miniapp.switchTab", "{}")));
        assertEquals("10002", code(api.call("miniapp.switchTab", "{url:' '}")));
        assertEquals("10002", code(api.call("miniapp.switchTab", "{url:'/detail'" + key + "}")));
        assertEquals("10001", code(api.call("miniapp.showToast2", "{" + key.substring(1) + "}")));
        assertEquals("10002", code(api.call("miniapp.showToast2", "{title:'t',duration:0" + key + "}")));
        assertEquals("10002", code(api.call("miniapp.showToast2", "{title:'t',icon:'star'" + key + "}")));
        assertEquals("10001", code(api.call("miniapp.openGmu2", "{}")));
        // getSystemInfo answers in info.error_code instead of resultCode, so it is read through
        // run.
        assertEquals("10001", new JSONObject(run("miniapp.getSystemInfo", "{}")).getJSONObject("info").getString("error_code"));
        assertEquals("10002", new JSONObject(run("miniapp.getSystemInfo", "{pageid:''}")).getJSONObject("info").getString("error_code"));
    }
}
