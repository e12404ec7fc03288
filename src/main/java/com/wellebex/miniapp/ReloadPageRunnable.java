/*
 * Calls refresh on the fragment reached through a MywebviewInterface, so a refresh can be posted
 * to run later.
 */
package com.wellebex.miniapp;

class ReloadPageRunnable implements Runnable {
  private final LMAFragment.MywebviewInterface webviewInterface;

  ReloadPageRunnable(LMAFragment.MywebviewInterface webviewInterface) {
    this.webviewInterface = webviewInterface;
  }

  @Override
  public void run() {
    webviewInterface.fragment.refresh();
  }
}
