/*
 * Shows and dismisses the fragment's toast through messages. Message 1 carries a JSONObject with
 * title, duration, mask and image; message 2 dismisses the toast.
 */
package com.wellebex.miniapp;

import android.os.Handler;
import android.os.Message;

import com.wellebex.miniapp.ui.LMAToastView;

import org.json.JSONObject;

class ToastHandler extends Handler {
  private final LMAFragment fragment;

  ToastHandler(LMAFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  public void handleMessage(Message message) {
    super.handleMessage(message);
    if (message != null) {
      if (message.what == 2) {
        if (fragment.toastView != null) {
          fragment.toastView.dismiss();
          fragment.toastView = null;
        }
      } else
      if (message.what == 1 && fragment.toastView == null) {
        fragment.toastView = new LMAToastView(fragment.getActivity());
        JSONObject toastParams = (JSONObject) message.obj;
        String title = toastParams.optString("title");
        int duration = toastParams.optInt("duration");
        boolean mask = toastParams.optBoolean("mask");
        String image = toastParams.optString("image");
        fragment.toastView.show(fragment.getContainer(), title, !mask, image);
        if (fragment.toastHandler.hasMessages(2)) {
          fragment.toastHandler.removeMessages(2);
        }
        fragment.toastHandler.sendEmptyMessageDelayed(2, duration);
      }
    }
  }
}
