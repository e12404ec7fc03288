package com.wellebex.miniapp;

import android.view.View;

import com.wellebex.gmubase.widget.TabBarGroup;

/**
 * Re-enables the first tabCount tab views so they accept clicks again.
 */
class LMASplashActivity$10 implements Runnable {
  final LMASplashActivity activity;
  final TabBarGroup tabBarGroup;

  LMASplashActivity$10(LMASplashActivity paramLMASplashActivity, TabBarGroup paramTabBarGroup) {
    this.activity = paramLMASplashActivity;
    this.tabBarGroup = paramTabBarGroup;
  }
  
  @Override
  public void run() {
    View view;
    int i = 0;
    while (true) {
      // tabCount must not exceed the group's child count, or getChildAt returns null here.
      if (i < this.activity.tabCount) {
        view = this.tabBarGroup.getChildAt(i);
        view.setEnabled(true);
        view.setClickable(true);
        i++;
        continue;
      } 
      return;
    } 
  }
}
