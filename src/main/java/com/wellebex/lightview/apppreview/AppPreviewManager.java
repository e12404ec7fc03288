/*
 * Runs an in-app preview session driven by a JSON payload from the JS bridge. startPreview reads
 * the payload's type and either downloads and unzips a full app package, hands an offline pack to
 * the offline update manager, or opens a page directly through openPage. Background tasks report
 * back by posting messages to downloadHandler on the main looper, whose cases chain download into
 * unzip into openPage, or pass offline results on to startPreviewWithParams. While a preview runs,
 * an accelerometer listener posts shake messages to shakeHandler, which shows a bottom popup menu
 * of preview actions. All state is static and shared, so the payload, previewType, previewId,
 * anchorActivity and popupWindow set on one path are read on the others, and stopPreview resets
 * the session.
 */
package com.wellebex.lightview.apppreview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.IHybridPage;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.util.ToolUtil;
import com.wellebex.lightview.debug.DebugModule;
import com.wellebex.lightview.monitor.MonitorManager;
import com.wellebex.lightview.monitor.MonitorService;
import com.wellebex.miniapp.LMAJSCoreManager;
import com.wellebex.miniappdebug.LMADebugManager;
import com.wellebex.update.H5OfflinePackManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreviewManager {
    /** 调试服务器地址 */
    public static String debugServer = "";
    /**
     * Multi-load key read from the mini-app JS core on each shake; the refresh action sends it in
     * the RELOAD_MINIAPP broadcast for light-web previews.
     */
    static String bridgeId;
    /**
     * Package id of the current app-type preview; the downloaded zip is saved under the app
     * directory with this name, and that file is deleted again when unzipping fails.
     */
    static String appId;
    /**
     * Public session flag; stopPreview sets it back to false.
     */
    public static boolean previewing = false;
    private static SensorManager sensorManager;
    private static Sensor accelerometer;
    static PopupWindow popupWindow;
    static boolean popupShowing;
    private static LayoutInflater layoutInflater;
    private static View popupView;
    /**
     * What code for shake messages; shakeListener posts it and shakeHandler reacts to it.
     */
    private static final int MSG_SHAKE = 1191912345;
    /**
     * Set to appId only when an app-type package opens, and cleared by stopPreview; the feedback
     * action forwards it as gmuPackageId.
     */
    private static String gmuPackageId;
    /**
     * Bridge callback from the latest startPreview. openPage reports success through it, and every
     * error path reports a failure code, each behind a null check.
     */
    static IPluginCallback pluginCallback = null;
    /**
     * Lower-cased values of the payload's type field; startPreview lower-cases the incoming value
     * before each comparison, so "H5" and "h5" both match typeH5.
     */
    final static String typeApp = "app";
    private final static String typeJsn = "jsn";
    final static String typeH5 = "h5";
    private final static String typeMiniApp = "miniapp";
    final static String typeLightWeb = "lightweb";
    private final static String typeOfflineH5 = "offline-h5";
    private final static String typeOfflineJsn = "offline-jsn";
    private final static String typeOfflineLightWeb = "offline-lightweb";
    /**
     * Guards init so the log manager and the completion receiver are set up only once per process.
     */
    private static boolean initialized;
    /**
     * Start page of the log viewer opened from the popup; it is URL-encoded before going into the
     * gmu query string.
     */
    private final static String miniappLogUrl = "applog.vhost.light.com/app.miniapp.js";
    private final static String collectUrl = "home.vhost.light.com/app.native.js#/collect";
    /**
     * True after openPage replaced the quote config from a preview package, so the exit action
     * knows it must call recoverConnection and then resets it.
     */
    static boolean quoteServerLoaded; // 行情服务器配置

    /**
     * Watches the accelerometer while a preview runs and turns a sharp movement into a shake
     * message.
     */
    private static SensorEventListener shakeListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            float x = values[0]; // x轴方向的重力加速度，向右为正
            float y = values[1]; // y轴方向的重力加速度，向前为正
            float z = values[2]; // z轴方向的重力加速度，向上为正
            // 任一方向的加速度超过阈值即视为摇晃手机
            int medumValue = 15;
            // At rest gravity puts about 9.8 on one axis, under the threshold of 15, so only a
            // sharp jolt counts; for example x = 16.2 posts a message even if y and z are small.
            // One jolt can post several messages, but showPopup returns early while the popup
            // already shows on the same activity.
            if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
                // Routed through shakeHandler so the popup is always built on the main looper.
                Message msg = new Message();
                msg.what = MSG_SHAKE;
                shakeHandler.sendMessage(msg);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Looks up the accelerometer through the application context and attaches shakeListener at UI
     * rate. The jsn, h5, light-web and offline paths call it when a preview opens; mini-app
     * previews do not. A device without an accelerometer gets no shake menu.
     */
    public static void registerSensor() {
        // 得到一个传感器管理器
        sensorManager = (SensorManager) HybridCore.getInstance().getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // 通过传感器管理器得到一个加速度传感器
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    /**
     * Detaches shakeListener and drops the manager, so a second call does nothing and
     * registerSensor fetches a fresh manager next time.
     */
    public static void unregisterSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
            sensorManager = null;
        }

    }

    /**
     * Builds and shows the bottom preview menu over the current activity and dims that window to
     * half opacity. It returns without showing in mini-app mode, when the popup already shows on
     * the same activity, or when the top activity is a feedback screen or the top page is the
     * collect page.
     */
    public static void showPopup() {
        if (HybridCore.getInstance().isMiniAppMode()) {
            return;
        }

        // A popup left on a different activity is replaced rather than skipped.
        if (popupShowing && anchorActivity == HybridCore.getInstance().getPageManager().getCurrentActivity()) {
            return;
        }
        if (HybridCore.getInstance().getPageManager().getCurrentActivity().getClass().toString().contains("FeedbackActivity"))
            return;
        if (HybridCore.getInstance().getPageManager().getCurrentPage().getClass().toString().contains("PreviewCollectFragment")) {
            return;
        }
        // The old anchor is kept so its dim can be undone before the stale popup is dismissed.
        Activity previousAnchor = anchorActivity;
        anchorActivity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        layoutInflater = (LayoutInflater)
                HybridCore.getInstance().getPageManager().getCurrentActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        popupView = layoutInflater.inflate(R.layout.popwindow_layout, null);
        // Must run before the new PopupWindow is assigned, because the old window's dismiss
        // listener sets popupWindow to null and popupShowing to false.
        if (popupWindow != null) {
            setWindowAlpha(previousAnchor, 1f);
            popupWindow.dismiss();
        }
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside taps and the back key dismiss the window without going through dismissPopup, so
        // this listener restores alpha and clears the popup state as well.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
             @Override
             public void onDismiss() {
                 setWindowAlpha(anchorActivity, 1f);
                 popupWindow = null;
                 popupShowing = false;
             }
         }
        );
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        //  设置允许在外点击消失
        popupWindow.update();
        // Focusable, outside-touchable and a non-null background together let an outside tap or
        // the back key close the popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Dims the anchor to half opacity; every dismissal path sets it back to 1f.
        setWindowAlpha(anchorActivity, 0.5f);
        // If the activity's window token is no longer valid, showAtLocation throws; anchorActivity
        // is cleared and popupShowing stays false, so the next shake tries again.
        try {
            popupWindow.showAtLocation(anchorActivity.getWindow().getDecorView().getRootView(),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } catch (WindowManager.BadTokenException e) {
            // 窗口已失效时不显示预览浮层
            anchorActivity = null;
            return;
        }

        TextView feedbackBtn = (TextView) popupView.findViewById(R.id.feedbackBtn);
        TextView refreshBtn = (TextView) popupView.findViewById(R.id.refreshBtn);
        TextView exitBtn = (TextView) popupView.findViewById(R.id.exitBtn);
        TextView cancelBtn = (TextView) popupView.findViewById(R.id.cancelBtn);
        TextView gotoLog = popupView.findViewById(R.id.gotoLog);
        TextView pmSwitch = popupView.findViewById(R.id.pmSwitch);
        TextView navBarSwitch = popupView.findViewById(R.id.navBarSwitch);
        TextView collectBtn = popupView.findViewById(R.id.collectBtn);
        final View navBarSwitchView = popupView.findViewById(R.id.navBarSwitchView);
        final View pmSwitchView = popupView.findViewById(R.id.pmSwitchView);
        final View gotoLogBtnView = popupView.findViewById(R.id.gotoLogBtnView);
        final View collectBtnView = popupView.findViewById(R.id.collectBtnView);


        // App and mini-app previews hide the log, monitor, navigation-bar and collect entries
        // together with their matching views; every other type, and a missing payload, keeps all
        // entries visible.
        if (previewParams != null) {
            String type = previewParams.optString("type").toLowerCase();
            if (type.equals(typeApp) || type.equals(typeMiniApp)) {
                gotoLog.setVisibility(View.GONE);
                pmSwitch.setVisibility(View.GONE);
                navBarSwitch.setVisibility(View.GONE);
                collectBtn.setVisibility(View.GONE);
                navBarSwitchView.setVisibility(View.GONE);
                pmSwitchView.setVisibility(View.GONE);
                gotoLogBtnView.setVisibility(View.GONE);
                collectBtnView.setVisibility(View.GONE);
            }
        }

        // The label reflects the header's current visibility, so the button always offers the
        // opposite state.
        FragmentActivity cActivity =  HybridCore.getInstance().getPageManager().getCurrentActivity();
        if ( cActivity instanceof  PageBaseActivity ) {
            if (((PageBaseActivity) cActivity).getHeader().getVisibility() == View.VISIBLE) {
                navBarSwitch.setText("关闭导航栏");
            } else {
                navBarSwitch.setText("开启导航栏");
            }
        }

        // Labelled the same way from the monitor overlay's current state.
        if (!MonitorManager.getInstance().isOverlayHidden()) {
            pmSwitch.setText("关闭性能监视器");
        } else {
            pmSwitch.setText("开启性能监视器");
        }

        // Opens the feedback gmu with a screenshot unless a feedback activity is already on top;
        // the popup is dismissed in both cases.
        feedbackBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (HybridCore.getInstance().getPageManager().getCurrentActivity().getClass().toString().indexOf("FeedbackActivity") < 0) {
                            // Posting to the main looper runs the capture after this click handler
                            // returns, so dismissPopup below has already restored full window
                            // alpha when the screenshot is taken.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    JSONArray imgs = new JSONArray();
                                    JSONObject options = new JSONObject();
                                    String previewPath = captureScreen();
                                    imgs.put(previewPath);
                                    try {
                                        options.put("gmuPackageId", getGmuPackageId());
                                        options.put("imgPaths", imgs);
                                        options.put("forceOriginalGmu", true);
                                        // For h5 previews the start page goes along as h5_url, so
                                        // a startPage of "index.html" is sent as h5_url
                                        // "index.html"; an empty or missing startPage is left out.
                                        if (previewParams != null && previewParams.optString("type").toLowerCase().equals(typeH5)) {
                                            JSONObject inputParams = previewParams.optJSONObject("inputParams");
                                            if (inputParams != null && !TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                                                options.put("h5_url", inputParams.optString("startPage", ""));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // forceOriginalGmu and the screenshot path travel in the
                                    // options of the feedback gmu.
                                    GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://feedback", options, null);
                                }
                            });
                        }
                        dismissPopup();

                    }
                }
        );

        // Acts only while GmuManager reports an active preview. It casts the current page to
        // IHybridPage and reloads it; for light-web it also marks the JS core as unloading and
        // broadcasts RELOAD_MINIAPP with the bridgeId captured at shake time.
        refreshBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GmuManager.getInstance().getPreviewStatus()) {
                            ((IHybridPage) HybridCore.getInstance().getPageManager().getCurrentPage()).refreshPage();
                            if(!TextUtils.isEmpty(previewType) && previewType.equals(typeLightWeb)) {
                                LMAJSCoreManager.getInstance().setUnloading(true);

                                Intent intent = new Intent("RELOAD_MINIAPP");
                                intent.putExtra("lmabridgeid",  bridgeId);
                                LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).sendBroadcast(intent);
                            }
                        }
                        dismissPopup();

                    }
                }

        );

        // Tears the session down in order: reload GMU files with a null path, restore the quote
        // connection if the preview had replaced its config, mark the light-web core unloading,
        // leave new-app status, close loading and popup, stopPreview, clear the offline pack path,
        // and finally end debugging if a debug server was set.
        exitBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GmuManager.getInstance().reloadGMUfile(null);
                        if (quoteServerLoaded) {
                            quoteServerLoaded = false;
                            recoverConnection();
                        }
                        if(!TextUtils.isEmpty(previewType) && previewType.equals(typeLightWeb)) {
                            LMAJSCoreManager.getInstance().setUnloading(true);
                        }
                        HybridCore.getInstance().getPageManager().exitNewAppStatus();
                        LoadingDialog.dismissLoading();
                        dismissPopup();
                        stopPreview();
                        H5OfflinePackManager.getInstance().setPreviewPackPath((String) null);
                        // Mini-app debugging is stopped only when the JS core is in debug mode;
                        // debugServer is then emptied for the rest of the process.
                        if (!TextUtils.isEmpty(debugServer)) {
                            DebugModule.disableDebug();
                            if(LMAJSCoreManager.getInstance().isDebugMode()) {
                                LMADebugManager.getInstance().stopDebug(true);
                            }
                            debugServer = "";
                        }
                    }
                }
        );


        cancelBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopup();
                    }
                }
        );

        // Dismisses first, then on a later main-loop turn opens the log mini-app, but only when a
        // previewId exists and the payload carried inputParams.
        gotoLog.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopup();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (previewId != null && previewParams != null && previewParams.optJSONObject("inputParams") != null) {
                                        String startpage = URLEncoder.encode(miniappLogUrl, "UTF-8");
                                        JSONObject inputParams = new JSONObject();
                                        // Only noPreviewPage is passed as options; the preview's
                                        // own inputParams are not forwarded to the log page.
                                        inputParams.put("noPreviewPage", true);
                                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(),
                                                "gmu://miniapp?startPage=" + startpage, inputParams, null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                    }
                }
        );


        // Builds the collect page address from the preview URL and type, then encodes the whole
        // address again so it fits as a single startPage value inside the gmu URI.
        collectBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopup();
                        String startpage = "";
                        try {
                            startpage = collectUrl;
                            previewParams.optString("");
                            // For example previewUrl "a b" and type "h5" give the collect address
                            // plus "?url=a+b&type=h5"; the next line then turns "?", "&", "=" and
                            // "+" into percent escapes. If that outer encoding throws, the
                            // unencoded composed string is used.
                            startpage = collectUrl+"?url="+ URLEncoder.encode(previewUrl)+"&type="+ previewParams.optString("type");
                            startpage = URLEncoder.encode(startpage, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            LogUtils.e("AppPreviewManager","URLEncoder.encode UnsupportedEncodingException: "+e.getMessage());
                        }
                        String gmu = "gmu://lightIn_collect?startPage=" + startpage+"&title=收藏";
                        GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), gmu, null, null);
                    }
                }

        );

        // Sends MonitorService, started through anchorActivity, the command that flips the overlay
        // to the opposite of its current state.
        pmSwitch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopup();
                        if (MonitorManager.getInstance().isOverlayHidden()) {
                            anchorActivity.startService(new Intent(anchorActivity, MonitorService.class).putExtra("FPS_COMMAND", "FPS_COMMAND_SHOW_OVERLAY"));
                        } else {
                            anchorActivity.startService(new Intent(anchorActivity, MonitorService.class).putExtra("FPS_COMMAND", "FPS_COMMAND_HIDE_OVERLAY"));
                        }
                    }
                }

        );


        // Toggles the header and the fill view together and stores navBarType in the current
        // page's gmu config, 0 when hidden and 1 when shown. Activities that are not
        // PageBaseActivity are left unchanged.
        navBarSwitch.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopup();
                        FragmentActivity cActivity =  HybridCore.getInstance().getPageManager().getCurrentActivity();
                        if ( cActivity instanceof  PageBaseActivity ) {
                            PageBaseActivity pageBaseActivity = (PageBaseActivity)cActivity;
                            if (pageBaseActivity.getHeader().getVisibility() == View.VISIBLE) {
                                pageBaseActivity.getHeader().setVisibility(View.GONE);
                                pageBaseActivity.getBaseLayout().getfillEmptyPostionView().setVisibility(View.GONE);
                               // Hiding the header always switches to immersive mode.
                               pageBaseActivity.setImmersiveMode(true);

                                if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof PageBaseFragment) {
                                    ((PageBaseFragment)HybridCore.getInstance().getPageManager().getCurrentPage()).save2GmuConfig("navBarType",0);
                                } else if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof PageBaseActivity) {
                                    ((PageBaseActivity)HybridCore.getInstance().getPageManager().getCurrentPage()).save2GmuConfig("navBarType",0);
                                }

                            } else {
                                pageBaseActivity.getHeader().setVisibility(View.VISIBLE);
                                pageBaseActivity.getBaseLayout().getfillEmptyPostionView().setVisibility(View.VISIBLE);
                                // Above API 18 showing the header leaves immersive mode; on API 18
                                // and below immersive mode stays on.
                                if (Build.VERSION.SDK_INT > 18) {
                                    pageBaseActivity.setImmersiveMode(false);
                                } else {
                                    pageBaseActivity.setImmersiveMode(true);
                                }

                                if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof PageBaseFragment) {
                                    ((PageBaseFragment)HybridCore.getInstance().getPageManager().getCurrentPage()).save2GmuConfig("navBarType",1);
                                } else if (HybridCore.getInstance().getPageManager().getCurrentPage() instanceof PageBaseActivity) {
                                    ((PageBaseActivity)HybridCore.getInstance().getPageManager().getCurrentPage()).save2GmuConfig("navBarType",1);
                                }

                            }
                        }

                    }
                }

        );
        // Set only after the window is shown and every button is wired; the BadTokenException path
        // returns before reaching it.
        popupShowing = true;

    }


    /**
     * Null-safe because dismissal paths can run after anchorActivity was cleared; 1f restores the
     * window and 0.5f dims it.
     */
    static void setWindowAlpha(Activity activity, float alpha){
        if(activity != null){
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = alpha;
            activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Payload of the latest startPreview; the popup reads it to choose which entries to show and
     * to build feedback and collect requests.
     */
    static JSONObject previewParams;
    /**
     * Log session id from AppPreviewLogManager.startLog; openPage and stopPreview reset it to
     * empty.
     */
    static String previewId = "";
    /**
     * Updated only when the payload has a previewUrl key, so a payload without it keeps the
     * previous value.
     */
    static String previewUrl = "";
    /**
     * Type last passed to openPage; the refresh and exit actions compare it with light-web.
     */
    static String previewType = "";
    public static String getGmuPackageId() {
        return AppPreviewManager.gmuPackageId;
    }


    /**
     * Renders the current activity's root view through its drawing cache and writes it to a single
     * file named cutPhoto.jpg in external storage, returning that path. Every call overwrites the
     * same file; null comes back when storage is unavailable or writing fails.
     */
    static String captureScreen() {
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        Bitmap Bmp = Bitmap.createBitmap(activity.getWindow().getDecorView().getRootView().getWidth(), activity.getWindow().getDecorView().getRootView().getHeight(), Bitmap.Config.ARGB_8888);
        View view = activity.getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(); //启用DrawingCache并创建位图
        Bitmap Bmp1 = view.getDrawingCache();

         // The path is returned only after the stream has been flushed and closed, so the feedback
         // request points at a complete file.
         if ( Environment.getExternalStorageDirectory() != null) {
             File file = new File(Environment.getExternalStorageDirectory(), "cutPhoto.jpg");
             try {
                 if (!file.exists()) {
                     file.createNewFile();
                 }
                 FileOutputStream out = new FileOutputStream(file);
                 try {
                     Bmp1.compress(Bitmap.CompressFormat.PNG, 90, out);
                     out.flush();
                 } finally {
                     out.close();
                 }
                 view.destroyDrawingCache();

                 return Environment.getExternalStorageDirectory() + "/cutPhoto.jpg";
             } catch (Exception e) {
                 Log.i("Show", e.toString());
             }
         }

        return null;
    }

    /**
     * Restores the anchor's alpha and clears popup state; popupWindow must be non-null when this
     * is called. The dismiss listener resets the same fields, so running both is harmless.
     */
    public static void dismissPopup() {
        setWindowAlpha(anchorActivity, 1f);
        popupWindow.dismiss();
        popupWindow = null;
        popupShowing = false;
    }

    /**
     * Activity the popup is shown over and whose window is dimmed; the monitor switch also uses it
     * as the context for MonitorService. Cleared when showing fails.
     */
    static Activity anchorActivity;

    /**
     * Ends the session: preview status off, shake sensor off, package and log ids cleared, log
     * stopped, monitor service told to stop, floating button hidden. The exit action calls it
     * after closing the popup.
     */
    public static void stopPreview() {
        GmuManager.getInstance().setPreviewStatus(false);
        unregisterSensor();
        gmuPackageId = null;
        previewId = "";
        AppPreviewLogManager.getInstance().stopLog();
        HybridCore.getInstance().getCurrentActivity().stopService(new Intent(HybridCore.getInstance().getCurrentActivity(), MonitorService.class).putExtra("FPS_COMMAND", "FPS_COMMAND_STOP"));
        previewing = false;
        FabUtil.hide();
    }

    /**
     * Set when startPreview begins; zipSize below holds the length of the last zip handed to
     * ZipExtractorTask.
     */
    private static long startTime = 0;
    private static long zipSize=0;

    /**
     * Entry point from the bridge. It stores the payload and callback, sets debugServer (missing,
     * empty or the literal "undefined" all mean none), then branches on the lower-cased type.
     * Failures use code 10001 for an unknown type, 10002 for an empty appId and 10004 for any
     * exception.
     */
    public static void startPreview(JSONObject type, IPluginCallback tPluginCallback) {
        previewParams = type;
        startTime = System.currentTimeMillis();
        pluginCallback = tPluginCallback;

        try {
            if (type.has("debugServer") && !TextUtils.isEmpty(type.optString("debugServer")) && !type.optString("debugServer").equals("undefined")) {
                debugServer = type.optString("debugServer");
            } else {
                debugServer = "";
            }
            if (type.has("previewUrl")) {
                previewUrl = type.optString("previewUrl");
            }
                // App packages show loading, then reuse a zip already at path+appId or download
                // it; either way downloadHandler continues with unzip and then openPage.
                if (type.optString("type").toLowerCase().equals(typeApp)) {
                    LoadingDialog.show(HybridCore.getInstance().getPageManager().getCurrentActivity(), typeApp);
                    if (type.has("appId")) {
                        String appId = type.getString("appId");
                        if (TextUtils.isEmpty(appId)) {
                            if (pluginCallback != null) {
                                pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]不能为空");
                            }
                            LoadingDialog.dismissLoading();
                            return;
                        }
                        String path = ToolUtil.getAppDirectory();
                        // For appId "abc" the URL ends in "/file/abc" and DownFileTask saves the
                        // body under the app directory as "abc", which is the same name the cache
                        // check below looks for.
                        String requestURL =  LightRequestHelper.getFlagServer("mediagw") + FILE_PATH_PREFIX + appId;
                        AppPreviewManager.appId = appId;
                        if (!fileExists(path)) {
                            createDirectory(path);
                        }
                        // The previous package is moved aside as Appback before extraction;
                        // openPage deletes Appback once the new package has launched.
                        if (fileExists(path + "App")) {
                            File fileN = new File(path + "App");
                            fileN.renameTo(new File(path + "Appback"));
                        }
                        if (fileExists(path + appId)) {
                            new ZipExtractorTask(path + appId, path, downloadHandler, false).execute();
                        } else {
                            new DownFileTask(requestURL, path, downloadHandler).execute();
                        }
                    }

                } else if (type.optString("type").toLowerCase().equals(typeJsn)) {
                    JSONObject inputParams = new JSONObject();
                    if (type.has("inputParams")) {
                        inputParams = type.optJSONObject("inputParams");
                    }
                    if (!TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                        registerSensor();
                        openPage(typeJsn, inputParams);
                    }
                } else if (type.optString("type").toLowerCase().equals(typeH5)) {
                    JSONObject inputParams = type.optJSONObject("inputParams");
                    if (inputParams != null && !TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                        registerSensor();
                        openPage(typeH5, inputParams);
                    }
                } else if (type.optString("type").toLowerCase().equals(typeMiniApp)) {
                    JSONObject inputParams = type.optJSONObject("inputParams");
                    if (inputParams != null && !TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                        openPage(typeMiniApp, inputParams);
                    }
                } else if (type.optString("type").toLowerCase().equals(typeLightWeb)) {
                    JSONObject inputParams = type.optJSONObject("inputParams");
                    if (inputParams != null && !TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                        registerSensor();
                        openPage(typeLightWeb, inputParams);
                    }
                } else if (type.optString("type").toLowerCase().equals(typeOfflineH5)) {
                    JSONObject inputParams = type.optJSONObject("inputParams");
                    if (inputParams != null && !TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                        LoadingDialog.show(HybridCore.getInstance().getPageManager().getCurrentActivity(), type.optString("type").toLowerCase());
                        if (type.has("appId")) {
                            String appId = type.getString("appId").toString();
                            if (TextUtils.isEmpty(appId)) {
                                if (pluginCallback != null) {
                                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]不能为空");
                                }
                                LoadingDialog.dismissLoading();
                                return;
                            }
                            // For appId "dir/demo.zip" this yields "demo.zip", trimmed to "demo",
                            // and the pack name becomes "lightviewdemo"; an appId without "/" is
                            // used whole.
                            String packFileName = appId.substring(appId.lastIndexOf("/") + 1);
                            if( !TextUtils.isEmpty(packFileName) ) {
                                if (packFileName.endsWith(".zip")) {
                                    packFileName = packFileName.substring(0, packFileName.length() - ".zip".length());
                                }
                            }
                            String packName =  "lightview" + packFileName;
                            if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                                GmuManager.getInstance().getOfflineUpdateManager().applyStreamPack4PreView(appId,
                                        "0.0.1", packName, downloadHandler, type.optString("type").toLowerCase(), inputParams.toString());
                            }
                        }
                    }
                } else if (type.optString("type").toLowerCase().equals(typeOfflineJsn)) {
                    JSONObject inputParams = type.optJSONObject("inputParams");
                    if (inputParams != null && !TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                        LoadingDialog.show(HybridCore.getInstance().getPageManager().getCurrentActivity(), type.optString("type").toLowerCase());
                        if (type.has("appId")) {
                            String appId = type.getString("appId").toString();
                            if (TextUtils.isEmpty(appId)) {
                                if (pluginCallback != null) {
                                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]不能为空");
                                }
                                LoadingDialog.dismissLoading();
                                return;
                            }
                            String packFileName = appId.substring(appId.lastIndexOf("/") + 1);
                            if( !TextUtils.isEmpty(packFileName) ) {
                                if (packFileName.endsWith(".zip")) {
                                    packFileName = packFileName.substring(0, packFileName.length() - ".zip".length());
                                }
                            }
                            String packName =  "lightview" + packFileName;
                            if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                                GmuManager.getInstance().getOfflineUpdateManager().applyStreamPack4PreView(appId,
                                        "0.0.1", packName, downloadHandler, type.optString("type").toLowerCase(), inputParams.toString());
                            }
                        }
                    }
                }

                else if (type.optString("type").toLowerCase().equals(typeOfflineLightWeb)) {
                    JSONObject inputParams = type.optJSONObject("inputParams");
                    if (inputParams != null && !TextUtils.isEmpty(inputParams.optString("startPage", ""))) {
                        LoadingDialog.show(HybridCore.getInstance().getPageManager().getCurrentActivity(), type.optString("type").toLowerCase());
                        if (type.has("appId")) {
                            String appId = type.getString("appId").toString();
                            if (TextUtils.isEmpty(appId)) {
                                if (pluginCallback != null) {
                                    pluginCallback.sendFailInfoJavascript(null, "10002", "参数格式不正确:[appId]不能为空");
                                }
                                LoadingDialog.dismissLoading();
                                return;
                            }
                            String packFileName = appId.substring(appId.lastIndexOf("/") + 1);
                            if( !TextUtils.isEmpty(packFileName) ) {
                                if (packFileName.endsWith(".zip")) {
                                    packFileName = packFileName.substring(0, packFileName.length() - ".zip".length());
                                }
                            }
                            String packName =  "lightview" + packFileName;
                            if (GmuManager.getInstance().getOfflineUpdateManager() != null) {
                                GmuManager.getInstance().getOfflineUpdateManager().applyStreamPack4PreView(appId,
                                        "0.0.1", packName, downloadHandler, type.optString("type").toLowerCase(), inputParams.toString());
                            }
                        }
                    }
                } else {
                    if (pluginCallback != null) {
                        pluginCallback.sendFailInfoJavascript(null, "10001", "缺少必要的参数:[type]");
                        debugServer = "";
                    }
                    LoadingDialog.dismissLoading();
                }
        } catch (Exception e) {
            e.printStackTrace();
            if (pluginCallback != null) {
                pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
            }
            LoadingDialog.dismissLoading();
        }

    }

    /**
     * Path segment between the media gateway address and appId in the package download URL.
     */
    private final static String FILE_PATH_PREFIX = "/file/";

    /**
     * Extracts every file entry of a zip into targetDir off the main thread and posts
     * MSG_UNZIP_DONE with the total bytes written; a total of 0 is the failure signal
     * downloadHandler checks for.
     */
    public static class ZipExtractorTask extends AsyncTask<Void, Integer, Long> {
        private final String tag = "ZipExtractorTask";
        private final File zipFile;
        private final File targetDir;
        private Handler handler;
        private boolean overwrite;
        private int progress = 0;

        /**
         * Records the zip's length in the outer zipSize; a target directory that cannot be created
         * is only logged.
         */
        public ZipExtractorTask(String zipFile, String targetDir, Handler handler, boolean overwrite) {
            this.zipFile = new File(zipFile);
            zipSize = this.zipFile.length();
            this.targetDir = new File(targetDir);
            if (!this.targetDir.exists() && !this.targetDir.mkdirs()) {
                Log.e(tag, "Failed to make directories:" + this.targetDir.getAbsolutePath());
            }
            this.handler = handler;
            this.overwrite = overwrite;
        }

        @Override
        protected Long doInBackground(Void... params) {
            return extractEntries();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            sendResult(result);
        }

        /**
         * doInBackground always returns a value, so MSG_UNZIP_DONE is sent; a null result would
         * post a message with what 0, which no case in downloadHandler handles.
         */
        protected void sendResult(Long result) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                if (result != null) {
                    msg.obj = result;
                    msg.what = MSG_UNZIP_DONE;
                }
                handler.sendMessage(msg);
            }
        }

        /**
         * Returns the bytes copied across all entries, or 0 after any ZIP or I/O failure, even
         * when some files were already written.
         */
        private long extractEntries() {
            long totalRead = 0;
            ZipFile zipIn = null;
            try {
                zipIn = new ZipFile(zipFile);

                // Declared sizes are summed for the first progress value; onProgressUpdate only
                // passes values to the default implementation.
                final long totalz = totalUncompressedSize(zipIn);
                publishProgress(0, (int) totalz);

                // Canonical target path with a trailing separator. Each entry's canonical path
                // must start with it, so a name such as "../x" that resolves outside the directory
                // is skipped; the separator keeps a sibling like "App2" from matching a target
                // "App".
                final String targetPath = targetDir.getCanonicalPath() + File.separator;
                Enumeration<? extends ZipEntry> entries = zipIn.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    File file = new File(targetDir, entry.getName());
                    if (!file.getCanonicalPath().startsWith(targetPath)) {
                        Log.e(tag, "skip entry outside target directory: " + entry.getName());
                        continue;
                    }
                    // Parent folders are created per file because directory entries are skipped
                    // and may be missing or come after their files.
                    if (!file.getParentFile().exists()) {
                        Log.e(tag, "make=" + file.getParentFile().getAbsolutePath());
                        file.getParentFile().mkdirs();
                    }
                    if (file.exists() && !overwrite) {
                    }

                    // Counts bytes as they are written and publishes the running total across all
                    // entries.
                    final OutputStream outputStream = new ProgressReportingOutputStream(file);

                    InputStream is = zipIn.getInputStream(entry);
                    // copyStream already closes both streams, so the close on the next line acts
                    // on a stream that is closed.
                    int copied = copyStream(is, outputStream);
                    outputStream.close();
                    // -1 from copyStream marks a failed copy; throwing turns the whole result into
                    // 0.
                    if (copied < 0) {
                        throw new IOException("extract entry failed: " + entry.getName());
                    }
                    totalRead += copied;
                }
            } catch (ZipException e) {
                e.printStackTrace();
                totalRead = 0;
            } catch (IOException e) {
                e.printStackTrace();
                totalRead = 0;
            } finally {
                try {
                    if (zipIn != null) {
                        zipIn.close();
                        zipIn = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return totalRead;
        }

        /**
         * progress is a field of the task, so it keeps growing across entries instead of
         * restarting per file.
         */
        private final class ProgressReportingOutputStream extends FileOutputStream {

            public ProgressReportingOutputStream(File file)
                    throws FileNotFoundException {
                super(file);
            }

            @Override
            public void write(byte[] buffer, int byteOffset, int byteCount)
                    throws IOException {
                super.write(buffer, byteOffset, byteCount);
                progress += byteCount;
                publishProgress(progress);
            }
        }

        /**
         * Entries whose size is unknown report -1 and are left out of the sum.
         */
        private long totalUncompressedSize(ZipFile zipFile) {
            long size = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getSize() >= 0) {
                    size += entry.getSize();
                }
            }

            return size;
        }

        /**
         * Copies in 8192-byte chunks through buffered wrappers and returns the byte count, or -1
         * on any I/O error; both streams are closed on every path.
         */
        private int copyStream(InputStream inputStream, OutputStream outputStream) {
            final byte[] buffer = new byte[8192];
            int count = 0;
            int n = 0;
            InputStream in = new BufferedInputStream(inputStream, buffer.length);
            OutputStream out = new BufferedOutputStream(outputStream, buffer.length);
            try {
                while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, n);
                    count += n;
                }
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                count = -1;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                        in = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return count;
        }

    }

    /**
     * True for an existing file or directory.
     */
    public static boolean fileExists(String appDirectory) {
        File file = new File(appDirectory);
        return file.exists();
    }


    /**
     * Opens the page for one preview type after resetting session state: previewId and log
     * cleared, preview status on, user data cleared, page history cleared, and success sent to the
     * callback before any page opens. Every branch ends by showing the floating button on the
     * current activity.
     */
    public static void openPage(String type, JSONObject inputParams) {
        AppPreviewManager.previewType = type;
        JSONObject optionJson = new JSONObject();
        previewId = "";
        AppPreviewLogManager.getInstance().stopLog();
        GmuManager.getInstance().setPreviewStatus(true);
        UserManager.clearAll();
        HybridCore.getInstance().getPageManager().getHistory().clear();
        try {
            optionJson.put("result", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (pluginCallback != null) {
            pluginCallback.sendSuccessInfoJavascript(optionJson);
        }
        // The app branch does not read inputParams, which downloadHandler passes as null. It
        // points GMU files and the stream pack path at the unzipped App/Resource, swaps the quote
        // config if the package ships one, then launches PreviewSplashActivity.
        if (type.equals(typeApp)) {
            String appPath = ToolUtil.getAppDirectory() + "App/Resource/";
            Intent startPreviewIntent = new Intent();
            startPreviewIntent.setClass(HybridCore.getInstance().getPageManager().getCurrentActivity(), PreviewSplashActivity.class);
            startPreviewIntent.putExtra("appPreviewStatus", "start");
            HybridCore.getInstance().getPageManager().entryNewAppStatus(0);
            gmuPackageId = appId;
            GmuManager.getInstance().reloadGMUfile(appPath);
            final String streamPath = appPath + "stream";
            H5OfflinePackManager.getInstance().setPreviewPackPath(streamPath);
            String qutationPath = ToolUtil.getAppDirectory() + "App/Resource/gmu/" + "quotation.gmu";
            String qutationPathData = ToolUtil.getAppDirectory() + "App/Config/" + "quote_servers.json";
            String qutationPathFile = HybridCore.getInstance().getContext().getFilesDir().getAbsolutePath() + "/" + "gmu/" + "quotation.gmu";
            String qutationPathDataFile = HybridCore.getInstance().getContext().getFilesDir().getAbsolutePath() + "/data/" + "quote_servers.json";
            // The quotation gmu under Resource wins over quote_servers.json under Config; either
            // one sets quoteServerLoaded so the exit action restores the connection.
            if (fileExists(qutationPath)) {
                quoteServerLoaded = true;
                reloadQuoteConfig(qutationPath);
            } else if (fileExists(qutationPathData)) {
                quoteServerLoaded = true;
                reloadQuoteConfig(qutationPathData);
            } else {
                quoteServerLoaded = false;
            }
            HybridCore.getInstance().getPageManager().getCurrentActivity().startActivity(startPreviewIntent);
            // Appback left by startPreview is removed only after the new package has launched.
            if (fileExists(ToolUtil.getAppDirectory() + "Appback")) {
                File fileBack = new File(ToolUtil.getAppDirectory() + "Appback");
                deleteRecursively(fileBack);
            }
            // Debugging attaches only when a debug server came with the payload.
            if (!TextUtils.isEmpty(debugServer) && type.equals(typeApp)) {
                DebugModule.enableDebug(true, debugServer);
            }
        } else if (type.equals(typeJsn) || type.equals(typeOfflineJsn)) {
            try {
                HybridCore.getInstance().getPageManager().entryNewAppStatus(0);
                String startPage = URLEncoder.encode(inputParams.optString("startPage", ""), "UTF-8");
                // startPage and h5appId are removed, so only the remaining keys plus previewId
                // reach the page as options.
                inputParams.remove("startPage");
                if (type.equals(typeOfflineJsn)) {
                    startPage = inputParams.optString("h5appId", "") + ".vhost.light.com" + startPage;
                    inputParams.remove("h5appId");
                }
                // A log session starts for each open, and its id is passed to the page as
                // previewId.
                previewId = AppPreviewLogManager.getInstance().startLog(previewUrl, type);
                inputParams.put("previewId", previewId);
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightIn_jsn?startPage=" + startPage, inputParams, null);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (type.equals(typeH5) || type.equals(typeOfflineH5)) {
            try {
                HybridCore.getInstance().getPageManager().entryNewAppStatus(0);

                String startPage = URLEncoder.encode(inputParams.optString("startPage", ""), "UTF-8");
                inputParams.remove("startPage");
                if (type.equals(typeOfflineH5)) {
                    startPage = inputParams.optString("h5appId", "") + ".vhost.light.com" + startPage;
                    inputParams.remove("h5appId");
                }
                previewId = AppPreviewLogManager.getInstance().startLog(previewUrl, type);
                inputParams.put("previewId", previewId);
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightIn_web?startPage=" + startPage, inputParams, null);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (type.equals(typeMiniApp)) {
            if (!TextUtils.isEmpty(debugServer) && type.equals(typeMiniApp)) {
                LMAJSCoreManager.getInstance().setDebugKey(debugServer);
                LMADebugManager.getInstance().startDebug();
            }
            GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://miniapp", inputParams, null);
        } else if (type.equals(typeLightWeb)) {
            if (!TextUtils.isEmpty(debugServer) && type.equals(typeLightWeb)) {
                LMAJSCoreManager.getInstance().setDebugKey(debugServer);
                LMADebugManager.getInstance().startDebug();
            }

            String startPage = inputParams.optString("startPage","");
            previewId = AppPreviewLogManager.getInstance().startLog(previewUrl, type);
            HybridCore.getInstance().getPageManager().entryNewAppStatus(0);
            GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightweb", inputParams, null);
        }  else if (type.equals(typeOfflineLightWeb)) {
            if (!TextUtils.isEmpty(debugServer) && type.equals(typeOfflineLightWeb)) {
                LMAJSCoreManager.getInstance().setDebugKey(debugServer);
                LMADebugManager.getInstance().startDebug();
            }

            try {
                HybridCore.getInstance().getPageManager().entryNewAppStatus(0);
                String startPage = URLEncoder.encode(inputParams.optString("startPage", ""), "UTF-8");
                inputParams.remove("startPage");
                startPage = inputParams.optString("h5appId", "") + ".vhost.light.com" + startPage;
                inputParams.remove("h5appId");
                previewId = AppPreviewLogManager.getInstance().startLog(previewUrl, type);
                inputParams.put("previewId", previewId);
                GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://lightweb?startPage=" + startPage, inputParams, null);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Runs for every type, including when a branch's JSON or encoding step failed.
        FabUtil.show2(HybridCore.getInstance().getPageManager().getCurrentActivity());
    }

    /**
     * Downloads a URL into targetDir under the last segment of the URL path and posts
     * MSG_DOWNLOAD_DONE carrying either that file name or the string "error".
     */
    public static class DownFileTask extends AsyncTask<Void, Integer, Long> {
        private final String tag = "DownFileTask";
        private URL mUrl;
        private File targetFile;
        private Handler handler;
        private String fileName = null;

        public DownFileTask(String url, String targetDir, Handler handler) {
            if (handler != null) {
                this.handler = handler;
            }
            try {
                mUrl = new URL(url);
                // For a path ending in "/file/abc" the saved file name is "abc".
                fileName = new File(mUrl.getFile()).getName();
                targetFile = new File(targetDir, fileName);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Void... params) {
            return download();
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Long result) {
            sendResult(result);
        }

        /**
         * Only a positive byte count counts as success, so an empty body of 0 bytes is reported as
         * "error" as well as a failed download.
         */
        protected void sendResult(Long result) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                if (result > 0) {
                    msg.obj = fileName;
                    msg.what = MSG_DOWNLOAD_DONE;
                } else {
                    msg.obj = "error";
                    msg.what = MSG_DOWNLOAD_DONE;
                }
                handler.sendMessage(msg);
            }
        }

        /**
         * Any earlier file is deleted first; the return stays -1 unless the read loop finishes and
         * both streams close.
         */
        private long download() {
            long totalRead = -1;
            if (targetFile.exists()) {
                targetFile.delete();
            }
            InputStream inputStream = null;
            OutputStream os = null;
            try {
                URLConnection conn = mUrl.openConnection();
                inputStream = conn.getInputStream();
                int length = 0;
                System.out.println("长度 :" + length);
                byte[] getData = new byte[1024];
                int readNum = -1;
                os = new FileOutputStream(targetFile);
                while ((readNum = inputStream.read(getData)) != -1) {
                    os.write(getData, 0, readNum);
                    length += readNum;
                }

                // Streams are closed here on success and again quietly in finally on every path.
                os.close();
                inputStream.close();
                totalRead = length;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                LMAJSCoreManager.closeQuietly(os);
                LMAJSCoreManager.closeQuietly(inputStream);
            }
            return totalRead;
        }
    }


    /**
     * mkdir creates only the last path segment and its result is ignored; the File is returned
     * either way.
     */
    public static File createDirectory(String path) {
        File file = new File(path);
        file.mkdir();
        return file;
    }


    /**
     * Depth-first: children go before their directory because File.delete does not remove a
     * non-empty directory. A path that does not exist is neither file nor directory and is left
     * alone.
     */
    public static void deleteRecursively(File root) {
        if(root.isFile()){
            root.delete();
        }
        else if(root.isDirectory()){
            File[] fileList = root.listFiles();
            if (fileList == null || fileList.length == 0) {
                root.delete();
                return;
            }
            for(int i= 0 ;i < fileList.length;i++){
                deleteRecursively(fileList[i]);
            }
            root.delete();
        }
    }
   
    /**
     * Reaches the quote connection manager by reflection, so this module runs without it on the
     * classpath; a missing class or method is only logged. The exit action calls it when a preview
     * had replaced the quote config.
     */
    static public void recoverConnection() {
        Class  qClass;
        try {
            qClass = Class.forName("com.wellebex.quotationbase.datacenter.ConnectionManager");
            Method m = qClass.getMethod("getInstance",Context.class);
            Object object = m.invoke(null,HybridCore.getInstance().getContext());
            Method sendStringMethod = qClass.getMethod("recoverConnect");
            sendStringMethod.invoke(object);

        } catch (ClassNotFoundException e) {
            Log.d(AppPreviewManager.class.getName(), "recoverConnect: ClassNotFoundException");
        }catch (NoSuchMethodException e) {
            Log.d(AppPreviewManager.class.getName(), "recoverConnect: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.d(AppPreviewManager.class.getName(), "recoverConnect: IllegalAccessException");
        }catch (InvocationTargetException e) {
            Log.d(AppPreviewManager.class.getName(), "recoverConnect: InvocationTargetException");
        }
    }


    //---------重新加载行情服务器配置----------
    private static void reloadQuoteConfig(String qutationPath) {
        // Same reflective lookup as recoverConnection, passing the config file path to
        // reLoadConfigConnect.
        Class  qClass;
        try {
            qClass = Class.forName("com.wellebex.quotationbase.datacenter.ConnectionManager");
            Method m = qClass.getMethod("getInstance",Context.class);
            Object object = m.invoke(null,HybridCore.getInstance().getContext());
            Method sendStringMethod = qClass.getMethod("reLoadConfigConnect", String.class);
            sendStringMethod.invoke(object, qutationPath);
        } catch (ClassNotFoundException e) {
            Log.d(AppPreviewManager.class.getName(), "reLoadConfigConnect: ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.d(AppPreviewManager.class.getName(), "reLoadConfigConnect: NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.d(AppPreviewManager.class.getName(), "reLoadConfigConnect: IllegalAccessException");
        }catch (InvocationTargetException e) {
            Log.d(AppPreviewManager.class.getName(), "reLoadConfigConnect: InvocationTargetException");
        }
    }

    /**
     * Hex MD5 of the file's bytes, or null for a non-file or a read error. BigInteger.toString
     * drops leading zeros, so a digest starting with 0x0f gives fewer than 32 characters.
     */
    private static String fileMd5(File file) {
        if(!file.isFile()){
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in=null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while((len=in.read(buffer,0,1024))!=-1){
                digest.update(buffer,0,len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    static private final int MSG_UNUSED = 1122330;
    /**
     * What codes handled by downloadHandler; each must be distinct for the switch to route it.
     */
    static private final int MSG_DOWNLOAD_DONE = 1122331;
    static private final int MSG_UNZIP_DONE = 1122332;
    static private final int MSG_OPEN_PREVIEW = 1122333;
    static private final int MSG_OFFLINE_FAILED = 1122334;
    /**
     * Main-looper handler for shakes: it records the current multi-load key for the refresh
     * broadcast, then shows the popup.
     */
    static Handler shakeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHAKE: {
                    bridgeId = LMAJSCoreManager.getInstance().getMultiLoadKey();
                    AppPreviewManager.showPopup();
                }
                break;
            }

        }
    };

    /**
     * Drives the preview pipeline on the main thread. Download done leads to unzip, unzip done
     * leads to openPage or cleanup, and the offline pack replies open the page or report failure.
     */
    static Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_DONE: {
                    final String path = ToolUtil.getAppDirectory();
                    final String fileName = (String) msg.obj;
                    if ("error".equals(fileName)) {
                        Log.e(tag, "down load failed");
                        if (pluginCallback != null) {
                            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:down load failed");
                        }
                        LoadingDialog.dismissLoading();
                    } else {
                        Log.d(tag, "down load fileName=" + fileName);
                        // Unzips into the same app directory the file was saved in, without
                        // overwrite.
                        new ZipExtractorTask(path + fileName, path, downloadHandler, false).execute();
                    }
                }
                break;
                case MSG_UNZIP_DONE: {
                    // A total of 0 is the extractor's failure signal; the downloaded zip is then
                    // deleted so the next attempt downloads it again instead of reusing the broken
                    // file through the cache check in startPreview.
                    final long size = (Long) msg.obj;
                    if (size > 0) {
                        Log.d(tag, "unzip file finished");
                        // Null options are fine because the app branch of openPage does not read
                        // them.
                        openPage(typeApp, null);
                    } else {
                        if (pluginCallback != null) {
                            pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:unzip file failed");
                        }
                        deleteRecursively(new File(ToolUtil.getAppDirectory() + appId));
                        LoadingDialog.dismissLoading();
                    }
                }
                break;
                // The Bundle must carry type, appId and the inputParams JSON text.
                case MSG_OPEN_PREVIEW : {
                    Bundle bundle = msg.getData();
                    String type = bundle.getString("type");
                    String appId = bundle.getString("appId");
                    String inputParams = bundle.getString("inputParams");
                    startPreviewWithParams(type, appId, inputParams);
                }
                break;

                case MSG_OFFLINE_FAILED: {
                    if (pluginCallback != null) {
                        pluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:down load failed");
                    }
                    LoadingDialog.dismissLoading();
                    // Besides the 10004 failure, the user is asked through a dialog to scan the
                    // code again.
                    AppPreviewManager.showMessageDialog("离线包下载失败，请重新扫描二维码");
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Parses the inputParams text, stores appId as h5appId for the offline host prefix, registers
     * the shake sensor and opens the page; malformed JSON only closes the loading dialog.
     */
    static void startPreviewWithParams(String type, String appId, String inputParams) {
        try {
            JSONObject jsnObj = new JSONObject(inputParams);
            jsnObj.put("h5appId", appId);
            registerSensor();
            openPage(type, jsnObj);
        } catch (JSONException e) {
            LoadingDialog.dismissLoading();
            e.printStackTrace();
        }
    }

    static private String tag = "AppPreviewManager";
    /**
     * Last dialog and the activity it belongs to; it is reused only while it still shows on that
     * same activity.
     */
    static private AlertDialog alertDialog;
    static private Activity alertDialogActivity;

    /**
     * Posts to the main looper, so it can be called from any thread. A dialog already showing on
     * the current activity is shown again unchanged, so a second message arriving meanwhile is not
     * displayed.
     */
    public static void showMessageDialog(final String message) {
        if (downloadHandler == null) {
            return;
        } else {
            downloadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Activity activity = HybridCore.getInstance().getCurrentActivity();
                        if (alertDialog == null || !alertDialog.isShowing() || alertDialogActivity != activity) {
                            alertDialogActivity = activity;
                            alertDialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).create();
                        }
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Stops any running debug session, blocks the calling thread for one second, then restarts
     * mini-app debugging if a debug server is still set.
     */
    public static void restartDebug() {
        if (LMAJSCoreManager.getInstance().isDebugMode()) {
            DebugModule.disableDebug();
            LMADebugManager.getInstance().stopDebug(true);
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(debugServer)) {
            LMADebugManager.getInstance().startDebug();
        }

    }

    /**
     * Registers the preview log manager with HybridCore, once, and closes the loading dialog when a
     * previewed page is up (pages without a preview fragment of their own, such as light-web pages).
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
        HybridCore.setAppPreviewLogManager(AppPreviewLogManager.getInstance());
        // The receiver is anonymous and stays registered for the process; only in-process local
        // broadcasts reach it.
        LocalBroadcastManager.getInstance(HybridCore.getInstance().getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LoadingDialog.dismissLoading();
            }
        }, new IntentFilter("LIGHTVIEV_PREVIEW_COMPLETE"));
    }

    /**
     * Empty string when no log session is running.
     */
    public static String getPreviewId() {
        return previewId;
    }
}
