/*
 * Holds service names and builds GET URLs by joining the default base, or a given base, with a
 * service name and query parameters.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Map;

/**
 * URL处理
 *
 */
public class URLHandler {
	public static final String URL_EMIS_SMALL_PIC = "smallPic.action" ;
	public static final String URL_EMIS_MATERIAL = "getViewDetail.action" ;
	public static final String URL_EMIS_DOC_LIST = "getViewList.action" ;
	public static final String URL_EMIS_LOGIN = "login.action" ;
    /**
     * Many of these constants share the same service name, so which operation runs depends on the
     * parameters sent with it.
     */
    public static final String URL_LOGIN_WITH_PWD = "User";//密码登陆
    public static final String URL_EMIS_CATEGORY = "User" ;//分类
    public static final String URI_LOGIN = "User" ;      //验证用户登录
    public static final String URL_GET_AVATAR = "User";  //获取头像或证件照
    public static final String URL_UPDATE_EMPLOYEE = "User" ;  //修改员工信息
    public static final String URL_UPLOAD_AVATAR = "User" ;  //上传头像或证件照片
    public static final String URL_AUTH_CODE = "User" ;      // 获取验证码
    public static final String URL_AUTH_REGISTER = "User" ;  // 注册用户
    public static final String URL_CHANGEPWD = "User" ;      // 修改密码
	public static final String URL_UPDATE = "User";          //更新
	public static final String URL_BANNER = "User";			 // 轮播图 
	public static final String URL_NEWS = "User";			 // 新闻
	public static final String URL_NEWS_READ_LIST = "User";  // 已读新闻列表
	public static final String URL_PLUGIN = "User";              // 插件列表
	public static final String URL_DAILY = "User";           // 周日常
    public static final String URL_EMPLOYEE = "User";        // 企信通
    public static final String URL_DEPARTMENT = "User";      // 组信
    public static final String URL_RELEASE_NEWS = "User";    // 发布新闻
    public static final String URL_CHECK_CONTACT_VERSION = "User";  // 查看通讯版本
    public static final String URL_FEEDBACK = "User";        // 意见反馈
    public static final String URL_FEEDBACK_LIST = "MyAdvice";  // 意见反馈列表
    public static final String URL_UPLOAD_PERSON_INFO = "UpdatePersonInfo";//上传个人资料
    public static final String URL_QUERY_PERSON_INFO = "GetPersonInfo";//获取个人资料 
    public static final String URL_QUERY_CLUB_LIST = "GetClubList";//获取社团列表
    public static final String URL_QUERY_CLUB_MEMBER = "GetClubMemberList";//获取社团成员列表
    public static final String URL_QUERY_ACTION_LIST = "GetActionList";//获取活动列表
    public static final String URL_QUERY_ACTION_MEMBER = "GetActionMemberList";//获取活动成员列表
    public static final String URL_APPLY_CLUB = "UploadClubApply";//上传申请加入社团
    public static final String URL_APPLY_ACTION = "ApplyAction";//申请参加活动
    public static final String URL_CANCEL_ACTION = "CancelAction";//取消申请参加活动
    public static final String URL_UPLOAD_ACTION = "PublishAction";//上传活动
    public static final String URL_DELETE_ACTION = "DeleteAction";//删除活动
    public static final String URL_EXIT_CLUB = "DeleteClubApply";//退出社团
    
	/**
	 * Returns null when cmd is empty; each param must already be in the form key=value with
	 * encoding done.
	 */
	public static String getRequest(String cmd, String... params) {
		String request = null;
		if (!TextUtils.isEmpty(cmd)) {
			StringBuilder sbRequest = new StringBuilder();
			sbRequest.append("http://203.0.113.10:9090/gzsns/").append(cmd);
			String param = "";
			// For example, cmd "GetClubList" with "a=1" and "b=2" gives the base followed by
			// "GetClubList?a=1&b=2"; with no params, no '?' is added.
			for (int i = 0; i < params.length; i++) {
				param = params[i];
				if (i == 0) {
					sbRequest.append("?");
				}
				else {
					sbRequest.append("&");
				}
				sbRequest.append(param);
			}
			request = sbRequest.toString();
		}
		return request;
	}
	
	public static String getRequest(String baseUrl, String cmd, Map<String, String> params) {
		String request = null;
		if (!TextUtils.isEmpty(cmd)) {
			// A null or empty baseUrl falls back to the same default base as the varargs form.
			baseUrl = TextUtils.isEmpty(baseUrl) ? "http://203.0.113.10:9090/gzsns/" : baseUrl;
			StringBuilder sbRequest = new StringBuilder();
			sbRequest.append(baseUrl).append(cmd);
			int i = 0;
			// params must not be null; the pairs appear in the map's iteration order.
			for (Map.Entry<String, String> entry :params.entrySet()) {
				if (i == 0) {
					sbRequest.append("?");
				}
				else {
					sbRequest.append("&");
				}
				// Only values are URL-encoded, keys are appended raw, and a null value gives
				// "key=".
				sbRequest.append(entry.getKey()).append("=").append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue()));
				i++;
			}
			request = sbRequest.toString();
		}
		return request;
	}
	
	public static String getRequest(String cmd, Map<String, String> params) {
		// Passing null as the base selects the default base.
		return getRequest(null, cmd, params); 
	}
}
