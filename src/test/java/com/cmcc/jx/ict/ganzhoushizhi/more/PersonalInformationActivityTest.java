/*
 * Reaches the personal-information and about screens through the More tab rows, using
 * AppCategoryActivityTest.tapMoreRow. The first test waits for the loaded profile, edits the
 * interest field, saves, and checks that a freshly opened screen shows the new value. The second
 * test checks that the about screen shows the version name from the package manager.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class PersonalInformationActivityTest extends AppTest {

    /**
     * Opens the screen from the intent the More row actually starts, so the row's wiring is tested
     * along with the screen.
     */
    private PersonalInformationActivity open() {
        Intent intent = AppCategoryActivityTest.tapMoreRow(R.id.layout_info);
        return Robolectric.buildActivity(PersonalInformationActivity.class, intent).setup().get();
    }

    @Test
    public void showsAndSavesTheUsersInformation() {
        ContactConfig.User.setMobile("13800000001");
        PersonalInformationActivity info = open();
        EditText interest = (EditText) info.findViewById(R.id.et_interest);
        // The profile loads after setup, so the interest field is awaited before the other fields
        // are checked.
        until(() -> "羽毛球".equals(interest.getText().toString()));
        assertEquals("45", ((TextView) info.findViewById(R.id.et_age)).getText().toString());
        // Age and gender come from the same loaded profile as the interest.
        assertTrue(((RadioButton) info.findViewById(R.id.rb_male)).isChecked());

        interest.setText("长跑");
        info.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen, and the success toast is checked after that.
        until(info::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // A new screen must load the edited value, which shows that the save reached the store the
        // screen reads from.
        EditText again = (EditText) open().findViewById(R.id.et_interest);
        until(() -> "长跑".equals(again.getText().toString()));
    }

    @Test
    public void aboutUsShowsTheAppVersion() throws Exception {
        Intent intent = AppCategoryActivityTest.tapMoreRow(R.id.layout_aboutus);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        // Read from the package manager at run time, so the test follows whatever version the
        // build declares.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("版本：" + version, ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }
}
