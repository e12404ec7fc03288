/*
 * Lets the signed-in user change their nickname and send it to the server. The page adds its
 * layout to the base page's content area and fills the edit box from UserManager. The header's
 * right button calls modify_Info_tv_Save, which checks the network, an empty value, the
 * allowed-character pattern and the phone-number pattern before posting. The asynchronous reply
 * comes back through updateHandler with what 286 and goes to updateUserinfo. Only a reply with
 * err_no 0 stores the nickname locally and closes the page.
 */
package com.wellebex.light.lightIn.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.NetworkManager;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.widget.PageBaseActivity;
import com.wellebex.light.lightIn.apppreview.R;
import com.wellebex.lightview.base.constant.Consts;
import com.wellebex.lightview.base.dialog.ConfirmDialogFragment;
import com.wellebex.lightview.base.manager.HttpManager;

import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalEditNickNameActivity extends PageBaseActivity implements
		View.OnClickListener {
	private ImageButton clearButton;
	/**
	 * 编辑的昵称
	 */
	EditText nicknameEdit;
	// 保存时从输入框读取的昵称
	private String pendingNickName;

	/**
	 * showWarningDialog reuses this one instance for every warning.
	 */
	protected ConfirmDialogFragment mConfirmDialog = new ConfirmDialogFragment();

	/**
	 * 昵称更新结果
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int tag = msg.what;
			// 286 matches the code passed to createWithHandler in modify_Info_tv_Save. Messages
			// with any other what value only reach the superclass.
			if (tag == 286) {
				String result = (String) msg.obj;
				updateUserinfo(result);
			}
			super.handleMessage(msg);
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			@SuppressWarnings("unused")
			String temp = nicknameEdit.getText().toString();
		}
	};

	/**
	 * 跳转到这个页面
	 */
	public static boolean openGMU(Context fromObj, JSONObject messageDialog,
			Bundle bundle) {

		// A Context that is not an Activity fails this cast with ClassCastException. bundle is
		// dereferenced whenever messageDialog is non-null.
		Activity openContext = (Activity) fromObj;
		Intent intent = new Intent();

		intent.setClass(openContext, PersonalEditNickNameActivity.class);

		// The JSON is carried as its string form under bundle_key_gmu_input_params.
		if (messageDialog != null) {
			bundle.putSerializable("bundle_key_gmu_input_params",
					messageDialog.toString());
		}
		intent.putExtras(bundle);
		openContext.startActivity(intent);

		return true;
	}

	/**
	 * 添加自己的界面
	 */
	@Override
	protected void onSetContentView(Context context, ViewGroup parentView) {
		View itemView = View.inflate(context,
				R.layout.activity_personal_edit_nickname_layout, null);
		// The inflated view is attached before initViews, because findViewById can only find views
		// that are already in the window.
		mLayout.getContent().addView(itemView);
		// 一些view初始化
		initViews();
		bindListeners();
	}

	@Override
	protected void onInitPage() {
		// header右侧按钮显示，文字设为保存
		getHeader().getRightBtn1().setVisibility(View.VISIBLE);
		getHeader().getRightBtn1().setText("保存");
	}

	private void bindListeners() {
		// 昵称编辑

		clearButton.setOnClickListener(this);
		nicknameEdit.addTextChangedListener(textWatcher);
	}

	/**
	 * 初始化View
	 */
	private void initViews() {
		clearButton = (ImageButton) findViewById(R.id.modify_cancle);

		nicknameEdit = (EditText) findViewById(R.id.modify__info_edit_nickname);
		nicknameEdit.setText(UserManager.getNickname());
		Editable etext = nicknameEdit.getText();
		// This puts the cursor after the prefilled text; for "abc" the selection is 3.
		nicknameEdit.setSelection(etext.length());
	}

	@Override
	public void onRight1ButtonClicked(View v) {
		modify_Info_tv_Save();
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.modify_cancle) {// 昵称的删除键，清空输入框
			nicknameEdit.setText("");

		}
	}

	/* 判断nickname中的特殊字符 */
	public static Boolean StringFilter(String str) throws PatternSyntaxException {
		// 只允许字母、数字、汉字以及下划线组成，下划线不能开头或结尾
		String regEx = "^(?!_)(?!.*?_$)[a-zA-Z0-9_一-龥]{2,15}$";
		// Example: "ab_c" matches; "_abc" fails the leading-underscore lookahead; "a" is shorter
		// than 2. String.valueOf turns null into "null", which matches.
		return String.valueOf(str).matches(regEx);
	}

	public boolean isphoneNumber(String str) {

		// The bracket is one character class, so the second character may be 3, 4, 5, 7, 8, '/' or
		// '|'. The whole match is 11 characters, e.g. "13812345678".
		String phoneNumber_Pattern = "^1[3/|4/|5/|7/|8][0-9]\\d{8}$";
		boolean result = false;

		// str must be non-null; the save path passes the text from the edit box.
		result = str.matches(phoneNumber_Pattern);
		return result;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the foreground, so the title and Save button are restored
		// each time.
		getHeader().getRightBtn1().setVisibility(View.VISIBLE);
		getHeader().setTitle("修改昵称");
	}

	/**
	 * 得到版本号 getVersionName
	 * */
	private String getVersionName() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("exception_",
					"homeActivity_NameNotFoundException_Exception", e);
			info = null;
		}
		// Returns "" when the package lookup fails.
		return info != null ? info.versionName : "";
	}

	public void modify_Info_tv_Save() {
		
		Boolean flag = NetworkManager.getInstance().isNetworkConnected();
		
		pendingNickName = nicknameEdit.getText().toString();
		/*
		 * nickname如果为空判断
		 */
		if (flag != true) {
			// Only the first failing check is reported. With no network, even an empty nickname
			// gets the network toast. "13812345678" passes StringFilter (11 digits) and is then
			// rejected by the phone check.
			Toast.makeText(getApplicationContext(), "网络连接异常，请检测网络",
					Toast.LENGTH_SHORT).show();
		} else if ("".equals(pendingNickName)) {
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
		} else if (!StringFilter(pendingNickName)) {
			/*
			 * nickname中包含特殊符号判断
			 */
			showWarningDialog("昵称是(2到15位)汉字、字母、数字、下划线组成，下划线不能开头或结尾！", getString(R.string.delete), false, "DeleteWarningHint");
		} else if (isphoneNumber(pendingNickName)) {
			/*
			 * nickname如果是手机号码判断
			 */
			showWarningDialog("昵称修改不能填写手机号码", getString(R.string.delete), false, "DeleteWarningHint");
		} else {
			/*
			 * 提交昵称到服务器
			 */
			String params;
			// The body is nick_name=value, sent with the user's token. The reply goes to
			// updateHandler tagged 286.
			params = "nick_name=" + pendingNickName;// 昵称
			String url1 = Consts.SERVICE_BASE_URL + "portal/user/userinfo";
			HttpManager.HttpAsyncTask
					.createWithHandler(286, updateHandler)
					.execute(url1, params, UserManager.getToken());
		}
	}

	/**
	 * 处理修改昵称的结果
	 */
	public void updateUserinfo(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A missing err_no, data or error_info throws JSONException. That is only logged, so
			// the user sees nothing.
			int err_no = jsonObject.getInt("err_no");

			if (err_no == 0) {
				Toast.makeText(getApplicationContext(), "修改成功",
						Toast.LENGTH_LONG).show();
				// The local nickname changes only after the server reports success.
				UserManager.setNickname(pendingNickName, false);
				finish();

			} else {
				JSONObject dataiJsonObject = jsonObject.getJSONObject("data");
				String error_info = dataiJsonObject.getString("error_info");
				// An empty error_info shows no toast.
				if (!"".equals(error_info) && error_info != null) {
					Toast.makeText(this, error_info, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			/**
			 * 解析结果失败
			 */
			LogUtils.e("updateUserinfo", "MOdiffyACtivity_ChangeNickName", e);
		}
	}

	/**
	 * 弹出警告dialog.
	 * 
	 * @param message
	 *            信息
	 * @param okBtnText
	 *            确认按钮文字
	 */
	protected void showWarningDialog(String message, String okBtnText,
			boolean showCancel, String tag) {
		// A dialog that is already showing is left alone, so repeated taps don't stack dialogs.
		// Otherwise the arguments are replaced with the new message.
		if (mConfirmDialog.getDialog() == null
				|| !mConfirmDialog.getDialog().isShowing()) {
			Bundle bundle = new Bundle();
			bundle.putString(ConfirmDialogFragment.DESC_KEY, message);
			bundle.putString(ConfirmDialogFragment.BUTTON_TEXT_KEY, okBtnText);
			bundle.putBoolean(ConfirmDialogFragment.SHOW_BUTTON_KEY, showCancel);
			mConfirmDialog.setArguments(bundle);
			mConfirmDialog.show(getFragmentManager(), tag);
		}
	}
}
