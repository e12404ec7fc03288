/*
 * Routes a click on the activity's back button to the fragment's back handling, passing the
 * header's back button; without a header nothing happens.
 */
package com.wellebex.miniapp;

import com.wellebex.gmubase.widget.PageBaseActivity;

class BackButtonListener implements PageBaseActivity.IBackButtonClick {
  private final LMAFragment fragment;

  BackButtonListener(LMAFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick() {
    if (fragment.getHeader() != null) {
      fragment.onBackButtonClicked(fragment.getHeader().getBackBtn());
    }
  }
}
