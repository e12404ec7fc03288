/*
 * Turns the hardware back key into the same back handling the header button uses.
 */
package com.wellebex.miniapp;

import android.view.KeyEvent;
import android.view.View;

class BackKeyListener implements android.view.View.OnKeyListener {
  private final LMAFragment fragment;

  BackKeyListener(LMAFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onKey(View view, int keyCode, KeyEvent event) {
    // Only the release (ACTION_UP) of KEYCODE_BACK is consumed, even without a header; other
    // events return false.
    if (keyCode == 4 && 1 == event.getAction()) {
      if (fragment.getHeader() != null) {
        fragment.onBackButtonClicked(fragment.getHeader().getBackBtn());
      }
      return true;
    } else {
      return false;
    }
  }
}
