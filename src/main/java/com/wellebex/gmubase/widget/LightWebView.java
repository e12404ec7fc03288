package com.wellebex.gmubase.widget;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.update.H5OfflinePackManager;

import java.io.File;
import java.util.List;

/** The platform's web view for H5 and mini-app pages: JavaScript, DOM storage and local files on. */
public class LightWebView extends WebView {
    public LightWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    /**
     * The address of a page's start page: an address with a scheme as it is; a page of an offline pack
     * ("<id>.vhost.light.com/…") from the pack's folder; a path in the app's "www" folder, from the
     * previewed app when it holds the file, else from the assets.
     */
    public String composeUrl(String startPage, GmuConfig gmuConfig) {
        if (TextUtils.isEmpty(startPage)) return null;
        if (Uri.parse(startPage).getScheme() != null) return startPage;
        List<Object> pack = startPage.contains(".vhost.light.com") ? H5OfflinePackManager.getInstance().getLoadStrategy(startPage) : null;
        if (pack != null) return (String) pack.get(1);
        String path = startPage.startsWith("/") ? startPage.substring(1) : startPage;
        String root = GmuManager.getInstance().getGmuFilePath();
        if (root != null && new File(root, "www/" + path.split("[?#]")[0]).isFile()) {
            return "file://" + new File(root, "www/" + path).getPath();
        }
        return "file:///android_asset/www/" + path;
    }
}
