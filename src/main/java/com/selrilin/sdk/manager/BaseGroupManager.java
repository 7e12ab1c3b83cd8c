/*
 * Abstract base for group (multi-user chat room) management. It declares the operations a concrete
 * manager must supply, such as create, destroy, transfer, leave, invitation handling, renaming and
 * member queries. It also provides shared helpers. The helpers look up a group's MultiUserChat
 * through CMMessageManager, turn Smack Affiliate entries into CMMember objects, and send a
 * group-chat message that carries a MemberUpdatedMessageExtention.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.extentions.MemberUpdatedMessageExtention;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;

public abstract class BaseGroupManager {
	
		
	/**
	 * 内部调用，产生群id
	 * @return
	 */
	protected synchronized static String generateGroupID() {
		// 系统当前的时间
		long time = System.currentTimeMillis();
		// The ID is "a", then the current time in milliseconds, then three random digits. The
		// method is synchronized, but two calls in the same millisecond differ only in the random
		// suffix.
		return "a" + time + String.format("%03d", new java.util.Random().nextInt(1000));
	}
	
	/**
	 * 由群成员信息生成CMMember
	 * @param affiliate
	 *            群成员信息
	 * @return CMMember
	 */
	protected CMMember compriseCMMember(Affiliate affiliate) {
		// The member's user comes from the affiliate JID; the display name comes only from the
		// nick.
		String user = SdkUtils.getAddressFromString(affiliate.getJid(),false);
		String oldNick = affiliate.getNick();
		if (oldNick != null) {
			int separationPosition = oldNick.indexOf(" "); // 取昵称中第一个空格之后的部分
			if (separationPosition != -1) {
				// For example, the nick "u1 Tom Lee" gives the display name "Tom Lee". A nick with
				// no space, or a null nick, gives a null display name.
				return new CMMember(user, oldNick.substring(separationPosition + 1, oldNick.length()));
			} 
		}
		return new CMMember(user, null);
	}
	
	protected abstract CMGroup createGroup(String groupId,String groupName,  String reason, List<CMMember> members)  throws SmackException.NoResponseException, 
	SmackException.NotConnectedException, Exception;
	
	protected abstract void destroyGroup(String groupId) throws NoResponseException, XMPPErrorException, NotConnectedException;
	
	protected abstract void transferGroup(String groupId,String newOwner) throws NoResponseException, XMPPErrorException, NotConnectedException;
	
	protected abstract void exitGroup(String groupId) throws NoResponseException, XMPPErrorException, NotConnectedException;
	
	protected abstract void dealGroupInvitation(String groupId,String inviter,boolean accept) throws XMPPException, NotConnectedException, NoResponseException;
	
	protected abstract void changeGroupName(String groupId,String groupName) throws Exception;
	
	protected abstract void changeNickname(String groupId, String nickName) throws Exception;
	
	protected abstract void muteNotifications(String groupID,boolean isMute) throws Exception;
	
	protected abstract void getGroupListFromServer(CMChatListener.OnGroupListener listener);
	
	protected abstract ArrayList<CMMember> getGroupMembersfromServer(String groupId);
	
	protected abstract CMMember getGroupOwnerfromServer(String groupId);
	
	protected abstract String getGroupNamefromServer(String groupId);
	
	protected abstract List<CMMember> inviteMembersToGroup(String groupId,List<CMMember> memberList) throws NoResponseException, XMPPErrorException, NotConnectedException;
	
	protected abstract void kickMemberFromGroup(String groupId,String member) throws NoResponseException, XMPPErrorException, NotConnectedException;
	
	/**
	 * Errors are printed and swallowed, so the caller gets no signal that sending failed.
	 */
	protected void sendMemberUpdateMessage(MultiUserChat muc,CMGroup group,CMGroupManager.Type type,ArrayList<String> modesList) {
		try {
			// The message goes to the group's own JID, built from the group id, as a groupchat
			// message.
			Message message = new Message(SdkUtils.getJidWithServiceName(group.getGroupId(),true), Message.Type.groupchat);
			MemberUpdatedMessageExtention updateExt = new MemberUpdatedMessageExtention(type);
			updateExt.setGroupId(group.getGroupId());
			// Only TYPE_CREATEGROUP sets a body and adds the group name and members to the
			// extension. Every other type sends the extension with just the group id.
			switch (type) {
			case TYPE_CREATEGROUP:
				message.setBody("create group");
				updateExt.setGroupName(group.getGroupName());
				updateExt.setMembers(group.getMembers());
				break;
			default:
				break;
			}
			message.addExtension(updateExt);
			muc.sendMessage(message);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Any exception, including one caused by a failed chat lookup, is printed and the method
	 * returns null rather than an empty list. Callers must therefore check for null.
	 */
	protected ArrayList<CMMember> getMemberListFromServer(String groupId) {
		CMMember mtChatMember = null;
		MultiUserChat multiChat = CMMessageManager.getInstance().getMUCByGroupId(groupId);
		try {
			Collection<Affiliate> members = multiChat.getMembers();
			// 群成员
			ArrayList<CMMember> groupMemberList = new ArrayList<CMMember>();
			// Each affiliate becomes one CMMember in server order, with its nick split as in
			// compriseCMMember.
			for (Affiliate affiliate : members) {
				mtChatMember = compriseCMMember(affiliate);
				groupMemberList.add(mtChatMember);
			}
			return groupMemberList;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Unlike getMemberListFromServer, errors here propagate to the caller.
	 */
	protected CMMember getOwnersFromServer(String groupId) throws NoResponseException, XMPPErrorException, NotConnectedException {
		MultiUserChat multiChat = CMMessageManager.getInstance().getMUCByGroupId(groupId);
			Collection<Affiliate> owners = multiChat.getOwners();
				// Returns after the first owner, so at most one owner is reported; an empty owner
				// list gives null.
				for (Affiliate affiliate : owners) {
					return compriseCMMember(affiliate);
			    }
			return null;
	}
	
}
