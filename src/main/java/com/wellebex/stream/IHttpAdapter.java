package com.wellebex.stream;

import java.util.List;
import java.util.Map;

/** Sends one HTTP request and reports its progress and result to the listener. */
public interface IHttpAdapter {
    void sendRequest(Request request, OnHttpListener listener);

    interface OnHttpListener {
        void onHttpStart();

        void onHeadersReceived(int statusCode, Map<String, List<String>> headers);

        void onUploadProgress(long uploadSize, long fileSize);

        void onResponseProgress(int loadedLength);

        void onHttpFinish(Response response);
    }
}
