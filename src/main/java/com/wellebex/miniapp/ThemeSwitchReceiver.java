/*
 * On a SwitchTheme broadcast, drops the fragment's built-in loading and error views; custom views
 * are kept.
 */
package com.wellebex.miniapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ThemeSwitchReceiver extends BroadcastReceiver {
  private final LMAFragment fragment;

  ThemeSwitchReceiver(LMAFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if ("SwitchTheme".equals(intent.getAction())) {
      if (fragment.customLoadingView == null) {
        // A built-in view that is visible (0) is hidden and shown again through showLoadingView or
        // sendLoadError, so the loading or error state stays on screen. A hidden one is only
        // dropped.
        if (fragment.loadingView != null && fragment.loadingView.getVisibility() == 0) {
          fragment.loadingView.setVisibility(8);
          fragment.loadingView = null;
          fragment.showLoadingView();
        } else {
          fragment.loadingView = null;
        }
      }
      if (fragment.customErrorView == null) {
        if (fragment.errorView != null && fragment.errorView.getVisibility() == 0) {
          fragment.errorView.setVisibility(8);
          fragment.errorView = null;
          fragment.sendLoadError();
        } else {
          fragment.errorView = null;
        }
      }
    }
  }
}
