/*
 * Sets up process-wide services when the application process starts and holds static state that
 * screens share. attachBaseContext runs first and lets the plugin helper load plugins. onCreate
 * then builds the Volley queue, opens ContactConfig's preferences, handles crash logs, initialises
 * the IM account manager, fills the emoji list, configures the image loader and starts the UE
 * probe and crash reporting. The static queue, mail Session, emoji list and Selector maps live for
 * the whole process, so anything reading them assumes onCreate has already run.
 */
package com.cmcc.jx.ict.ganzhoushizhi;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import cmcc.ueprob.agent.UEProbAgent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.Company;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.Department;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.im.bean.Emoji;
import com.selrilin.sdk.manager.CMIMHelper;
import com.morgoo.droidplugin.PluginHelper;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.Session;

import org.json.JSONObject;

public class ContactApplication extends Application {

    /**
     * Created once in onCreate and bound to the application context; before that getRequestQueue
     * returns null.
     */
    private static RequestQueue mRequestQueue;
    /**
     * Never created here: it stays null until some caller passes one to setSession, and is then
     * shared process-wide.
     */
    private static Session session;
    /**
     * Filled once by initEmojis during onCreate; setEmojis swaps the reference, so lists already
     * handed out by getEmojis keep their old contents.
     */
    private static List<Emoji> mEmojis = new ArrayList<Emoji>();


    @Override
    public void onCreate() {
        super.onCreate();
        // 如果是宿主应用进行了插件的安装，则通知启动插件
        PluginHelper.getInstance().applicationOnCreate(getBaseContext());

        mRequestQueue = Volley.newRequestQueue(this);

        // 初始化参数
        ContactConfig.init(this.getApplicationContext());

        // 初始化崩溃收集
        ContactCrashHandler.uploadCrashLog();  //上传本地已有log到服务器
        ContactCrashHandler.collectCrashInfo(this); //收集本次崩长log

        // 初始化IM账号管理
        CMIMHelper.getCmAccountManager().init(this.getApplicationContext(), getString(R.string.im_app_key));

        // 初始化表情
        initEmojis();

        // Defaults for every display call that passes no options of its own. A missing URI or a
        // failed load both show the attachment icon, and images are decoded with an integer sample
        // size and EXIF rotation applied. RGB_565 stores two bytes per pixel instead of four for
        // ARGB_8888, halving the memory per bitmap.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.mail_picture_attachfile_icon)
                .showImageOnFail(R.drawable.mail_picture_attachfile_icon)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // LIFO serves the newest request first, so images just scrolled into view load before
        // older queued ones. Disk files go under ContactContants.CACHE_PATH with no size limit and
        // MD5-hashed names. The weak memory cache lets the garbage collector reclaim bitmaps, and
        // only one decoded size per URI is kept in memory. Four worker threads run at maximum
        // priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.MAX_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(defaultOptions)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .diskCache(new UnlimitedDiscCache(new File(ContactContants.CACHE_PATH)))
                .memoryCache(new WeakMemoryCache())
                .threadPoolSize(4)
                .build();

        // Must run before any ImageLoader display call; doing it in onCreate guarantees that,
        // because the application is created before any activity.
        ImageLoader.getInstance().init(config);

        // 初始化UEProb
        initProb();

        // 初始化腾讯Bugly异常统计
        CrashReport.initCrashReport(this, "BUGLY_APP_ID_PLACEHOLDER", false);
    }

    /**
     * Runs before onCreate, so the plugin helper receives the base context before the application
     * itself attaches it and before any other initialisation.
     */
    @Override
    protected void attachBaseContext(Context base) {
        // 如果宿主应用进行了插件安装，则通知attachBaseContext进行插件的加载
        PluginHelper.getInstance().applicationAttachBaseContext(base);
        super.attachBaseContext(base);
    }

