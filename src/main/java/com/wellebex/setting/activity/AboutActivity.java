package com.wellebex.setting.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellebex.business.base.AbstractBaseActivity;
import com.wellebex.business.hswidget.dialog.FutureTradeDialog;
import com.wellebex.business.manager.HsWinnerBaseManager;
import com.wellebex.business.service.AppUpgradeService;
import com.wellebex.common.config.HsConfiguration;
import com.wellebex.common.constant.IntentTools;
import com.wellebex.common.network.MacsNetManager;
import com.wellebex.common.utils.ForwardUtils;
import com.wellebex.common.utils.HsLog;
import com.wellebex.common.utils.Tool;
import com.wellebex.setting.R;
import com.wellebex.widget.dialog.HsAlertDialog;
import com.wellebex.widget.toast.HsToast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends AbstractBaseActivity {

    private TextView appNameView;
    private TextView versionView;
    private LinearLayout websiteLayout;
    private TextView websiteView;
    private RelativeLayout emailLayout;
    private TextView emailView;
    private RelativeLayout addressLayout;
    private TextView addressView;
    private RelativeLayout serviceLayout;
    private TextView serviceNumberView;
    private LinearLayout wechatLayout;
    private ImageView wechatImage;
    private TextView wechatNumberView;
    private LinearLayout disclaimerLayout;
    private LinearLayout copyrightLayout;

    private String email;
    private String address;
    String websiteUrl;

    String serviceNumber;
    private String wechatNumber;
    private String wechatUrl;

    /**
     * Holds the most recent QR bitmap: the 200-pixel thumbnail after showListView, replaced by the
     * 1000-pixel image each time the dialog is built; saveBitmap writes whatever it holds at that
     * moment.
     */
    Bitmap qrBitmap;
    /**
     * Recreated on every tap of the thumbnail; the close button and frame listeners dismiss
     * whichever dialog this field holds when they run.
     */
    AlertDialog qrDialog;

    private Button upgradeButton;

    @Override
    protected void onWellebexInitPage() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        findViewById(R.id.app_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title travels as JSON alongside the URL; a JSONException from put is only
                // printed, and the URL is opened either way.
                JSONObject o = new JSONObject();
                try {
                    o.put("title", "LightView调试");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HsWinnerBaseManager.getInstance().openUrl(AboutActivity.this, "gmu://jsnative?startPage=main.vhost.light.com%2fapp.native.js%23%2fhome",
                        o, null);
            }
        });

        appNameView = (TextView) findViewById(R.id.app_name);

        versionView = (TextView) findViewById(R.id.version_number);

        websiteLayout = (LinearLayout) findViewById(R.id.website_total);
        websiteView = (TextView) findViewById(R.id.website);


        emailLayout = (RelativeLayout) findViewById(R.id.e_mail_total);
        emailView = (TextView) findViewById(R.id.e_mail);


        addressLayout = (RelativeLayout) findViewById(R.id.address_total);
        addressView = (TextView) findViewById(R.id.address);

        serviceLayout = (RelativeLayout) findViewById(R.id.service_number_total);
        serviceNumberView = (TextView) findViewById(R.id.service_number);

        wechatLayout = (LinearLayout) findViewById(R.id.wechat_figure_total);
        wechatImage = (ImageView) findViewById(R.id.wechat_figure);
        wechatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a new dialog and a new full-size QR bitmap.
                qrDialog = new AlertDialog.Builder(AboutActivity.this, R.style.AlertDialogStyle).create();
                FrameLayout frameLayout = createQrCodeView();
                qrDialog.setView(frameLayout);
                qrDialog.setCanceledOnTouchOutside(true);
                qrDialog.show();

                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checked so that a click after the dialog has already gone does nothing.
                        if (qrDialog.isShowing()) {
                            qrDialog.dismiss();
                        }
                    }
                });

                frameLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        //保存到本地
                        saveBitmap();
                        // Returning false leaves the long press unconsumed, so Android may also
                        // deliver the frame's click when the finger lifts, and that click
                        // dismisses the dialog.
                        return false;
                    }
                });
            }

        });

        wechatNumberView = (TextView) findViewById(R.id.pubilc);

        disclaimerLayout = (LinearLayout) findViewById(R.id.disclaimer_total);
        copyrightLayout = (LinearLayout) findViewById(R.id.copyright);
        upgradeButton = (Button) findViewById(R.id.software_upgrade);

        // Only the value "1" switches the button to the blue background; any other value, or none,
        // keeps the layout default.
        if ("1".equals(HsConfiguration.getInstance().getParamConfig().getConfig("app_theme_style"))) {
            upgradeButton.setBackgroundResource(R.drawable.submit_shape_blue);
        }

        appNameView.setText(R.string.app_name);

        // Must run before showListView, which decides row visibility from the fields set here.
        loadServerConfig();
        showListView();

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // ACTION_SENDTO with a mailto URI targets mail apps; if starting it throws, a
                    // toast is shown instead of crashing.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:someone@mail.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "这是标题");
                    intent.putExtra(Intent.EXTRA_TEXT, "这是内容");
                    startActivity(intent);
                } catch (Exception e) {
                    Tool.showResToast(R.string.about_no_email_app_tip);
                }
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Forwarded as is; showListView hides the row when websiteUrl is empty, so this
                // click only happens when a value is set.
                intent.putExtra("key_url", websiteUrl);
                intent.putExtra("activity_title_key", "官网");
                ForwardUtils.forward(AboutActivity.this, "1-90", intent);
            }
        });

        // The disclaimer row is shown only when the disclaimer config value is non-empty; the
        // value itself is not displayed here.
        if (Tool.isEmpty(HsConfiguration.getInstance().getParamConfig().getConfig("disclaimer"))) {
            disclaimerLayout.setVisibility(View.GONE);
        } else {
            disclaimerLayout.setVisibility(View.VISIBLE);
        }

        disclaimerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForwardUtils.forward(AboutActivity.this, "2-7-1");
            }
        });

        copyrightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForwardUtils.forward(AboutActivity.this, "1-91");
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkUpdateInfo();
            }
        });

        serviceNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = serviceNumber;
                HsLog.debug("电话号码", number);
                // An empty number gives a toast and no dial intent; a number "123" produces the
                // URI "tel:123".
                if (TextUtils.isEmpty(number)) {
                    Tool.showToast("号码为空");
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Any exception from starting the dial intent is swallowed, so a device without a
                // dialer just does nothing.
                try {
                    ForwardUtils.startIntent(AboutActivity.this, intent);
                } catch (Exception e) {
                    // 无法拨号时不做处理
                }
            }
        });
    }

    @Override
    protected void onSetContentView(Context context, ViewGroup group) {
        View.inflate(context, R.layout.activity_about, getMainLayout());
    }

    /**
     * 生成二维码bitmap
     *
     * @param simple  是否是缩略图
     */
    private Bitmap createQrBitmap(String content, boolean simple) {
        // Stays null if encoding throws WriterException, and callers pass that null straight to
        // the ImageView.
        Bitmap bitmap = null;
        try {
            int width = 200;
            int height = 200;
            // simple selects the 200x200 thumbnail; otherwise the matrix is 1000x1000.
            if (!simple) {
                width = 1000;
                height = 1000;
            }
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height);
            bitmap = matrixToBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();

        }
        return bitmap;
    }

    private Bitmap matrixToBitmap(BitMatrix bitMatrix) {
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        // Pixels are stored row-major at index y*w+x: in a 200-wide matrix, module (3, 2) lands at
        // 2*200+3 = 403.
        int[] pixels = new int[w * h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                pixels[y * w + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // A stride of w matches the row-major layout of the pixel array.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 从配置文件中加载信息
     */
    private void loadServerConfig() {
        // Any of these values may come back empty; showListView treats an empty value as a reason
        // to hide its row.
        websiteUrl = HsConfiguration.getInstance().getParamConfig().getConfig("official_website");

        // 服务器邮箱
        email = HsConfiguration.getInstance().getParamConfig().getConfig("email");

        // 地址
        address = HsConfiguration.getInstance().getParamConfig().getConfig("united_address");

        // 服务
        serviceNumber = HsConfiguration.getInstance().getParamConfig().getConfig("sercices_telephone");

        // 微信
        wechatNumber = HsConfiguration.getInstance().getParamConfig().getConfig("wechat_number");
        wechatUrl = HsConfiguration.getInstance().getParamConfig().getConfig("wechat_url");
    }

    protected void showListView() {
        // 版本号
        versionView.setText("6.2.4.1");

        // An empty website hides the whole row, so its click listener cannot fire.
        if (Tool.isEmpty(websiteUrl)) {
            websiteLayout.setVisibility(View.GONE);
        } else {
            websiteView.setText(websiteUrl);
        }

        // 服务器邮箱
        if (Tool.isEmpty(email)) {
            emailLayout.setVisibility(View.GONE);
        } else {
            emailView.setText(email);
        }



        // 地址
        if (Tool.isEmpty(address)) {
            addressLayout.setVisibility(View.GONE);
        } else {
            addressView.setText(address);
        }

        // 服务
        if (Tool.isEmpty(serviceNumber)) {
            serviceLayout.setVisibility(View.GONE);
        } else {
            serviceNumberView.setText(serviceNumber);
        }

        // 微信
        if (Tool.isEmpty(wechatNumber)) {
            wechatLayout.setVisibility(View.GONE);
        } else {
            wechatNumberView.setText(wechatNumber);
            // The row is shown when the WeChat number is set. The QR code encodes wechatUrl, not
            // the number, so without a URL only the number is shown.
            if (Tool.isEmpty(wechatUrl)) {
                wechatImage.setVisibility(View.GONE);
            } else {
                // Thumbnail size; createQrCodeView later replaces qrBitmap with the 1000-pixel
                // version.
                qrBitmap = createQrBitmap(wechatUrl, true);
                wechatImage.setImageBitmap(qrBitmap);
            }
        }
    }

    /**
     * 检查版本更新
     */
    protected void checkUpdateInfo() {
        HsConfiguration config = HsConfiguration.getInstance();
        // The forced version is checked first, so a client below both the forced and the suggested
        // version gets the forced dialog.
        String forceVersion = config.getParamConfig().getConfig("c_update_force_ver");
        String suggestVersion = config.getParamConfig().getConfig("c_update_sug_ver");
        String clientVersion = "6.2.4.1";
        // When Tool.compareVersion(client, forced) is negative, network traffic is stopped and the
        // dialog gets only an OK handler, which starts AppUpgradeService with the c_update_url
        // value.
        if (Tool.compareVersion(clientVersion, forceVersion) < 0) {
            MacsNetManager.stopNetwork();
            FutureTradeDialog.getInstance().create(AboutActivity.this, 1, "有版本更新");

            FutureTradeDialog.getInstance().getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mDownloadUrl = HsConfiguration.getInstance().getParamConfig().getConfig("c_update_url");
                    Intent intent = new Intent(AboutActivity.this, AppUpgradeService.class);
                    intent.putExtra("mDownloadUrl", mDownloadUrl);
                    startService(intent);
                    FutureTradeDialog.getInstance().dismiss();
                }
            });


            FutureTradeDialog.getInstance().show();
        } else if (Tool.compareVersion(clientVersion, suggestVersion) < 0) {
            // Suggested-update path: the same OK handler as the forced path, plus a cancel handler
            // that only dismisses; the network is left running.
            FutureTradeDialog.getInstance().create(AboutActivity.this, 1, "有版本更新");

            FutureTradeDialog.getInstance().getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mDownloadUrl = HsConfiguration.getInstance().getParamConfig().getConfig("c_update_url");
                    Intent intent = new Intent(AboutActivity.this, AppUpgradeService.class);
                    intent.putExtra("mDownloadUrl", mDownloadUrl);
                    startService(intent);
                    FutureTradeDialog.getInstance().dismiss();
                }
            });

            FutureTradeDialog.getInstance().getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FutureTradeDialog.getInstance().dismiss();
                }
            });

            FutureTradeDialog.getInstance().show();
        } else {
            // Reached when the client compares as not below either configured version.
            HsToast.makeText(getApplicationContext(), "已是最新版本.", 1).show();
        }
    }

    /**
     * Called on each thumbnail tap; it inflates a fresh layout and encodes the full-size QR code,
     * replacing qrBitmap.
     */
    final FrameLayout createQrCodeView() {
        //加载布局
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.about_code, null);

        ImageView closeButton = (ImageView) frameLayout.findViewById(R.id.about_close);
        ImageView mQrCode = (ImageView) frameLayout.findViewById(R.id.about_code);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the field, which holds the dialog created in the same tap because it is
                // assigned before this view is built.
                qrDialog.dismiss();
            }
        });

        qrBitmap = createQrBitmap(wechatUrl, false);
        mQrCode.setImageBitmap(qrBitmap);

        return frameLayout;
    }

    /**
     * 保存二维码bitmap
     */
    public void saveBitmap() {
        // The permission is only checked here, never requested; without it the user gets a dialog
        // that can open the app settings, and nothing is saved.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //权限获取失败，没有权限
        if (permission != PackageManager.PERMISSION_GRANTED) {
            new HsAlertDialog.Builder(this).setText("开启文件读写权限后才可保存二维码")
                    .setText("您已关闭文件读写权限，若需要进行该业务，需要开启文件读写权限")
                    .setCancelButton("取消")
                    .setConfirmButton("去开启", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IntentTools.openAppSettings(AboutActivity.this);
                            dialog.dismiss();
                        }
                    })
                    .show();
            return;
        }

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        String dirPath = path + "/";

        if (TextUtils.isEmpty(dirPath)) {
            Tool.showToast("图片保存失败");
            return;
        }

        // The name is the current local time as fourteen digits in yyyyMMddHHmmss form plus
        // ".jpg", so saves in different seconds get different files.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String name = format.format(new Date(System.currentTimeMillis()));
        name += ".jpg";

        File imageFile = new File(dirPath, name);
        File dir = imageFile.getParentFile();

        // Creates DCIM and any missing parents; if that fails, a failure toast is shown and
        // nothing is written.
        if (null != dir && !dir.exists()) {
            if (!dir.mkdirs()) {
                Tool.showToast("图片保存失败");
                return;
            }
        }
        // A second save within the same second reuses the name, so the older file is deleted
        // first.
        if (imageFile.exists()) {
            // 删除已存在文件
            imageFile.delete();
        }


        FileOutputStream out = null;
        try {
            // 打开输出流
            out = new FileOutputStream(imageFile);
            // 将整个 Bitmap 压缩成一个 JPEG 编码的图像，并且写入到指定的输出流
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Flush and close happen inside the try so that an IOException there still reports
            // failure; the second close in finally has no effect on a stream that is already
            // closed.
            out.flush();
            out.close();
            Tool.showToast("图片保存成功");
        } catch (IOException e) {
            e.printStackTrace();
            Tool.showToast("图片保存失败");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The media scanner broadcast asks the system to index the file so gallery apps can list
        // it.
        Uri uri = Uri.fromFile(imageFile);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}
