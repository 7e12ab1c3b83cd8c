/*
 * Runs app package downloads on a fixed pool of three worker threads and tracks each one by
 * package name. addDownloadTask wraps an AppDownloadTask in a QueryCallable, submits it as a
 * FutureTask and records the task, future and callable in three concurrent maps. The callable
 * streams the file to a ".apk.download" file, renames it to ".apk" on success, and removes its own
 * map entries when it ends. Progress, success, failure and cancellation go to the registered
 * DownloadListeners and, when isNotify is set, to a status-bar notification. removeTask cancels by
 * package name, either dropping a queued task or flagging a running one.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 对下载队列进行管理
 */
public class DownLoadTaskManager {
	public List<SectionListItem> dlTasks = new ArrayList<SectionListItem>();
	private Context mContext;
	private ThreadPoolExecutor executorService = null;

	/**
	 * Single shared instance; it keeps the Context from the first getInstance call for
	 * notifications and for starting the installer.
	 */
	private static DownLoadTaskManager mInstance;
	private static final int POOL_SIZE = 3;

	/**
	 * Keyed by the task identifier, which addDownloadTask sets to the package name, as are the two
	 * maps below.
	 */
	private Map<String, FutureTask<Object>> futuretaskMap = null;
	private Map<String, AppDownloadTask> dlTaskMap = null;
	private Map<String, Callable<Object>> callableMap = null;
	private NotificationManager updateNotificationManager = null;
	/**
	 * Listeners are called on the pool thread running the download, not on the thread that
	 * registered them.
	 */
	private List<DownloadListener> mDownloadListeners = new ArrayList<DownloadListener>();

