/*
 * Covers the About and AboutActivity settings screens, which read their texts from the
 * param_config preferences. Site info and upgrade files come from a local SiteInfoServer that
 * records every requested path and serves bytes put under a path. param() writes a preference
 * before an activity is built, and until() pumps the main looper while a condition stays false,
 * because the requests answer asynchronously. The upgrade tests follow the check dialog's OK into
 * AppUpgradeService and its download. They then check that a file which is not this app gets one
 * failure toast, no install and no leftover file.
 */
package com.wellebex.setting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wellebex.business.hswidget.dialog.FutureTradeDialog;
import com.wellebex.business.service.AppUpgradeService;
import com.wellebex.setting.activity.About;
import com.wellebex.setting.activity.AboutActivity;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import server.SiteInfoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Points at the same port the server listens on in setUp.
     */
    private static final String APK_URL = "http://127.0.0.1:18084/app.apk";
    private SiteInfoServer site;

    @Before
    public void setUp() throws Exception {
        site = new SiteInfoServer(18084, null).start();
    }

    @After
    public void tearDown() {
        site.stop();
    }

    private static void param(String key, String value) {
        // commit writes synchronously, so the value is stored before the activity that reads it is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("param_config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // 500 rounds of 10 ms give about 5 s; the final call fails the test with "timed out" if
        // the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.call());
    }

    @Test
    public void aboutShowsVersionsCopyrightAndTheSiteInfoTheServerHolds() throws Exception {
        param("copyright_possess_company", "甲公司");
        param("about", "关于甲");
        // The quote site info "行情主站&行情备站" is expected to show on two lines, with the "&" turned
        // into a newline.
        site.put("/siteinfo", "{\"quote_site_info\":\"行情主站&行情备站\",\"trade_site_info\":\"交易主站\"}".getBytes(StandardCharsets.UTF_8));
        About about = Robolectric.buildActivity(About.class).setup().get();
        // Waits on the trade row, whose text only changes once the site info has been answered.
        until(() -> text(about, R.id.help_server_app_version_tx).equals("当前交易站点信息：交易主站"));
        assertEquals("当前行情站点信息：行情主站\n行情备站", text(about, R.id.help_server_version_tx));
        assertEquals("客户端版本号: 6.2.4.1", text(about, R.id.help_client_version_tx));
        assertEquals("版权所有: 甲公司", text(about, R.id.help_all_rights_reserved_tx));
        assertEquals("关于甲", text(about, R.id.help_about_tx));
        assertEquals(View.GONE, about.findViewById(R.id.help_product_version_tx).getVisibility());
    }

    @Test
    public void siteRowsFollowTheirSwitchesAndAFailedRequestLeavesThePageUp() throws Exception {
        // Both switches are "0", and nothing is put at /siteinfo, so the request the page still
        // makes fails.
        param("setting_quotesite_show", "0");
        param("setting_tradesite_show", "0");
        About about = Robolectric.buildActivity(About.class).setup().get();
        // After the request is seen, 200 ms more plus an idle let any answer handling run before
        // the rows are checked and the client row is found still shown.
        until(() -> site.requested.contains("/siteinfo"));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, about.findViewById(R.id.help_server_version_tx).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.help_server_app_version_tx).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.help_client_version_tx).getVisibility());
    }

    @Test
    public void aboutActivityShowsContactsAndTheQrCodeThatEnlargesAndSaves() throws Exception {
        param("email", "help@mail.example");
        param("sercices_telephone", "400-000-1234");
        param("wechat_url", "http://127.0.0.1:18084/wechat");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.app_name), text(about, R.id.app_name));
        assertEquals("6.2.4.1", text(about, R.id.version_number));
        assertEquals("help@mail.example", text(about, R.id.e_mail));
        ImageView qr = about.findViewById(R.id.wechat_figure);
        Bitmap small = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Reads 200×200 pixels as ARGB ints so ZXing can decode the drawn code back to the
        // configured wechat_url.
        int[] pixels = new int[200 * 200];
        small.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        assertEquals("http://127.0.0.1:18084/wechat", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)))).getText());
        about.findViewById(R.id.service_number).performClick();
        // Clicking the service number starts an ACTION_DIAL intent whose tel: URI carries the
        // configured number.
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:400-000-1234", dial.getAction() + " " + dial.getData());

        qr.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView large = dialog.findViewById(R.id.about_code);
        // The enlarged code in the dialog is 1000 px wide.
        assertEquals(1000, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
        // The storage permission is granted before the long press, so exactly one file, named by
        // 14 digits plus ".jpg", lands in DCIM.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((View) large.getParent()).performLongClick();
        String[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).list();
        assertTrue(saved != null && saved.length == 1 && saved[0].matches("\\d{14}\\.jpg"));
    }

    @Test
    public void aWechatNumberWithoutAnAddressShowsTheNumberWithoutACode() {
        // An empty address hides the code image while the public account row still shows its fixed
        // name.
        param("wechat_url", "");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("示例期货", text(about, R.id.pubilc));
        assertEquals(View.GONE, about.findViewById(R.id.wechat_figure).getVisibility());
    }

    @Test
    public void upgradeCheckAsksThenDownloadsAndRefusesAnApkThatIsNotThisApp() throws Exception {
        param("c_update_sug_ver", "6.2.10");
        param("c_update_url", APK_URL);
        // 1 MiB of zero bytes, which cannot be this app's package.
        site.put("/app.apk", new byte[1 << 20]);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.software_upgrade).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        FutureTradeDialog.getInstance().getOkButton().performClick();
        Intent start = shadowOf(about).getNextStartedService();
        assertEquals(APK_URL, start.getStringExtra("mDownloadUrl"));

        // Builds the service from the captured intent and runs onStartCommand directly, since
        // Robolectric only records started services.
        Robolectric.buildService(AppUpgradeService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = about.getSystemService(NotificationManager.class);
        assertNotNull("progress shown", shadowOf(notifications).getNotification(AppUpgradeService.NOTIFICATION_ID));
        // Waits for the first toast, then 500 ms more, so a second toast would be counted before
        // the assertion on exactly one.
        until(() -> ShadowToast.shownToastCount() > 0);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("/app.apk", site.requested.get(0));
        assertEquals("one verdict, after the whole file", 1, ShadowToast.shownToastCount());
        assertEquals("下载更新文件失败请查看网络后重试.", ShadowToast.getTextOfLatestToast());
        assertNull("not installed", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(shadowOf(notifications).getNotification(AppUpgradeService.NOTIFICATION_ID));
        // The refused download is removed from winner_qhysb under the external files directory.
        assertEquals("refused file deleted", 0, new File(about.getExternalFilesDir(null), "winner_qhysb").list().length);
    }

    @Test
    public void upgradeCheckSaysLatestOrForcesTheUpdate() throws Exception {
        // With no update preferences set, the check toasts "已是最新版本." and shows no dialog.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.software_upgrade).performClick();
        assertEquals("已是最新版本.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // A force version of 6.3 shows the dialog; OK starts AppUpgradeService and dismisses the
        // dialog.
        param("c_update_force_ver", "6.3");
        about.findViewById(R.id.software_upgrade).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        FutureTradeDialog.getInstance().getOkButton().performClick();
        assertEquals(AppUpgradeService.class.getName(), shadowOf(about).getNextStartedService().getComponent().getClassName());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
