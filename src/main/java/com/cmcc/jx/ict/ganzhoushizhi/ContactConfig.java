/*
 * Keeps the app's persistent settings in one private SharedPreferences file and exposes them as
 * static typed getters and setters, grouped by topic in nested classes. Every group reads and
 * writes the same mPreferences, so init must run before any other call, which
 * ContactApplication.onCreate does; until then each accessor throws a NullPointerException.
 * Getters fall back to a fixed default when a key was never written, setters commit at once, and
 * clear wipes all groups together.
 */
package com.cmcc.jx.ict.ganzhoushizhi;

import android.content.Context;
import android.content.SharedPreferences;

public class ContactConfig {

    /**
     * Also the preferences file name; changing it starts an empty file and leaves earlier values
     * unread.
     */
    private static String TAG = "Config";
    /**
     * Null until init; shared by every nested class.
     */
    private static SharedPreferences mPreferences;

    /**
     * 用户信息
     */
    private static final String KEY_NAME = "name";//用户名称
    /**
     * These strings are the keys inside the stored file, spelling and spaces included. Renaming
     * any of them makes values already saved under the old name unreadable, and the getters then
     * return their defaults.
     */
    private static final String KEY_MOBILE = "mobile";//用户号码
    private static final String KEY_PASSWORD = "password"; //短信模块的密码
    private static final String KEY_EMAIL = "email"; // 邮件地址
    private static final String KEY_EMAIL_PASSWORD = "email_password"; // 邮箱密码
    private static final String KEY_LEADER = "leader"; // 是否是群组的管理员
    private static final String KEY_TOKEN = "ltpaToken"; // emis系统的token
    private static final String KEY_DEFAULT_COMPANYID = "company_id";
    //配置信息
    private static final String KEY_CONTAIN_CMCC = "cmcc"; // 通讯录联系人是否包含中国移动
    private static final String KEY_DATASYNC_ENABLE = "datasync"; // 是否开启了数据同步
    //窗口坐标
    private static final String KEY_X = "x";
    private static final String KEY_Y = "y";
    //销售管理员
    private static final String KEY_SALESMANAGER = "salsemanager";  // 销售经理列表
    private static final String KEY_SPECIAL = "special"; // 是否是特许的用户
    //邮件UID和数量
    private static final String KEY_LATEST_UID = "latest_counts";
    private static final String KEY_RECENTLY_UID = "recently_pos";
    private static final String KEY_LIMIT_SIZE = "limit size";
    // 发送短信优先级
    private static final String KEY_PRIORITY = "priority";
    // 公告更新信息
    private static final String KEY_READ = "news read";
    private static final String KEY_GUIDE = "guide";
    // 来电显示开关、样式及号码显示
    private static final String KEY_CALLER_DISPLAY_ENABLE = "caller_display_enable";
    private static final String KEY_STYLE = "style";
    private static final String KEY_ISSHOWMOBILE = "isShowMobile";
    private static final String KEY_SHORTSHOW = "shortshow"; //显示短号
    private static final String KEY_MOBILESHOW = "moblieshow"; //显示手机号
    private static final String KEY_LOGON_ENABLE = "logonenable"; // 是否提示登陆
    private static final String KEY_LOGON = "logon"; // 是否显示登录
    private static final String KEY_EMIS_LOGIN = "emis_login"; // 是否emis登录

