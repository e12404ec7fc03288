package com.wellebex.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.wellebex.common.config.HsConfiguration;

/**
 * Opens the native pages named by page id ("1-6", "1-21-1", …): an Intent of this app with action FORWARD_ACTION and
 * extra "page_id"; a page that no activity answers is only logged.
 */
public class ForwardUtils {
    public static final String FORWARD_ACTION = "com.wellebex.action.FORWARD";

    public static void forward(Activity activity, String pageId) {
        forward(activity, pageId, new Intent());
    }

    public static void forward(Activity activity, String pageId, Intent intent) {
        startIntent(activity, intent.setAction(FORWARD_ACTION).putExtra("page_id", pageId));
    }

    public static void startIntent(Context context, Intent intent) {
        if (context == null) context = HsConfiguration.getInstance().getContext();
        if (FORWARD_ACTION.equals(intent.getAction())) intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            HsLog.debug("ForwardUtils", "no page answers " + intent);
        }
    }
}
