/*
 * Downloads an update APK in the background, shows progress in a status bar notification and, once
 * the file is verified, opens the system installer. onStartCommand takes the URL from the "url"
 * extra, clears any old file, posts the first notification and starts updateRunnable on a new
 * thread. That thread streams the file through downloadUpdateFile, checks it with hasSameSignature
 * and posts one message to updateHandler. The handler updates the notification for success or
 * failure and stops the service. All notifications use id 0, so each replaces the previous one.
 */
package com.cmcc.jx.ict.ganzhoushizhi.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class ClientUpdateService extends Service {

	/**
	 * Used only when the start intent has no "url" extra.
	 */
	private String downloadUrl = "http://203.0.113.2:8080/contacts/Download";

	private File updateDir = null;
	private File updateFile = null;

	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	private String appName;

	/**
	 * Created together with the service, so it handles messages on the main thread, where the
	 * notification and toast calls run.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// 点击安装PendingIntent
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
				// Tapping the finished notification opens the installer on the downloaded file.
				updatePendingIntent = PendingIntent.getActivity(ClientUpdateService.this, 0,installIntent,0);

				updateNotification.icon = android.R.drawable.stat_sys_download_done;
				updateNotification.defaults = Notification.DEFAULT_SOUND;//设置通知的提示音
				updateNotification.setLatestEventInfo(ClientUpdateService.this,appName, "下载完成，点击安装。",updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				// After three seconds the notification is removed and the installer is launched
				// directly. FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity
				// task to start into.
				postDelayed(new Runnable() {
					
					@Override
					public void run() {
						updateNotificationManager.cancel(0);
						startActivity(installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}, 3000);

				break;
			case DOWNLOAD_FAIL:
				// 下载失败
				Toast.makeText(ClientUpdateService.this, "下载失败", Toast.LENGTH_LONG).show();
				updateNotification.setLatestEventInfo(ClientUpdateService.this,appName, "下载失败。", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				break;
			default:
				break;
			}
			// Runs after either result, so the service ends once the message is handled. The
			// delayed install task was posted before this call.
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			// The app name labels the notification and also names the saved file, appName.apk.
			appName = ClientUpdateService.this.getResources().getString(R.string.app_name);
			
			if(intent.getExtras().containsKey("url")){
				downloadUrl = intent.getStringExtra("url");
			}
			
			// 创建文件
			updateDir = new File(ContactContants.DOWNLOAD_PATH);
			updateFile = new File(updateDir.getPath(),appName + ".apk");

			if (updateFile.exists()) {
				updateFile.delete();
			}

			// 创建通知栏
			updateNotificationManager = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			updateNotification = new Notification();

			// 设置通知栏跳转
			updateIntent = new Intent(this, SpecialMainActivity.class);
			updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			updatePendingIntent = PendingIntent.getActivity(this, 0,updateIntent, 0);

			// 设置通知栏显示内容
			updateNotification.icon = android.R.drawable.stat_sys_download;
			// Auto-cancel removes the notification when it is tapped; during the download, a tap
			// opens SpecialMainActivity.
			updateNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			updateNotification.tickerText = "开始下载";
			updateNotification.setLatestEventInfo(this, appName,"0%", updatePendingIntent);
			updateNotificationManager.notify(0, updateNotification);

			// 开启一个新的线程下载，如果使用Service同步下载，会导致ANR问题，Service本身也会阻塞
			new Thread(new updateRunnable()).start();// 这个是下载的重点，是下载的过程
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 下载文件内容
	private long downloadUpdateFile(String down_url, File file)throws Exception
	{
		int totalSize;// 文件总大小
		int downloadCount = 0;// 已刷新进度的次数
		int updateTotalSize = 0;// 断点续传的起始位置
		long total_len = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try
		{
			URL url = new URL(down_url);

			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");

			if (updateTotalSize > 0)
			{
				// 设置范围，格式为Range：bytes x-y;
				httpConnection.setRequestProperty("RANGE","bytes=" + updateTotalSize + "-");
			}
			httpConnection.setConnectTimeout(10000);// 连接超时
			httpConnection.setReadTimeout(20000);// 读取超时

			// The divisor for every percentage computed below.
			totalSize = httpConnection.getContentLength();

			// 如果资源不存在，返回404错误
			if (httpConnection.getResponseCode() == 404)
			{
				// A missing file becomes an exception so that the runner reports failure. Other
				// error statuses make getInputStream throw instead.
				throw new Exception("fail!");
			}

			// 获得输入流
			is = httpConnection.getInputStream();
			// 获得输出流
			fos = new FileOutputStream(file, false);
			byte[] buf = new byte[4096];
			int ch = -1;
			while ((ch = is.read(buf)) > 0){
				
				fos.write(buf, 0, ch);
				total_len += ch;
				
				//安下载百分比来显示可以节省cpu资源
				int down_ratio = (int) ((total_len*100 / totalSize)) - 1;
				// downloadCount rises by one with each notification, and a new one is posted only
				// when the percentage minus one passes it. Example with totalSize 1000: the first
				// chunk always notifies and count becomes 1. At 30 bytes the ratio is 3 - 1 = 2,
				// which is more than 1, so it notifies again and count becomes 2.
				if(downloadCount == 0 || down_ratio > downloadCount )
				{
					downloadCount++;
					// 这是进度条的载入
					updateNotification.setLatestEventInfo(ClientUpdateService.this, appName,
							"已下载" + (int) (total_len * 100 / totalSize) + "%",updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} finally
		{
			// Runs on success and on failure; exceptions still reach updateRunnable.
			if (httpConnection != null)
			{
				httpConnection.disconnect();
			}
			if (is != null)
			{
				is.close();
			}
			if (fos != null)
			{
				fos.close();
			}
		}

		return total_len;

	}

	// 校验安装包与当前应用的包名和签名一致
	private boolean hasSameSignature(File apk) throws PackageManager.NameNotFoundException {
		// Accepts the APK only if it parses, carries at least one signature and has this app's
		// package name, and if its signer set equals the installed app's signer set. Sets are
		// compared, so the order of signatures does not matter.
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		return new HashSet<Signature>(Arrays.asList(installed.signatures))
				.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
	}

	// 开始下载
	private class updateRunnable implements Runnable {

		/**
		 * Obtained when the runnable is built; run sets what and sends the message once.
		 */
		Message msg = updateHandler.obtainMessage();

		@Override
		public void run() {

			msg.what = DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long downloadSize = downloadUpdateFile(downloadUrl, updateFile);
				if (downloadSize > 0) {
					// A mismatched APK is deleted and turned into the failure message, so the
					// installer is never offered for it.
					if (!hasSameSignature(updateFile)) {
						updateFile.delete();
						throw new Exception("fail!");
					}
					updateHandler.sendMessage(msg);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any exception, including a network error or a failed signature check, switches
				// the message to failure.
				msg.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(msg);
			}
		}
	}

}
