/*
 * Holds the app-wide constants: storage folders built from one root directory, the server base
 * URLs, mail port numbers, and nested holder classes of int, String and char codes. Those codes
 * serve as status flags, broadcast action names and Intent extra keys. Every field is static
 * final, so the root directory is worked out once, from Util.Device.getSDCardPath(), when the
 * class is first loaded. The nested classes group related codes, so callers write names such as
 * MESSAGE_STATUS.SENDING or EXTRA_ACTION.URL.
 */
package com.cmcc.jx.ict.ganzhoushizhi;

import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

public class ContactContants {

	// 目录
	public static final String FILE_CONTACT = (Util.Device
			.getSDCardPath() == null ? "/mnt/innerDisk"
			: Util.Device.getSDCardPath()) + "/CMCC_Contacts/";
	/**
	 * Each subfolder is appended straight onto FILE_CONTACT, which already ends in "/". If
	 * getSDCardPath() returns "/sdcard", this yields "/sdcard/CMCC_Contacts/voice/". If it returns
	 * null, the root falls back to "/mnt/innerDisk". Static fields are initialized in textual
	 * order, so FILE_CONTACT must stay declared above these paths.
	 */
	public static final String FILE_VOICE_PATH = ContactContants.FILE_CONTACT
			+ "voice/";
	public static final String FILE_PATH = ContactContants.FILE_CONTACT
			+ "file/";
	public static final String PIC_PATH = ContactContants.FILE_CONTACT + "pic/";
	public static final String CACHE_PATH = ContactContants.FILE_CONTACT
			+ "cache/";
	public static final String DOWNLOAD_PATH = ContactContants.FILE_CONTACT
			+ "download/";
	public static final String LOG_PATH = ContactContants.FILE_CONTACT + "log/";

	// WebAPI
	public static final String ATTACH_URL = "http://203.0.113.10:9090/gzsns/";
	/**
	 * All six base URLs hold the same value. Changing one constant only affects the callers that
	 * use that constant.
	 */
	public static final String CONTACT_LOG_URL = "http://203.0.113.10:9090/gzsns/";
	public static final String PLUGIN_URL = "http://203.0.113.10:9090/gzsns/";
	public static final String CONTACT_URL = "http://203.0.113.10:9090/gzsns/";
	public static final String GZSZGW_URL = "http://203.0.113.10:9090/gzsns/";
	public static final String EMIS_URL = "http://203.0.113.10:9090/gzsns/";

	// mail
	public static final int MAIL_MAX_LINE = 300;
	/**
	 * Mail ports are kept as Strings, not ints. The SSL and TLS ports (587, 995, 993, 465) sit
	 * apart from the plain ones (110, 143, 25).
	 */
	public static final String MAIL_SMTP_TLS_PORT = "587";
	public static final String MAIL_POP3_SSL_PORT = "995";
	public static final String MAIL_IMAP_SSL_PORT = "993";
	public static final String MAIL_SMTP_SSL_PORT = "465";
	public static final String MAIL_POP3_RECE_PORT = "110";
	public static final String MAIL_IMAP_RECE_PORT = "143";
	public static final String MAIL_SMTP_SEND_PORT = "25";

	/**
	 * Mail folder codes run from 0 to 3: starred, inbox, sent and drafts.
	 */
	public static class MAIL {
		public static final int STAR = 0; // 已加星的
		public static final int RECV = 1; // 收件
		public static final int SEND = 2; // 发件
		public static final int DRAFT = 3; // 草稿
	}

	public static final String WXAPP_ID = "YOUR_WX_APP_ID";
	public static final String QQAPP_ID = "YOUR_QQ_APP_ID";

	/**
	 * Possible outcomes of a mailbox login attempt. AUTH_FAILED is kept apart from the general
	 * FAILED.
	 */
	public static enum MAILBOX_LOGIN_STATUS {
		SUCCESS, FAILED, AUTH_FAILED,
	}

	// Network STATE
	public static enum NETWORK_TYPE {
		/**
		 * Connection kinds. INVALID comes first, so its ordinal is 0.
		 */
		INVALID, WIFI, WAP, NET,
	}

	/**
	 * Display flags are the strings "1" and "0", not booleans, so comparisons must use equals on
	 * the string value.
	 */
	public static final String CMCC_COMPANYID = "1958";
	public static final String DEFAULT_SHORT = "9999999999999999";
	public static final String DISPLAY = "1";
	public static final String NOT_DISPLAY = "0";

	/**
	 * MASK_ALL (3) equals MASK_STAFF | MASK_LEADER (1 | 2), so these values combine as bit flags.
	 */
	public static final int MASK_NONE = 0;
	public static final int MASK_STAFF = 1;
	public static final int MASK_LEADER = 2;
	public static final int MASK_ALL = 3;

	/**
	 * Page size, counted in records.
	 */
	public static final int PAGE_SIZE = 3000;

	/**
	 * 1024 * 1024 * 3 = 3,145,728, an upper bound in bytes.
	 */
	public static final int READ_CONTENT_MAX = 1024 * 1024 * 3;

	/**
	 * One-letter change codes: 'A' add, 'D' delete, 'M' modify.
	 */
	public static class DB_ACTION {
		public static final char ACITON_ADD = 'A';
		public static final char ACTION_DEL = 'D';
		public static final char ACTION_MODIFY = 'M';
	}

