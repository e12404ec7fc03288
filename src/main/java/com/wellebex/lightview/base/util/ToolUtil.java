/*
 * Static helpers for storage state, the app directory path, JSON built from parallel arrays,
 * browser cookies carrying device and login identity, and the device IPv4 address and network
 * type. syncBrowseCookies uses buildJsonObject to assemble the login cookie value from UserManager
 * data.
 */
package com.wellebex.lightview.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.utils.GmuUtils;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.lightview.base.constant.Consts;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONObject;

public class ToolUtil {

	private static final String logTag = "ToolUtil";

	/**
	 * Matches an 11-digit number whose first digits fall in the listed ranges; 15 may be followed
	 * by any digit except 4, and 14 only by 5, 7 or 9.
	 */
	private static final String mobilePattern = "^((13[0-9])|(14[5,7,9])|(15[^4,\\D])|(17[0,1,3,5-8])|(18[0-9]))\\d{8}$";

	private static String cachedPath;

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 文件路径末尾带 "/"; 例如 "dir1/"
	 */
	public static String getAppDirectory() {
		// Computed on the first call and reused by every later call.
		if (cachedPath == null) {
			// 使用沙盒路径, 即 <沙盒>/lightIn/
			cachedPath = GmuUtils.getSandBoxPathNoSlash() + "/lightIn/";
		}
		return cachedPath;
	}

	/**
	 * 生成json对象
	 */
	public static JSONObject buildJsonObject(String[] nameArray, String[] valueArray) {
		try {
			JSONObject object = new JSONObject();
			// Values are paired by index, so a shorter valueArray throws inside the try and the
			// method returns null; a null value leaves that name out of the object.
			for (int i = 0; i < nameArray.length; i++) {
				object.put(nameArray[i], valueArray[i]);
			}
			return object;
		} catch (Exception e) {
			LogUtils.e(logTag, "setCookie: " + Log.getStackTraceString(e));
		}
		return null;
	}

	/**
	 * web page cookies
	 */
	public static void syncBrowseCookies(Context context) {
		try {
			CookieSyncManager.createInstance(context);
			//设置cookie
			CookieManager.getInstance().setCookie(".portal.example", "device_uid=" + AppConfig.getDeviceUUID());
			CookieManager.getInstance().setCookie(Consts.DOMAIN_SUFFIX, "device_uid=" + AppConfig.getDeviceUUID());
			//同步
			CookieSyncManager.getInstance().sync();
			// Login cookies are written only for a signed-in user, after the sync call above; a
			// null JSON object here throws and is logged by the catch.
			if (UserManager.userHasLogin()) {
				String authId = UserManager.getUid();
				String userToken = UserManager.getToken();
				String phone = UserManager.getMobile();
				String deviceUid = AppConfig.getDeviceUUID();
				JSONObject jsonObject = buildJsonObject(new String[]{"auth_id", "user_token", "phone", "device_uid"},
						new String[]{authId, userToken, phone, deviceUid});
				//设置登录cookie
				CookieManager.getInstance().setCookie(".portal.example", "light.auth=" + jsonObject.toString());
				CookieManager.getInstance().setCookie(Consts.DOMAIN_SUFFIX, "light.auth=" + jsonObject.toString());
			}

		} catch (Exception e) {
			LogUtils.e(logTag, "setBrowseCookie: " + Log.getStackTraceString(e));
		}
	}


	/**
	 * 获取手机ip地址
	 */
	public static String getLocalIpAddress() {

		try {
			// Returns the first non-loopback IPv4 address in enumeration order, or an empty string
			// when none exists or the interfaces cannot be read.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}

		return "";

	}

	/**
	 * 获取当前连接网络的类型
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Wi-Fi and mobile connections return the system type name, while other types and no
		// connection both return No.
		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				//wifi
				return info.getTypeName();
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				//mobile 3G Or 2G
				return info.getTypeName();
			} else {
				//others
				return "No";
			}
		}
		return "No";

	}
}
