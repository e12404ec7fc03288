package com.wellebex.business.utils;

import android.content.Context;

import com.wellebex.common.utils.UserLogUtils;

public class MobclickAgentUtils {
    /** Counts a user event: written to the user log. */
    public static void onEvent(Context context, String eventId) {
        UserLogUtils.getInstance().addLog("event " + eventId);
    }
}
