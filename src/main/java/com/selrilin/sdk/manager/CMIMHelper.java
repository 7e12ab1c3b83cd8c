/*
 * Static access point that hands out the SDK's manager singletons and registers listeners through
 * SdkUtils; it holds no state of its own.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;


public class CMIMHelper {	
	
	public static CMAccountManager getCmAccountManager() {
		return CMAccountManager.getInstance();
	}

	public static CMMessageManager getCmMessageManager() {
		return CMMessageManager.getInstance();
	}

	/**
	 * CMGroupManager.getInstance is protected, so this public method is the way code outside the
	 * package, other than subclasses, obtains the manager.
	 */
	public static CMGroupManager getCmGroupManager(){
		return CMGroupManager.getInstance();
	}
	
	public static CMContactManager getCmContactManager(){
		return CMContactManager.getInstance();
	}
	
	public static void  addListeners(CMContactListener contactListener,CMChatListener.CMMessageReceivedCallBack msgListen) throws NullPointerException{
		SdkUtils.addListeners(contactListener, msgListen);
	}
	
	public static HistoryMessageManager  getHistoryMessageManager(){
		return HistoryMessageManager.getInstance();
	}
	
	/**
	 * Smack's ReconnectionManager restarts its attempt counter with every reconnection run, so
	 * there is nothing left to reset.
	 */
	public static void resetAttempts(){
	}
		
}