	/**
	 * Broadcast action strings. A sender and its receiver must use exactly the same text,
	 * including the spaces.
	 */
	public static class Intent_Action {
		public static final String AVATAR_UPDATE = "avatar update";
		public static final String MAIL_ACOUNT_CHANGE = "mail account change";
		public static final String MAIL_ACOUNT_LOGIN = "mail account login";
		public static final String MAIL_STOP_LOAD = "mail stop load";
		public static final String NOTICE_UPDATE = "notice update";
		public static final String NOTICE_UNREAD = "rec new notice";
		public static final String EMIS_LOGIN = "emsi_login";
	}

	/**
	 * Read-state codes as strings. ALL ("2") stands for no filtering by read state.
	 */
	public static class READ_STATUS {
		public static final String READ = "1";
		public static final String UNREAD = "0";
		public static final String ALL = "2";
	}

	public static class CollectState {
		public static final String YES = "1";
		public static final String NO = "0";
	}

	public static class CallerDisplayStyle {
		public static final int AVATAR_UP = 1;
		public static final int AVATAR_MIDDLE = 2;
		public static final int AVATAR_MIDDLE_OTHER = 3;
	}

	/**
	 * Intent extra keys. Several keys share one string: CONTACT_NAME, MATERIAL_NAME and CHAT_NAME
	 * are all "name", and MATERIAL_TYPE and CHAT_TYPE are both "type". Putting two of them into
	 * the same Intent makes the later one overwrite the earlier.
	 */
	public static class EXTRA_ACTION {

		public static final String IS_EXCHARGE = "excharge";
		public static final String CONTACT_ID = "contact_id";
		public static final String CONTACT_NAME = "name";
		public static final String CONTACT_ADDRESS = "address";

		public static final String MATERIAL_NAME = "name";
		public static final String MATERIAL_TYPE = "type";
		public static final String MATERIAL_DATE = "date";
		public static final String MATERIAL_UNID = "unid";
		public static final String MATERIAL_LIST = "list";

		public static final String CHAT_TYPE = "type";
		public static final String CHAT_NAME = "name";
		public static final String CHAT_ADDRESS = "address";

		public static final String PROTOCOL = "procotol";

		public static final String USERNAME = "username";
		public static final String PASSWORD = "password";
		public static final String EMAIL = "eamil";

		public static final String COMPANY_ID = "company_id";
		public static final String COMPANY_NAME = "company_name";

		public static final String REPLY_TYPE = "reply";
		public static final String MAIL_TYPE = "mail_type";

		public static final String MAIL = "mail";
		public static final String PHONE_STATE = "phonestate";
		public static final String URL = "url";

		public static final String CONTACT_POSITION = "position";
		public static final String COMPANY = "company";
		public static final String DEPARTMENT = "department";
		public static final String EMPLOYEE = "employee";

	}

	/**
	 * Message states are ordered from -1 (failed) through 3 (read).
	 */
	public static class MESSAGE_STATUS {
		public static final int FAILDED = -1;
		public static final int SENDING = 0;
		public static final int SENDED = 1;
		public static final int UNREAD = 2;
		public static final int READED = 3;
	}

	/**
	 * Record kinds 0 to 2. TYPE_COUNTS (3) is how many kinds there are, fit for sizing an array
	 * indexed by type.
	 */
	public static class RECORD_TYPE {

		public static final int TYPE_COMPANY = 0;

		public static final int TYPE_DEPARTMENT = 1;

		public static final int TYPE_EMPLOYEE = 2;

		public static final int TYPE_COUNTS = 3;
	}

	public static class CHAT_TYPE {
		public static final int SINGLE_CHAT = 0;
		public static final int MUTLI_CHAT = 1;
	}

	public static class CONTENT_TYPE {
		public static final int TEXT = 0;
		public static final int AUDIO = 1;
		public static final int PIC = 2;
		public static final int FILE = 3;
	}

	/**
	 * Each RECV_* code is the matching SEND_* code plus 4. For example SEND_PIC is 2 and RECV_PIC
	 * is 2 + 4 = 6. COUNTS (8) covers codes 0 to 7.
	 */
	public static class TRANSMIT_TYPE {
		public static final int RECV = 1;
		public static final int SEND = 0;

		public static final int SEND_TEXT = 0;
		public static final int SEND_AUDIO = 1;
		public static final int SEND_PIC = 2;
		public static final int SEND_FILE = 3;

		public static final int RECV_TEXT = 4;
		public static final int RECV_AUDIO = 5;
		public static final int RECV_PIC = 6;
		public static final int RECV_FILE = 7;

		public static final int COUNTS = 8;
	}

	public static class SMS_PRIORITY {
		public static final int MOBILE_FIRST = 0;
		public static final int SHORT_FIRST = 1;
	}

	/**
	 * Plugin states are not numbered in listing order: uninstall is 0, install 1, update 2 and
	 * download 3.
	 */
	public static class PluginState {
		public static final int update = 2;
		public static final int download = 3;
		public static final int uninstall = 0;
		public static final int install = 1;
	}

	public static class RegistState {
		public static final int Unregist = 0;
		public static final int Registed = 1;

	}

	/**
	 * Call states. OUTGOING uses -1 so that it stays apart from the values 0 to 2.
	 */
	public static class CALL_STATUS {
		public static final int RINGING = 1;
		public static final int OUTGOING = -1;
		public static final int IDLE = 0;
		public static final int OFFHOOR = 2;
	}
}
