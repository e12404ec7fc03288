/*
 * Drives the personal tab, nickname editing and the user HTTP calls against a local PortalServer,
 * which is started before each test and stopped after it. Each test boots the app from its splash
 * activity, uses StartApp.follow to reach the main PageBaseActivity, logs in by writing AppConfig
 * keys, and then taps views and idles the main looper so posted work runs. Portal answers arrive
 * later, so waitFor keeps idling and polling a condition for up to five seconds. network swaps the
 * active network so the offline paths can be reached and then restored.
 */
package com.wellebex.light.lightIn.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellebex.StartApp;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.constant.Consts;
import com.wellebex.lightview.base.manager.HttpManager;
import com.wellebex.lightview.base.manager.LoginManager;
import com.wellebex.lightview.base.util.SharedPrefUtil;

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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import server.PortalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    /**
     * Holds the images, users and mails that tests seed and inspect.
     */
    private PortalServer portal;
    private PageBaseActivity main;

    @Before
    public void setUp() throws Exception {
        // Started before the app boots, so requests made at startup find the server.
        portal = new PortalServer(18080).start();
        // follow returns the activity started after the splash screen; the tests expect it to be
        // the main page.
        main = (PageBaseActivity) StartApp.follow(Robolectric.buildActivity(CommonSplashActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so the next test can use the same port again.
        portal.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, and each pass sleeps 10 ms so server threads
        // can answer.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Logs in as the login page does: it keeps the user in AppConfig (UserManager reads it there). */
    private static void login(String token, String nickname, String photoUrl) {
        // The flag is stored as the string "true"; the other keys hold the token, nickname and
        // photo URL, and the photo URL may be null.
        AppConfig.setConfig("is_login", "true");
        AppConfig.setConfig("user_token", token);
        AppConfig.setConfig("user_nickname", nickname);
        AppConfig.setConfig("user_photo_url", photoUrl);
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3 by 2 image; the avatar test later checks this width of 3.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Sets the active network; answers the one before. */
    private static NetworkInfo network(NetworkInfo info) {
        // Passing null leaves no active network; the returned info lets a test restore the network
        // it replaced.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    /** Taps the main screen's 我的 tab. */
    private void openPersonalTab() {
        ((ViewGroup) main.getBaseLayout().getFooter().getChildAt(0)).getChildAt(1).performClick();
        // Lets the tab switch posted by the click run.
        ShadowLooper.idleMainLooper();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        // Each tap is followed by an idle, so the click's posted work has run before the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted() {
        // Takes the next recorded start, so two calls never return the same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String dialogText(int id) {
        // Reads from the newest dialog only, so call it right after the dialog is shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void personalPageWhenLoggedOutAsksForLoginAndOpensAbout() throws Exception {
        openPersonalTab();
        // While logged out, the nickname field shows the logout string and the logout row is
        // hidden.
        assertEquals(main.getString(R.string.logout), text(R.id.personal_nickname));
        assertEquals(View.GONE, main.findViewById(R.id.personal_logout).getVisibility());
        assertEquals("6.2.4.1", text(R.id.personal_version_num));
        tap(R.id.personal_info);
        assertNull("gmu://login is not in the tree", nextStarted());
        tap(R.id.personal_version);
        assertTrue(nextStarted().getStringExtra(GmuManager.BUNDLE_KEY_GMU_URL).startsWith("gmu://lightIn_about"));
        // With no active network, the collect row shows the need_network dialog and starts
        // nothing.
        network(null);
        tap(R.id.personal_collect);
        assertEquals(main.getString(R.string.need_network), dialogText(R.id.message));
        assertNull(nextStarted());
    }

    @Test
    public void personalPageWhenLoggedInShowsAvatarOpensEditAndLogsOut() throws Exception {
        // The photo URL ends in image/0, which matches this first image in the portal's list.
        portal.images.add(png());
        login("t1", "bob", Consts.SERVICE_BASE_URL + "data/file/light/image/0");
        // A cookie is set here so the test can check that logging out clears it.
        CookieManager.getInstance().setCookie(".portal.example", "light.auth=secret");
        openPersonalTab();
        assertEquals("bob", text(R.id.personal_nickname));
        ImageView head = main.findViewById(R.id.personal_headicon);
        // The avatar is downloaded in the background; the cache key appears once the download is
        // stored.
        waitFor(() -> AppConfig.getConfig("personal_photo_cache") != null);
        assertEquals(3, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
        tap(R.id.personal_info);
        assertEquals(PersonalEditNickNameActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(R.id.personal_logout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.sign_out_hint), dialogText(R.id.message));
        confirm.findViewById(R.id.confirm_btn).performClick();
        // read before the main looper runs again: the page's own avatar download may still answer after this
        assertNull(AppConfig.getConfig("personal_photo_cache"));
        // After the idle the dialog is gone, the user is logged out, the cookie value is cleared
        // and the logged-out view is back.
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
        assertFalse(UserManager.userHasLogin());
        assertFalse(CookieManager.getInstance().getCookie(".portal.example").contains("secret"));
        assertEquals(main.getString(R.string.logout), text(R.id.personal_nickname));
        assertEquals(View.GONE, main.findViewById(R.id.personal_logout).getVisibility());
    }

    @Test
    public void editNicknameValidatesPostsAndStores() throws Exception {
        login("t1", "bob", null);
        // Route 0 means the route was accepted; follow then returns the edit activity that it
        // started.
        assertEquals(0, GmuManager.getInstance().openGmu(main, "gmu://lightIn_personal_edit"));
        PersonalEditNickNameActivity edit = (PersonalEditNickNameActivity) StartApp.follow(main);
        EditText field = edit.findViewById(R.id.modify__info_edit_nickname);
        assertEquals("bob", field.getText().toString());
        View save = edit.getHeader().getRightBtn1();
        assertEquals("保存", ((TextView) save).getText().toString());

        // After the cancel button, saving is expected to raise the empty-name toast.
        edit.findViewById(R.id.modify_cancle).performClick();
        save.performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        // Each invalid name shows a dialog with its own message; the dialog is dismissed before
        // the next name is tried.
        for (String[] bad : new String[][]{{"_ab", "昵称是(2到15位)汉字、字母、数字、下划线组成，下划线不能开头或结尾！"},
                {"13812345678", "昵称修改不能填写手机号码"}}) {
            field.setText(bad[0]);
            save.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(bad[1], dialogText(R.id.dialog_content_tv));
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
        }
        // Gives any request that was posted by mistake time to reach the server before checking
        // that no user was stored.
        Thread.sleep(200);
        assertTrue("an invalid name posts nothing", portal.users.isEmpty());

        // Offline, saving shows the network toast; the network is restored right after.
        NetworkInfo online = network(null);
        field.setText("new_Name1");
        save.performClick();
        assertEquals("网络连接异常，请检测网络", ShadowToast.getTextOfLatestToast());
        network(online);
        // Another token already holds this name, so the server refuses it.
        portal.users.put("t2", new HashMap<>(Map.of("user_id", "u9", "nick_name", "alice")));
        field.setText("alice");
        save.performClick();
        // the server's message as sendPost reads it (in the default charset, UTF-8 on a device)
        String taken = new String("该昵称已被使用".getBytes(StandardCharsets.UTF_8), Charset.defaultCharset());
        waitFor(() -> taken.equals(ShadowToast.getTextOfLatestToast()));
        // A refused name changes nothing locally and leaves the page open.
        assertEquals("bob", UserManager.getNickname());
        assertFalse(edit.isFinishing());

        // A valid free name finishes the page and is stored both locally and on the server under
        // token t1.
        field.setText("new_Name1");
        save.performClick();
        waitFor(edit::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("new_Name1", UserManager.getNickname());
        assertEquals("new_Name1", portal.users.get("t1").get("nick_name"));

    }

    @Test
    public void userCallsReachThePortalAndAnswerTheirHandlers() throws Exception {
        login("t1", "bob", null);
        CopyOnWriteArrayList<Message> got = new CopyOnWriteArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message after
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        File file = new File(main.getCacheDir(), "photo.png");
        byte[] bytes = png();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        HttpManager.uploadImage(handler, file.getPath());
        waitFor(() -> got.size() == 1);
        // The upload answers with code 287 and a JSON body whose data.url serves back the same
        // bytes.
        assertEquals(287, got.get(0).what);
        String url = new JSONObject((String) got.get(0).obj).getJSONObject("data").getString("url");
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // Each later call answers with its own code; requestUserInfo returns the photo URL that
        // was just set.
        HttpManager.updateUserPhoto(handler, "photo_url=" + url);
        waitFor(() -> got.size() == 2);
        assertEquals(288, got.get(1).what);
        HttpManager.requestUserInfo(handler, "timestamp=1");
        waitFor(() -> got.size() == 3);
        assertEquals(286, got.get(2).what);
        JSONObject user = new JSONObject((String) got.get(2).obj).getJSONObject("data");
        assertEquals(url, user.getString("photo_url"));
        new HttpManager().sendMail(handler, "mail=bob@mail.example");
        waitFor(() -> got.size() == 4);
        assertEquals(290, got.get(3).what);
        // The portal records the mail request's body.
        assertEquals("[mail=bob@mail.example]", portal.mails.toString());

        LoginManager manager = LoginManager.getInstance(main);
        manager.fetchRenewTime(null);
        // fetchRenewTime stores the server's user_id in shared preferences.
        waitFor(() -> user.optString("user_id").equals(SharedPrefUtil.getString(main, "user_id", null)));
        AppConfig.setConfig("user_photo_url", url);
        int[] synced = {0};
        // Once the photo URL is set, the callback is expected to run once and the avatar cache to
        // be filled.
        manager.setCallback(() -> synced[0]++);
        waitFor(() -> synced[0] == 1);
        assertNotNull(AppConfig.getConfig("personal_photo_cache"));

        // Without a token, fetchRenewTime runs the callback again and the user ends up logged out.
        AppConfig.deleteConfig("user_token");
        manager.fetchRenewTime(null);
        waitFor(() -> synced[0] == 2);
        assertFalse("the server knows no user: logged out", UserManager.userHasLogin());
    }
}
