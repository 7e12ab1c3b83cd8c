/*
 * Wraps an AsyncQueryHandler so callers can start content-provider queries, updates, inserts and
 * deletes on company, contact, chat, group, mail, attachment and block tables without building
 * URIs or selections themselves. Each public method first checks the wrapped handler for null. If
 * it is present, the method passes a fixed operation token, a table URI, a selection with bound
 * arguments and a sort order, and always passes a null cookie. Results come back later through the
 * handler's own completion callbacks, where the integer constants below tell one request from
 * another. The handler reference is the only state kept.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.database.DatabaseUtils;

public class ProviderHandler {
	/**
	 * Query tokens, passed as startQuery's token and handed back to the completion callback. Some
	 * tokens are shared by several methods: QUERY_EMPLOYEE by three employee lookups,
	 * QUERY_MAILBOX by the mailbox and message-id lookups, and QUERY_CHAT_MESSAGES by the
	 * one-to-one and group threads. A callback therefore cannot tell those requests apart by token
	 * alone.
	 */
	public static final int QUERY_COMPANY 					= 0;
	public static final int QUERY_ALLCOMPANY 				= 1;
	public static final int QUERY_CONTACT_VERSION 			= 2;
	public static final int QUERY_CONTACT 					= 3;
	public static final int QUERY_DEPARTMENT 				= 4;
	public static final int QUERY_EMPLOYEE 				= 5;
	public static final int QUERY_ALL_CHAT_MESSAGES		= 6;
	public static final int QUERY_CHAT_MESSAGES			= 7;
	public static final int QUERY_GROUP					= 8;
	public static final int QUERY_MAILBOX					= 9;
	public static final int QUERY_ATTACH					= 10;
	public static final int QUERY_BLACK					= 11;
	public static final int QUERY_CHAT_BLOCK				= 12;
	public static final int QUERY_GROUP_MEMBER				= 13;
	public static final int QUERY_GROUP_BY_ID				= 14;
	public static final int QUERY_COMMON_CONTACT			= 15;
	public static final int QUERY_EMAIL_ACOUNT				= 16;
	public static final int QUERY_COMPANY_BY_PHONENUM		= 17;

	
	/**
	 * Update tokens start at 100, delete tokens at 1000 and the insert token at 10000, so these
	 * ranges never overlap the query tokens 0 to 17.
	 */
	public static final int UPDATE_CHAT_MESSAGES			= 100;
	public static final int UPDATE_GROUP					= 101;

	public static final int UPDATE_COMMON_CONTACT			= 102;
	public static final int UPDATE_CONTACT					= 103;
	public static final int UPDATE_MAIL					= 104;
	
	
	public static final int DELETE_CHAT_MESSAGE			= 1000;
	public static final int DELETE_CHAT_BLOCK				= 1001;
	public static final int DELETE_GROUP					= 1002;
	public static final int DELETE_MESSAGE_NOT_IN_GROUPS	= 1003;
	public static final int DELETE_MAIL_BY_ACCOUNT			= 1004;
	public static final int DELET_MAIL_BY_ID				= 1005;
	public static final int DELET_MAIL_ATTACH_BY_ID		= 1006;
	
	public static final int INSERT_CHAT_BLOCK				= 10000;
	
	/**
	 * May be null, in which case every method below does nothing.
	 */
	private AsyncQueryHandler asyncQueryHandler;
	
	public ProviderHandler(AsyncQueryHandler asyncQueryHandler){
		this.asyncQueryHandler = asyncQueryHandler;
		
	}
	
	/**
	 * The rank column is a correlated subquery that, for each company row, looks up the rank of
	 * the contact with this mobile in that company. The number is concatenated into SQL, so it
	 * goes through sqlEscapeString rather than being bound. String.valueOf turns a null number
	 * into the text "null". The selection "rank =?" with "1" then keeps only companies where that
	 * contact's rank is 1.
	 */
	public void asyncQueryCompanysWhereEmployeeISLeader(String phoneNum){
		if(asyncQueryHandler!=null){
			String[] projection = new String[] { "_id", "company_id", "company_name",
					"(select contact.[rank] from contact where contact.[mobile]="+DatabaseUtils.sqlEscapeString(String.valueOf(phoneNum))+" and contact.[company_id]=company.[company_id]) as rank"};
			asyncQueryHandler.startQuery(QUERY_COMPANY_BY_PHONENUM, null, Company.CONTENT_URI, projection,  "rank =?", new String[]{"1"}, null);
		}
	}
	
	public void asyncQueryCompany(){
		// Only companies whose lock column equals "0" are returned.
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_ALLCOMPANY   , null, Company.CONTENT_URI, null, "lock=?", new String[]{"0"}, null);
	}
	
	public void asyncQueryCompanyByCompanyID(String company_id){
		if(asyncQueryHandler!=null){
			asyncQueryHandler.startQuery(QUERY_COMPANY , null, Company.CONTENT_URI, null,
					"company_id=?",new String[]{ company_id }, null);
		}
	}
	
	public void asyncQueryContactVersion(String company_id){
		// Fetches the version row for one company.
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_CONTACT_VERSION, null, Version.CONTENT_URI, null, Version.KEY_COMPANY_ID + "=?", new String[]{company_id}, null);
	}
	
	public void asyncQueryCommonContact(){
		// Contacts flagged imvaild = "1" count as common contacts and are returned sorted by
		// lastname_py.
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_COMMON_CONTACT, null, Contact.CONTENT_EMPLOYEE_URI, null, "imvaild=?", new String[]{ "1" }, "lastname_py");
	}
	
	/**
	 * Writes the state as text into imvaild for every row with this contact_id. "1" makes the
	 * contact appear in asyncQueryCommonContact.
	 */
	public void asyncUpdateCommonContactState(String state,String contact_id){
		if(asyncQueryHandler!=null){
			ContentValues contentValues = new ContentValues();
			contentValues.put("imvaild",state);
			asyncQueryHandler.startUpdate(UPDATE_COMMON_CONTACT, null, Contact.CONTENT_EMPLOYEE_URI, contentValues, "contact_id=?",new String[]{contact_id});
		}
	}
	
	public void asyncQueryDepartmentsByCompanyIDAndParentID(String company_id,String parent_id){
		// The sort columns are cast to int so that, for example, order_id "10" sorts after "9"
		// instead of before "2" as text comparison would put it. Rows with is_visibility other
		// than 1 are left out.
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_DEPARTMENT, null, Contact.CONTENT_DEPARTMENT_URI, null, "company_id=? and parent_id=? and is_visibility=1", new String[]{ company_id, parent_id }, "cast (type as int), cast (order_id as int), cast (short as int)");
	}

	public void asyncQueryContactsByCompanyIDAndParentID(String company_id,String parent_id){
        // Uses the same filter and numeric ordering as the department query, but on
        // Contact.CONTENT_URI.
        if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_CONTACT, null, Contact.CONTENT_URI, null, "company_id=? and parent_id=? and is_visibility=1", new String[]{ company_id, parent_id }, "cast (type as int), cast (order_id as int), cast (short as int)");
	}
	
	public void asyncQueryEmployeeDetailByContactID(String 	contact_id){
		if(asyncQueryHandler!=null){
			asyncQueryHandler.startQuery(QUERY_EMPLOYEE, null, Contact.CONTENT_EMPLOYEE_URI, null,
					"contact_id=?",new String[]{ contact_id }, null);
		}
	}
	
	/**
	 * The number is tried against mobile, short and home. It is bound three times because each ?
	 * consumes one argument.
	 */
	public void asyncQueryEmployeeDetailByNumber(String 	number){
		if(asyncQueryHandler!=null){
			asyncQueryHandler.startQuery(QUERY_EMPLOYEE, null, Contact.CONTENT_EMPLOYEE_URI, null,
					"mobile=? or short=? or home=?",new String[]{ number, number, number }, null);
		}
	}	

	public void asyncQueryEmployeeDetailByCompanyIDAndMobileNum(String 	companyID,String 	mobile){
		if(asyncQueryHandler!=null){
			asyncQueryHandler.startQuery(QUERY_EMPLOYEE, null, Contact.CONTENT_EMPLOYEE_URI, null,
					"mobile=? and company_id=?",new String[]{ mobile, companyID }, null);
		}
	}	
	
	/**
	 * The avatar bytes are written to every employee row with this mobile, whatever the company.
	 */
	public void asyncUpdateEmployeeAvatarByPhonenum(String 	phoneNum,byte[] avatar){
		if(asyncQueryHandler!=null){
			ContentValues contentValues = new ContentValues();
			contentValues.put("avatar",avatar);
			asyncQueryHandler.startUpdate(UPDATE_CONTACT, null, Contact.CONTENT_EMPLOYEE_URI, contentValues, "mobile=?",new String[]{ phoneNum });
		}
	}	
	
	/**
	 * Grouping by address yields one row per conversation. unread counts that conversation's rows
	 * with status '2'. name and avatar come from contact rows of type 2 whose mobile equals the
	 * address. groupName comes from the chatGroup whose groupid equals the address.
	 */
	public void asyncQueryChatMessages(){
		String[] projection = new String[] {
                "_id",
                "address",
                "chatType",
                "date",
                "messageBody",
                "status",
                "sendOrRecv",
                "sum(case status when '2' then 1 else 0 end) as unread",
                "(select contact.[contact_name] from contact where contact.[mobile]=address and contact.[type]=2) as name",
                "(select contact.[avatar] from contact where contact.[mobile]=address and contact.[type]=2) as avatar",
                "(select chatGroup.[groupname] from chatGroup where chatGroup.[groupid]=address) as groupName"};
        // "0==0" lets the GROUP BY clause travel inside the selection
        if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_ALL_CHAT_MESSAGES, null, Chat.CONTENT_URI, projection, "0==0 group by address", null, "_id desc");
	}
	
	/**
	 * Binds chatType 0, while the group variant binds 1. Avatar is only looked up when sendOrRecv
	 * is 4 to 7 and is null otherwise. Ascending _id returns the thread oldest first.
	 */
	public void asyncQueryChatMessagesByAddress(String address){
		String[] projection = new String[] {
                "_id","message_id",
                "address",
                "chatType",
                "length",
                "contentType",
                "sender",
                "date",
                "messageBody",
                "status",
                "sendOrRecv",
                "(select contact.[avatar] from contact where (sendOrRecv='4' or sendOrRecv='5' or sendOrRecv='6' or sendOrRecv='7') and contact.[mobile]=address and contact.[type]=2) as avatar",};
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_CHAT_MESSAGES, null, Chat.CONTENT_URI, projection, "chatType=? and address=?", new String[]{String.valueOf(0),address}, "_id");
	}
	
	/**
	 * Unlike the address variant, avatar and name are resolved from sender rather than address. An
	 * empty sender gives an empty name without running the lookup.
	 */
	public void asyncQueryChatGroupMessagesByGroupID(String groupID){
		String[] projection = new String[] {
				"_id","message_id",
				"address",
				"chatType",
				"length",
				"contentType",
				"sender",
				"date",
				"messageBody",
				"status",
				"sendOrRecv",
				"(select contact.[avatar] from contact where (sendOrRecv='4' or sendOrRecv='5' or sendOrRecv='6' or sendOrRecv='7') and contact.[mobile]=sender and contact.[type]=2) as avatar",
				"case sender when '' then '' else (select contact.[contact_name] from contact where contact.[mobile]=sender and contact.[type]=2) end as name"};
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_CHAT_MESSAGES, null, Chat.CONTENT_URI, projection, "chatType=? and address=?", new String[]{String.valueOf(1),groupID}, "_id");
	}
	
	/**
	 * Removes chatType 1 messages whose address matches no groupid still in chatGroup. Run before
	 * asyncDeleteGroupByGroupID, it leaves that group's messages in place.
	 */
	public void asyncDeleteGroupMessageNotInGroups(){
		if(asyncQueryHandler!=null)asyncQueryHandler.startDelete(DELETE_MESSAGE_NOT_IN_GROUPS, null, Chat.CONTENT_URI, "(address not in (select chatGroup.[groupid] from chatGroup) and chatType=?)", new String[]{String.valueOf(1)});
	}

	/**
	 * Moves this address's status 2 rows to status 3. Those are the rows summed as unread in
	 * asyncQueryChatMessages, so once the update completes the address's unread count becomes 0.
	 */
	public void asyncUpdateChatMessageStatusByAddress(String address){
		if(asyncQueryHandler!=null){
			ContentValues contentValues = new ContentValues();
			contentValues.put("status",Integer.valueOf(3));
			asyncQueryHandler.startUpdate(UPDATE_CHAT_MESSAGES, null, Chat.CONTENT_URI, contentValues, "address=? and status=?",new String[]{address,String.valueOf(2)});
		}
	}
	
	public void asyncDeleteChatMessageByAddress(String address){
		if(asyncQueryHandler!=null)asyncQueryHandler.startDelete(DELETE_CHAT_MESSAGE, null, Chat.CONTENT_URI, "address=?", new String[]{address});
	}
	
	/**
	 * Returns the chat block rows for this address. An empty cursor means no block row is stored.
	 */
	public void asyncQueryIsBlockedByAddress(String address){
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_CHAT_BLOCK, null, ChatBlock.CONTENT_URI, null, "address=?", new String[]{address}, null);
	}
	
	/**
	 * Inserts without checking for an existing row with the same address.
	 */
	public void asyncInsertIntoBlockByAddress(String address){
		if(asyncQueryHandler!=null){
			ContentValues contentValues = new ContentValues();
			contentValues.put("address",address);
			asyncQueryHandler.startInsert(INSERT_CHAT_BLOCK, null, ChatBlock.CONTENT_URI, contentValues);
		}
	}
	
	public void asyncDeleteBlockByAddress(String address){
		if(asyncQueryHandler!=null)asyncQueryHandler.startDelete(DELETE_CHAT_BLOCK, null, ChatBlock.CONTENT_URI, "address=?", new String[]{address});
	}
	
	public void asyncQueryGroup(){
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_GROUP, null, ChatGroup.CONTENT_URI, null, null, null, "_id");
	}
	
	public void asyncQueryGroupByGroupID(String groupId){
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_GROUP_BY_ID, null, ChatGroup.CONTENT_URI, null, "groupid=?", new String[]{groupId}, null);
	}
	
	/**
	 * Applies the caller's ContentValues to every row with this groupid.
	 */
	public void asyncUpdateGroupByGroupID(String groupId,ContentValues contentValues){
		if(asyncQueryHandler!=null)asyncQueryHandler.startUpdate(UPDATE_GROUP, null, ChatGroup.CONTENT_URI, contentValues, "groupid=?", new String[]{ groupId });
	}
	
	public void asyncDeleteGroupByGroupID(String groupId){
		if(asyncQueryHandler!=null)asyncQueryHandler.startDelete(DELETE_GROUP, null, ChatGroup.CONTENT_URI, "groupid=?", new String[]{groupId});
	}
	
	public void asyncQueryGroupMembersByGroupID(String groupID){
		// Members are sorted by lastname_py, the same ordering used for common contacts.
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_GROUP_MEMBER, null, GroupMember.CONTENT_URI, null, "group_id=?", new String[]{ groupID }, "lastname_py");
	}
	
	public void asyncQueryMailAcounts(){
		// Uses the same "0==0 group by" trick as the chat list to get one row per mail account,
		// with the highest _id first.
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_EMAIL_ACOUNT, null, Mail.CONTENT_URI, null,"0==0 group by account", null, "_id desc");
	}
	
	public void asyncDeleteMailByAcount(String account){
		if(asyncQueryHandler!=null)asyncQueryHandler.startDelete(DELETE_MAIL_BY_ACCOUNT, null, Mail.CONTENT_URI, "account=?", new String[]{account});
	}
	
	/**
	 * mail_type 0 filters on star = "0" instead of sendOrRecv. Any other value is matched as text
	 * against sendOrRecv, for example 2 becomes "2". Because the star update stores "0" for a
	 * starred mail, case 0 lists starred mail.
	 */
	public void asyncQueryMailBox(String account,int mail_type){
		if(asyncQueryHandler!=null){
			switch (mail_type) {
			case 0:
				asyncQueryHandler.startQuery(QUERY_MAILBOX, null, Mail.CONTENT_URI, null,"star=? and account=?", new String[]{ "0", account }, "senddate desc");
				break;
			default:
				asyncQueryHandler.startQuery(QUERY_MAILBOX, null, Mail.CONTENT_URI, null,"sendOrRecv=? and account=?", new String[]{ String.valueOf(mail_type), account }, "senddate desc");
				break;
			}
		}
	}
	
	public void asyncQueryMailByMessageID(String messageID){
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_MAILBOX, null, Mail.CONTENT_URI, null,"messageid=?", new String[]{ messageID }, "senddate desc");
	}
	
	/**
	 * Deletes only mail rows, matched on messageid. Attachments live in Attach under the column
	 * message_id and are removed separately by the next method.
	 */
	public void asyncDeleteMailByMessageID(String messageID){
		if(asyncQueryHandler!=null)asyncQueryHandler.startDelete(DELET_MAIL_BY_ID, null, Mail.CONTENT_URI, "messageid=?", new String[]{ messageID });
	}
	
	public void asyncDeleteMailAttachByMessageID(String messageID){
		if(asyncQueryHandler!=null)asyncQueryHandler.startDelete(DELET_MAIL_ATTACH_BY_ID, null,Attach.CONTENT_URI,"message_id=?", new String[]{ messageID });
	}
	
	public void asyncUpdateMailStarStatusByMessageID(String messageID,boolean isStar){
		if(asyncQueryHandler!=null){
			ContentValues contentValues = new ContentValues();
			// The encoding is inverted: isStar true stores "0" and false stores "1", which matches
			// the star = "0" filter in asyncQueryMailBox.
			contentValues.put("star",isStar?"0":"1");
			asyncQueryHandler.startUpdate(UPDATE_MAIL, null, Mail.CONTENT_URI, contentValues, "messageid=?",new String[]{messageID});
		}
	}
	
	public void asyncQueryMailAttachByMessageID(String message_id){
		// Attachments come back in ascending _id order.
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_ATTACH, null, Attach.CONTENT_URI, null, "message_id=?",new String[]{message_id},"_id");
	}
	
	/**
	 * Looks up the black table rows whose number column equals the given number.
	 */
	public void asyncQueryBlackDetailByNumber(String number){
		if(asyncQueryHandler!=null)asyncQueryHandler.startQuery(QUERY_BLACK, null, Black.CONTENT_URI, null, "number=?",new String[]{number}, null);
	}
}
