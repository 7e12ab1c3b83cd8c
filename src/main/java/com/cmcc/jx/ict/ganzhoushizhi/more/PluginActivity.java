/*
 * Shows the plug-ins listed for the user's mobile number as pages of a 3×3 grid, and lets the user
 * download, install, update or open each one through the DroidPlugin PluginManager. onCreate waits
 * for the plug-in service to connect before getPlugins fetches the JSON list. updatePluginStatus
 * then matches that list against the installed packages on a worker thread and signals mHandler,
 * whose refreshView builds the page dots and pages. Each page's GridViewAdapter runs a
 * download-then-install chain through its own Handler, keyed by package name in several maps, and
 * writes each new state back into the shared Plugin objects.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.more.bean.Plugin;
import com.cmcc.jx.ict.ganzhoushizhi.more.bean.PluginBean;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.PieProgress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.morgoo.droidplugin.pm.PluginManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PluginActivity extends BaseActivity implements
		View.OnClickListener {

	private Dialog mPluginTipsDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plugin);
		findViews();

		// getPlugins depends on the plug-in service, because updatePluginStatus queries it for
		// installed packages. If the service is not connected yet, the fetch waits for the
		// connection callback.
		if (PluginManager.getInstance().isConnected()) {
			getPlugins();
		} else {
			PluginManager.getInstance().addServiceConnection(
					new ServiceConnection() {
						@Override
						public void onServiceDisconnected(ComponentName name) {
							Log.e("plugin", "service disconnected");
						}

						@Override
						public void onServiceConnected(ComponentName name,
								IBinder service) {
							getPlugins();
						}
					});
		}

	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				setImageBackground(position);
			}
		});
		mViewpagerAdapter = new ViewpagerAdapter();
		mViewPager.setAdapter(mViewpagerAdapter);
		mDotsLayout = (LinearLayout) findViewById(R.id.layout_dots);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Requests method getPlugin with the user's mobile number. The listener parses a JSON array of
	 * PluginBean, copies each entry into a Plugin appended to list, and starts the status check
	 * only when at least one entry arrived. An empty response or an error leaves the screen empty.
	 */
	private void getPlugins() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "getPlugin");
		params.put("mobile_no", ContactConfig.User.getMobile());

		StringRequest mRequest = new StringRequest(
				URLHandler.getRequest("User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						if (TextUtils.isEmpty(s)) {
							return;
						}
						List<PluginBean> pluginlist = new Gson().fromJson(s,
								new TypeToken<ArrayList<PluginBean>>() {
								}.getType());
						for (PluginBean pluginBean : pluginlist) {
							Plugin dPlugin = new Plugin();
							dPlugin.app = pluginBean.app;
							dPlugin.company_id = pluginBean.company_id;
							dPlugin.package_name = pluginBean.package_name;
							// list is created lazily, so it stays null until a response with
							// entries arrives.
							if (list == null) {
								list = new ArrayList<Plugin>();
							}
							list.add(dPlugin);
						}
						if (list != null && list.size() > 0) {
							updatePluginStatus();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {

					}
				});
		// 超时10秒，超时后重新请求，最多重试3次
		mRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0F));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	// state：0 未安装，1 已安装，2 有更新，3 下载中
	private void updatePluginStatus() {

		// Runs the installed-package query off the main thread. Each Plugin is reset to 0, then
		// set to 1 or 2 when a package with its name is installed; in that case it also takes the
		// installed icon. The message to mHandler is sent even if the query throws, so refreshView
		// runs either way.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					List<PackageInfo> pluginPacks = PluginManager.getInstance()
							.getInstalledPackages(0);
					if (pluginPacks != null) {
						for (Plugin plugin : list) {
							plugin.state = 0;
							for (PackageInfo pluginPack : pluginPacks) {
								if (pluginPack.packageName
										.equals(plugin.package_name)) {
									try {
										plugin.appIcon = getPackageManager()
												.getApplicationIcon(
														pluginPack.packageName);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
										plugin.appIcon = null;
									}
									// Compares the server's version_code against the installed
									// versionName; see isPluginShouldUpdate.
									if (isPluginShouldUpdate(
											plugin.app.version_code,
											pluginPack.versionName)) {
										plugin.state = 2;
									} else {
										plugin.state = 1;
									}
									break;
								}
							}
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				mHandler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Returns true only when serverVersion is newer, compared segment by segment. Segments of
	 * equal length compare as strings. Example: server "1.10" against installed "1.9" has equal
	 * first segments, then lengths 2 vs 1 give diff 1, so the result is true. A server segment
	 * beyond the installed ones counts as newer, so "1.0.1" against "1.0" is true. Extra installed
	 * segments are never reached, so "1.0" against "1.0.1" is false.
	 */
	private boolean isPluginShouldUpdate(String serverVersion, String installedVersion) {

		if (serverVersion.equals(installedVersion)) {
			return false;
		}
		// A longer segment is bigger.
		String[] installed = installedVersion.split("\\.");
		String[] server = serverVersion.split("\\.");
		for (int i = 0; i < server.length; i++) {
			int diff = i >= installed.length ? 1 : server[i].length() != installed[i].length()
					? server[i].length() - installed[i].length() : server[i].compareTo(installed[i]);
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the dots and pages from list on the main thread. The page count is (size - 1) / 9 +
	 * 1, which rounds up: 9 plug-ins give 1 page, 10 give 2.
	 */
	private void refreshView() {
		if (list.size() == 0) {
			return;
		}
		imagetips = null;
		mDotsLayout.removeAllViews();
		// 给ImageViews数组数量初始化
		imagetips = new ImageView[(list.size() - 1) / (row * col) + 1];
		// 为底部的点设置添加view显示
		for (int i = 0; i < ((list.size() - 1) / (row * col) + 1); i++) {
			ImageView tmpimage = new ImageView(this);
			tmpimage.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
			imagetips[i] = tmpimage;
			if (i == 0) {
				// 默认选中第一个点
				imagetips[i]
						.setBackgroundResource(R.drawable.banner_dian_focus);
			} else {
				imagetips[i].setBackgroundResource(R.drawable.banner_dian);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			mDotsLayout.addView(tmpimage, layoutParams);
		}
		// There is one page per dot, so the indexes used by setImageBackground match the ViewPager
		// positions.
		initViewpager((list.size() - 1) / (row * col) + 1);
	}

	/**
	 * Highlights the dot of the selected page. imagetips must already have been built by
	 * refreshView.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < imagetips.length; i++) {
			if (i == selectItems) {
				imagetips[i]
						.setBackgroundResource(R.drawable.banner_dian_focus);
			} else {
				imagetips[i].setBackgroundResource(R.drawable.banner_dian);
			}
		}
	}

	/**
	 * Every GridViewAdapter holds a sublist of these same Plugin objects, so state changes made
	 * there are seen here.
	 */
	private List<Plugin> list = null;
	private ArrayList<View> mViews = new ArrayList<View>();
	private ViewpagerAdapter mViewpagerAdapter = null;

	/**
	 * Receives the signal that updatePluginStatus sends from its worker thread. The Handler is
	 * created while the activity is constructed, so refreshView runs on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshView();
		}
	};

	/**
	 * Replaces every page view, then notifies the adapter so that the ViewPager re-reads getCount.
	 */
	private void initViewpager(int count) {
		mViews.clear();
		for (int i = 0; i < count; i++) {
			mViews.add(getItemView(i));
		}
		mViewpagerAdapter.notifyDataSetChanged();
	};

	/**
	 * Takes the slice of list for one page: it starts at page * 9 and its length is the smaller of
	 * 9 and the number remaining. Example with 11 plug-ins: page 0 gets indexes 0..8 and page 1
	 * gets 9..10.
	 */
	private View getItemView(int page) {
		View v = getLayoutInflater().inflate(R.layout.item_gridview, null);
		GridView mGridView = (GridView) v.findViewById(R.id.gv);
		mGridView.setNumColumns(col);
		ArrayList<Plugin> plugins = new ArrayList<Plugin>();
		int index = page * row * col;
		for (int j = index; j < (list.size() - index < (row * col) ? list.size()
				- index : (row * col)) + index; j++) {
			plugins.add(list.get(j));
		}
		GridViewAdapter mAdapter = new GridViewAdapter(plugins);
		mGridView.setAdapter(mAdapter);
		return v;
	}

	private static final int row = 3;
	private static final int col = 3;

	/**
	 * Serves the prebuilt views in mViews. instantiateItem adds the stored view and destroyItem
	 * removes it, so a page view is reattached rather than inflated again.
	 */
	private class ViewpagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key, so object equality matches each
			// page to its view.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View v = mViews.get(position);
			((ViewPager) container).addView(v, 0);
			return v;
		}

	}

	private LinearLayout mDotsLayout;
	private ViewPager mViewPager;
	ImageView[] imagetips;

	public interface OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id);
	}

	/**
	 * Adapter for one page of up to nine plug-ins. A tap on state 0 or 2 asks for confirmation,
	 * starts a download, and records the cell view, task, plug-in and install-or-update flag under
	 * the package name. Download progress, the file path and the install result all come back
	 * through mHandler, which updates the recorded cell and finally opens the plug-in or shows the
	 * failure.
	 */
	private class GridViewAdapter extends BaseAdapter {
		/**
		 * Message codes for mHandler; they only need to differ from each other.
		 */
		private final int DOWNLOAD = 0;
		private final int DOWNLOAD_COMPLETE = 1;
		private final int PLUGIN_INSTALL = 2;
		private final int PLUGIN_INSTALL_COMPLETE = 3;
		private final int PLUGIN_INSTALL_FAILED = 4;

		private ArrayList<Plugin> plugins;
		private HashMap<String, View> mDownloadMap = new HashMap<String, View>();
		private HashMap<String, AppDownloadTask> mTaskMap = new HashMap<String, AppDownloadTask>();
		private HashMap<String, Plugin> mPluginMap = new HashMap<String, Plugin>();
		/** Whether each download is a new install (state 0) rather than an update, kept before state 3. */
		private HashMap<String, Boolean> mInstallMap = new HashMap<String, Boolean>();

		private Handler mHandler = new Handler() {
			// Keeps the last package name seen, so a message that carries none is applied to that
			// package.
			private String packageName = "";

			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				int progress = 0;
				Bundle bl = msg.getData();
				if (bl != null) {
					if (bl.containsKey("packageName")) {
						packageName = bl.getString("packageName");
					}
					if (bl.containsKey("progress")) {
						progress = bl.getInt("progress");
					}
				}

				View view = mDownloadMap.get(packageName);
				if (view == null) {
					return; // another adapter's plug-in, or an app centre download
				}
				// Progress views are found by the tags set in getView, because mDownloadMap holds
				// the whole cell view.
				PieProgress mProgress = (PieProgress) view
						.findViewWithTag(R.id.pb);
				TextView mTextView = (TextView) view.findViewWithTag(R.id.tips);

				switch (msg.what) {
				case DOWNLOAD_COMPLETE:
					mProgress.setProgress(360);
					mTextView.setText("100%");
					// The download has finished; this resolves the downloaded file's path and
					// continues with PLUGIN_INSTALL.
					preperToInstall(packageName);
					break;
				case DOWNLOAD:
					// The pie runs from 0 to 360, so the percent is scaled: 50% gives 180.
					mProgress.setProgress(progress * 360 / 100);
					mTextView.setText(progress + "%");
					break;
				case PLUGIN_INSTALL:
					mTextView
							.setText(mInstallMap.get(packageName) ? "安装中"
									: "更新中");
					String path = "";
					if (bl.containsKey("path")) {
						path = bl.getString("path");
					}
					doInstallOrUpdate(
							mInstallMap.get(packageName), path, packageName);
					break;
				case PLUGIN_INSTALL_COMPLETE:
					// Removing the cell from mDownloadMap stops further updates to it.
					// doInstallOrUpdate has already set state 1, so the redraw hides the progress
					// overlay before the plug-in is launched.
					mDownloadMap.remove(packageName);
					notifyDataSetChanged();

					PackageManager pm = getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(packageName);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

					break;
				case PLUGIN_INSTALL_FAILED:
					// onFailure or doInstallOrUpdate has already reset the state, so the redraw
					// offers the tap to download or update again.
					mDownloadMap.remove(packageName);
					Toast.makeText(getApplicationContext(),
							bl.getString("msg"), Toast.LENGTH_LONG).show();
					notifyDataSetChanged();
					break;
				}
			};
		};

		private DownLoadTaskManager mDownLoadTaskManager = null;

		public GridViewAdapter(ArrayList<Plugin> plugins) {
			this.plugins = plugins;

			// The manager comes from getInstance, so every adapter's listener receives events for
			// every package. mHandler and onFailure ignore packages that are missing from this
			// adapter's maps.
			mDownLoadTaskManager = DownLoadTaskManager
					.getInstance(PluginActivity.this);
			mDownLoadTaskManager
					.addDownloadListener(new DownLoadTaskManager.DownloadListener() {

						@Override
						public void onSuccess(String packageName) {
							Bundle bl = new Bundle();
							bl.putString("packageName", packageName);
							Message msg = new Message();
							msg.setData(bl);
							msg.what = DOWNLOAD_COMPLETE;
							mHandler.sendMessage(msg);
						}

						@Override
						public void onProgress(String packageName, int progress,
								long downloadedSize) {
							Bundle bl = new Bundle();
							bl.putString("packageName", packageName);
							bl.putInt("progress", progress);
							Message msg = new Message();
							msg.setData(bl);
							msg.what = DOWNLOAD;
							mHandler.sendMessage(msg);
						}

						@Override
						public void onFailure(final String packageName,
								String errorMessage) {
							// Back to the state before the download, so that the user can try again;
							// on the main thread, after the click that started the download has
							// put the plug-in in mPluginMap.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Plugin plugin = mPluginMap.remove(packageName);
									if (plugin == null) {
										return; // another adapter's plug-in
									}
									// Restores 0 for a new install or 2 for an update, using the
									// flag recorded at the tap.
									plugin.state = mInstallMap.get(packageName) ? 0 : 2;
									mTaskMap.remove(packageName);
									Bundle bl = new Bundle();
									bl.putString("packageName", packageName);
									bl.putString("msg", "下载失败");
									Message msg = new Message();
									msg.setData(bl);
									msg.what = PLUGIN_INSTALL_FAILED;
									mHandler.sendMessage(msg);
								}
							});
						}

						@Override
						public void onCanceling(String packageName) {

						}

						@Override
						public void onCanceled(String packageName) {

						}
					});

		}

		@Override
		public int getCount() {
			return plugins == null ? 0 : plugins.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Reuses the cell through ViewHolder. The icon is the installed one when
		 * updatePluginStatus found it, otherwise it is loaded from the server by the app's icon
		 * path. The update badge shows for state 2 and the progress overlay for state 3. A new
		 * click listener binds each cell to its current plug-in.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder mHolder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_plugin,
						viewGroup, false);
				mHolder = new ViewHolder();
				mHolder.layout = (LinearLayout) view.findViewById(R.id.layout);
				mHolder.mDetailFrameLayout = (FrameLayout) view
						.findViewById(R.id.detail);
				mHolder.name = (TextView) view.findViewById(R.id.name);
				mHolder.update = (ImageView) view.findViewById(R.id.iv_update);
				mHolder.icon = (ImageView) view.findViewById(R.id.icon);
				mHolder.downloadLayout = (RelativeLayout) view
						.findViewById(R.id.layout_download);
				mHolder.mProgress = (PieProgress) view
						.findViewById(R.id.progressbar);
				mHolder.mTips = (TextView) view.findViewById(R.id.progress);
				// These tags let mHandler find the views with findViewWithTag on the cell stored
				// in mDownloadMap.
				mHolder.mProgress.setTag(R.id.pb);
				mHolder.mTips.setTag(R.id.tips);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			Plugin plugin = plugins.get(i);
			mHolder.name.setText(TextUtils.isEmpty(plugin.app.name) ? "UnKown"
					: plugin.app.name);
			if (plugin.appIcon != null) {
				mHolder.icon.setImageDrawable(plugin.appIcon);
			} else {
				Picasso.with(PluginActivity.this)
						.load("http://203.0.113.10:9090/gzsns/" + plugin.app.icon)
						.placeholder(R.drawable.ic_launcher).into(mHolder.icon);
			}
			mHolder.update
					.setVisibility(plugin.state == 2 ? View.VISIBLE
							: View.GONE);
			mHolder.downloadLayout
					.setVisibility(plugin.state == 3 ? View.VISIBLE
							: View.GONE);
			mHolder.layout.setOnClickListener(new onPluginClickListener(view,
					plugin));
			return view;
		}

		private class onPluginClickListener implements View.OnClickListener {
			private View mView;
			private Plugin mPlugin;

			public onPluginClickListener(View v, Plugin plugin) {
				mView = v;
				mPlugin = plugin;
			}

			@Override
			public void onClick(View v) {
				// State 0 or 2 asks before downloading and 1 opens the plug-in. State 3, while
				// downloading, ignores the tap.
				switch (mPlugin.state) {
				case 0:
				case 2:
					// The dialog is created once per activity and shared by all cells. Its buttons
					// are rebound on every show so that they act on this plug-in.
					if (mPluginTipsDialog == null) {
						mPluginTipsDialog = new Dialog(PluginActivity.this,
								R.style.dialog);
						mPluginTipsDialog.setContentView(R.layout.alert_01);
						mPluginTipsDialog.setCancelable(true);
						mPluginTipsDialog.setCanceledOnTouchOutside(true);
					}
					((TextView) mPluginTipsDialog
							.findViewById(R.id.tv_alert_title))
							.setText("提示");
					((TextView) mPluginTipsDialog
							.findViewById(R.id.tv_alert_content))
							.setText(mPlugin.state == 0 ? "您还未安装该插件，是否下载安装？" : "您的插件有更新，是否更新？");

					mPluginTipsDialog.findViewById(R.id.btn_alert_cancle)
							.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											mPluginTipsDialog.dismiss();
										}
									});
					mPluginTipsDialog
							.findViewById(R.id.btn_alert_ok)
							.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											// Only the part of file_url after "uploads" is kept
											// and appended to the server base. Without that marker
											// nothing is downloaded and the dialog just closes.
											String[] url = mPlugin.app.file_url
													.split("uploads");
											if (url.length >= 2) {
												// Records install-versus-update before state becomes
												// 3, because the later steps can no longer read it
												// from state.
												mInstallMap.put(mPlugin.package_name, mPlugin.state == 0);
												mPlugin.state = 3;
												notifyDataSetChanged();

												AppDownloadTask task = new AppDownloadTask();
												task.downLoadUrl = "http://203.0.113.10:9090/gzsns/"
														+ url[1];
												task.packageName = mPlugin.package_name;
												task.appName = mPlugin.app.name;
												task.isAutoInstall = false;
												task.isNotify = false;
												mDownLoadTaskManager
														.addDownloadTask(task);
												// mHandler and onFailure look up these entries by
												// package name; without them, callbacks for this
												// package are ignored.
												mDownloadMap
														.put(mPlugin.package_name,
																mView);
												mPluginMap
														.put(mPlugin.package_name,
																mPlugin);
												mTaskMap.put(
														mPlugin.package_name,
														task);
											}
											mPluginTipsDialog.dismiss();
										}
									});
					mPluginTipsDialog.show();
					break;
				case 1:
					PackageManager pm = getPackageManager();
					Intent intent = pm
							.getLaunchIntentForPackage(mPlugin.package_name);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		}

		private class ViewHolder {
			LinearLayout layout;
			FrameLayout mDetailFrameLayout;
			TextView name;
			ImageView update;
			ImageView icon;
			RelativeLayout downloadLayout;
			PieProgress mProgress;
			TextView mTips;
		}

		/**
		 * Installs on a worker thread, using flag 0 for a new install. Any failure sets the
		 * plug-in back to 0 and success sets it to 1. The map entries are then removed, the
		 * downloaded file is deleted, and the result is posted to mHandler together with its
		 * message. An empty path skips all of this and is reported as completed.
		 */
		private synchronized void doInstallOrUpdate(final boolean isInstall,
				final String path, final String packageName) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = new Message();
					Bundle bl = new Bundle();
					boolean isCompleted = true;
					if (!TextUtils.isEmpty(path)) {
						try {
							// 标志 2 为覆盖安装；返回 1 表示成功，-100001 表示插件请求的权限过多
							int res = PluginManager.getInstance()
									.installPackage(path, isInstall ? 0 : 2);
							if (res == -100001) {
								mPluginMap.get(packageName).state = 0;
								bl.putString("msg", "安装失败，文件请求的权限太多");
								isCompleted = false;
							} else if (res != 1) {
								mPluginMap.get(packageName).state = 0;
								bl.putString("msg", "安装失败");
								isCompleted = false;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							isCompleted = false;
							mPluginMap.get(packageName).state = 0;
							bl.putString("msg", "安装失败");
						}
						if (isCompleted) {
							mPluginMap.get(packageName).state = 1;
						}
						mPluginMap.remove(packageName);
						mTaskMap.remove(packageName);
						if (new File(path).exists()) {
							new File(path).delete();
						}
					}

					msg.what = isCompleted ? PLUGIN_INSTALL_COMPLETE
							: PLUGIN_INSTALL_FAILED;
					bl.putString("packageName", packageName);
					msg.setData(bl);
					mHandler.sendMessage(msg);
				}

			}).start();
		}

		/**
		 * Reads the finished task's file path from mTaskMap on a worker thread and posts it back
		 * as PLUGIN_INSTALL.
		 */
		private void preperToInstall(final String packageName) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle bl = new Bundle();
					bl.putString("packageName", packageName);
					bl.putString("path", mTaskMap.get(packageName).downloadFile
							.getAbsolutePath());
					Message msg = new Message();
					msg.setData(bl);
					msg.what = PLUGIN_INSTALL;
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	}
}
