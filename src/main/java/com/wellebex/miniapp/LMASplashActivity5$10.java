/*
 * Runnable that marks the first tabCount children of the captured TabBarGroup enabled and
 * clickable again.
 */
package com.wellebex.miniapp;

import android.view.View;

import com.wellebex.gmubase.widget.TabBarGroup;

class LMASplashActivity5$10 implements Runnable {
    final LMASplashActivity5 this$0;
    final TabBarGroup val$group;

    LMASplashActivity5$10(LMASplashActivity5 lmaSplashActivity5, TabBarGroup tabBarGroup) {
        this.this$0 = lmaSplashActivity5;
        this.val$group = tabBarGroup;
    }

    @Override
    public void run() {
        // tabCount must not exceed the group's child count, or getChildAt returns null and
        // setEnabled throws.
        for (int i = 0; i < this.this$0.tabCount; i++) {
            View child = this.val$group.getChildAt(i);
            child.setEnabled(true);
            child.setClickable(true);
        }
    }
}
