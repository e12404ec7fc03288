package com.wellebex.gmubase.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.wellebex.gmubase.manager.HybridCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Files of the app's sandbox and assets. */
public class GmuUtils {

    /** The app's files folder, without a trailing "/". */
    public static String getSandBoxPathNoSlash() {
        return HybridCore.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    /** The asset path of {@code name} (assets are laid out as the sandbox is). */
    public static String constructAssetName(String name) {
        return name;
    }

    public static String readFileFromAssets(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The text of a file, given by its path or a file:// URL; null when it cannot be read. */
    public static String readFileFromStorage(Context context, String path) {
        return getString(path);
    }

    public static String getString(String path) {
        if (path == null) return null;
        if (path.startsWith("file://")) path = path.substring(7);
        try (InputStream in = new FileInputStream(path)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean fileIsExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean assetExists(String folder, String name) {
        try {
            String[] names = HybridCore.getInstance().getContext().getAssets().list(folder);
            for (String n : names) if (n.equals(name)) return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    /** An image from a file path (or file:// URL), else from the assets; null when neither has it. */
    public static Drawable getDrawable(Context context, String path) {
        if (path == null) return null;
        String file = path.startsWith("file://") ? path.substring(7) : path;
        if (new File(file).exists()) return Drawable.createFromPath(file);
        try (InputStream in = context.getAssets().open(file)) {
            return Drawable.createFromStream(in, file);
        } catch (IOException e) {
            return null;
        }
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
