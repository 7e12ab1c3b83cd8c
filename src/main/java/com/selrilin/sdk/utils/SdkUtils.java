package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMIMHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * SDK 公用工具：输入校验、用户名/群 id 与 JID 的互相转换、监听注册。
 * 用户的 JID 为 "用户名_appkey@服务名"，群的 JID 为 "群id@conference.服务名"。
 */
public class SdkUtils {
	/** 当前登录的完整 JID（含资源），登录成功后设置 */
	public static String myJid;

	private static final Pattern USER_NAME = Pattern.compile("[A-Za-z0-9_.\\-]{1,64}");
	private static final Pattern GROUP_ID = Pattern.compile("[A-Za-z0-9_.\\-]{1,64}");
	private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
	private static final Pattern VERIFICATION_CODE = Pattern.compile("\\d{4}");
	private static final Pattern APP_KEY = Pattern.compile("\\d{6}[A-Za-z]{2}");
	private static final int MAX_GROUP_NAME = 64;

	/**
	 * 注册联系人与消息监听（替换之前注册的）；登录前已收到的消息在此时补发。
	 */
	public static void addListeners(CMContactListener contactListener,
			CMChatListener.CMMessageReceivedCallBack msgListener) throws NullPointerException {
		if (contactListener == null || msgListener == null) {
			throw new NullPointerException("监听不能为空");
		}
		CMIMHelper.getCmMessageManager().setListeners(contactListener, msgListener);
	}

	public static boolean checkUserName(String userName) {
		return userName != null && USER_NAME.matcher(userName).matches();
	}

	/**
	 * @param isNew false 校验已有密码（非空、无空白），true 校验新设密码（6-20 位、无空白）
	 */
	public static boolean checkPassWord(String passWord, boolean isNew) {
		if (TextUtils.isEmpty(passWord) || passWord.matches(".*\\s.*")) {
			return false;
		}
		return !isNew || (passWord.length() >= 6 && passWord.length() <= 20);
	}

	public static boolean checkNickName(String nickName) {
		return nickName != null && nickName.trim().length() > 0 && nickName.length() <= 64;
	}

	public static boolean checkUserNameList(List<String> userNames) {
		if (userNames == null) {
			return false;
		}
		for (String name : userNames) {
			if (!checkUserName(name)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/** 验证码为 4 位数字 */
	public static boolean checkVerificationCode(String code) {
		return code != null && VERIFICATION_CODE.matcher(code).matches();
	}

	/** appkey 为 6 位数字后加 2 位字母 */
	public static boolean checkAppKey(String appKey) {
		return appKey != null && APP_KEY.matcher(appKey.trim()).matches();
	}

	/** 返回去掉首尾空白后的群名称（过长时截断）；为空时抛出 IllegalArgumentException */
	public static String checkGroupName(String groupName) {
		String name = groupName == null ? "" : groupName.trim();
		if (name.length() == 0) {
			throw new IllegalArgumentException("群名称不能为空");
		}
		return name.length() > MAX_GROUP_NAME ? name.substring(0, MAX_GROUP_NAME) : name;
	}

	/** 群 id 不合法时抛出 IllegalArgumentException */
	public static void checkGroupId(String groupId) {
		if (groupId == null || !GROUP_ID.matcher(groupId).matches()) {
			throw new IllegalArgumentException("群id不合法:" + groupId);
		}
	}

	/** 登录用的节点名：用户名_appkey */
	public static String getStringWithAppkey(String userName) {
		return userName + "_" + CMChatConfig.appKey;
	}

	/** 由 JID 取用户名（去掉 _appkey 后缀）或群 id */
	public static String getAddressFromString(String jid, boolean isGroup) {
		if (jid == null) {
			return null;
		}
		String node = jid.indexOf('@') == -1 ? StringUtils.parseBareAddress(jid) : StringUtils.parseName(jid);
		String suffix = "_" + CMChatConfig.appKey;
		if (!isGroup && node.toLowerCase().endsWith(suffix.toLowerCase())) {
			node = node.substring(0, node.length() - suffix.length());
		}
		return node;
	}

	/** 用户名 → 用户 JID；群 id → 群 JID。已是 JID 时先取出其用户名/群 id。 */
	public static String getJidWithServiceName(String nameOrId, boolean isGroup) {
		if (nameOrId != null && nameOrId.indexOf('@') != -1) {
			nameOrId = getAddressFromString(nameOrId, isGroup);
		}
		if (isGroup) {
			return nameOrId + "@" + CMChatConfig.ServerConfig.xmppConferenceServiceName;
		}
		return getStringWithAppkey(nameOrId) + "@" + CMChatConfig.ServerConfig.xmppServiceName;
	}

	public static String getJidFromUserName(String userName) {
		return getJidWithServiceName(userName, false);
	}

	/** 保存的服务器配置不属于当前 appkey（或没有 XMPP 服务器地址）时需重新获取 */
	public static boolean isAppkeyEnvironmentNeedChange() {
		String configKey = SDKSharedPreferences.getString(GetServerConfigTask.KEY_CONFIG_APPKEY, null);
		return !CMChatConfig.appKey.equals(configKey)
				|| TextUtils.isEmpty(CMChatConfig.ServerConfig.getIM_HOST());
	}

	/** 按用户名去重，保持顺序；null 返回 null */
	public static List<CMMember> listUnique(List<CMMember> members) {
		if (members == null) {
			return null;
		}
		return new ArrayList<CMMember>(new LinkedHashSet<CMMember>(members));
	}

	/**
	 * 在 JSON 文本中（含嵌套的对象与数组）找第一个键名包含 keyPart（不分大小写）且值为简单值的项，返回其字符串值；
	 * 找不到或不是 JSON 时返回 null。
	 */
	public static String findJsonValue(String json, String keyPart) {
		try {
			return findJsonValue(new JSONTokener(json).nextValue(), keyPart.toLowerCase());
		} catch (Exception e) {
			return null;
		}
	}

	private static String findJsonValue(Object node, String keyPart) {
		if (node instanceof JSONObject) {
			JSONObject obj = (JSONObject) node;
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				Object value = obj.opt(key);
				if (key.toLowerCase().contains(keyPart) && !(value instanceof JSONObject)
						&& !(value instanceof JSONArray) && value != JSONObject.NULL) {
					return String.valueOf(value);
				}
			}
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String found = findJsonValue(obj.opt(it.next()), keyPart);
				if (found != null) {
					return found;
				}
			}
		} else if (node instanceof JSONArray) {
			JSONArray arr = (JSONArray) node;
			for (int i = 0; i < arr.length(); i++) {
				String found = findJsonValue(arr.opt(i), keyPart);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
