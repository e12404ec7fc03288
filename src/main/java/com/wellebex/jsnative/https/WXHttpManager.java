/*
 * Queues HTTP tasks on one dispatcher and reports their results on the main thread, where the
 * main-Looper callback picks onSuccess or onFailure. The lazily created singleton owns the
 * callback handler and the dispatcher, so tasks submitted through it share one worker thread.
 */
package com.wellebex.jsnative.https;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WXHttpManager {

	private static WXHttpManager instance;
	
	private WXOkHttpDispatcher dispatcher;
	
	private Handler handler;
	
	private WXHttpManager(){
		// The callback runs on the main Looper.
		handler= new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				WXHttpTask task = (WXHttpTask)msg.obj;
				if(task == null || task.listener == null){
					return true;
				}
				// A missing response, or a status of 300 or more such as 404, counts as failure.
				if(task.response == null || task.response.statusCode >= 300){
					task.listener.onFailure(task);
				}else{
					task.listener.onSuccess(task);
				}
				return true;
			}
		});
		dispatcher = new WXOkHttpDispatcher(handler);
	}
	
	public static WXHttpManager getInstance(){
		if(instance == null){
			instance = new WXHttpManager();
		}
		return instance;
	}
	
	public void submit(WXHttpTask task){
		dispatcher.enqueue(task);
	}
	
}
