/*
 * Shows a paged, two-section list of downloadable apps for one category and lets the user
 * download, cancel, install or launch each one. Pages come from the "app/list.action" request as
 * JSON rows. Each row becomes an AppDownloadTask filed under an installed or a not-installed
 * section. The rows visible to the adapter live in the download manager's shared dlTasks list,
 * which is rebuilt from both sections after every load and after every package broadcast. Manager
 * callbacks, found through dlTasksMap by package name, only trigger a redraw, because the adapter
 * reads status and progress straight from each task.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.HttpThreadRequest;
import com.cmcc.jx.ict.ganzhoushizhi.util.IsLoadAsyncTaskOverListener;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDownloadCenterActivity extends BaseActivity implements View.OnClickListener,DownLoadTaskManager.DownloadListener,AdapterView.OnItemClickListener {

	private Button btn_back;
	private int mKindId;
	private String mTitle;
	/**
	 * Obtained through getInstance in onCreate; its dlTasks list is the adapter's only data source
	 * and is shared with AppDetailActivity through a position index.
	 */
	private DownLoadTaskManager mDownLoadTaskManager;
	/**
	 * Maps package name to task so that download callbacks, which only carry a package name, can
	 * find the task to update; a concurrent map because these callbacks may arrive off the UI
	 * thread.
	 */
	private Map<String, AppDownloadTask> dlTasksMap;
	private XListView mListView;
	private AppListAdapter adapter;
	/**
	 * Next page to request; starts at 1 and advances only when a response brings back at least one
	 * row.
	 */
	private int page;
	/**
	 * Snapshot of installed package names, refreshed on each package broadcast; decides which
	 * section a task goes into.
	 */
	private Map<String,ApplicationInfo> installedApps;
	private LinearLayout moreLayout;
	private View viewBottom;
	/**
	 * Both section lists keep growing across pages, and index 0 of each always holds its header
	 * item, so a size above 1 means the section has at least one app.
	 */
	private List<SectionListItem> downloadList;
	private List<SectionListItem> installedList;
	
	/**
	 * Field setup lives in the constructor, so the lists and maps already exist before onCreate
	 * runs.
	 */
	public AppDownloadCenterActivity(){
		page=1;
		dlTasksMap=new ConcurrentHashMap<String,AppDownloadTask>();
		installedApps=new HashMap<String,ApplicationInfo>();
		downloadList=new ArrayList<SectionListItem>();
		installedList=new ArrayList<SectionListItem>();		
	}	
	
	/**
	 * Order matters here: headers go in first so they sit at index 0, the installed snapshot is
	 * taken before the first load classifies rows, and the views are bound before doGetApps
	 * because its callback uses the adapter and the list view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_download_center);
		Bundle b=getIntent().getExtras();
		// Without extras, mKindId stays 0 and the title is null.
		if(b!=null){
			mKindId=b.getInt("kind_id");
			mTitle=b.getString("title");			
		}
		mDownLoadTaskManager=DownLoadTaskManager.getInstance(this);
		
		installedList.add(buildSectionView("已安装应用"));
		downloadList.add(buildSectionView("未安装应用"));
		
		getInstalledApps();
		bindViews();
		
		// Registered before the first request so progress from tasks the manager already holds
		// reaches this screen.
		mDownLoadTaskManager.addDownloadListener(this);
		doGetApps();
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package add, remove and replace broadcasts carry a package: URI, so the filter must name
		// that scheme or none of them would match.
		filter.addDataScheme("package");
		registerReceiver(mPackageActionReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is nulled once it has been unregistered, so a second onDestroy pass does
		// not unregister it again.
		if(mPackageActionReceiver!=null){
			try {
				unregisterReceiver(mPackageActionReceiver);
				mPackageActionReceiver=null;
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		// Empties the manager's shared list so the next visit starts without rows from this one,
		// and the listener is removed so the manager stops calling back into a finished activity.
		if(mDownLoadTaskManager.dlTasks!=null){
			mDownLoadTaskManager.dlTasks.clear();
		}
		mDownLoadTaskManager.removeDownloadListener(this);
	}

	private void bindViews(){
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		TextView title=(TextView) findViewById(R.id.title);
		title.setText(mTitle);
				
		mListView=(XListView)findViewById(R.id.app_list);
		adapter=new AppListAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		// Only pull-up loading is enabled; each load-more asks for the current value of page.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new XListView.IXListViewListener(){
            @Override
            public void onRefresh() {
			}

            @Override
            public void onLoadMore() {
            	doGetApps();           	
			}        	
        });
	}
	
	// Compares dot-separated version strings component by component
	private boolean shouldUpdate(String localVersionName,String remoteVersionName){
		// Example: local "1.0" and remote "1.2" have the same length, so the loop compares "2"
		// with "0" and returns true. Components are compared as strings with compareTo, not as
		// numbers. The loop runs only to the remote length, which here is never greater than the
		// local length, so the index stays in range.
		boolean update=false;
		String[] localVersions=localVersionName.split("\\.");
		String[] remoteVersions=remoteVersionName.split("\\.");
		if(remoteVersions.length>localVersions.length){
			update=true;
		} else {
			for(int i=0;i<remoteVersions.length;i++){
				if(remoteVersions[i].compareTo(localVersions[i])>0){
					update=true;
				}
			}
		}
		return update;
	}
	
	private void doGetApps(){
		// Requests 10 rows per page for the current kind; for example, kindId=3 and page=2 send
		// "kindId=3&page=2&rp=10".
		String content="kindId="+mKindId+"&page="+page+"&rp=10";
		HttpThreadRequest httpThreadRequest = new HttpThreadRequest(AppDownloadCenterActivity.this,content, "app/list.action");
		httpThreadRequest.showDialog();
		httpThreadRequest.runOneWithStringParams();
		httpThreadRequest.setLoadDataComplete(new IsLoadAsyncTaskOverListener(){
			@Override
			public void loadComplete(String strRet, String resultCode) {
				try {
					// An empty response counts as a failure; a missing "rows" key makes
					// getJSONArray throw, which lands in the catch block and shows the same
					// failure toast.
					if(!"".equals(strRet)){
						JSONObject jobj=new JSONObject(strRet);
						JSONArray jarr = jobj.getJSONArray("rows");
						if(jarr!=null&&jarr.length()>0){
							for(int i=0;i<jarr.length();i++){
								JSONObject jsonObj = jarr.getJSONObject(i);
								String pkgName=jsonObj.getString("package_name");
								
								// A task the manager already holds, for example one still
								// downloading, is reused as it is and always placed in the
								// not-installed section; only new tasks are classified.
								AppDownloadTask task=mDownLoadTaskManager.getAppDownloadTask(pkgName);
								if(task==null){
									task=new AppDownloadTask();
									task.appName=jsonObj.getString("name");
									task.packageName=jsonObj.getString("package_name");
									// The icon and the APK path in each row are relative, so both
									// get the same uploads base prefix.
									task.appImageUrl="http://203.0.113.10:8080/ictCloud/uploads/"+jsonObj.getString("icon");
									task.mDownloadCount=jsonObj.getInt("download_num");
									task.downLoadUrl="http://203.0.113.10:8080/ictCloud/uploads/"+jsonObj.getString("file_url");
									task.totalSize=jsonObj.getString("app_size");
									task.mAppId=jsonObj.getInt("id");
									// Null unless an APK named after the app already exists in the
									// task's download folder.
									task.downloadFile=getAlreadyDownloadedApk(task);	
									// Installed apps are shown as launchable. A not-installed app
									// with an APK already on disk is shown as ready to install;
									// otherwise it keeps its default status.
									if(installedApps.containsKey(task.packageName)){
										PackageManager packageManager = getPackageManager(); 
								        PackageInfo packInfo = null;  
								        try {  
								        	packInfo = packageManager.getPackageInfo(task.packageName, 0);  
										} catch (PackageManager.NameNotFoundException e) {
											e.printStackTrace();
										}
								        
										if(packInfo!=null){
											task.status=AppDownloadTask.STATUS_OPEN;
										}
										SectionListItem item=new SectionListItem(task, SectionListItem.ITEM);
										installedList.add(item);
									} else {
										if(task.downloadFile!=null){
											task.status=AppDownloadTask.STATUS_DOWNLOADED_SUCCESS;									
										}
										SectionListItem item=new SectionListItem(task, SectionListItem.ITEM);
										downloadList.add(item);
									}											
								} else {
									SectionListItem item=new SectionListItem(task, SectionListItem.ITEM);
									downloadList.add(item);
								}
								// Registered under its package name so progress and state
								// callbacks can find this task.
								dlTasksMap.put(task.packageName, task);
							}														
							
							// The shared list is rebuilt from scratch; since both section lists
							// hold every page loaded so far, page 3 shows pages 1 to 3 in two
							// sections rather than appending a third block of rows.
							if(mDownLoadTaskManager.dlTasks!=null) {
								mDownLoadTaskManager.dlTasks.clear();
							}
							
							// A section holding only its header is left out, so no empty heading
							// appears.
							if(installedList.size()>1)
								mDownLoadTaskManager.dlTasks.addAll(installedList);
							if(downloadList.size()>1 )
								mDownLoadTaskManager.dlTasks.addAll(downloadList);
							
							// Advanced only after a non-empty page; an empty page shows the "no
							// more" toast and keeps the same page number for the next pull.
							page++;	
							adapter.notifyDataSetChanged();		
						} else {
							Toast.makeText(AppDownloadCenterActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
						}
						
					} else {
						Toast.makeText(AppDownloadCenterActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
						
				} catch (Exception e) {
					Toast.makeText(AppDownloadCenterActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				// Runs on every outcome, including errors, so the footer never stays stuck in its
				// loading state.
				mListView.stopLoadMore();
			}
		});
	}
	
	private void getApps(){
	
		new Thread(){
			public void run() {
				super.run();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
					
					String PkgNames[] ={"com.cmcc.jx.ict.contact","com.cmcc.jx.ict.contact1","com.cmcc.jx.ict.contact2",
							"com.cmcc.jx.ict.contact3","com.cmcc.jx.ict.contact4","com.cmcc.jx.ict.contact5",
							"com.cmcc.jx.ict.contact6","com.cmcc.jx.ict.contact7","com.cmcc.jx.ict.contact8",
							"com.cmcc.jx.ict.contact9"};
					
					List<SectionListItem> installedList=new ArrayList<SectionListItem>();
					installedList.add(buildSectionView("已安装应用"));
					List<SectionListItem> downloadList=new ArrayList<SectionListItem>();
					downloadList.add(buildSectionView("未安装应用"));
					
					for(int i=0;i<10;i++){
						AppDownloadTask task=mDownLoadTaskManager.getAppDownloadTask(PkgNames[i]);
						if(task==null){
							task=new AppDownloadTask();
							task.appImageUrl="";
							task.appName="集团通信录"+i;
							task.appSummary="";
							task.downLoadUrl="http://203.0.113.11:8080/contacts/download/20150202104126943.apk";
							task.packageName=PkgNames[i];
							task.versionName="1.0";
							task.versionCode=1;
							task.downloadFile=getAlreadyDownloadedApk(task);	
							if(installedApps.containsKey(task.packageName)){
								
								PackageManager packageManager = getPackageManager(); 
						        PackageInfo packInfo = null;  
						        try {  
						        	packInfo = packageManager.getPackageInfo(task.packageName, 0);  
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
						        
								if(packInfo!=null){
									if(!shouldUpdate(packInfo.versionName,task.versionName)){
										task.status=AppDownloadTask.STATUS_OPEN;
										
									} else {
										task.status=AppDownloadTask.STATUS_UPDATE;
									}
								}
								SectionListItem item=new SectionListItem(task, SectionListItem.ITEM);
								installedList.add(item);
								
							} else {
								if(task.downloadFile!=null){
									task.status=AppDownloadTask.STATUS_DOWNLOADED_SUCCESS;									
								}
								SectionListItem item=new SectionListItem(task, SectionListItem.ITEM);
								downloadList.add(item);
							}							
						} else {
							SectionListItem item=new SectionListItem(task, SectionListItem.ITEM);
							downloadList.add(item);
						}
						dlTasksMap.put(task.packageName, task);
					}				
					if(installedList.size()>1)
						mDownLoadTaskManager.dlTasks.addAll(installedList);
					mDownLoadTaskManager.dlTasks.addAll(downloadList);
					
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
						
					});
			}
		}.start();
	}
	
	/**
	 * Section headers carry no task (a null data object) and a ready-made TextView that getView
	 * returns as is; reloadApps and onItemClick tell headers apart by exactly these two facts.
	 */
	private SectionListItem buildSectionView(String text){
		SectionListItem item=new SectionListItem(null, SectionListItem.SECTION);
		
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(getResources().getColor(R.color.colorGray));
        tv.setPadding(30, 20, 0, 20);
        tv.setTextSize(14);
        tv.setBackgroundResource(R.color.main_bg_color);
        item.setSectionView(tv);
        return item;
        
	}
	
	private void getInstalledApps(){
		// Replaces the whole snapshot, so uninstalled packages drop out; flags 0 returns basic
		// ApplicationInfo for every installed app.
		if(installedApps!=null)installedApps.clear();
		List<ApplicationInfo> allApps = getPackageManager().getInstalledApplications(0);
		
		for (int i = 0; i < allApps.size(); i++) {
		 	installedApps.put( allApps.get(i).packageName, allApps.get(i));
		}
	}
	
	
	/**
	 * The file name is built from appName, so two tasks with the same app name would point at the
	 * same file.
	 */
	private File getAlreadyDownloadedApk(AppDownloadTask task){
		File downloadFile=new File(task.getDownloadDir(),task.appName+".apk");
		if(!downloadFile.exists()){
			downloadFile=null;
		}
		
		return downloadFile;
	}
	
	private void showLoadMore(){
		viewBottom.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);		
	}
	
	private void dismissLoadMore(){
		viewBottom.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_back:
			finish();
			break;
		// Button tags hold the row's index in dlTasks, set in getView; the redraw right after
		// shows the status the manager has given the new task.
		case R.id.btn_download:
			int pos=(Integer)v.getTag();
			doDownLoad(pos);
			SectionListItem item=mDownLoadTaskManager.dlTasks.get(pos);
			AppDownloadTask dataObject=(AppDownloadTask)item.getDataObject();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_install:
			pos=(Integer)v.getTag();
				 item=mDownLoadTaskManager.dlTasks.get(pos);
				AppDownloadTask task=(AppDownloadTask)item.getDataObject();
		        
		        PackageManager pm=getPackageManager();
		        PackageInfo pInfo=null;
		        try{
		        	// getPackageArchiveInfo returns null for a file that does not parse as an APK;
		        	// a missing file or null path throws, which the empty catch also turns into
		        	// null.
		        	pInfo=pm.getPackageArchiveInfo(task.downloadFile.getPath(), 0);
		        }catch(Exception e){}
		        // A broken archive is not installed; it is queued for download again, and the
		        // install button comes back once the download succeeds.
		        if(pInfo==null){
		        	Toast.makeText(this, "亲，本地安装包有错误，开始重新下载安装包哟", Toast.LENGTH_SHORT).show();
		        	doDownLoad(pos);
		        	adapter.notifyDataSetChanged();
		        }
		        else{	        	
		        	// Hands the APK to the system installer through ACTION_VIEW with the
		        	// package-archive MIME type.
		        	Uri uri = Uri.fromFile(task.downloadFile);          
		        	Intent installIntent = new Intent(Intent.ACTION_VIEW);
		        	installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		        	startActivity(installIntent);
		        }
			break;
		case R.id.btn_launch:
			// The launch button's tag is the package name, not a position, because openApp looks
			// the app up by package.
			String pkgName=(String)v.getTag();
			boolean canopen=openApp(pkgName,this);
			if(!canopen){
				Toast.makeText(this, "无法打开该应用！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_cancel:
			// Only asks the manager to stop; the row changes once the manager's onCanceling or
			// onCanceled callback triggers a redraw.
			pos=(Integer)v.getTag();
			item=mDownLoadTaskManager.dlTasks.get(pos);
			task=(AppDownloadTask)item.getDataObject();
			mDownLoadTaskManager.removeTask(task.packageName);
			break;
		}
	}
	
	
	private void doDownLoad(int pos){
		SectionListItem item=mDownLoadTaskManager.dlTasks.get(pos);
		AppDownloadTask task=(AppDownloadTask)item.getDataObject();
		mDownLoadTaskManager.addDownloadTask(task);
	}
	
    /**
     * Returns false when the package has no launcher activity, for example when it was uninstalled
     * after the list was built.
     */
    public boolean openApp(String packageName ,Context context){
        boolean opened = false;
        PackageManager manager = context.getPackageManager();
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null); 
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
        List<ResolveInfo> list = manager.queryIntentActivities(resolveIntent, 0);
        // Scans every launcher activity on the device and starts the first one belonging to the
        // package.
        for (ResolveInfo ri : list) {
                if(ri.activityInfo.packageName.equals(packageName))
                {
                        Intent intent = new Intent(Intent.ACTION_MAIN); 
                        intent.addCategory(Intent.CATEGORY_LAUNCHER); 
                        ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name); 
                        intent.setComponent(cn); 
                        // NEW_TASK is needed because context may not be an Activity;
                        // RESET_TASK_IF_NEEDED brings an existing task of that app forward in its
                        // launch state.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
                        context.startActivity(intent);
                        opened = true;
                        break;
                }
        }
        return opened; 
    }

	@Override
	public void onSuccess(String packageName) {
		refreshListView(packageName);
	}

	/**
	 * Stores the percentage on the task and redraws on the UI thread, since the adapter reads
	 * downloadedPecentage straight from the task.
	 */
	@Override
	public void onProgress(final String packageName, final int progress, long downloadedSize) {
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				AppDownloadTask task=dlTasksMap.get(packageName);
				if(task!=null){
					task.downloadedPecentage=progress;
					adapter.notifyDataSetChanged();
				}
			}
			
		});
	}

	@Override
	public void onFailure(String packageName,String errorMessage) {
		refreshListView(packageName);
	}

	@Override
	public void onCanceled(String packageName) {
		refreshListView(packageName);
	}
	
	@Override
	public void onCanceling(String packageName) {
		refreshListView(packageName);
	}
	
	/**
	 * Success, failure, canceling and canceled share this path: the manager has already changed
	 * the task's status, so a redraw is all that is needed. Packages this screen never loaded are
	 * ignored.
	 */
	private void refreshListView(final String packageName){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				AppDownloadTask task=dlTasksMap.get(packageName);
				if(task!=null){
					adapter.notifyDataSetChanged();
				}
			}
			
		});
	}
	
	/**
	 * Re-sorts every task in the shared list after a package change. Old header items are dropped
	 * because their data object is null, and new headers are built.
	 */
	public void reloadApps() {
		List<SectionListItem> installedList=new ArrayList<SectionListItem>();
		installedList.add(buildSectionView("已安装应用"));
		List<SectionListItem> downloadList=new ArrayList<SectionListItem>();
		downloadList.add(buildSectionView("未安装应用"));
		for(int i=0;i<mDownLoadTaskManager.dlTasks.size();i++){
			SectionListItem item=mDownLoadTaskManager.dlTasks.get(i);
			AppDownloadTask task=(AppDownloadTask)item.getDataObject();
			
			if(task!=null){
				if(installedApps.containsKey(task.packageName)){
					PackageManager packageManager = getPackageManager(); 
			        PackageInfo packInfo = null;  
			        try {  
			        	packInfo = packageManager.getPackageInfo(task.packageName, 0);  
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
			        
					if(packInfo!=null){
						task.status=AppDownloadTask.STATUS_OPEN;
					}
					installedList.add(item);
					
				} else {
					// An app that was uninstalled (status OPEN) with no APK on disk goes back to
					// PRE_DOWNLOAD, so the download button returns; one whose APK is still present
					// becomes installable.
					if(task.downloadFile!=null){
						task.status=AppDownloadTask.STATUS_DOWNLOADED_SUCCESS;									
					} else if(task.status==AppDownloadTask.STATUS_OPEN){
						task.status=AppDownloadTask.STATUS_PRE_DOWNLOAD;
					}
					downloadList.add(item);
				}						
			}
		}
		
		// Same rebuild rule as doGetApps: clear the list, then add the installed section first and
		// leave out empty sections.
		mDownLoadTaskManager.dlTasks.clear();
		if(installedList.size()>1)
			mDownLoadTaskManager.dlTasks.addAll(installedList);
		if(downloadList.size()>1)
			mDownLoadTaskManager.dlTasks.addAll(downloadList);
		adapter.notifyDataSetChanged();	
	}
	
	/**
	 * Refreshes the installed snapshot before reloadApps, because reloadApps decides each task's
	 * section from that snapshot.
	 */
	private BroadcastReceiver mPackageActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// onReceive already runs on the main thread, so runOnUiThread runs the refresh in
        	// place.
        	runOnUiThread(new Runnable(){
				@Override
				public void run() {
					getInstalledApps();
		        	reloadApps();
				}
        	});
        }
    };

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Header rows are TextViews and open nothing.
		if (view instanceof TextView) {
        }
        else if(position<=mDownLoadTaskManager.dlTasks.size()){
        	Bundle b=new Bundle();			
			SectionListItem item=mDownLoadTaskManager.dlTasks.get(position-1);
			AppDownloadTask dataObject=(AppDownloadTask)item.getDataObject();			
			b.putInt("position", position-1);
			startActivityForResult(new Intent(this,AppDetailActivity.class).putExtras(b), 1);
        }		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 0 is RESULT_CANCELED, which the system also sends on back; either code
		// redraws from the shared tasks so that status changes made on the detail screen show up.
		if(resultCode==2||resultCode==0){
        	adapter.notifyDataSetChanged();	
        } 
	}
	
    /**
     * Reads straight from the manager's dlTasks, so any change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    public class AppListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mDownLoadTaskManager.dlTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return mDownLoadTaskManager.dlTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Section rows have a null task; it is read only inside the ITEM branch.
			SectionListItem item=mDownLoadTaskManager.dlTasks.get(position);			
			AppDownloadTask task=(AppDownloadTask)item.getDataObject();
			if(item.getType()==SectionListItem.ITEM){
				// Section headers are TextViews, so only a recycled LinearLayout is treated as an
				// app row with a Holder tag; anything else is inflated fresh.
				if (convertView != null && convertView instanceof LinearLayout) {
					holder = (Holder) convertView.getTag();	                
				} else {			
					convertView = View.inflate(AppDownloadCenterActivity.this,R.layout.item_app_list, null);
					holder = new Holder();		
					holder.tv_app_name=(TextView)convertView.findViewById(R.id.tv_app_name);
					holder.iv_app_image=(ImageView)convertView.findViewById(R.id.iv_app_image);
					holder.tv_summary=(TextView)convertView.findViewById(R.id.tv_summary);
					holder.btn_cancel=(Button)convertView.findViewById(R.id.btn_cancel);
					holder.btn_download=(Button)convertView.findViewById(R.id.btn_download);
					holder.btn_install=(Button)convertView.findViewById(R.id.btn_install);
					holder.btn_launch=(Button)convertView.findViewById(R.id.btn_launch);
					holder.tv_progress=(TextView)convertView.findViewById(R.id.tv_progress);
					
					holder.btn_download.setOnClickListener(AppDownloadCenterActivity.this);
					holder.btn_install.setOnClickListener(AppDownloadCenterActivity.this);
					holder.btn_launch.setOnClickListener(AppDownloadCenterActivity.this);
					holder.btn_cancel.setOnClickListener(AppDownloadCenterActivity.this);
					
					holder.type=SectionListItem.ITEM;
					
					convertView.setTag(holder);
				}
				
				// Tags are reset on every bind because a recycled row may now stand for another
				// position or package.
				holder.btn_download.setTag(position);
				
				holder.btn_install.setTag(position);
				
				holder.btn_launch.setTag(task.packageName);
				
				holder.btn_cancel.setTag(position);
				
				holder.tv_summary.setText(task.totalSize+"MB|"+task.mDownloadCount+"次下载");
				
				holder.tv_app_name.setText(task.appName);
				
				if(task.appImageUrl==null||"".equals(task.appImageUrl)){
					holder.iv_app_image.setBackgroundResource(R.drawable.ic_launcher);
				} else {
					Picasso.with(AppDownloadCenterActivity.this)
					.load(task.appImageUrl)
					.placeholder(R.drawable.ic_default_image)
				    .error(R.drawable.ic_default_image)
					.into(holder.iv_app_image);
				}			
				
				// Each status shows exactly one of the download, cancel, install and launch
				// buttons, and either the size summary or a progress text.
				if(task.status==AppDownloadTask.STATUS_PRE_DOWNLOAD){
					holder.btn_download.setVisibility(View.VISIBLE);
					holder.btn_cancel.setVisibility(View.GONE);
					holder.btn_install.setVisibility(View.GONE);
					holder.btn_launch.setVisibility(View.GONE);
					holder.tv_summary.setVisibility(View.VISIBLE);
					holder.tv_progress.setVisibility(View.GONE);
				} else if(task.status==AppDownloadTask.STATUS_WAITING_DOWNLOAD){
					holder.btn_download.setVisibility(View.GONE);					
					holder.btn_cancel.setVisibility(View.VISIBLE);
					holder.btn_install.setVisibility(View.GONE);
					holder.btn_launch.setVisibility(View.GONE);
					holder.tv_progress.setVisibility(View.VISIBLE);
					holder.tv_summary.setVisibility(View.GONE);
					holder.tv_progress.setVisibility(View.VISIBLE);
					holder.tv_progress.setText("等待任务开始...");
				} else if(task.status==AppDownloadTask.STATUS_DOWNLOADING){
					holder.btn_download.setVisibility(View.GONE);	
					holder.btn_cancel.setVisibility(View.VISIBLE);
					holder.btn_install.setVisibility(View.GONE);
					holder.btn_launch.setVisibility(View.GONE);
					holder.tv_summary.setVisibility(View.GONE);
					holder.tv_progress.setVisibility(View.VISIBLE);
					holder.tv_progress.setText("下载中...");
				} else if(task.status==AppDownloadTask.STATUS_DOWNLOADED_SUCCESS){
					holder.btn_download.setVisibility(View.GONE);
					holder.btn_cancel.setVisibility(View.GONE);
					holder.btn_install.setVisibility(View.VISIBLE);
					holder.btn_launch.setVisibility(View.GONE);
					holder.tv_summary.setVisibility(View.VISIBLE);
					holder.tv_progress.setVisibility(View.GONE);
				} else if(task.status==AppDownloadTask.STATUS_DOWNLOADED_FAILED){
					holder.btn_download.setVisibility(View.VISIBLE);	
					holder.btn_cancel.setVisibility(View.GONE);
					holder.btn_install.setVisibility(View.GONE);
					holder.btn_launch.setVisibility(View.GONE);
					holder.tv_summary.setVisibility(View.GONE);
					holder.tv_progress.setVisibility(View.VISIBLE);
					holder.tv_progress.setText("下载失败");
				} else if(task.status==AppDownloadTask.STATUS_OPEN){
					holder.btn_download.setVisibility(View.GONE);
					holder.btn_cancel.setVisibility(View.GONE);
					holder.btn_install.setVisibility(View.GONE);
					holder.btn_launch.setVisibility(View.VISIBLE);
					holder.tv_summary.setVisibility(View.VISIBLE);
					holder.tv_progress.setVisibility(View.GONE);
				} else if(task.status==AppDownloadTask.STATUS_UPDATE){		
					holder.btn_download.setVisibility(View.VISIBLE);
					holder.btn_download.setText("更新");
					holder.btn_download.setTextColor(getResources().getColor(R.color.update_text_color));
					holder.btn_download.setBackgroundResource(R.drawable.btn_refresh);
					holder.btn_cancel.setVisibility(View.GONE);
					holder.btn_install.setVisibility(View.GONE);
					holder.btn_launch.setVisibility(View.GONE);
					holder.tv_summary.setVisibility(View.VISIBLE);
					holder.tv_progress.setVisibility(View.GONE);
				} else if(task.status==AppDownloadTask.STATUS_CANCELLING){
					holder.btn_download.setVisibility(View.GONE);	
					holder.btn_cancel.setVisibility(View.VISIBLE);
					holder.btn_install.setVisibility(View.GONE);
					holder.btn_launch.setVisibility(View.GONE);
					holder.tv_summary.setVisibility(View.GONE);
					holder.tv_progress.setVisibility(View.VISIBLE);
					holder.tv_progress.setText("正在取消任务...");
				}
			} else {
				 // Headers reuse their own prebuilt view and ignore convertView.
				 convertView=item.getSectionView();
			}
			
				return convertView;
		}
		
		/**
		 * Appends to the shared list and redraws; unlike the loaders, it does not re-sort the rows
		 * into sections.
		 */
		public void add(List<SectionListItem> addRecords){
			for (SectionListItem hm : addRecords) {
				mDownLoadTaskManager.dlTasks.add(hm);				
			}
			notifyDataSetChanged();
			
		}

		/**
		 * Caches the row's child views so that binding a row skips findViewById.
		 */
		class Holder {
	        public TextView tv_app_name;
	        public ImageView iv_app_image;
	        public Button btn_download;
	        public Button btn_launch;
	        public Button btn_install;
	        public TextView tv_summary;
	        public TextView tv_progress;
	        public Button btn_cancel;
	        public int type;
	    }
    	
    }


}
