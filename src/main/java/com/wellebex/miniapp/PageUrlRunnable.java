package com.wellebex.miniapp;

class PageUrlRunnable implements Runnable {
  private final LMAFragment fragment;

  PageUrlRunnable(LMAFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    // pageUrl is read when the runnable runs, not when it is posted.
    LMAFragment.access$13300(fragment, fragment.pageUrl);
  }
}
