/*
 * Shows the personal page: avatar, nickname, app version, and entries for profile editing,
 * feedback, favorites, about and logout. onInitPage binds views and click handlers, then calls
 * refreshUserInfo. refreshUserInfo copies the login state from UserManager into loggedIn. The
 * profile, feedback and favorites handlers check loggedIn first and send signed-out users to
 * login. The avatar comes from a Base64 copy cached in AppConfig, or else is downloaded and
 * delivered to photoHandler, which fills that cache. Logout goes through a confirm dialog that
 * logs out and then refreshes the page.
 */
package com.wellebex.light.lightIn.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.ImageTool;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseFragment;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.constant.Consts;
import com.wellebex.lightview.base.dialog.NormalDialog;
import com.wellebex.lightview.base.manager.HttpManager;
import com.wellebex.lightview.base.manager.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoFragment extends PageBaseFragment {

	private static final String TAG = "PersonalInfoFragment";
	private static boolean sFirstLoad = false;

	private Context context = HybridCore.getInstance().getContext();

	// 是否首次显示
	private boolean firstVisit = true;

	/**
	 * Only refreshUserInfo sets this. The click handlers therefore see the state as of the last
	 * refresh.
	 */
	boolean loggedIn = false;

	/**
	 * 头像
	 */
	ImageView headIcon;
	/**
	 * 昵称
	 */
	private TextView nicknameView;
	/**
	 * 版本号
	 */
	private TextView versionView;
	/**
	 * 点击头像
	 */
	private LinearLayout infoLayout;
	/**
	 * 意见反馈
	 */
	private LinearLayout feedbackLayout;
	/**
	 * 我的收藏 / 文章收藏
	 */
	private LinearLayout collectLayout;
	/**
	 * 关于我们
	 */
	private LinearLayout versionLayout;
	/**
	 * 退出登录
	 */
	private TextView logoutView;

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return View.inflate(inflater.getContext(),
				R.layout.fragment_personal_info_layout, null);
	}

	/**
	 * 初始化
	 */
	@Override
	protected void onInitPage() {
		headIcon = (ImageView) findViewById(R.id.personal_headicon);
		nicknameView = (TextView) findViewById(R.id.personal_nickname);
		versionView = (TextView) findViewById(R.id.personal_version_num);
		versionView.setText(getVersionName());
		infoLayout = (LinearLayout) findViewById(R.id.personal_info);

		int navigationBarColor = mGmuConfig.getStyleColor("navigationbar",
				"backgroundColor");
		// Integer.MIN_VALUE means no color is configured, so the layout's own background stays.
		if (navigationBarColor != Integer.MIN_VALUE) {
			infoLayout.setBackgroundColor(navigationBarColor);
		}
		infoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!loggedIn) {
					login();
					return;
				}

				// Reached only when signed in; the same guard protects feedback and favorites.
				GmuManager.getInstance().openGmu(getActivity(),
						"gmu://lightIn_personal_edit", null, null);
			}
		});

		feedbackLayout = (LinearLayout) findViewById(R.id.personal_feedback);
		feedbackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!loggedIn) {
					login();
					return;
				}

				GmuManager.getInstance().openGmu(getActivity(),
						"gmu://feedback", null, null);
			}
		});

		collectLayout = (LinearLayout) findViewById(R.id.personal_collect);
		collectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!loggedIn) {
					login();
					return;
				}

				GmuManager.getInstance().openGmu(
						getActivity(),
						Consts.FALLBACK_HOST_URL
								+ "/collection.html#/comp/collection", null,
						null);
			}
		});

		versionLayout = (LinearLayout) findViewById(R.id.personal_version);
		versionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// About has no login check, so signed-out users can open it too.
				GmuManager.getInstance().openGmu(getActivity(),
						"gmu://lightIn_about", null, null);
			}
		});

		logoutView = (TextView) findViewById(R.id.personal_logout);
		logoutView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmLogout();
			}
		});

		// Must run after all the lookups above, because it writes headIcon, nicknameView and
		// logoutView.
		refreshUserInfo();
	}

	/**
	 * Invoked when page visible.
	 * firstVisit：是不是首次访问
	 */
	@Override
	public void onVisible() {
		super.onVisible();
		// The first call refreshes even if isVisible is false; later calls refresh only while the
		// fragment is visible. Both right header buttons are hidden on this page.
		if (firstVisit || isVisible()) {
			firstVisit = false;
			// reload
			getHeader().setTitle("");
			getHeader().getRightBtn1().setVisibility(View.GONE);
			getHeader().getRightBtn2().setVisibility(View.GONE);
			refreshUserInfo();
		}
	}

	/**
	 * Show user real time information.
	 * 通过网络，得到更新这个头像
	 */
	final void refreshUserInfo() {
		/*
		 * 判断用户是否已经登录
		 */
		if (UserManager.userHasLogin()) {
			loggedIn = true;
		} else {
			loggedIn = false;
		}

		if (loggedIn) {
			String photoURL = UserManager.getPhotoURL();
			// A signed-in user with no photo URL gets the default icon.
			if (!TextUtils.isEmpty(photoURL)) {
				// load icon
				String imageStr = AppConfig.getConfig("personal_photo_cache");
				// The cache holds a single image that is not tied to photoURL. Whenever it is
				// non-empty it is shown and no download starts.
				if (!TextUtils.isEmpty(imageStr)) {
					Bitmap bitmap = ImageTool.base64ToBitmap(imageStr);
					headIcon.setImageBitmap(bitmap);
					// clear background color.
					headIcon.setBackgroundColor(Color.parseColor("#00000000"));
				} else {
					// The result comes back to photoHandler as message 273.
					HttpManager.downloadBitmap(photoURL, photoHandler, 273);
				}
			} else {
				headIcon.setImageResource(R.drawable.login_icon);
				headIcon.setBackgroundResource(R.drawable.blue_circle_bg);
			}
			/*
			 * 得到呢称
			 */
			nicknameView.setText(UserManager.getNickname());
			logoutView.setVisibility(View.VISIBLE);

		} else {
			headIcon.setImageResource(R.drawable.login_icon);
			headIcon.setBackgroundResource(R.drawable.blue_circle_bg);
			// Signed out, the nickname slot shows the R.string.logout text and the logout entry is
			// hidden.
			nicknameView.setText(getString(R.string.logout));
			logoutView.setVisibility(View.GONE);
		}
	}

	private Handler photoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int tag = msg.what;
			// 273 matches the downloadBitmap request. A null icon_bitmap leaves the current icon
			// and caches nothing.
			if (tag == 273) {
				Bitmap bitmap = (Bitmap) msg.getData().getParcelable("icon_bitmap");
				if (null != bitmap) {
					// Caching the Base64 form lets later refreshes skip the download.
					AppConfig.setConfig("personal_photo_cache",
							ImageTool.bitmapToBase64(bitmap));
					headIcon.setImageBitmap(bitmap);
					// clear background color.
					headIcon.setBackgroundColor(Color.parseColor("#00000000"));
				}
			}
			super.handleMessage(msg);
		}
	};

	final void confirmLogout() {

		this.showMessageDialog(this.getString(R.string.sign_out_hint));
	}

	private void showMessageDialog(String message) {
		NormalDialog.Builder builder = new NormalDialog.Builder(getActivity(),
				false);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setCancelButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setConfirmButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Logging out and then refreshing sets loggedIn to false and hides the logout
				// entry.
				dialog.dismiss();
				// 登出
				LoginManager.logout(getActivity(), false, null);
				// 刷新界面
				refreshUserInfo();
			}
		});
		builder.setGravity2(Gravity.CENTER);
		NormalDialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// 拦截返回键，不关闭对话框
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consuming the first back press keeps the dialog open. Auto-repeat back events
				// and other keys are not consumed.
				return keyCode == KeyEvent.KEYCODE_BACK && event
						.getRepeatCount() == 0;

			}
		});

		dialog.show();
	}

	/**
	 * 普通账户登录,跳转到登录页面
	 */
	public void login() {
		// 首先判断网络环境是否可用
		boolean flag = NetworkManager.getInstance().isNetworkConnected();
		if (!flag) {
			// This reuses showMessageDialog, so the offline prompt also has the Confirm button
			// that logs out and refreshes.
			showMessageDialog(getString(R.string.need_network));
			LogUtils.e(TAG, "App need network now!");
			return;
		}

		JSONObject messageDialog = new JSONObject();
		try {
			String extraUrl = Consts.PAGE_URL_CACHE;
			String params = "device_uid=" + AppConfig.getDeviceUUID();
			// For example, startPage becomes PAGE_URL_CACHE + "?device_uid=" + the device id. If
			// put throws, the error is logged and login opens without startPage.
			messageDialog.put("startPage", extraUrl + "?" + params);
		} catch (JSONException e) {
			LogUtils.e(TAG, "loginOperation: " + Log.getStackTraceString(e));
		}

		GmuManager.getInstance().openGmu(getActivity(), "gmu://login",
				messageDialog, null);
	}

	/**
	 * 得到版本号
	 * */
	private String getVersionName() {
		String version = "";
		// getActivity must be non-null; this is called from onInitPage. Returns "" when the lookup
		// fails.
		PackageManager manager = getActivity().getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(getActivity()
					.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(TAG, "getVersionName: " + Log.getStackTraceString(e));
		}
		return version;
	}

	public static String getModuleName() {
		// A fixed module name, independent of any instance.
		return "lightIn";
	}

}
