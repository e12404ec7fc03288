/*
 * Starts the app from its launcher activity under Robolectric and checks the screen it reaches:
 * its class, the service base URL, its two-tab footer and the page manager's current activity. A
 * second test checks that opening an unregistered route returns -1 and starts no activity.
 */
package com.wellebex;

import android.app.Activity;
import android.widget.TextView;

import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.widget.CommonSplashActivity;
import com.wellebex.gmubase.widget.TabBarGroup;
import com.wellebex.lightview.apppreview.PreviewGMUActivity;
import com.wellebex.lightview.base.constant.Consts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesMainScreenWithItsTabs() {
        // follow builds each activity the splash starts, in turn, and returns the last.
        Activity screen = StartApp.follow(Robolectric.buildActivity(CommonSplashActivity.class).setup().get());
        assertTrue(screen instanceof PreviewGMUActivity);
        assertEquals("http://127.0.0.1:18080/", Consts.SERVICE_BASE_URL);
        // The tab bar is the footer's first child.
        TabBarGroup tabs = (TabBarGroup) ((PreviewGMUActivity) screen).getBaseLayout().getFooter().getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("我的", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(0, tabs.getCheckedIndex());
        assertEquals(screen, HybridCore.getInstance().getPageManager().getCurrentActivity());
    }

    @Test
    public void unknownRouteFailsAndOpensNothing() {
        Activity activity = Robolectric.buildActivity(CommonSplashActivity.class).get();
        // "feedback" is not a route the app registers.
        assertEquals(-1, GmuManager.getInstance().openGmu(activity, "gmu://feedback"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
