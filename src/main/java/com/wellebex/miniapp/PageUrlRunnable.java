/*
 * Loads the fragment's pageUrl as it stands when run, not when created.
 */
package com.wellebex.miniapp;

class PageUrlRunnable implements Runnable {
  private final LMAFragment fragment;

  PageUrlRunnable(LMAFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.loadUrl(fragment.pageUrl);
  }
}
