/*
 * Tests the SMS screen's recipient field and its sending. SentTexts replaces Robolectric's
 * SmsManager shadow and records every recipient with the joined text. commit types a recipient and
 * touches the recipient area so the screen takes it. Both tests read the chosen recipients from
 * the application-wide Selector map, which is keyed by number or by contact id.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactAppTest;
import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.AppRunner;

@RunWith(AppRunner.class)
@Config(shadows = SMSActivityTest.SentTexts.class)
public class SMSActivityTest extends ContactAppTest {

    /** Robolectric's SmsManager shadow, keeping every number a text went to, not only the last. */
    @Implements(SmsManager.class)
    public static class SentTexts extends ShadowSmsManager {
        /**
         * The map is static and concurrent because it outlives a single test and may be written
         * off the main thread; a second text to the same number replaces the first.
         */
        static final Map<String, String> sent = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected void sendMultipartTextMessage(String to, String center, ArrayList<String> parts,
                ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            // Calls the parent first so that Robolectric's own record of the last text is kept as
            // well.
            super.sendMultipartTextMessage(to, center, parts, sentIntents, deliveryIntents);
            // Parts are joined with no separator, so a text that was split is stored exactly as
            // typed.
            sent.put(to, String.join("", parts));
        }
    }

    private static void commit(SMSActivity sms, String typed) {
        ((AutoCompleteTextView) sms.findViewById(R.id.tv_contact)).setText(typed);
        // The touch on the recipient area is what makes the screen add the typed text as a
        // recipient; setText alone adds nothing.
        sms.findViewById(R.id.layout_to).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void suggestedAndTypedRecipientsGetTheMessageAndOtherTextIsRefused() {
        download("100");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // A phone's SMS service, which SmsManager asks for the SMS subscription when it splits a text.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
            public IBinder asBinder() {
                return new Binder();
            }
        }));
        // SmsManager keeps the default instance the first test in this sandbox made, shadowed
        // without SentTexts; put one made under this test's shadows in its place.
        ReflectionHelpers.setStaticField(SmsManager.class, "DEFAULT_INSTANCE",
                SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.DEFAULT_SUBSCRIPTION_ID));
        // The map is static, so texts from earlier tests are removed before this one sends.
        SentTexts.sent.clear();
        SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
        AutoCompleteTextView to = sms.findViewById(R.id.tv_contact);
        to.setText("wf");
        // "wf" must match exactly one stored employee, and the suggestions are filtered on a
        // worker thread, so the test waits for the count to reach 1.
        waitFor(() -> to.getAdapter().getCount() == 1);
        ListView suggestions = new ListView(sms);
        suggestions.setAdapter(to.getAdapter());
        // Calls the listener directly with a list that shares the field's adapter, picking
        // position 0, the only suggestion.
        to.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        // The picked suggestion's text is then committed like a typed recipient.
        commit(sms, to.getText().toString());
        commit(sms, "张三丰");
        // A name that matches no contact and is not a number is refused with this toast.
        assertEquals("您输入的联系人不合法！", ShadowToast.getTextOfLatestToast());
        commit(sms, "10086");
        // The suggestion is keyed by its mobile and the typed number by itself.
        assertEquals(Set.of("13800000003", "10086"), ContactApplication.Selector.mSelectedEmployees.keySet());

        ((EditText) sms.findViewById(R.id.et_content)).setText("下午三点开会");
        sms.findViewById(R.id.btn_send).performClick();
        waitFor(() -> "发送完毕！".equals(ShadowToast.getTextOfLatestToast()));
        // Each recipient gets the full text, and the content field is emptied once sending is
        // done.
        assertEquals(Map.of("13800000003", "下午三点开会", "10086", "下午三点开会"), SentTexts.sent);
        assertEquals("", ((EditText) sms.findViewById(R.id.et_content)).getText().toString());
    }

    @Test
    public void aNumberIsTypedBesideAPickedContactWithoutNumbers() {
        SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
        // as the contact picker leaves a contact stored without mobile and short number
        SimpleEmployee noNumbers = new SimpleEmployee();
        noNumbers.setId("1005");
        noNumbers.setName("赵敏");
        ContactApplication.Selector.mSelectedEmployees.put("1005", noNumbers);
        // With a picked contact that has no numbers already present, a typed number is still added
        // beside it under its own key.
        commit(sms, "10086");
        assertEquals(Set.of("1005", "10086"), ContactApplication.Selector.mSelectedEmployees.keySet());
    }
}
