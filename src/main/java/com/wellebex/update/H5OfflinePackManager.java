package com.wellebex.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.utils.BaseTool;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Offline packs of H5/JsNative/mini-app pages: "<id>.vhost.light.com" hosts served from a local folder.
 */
public class H5OfflinePackManager {
    private static H5OfflinePackManager sInstance;

    public static synchronized H5OfflinePackManager getInstance() {
        if (sInstance == null) sInstance = new H5OfflinePackManager();
        return sInstance;
    }

    private String mPreviewPackPath;
    private final Map<String, String> mPackInfoMap = new HashMap<>();

    /** Pack host ("<id>.vhost.light.com") to the JSON {version, path} of the pack its last sync found. */
    public Map<String, String> getPackInfoMap() {
        return mPackInfoMap;
    }

    /** Whether the pack has not been synced yet, so a page must wait for syncPackUpdate before loading it. */
    public static boolean needSyncUpdate(String packName) {
        return !getInstance().mPackInfoMap.containsKey(packName);
    }

    /** The pack host of a page url: "x.vhost.light.com/a.js#/p" gives "x.vhost.light.com". */
    public String getPackName(String url) {
        if (url == null) return "";
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
        return url.substring(start, end);
    }

    /** The pack id of a page url: "x.vhost.light.com/a.js" gives "x". */
    public String getPackageName(String url) {
        String host = getPackName(url);
        int index = host.indexOf(".vhost.light.com");
        return index >= 0 ? host.substring(0, index) : host;
    }

    /** ["useLocal", "file://<pack folder><path>"] for a page of a pack found here, else null. */
    public List<Object> getLoadStrategy(String url) {
        File dir = findPack(getPackageName(url));
        if (dir == null) return null;
        String rest = url.substring(url.indexOf(getPackName(url)) + getPackName(url).length());
        return new ArrayList<Object>(Arrays.asList("useLocal", "file://" + dir.getAbsolutePath() + (rest.isEmpty() ? "/" : rest)));
    }

    public List<Object> getOfflineInfo(String url) {
        return getLoadStrategy(url);
    }

    /**
     * Looks the pack of {@code host} up, records it in the pack info, and then tells the pages through the
     * local broadcast OFFLINE_PACK_UPDATE, whose int extra {@code host} is 1 (ready) or -1 (no such pack).
     */
    public void syncPackUpdate(Context context, final String host) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                File dir = findPack(getPackageName(host));
                Intent intent = new Intent("OFFLINE_PACK_UPDATE");
                intent.putExtra(host, dir == null ? -1 : 1);
                if (dir != null) {
                    JSONObject info = new JSONObject();
                    try {
                        info.put("path", dir.getPath()).put("version", "");
                        info.put("version", new JSONObject(GmuUtils.getString(dir + "/manifest.json")).optString("version"));
                    } catch (Exception ignored) {
                    }
                    mPackInfoMap.put(host, info.toString());
                }
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
            }
        });
    }

    /**
     * The folder of pack {@code id}: under the previewed app's stream folder, the app's stream folders or the
     * downloaded preview packs; a folder holding only version folders gives its newest one.
     */
    private File findPack(String id) {
        if (id == null || id.isEmpty()) return null;
        for (String root : new String[]{mPreviewPackPath, AppConfig.QII__LOCAL_FILEPATH_TRANSFER + "stream", AppConfig.QII_LOCAL_STREAM_PATH, GmuUtils.getSandBoxPathNoSlash() + "/offline"}) {
            File dir = root == null ? null : new File(root, id);
            if (dir == null || !dir.isDirectory()) continue;
            File latest = null;
            for (File f : dir.listFiles()) {
                if (f.isFile()) return dir;
                if (latest == null || BaseTool.compareVersion(f.getName(), latest.getName()) == 1L) latest = f;
            }
            return latest != null ? latest : dir;
        }
        return null;
    }

    /** Serves the previewed app's packs from {@code path} (its stream folder); null goes back to the app's own. */
    public void setPreviewPackPath(String path) {
        mPreviewPackPath = path;
    }

    /**
     * Downloads a preview's pack zip from {@code url} and unpacks it into <sandbox>/offline/<packName>/, then posts
     * 1122333 with {type, appId: packName, inputParams} to {@code handler}, or 1122334 when it fails.
     */
    public void applyStreamPack4PreView(final String url, String version, final String packName, final Handler handler, final String type, final String inputParams) {
        new Thread(new Runnable() {
            public void run() {
                File dir = new File(GmuUtils.getSandBoxPathNoSlash() + "/offline/" + packName);
                try (ZipInputStream zip = new ZipInputStream(new URL(url).openStream())) {
                    String root = dir.getCanonicalPath() + File.separator;
                    byte[] buf = new byte[8192];
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        File file = new File(dir, entry.getName());
                        if (entry.isDirectory() || !file.getCanonicalPath().startsWith(root)) continue;
                        file.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(file)) {
                            for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                        }
                    }
                    Message msg = handler.obtainMessage(1122333);
                    Bundle data = new Bundle();
                    data.putString("type", type);
                    data.putString("appId", packName);
                    data.putString("inputParams", inputParams);
                    msg.setData(data);
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    LogUtils.e("H5OfflinePackManager", "preview pack " + url + ": " + e);
                    handler.sendEmptyMessage(1122334);
                }
            }
        }).start();
    }
}
