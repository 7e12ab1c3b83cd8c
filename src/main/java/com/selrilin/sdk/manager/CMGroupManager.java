/*
 * Manages multi-user chat groups over an XMPP connection that is read once when the singleton is
 * built. The creation methods validate group names and nicks, build member entries shaped
 * "JID/username nick", drop the current user from the members, and hand the room to
 * CMMessageManager, which also keeps each MultiUserChat keyed by group id. Most other operations
 * find that room through CMMessageManager.getMUCByGroupId and then call a membership, ownership,
 * nick or destroy action on it. The query methods catch failures and either return null or report
 * the failure to a listener.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.packet.XMPPError.Condition;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class CMGroupManager extends BaseGroupManager {

	/**
	 * Single shared instance, created lazily by getInstance and cleared by destroy.
	 */
	private static CMGroupManager instance = null;
	private MyLogger logger = MyLogger.getLogger("CMGroupManager");
	/**
	 * Read once in the constructor and never refreshed; only a new instance, built after destroy,
	 * reads the connection again.
	 */
	private XMPPConnection connection;


	private CMGroupManager() {	
		connection = XMPPConnectionManager.getInstance().getConnection();	
	}
	/**
	 * Older creation path: it configures the room on the client through setForm, caches it, then
	 * sends a TYPE_CREATEGROUP update message itself.
	 */
	@Deprecated
	private CMGroup createGroupAndClientSendNotify(String groupName,
			String description, String ownerNick,HashMap<String, String> members) 
					throws NoResponseException, NotConnectedException,
					XMPPErrorException, Exception {
		if (connection == null ||groupName == null || members == null) {
			throw new NullPointerException();
		}
		// checkGroupName returns the value used from here on, so the caller's string is replaced,
		// not only tested.
		groupName = SdkUtils.checkGroupName(groupName);
		if (!SdkUtils.checkNickName(ownerNick)) {
			throw new IllegalArgumentException("群主昵称不合法");
		}		
		if (members.entrySet().size()<= 0) {
			throw new IllegalArgumentException("请至少选择1个群成员");
		}		
		// The owner is the current user's address from SdkUtils.myJid, and it becomes the first
		// part of the room nick "owner ownerNick".
		String owner = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
		String groupId = generateGroupID();
		MultiUserChat muc = new MultiUserChat(connection,
				SdkUtils.getJidWithServiceName(groupId, true));
		List<CMMember> list = null;
		try {
			// 创建muc room
			muc.create(owner + " " + ownerNick);
			// Passes 0 as maxMember, so muc#roomconfig_maxusers is answered with "0".
			list = setForm(muc, groupName, description, members, 0);
			// 添加到MUCCache
			CMMessageManager.getInstance().addMUC(groupId, muc);
			CMGroup group = new CMGroup(groupId, groupName);
			// 将群主放在成员列表首位
			list.add(0, new CMMember(owner, ownerNick));
			group.setMembers(list);	
			// Sent only after the group holds the full list with the owner first, so the notice
			// carries every member.
			sendMemberUpdateMessage(muc, group, Type.TYPE_CREATEGROUP, null);
			return group;
		} catch (Exception e) {
			// Rollback runs only when setForm has returned a non-null list, i.e. after the room
			// was created and configured. Errors from cancel and destroy are swallowed so the
			// original exception is the one rethrown.
			if (list != null) {
				try {
					muc.sendConfigurationForm(new Form(Form.TYPE_CANCEL));
				} catch (Exception e2) {
				}
				try {
					muc.destroy("create error", null);
				} catch (Exception e2) {
				}
			}
			throw e;
		}
	}
	/**
	 * Creates, configures and fills the room; isNotify is not used (members are always invited),
	 * and the client sends no update message itself.
	 */
	private CMGroup createGroupAndServerSendNotify(String groupName,String description,String ownerNick,HashMap<String,String> members,boolean isNotify) throws NoResponseException, 
	                 XMPPErrorException, SmackException  {

		// The members null check must come before entrySet is read below.
		if (connection == null ||groupName == null || members == null) {
			throw new NullPointerException();
		}
		groupName = SdkUtils.checkGroupName(groupName);
		if (!SdkUtils.checkNickName(ownerNick)) {
			throw new IllegalArgumentException("群主昵称不合法");
		}	
		// The room JID is built from the generated id with flag true, while member JIDs below use
		// flag false.
		String groupId=generateGroupID();	
        MultiUserChat muc = new MultiUserChat(connection,SdkUtils.getJidWithServiceName(groupId, true));    
        String owner = SdkUtils.getAddressFromString(SdkUtils.myJid, false);              
        //将数据存入list中
        List<String> list = new ArrayList<String>();
		List<CMMember> mlist = new ArrayList<CMMember>();
        Set<Entry<String, String>> memberList = members.entrySet();    
        Map.Entry<String,String> member=null;
        Iterator<Entry<String, String>> iterator = memberList.iterator();
        while(iterator.hasNext()){
        	member=iterator.next();	                
            String memberId=member.getKey();
			String memberNick = member.getValue();	           
			// An invalid entry throws before the room is touched, so no partial group is created.
			if (!SdkUtils.checkUserName(memberId) ||
					!SdkUtils.checkNickName(memberNick)) {
				throw new IllegalArgumentException("用户名:" + memberId + "昵称:"
						+ memberNick + ",成员用户名或昵称不合法");
			}	
			// The current user is skipped, so listing oneself neither adds a second owner entry
			// nor counts toward the minimum; a map holding only the owner leaves size 0 and throws
			// below.
			if (!memberId.equals(owner)) {
				// Entry format is member JID, "/", then "username nick"; for example, user bob
				// with nick Bob gives "<bob JID>/bob Bob".
				list.add(SdkUtils.getJidWithServiceName(memberId, false) 
						+ "/" + memberId+ " " + memberNick);
				mlist.add(new CMMember(memberId, memberNick));
			}
            
        }	
        int size = mlist.size();		
        if (size <= 0)
        	throw new IllegalArgumentException("请至少选择1个群成员");
        // The owner string has the same "JID/username nick" shape as each member entry.
        CMMessageManager.getInstance().createGroup(muc, groupName, SdkUtils.getJidWithServiceName(owner, false) 
        		+ "/" + owner + " " + ownerNick, list);  
		CMGroup group = new CMGroup(groupId, groupName);
		// The owner is inserted at index 0 after the server call, so the returned member list
		// starts with the owner.
		mlist.add(0, new CMMember(owner, ownerNick));
		group.setMembers(mlist);
		return group;
	}



	/**
	 * 获取CMGroupManager实例
	 */
	protected static CMGroupManager getInstance() {
		// The unsynchronized test avoids taking the lock once the instance exists; the second test
		// inside the lock stops two threads that both saw null from building two managers.
		if(instance == null){
			synchronized (CMGroupManager.class) {
				if(instance == null){
					instance = new CMGroupManager();
				}
			}
		}
		return instance;
	}	

	/**
	 * 添加群成员
	 * 
	 * @param groupId
	 * @param members
	 * @param isNotify
	 * @throws NoResponseException
	 * @throws XMPPErrorException
	 * @throws NotConnectedException
	 */
	private List<CMMember> inviteMembersToGroup(
			String groupId, HashMap<String, String> members,boolean isNotify)
					throws NoResponseException, XMPPErrorException,
					NotConnectedException {
		// Built in step with usernames, so both lists hold the same members in the map's iteration
		// order.
		List<CMMember> list =new ArrayList<CMMember>();
		MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);
		List<String> usernames = new ArrayList<String>();
		for (Entry<String, String> en : members.entrySet()) {
			String username = en.getKey();
			String nick = en.getValue();
			// A bad entry throws XMPPErrorException with not_allowed, and because setMembership
			// comes after the loop, nothing is sent.
			if (!SdkUtils.checkUserName(username) ||
					!SdkUtils.checkNickName(nick)) {
				throw new XMPPErrorException(new XMPPError(Condition.not_allowed, "用户名或昵称不合法"));
			}
			usernames.add(SdkUtils.getJidWithServiceName(username, false) 
					+ "/" + username + " " + StringUtils.escapeForXML(nick));
			list.add(new CMMember(username, nick));
		}
		CMMessageManager.getInstance().setMembership(muc, usernames);
		return list;	
	}

	// 设置群属性信息
	private List<CMMember> setForm(MultiUserChat muc, String groupName,
			String description, HashMap<String, String> members, int maxMember)
					throws NoResponseException, XMPPErrorException,
					NotConnectedException {
		// 获取服务器默认提供的配置表单
		Form form = muc.getConfigurationForm();
		// 根据默认配置表单生成答复表单，保持原先默认配置不变只更改需要的配置项
		Form submitForm = form.createAnswerForm();
		// Fields without a variable name and hidden fields get no default answer.
		for (FormField field : form.getFields()) {
			if (!FormField.TYPE_HIDDEN.equals(field.getType())
					&& field.getVariable() != null) {
				//设置默认值作为答复
				submitForm.setDefaultAnswer(field.getVariable());
			}
		}
		// 参数配置  
		List<String> usernames = new ArrayList<String>();
		// Stays null until a member other than the owner is added, so a map holding only the owner
		// returns null rather than an empty list.
		List<CMMember> list = null;
		String owner = SdkUtils.getAddressFromString(SdkUtils.myJid, false);
		for (Entry<String, String> en : members.entrySet()) {
			String username = en.getKey();
			String nick = en.getValue();
			if (!SdkUtils.checkUserName(username) ||
					!SdkUtils.checkNickName(nick)) {
				throw new IllegalArgumentException("用户名:" + username + "昵称:"
						+ nick + ",成员用户名或昵称不合法");
			}
			/*
			 * 群账户在创建时不应该将群创建者置入成员名单列表中,
			 */
			if(username.equals(owner)){
				continue;
			}			
			usernames.add(SdkUtils.getJidWithServiceName(username, false) 
					+ "/" + username + " " + nick);
			if (list == null) {
				list = new ArrayList<CMMember>();
			}
			list.add(new CMMember(username, nick));
		}
		// Receives an empty list when only the owner was given.
		submitForm.setAnswer("muc#roomconfig_roommembers", usernames);
		// 设置群名称
		submitForm.setAnswer("muc#roomconfig_roomname", groupName);
		// 是否允许游客发言
		submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
		// 房间是否持久
		submitForm.setAnswer("muc#roomconfig_persistentroom", true);
		// 是否只允许群成员发言
		submitForm.setAnswer("muc#roomconfig_membersonly", true);
		// 允许成员邀请用户加入群聊天
		submitForm.setAnswer("muc#roomconfig_allowinvites", true);
		// 房间是否公开
		submitForm.setAnswer("muc#roomconfig_publicroom", false);
		//此选项即“讨论组”
		submitForm.setAnswer("muc#roomconfig_isdiscussionroom", true);
		//允许成员修改主题
		submitForm.setAnswer("muc#roomconfig_changesubject", true);
		//是否需要记录日志
		submitForm.setAnswer("muc#roomconfig_enablelogging", true);
		// 允许修改昵称
		submitForm.setAnswer("x-muc#roomconfig_canchangenick", false);
		// 允许注册
		submitForm.setAnswer("x-muc#roomconfig_registration", false);
		// whois and maxusers are answered as single-item string lists.
		List<String> whois = new ArrayList<String>();
		// 所有人可查看用户jid
		whois.add("anyone");
		submitForm.setAnswer("muc#roomconfig_whois", whois);
		
		// 最大人数
		List<String> maxusers = new ArrayList<String>();
		maxusers.add(maxMember + "");
		submitForm.setAnswer("muc#roomconfig_maxusers", maxusers);
		// 完成设置房间配置表单

		muc.sendConfigurationForm(submitForm);
		// 返回群成员列表（不含群主）
		return list;
	}

	/**
	 * 更改群的名称
	 */
	@Override
	public void changeGroupName(String groupId, String newGroupName)throws Exception {
		// The new name passes through checkGroupName, and the value it returns is the one sent.
		MultiUserChat muc=CMMessageManager.getInstance().getMUCByGroupId(groupId);
		CMMessageManager.getInstance().changeGroupName(muc, SdkUtils.checkGroupName(newGroupName));		
	}

	/**
	 * 更改群内 的昵称
	 * @param groupId 群组id
	 * @param nickName 昵称
	 */
	@Override
	public void changeNickname(String groupId, String nickName)
			throws Exception {
		MultiUserChat muc= CMMessageManager.getInstance().getMUCByGroupId(groupId);
		// The nick is checked after the room lookup; an invalid nick still stops before any change
		// is sent.
		if (!SdkUtils.checkNickName(nickName)) {
			throw new IllegalArgumentException("昵称不合法，请重新输入");
		}
		// The room nick keeps the "username nick" form.
		muc.changeNickname(SdkUtils.getAddressFromString(SdkUtils.myJid, false) + " " + nickName);		
	}

	/**
	 * 创建群组，成员以用户名和昵称的HashMap给出
	 */
	public CMGroup createGroup(String groupName, String description,String nickName,HashMap<String, String> members) 
			throws NoResponseException, NotConnectedException,Exception {
		// Map form: goes through the server-notify path with isNotify false.
		return createGroupAndServerSendNotify(groupName,description,nickName,members,false);				
	}

	@Override
	public CMGroup createGroup(String groupName, String description, String ownerNick,List<CMMember> memberList) 
			throws NoResponseException, NotConnectedException,Exception {
		// Unlike the map form, a missing connection is reported as NotConnectedException here, not
		// NullPointerException.
		if (connection == null) {
			throw new NotConnectedException();
		} else if (groupName == null || memberList == null) {
			throw new NullPointerException();
		}
		groupName = SdkUtils.checkGroupName(groupName);
		if (!SdkUtils.checkNickName(ownerNick)) {
			throw new IllegalArgumentException("群主昵称不合法");
		}
		String groupId = generateGroupID();
		MultiUserChat muc = new MultiUserChat(connection,
				SdkUtils.getJidWithServiceName(groupId, true));
		String owner = SdkUtils
				.getAddressFromString(SdkUtils.myJid, false);

		// SdkUtils.listUnique removes duplicates before validation, and its result is the list
		// sent and returned.
		List<CMMember> list = SdkUtils.listUnique(memberList);

		// Every entry is validated, including one matching the owner, before the owner is removed.
		for(CMMember member : list){
			if(member == null){
				throw new IllegalArgumentException("CMMember is null ");
			}

			String memberId = member.getMemberId();
			String memberNick = member.getMemberNick();
			if (!SdkUtils.checkUserName(memberId) ||
					!SdkUtils.checkNickName(memberNick)) {
				throw new IllegalArgumentException("用户名:" + memberId + "昵称:"
						+ memberNick + ",成员用户名或昵称不合法");
			}
		}
		CMMember ownerMember = new CMMember(owner, ownerNick);
		// The owner entry is removed only when list.contains finds a CMMember equal to one built
		// from owner and ownerNick.
		if(list.contains(ownerMember)){
			list.remove(ownerMember);
		}
		int size = list.size();
		if (size <= 0)
			throw new IllegalArgumentException("请至少选择1个群成员");
		CMMessageManager.getInstance().createGroup(muc, groupName, SdkUtils.getJidWithServiceName(owner, false) 
				+ "/" + owner + " " + ownerNick, CMMessageManager.toEntries(list)); 
		CMGroup group = new CMGroup(groupId, groupName);
		// The owner goes first in the returned group's member list.
		list.add(0, ownerMember);
		group.setMembers(list);
		return group;
	

	}
	/**
	 * 接受或拒绝群邀请
	 * @param groupId 群id
	 * @param inviterId 邀请人id
	 * @param isAccept 是否接受邀请,false-拒绝  true-接受
	 */
	@Override
	public void dealGroupInvitation(String groupId, String inviterId,
			boolean isAccept) throws NotConnectedException, NoResponseException,
	XMPPException {
		// Only inviterId is checked; groupId is passed on as given, and the inviter is turned into
		// a JID with flag false.
		if (!SdkUtils.checkUserName(inviterId)) {
			throw new IllegalArgumentException("inviter 成员id不合法");
		}
		CMMessageManager.getInstance().dealGroupInvitation(groupId, SdkUtils.getJidWithServiceName(inviterId, false), isAccept);	
	}
	/**
	 * 清除实例 
	 */
	protected void destroy() {
		// Only the static reference is dropped, so the next getInstance builds a fresh manager
		// that reads the connection again.
		instance = null;

	}
	/**
	 * 解散群组
	 * @param groupId 群id
	 */
	@Override
	public void destroyGroup(String groupId) throws NoResponseException,
	XMPPErrorException, NotConnectedException {
		// Destroys the room with no reason and no alternate room.
		CMMessageManager.getInstance().getMUCByGroupId(groupId).destroy(null, null);
	}

	/**
	 * 退出群
	 * @param groupId 群id
	 */
	@Override
	public void exitGroup(String groupId) throws NoResponseException,
	XMPPErrorException, NotConnectedException {
		// A live, authenticated connection is required before the server is contacted.
		if (connection == null || !connection.isConnected()
				|| !connection.isAuthenticated()) {
			throw new NotConnectedException();
		}
		// The user leaves by revoking their own membership. The MUC is removed from the cache only if the
		// kick did not throw.
		CMMessageManager.getInstance().getMUCByGroupId(groupId)
		.revokeMembership(StringUtils.parseBareAddress(SdkUtils.myJid));
		CMMessageManager.getInstance().removeMUC(groupId);
	}

	/**
	 * 从服务端获取当前登陆用户的群列表
	 * @param listener 用户界面回调
	 */
	@Override
	public void getGroupListFromServer(CMChatListener.OnGroupListener listener) {
		if (listener == null) {
			throw new NullPointerException("listener should't be null");
		}
		// 添加服务端中登陆用户的群列表MUCCache
		java.util.Collection<HostedRoom> gList = null;
		List<CMGroup> groups = new ArrayList<CMGroup>();
		CMGroup group;
		try {
			// Lists every room on the configured conference service; each becomes a CMGroup, and
			// its MultiUserChat is cached under the group id so later lookups by id find it.
			gList = MultiUserChat.getHostedRooms(connection,CMChatConfig.ServerConfig.xmppConferenceServiceName);
			MultiUserChat muc;
			for (HostedRoom room : gList) {
				group = new CMGroup(SdkUtils.getAddressFromString(
						room.getJid(), true), room.getName());  		
				// The mute flag comes from CMMessageManager, where muteNotifications stores it.
				group.setMute(CMMessageManager.getInstance().isMute(group.getGroupId()));
				muc = new MultiUserChat(connection, room.getJid());
				CMMessageManager.getInstance().addMUC(group.getGroupId(), muc);
				groups.add(group);
			}
		} catch (NotConnectedException e) {
			// 未成功连接服务器，获取群列表失败
			e.printStackTrace();
			// Each failure reports to the listener and returns, so onSuccess runs only after every
			// room is processed; groups built before the error are not delivered, though their
			// rooms stay cached.
			listener.onFailed("获取群列表失败，未连接服务器");
			return;
		} catch (NoResponseException e) {
			// 连接服务器超时，获取群列表失败
			e.printStackTrace();
			listener.onFailed("获取群列表失败，连接服务器超时");
			return;
		} catch (Exception e) {
			//其他未知异常
			e.printStackTrace();
			listener.onFailed("获取群列表失败");
			return;
		}
		listener.onSuccess(groups);	
	}
	/**
	 * 从服务器获取该群所有成员
	 * @param groupId 群id
	 * @return ArrayList<CMMember>
	 */
	@Override
	public ArrayList<CMMember> getGroupMembersfromServer(String groupId) {
		// checkGroupId runs outside the try, so anything it throws reaches the caller instead of
		// becoming a null result.
		SdkUtils.checkGroupId(groupId);
		ArrayList<CMMember> finalMember = new ArrayList<CMMember>();
		try {
			// 添加群主
			CMMember groupOwner = getOwnersFromServer(groupId);
			// The owner is added first, so a successful result has the owner at index 0 and
			// members after.
			finalMember.add(groupOwner);
			// 添加群成员
			ArrayList<CMMember> appMember = getMemberListFromServer(groupId);
			if (appMember != null) {
				finalMember.addAll(appMember);
			}
		} catch (Exception e) {
			logger.e("群id：" + groupId);
			e.printStackTrace();
			// Any failure returns null, not a partial list, so null means error while a one-item
			// list means the group has only its owner.
			finalMember = null;
		} 

		return finalMember;
	}
	/**
	 * 从服务器获取群名称
	 * @param groupId 群id
	 * @return 群名称
	 */
	@Override
	public String getGroupNamefromServer(String groupId) {
		SdkUtils.checkGroupId(groupId);
			String groupName = null;
				try {
					// Uses the current connection from XMPPConnectionManager rather than the
					// field, and a failed room-info fetch leaves the result null even if a cached
					// name exists.
					RoomInfo info = MultiUserChat.getRoomInfo(
							XMPPConnectionManager.getInstance().getConnection(),
							SdkUtils.getJidWithServiceName(groupId, true));
					// Fallback order is cached name, then subject, then description, with empty
					// strings treated as absent; for example, cached "" and subject "Team" give
					// "Team".
					groupName = CMMessageManager.getInstance().getGroupName(SdkUtils.getJidWithServiceName(groupId, true));
					if (groupName == null || groupName.equals("")) {
						groupName = info.getSubject();
						if (groupName == null || groupName.equals("")) {
							groupName = info.getDescription();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			return groupName;
	}
	/**
	 * 从服务器获取该群群主信息
	 * @param groupId 群id
	 * @return CMMember
	 */
	@Override
	public CMMember getGroupOwnerfromServer(String groupId) {
		SdkUtils.checkGroupId(groupId);
		CMMember groupOwner = null;		
			try {
				// Failures are logged and turned into a null owner.
				groupOwner = getOwnersFromServer(groupId); 						
			} catch (Exception e) {
				logger.e("群id：" + groupId);
				e.printStackTrace();
				groupOwner = null;
			} 
		return groupOwner;
	}

	/**
	 * 邀请成员加入群组
	 * @param groupId 群组id
	 * @param members 成员hashmap
	 */
	public List<CMMember> inviteMembersToGroup(String groupId,HashMap<String, String> members) 
			throws NoResponseException, XMPPErrorException, NotConnectedException {
		// Map form: delegates with isNotify false, so bad entries raise XMPPErrorException, not
		// IllegalArgumentException.
		return inviteMembersToGroup(groupId,members,false);
	}
	/**
	 * 邀请群成员加入群
	 * @param groupId 群id
	 * @param memberList memberId & memberNickName 
	 */
	@Override
	public List<CMMember> inviteMembersToGroup(String groupId,List<CMMember> memberList) 
			throws NoResponseException, XMPPErrorException, NotConnectedException {
		MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);

		// The de-duplicated list is the one validated, sent and returned.
		List<CMMember> list = SdkUtils.listUnique(memberList);
		
		if(list==null){
			throw new IllegalArgumentException("memberList is null");
		}
		for(CMMember member : list){
			if(member == null){
				throw new IllegalArgumentException("CMMember is null");
			}
			if (!SdkUtils.checkUserName(member.getMemberId()) ||
					!SdkUtils.checkNickName(member.getMemberNick())) {
				throw new IllegalArgumentException("用户名:" + member.getMemberId() + "昵称:"
						+ member.getMemberNick() + ",成员用户名或昵称不合法");
			}
		}
		// setMembership is called only after every entry passes validation.
		CMMessageManager.getInstance().setMembership(muc, CMMessageManager.toEntries(list)); 
		return list;
	}

	/**
	 * 将成员踢出群聊
	 * @param groupId 群id
	 * @param memberId 群成员id
	 */
	@Override
	public void kickMemberFromGroup(String groupId, String memberId)
			throws NoResponseException, XMPPErrorException,
			NotConnectedException {
		if (!SdkUtils.checkUserName(memberId)) {
			throw new IllegalArgumentException("成员id不合法");
		}
		// Membership is revoked by the member's JID built with flag false.
		CMMessageManager.getInstance().getMUCByGroupId(groupId)
		.revokeMembership(SdkUtils.getJidWithServiceName(memberId, false));
	}
	/**
	 * 消息免打扰设置
	 */
	@Override
	public void muteNotifications(String groupId, boolean isSilent)
			throws Exception {
		// Stored through CMMessageManager, which getGroupListFromServer reads back with isMute.
		CMMessageManager.getInstance().setMute(groupId, isSilent);
	}
	
	/**
	 * 转让群
	 * @param groupId 群id
	 * @param newOwnerId 新群主id
	 */
	@Override 
	public void transferGroup(String groupId, String newOwnerId)
			throws NoResponseException, XMPPErrorException,
			NotConnectedException {
		MultiUserChat muc = CMMessageManager.getInstance().getMUCByGroupId(groupId);;
		if (!SdkUtils.checkUserName(newOwnerId)) {
			throw new IllegalArgumentException("新群主id不合法");
		}
		// The new owner is granted ownership and the current owner steps down to member.
		muc.grantOwnership(SdkUtils.getJidWithServiceName(newOwnerId, false));
		// Runs only after grantOwnership returns; if that call throws, this line is not reached
		// and the caller keeps its current role.
		muc.grantMembership(StringUtils.parseBareAddress(SdkUtils.myJid));
		
	}
	
	

	//群通知保存类型
	public enum Type {
		TYPE_CREATEGROUP, TYPE_KICKMEMBER, TYPE_ADDMEMBER,TYPE_EXITGROUP,TYPE_OTHER;
		public static Type fromString(String name) {
			// An unknown or null name becomes TYPE_OTHER, because valueOf throws for both and the
			// catch absorbs it.
			try {
				return Type.valueOf(name);
			} catch (Exception e) {			
				return Type.TYPE_OTHER;
			}
		}
	}

}
