/*
 * Connection listener that holds an app-level OnConnectionListener. Its own callbacks only forward
 * to the base class; the anonymous subclass in CMAccountManager supplies the real behaviour.
 * Equality and hash depend only on the wrapped listener.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;

import org.jivesoftware.smack.AbstractConnectionListener;

public class CMAbstractConnectionListener extends AbstractConnectionListener {
	private CMChatListener.OnConnectionListener listener = null;
	
	 public CMAbstractConnectionListener(
				CMChatListener.OnConnectionListener listener) {
			super();
			this.listener = listener;
		}

	@Override
	    public void connectionClosed() { 
		 super.connectionClosed();
	    }

	    @Override
	    public void connectionClosedOnError(Exception e) {
	    	super.connectionClosedOnError(e);
	    }

	    @Override
	    public void reconnectionSuccessful() {
	    	super.reconnectionSuccessful();
	    }
	    /**
	     * Two wrappers around the same app listener compare equal, even if they are different
	     * subclasses, because only the listener field is compared.
	     */
	    @Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof CMAbstractConnectionListener))
				return false;
			CMAbstractConnectionListener other = (CMAbstractConnectionListener) obj;
			if (listener == null) {
				if (other.listener != null)
					return false;
			} else if (!listener.equals(other.listener))
				return false;
			return true;
		}
	    /**
	     * Consistent with equals: the hash depends only on the wrapped listener, and a null
	     * listener gives 31.
	     */
	    @Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((listener == null) ? 0 : listener.hashCode());
			return result;
		}

}
