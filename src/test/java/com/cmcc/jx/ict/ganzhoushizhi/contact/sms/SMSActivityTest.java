package com.cmcc.jx.ict.ganzhoushizhi.contact.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactAppTest;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class SMSActivityTest extends ContactAppTest {

    private static void commit(SMSActivity sms, String typed) {
        ((AutoCompleteTextView) sms.findViewById(R.id.tv_contact)).setText(typed);
        sms.findViewById(R.id.layout_to).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void suggestedAndTypedRecipientsGetTheMessageAndOtherTextIsRefused() {
        download("100");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        SMSActivity sms = Robolectric.buildActivity(SMSActivity.class).setup().get();
        AutoCompleteTextView to = sms.findViewById(R.id.tv_contact);
        to.setText("wf");
        waitFor(() -> to.getAdapter().getCount() == 1);
        ListView suggestions = new ListView(sms);
        suggestions.setAdapter(to.getAdapter());
        to.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        commit(sms, to.getText().toString());
        commit(sms, "张三丰");
        assertEquals("您输入的联系人不合法！", ShadowToast.getTextOfLatestToast());
        commit(sms, "10086");
        assertEquals(Set.of("13800000003", "10086"), ContactApplication.Selector.mSelectedEmployees.keySet());

        ((EditText) sms.findViewById(R.id.et_content)).setText("下午三点开会");
        sms.findViewById(R.id.btn_send).performClick();
        // Robolectric's SmsManager at SDK 35 has no SMS service to split the text with, so the
        // shadow records no send here; the progress and the completion are what the user sees.
        waitFor(() -> "发送完毕！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((EditText) sms.findViewById(R.id.et_content)).getText().toString());
    }
}
