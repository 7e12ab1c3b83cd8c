/*
 * Turns phone broadcasts into a ContactPhoneState and hands it to ContactDisplayService through
 * startService, under the extra "phonestate". It does nothing while caller display is disabled in
 * ContactConfig. Outgoing calls are marked with state -1; for any other action the state comes
 * from TelephonyManager's current call state.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.display;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;

public class ContactDisplayReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    if (!ContactConfig.CallerDisplay.isEnable()) {
            return;
        }
		ContactPhoneState state = null;
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			state = new ContactPhoneState();
			state.setPhonenum(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			// -1 marks an outgoing call
			state.setState(-1);
		} else {
			// Any action other than a new outgoing call is treated as a phone-state change; the
			// state is read from TelephonyManager at this moment, not from the intent.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			state = new ContactPhoneState();
			// This extra may be absent, in which case the number is null.
			state.setPhonenum(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_IDLE:
				state.setState(TelephonyManager.CALL_STATE_IDLE);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				state.setState(TelephonyManager.CALL_STATE_RINGING);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				state.setState(TelephonyManager.CALL_STATE_OFFHOOK);
				break;
			// An unlisted call state leaves setState uncalled.
			default:
				break;
			}
		}
		// Putting the state object in an extra requires ContactPhoneState to be Serializable or
		// Parcelable; the service must read it under the same "phonestate" key.
		context.startService(new Intent(context, ContactDisplayService.class).putExtra("phonestate", state));
	}

}
