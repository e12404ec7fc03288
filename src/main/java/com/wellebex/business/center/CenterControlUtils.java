package com.wellebex.business.center;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.wellebex.common.utils.ForwardUtils;
import com.wellebex.gmubase.manager.GmuManager;

/**
 * Follows a page jump: "gmu://…" opens the route; "native://<pageId>?<query>" (or a bare page id) forwards to the page
 * with the query, login flag and label as extras; any other address is opened as a view request.
 */
public class CenterControlUtils {
    public static void forward(CenterControlData data, Activity activity) {
        Uri uri = Uri.parse(data.getEvt());
        if ("gmu".equals(uri.getScheme())) {
            GmuManager.getInstance().openGmu(activity, data.getEvt());
        } else if (uri.getScheme() == null || "native".equals(uri.getScheme())) {
            Intent intent = new Intent().putExtra("need_login", data.getNeedLogin()).putExtra("title", data.getText());
            if (uri.isHierarchical()) {
                for (String key : uri.getQueryParameterNames()) intent.putExtra(key, uri.getQueryParameter(key));
            }
            ForwardUtils.forward(activity, uri.getScheme() == null ? data.getEvt() : uri.getHost(), intent);
        } else {
            ForwardUtils.startIntent(activity, new Intent(Intent.ACTION_VIEW, uri));
        }
    }
}
