/*
 * Holds process-wide SDK settings in static fields and builds the HTTP addresses of the SDK's
 * services from them. Server hosts are read lazily from SDKSharedPreferences under fixed keys and
 * cached in static fields. clear drops that cache so the next getter reads the stored values
 * again, and setAdapterHost both persists and caches. Each address builder combines a cached host,
 * a port chosen by host, a fixed path and the appKey. APPConfig carries two logging switches read
 * through static getters.
 */
package com.selrilin.sdk;

import com.selrilin.sdk.constants.SDKSharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * @包名 com.selrilin.sdk
 * @类描述 sdk 配置类
 */
public class CMChatConfig {
    /**
     * Sent as the appkey query parameter in the forgot-password, port and params addresses, so it
     * must be set before those are built.
     */
    public static String appKey="default_appKey";

    /**
     * @类描述 服务器相关参数
     */
    public static class ServerConfig {

        /**
         * xmpp 服务地址
         */
        public static String xmppServiceName = "";

        /**
         * 群聊服务地址
         */
        public static String xmppConferenceServiceName = "";

        private static String im_host;

        private static String hms_host;

        private static String file_host;

        private static String adapterHost;

        /**
         * Default adapter host, returned when nothing is stored. getForgotPasswordAddress treats
         * it as a marker and switches to its own fixed host.
         */
        private static final String CUSTOM_PORT_HOST ="adapter.im.example";


        /**
         * 设置服务器配置
         * 
         * @param adapterHost1 适配服务器地址
         */
        public static void setAdapterHost(String adapterHost1) {
            // Persisting first means the value survives clear and process restarts. The field is
            // then updated so the next getter skips the preference read.
            SDKSharedPreferences.putString("cmcc-im-service-adapter", adapterHost1);
            adapterHost = adapterHost1;
        }

        /**
         * 获取适配服务器地址
         * 
         * @return ip或域名
         */
        public static String getAdapterHost() {
            // The preference is read only while the cached field is null, that is, on first use or
            // after clear.
            if (adapterHost == null) {
                adapterHost = SDKSharedPreferences.getString("cmcc-im-service-adapter",
                        CUSTOM_PORT_HOST);
            }
            return adapterHost;
        }

        public static String getIM_HOST() {
            if (im_host == null) {
                // The current field value, which is null here, is passed as the fallback. With
                // nothing stored the field stays null, so the next call reads the preference
                // again.
                im_host = SDKSharedPreferences.getString("cmcc-im-service-mrs", im_host);
            }
            return im_host;
        }

        private static String getFILE_HOST() {
            if (file_host == null) {
                file_host = SDKSharedPreferences.getString("cmcc-im-service-pafs", file_host);
            }
            return file_host;
        }
        

        private static String getHMS_HOST() {
            if (hms_host == null) {
                hms_host = SDKSharedPreferences.getString("cmcc-im-service-hms", hms_host);
            }
            return hms_host;
        }

        /**
         * 获取查询密码的地址
         */
        public static String getForgotPasswordAddress(String username) {
            StringBuilder builder = new StringBuilder();
            // While the adapter host is still the default, a fixed host is used instead; both
            // branches then use port 9090.
            if(getAdapterHost().equals(CUSTOM_PORT_HOST)){
                builder.append("http://im.example").append(":9090");
            }else{
                builder.append("http://" + getAdapterHost()).append(":9090");
            }
            // Only the username is URL-encoded; the appKey is appended as it stands. A username
            // such as "a b" is sent as "a+b".
            builder.append("/plugins/openservice/userv2?action=getPassword&appkey=" + appKey + "&username=" + encodeQueryValue(username));
            return builder.toString();
        }

        private static String encodeQueryValue(String value) {
            if (value == null) {
                // String.valueOf on a null reference gives the text "null", which then goes into
                // the query.
                return String.valueOf(value);
            }
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Clears only the cache, not the stored preferences, so the next getter call reloads each
         * host.
         */
        public static void clear() {
            im_host = null;
            hms_host = null;
            file_host = null;
            adapterHost = null;
        }

        /**
         * 获取上传文件的服务器地址
         */
        public static String getFileServerAddress() {
            StringBuilder builder = new StringBuilder();
            // The host comes from the pafs preference key, and newimagetype=4 is fixed in the
            // path.
            builder.append("http://" + getFILE_HOST()).append("/pafs");
            builder.append("/rest/uploadservices/uploadbynewimagetype?newimagetype=4");
            return builder.toString();
        }



        /**
         * 获取上传文件的服务器地址
         */
        public static String getCommonFileServerAddress() {
            StringBuilder builder = new StringBuilder();
            builder.append("http://" + getFILE_HOST()).append("/pafs");
            builder.append("/rest/uploadservices/uploadfile?type=0");
            return builder.toString();
        }

        /**
         * 获取查询端口的地址
         */
        public static String getPortAdapterAddress() {

            StringBuilder builder = new StringBuilder();
            builder.append("http://" + getAdapterHost());
            // Port 8100 is added only for these two hosts; any other host uses the default HTTP
            // port. getServerConfigAddress repeats the same rule.
            if (getAdapterHost().equals("203.0.113.50") || getAdapterHost().equals("203.0.113.32"))
                builder.append(":8100");
            builder.append("/imadapter/client/ofport?appkey=" + appKey);
            return builder.toString();
        }

        public static String getServerConfigAddress() {
            StringBuilder builder = new StringBuilder();
            builder.append("http://" + getAdapterHost());
            if (getAdapterHost().equals("203.0.113.50") || getAdapterHost().equals("203.0.113.32"))
                builder.append(":8100");
            builder.append("/imadapter/client/params?appkey=" + appKey);
            return builder.toString();
        }

        /**
         * 获取历史记录服务器地址
         */
        public static String getHistoryServerAddress(int type) {
            StringBuilder builder = new StringBuilder();
            builder.append("http://" + getHMS_HOST());
            // Type 0 selects single chats and 1 selects groups. Every other value, including
            // negatives, falls through to the received path.
            if (type == 0) {
                builder.append("/hms/manage/selectchat");
            } else if (type == 1) {
                builder.append("/hms/manage/selectgroup");
            } else {
                builder.append("/hms/manage/selectreceived");
            }
            return builder.toString();

        }

        public static int getImPort(){
            // 5222 is the standard XMPP client port and is passed to getPort.
            return SDKSharedPreferences.getPort(5222);
        }

    }

    /**
     * @类描述 APP配置
     */
    public static class APPConfig {

        public static final String EXTRA_STORAGE_ROOT_DIR = "/xmpp";

        /**
         * Debug logging is on unless setDebuggerEnabled(false) is called. Both flags are static,
         * so a change affects every caller in the process.
         */
        private static boolean log_out = true;

        private static boolean system_out = false;

        /**
         * 判断是否开启调试模式
         * 
         * @return boolean
         */
        public static boolean isDebuggerEnabled() {
            return log_out;
        }

        /**
         * 是否启用系统输出日志
         * 
         * @return boolean
         */
        public static boolean isSystemoutEnabled() {
            return system_out;
        }

        public static void setDebuggerEnabled(boolean log_out) {
            APPConfig.log_out = log_out;
        }

        public static void setSystemOutEnabled(boolean system_out) {
            APPConfig.system_out = system_out;
        }


    }

}
