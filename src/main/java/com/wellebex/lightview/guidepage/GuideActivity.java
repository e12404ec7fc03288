/*
 * Shows a fullscreen, swipeable guide made of splash images from the app directory's splash
 * folder, then moves on to the main gmu. onCreate checks for storage read permission. With it,
 * loadSplashImages collects the numbered PNGs, and each one becomes a FIT_XY page in a ViewPager
 * fed by GuideAdapter, with a row of indicator dots. Without it, a permission request is sent, and
 * the answer either recreates the activity or leaves the guide. Tapping the last page, swiping
 * left by more than 100 pixels on it, finding no images, or a refused permission all end in
 * openMain, which acts only once.
 */
package com.wellebex.lightview.guidepage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.constant.Consts;
import com.wellebex.lightview.base.util.BitmapUtil;
import com.wellebex.lightview.base.util.ToolUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends PageBaseActivity implements View.OnTouchListener {
    private static final String TAG = "GuideActivity";

    private ViewPager viewPager;
    private Context context;
    /**
     * Ties the requestPermissions call in isHasPermission to the matching case in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_READ = 100;
    private String splashPath;
    /**
     * X position of the latest ACTION_DOWN, recorded in dispatchTouchEvent and compared in onTouch
     * to measure a swipe.
     */
    private int touchStartX = 0;
    private List<String> imageNames;

    List<View> pageViews;
    ImageView[] dots;
    /**
     * Index of the selected page; onPageSelected updates it and onTouch reads it to detect the
     * last page.
     */
    int currentPage = 0;
    /**
     * Stays 0 unless images were found, and sets both how many pages are built and how many dots
     * are created.
     */
    private int imageCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guide images fill the whole screen, with the status bar hidden.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        context = this;
        splashPath = ToolUtil.getAppDirectory() + "App/Resource/www/splash";
        imageNames = new ArrayList<>();
        // When permission still has to be requested, imageNames is empty at this point and the
        // page waits for the answer (a grant rebuilds it). The rest of onCreate still builds an
        // empty pager.
        isHasPermission();
        // With permission granted and an empty list, the splash folder has no 0.png, so there is
        // nothing to show and the guide is skipped.
        if (imageNames.size() > 0) {
            imageCount = imageNames.size();
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openMain();
        }

        setContentView(R.layout.activity_guide);

        pageViews = new ArrayList<>();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        for (int i = 0; i < imageCount; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each page shows its file from splashPath, loaded through
            // BitmapUtil.loadScaledBitmap; pages follow the order of imageNames, so page i shows
            // i.png.
            imageView.setImageBitmap(BitmapUtil.loadScaledBitmap(this, splashPath + "/" + imageNames.get(i)));
            pageViews.add(imageView);

        }
        initDots();
        viewPager = (ViewPager) findViewById(R.id.welcome_viewpager);

        // Only the final page gets a click listener, so a tap leaves the guide only from there.
        if (pageViews.size() >= 1) {
            ImageView img = (ImageView) pageViews.get(pageViews.size() - 1);
            img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openMain();
                }
            });
        }
        GuideAdapter guideAdapter = new GuideAdapter(pageViews);
        viewPager.setOnTouchListener(this);
        viewPager.setAdapter(guideAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // All dots are reset first and then the selected one is highlighted, so exactly
                // one dot shows focus after each page change.
                for (int i = 0; i < pageViews.size(); i++) {
                    dots[i].setImageResource(R.drawable.dot_normal);
                }

                dots[position].setImageResource(R.drawable.dot_focused);
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches still reach the children through super, but the activity records where each
        // gesture starts and always reports the event as consumed.
        super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = (int) ev.getX();
        }
        return true;
    }

    /**
     * Reads touchStartX, set by dispatchTouchEvent. Example: a press at x=600 that moves to x=450
     * gives 150 > 100, which counts as a swipe if currentPage is the last index. Returning false
     * lets the ViewPager keep handling the move.
     */
    public boolean onTouch(View view, MotionEvent event) {

        // Swiping left on the last page leaves the guide
        if (event.getAction() == MotionEvent.ACTION_MOVE)
            if (touchStartX - event.getX() > 100 && currentPage == pageViews.size() - 1)
                openMain();

        return false;
    }

    private void initDots() {

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.viewpager_linerlayout);
        // The array has one slot more than there are images, so with zero images dots[0] exists
        // but stays null and the check below skips it.
        dots = new ImageView[imageCount + 1];
        for (int i = 0; i < imageCount; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(35, 35));
            imageView.setPadding(5, 5, 5, 5);
            imageView.setImageResource(R.drawable.dot_normal);
            dots[i] = imageView;
            linearLayout.addView(imageView);
        }
        if (dots[0] != null)
            dots[0].setImageResource(R.drawable.dot_focused);
    }

    /**
     * Guards openMain, which several paths can reach (click, swipe, permission answer, empty
     * folder), so the main gmu opens and the activity finishes at most once.
     */
    boolean jumped = false;

    final void openMain() {

        if (jumped)
            return;
        jumped = true;
        GmuManager.getInstance().openGmu(this, "gmu://lightIn_main", null, null);
        finish();
    }

    /**
     * True only when the "is_login" config value is exactly the string "true"; a missing value
     * counts as not logged in.
     */
    private boolean isLoggedIn(){
        return "true".equals(AppConfig.getConfig("is_login"));
    }

    /**
     * Builds a start page URL of the form
     * PAGE_URL_CACHE?device_uid=<uuid>&callback=PAGE_URL_CACHE&isPinKe and opens the login gmu
     * with it. A JSON error is logged, and the gmu still opens with whatever params hold.
     */
    private void openLogin() {

        JSONObject params = new JSONObject();
        try {
            String url = Consts.PAGE_URL_CACHE;
            String p = "device_uid=" + AppConfig.getDeviceUUID() + "&callback=" + Consts.PAGE_URL_CACHE + "&isPinKe";
            url += '?' + p;

            params.put("startPage", url);
        } catch (JSONException e) {
            LogUtils.e(TAG, "login: "+Log.getStackTraceString(e));
        }

        GmuManager.getInstance().openGmu(getActivity(), "gmu://login", params, null);
    }

    private void loadSplashImages() {
        // The splash directory is created if it is missing, so it exists before it is listed.
        File file1 = new File(splashPath);
        if (!file1.exists()) {
            try {
                file1.mkdirs();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Collects 0.png, 1.png, ... until the first missing index
        List<String> fileNames = Arrays.asList(new File(splashPath).list());
        int count = 0;
        // Example: a folder holding 0.png, 1.png and 3.png yields [0.png, 1.png], because the
        // search stops at the missing 2.png.
        while (fileNames.contains(count + ".png")) {
            imageNames.add(count + ".png");
            count++;
        }
    }

    public void isHasPermission() {
        // Below Android M the permission is granted at install time, so images load at once. From
        // M on, a missing grant triggers a request and returns with imageNames still empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_READ);
                return;
            } else {
                loadSplashImages();
            }
        } else {
            loadSplashImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_READ:
                // Only the first permission/result pair is checked. Images load (the page is rebuilt) only if it is
                // READ_EXTERNAL_STORAGE and granted; any other outcome leaves the guide. Other
                // request codes are ignored.
                if (permissions.length > 0 && grantResults.length > 0 &&
                        permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // recreate runs onCreate again; with the grant now in place, isHasPermission
                    // takes the loading branch.
                    recreate();
                } else {
                    openMain();
                }
                break;
        }
    }

    @Override
    protected void onInitPage() {
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup containerView) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
