package com.wellebex.common.network;

import okhttp3.Call;

/** Receives the text of an answer, on the main thread. */
public abstract class StringCallback {
    public abstract void onSuccess(Call call, String response);
}
