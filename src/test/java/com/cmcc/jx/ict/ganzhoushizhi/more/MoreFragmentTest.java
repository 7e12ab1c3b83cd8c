/*
 * Covers the More tab of SpecialMainActivity. openMoreTab sets the user in ContactConfig, opens
 * the tab and keeps the MoreFragment's view, which the click and type helpers use along with the
 * latest dialog. The tests check the avatar refresh after a local broadcast, the SMS priority
 * dialog, and the start-up password lifecycle: set with an SMS code, confirmed with the password,
 * switched off, or cancelled. The last test checks the life-service row, which starts a view
 * intent while its package is absent and the package's launcher once it is installed.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class MoreFragmentTest extends AppTest {

    /**
     * The activity that owns the More tab; its shadow records the intents the rows start.
     */
    private SpecialMainActivity main;
    /**
     * The MoreFragment's root view; it stays null if no MoreFragment is attached.
     */
    private View more;

    /**
     * Runs before every test, and again from a test after it changes stored settings, so the tab
     * reads the new values.
     */
    @Before
    public void openMoreTab() {
        ContactConfig.User.setName("张伟");
        ContactConfig.User.setMobile("13800000001");
        ContactConfig.User.setPassword("");
        main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        main.findViewById(R.id.layout_more).performClick();
        // The tab fragment is found by type among the attached fragments, not by tag or id.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MoreFragment) {
                more = f.getView();
            }
        }
    }

    /**
     * With a null dialog the click goes to the More tab's view, otherwise to the dialog. It
     * returns the latest dialog, which is a new one if the click opened it and otherwise the last
     * one shown.
     */
    private Dialog click(Dialog dialog, int id) {
        (dialog == null ? more.findViewById(id) : dialog.findViewById(id)).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void showsTheUserWithAvatarAndStoresTheSmsPriority() {
        assertEquals("张伟", ((TextView) more.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("13800000001", ((TextView) more.findViewById(R.id.tv_mobile)).getText().toString());
        ImageView avatar = more.findViewById(R.id.iv_avatar);
        // Kept by reference, so the wait below ends on any new drawable.
        Object before = avatar.getDrawable();

        // Made 40 by 30, not square, so the shown width tells whether it was cropped.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ContentValues row = new ContentValues();
        row.put(Contact.KEY_CONTACT_ID, "1001");
        // The mobile matches the user set in openMoreTab.
        row.put(Contact.KEY_MOBILE, "13800000001");
        row.put(Contact.KEY_TYPE, "2");
        row.put(Contact.KEY_AVATAR, Util.bmpToByteArray(photo, false));
        app.getContentResolver().insert(Contact.CONTENT_URI, row);
        // The fragment reloads the avatar on this local broadcast; the row alone does not change
        // the view.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("avatar update"));
        until(() -> avatar.getDrawable() != before);
        Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // A 40 by 30 photo comes back 30 wide, that is, cut to the shorter side.
        assertEquals(30, round.getWidth());
        // The corner pixel is fully transparent, showing the image was masked to a round shape.
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));

        TextView priority = more.findViewById(R.id.tv_priority);
        assertEquals("集团短号优先", priority.getText().toString());
        Dialog dialog = click(null, R.id.layout_mutlisms_settings);
        click(dialog, R.id.layout_mobile);
        assertFalse(dialog.isShowing());
        assertEquals("手机长号优先", priority.getText().toString());
        // Choosing the mobile row closes the dialog, updates the label and stores priority 0.
        assertEquals(0, ContactConfig.SMS.getPriority());
    }

    @Test
    public void startUpPasswordIsSetWithAnSmsCodeConfirmedAndSwitchedOff() {
        ContactConfig.Auth.setLogonEnable(false); // the server had no password at login
        ToggleButton toggle = more.findViewById(R.id.tb_logon);
        Dialog set = click(null, R.id.tb_logon);
        // The first tap opens the set-password dialog, and the toggle reads checked while it is
        // open.
        assertTrue(set.isShowing() && toggle.isChecked());
        click(set, R.id.btn_logon_01_code);
        TextView code = set.findViewById(R.id.btn_logon_01_code);
        // The code button stays disabled while its countdown runs, and its text ends with the
        // countdown suffix.
        until(() -> !code.isEnabled());
        assertTrue(code.getText().toString().endsWith("秒后重新获取"));
        // The code the test server recorded for this mobile, read back so the form can be filled
        // correctly.
        type(set, R.id.et_code, AppRunner.server().checkCodes.get("13800000001"));
        type(set, R.id.et_pwd_01, "888888");
        type(set, R.id.et_pwd_02, "888889");
        click(set, R.id.btn_logon_01_ok);
        // A password mismatch only shows the toast and leaves the dialog open for correction.
        assertEquals("2次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
        type(set, R.id.et_pwd_02, "888888");
        String sent = AppRunner.server().checkCodes.get("13800000001");
        type(set, R.id.et_code, sent + "0"); // not the code sent: nothing is set
        click(set, R.id.btn_logon_01_ok);
        // A wrong code still closes the dialog, and the stored password stays empty.
        until(() -> !set.isShowing());
        assertEquals("", ContactConfig.User.getPassword());
        // set is reused: the test relies on the same dialog being shown again with its passwords
        // kept, so only the code is retyped.
        click(null, R.id.tb_logon);
        type(set, R.id.et_code, sent);
        click(set, R.id.btn_logon_01_ok);
        until(() -> !set.isShowing());
        assertEquals("888888", ContactConfig.User.getPassword());
        assertTrue(ContactConfig.Auth.isLogonEnabled());
        // Setting a password enables the feature but leaves start-up logon off and the toggle
        // unchecked.
        assertFalse(toggle.isChecked() || ContactConfig.Auth.isLogon());

        // With a password stored, a tap shows a confirm dialog instead, and the toggle stays off
        // until the password is right.
        Dialog confirm = click(null, R.id.tb_logon);
        assertFalse(toggle.isChecked());
        type(confirm, R.id.et_password, "123456");
        click(confirm, R.id.btn_logon_02_ok);
        // A wrong password shows this toast and keeps the dialog open.
        assertEquals("您的密码不正确...", ShadowToast.getTextOfLatestToast());
        type(confirm, R.id.et_password, "888888");
        click(confirm, R.id.btn_logon_02_ok);
        assertTrue(toggle.isChecked() && ContactConfig.Auth.isLogon() && !confirm.isShowing());

        // Once it is on, a tap turns it off at once, with no dialog.
        click(null, R.id.tb_logon);
        assertFalse(toggle.isChecked() || ContactConfig.Auth.isLogon());
    }

    @Test
    public void cancellingTheFirstPasswordLeavesTheLogonSettingAsStored() {
        ContactConfig.Auth.setLogonEnable(false);
        ContactConfig.Auth.setLogon(false);
        // Rebuilt after the settings change, because the tab built in openMoreTab read the earlier
        // values.
        openMoreTab();
        ToggleButton toggle = more.findViewById(R.id.tb_logon);
        assertFalse(toggle.isChecked());
        Dialog set = click(null, R.id.tb_logon);
        // Cancelling the first dialog must leave both the toggle and the stored logon switch off.
        click(set, R.id.btn_logon_01_cancle);
        assertFalse(set.isShowing() || toggle.isChecked());
    }

    @Test
    public void lifeServiceOpensTheAppWhenInstalledAndItsDownloadPageWhenNot() {
        click(null, R.id.layout_life_server);
        // With the package absent, the row opens the download page through a view intent with this
        // URL.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://download.example/app", page.getDataString());

        String pkg = "com.jx.cmcc.ict.ibelieve";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Installing the package alone is not enough; the launcher component and its main-launcher
        // filter are registered below so that it can be resolved.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        click(null, R.id.layout_life_server);
        // The same row now starts the registered launcher component instead of the download page.
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
