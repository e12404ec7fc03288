package com.wellebex.miniapp;

import android.view.View;

import com.wellebex.gmubase.widget.TabBarGroup;

/**
 * Posted task that makes the first tabCount children of the given TabBarGroup enabled and
 * clickable again.
 */
class LMASplashTabEnabler implements Runnable {
  final LMASplashActivity activity;
  final TabBarGroup tabBarGroup;

  LMASplashTabEnabler(LMASplashActivity activity, TabBarGroup tabBarGroup) {
    this.activity = activity;
    this.tabBarGroup = tabBarGroup;
  }
  
  @Override
  public void run() {
    View view;
    int i = 0;
    while (true) {
      // Runs from 0 to tabCount-1; for tabCount 2 it touches children 0 and 1. tabCount above the
      // child count yields a null child.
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
