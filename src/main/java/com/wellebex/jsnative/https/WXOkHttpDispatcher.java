/*
 * Runs each HTTP request synchronously on one dedicated HandlerThread with a shared OkHttp client.
 * enqueue wraps the task in a message. The worker builds a User-Agent from device details,
 * executes the call, stores the status and body on the task, and posts the task to the callback
 * handler. One Looper serves every request, so requests run one at a time in the order they were
 * enqueued.
 */
package com.wellebex.jsnative.https;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.concurrent.TimeUnit;

public class WXOkHttpDispatcher {

    private Handler callbackHandler ;

    private final HandlerThread thread;
    private DispatcherHandler dispatcherHandler;
    private final OkHttpClient client;

    static final int CONNECT_TIMEOUT = 15 * 1000;//等待服务器连接的超时时间
    static final int READ_TIMEOUT = 20 * 1000;//连接后读取超时时间
    static final int WRITE_TIMEOUT = 20 * 1000;//连接后写入超时时间

    private static final int MSG_REQUEST = 0x1;

    public WXOkHttpDispatcher(Handler handler){
        callbackHandler = handler;
        client = createClient();

        // getLooper() waits until the started thread has prepared its Looper, so start() must come
        // before it.
        thread = new HandlerThread("dispatcherThread");
        thread.start();
        dispatcherHandler = new DispatcherHandler(thread.getLooper(), client, callbackHandler);
    }

    private static OkHttpClient createClient(){
        OkHttpClient	client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
        return client;
    }

    public void enqueue(WXHttpTask task){
        // The task travels in msg.obj, and handleMessage casts it back.
        Message msg = dispatcherHandler.obtainMessage(MSG_REQUEST, task);
        dispatcherHandler.sendMessage(msg);
    }

    private static class DispatcherHandler extends Handler{

        private OkHttpClient client;

        private Handler responseHandler;

        public DispatcherHandler(Looper looper, OkHttpClient client, Handler callbackHandler) {
            super(looper);
            this.client = client;
            responseHandler = callbackHandler;
        }

        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case MSG_REQUEST:{
                    WXHttpTask task = (WXHttpTask) msg.obj;
                    // Each part is appended as a leading space plus "key/value", so the header
                    // starts with a space, e.g. " dev/<model> sys/android sysv/<release> ..." and
                    // ends with " (LightOS/JSN)". The rt part is the screen width*height in
                    // pixels, e.g. 1080*1920.
                    StringBuffer userAgent = new StringBuffer();
                    String partSpliter = " ";
                    String itemSpliter = "/";

                    userAgent.append(partSpliter).append("dev" + itemSpliter + Build.MODEL);
                    userAgent.append(partSpliter).append("sys" + itemSpliter + "android");
                    userAgent.append(partSpliter).append("sysv" + itemSpliter + Build.VERSION.RELEASE);
                    userAgent.append(partSpliter).append("did" + itemSpliter + LightRequestHelper.getDeviceUUID());
                    userAgent.append(partSpliter).append("fwv" + itemSpliter + "1.0.0");
                    userAgent.append(partSpliter).append("rt" + itemSpliter + HybridCore.getInstance().getContext().getResources().getDisplayMetrics().widthPixels +"*"+ HybridCore.getInstance().getContext().getResources().getDisplayMetrics().heightPixels);
                    userAgent.append(partSpliter).append("(LightOS/JSN)");

                    // header() replaces any User-Agent of the same name; no method is set, so
                    // OkHttp sends a GET.
                    Request.Builder builder = new Request.Builder()
                            .header("User-Agent", userAgent.toString())
                            .url(task.url);

                    WXHttpResponse response = new WXHttpResponse();

                    try {
                        // execute() blocks this worker thread until a response arrives or a
                        // timeout fires, so later queued tasks wait behind it.
                        Response httpRsp = client.newCall(builder.build()).execute();
                        response.statusCode = httpRsp.code();
                        // bytes() reads the whole body into memory, and task.response is assigned
                        // only after that read succeeds.
                        response.body = httpRsp.body().bytes();
                        task.response = response;

                        // The task goes back with the same message code; the receiving callback
                        // reads only obj, not what.
                        Message message = responseHandler.obtainMessage(MSG_REQUEST, task);
                        responseHandler.sendMessage(message);
                    } catch (Throwable th) {
                        // A failed call or a failed body read lands here, and the task is still
                        // posted back so the listener hears about it.
                        th.printStackTrace();
                        // network exception, use 1000 to stands for
                        // 网络异常通用错误码，使用1000 表示
                        response.statusCode = 1000;
                        Message message = responseHandler.obtainMessage(MSG_REQUEST, task);
                        responseHandler.sendMessage(message);
                    }

                    break;
                }
            }
        }

    }

}