    /**
     * Every call empties the Volley cache before returning the queue, so requests the caller then
     * adds are not answered from earlier cached responses; returns null if onCreate has not run.
     */
    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            mRequestQueue.getCache().clear();
        }

        return mRequestQueue;
    }

    public static Session getSession() {
        return session;
    }

    public static void setSession(Session session) {
        ContactApplication.session = session;
    }

    /**
     * Builds the fixed table of 39 emojis, pairing each drawable with a text code from [#1] to
     * [#39]. The list is never cleared here, so a second call would append a duplicate set; only
     * onCreate calls it.
     */
    private static void initEmojis() {
        /**[#1]**/
        Emoji emoji001 = new Emoji(R.drawable.emoji_1f60a, "[#1]");
        /**[#2]**/
        Emoji emoji002 = new Emoji(R.drawable.emoji_1f60c, "[#2]");
        /**[#3]**/
        Emoji emoji003 = new Emoji(R.drawable.emoji_1f60d, "[#3]");
        /**[#4]**/
        Emoji emoji004 = new Emoji(R.drawable.emoji_1f61a, "[#4]");
        /**[#5]**/
        Emoji emoji005 = new Emoji(R.drawable.emoji_1f61c, "[#5]");
        /**[#6]**/
        Emoji emoji006 = new Emoji(R.drawable.emoji_1f61d, "[#6]");
        /**[#7]**/
        Emoji emoji007 = new Emoji(R.drawable.emoji_1f61e, "[#7]");
        /**[#8]**/
        Emoji emoji008 = new Emoji(R.drawable.emoji_1f62a, "[#8]");
        /**[#9]**/
        Emoji emoji009 = new Emoji(R.drawable.emoji_1f62d, "[#9]");
        /**[#10]**/
        Emoji emoji010 = new Emoji(R.drawable.emoji_1f601, "[#10]");
        /**[#11]**/
        Emoji emoji011 = new Emoji(R.drawable.emoji_1f602, "[#11]");
        /**[#12]**/
        Emoji emoji012 = new Emoji(R.drawable.emoji_1f603, "[#12]");
        /**[#13]**/
        Emoji emoji013 = new Emoji(R.drawable.emoji_1f604, "[#13]");
        /**[#14]**/
        Emoji emoji014 = new Emoji(R.drawable.emoji_1f609, "[#14]");
        /**[#15]**/
        Emoji emoji015 = new Emoji(R.drawable.emoji_1f612, "[#15]");
        /**[#16]**/
        Emoji emoji016 = new Emoji(R.drawable.emoji_1f613, "[#16]");
        /**[#17]**/
        Emoji emoji017 = new Emoji(R.drawable.emoji_1f614, "[#17]");
        /**[#18]**/
        Emoji emoji018 = new Emoji(R.drawable.emoji_1f616, "[#18]");
        /**[#19]**/
        Emoji emoji019 = new Emoji(R.drawable.emoji_1f618, "[#19]");
        /**[#20]**/
        Emoji emoji020 = new Emoji(R.drawable.emoji_1f620, "[#20]");
        /**[#21]**/
        Emoji emoji021 = new Emoji(R.drawable.emoji_1f621, "[#21]");
        /**[#22]**/
        Emoji emoji022 = new Emoji(R.drawable.emoji_1f622, "[#22]");
        /**[#23]**/
        Emoji emoji023 = new Emoji(R.drawable.emoji_1f623, "[#23]");
        /**[#24]**/
        Emoji emoji024 = new Emoji(R.drawable.emoji_1f625, "[#24]");
        /**[#25]**/
        Emoji emoji025 = new Emoji(R.drawable.emoji_1f628, "[#25]");
        /**[#26]**/
        Emoji emoji026 = new Emoji(R.drawable.emoji_1f630, "[#26]");
        /**[#27]**/
        Emoji emoji027 = new Emoji(R.drawable.emoji_1f631, "[#27]");
        /**[#28]**/
        Emoji emoji028 = new Emoji(R.drawable.emoji_1f632, "[#28]");
        /**[#29]**/
        Emoji emoji029 = new Emoji(R.drawable.emoji_1f633, "[#29]");
        /**[#30]**/
        Emoji emoji030 = new Emoji(R.drawable.emoji_1f637, "[#30]");
        /**[#31]**/
        Emoji emoji031 = new Emoji(R.drawable.emoji_263a, "[#31]");
        /**[#32]**/
        Emoji emoji032 = new Emoji(R.drawable.emoji_1f47f, "[#32]");
        /**[#33]**/
        Emoji emoji033 = new Emoji(R.drawable.emoji_1f47d, "[#33]");
        /**[#34]**/
        Emoji emoji034 = new Emoji(R.drawable.emoji_1f49a, "[#34]");
        /**[#35]**/
        Emoji emoji035 = new Emoji(R.drawable.emoji_1f49b, "[#35]");
        /**[#36]**/
        Emoji emoji036 = new Emoji(R.drawable.emoji_1f49c, "[#36]");
        /**[#37]**/
        Emoji emoji037 = new Emoji(R.drawable.emoji_1f497, "[#37]");
        /**[#38]**/
        Emoji emoji038 = new Emoji(R.drawable.emoji_1f499, "[#38]");
        /**[#39]**/
        Emoji emoji039 = new Emoji(R.drawable.emoji_2764, "[#39]");

        // Insertion order fixes list positions: index i holds code [#(i+1)], for example index 0
        // is [#1] and index 38 is [#39].
        mEmojis.add(emoji001);
        mEmojis.add(emoji002);
        mEmojis.add(emoji003);
        mEmojis.add(emoji004);
        mEmojis.add(emoji005);
        mEmojis.add(emoji006);
        mEmojis.add(emoji007);
        mEmojis.add(emoji008);
        mEmojis.add(emoji009);
        mEmojis.add(emoji010);
        mEmojis.add(emoji011);
        mEmojis.add(emoji012);
        mEmojis.add(emoji013);
        mEmojis.add(emoji014);
        mEmojis.add(emoji015);
        mEmojis.add(emoji016);
        mEmojis.add(emoji017);
        mEmojis.add(emoji018);
        mEmojis.add(emoji019);
        mEmojis.add(emoji020);
        mEmojis.add(emoji021);
        mEmojis.add(emoji022);
        mEmojis.add(emoji023);
        mEmojis.add(emoji024);
        mEmojis.add(emoji025);
        mEmojis.add(emoji026);
        mEmojis.add(emoji027);
        mEmojis.add(emoji028);
        mEmojis.add(emoji029);
        mEmojis.add(emoji030);
        mEmojis.add(emoji031);
        mEmojis.add(emoji032);
        mEmojis.add(emoji033);
        mEmojis.add(emoji034);
        mEmojis.add(emoji035);
        mEmojis.add(emoji036);
        mEmojis.add(emoji037);
        mEmojis.add(emoji038);
        mEmojis.add(emoji039);
    }

    /**
     * Returns the live list rather than a copy, so changes made by one caller are seen by every
     * other caller.
     */
    public static List<Emoji> getEmojis() {
        return mEmojis;
    }

    public static void setEmojis(List<Emoji> mEmojis) {
        ContactApplication.mEmojis = mEmojis;
    }

    /**
     * Three independent static selection sets, the outer one plus TO and CC, each holding chosen
     * companies, departments and employees keyed by string. Because they are HashMaps, putting an
     * entry under an existing key replaces it, so an item is selected at most once per set.
     */
    public static class Selector {
        public static HashMap<String, Company> mSelectedCompanys = new HashMap<>();
        public static HashMap<String, Department> mSelectedDepartments = new HashMap<>();
        public static HashMap<String, SimpleEmployee> mSelectedEmployees = new HashMap<>();

        /**
         * Empties only the outer maps; the TO and CC sets keep their entries and need their own
         * clear calls.
         */
        public static void clear() {
            mSelectedCompanys.clear();
            mSelectedDepartments.clear();
            mSelectedEmployees.clear();
        }

        /**
         * Separate from the outer maps and from CC, so the same entry may be selected in TO and CC
         * at once.
         */
        public static class TO {
            public static HashMap<String, Company> mSelectedCompanys = new HashMap<>();
            public static HashMap<String, Department> mSelectedDepartments = new HashMap<>();
            public static HashMap<String, SimpleEmployee> mSelectedEmployees = new HashMap<>();

            public static void clear() {
                mSelectedCompanys.clear();
                mSelectedDepartments.clear();
                mSelectedEmployees.clear();
            }
        }

        /**
         * Mirrors TO with its own maps; clearing one never touches the other.
         */
        public static class CC {
            public static HashMap<String, Company> mSelectedCompanys = new HashMap<>();
            public static HashMap<String, Department> mSelectedDepartments = new HashMap<>();
            public static HashMap<String, SimpleEmployee> mSelectedEmployees = new HashMap<>();

            public static void clear() {
                mSelectedCompanys.clear();
                mSelectedDepartments.clear();
                mSelectedEmployees.clear();
            }
        }
    }

    /**
     * 初始化UEProb。
     */
    private void initProb() {

        // Builds the probe configuration as JSON and hands it to UEProbAgent. Any exception is
        // printed and swallowed, so application start-up continues with the probe unconfigured.
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("service_api", "http://trace.probe.example:8080/TRACEProbeService/accept");
            // Putting a null value into an org.json JSONObject removes the key, so proxy_addr is
            // absent from the configuration rather than set to null.
            jobj.put("proxy_addr", null);
            jobj.put("upload_policy", 29);
            jobj.put("batch_policy", 11);
            UEProbAgent.InitialConfig(jobj);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
