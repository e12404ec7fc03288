package com.wellebex.lightview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.wellebex.JsApi;
import com.wellebex.StartApp;
import com.wellebex.frameworkgmu.GMUActivity;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.lightview.apppreview.LoadingDialog;
import com.wellebex.lightview.apppreview.PreviewGMUActivity;
import com.wellebex.lightview.apppreview.PreviewSplashActivity;
import com.wellebex.lightview.guidepage.GuideActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.PreviewFileServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppPreviewTest {
    private final JsApi api = new JsApi();
    private PreviewFileServer files;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        files = new PreviewFileServer(18081, null).start();
        main = StartApp.follow(Robolectric.buildActivity(CommonSplashActivity.class).setup().get());
    }

    @After
    public void tearDown() {
        files.stop();
        LoadingDialog.dismissLoading();
        GmuManager.getInstance().reloadGMUfile(null);
    }

    /** A previewed app: its main GMU with one tab, a launch image and one guide image. */
    static byte[] appZip() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream(), zip = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("App/Resource/gmu/lightIn_main.gmu"));
            out.write(("{\"class\":\"com.wellebex.lightview.apppreview.PreviewGMUActivity\",\"config\":{\"tabs\":"
                    + "[{\"title\":\"Demo\",\"gmu\":\"gmu://lightIn_personal\"}]}}").getBytes());
            out.putNextEntry(new ZipEntry("App/Info/LaunchImage/LaunchImage-700-568h@2x.png"));
            out.write(png.toByteArray());
            out.putNextEntry(new ZipEntry("App/Resource/www/splash/0.png"));
            out.write(png.toByteArray());
        }
        return zip.toByteArray();
    }

    @Test
    public void appPreviewDownloadsUnzipsAndOpensSplashGuideAndItsMain() throws Exception {
        files.put("demo", appZip());
        JSONObject answer = api.call("lightview.startPreview", "{type:'app',appId:'demo'}");
        System.out.println(answer);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        System.out.println(next);
        Activity splash = StartApp.follow(main);
        System.out.println(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity guide = StartApp.follow(splash);
        System.out.println(guide);
        ((ViewPager) guide.findViewById(com.wellebex.light.lightIn.apppreview.R.id.welcome_viewpager)).getChildAt(0).performClick();
        Activity appMain = StartApp.follow(guide);
        System.out.println(appMain + " " + ShadowDialog.getLatestDialog());
    }
}
