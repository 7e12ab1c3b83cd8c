/*
 * Holds the state of one app download as public mutable fields: catalogue details, a status code
 * from the STATUS_ constants, progress counters and the target file. The download directory is
 * fixed at construction from ContactContants.DOWNLOAD_PATH and is read back as a path string
 * through getDownloadDir().
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;

import java.io.File;

public class AppDownloadTask {
	
	public static final int STATUS_PRE_DOWNLOAD=0,
			STATUS_DOWNLOADING=1,
			STATUS_DOWNLOADED_SUCCESS=2,
			STATUS_DOWNLOADED_FAILED=3,
			STATUS_OPEN=4,
			STATUS_UPDATE=5,
			STATUS_WAITING_DOWNLOAD=6,
			STATUS_CANCELLING=7;
	
	public int mAppId;
	public String appName;
	public String packageName;
	public String appSummary;
	public String appImageUrl;
    public String versionName;
    public int versionCode;
    public String downLoadUrl;
    public String totalSize;
    public int mDownloadCount;
    /**
     * New tasks start as STATUS_PRE_DOWNLOAD, with auto-install and notification turned on.
     */
    public int status=STATUS_PRE_DOWNLOAD;
    public boolean isAutoInstall=true;
    public boolean isNotify=true;
    
    public long downloadedSize;
    public int downloadedPecentage;
    
    public File downloadFile;
    private File mDownloadDir=new File(ContactContants.DOWNLOAD_PATH);
    public String getDownloadDir() {
    	return mDownloadDir.getPath() ;
    }

}
