/*
 * Splash screen for previews. onCreate removes the title bar before super.onCreate, because window
 * features must be requested before content is set. It then makes the status bar transparent and
 * shows the launch image as the background. Each resume schedules the guide-page task 1000 ms
 * later and each pause cancels it, so the task runs only after one uninterrupted second. The task
 * initializes AppPreviewManager, opens the guide page, finishes this screen and applies a slide
 * transition.
 */
package com.wellebex.lightview.apppreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.utils.ResUtil;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.util.BitmapUtil;
import com.wellebex.lightview.base.util.ToolUtil;

/**
 * 预览启动页
 * 
 * <pre>
 *     #1 显示启动图
 *     #2 延时后打开引导页，并设置跳转动画
 * </pre>
 */
public class PreviewSplashActivity extends PageBaseActivity {

    /**
     * Created along with the activity on the main thread, so posted tasks run on the main looper.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mEnterGuideTask = new Runnable() {
        @Override
        public void run() {
            enterGuidePage();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        applyTransparentStatusBar();
        showSplashImage();
    }

    /**
     * Left empty, because showSplashImage sets the content view directly from onCreate.
     */
    @Override
    protected void onSetContentView(Context context, ViewGroup viewGroup) {

    }

    @Override
    protected void onInitPage() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume and cancelled on pause, so the guide page opens once, 1000 ms
        // after the screen was last resumed.
        mHandler.postDelayed(mEnterGuideTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mEnterGuideTask);
    }


    /**
     * On API 21 and later, clears the translucent flag and lays content out behind the status and
     * navigation bars. With a transparent status bar, the launch image shows beneath it.
     */
    private void applyTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void showSplashImage() {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_splash_layout,null);
        String appPath = ToolUtil.getAppDirectory();
        // The path is built by plain concatenation, so the app directory string must end with a
        // separator for the file to be found.
        String launchImagePath = appPath + "App/Info/LaunchImage/LaunchImage-700-568h@2x.png";
        Bitmap bitmap = BitmapUtil.loadScaledBitmap(this, launchImagePath);
        view.setBackgroundDrawable(new BitmapDrawable(bitmap));
        setContentView(view);
    }

    /**
     * overridePendingTransition comes right after finish, so the slide-in and slide-out animations
     * apply to leaving this screen.
     */
    final void enterGuidePage() {
        AppPreviewManager.init();
        GmuManager.getInstance().openGmu(getActivity(), "gmu://lightIn_guidepage", null, null);
        finish();
        overridePendingTransition(ResUtil.getAnimId(this, "hlgb_slide_in_right"), ResUtil.getAnimId(this, "hlgb_slide_out_left"));

    }


}
