/*
 * Checks the data-sync settings screen. Its switch turns sync off in ContactConfig, and choosing
 * the second company in the update dialog downloads that company's contacts and a version row,
 * after which both the choice dialog and the progress dialog are closed.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactAppTest;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import host.AppRunner;

@RunWith(AppRunner.class)
public class DataSyncSettingsActivityTest extends ContactAppTest {

    @Test
    public void switchTurnsSyncOffAndAChosenCompanyIsDownloaded() {
        DataSyncSettingsActivity settings = Robolectric.buildActivity(DataSyncSettingsActivity.class).setup().get();
        settings.findViewById(R.id.tb_enable).performClick();
        assertFalse(ContactConfig.DataSync.isEnable());

        settings.findViewById(R.id.layout_update_companydata).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView companies = choose.findViewById(R.id.lv_alert_content);
        // The company list fills after the dialog opens, so null and count are polled before the
        // click.
        waitFor(() -> companies.getAdapter() != null && companies.getAdapter().getCount() == 2);
        companies.performItemClick(null, 1, 0);
        // Captured right after the click, while the latest dialog is the progress one, so the wait
        // below watches that dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(choose.isShowing());
        // Company 200 is the one at position 1; its three contacts and its employee version 1 show
        // the download was stored.
        assertEquals(3, count(Contact.CONTENT_URI, "company_id='200'"));
        assertEquals(1, count(Version.CONTENT_URI, "company_id='200' and employee_version='1'"));
    }
}
