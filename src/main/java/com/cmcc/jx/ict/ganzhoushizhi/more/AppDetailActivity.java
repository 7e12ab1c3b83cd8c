/*
 * Shows one app's server-side details and lets the user download, cancel, install or open it,
 * driven by a shared download task. onCreate takes the task from DownLoadTaskManager's dlTasks at
 * the position passed in the intent. It registers this activity as a download listener (removed in
 * onDestroy), sets the buttons from the task's status and requests the app details. The reply
 * fills the string fields that refreshViews copies into the views. Clicks hand the task to the
 * manager, and the manager's callbacks, filtered by package name, switch the screen between the
 * download button, the progress frame and the install button.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.HttpThreadRequest;
import com.cmcc.jx.ict.ganzhoushizhi.util.IsLoadAsyncTaskOverListener;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppDetailActivity extends BaseActivity implements View.OnClickListener, DownLoadTaskManager.DownloadListener {

    /**
     * The task's status sets the initial buttons, its packageName filters every download callback,
     * and its mAppId keys the detail request.
     */
    private AppDownloadTask mAppTask;
    private DownLoadTaskManager mDownLoadTaskManager;

    private TextView tv_app_name, tv_app_category, tv_app_version, tv_app_size, tv_app_download_count, tv_app_update_time, tv_app_desc;
    private ImageView iv_app_img, iv_app_desc_image;
    private Button btn_download,btn_open,btn_install;
    private ProgressBar progress_bar;
    private TextView tv_cancel;
    private FrameLayout mFlProgress;
    /**
     * imageURL stays null unless the reply holds at least one app_ad entry.
     */
    private String softPicURL = "",imageURL;

    private String app_id = "", app_name = "", file_url = "", app_size = "", download_num = "", kind_name = "", star = "", ext_a = "", ext_b = "", package_name = "",
            version_code = "", update_date = "", content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        mDownLoadTaskManager = DownLoadTaskManager.getInstance(this);
        // The listener added here is removed in onDestroy, so callbacks stop reaching this
        // screen's views once it is gone.
        mDownLoadTaskManager.addDownloadListener(this);
        // The "position" extra must be a valid index into dlTasks, and that entry's data object
        // must be an AppDownloadTask. Otherwise the lookup or the cast throws before any view is
        // built.
        int pos = getIntent().getExtras().getInt("position");
        SectionListItem item = mDownLoadTaskManager.dlTasks.get(pos);
        mAppTask = (AppDownloadTask) item.getDataObject();

        initViews();
        doGetAppDetail();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDownLoadTaskManager.removeDownloadListener(this);
    }

    private void initViews() {
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        iv_app_img = (ImageView) findViewById(R.id.iv_app_img);
        tv_app_name = (TextView) findViewById(R.id.tv_app_name);
        tv_app_category = (TextView) findViewById(R.id.tv_app_category);
        tv_app_version = (TextView) findViewById(R.id.tv_app_version);
        tv_app_size = (TextView) findViewById(R.id.tv_app_size);
        tv_app_download_count = (TextView) findViewById(R.id.tv_app_download_count);
        tv_app_update_time = (TextView) findViewById(R.id.tv_app_update_time);
        tv_app_desc = (TextView) findViewById(R.id.tv_app_desc);
        iv_app_desc_image = (ImageView) findViewById(R.id.iv_app_desc_image);

        btn_download = (Button) findViewById(R.id.btn_download);
        btn_download.setOnClickListener(this);
        btn_open = (Button) findViewById(R.id.btn_open);
        btn_open.setOnClickListener(this);
        btn_install = (Button) findViewById(R.id.btn_install);
        btn_install.setOnClickListener(this);
        progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        mFlProgress = (FrameLayout) findViewById(R.id.fl_progress);
        mFlProgress.setOnClickListener(this);
        
        // 按任务状态切换按钮：已安装、已下载、下载中、正在取消
        if (mAppTask.status == AppDownloadTask.STATUS_OPEN) {
            // Each branch hides the download button and reveals one alternative. A status that
            // matches none of the four keeps the layout's default visibilities.
            btn_download.setVisibility(View.GONE);
            btn_open.setVisibility(View.VISIBLE);
        } else if (mAppTask.status == AppDownloadTask.STATUS_DOWNLOADED_SUCCESS) {
            btn_download.setVisibility(View.GONE);
            btn_install.setVisibility(View.VISIBLE);
        } else if (mAppTask.status == AppDownloadTask.STATUS_DOWNLOADING) {
            btn_download.setVisibility(View.GONE);
            mFlProgress.setVisibility(View.VISIBLE);
        } else if (mAppTask.status == AppDownloadTask.STATUS_CANCELLING) {
            btn_download.setVisibility(View.GONE);
            mFlProgress.setVisibility(View.VISIBLE);
            tv_cancel.setText("正在取消任务...");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // The caller receives result code 2 when the user leaves through the back button.
                setResult(2);
                finish();
                break;
            case R.id.btn_download:
                // The view switches to the progress frame right away instead of waiting for a
                // callback. Later progress, success or failure callbacks then update or undo that
                // switch.
                mDownLoadTaskManager.addDownloadTask(mAppTask);
                btn_download.setVisibility(View.GONE);
                mFlProgress.setVisibility(View.VISIBLE);
                tv_cancel.setText("取消");
                break;
            case R.id.btn_open:
            	// openApp returns true only when a launcher activity in the task's package was
            	// found and started.
            	boolean canopen = openApp(mAppTask.packageName, this);
            	if(!canopen){
            		Toast.makeText(this, "无法打开该应用！", Toast.LENGTH_SHORT).show();
            	}
                break;
            case R.id.btn_install:
            	// 获得PackageManager对象
            	PackageManager pm = getPackageManager();
            	// pInfo stays null when the archive cannot be parsed or the call throws. In that
            	// case the download is queued again rather than handing a bad file to the
            	// installer.
            	PackageInfo pInfo = null;
            	try {
					// 得到该apk文件的信息
					pInfo = pm.getPackageArchiveInfo(mAppTask.downloadFile.getPath(), 0);
				} catch (Exception e) {
				}
            	if(pInfo == null){
                    Toast.makeText(this, "亲，本地安装包有错误，开始重新下载安装包哟", Toast.LENGTH_SHORT).show();
                    mDownLoadTaskManager.addDownloadTask(mAppTask);
            	}else{
                    //开启意图安装下载的安装包
                    Uri uri = Uri.fromFile(mAppTask.downloadFile);  
                    // ACTION_VIEW on the file Uri with the package-archive MIME type passes the
                    // downloaded file to the system installer.
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);  
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    startActivity(installIntent);
            	}
                break;
            case R.id.fl_progress:
                // This handler changes no views itself. The progress frame stays visible until
                // onCanceled or onFailure below resets it.
                mDownLoadTaskManager.removeTask(mAppTask.packageName);
                break;
            default:
                break;
        }
    }

    /**
     * Lists every activity that answers MAIN with CATEGORY_LAUNCHER and starts the first one whose
     * package name matches. It returns false without starting anything when no launcher entry
     * belongs to that package, for example when the app is not installed.
     */
    public boolean openApp(String packageName, Context context) {
        boolean haveinstalled = false;
        PackageManager manager = context.getPackageManager();
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = manager.queryIntentActivities(resolveIntent, 0);
        for (ResolveInfo ri : list) {
            if (ri.activityInfo.packageName.equals(packageName)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                intent.setComponent(cn);
                // FLAG_ACTIVITY_NEW_TASK lets the start work from any Context, not only an
                // Activity. Together with RESET_TASK_IF_NEEDED, this mirrors a launcher start of
                // the target app.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(intent);
                haveinstalled = true;
                break;
            }
        }
        return haveinstalled;
    }

    private void doGetAppDetail() {
        String param = "appId=" + mAppTask.mAppId;
        HttpThreadRequest httpThreadRequest = new HttpThreadRequest(this, param, "app/query.action");
        httpThreadRequest.showDialog();
        httpThreadRequest.runOneWithStringParams();
        httpThreadRequest.setLoadDataComplete(new IsLoadAsyncTaskOverListener() {

            @Override
            public void loadComplete(String strRet, String resultCode) {
                try {
                    if (!"".equals(strRet)) {
                        // Unlike the category list, this reply is a single JSON object. The app
                        // object is read before resultCode, so a reply without "app" falls into
                        // the catch and shows the generic toast even when resultCode is "00".
                        JSONObject jo = new JSONObject(strRet);
                        JSONObject details = jo.getJSONObject("app");
                        String retCode = jo.getString("resultCode");
                        if ("00".equals(retCode)) {
                        	//app_ad，数组，多张图片
                        	JSONArray urls = details.getJSONArray("app_ad");
                        	// Only the first ad image is shown, even if more are listed.
                        	if(urls.length()>0){
                        		imageURL = "http://203.0.113.10:8080/ictCloud/uploads/"+urls.getJSONObject(0).getString("file_url");
                        	}
                        	// The server returns relative paths, which are prefixed with the
                        	// uploads base to form full URLs.
                        	softPicURL = "http://203.0.113.10:8080/ictCloud/uploads/"+details.getString("icon");
                        	file_url = "http://203.0.113.10:8080/ictCloud/uploads/"+details.getString("file_url");
                        	app_size = details.getString("app_size");
                        	app_name = details.getString("name");
                        	download_num = details.getString("download_num");
                        	kind_name = details.getString("kind_name");
                        	star = details.getString("star");
                        	ext_a = details.getString("ext_a");
                        	ext_b = details.getString("ext_b");
                        	package_name = details.getString("package_name");
                        	version_code = details.getString("version_code");
                        	update_date = details.getString("update_date");
                        	content = details.getString("content");
                        	refreshViews();
                        } else {
                            Toast.makeText(AppDetailActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(AppDetailActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AppDetailActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void refreshViews() {
        tv_app_name.setText(app_name);
        tv_app_category.setText(kind_name);
        tv_app_version.setText(version_code);
        // app_size is shown as given with an MB suffix and a separator, and download_num is
        // followed by a download-count label.
        tv_app_size.setText(app_size + "MB | ");
        tv_app_download_count.setText(download_num + "次下载");
        tv_app_update_time.setText(update_date);
        tv_app_desc.setText(content);
        if (softPicURL != null) {
        	Picasso.with(this).load(softPicURL)
        	                  .placeholder(R.drawable.ic_default_image)
        	                  .error(R.drawable.ic_default_image).into(iv_app_img);
        }
        // When the reply had no ad images, imageURL is still null and the description image keeps
        // its layout default.
        if (imageURL != null) {
        	Picasso.with(this).load(imageURL)
        	                  .placeholder(R.drawable.ic_default_image)
        	                  .error(R.drawable.ic_default_image).into(iv_app_desc_image);
        }
    }

    /**
     * Each callback names its task by package, and events for any other package are ignored. View
     * changes are posted with runOnUiThread so they always run on the main thread, whichever
     * thread reports.
     */
    @Override
    public void onSuccess(String packageName) {
        if (mAppTask.packageName.equals(packageName)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progress_bar.setProgress(0);
                    mFlProgress.setVisibility(View.GONE);
                    btn_install.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onProgress(String packageName, final int progress, long downloadedSize) {
        if (mAppTask.packageName.equals(packageName)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // progress is passed to the bar unchanged, so it is read against the bar's own
                    // maximum.
                    progress_bar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onFailure(String packageName, String errorMessage) {
        // On failure, the progress is cleared and the download button comes back so the user can
        // retry.
        if (mAppTask.packageName.equals(packageName)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(AppDetailActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    progress_bar.setProgress(0);
                    mFlProgress.setVisibility(View.GONE);
                    btn_download.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onCanceling(String packageName) {
        if (mAppTask.packageName.equals(packageName)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Only the label changes here; the progress frame stays visible until
                    // onCanceled.
                    tv_cancel.setText("正在取消任务...");
                }
            });
        }
    }
    
    @Override
    public void onCanceled(String packageName) {
        // On cancel, the screen returns to the state before download: progress cleared, frame
        // hidden, download button shown.
        if (mAppTask.packageName.equals(packageName)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    progress_bar.setProgress(0);
                    mFlProgress.setVisibility(View.GONE);
                    btn_download.setVisibility(View.VISIBLE);
                }
            });
        }
    }

}