    /**
     * 初始化参数
     */
    public static void init(Context mContext) {
        // MODE_PRIVATE keeps the file readable only by this app; calling init again just replaces
        // the reference with the same file's preferences.
        mPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * 清空
     */
    public static void clear() {
        // Removes every key of every group at once, so afterwards getters report their defaults,
        // for example isLogonEnabled true and getEmisToken null.
        mPreferences.edit().clear().commit();
    }


    /**
     * 用户信息
     */
    public static class User {
        /**
         * 姓名
         */
        public static void setName(String name) {
            // As in every setter here, commit writes to disk synchronously on the calling thread,
            // and its boolean result is not checked.
            mPreferences.edit().putString(KEY_NAME, name).commit();
        }

        public static String getName() {
            // Name, mobile, password, email and email password getters all default to an empty
            // string.
            return mPreferences.getString(KEY_NAME, "");
        }

        /**
         * 手机号
         */
        public static void setMobile(String mobile) {
            mPreferences.edit().putString(KEY_MOBILE, mobile).commit();
        }

        public static String getMobile() {
            return mPreferences.getString(KEY_MOBILE, "");
        }

        /**
         * 密码
         */
        public static void setPassword(String password) {
            mPreferences.edit().putString(KEY_PASSWORD, password).commit();
        }

        public static String getPassword() {
            return mPreferences.getString(KEY_PASSWORD, "");
        }

        /**
         * 邮箱地址
         */
        public static void setEmail(String email) {
            mPreferences.edit().putString(KEY_EMAIL, email).commit();
        }

        public static String getEmail() {
            return mPreferences.getString(KEY_EMAIL, "");
        }

        /**
         * 邮箱密码
         */
        public static void setEmailPassword(String password) {
            mPreferences.edit().putString(KEY_EMAIL_PASSWORD, password).commit();
        }

        public static String getEmailPassword() {
            return mPreferences.getString(KEY_EMAIL_PASSWORD, "");
        }

        /**
         * 设置成群组的管理员
         */
        public static void setLeader(boolean isLeader) {
            mPreferences.edit().putBoolean(KEY_LEADER, isLeader).commit();
        }

        public static boolean isLeader() {
            // Defaults to false, so a user is not treated as group leader until setLeader(true) is
            // stored.
            return mPreferences.getBoolean(KEY_LEADER, false);
        }

        /**
         * 设置emis系统的token（登陆认证）
         */
        public static void setEmisToken(String token) {
            mPreferences.edit().putString(KEY_TOKEN, token).commit();
        }

        public static String getEmisToken() {
            // Unlike the other string getters this one defaults to null, not an empty string, so
            // callers must check for null before using the token.
            return mPreferences.getString(KEY_TOKEN, null);
        }


        /**
         * 通讯录是否包含中国移动
         */
        public static void setContainCMCC(boolean isContained) {
            mPreferences.edit().putBoolean(KEY_CONTAIN_CMCC, isContained).commit();
        }

        public static boolean isContainCMCC() {
            // Defaults to false when never set.
            return mPreferences.getBoolean(KEY_CONTAIN_CMCC, false);
        }


    }

    /**
     * 提示登陆配置
     */
    public static class Auth {
        /**
         * 是否提示登陆
         */
        public static void setLogonEnable(boolean isLogonEnable) {
            mPreferences.edit().putBoolean(KEY_LOGON_ENABLE, isLogonEnable).commit();
        }

        public static boolean isLogonEnabled() {
            // Defaults to true, so the prompt is enabled until setLogonEnable(false) is stored.
            return mPreferences.getBoolean(KEY_LOGON_ENABLE, true);
        }

        /**
         * 是否显示登录
         */
        public static void setLogon(boolean isLogon) {
            mPreferences.edit().putBoolean(KEY_LOGON, isLogon).commit();
        }

        public static boolean isLogon() {
            // Also defaults to true until setLogon stores a value.
            return mPreferences.getBoolean(KEY_LOGON, true);
        }

        /**
         * 设置emis登录
         */
        public static void setEMISlogin(boolean islogin) {
            mPreferences.edit().putBoolean(KEY_EMIS_LOGIN, islogin).commit();
        }

        public static boolean isEmisLogin() {
            return mPreferences.getBoolean(KEY_EMIS_LOGIN, false);
        }

    }

    /**
     * 通讯录配置
     */
    public static class DataSync {
        /**
         * 是否开启数据同步
         */
        public static boolean isEnable() {
            // Sync counts as enabled until setEnable(false) is stored.
            return mPreferences.getBoolean(KEY_DATASYNC_ENABLE, true);
        }

        /**
         * 开启（关闭）数据同步
         */
        public static void setEnable(boolean isEnable) {
            mPreferences.edit().putBoolean(KEY_DATASYNC_ENABLE, isEnable).commit();
        }
    }

    /**
     * 来电显示配置
     */
    public static class CallerDisplay {
        /**
         * 是否开启来电显示
         */
        public static void setEnable(boolean isEnable) {
            mPreferences.edit().putBoolean(KEY_CALLER_DISPLAY_ENABLE, isEnable).commit();
        }

        public static boolean isEnable() {
            return mPreferences.getBoolean(KEY_CALLER_DISPLAY_ENABLE, true);
        }

        /**
         * 设置公司ID
         */
        public static void setDefaultCompanyID(String company_id) {
            // Although grouped under caller display, this writes the company key declared with the
            // user information; getDefaultCompanyID reads it back with an empty-string default.
            mPreferences.edit().putString(KEY_DEFAULT_COMPANYID, company_id).commit();
        }

        public static boolean IsShortShowEnable() {
            // Short number display defaults to on, whereas the mobile display flags below default
            // to off.
            return mPreferences.getBoolean(KEY_SHORTSHOW, true);
        }

        public static void setShortShowEnable(boolean isEnable) {
            mPreferences.edit().putBoolean(KEY_SHORTSHOW, isEnable).commit();
        }

        public static boolean IsMobileShowEnable() {
            // Reads KEY_MOBILESHOW, a different key from the one isShowMObile and setMobileShow
            // use, so the two mobile flags are stored and changed independently.
            return mPreferences.getBoolean(KEY_MOBILESHOW, false);
        }

        public static void setMobileShowEnable(boolean isEnable) {
            mPreferences.edit().putBoolean(KEY_MOBILESHOW, isEnable).commit();
        }

        /**
         * 来电显示样式
         */
        public static void setStyle(int style) {
            mPreferences.edit().putInt(KEY_STYLE, style).commit();
        }


        /**
         * 是否显示手机号
         */
        public static boolean isShowMObile() {
            return mPreferences.getBoolean(KEY_ISSHOWMOBILE, false);
        }

        public static void setMobileShow(boolean isShowing) {
            mPreferences.edit().putBoolean(KEY_ISSHOWMOBILE, isShowing).commit();
        }

        public static String getDefaultCompanyID() {
            return mPreferences.getString(KEY_DEFAULT_COMPANYID, "");
        }

        public static int getStyle() {
            // Style 1 is returned until setStyle stores another value.
            return mPreferences.getInt(KEY_STYLE, 1);
        }


        /**
         * 来电显示窗口X坐标
         */
        public static void setWindowParamsX(int x) {
            mPreferences.edit().putInt(KEY_X, x).commit();
        }

        public static int getWindowParamsX() {
            // Both coordinates default to 0 until the window position has been saved.
            return mPreferences.getInt(KEY_X, 0);
        }


        /**
         * 来电显示窗口Y坐标
         */
        public static void setWindowParamsY(int Y) {
            mPreferences.edit().putInt(KEY_Y, Y).commit();
        }

        public static int getWindowParamsY() {
            return mPreferences.getInt(KEY_Y, 0);
        }
    }

    /**
     * 销售管理配置
     */
    public static class SalesManager {
        /**
         * 清空销售经理列表
         */
        public static void clearManagerList() {
            // Stores an empty string rather than removing the key; getMangerList and addManager
            // treat that the same as never set.
            mPreferences.edit().putString(KEY_SALESMANAGER, "").commit();
        }

        /**
         * 添加销售经理，以"|"分隔
         */
        public static void addManager(String manager) {
            // Appends to the stored list and inserts the separator only when the list is
            // non-empty. Starting empty, addManager("A") stores A, and then addManager("B") stores
            // A|B. The current list is read twice while building the value.
            mPreferences.edit().putString(KEY_SALESMANAGER,
                    (getMangerList().equals("") ? "" : getMangerList() + "|")
                            + manager).commit();
        }

        public static String getMangerList() {
            return mPreferences.getString(KEY_SALESMANAGER, "");
        }

        /**
         * 是否是特例用户
         */
        public static void setSpecial(boolean isSpecial) {
            mPreferences.edit().putBoolean(KEY_SPECIAL, isSpecial).commit();
        }

        public static boolean isSpecial() {
            return mPreferences.getBoolean(KEY_SPECIAL, false);
        }

    }

    /**
     * 邮箱配置
     */
    public static class Mail {
        /**
         * 最近的UID
         */
        public static void setRecentlyUID(String id) {
            mPreferences.edit().putString(KEY_RECENTLY_UID, id).commit();
        }

        public static String getRecentlyUID() {
            // Both UID getters return an empty string when nothing has been stored.
            return mPreferences.getString(KEY_RECENTLY_UID, "");
        }

        /**
         * 最新的UID
         */
        public static void setLatestUID(String id) {
            mPreferences.edit().putString(KEY_LATEST_UID, id).commit();
        }

        public static String getLatestUID() {
            return mPreferences.getString(KEY_LATEST_UID, "");
        }

        /**
         * 设置邮件更新数量限制
         */
        public static void setUpdateSizeLimit(int limit) {
            mPreferences.edit().putInt(KEY_LIMIT_SIZE, limit).commit();
        }

        public static int getUpdateSizeLimit() {
            // Returns 10 until setUpdateSizeLimit stores another value.
            return mPreferences.getInt(KEY_LIMIT_SIZE, 10);
        }

    }

    /**
     * 短信的配置
     */
    public static class SMS {
        /**
         * 发短信的优先级
         */
        public static void setPriority(int priority) {
            mPreferences.edit().putInt(KEY_PRIORITY, priority).commit();
        }

        public static int getPriority() {
            // Priority 1 is returned until setPriority stores another value.
            return mPreferences.getInt(KEY_PRIORITY, 1);
        }
    }

    /**
     * 引导页的配置
     */
    public static class Guide {
        /**
         * 是否显示引导页
         */
        public static void setNeedShow(boolean isNeed) {
            mPreferences.edit().putBoolean(KEY_GUIDE, isNeed).commit();
        }

        public static boolean isShow() {
            // The guide counts as needing display until setNeedShow(false) is stored.
            return mPreferences.getBoolean(KEY_GUIDE, true);
        }


        /**
         * 未读最新公告
         */
        public static void setNoticeUnread(boolean isRead) {
            // The argument is stored unchanged under the read key and is exactly what
            // isHasNewNotice returns, which defaults to true when nothing was stored.
            mPreferences.edit().putBoolean(KEY_READ, isRead).commit();
        }

        public static boolean isHasNewNotice() {
            return mPreferences.getBoolean(KEY_READ, true);
        }


    }

}