	private DownLoadTaskManager(Context context) {
		mContext = context;
		executorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(POOL_SIZE);
		futuretaskMap = new ConcurrentHashMap<String, FutureTask<Object>>();
		dlTaskMap = new ConcurrentHashMap<String, AppDownloadTask>();
		callableMap = new ConcurrentHashMap<String, Callable<Object>>();
		updateNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Later calls ignore their argument and return the instance built on the first call.
	 */
	public static DownLoadTaskManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownLoadTaskManager(context);
		}
		return mInstance;
	}

	public void addDownloadListener(DownloadListener downloadListener) {
		mDownloadListeners.add(downloadListener);
	}

	public void removeDownloadListener(DownloadListener downloadListener) {
		mDownloadListeners.remove(downloadListener);
	}

	/**
	 * 为了较少线程资源消耗，使用线程池FutrueTask.
	 */
	public synchronized void executeAsyncTask(Callable<Object> queryCallable, String taskIdentifier) {
		// Rebuilds the pool if shutdownThreadPool has run, so tasks can still be submitted after a
		// shutdown.
		checkPoolExecutor();

		FutureTask<Object> futureTaskToExe;
		// Wrapping the callable in a FutureTask lets removeTask and removeAllTasks take it out of
		// the pool's queue with ThreadPoolExecutor.remove before it starts.
		futureTaskToExe = new FutureTask<Object>(queryCallable);
		futuretaskMap.put(taskIdentifier, futureTaskToExe);
		executorService.execute(futureTaskToExe);
	}

	private void checkPoolExecutor() {
		if ((executorService == null) || (executorService.isShutdown())) {
			executorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(POOL_SIZE);
		}
	}

	/**
	 * 添加一个下载任务
	 */
	public void addDownloadTask(AppDownloadTask downLoadTask) {
		QueryCallable queryCallable = new QueryCallable(downLoadTask);
		// The package name is the key for all three maps, so a second task for the same package
		// replaces the stored entries of the first.
		executeAsyncTask(queryCallable, downLoadTask.packageName);
		// Marked waiting here; QueryCallable.call switches it to downloading once a pool thread
		// picks it up.
		downLoadTask.status = AppDownloadTask.STATUS_WAITING_DOWNLOAD;
		dlTaskMap.put(downLoadTask.packageName, downLoadTask);
		callableMap.put(downLoadTask.packageName, queryCallable);
	}

	/**
	 * 根据包名获得app下载的详细信息
	 */
	public AppDownloadTask getAppDownloadTask(String pkgName) {
		// Returns null when no task for that package is queued or running, which includes a
		// download that has finished and removed itself.
		return dlTaskMap != null ? dlTaskMap.get(pkgName) : null;
	}

	public synchronized void removeAllTasks() {
		checkPoolExecutor();
		// Only the futures are dropped here; dlTaskMap and callableMap keep their entries and
		// running downloads get no cancel flag.
		for (String taskIdentifier : futuretaskMap.keySet()) {
			FutureTask<Object> taskToRemove = futuretaskMap.remove(taskIdentifier);
			if (taskToRemove != null) {

				executorService.remove(taskToRemove);
			}
		}
	}

	/**
	 * Cancels by package name and does nothing when no future is recorded, for example after the
	 * download has already ended.
	 */
	public synchronized void removeTask(String taskIdentifier) {
		checkPoolExecutor();
		FutureTask<Object> futuretask = futuretaskMap.get(taskIdentifier);

		if (futuretask != null) {
			FutureTask<Object> taskToRemove = futuretaskMap.remove(taskIdentifier);
			AppDownloadTask appDownloadTask = dlTaskMap.get(taskIdentifier);

			// The flag makes the read loop in downloadUpdateFile stop after its current buffer;
			// call then reports onCanceled itself.
			QueryCallable queryCallable = (QueryCallable) callableMap.remove(taskIdentifier);
			if (queryCallable != null)
				queryCallable.setCancel(true);

			if (taskToRemove != null) {
				// Removes the future from the queue if it has not started; a task already running
				// keeps going until it sees the flag above.
				executorService.remove(taskToRemove);
			}

			if (appDownloadTask != null) {
				if (mDownloadListeners != null) {
					// A task still waiting never reached call, so it is reset and reported as
					// canceled at once.
					if (appDownloadTask.status == AppDownloadTask.STATUS_WAITING_DOWNLOAD) {
						appDownloadTask.downloadedPecentage = 0;
						appDownloadTask.status = AppDownloadTask.STATUS_PRE_DOWNLOAD;

						for (int i = 0; i < mDownloadListeners.size(); i++) {
							mDownloadListeners.get(i).onCanceled(appDownloadTask.packageName);
						}

						return;
					} else if (appDownloadTask.status != AppDownloadTask.STATUS_DOWNLOADED_SUCCESS) {
						// A running task only moves to cancelling here; onCanceled arrives later
						// from the worker thread once the loop sees the flag.
						appDownloadTask.status = AppDownloadTask.STATUS_CANCELLING;

						for (int i = 0; i < mDownloadListeners.size(); i++) {
							mDownloadListeners.get(i).onCanceling(appDownloadTask.packageName);
						}
					}
				}
			}
		}

	}

	/**
	 * Leaves dlTaskMap and callableMap untouched; only the future entry goes.
	 */
	public synchronized void removeTaskFromMap(String key) {
		futuretaskMap.remove(key);
	}

	/**
	 * Returns the approximate total number of tasks that have completed
	 * execution. Because the states of tasks and threads may change dynamically
	 * during computation, the returned value is only an approximation, but one
	 * that does not ever decrease across successive calls.
	 * 
	 * @return the number of tasks
	 */
	public synchronized long getCompletedTaskCount() {
		// Counts only tasks of the current pool; a pool rebuilt by checkPoolExecutor starts again
		// from zero.
		checkPoolExecutor();
		return executorService.getCompletedTaskCount();
	}

	public synchronized Map<String, FutureTask<Object>> getFutureTasks() {
		return futuretaskMap;
	}

	/**
	 * Queued futures are removed first, then shutdown lets running downloads finish while refusing
	 * new work until checkPoolExecutor builds a new pool.
	 */
	public synchronized void shutdownThreadPool() {
		removeAllTasks();
		executorService.shutdown();
	}

	/**
	 * 暴露给外面的线程池
	 */
	public ThreadPoolExecutor getThreadPoolExecutor() {
		checkPoolExecutor();
		return executorService;
	}

	/**
	 * Unlike the other accessors this does not rebuild the pool, so it reports true after
	 * shutdownThreadPool.
	 */
	public boolean isThreadPoolShutdown() {
		return executorService.isShutdown();
	}

	/**
	 * 添加下载任务的回调
	 */
	public interface DownloadListener {
		void onSuccess(String packageName);

		void onFailure(String packageName, String error);

		void onCanceling(String packageName);

		void onCanceled(String packageName);

		/**
		 * progressPercentage is whole percent of the server-reported length and currentLength the
		 * bytes written so far.
		 */
		void onProgress(String packageName, int progressPercentage, long currentLength);
	}

	/**
	 * One instance per download, held in callableMap so removeTask can set its cancel flag.
	 */
	class QueryCallable implements Callable<Object> {
		private AppDownloadTask downLoadTask;
		private Notification notification;
		private Date lastRefreshDate;

		public QueryCallable(AppDownloadTask downLoadTask) {
			this.downLoadTask = downLoadTask;
			// Starting the refresh clock here means the first throttled progress report comes at
			// least 800 ms after the task was added.
			this.lastRefreshDate = new Date();
		}

		@Override
		public Object call() {
			// A positive value lowers the thread's scheduling priority so downloads yield to the
			// UI thread.
			android.os.Process.setThreadPriority(11);
			makeDownloadDir();
			File downloadFile = new File(downLoadTask.getDownloadDir(), downLoadTask.appName + ".apk.download");
			// A partial file left by an earlier attempt is deleted so the stream writes into a
			// fresh file.
			if (downloadFile.exists()) {
				downloadFile.delete();
			}

			// The notification id is the task's hashCode, so every later update and cancel targets
			// this same entry.
			if (downLoadTask.isNotify) {
				notification = new Notification();
				notification.icon = R.drawable.ic_launcher;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.tickerText = "开始下载";
				notification.setLatestEventInfo(mContext, downLoadTask.appName, "0%", null);
				updateNotificationManager.notify(downLoadTask.hashCode(), notification);
			}

			try {
				/**
				 * 马上要开始下载了
				 */
				downLoadTask.status = AppDownloadTask.STATUS_DOWNLOADING;
				// Returns the byte count only when the whole body arrived; zero stands for any
				// failure, short read or cancel.
				long length = downloadUpdateFile(downLoadTask.downLoadUrl, downloadFile);
				// Checked before the length, because a canceled download also returns zero and
				// must not be reported as a failure.
				if (isCanceled) {
					if (downLoadTask.isNotify)
						updateNotificationManager.cancel(downLoadTask.hashCode());

					// Reset to the pre-download state so the same package can be added again from
					// scratch.
					downLoadTask.downloadedPecentage = 0;
					downLoadTask.status = AppDownloadTask.STATUS_PRE_DOWNLOAD;
					dlTaskMap.remove(downLoadTask.packageName);

					if (mDownloadListeners != null) {
						for (int i = 0; i < mDownloadListeners.size(); i++) {
							mDownloadListeners.get(i).onCanceled(downLoadTask.packageName);
						}
					}
					return null;
				}

				if (length > 0) {
					/**
					 * 下载完毕
					 */
					downLoadTask.status = AppDownloadTask.STATUS_DOWNLOADED_SUCCESS;
					File file = new File(downLoadTask.getDownloadDir(), downLoadTask.appName + ".apk");
					// The final name drops the ".download" suffix, so a partial file never sits
					// under the ".apk" name.
					downloadFile.renameTo(file);
					downLoadTask.downloadFile = file;

					if (mDownloadListeners != null) {
						for (int i = 0; i < mDownloadListeners.size(); i++) {
							mDownloadListeners.get(i).onSuccess(downLoadTask.packageName);
						}
					}
					if (downLoadTask.isAutoInstall) {
						Uri uri = Uri.fromFile(downLoadTask.downloadFile);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, "application/vnd.android.package-archive");
						PendingIntent downloadIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

						if (downLoadTask.isNotify) {
							notification.icon = R.drawable.ic_launcher;
							notification.defaults = Notification.DEFAULT_SOUND;// 设置为声音提示
							notification.setLatestEventInfo(mContext, downLoadTask.appName, "下载完成，点击安装。", downloadIntent);
							updateNotificationManager.notify(downLoadTask.hashCode(), notification);
							updateNotificationManager.cancel(downLoadTask.hashCode());
						}
						Thread.sleep(1000);
						// FLAG_ACTIVITY_NEW_TASK is needed because the stored Context may not be
						// an Activity.
						mContext.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				} else {
					downLoadTask.status = AppDownloadTask.STATUS_DOWNLOADED_FAILED;
					if (mDownloadListeners != null) {
						downLoadTask.status = AppDownloadTask.STATUS_DOWNLOADED_FAILED;
						for (int i = 0; i < mDownloadListeners.size(); i++) {
							mDownloadListeners.get(i).onFailure(downLoadTask.packageName, "");
						}
					}
					if (downLoadTask.isNotify) {
						notification.setLatestEventInfo(mContext, downLoadTask.appName, "下载失败。", null);
						updateNotificationManager.notify(downLoadTask.hashCode(), notification);
					}
				}

			} catch (Exception e) {
				// Catches exceptions from any step in the try block, such as an interrupted sleep
				// or a failed startActivity.
				downLoadTask.status = AppDownloadTask.STATUS_DOWNLOADED_FAILED;
				if (mDownloadListeners != null) {
					downLoadTask.status = AppDownloadTask.STATUS_DOWNLOADED_FAILED;
					for (int i = 0; i < mDownloadListeners.size(); i++) {
						mDownloadListeners.get(i).onFailure(downLoadTask.packageName, "");
					}
				}
				if (downLoadTask.isNotify) {
					notification.setLatestEventInfo(mContext, downLoadTask.appName, "下载失败。", null);
					updateNotificationManager.notify(downLoadTask.hashCode(), notification);
				}
			}

			// Removing both entries makes getAppDownloadTask return null and removeTask do nothing
			// for this package.
			dlTaskMap.remove(downLoadTask.packageName);
			futuretaskMap.remove(downLoadTask.packageName);
			return null;
		}

		/**
		 * Written by removeTask on another thread and read by the download loop between buffers.
		 */
		private boolean isCanceled;

		/**
		 * 下载文件
		 * @param downloadUrl 下载路径
		 * @param saveFile 下载到本地的URL
		 * @return 返回下载文件的长度
		 * @throws Exception
		 */
		private long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
			int downloadCount = 0;
			int currentSize = 0;
			long totalSize = 0;
			int updateTotalSize = 0;

			int download_percent = 0;
			HttpURLConnection httpConnection = null;
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				URL url = new URL(downloadUrl);
				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
				httpConnection.setUseCaches(false);
				if (currentSize > 0) {
					httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
				}
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(10000);
				// Expected length from the Content-Length header, used both for the percentages
				// and for the completeness check below.
				updateTotalSize = httpConnection.getContentLength();

				// Only 404 is turned into an error here; other error codes fail when
				// getInputStream throws.
				if (httpConnection.getResponseCode() == 404) {
					throw new Exception("fail!");
				}

				is = httpConnection.getInputStream();
				fos = new FileOutputStream(saveFile, false);

				// get the percentage of download
				byte[] buffer = new byte[4096];
				int readsize = 0;
				// The cancel flag is checked after each read, so cancelling takes effect within
				// one 4096-byte buffer.
				while ((readsize = is.read(buffer)) > 0 && !isCanceled) {
					fos.write(buffer, 0, readsize);
					totalSize += readsize;
					// downloadCount grows by one per entry and lags the percentage; with a length
					// of 200000, the first 4096-byte read enters (count 0 becomes 1, percent 2),
					// and the second reaches 4 percent, where 4 - 1 > 1 enters again and count
					// becomes 2.
					if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount) {
						downloadCount += 1;
						download_percent = (int) (totalSize * 100 / updateTotalSize);
						// Reports are throttled to at most one per 800 ms so the notification and
						// listeners are not flooded.
						if (shouldRefresh()) {
							if (downLoadTask.isNotify) {
								notification.setLatestEventInfo(mContext, downLoadTask.appName, "已下载" + download_percent + "%", null);
								updateNotificationManager.notify(downLoadTask.hashCode(), notification);
							}

							if (mDownloadListeners != null) {
								for (int i = 0; i < mDownloadListeners.size(); i++) {
									mDownloadListeners.get(i).onProgress(downLoadTask.packageName, download_percent, totalSize);
								}
							}
						}
					}
				}
				// A final report is sent regardless of the throttle, so listeners see the last
				// percentage once the body is complete.
				if (updateTotalSize == totalSize) {
					if (downLoadTask.isNotify) {
						notification.setLatestEventInfo(mContext, downLoadTask.appName, "已下载" + download_percent + "%", null);
						updateNotificationManager.notify(downLoadTask.hashCode(), notification);
					}

					if (mDownloadListeners != null) {
						for (int i = 0; i < mDownloadListeners.size(); i++) {
							mDownloadListeners.get(i).onProgress(downLoadTask.packageName, download_percent, totalSize);
						}
					}

					Thread.sleep(500);
				} else {
					// Any short read, including one stopped by cancel, becomes zero so call treats
					// it as not finished.
					totalSize = 0;
				}

				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including the 404 above, is reduced to a zero result that call
				// reports as a failure.
				totalSize = 0;
			}
			return totalSize;
		}

		public void setCancel(boolean cancel) {
			isCanceled = cancel;
		}

		/**
		 * Returns true at most once per 800 ms and restarts the interval each time it does.
		 */
		public boolean shouldRefresh() {
			Date current = new Date();

			if (current.getTime() - this.lastRefreshDate.getTime() > 800) {
				this.lastRefreshDate = current;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Each directory is made with mkdir, which creates a single level and no missing parents, so
	 * the first is made before the second.
	 */
	private void makeDownloadDir() {
		File file1 = new File(ContactContants.FILE_CONTACT);
		if (!file1.exists())
			file1.mkdir();

		file1 = new File(ContactContants.DOWNLOAD_PATH);
		if (!file1.exists())
			file1.mkdir();
	}
}
