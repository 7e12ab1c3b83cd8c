/*
 * Exercises the caller-display settings screen and checks their effect on the incoming-call card,
 * using ContactDisplayServiceTest's helpers to store contacts, deliver phone states and read
 * cards. Two companies each hold a contact with the same mobile and short number, so the default
 * company picked in the dialog decides which name the card shows. The test toggles the mobile
 * switch, picks style 3 on the style screen, then delivers a ringing state and inspects the card.
 * Switching the feature off last must make a new ringing state produce nothing.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static com.cmcc.jx.ict.ganzhoushizhi.contact.display.ContactDisplayServiceTest.cards;
import static com.cmcc.jx.ict.ganzhoushizhi.contact.display.ContactDisplayServiceTest.deliver;
import static com.cmcc.jx.ict.ganzhoushizhi.contact.display.ContactDisplayServiceTest.phoneState;
import static com.cmcc.jx.ict.ganzhoushizhi.contact.display.ContactDisplayServiceTest.store;
import static com.cmcc.jx.ict.ganzhoushizhi.contact.display.ContactDisplayServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Company;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.AppRunner;

@RunWith(AppRunner.class)
public class CallerDisplaySettingsActivityTest extends AppTest {

    /**
     * Inserts one company through the provider; the default-company dialog later lists exactly the
     * two rows added here.
     */
    private void company(String id, String name) {
        ContentValues row = new ContentValues();
        row.put(Company.KEY_COMPANY_ID, id);
        row.put(Company.KEY_COMPANY_NAME, name);
        row.put(Company.KEY_LOCKED, "0");
        app.getContentResolver().insert(Company.CONTENT_URI, row);
    }

    @Test
    public void settingsChooseCompanyNumberAndStyleOfTheCardAndSwitchItOff() {
        company("c1", "甲公司");
        company("c2", "乙公司");
        store(app, "c1", "李娜", "13900000009", "6609", "工程师");
        store(app, "c2", "李娜(乙)", "13900000009", "6609", "经理");
        CallerDisplaySettingsActivity settings = Robolectric.buildActivity(CallerDisplaySettingsActivity.class).setup().get();

        settings.findViewById(R.id.layout_default_company).performClick();
        ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.lv_alert_content);
        // The adapter can be null before the list loads, so it is checked first inside the polled
        // condition.
        until(() -> companies.getAdapter() != null && companies.getAdapter().getCount() == 2);
        // Position 1 is c2, as the name asserted next confirms.
        companies.performItemClick(null, 1, 0);
        assertEquals("乙公司", ((TextView) settings.findViewById(R.id.tv_default_company)).getText().toString());

        // Clicked before the call; the card checked later must have no tv_mobile view.
        settings.findViewById(R.id.tb_mobile).performClick();
        settings.findViewById(R.id.layout_style).performClick();
        Intent styleScreen = shadowOf(settings).getNextStartedActivity();
        CallerDisplayStyleSelectActivity style = Robolectric.buildActivity(CallerDisplayStyleSelectActivity.class, styleScreen).setup().get();
        style.findViewById(R.id.rb_style_03).performClick();
        // The style is stored as soon as the radio button is clicked, with no save step.
        assertEquals(3, ContactConfig.CallerDisplay.getStyle());

        // 6609 is the short number both contacts share, so the card's name depends only on the
        // default company chosen above.
        deliver(app, null, phoneState(app, TelephonyManager.CALL_STATE_RINGING, "6609"));
        until(() -> cards(app).size() == 1);
        View card = cards(app).get(0);
        assertNull(card.findViewById(R.id.tv_mobile));
        // The card built in style 3 spans the full width.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card.getLayoutParams().width);
        // The c2 contact's name followed by its mobile, confirming the default company was applied
        // to the lookup.
        assertEquals("李娜(乙)(13900000009)", text(card, R.id.tv_name));

        settings.findViewById(R.id.tb_enable).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.layout_shownumber_detail).getVisibility());
        // With the switch off, delivering the same ringing state returns null.
        assertNull(deliver(app, null, phoneState(app, TelephonyManager.CALL_STATE_RINGING, "6609")));
    }
}
