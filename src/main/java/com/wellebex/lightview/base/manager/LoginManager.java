/*
 * Keeps one shared instance that downloads the signed-in user's photo, caches it in app config as
 * Base64, then tells a single registered callback that syncing is done. The inner handler receives
 * both the photo download result and a JSON server reply. The JSON branch can log the user out,
 * store user_id in preferences and notify the same callback. The context given on the first
 * getInstance call is kept statically and is used by logout and fetchRenewTime.
 */
package com.wellebex.lightview.base.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.lightview.base.constant.Consts;
import com.wellebex.lightview.base.util.SharedPrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

	IsyncLoginCallback callback;
	static Context context;
	private static LoginManager instance;

	/**
	 * Created with no Looper, so it runs on the looper of the thread that builds the singleton;
	 * what 281 expects a JSON string in obj, and 273 a bundle holding icon_bitmap.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 281:
					//获取服务器时间戳
					try {
						JSONObject object = new JSONObject((String) msg.obj);
						int statusCode = object.getInt("err_no");
						if (statusCode == 0) {
							JSONObject object1 = object.optJSONObject("data");
							if (object1 != null) {
								// A reply whose err_info holds the not-logged-in text triggers a
								// partial logout and a callback, and the user_id and time checks
								// below still run afterward.
								if (object1.has("err_info") && object1.getString("err_info").contains("用户未登录")) {
									logout(context, false, null);
									notifyCallback(false);
								}
								if (object1.has("user_id")) {
									SharedPrefUtil.saveString(HybridCore.getInstance().getContext(),"user_id",object1.getString("user_id"));
								}
								// Throws JSONException when time is absent, which is only logged;
								// user_id has already been saved by then.
								object1.getLong("time");
							} else {
								String data = object.optString("data");
								if (data != null) {
									if ("暂无用户更新时间戳！".equals(data)) {
									}
								}
							}
						}
					} catch (JSONException e) {
						LogUtils.e("LoginManager", "getServerTimestamp --> " + Log.getStackTraceString(e));
					}
					break;
				case 273:
					savePhotoFromMessage(msg);
					break;
			}
		}
	};

	public static void logout(Context context, boolean isClearAll, Handler callback) {

		CookieSyncManager.createInstance(context);
		if (isClearAll) {
			CookieManager.getInstance().removeAllCookie();
		} else {
			CookieManager.getInstance().setCookie(".portal.example", "light.auth=");
		}

		CookieManager.getInstance().setCookie(".portal.example", "light.user=" + UserManager.getMobile());
		//同步
		CookieSyncManager.getInstance().sync();

		AppConfig.deleteConfig("personal_photo_cache");
		AppConfig.deleteConfig("user_id");
		UserManager.userLogout();
	}

	/**
	 * Only the first call stores its context; the argument of every later call is ignored.
	 */
	public static synchronized LoginManager getInstance(Context mContext) {
		if (instance == null){
			context = mContext;
			instance = new LoginManager();
		}
		return instance;
	}

	public void setCallback(IsyncLoginCallback callback){
		this.callback = callback;
		fetchPhoto();
	}

	public void fetchPhoto() {
		HttpManager.downloadBitmap(UserManager.getPhotoURL(), handler, 273);
	}

	public void savePhotoFromMessage(Message msg) {
		Bitmap logoBitmap = (Bitmap) msg.getData().getParcelable("icon_bitmap");
		if (logoBitmap != null) {
			AppConfig.setConfig("personal_photo_cache", ImageTool.bitmapToBase64(logoBitmap));
		}
				// Runs even when no bitmap arrived, so the callback fires after every photo reply.
				notifyCallback(false);

	}
	public void fetchRenewTime(Handler doctor) {
		String url = Consts.SERVICE_BASE_URL + "live/pinke/get_renewTime";
		HttpManager.asyncPost((Activity) context, UserManager.getToken(),
				null, null, handler, url);
	}

	public void notifyCallback(boolean isNew) {
		if(callback!=null){
			callback.onSynced();
		}
	}

	public interface IsyncLoginCallback{
		void onSynced();
	}
}
