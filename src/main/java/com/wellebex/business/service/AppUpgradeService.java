/*
 * Downloads an app update package from the URL in the start intent and hands it to the system
 * installer. onStartCommand picks a directory: public external storage when write permission is
 * granted and media is mounted, otherwise the app's external files directory. It names the file
 * from the URL's last segment, an encrypted fixed string and .apk, and installs at once if a valid
 * file already exists. Otherwise it shows a progress notification and starts a background thread
 * whose download listener posts progress, success or failure to a main-thread handler. That
 * handler updates the notification, validates and installs the file, and stops the service. A
 * package is valid only if it has this app's package name and the installed app's signature set.
 */
package com.wellebex.business.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.wellebex.armo.sdk.utils.HsEncrypt;
import com.wellebex.business.R;
import com.wellebex.common.utils.DownloadUtils;
import com.wellebex.common.utils.HsLog;
import com.wellebex.common.utils.Tool;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpgradeService extends Service {

	/**
	 * Set by showProgressNotification; progressHandler uses it and notification, so the
	 * notification must exist before the download starts.
	 */
	NotificationManager notificationManager = null;
	Notification notification = null;
	
	/**
	 * Negative so they cannot collide with progress percents from 0 to 100 carried in the same
	 * field.
	 */
	private static final int MSG_SUCCESS = -2;
	private static final int MSG_FAILED = -1;
	private String downloadUrl;
	private File downloadDir = null;
	
	public static final int NOTIFICATION_ID = 111;
	/**
	 * Appended to the chosen base directory; the leading slash makes it a subfolder.
	 */
	public static final String DOWNLOAD_DIR_NAME = "/winner_qhysb";
	
	PendingIntent pendingIntent = null;
	File apkFile = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service can receive a null intent, which carries no URL, so the service just
		// stops.
		if (null == intent) {
			this.stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		downloadUrl = intent.getStringExtra("mDownloadUrl");

		// Without write permission the app-specific external directory is used, which does not
		// need that permission.
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			//如果没有写SD卡权限，就将文件放入应用外部文件目录
			File externalDownloadDir = getExternalFilesDir(null);
			if (externalDownloadDir != null) {
				downloadDir = new File(externalDownloadDir.getAbsolutePath() + DOWNLOAD_DIR_NAME);
			}
		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + DOWNLOAD_DIR_NAME);
			}
		}

		// Neither location was available, so the service stops without downloading.
		if (downloadDir == null) {
			//文件无处可写，下载失败
			this.stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		if (!downloadDir.exists()) {
			if (!downloadDir.mkdirs()) {
				//文件目录创建失败，下载失败
				this.stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}

		// Keeps the last path segment with its leading slash; for example a URL ending in /pkg/app
		// gives "/app".
		String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/"), downloadUrl.length());
		// AppUpgradeThread rebuilds this same name; both must stay identical, or an existing
		// download is not recognised.
		fileName += new String(HsEncrypt.encrypt("6.2.4.1".getBytes()));
		fileName += ".apk";

		apkFile = new File(downloadDir.getPath() + "/" + fileName);
		// An existing file is installed only after signature validation; otherwise it is
		// downloaded again.
		if (apkFile.exists() && apkFile.isFile() && isApkValid(apkFile.getPath())) {
			//如果存在有效的安装包
			installApk(apkFile);
			this.stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		//主动下载安装包
		showProgressNotification();
		new AppUpgradeThread().start();

		return super.onStartCommand(intent, flags, startId);
	}

	private void showProgressNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.app_upgrade_notification);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setClass(getApplicationContext(), AppUpgradeService.class);
		// The request code is the app name resource id; FLAG_IMMUTABLE is required for pending
		// intents on recent Android versions.
		pendingIntent = PendingIntent.getActivity(this, R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.app_icon);
		builder.setContent(remoteViews);
		builder.setTicker("开始下载");
		builder.setContentIntent(pendingIntent);

		remoteViews.setProgressBar(R.id.app_upgrade_progressbar, 100, 0, false);
		remoteViews.setTextViewText(R.id.app_upgrade_text, "当前进度：0%");
		remoteViews.setTextViewText(R.id.app_upgrade_title, "正在下载...");
		// From Android O a notification needs a channel to be shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "app_update";
			String name = "下载通知";
			NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("程序更新");
			notificationManager.createNotificationChannel(channel);
			builder.setChannelId(id);
		}

		// Any earlier notification with this id is removed before the new one is posted.
		notificationManager.cancel(NOTIFICATION_ID);
		notification = builder.build();
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Message.what carries the result: -2 for success, -1 for failure, any other value is the
	 * progress percent.
	 */
	Handler progressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				notificationManager.cancel(NOTIFICATION_ID);
				// The download is validated again; an invalid file is deleted, so the next start
				// downloads afresh instead of finding it.
				if (apkFile != null && isApkValid(apkFile.getPath())) {
					installApk(apkFile);
				} else {
					if (apkFile != null) {
						apkFile.delete();
					}
					Tool.showToast("下载更新文件失败请查看网络后重试.");
				}
				AppUpgradeService.this.stopSelf();
				break;
			case MSG_FAILED:
				notificationManager.cancel(NOTIFICATION_ID);
				Tool.showToast("下载更新文件失败请查看网络后重试.");
				AppUpgradeService.this.stopSelf();
				break;
			default:
					final int percent = msg.what;
					// Updates the views stored in the built notification and reposts it under the
					// same id so the bar advances.
					RemoteViews remoteViews = notification.contentView;
					remoteViews.setProgressBar(R.id.app_upgrade_progressbar, 100, percent, false);
					remoteViews.setTextViewText(R.id.app_upgrade_text, "当前进度："+percent+"%");
					remoteViews.setTextViewText(R.id.app_upgrade_title, "正在下载...");
					notificationManager.cancel(NOTIFICATION_ID);
					notificationManager.notify(NOTIFICATION_ID, notification);
				break;
			}
		};
	};
	
	/**
	 * Runs the download off the main thread and repeats the directory and existing-file checks
	 * from onStartCommand.
	 */
	class AppUpgradeThread extends Thread {
		public void run() {

			if (downloadDir == null) {
				AppUpgradeService.this.stopSelf();
				return;
			}

			if (downloadDir.exists() || downloadDir.mkdirs()) {
				String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/"), downloadUrl.length());
				fileName += new String(HsEncrypt.encrypt("6.2.4.1".getBytes()));
				fileName += ".apk";

				apkFile = new File(downloadDir.getPath() + "/" + fileName);
				if (apkFile.exists() && apkFile.isFile() && isApkValid(apkFile.getPath())) {
					//如果安装包存在且可用
					installApk(apkFile);
				} else {
					try {
						DownloadUtils.download(downloadUrl, apkFile, downloadListener);
					} catch (Exception e) {
						Message errorMessage = progressHandler.obtainMessage();
						errorMessage.what = MSG_FAILED;
						progressHandler.sendMessage(errorMessage);
						//表明下载出错
						HsLog.error("HSEXCEPTION", e.getMessage());
					}
				}
			}

			// Stops the service when the thread ends; the handler also calls stopSelf after
			// success or failure.
			AppUpgradeService.this.stopSelf();
		}
	}

	/**
	 * Each callback turns its event into a Message, so the notification update and install run on
	 * the handler's thread, not the download thread.
	 */
	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		@Override
		public void onProgress(int currentProgress) {
			//表明当前下载进度
			Message progressMessage = progressHandler.obtainMessage();
			progressMessage.what = currentProgress;
			progressHandler.sendMessage(progressMessage);
		}

		@Override
		public void onSuccess() {
			//下载完成
			Message successMessage = progressHandler.obtainMessage();
			successMessage.what = MSG_SUCCESS;
			progressHandler.sendMessage(successMessage);
		}

		@Override
		public void onFailed(Exception e) {
			//下载失败
			Message errorMessage = progressHandler.obtainMessage();
			errorMessage.what = MSG_FAILED;
			progressHandler.sendMessage(errorMessage);
			HsLog.error("HSEXCEPTION", e.getMessage());
		}
	};

	public void installApk(File file) {
		// From Android N a file URI cannot be handed to another app, so a FileProvider content URI
		// with read permission is used; the authority must match the provider declared as the
		// package name plus .fileprovider.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required because the activity is started from a service, not from an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Reads the archive's package name and signatures; any exception, such as an unreadable file,
	 * yields false.
	 */
	public boolean isApkValid(String path) {
		boolean isValid = false;
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo info = packageManager.getPackageArchiveInfo(path,
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
			if (info != null && getPackageName().equals(info.packageName)) {
				PackageInfo current = packageManager.getPackageInfo(getPackageName(),
						PackageManager.GET_SIGNATURES);
				isValid = hasSameSignatures(info.signatures, current.signatures);
			}
		} catch (Exception e) {
			HsLog.error("HSEXCEPTION", e.getMessage());
		}
		return isValid;
	}

	/**
	 * Compared as sets, so order and duplicates do not matter; a missing or empty array on either
	 * side never matches.
	 */
	private static boolean hasSameSignatures(Signature[] archive, Signature[] installed) {
		if (archive == null || installed == null || archive.length == 0 || installed.length == 0) {
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(archive)).equals(new HashSet<Signature>(Arrays.asList(installed)));
	}
	
}
