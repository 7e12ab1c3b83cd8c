/*
 * Drives the password-change screen end to end against the server reached through
 * AppRunner.server(). The account helper opens the login screen without automatic login and
 * follows its account link, then fills the form with the confirmation equal to the new password.
 * One test uses an SMS code in place of the old password and expects the messaging service to be
 * stopped and restarted, then signs in with the new password. The other test expects a wrong old
 * password to leave the screen open.
 */
package com.cmcc.jx.ict.ganzhoushizhi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMCoreService;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class AuthAccountActivityTest extends AppTest {

    /** The account screen as the login screen's account link opens it, with the form filled in. */
    private AuthAccountActivity account(String mobile, String oldPassword, String newPassword) {
        // The reLogin extra keeps the login screen from signing in with a saved password, so the
        // test starts from its form.
        Intent noAutoLogin = new Intent(app, AuthLoginActivity.class).putExtra("reLogin", "reLogin");
        AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class, noAutoLogin).setup().get();
        login.findViewById(R.id.tv_account).performClick();
        // The account link starts the account screen rather than showing it, so its intent is
        // taken from the shadow and built here with its extras unchanged.
        Intent intent = shadowOf(login).getNextStartedActivity();
        AuthAccountActivity activity = Robolectric.buildActivity(AuthAccountActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(mobile);
        ((EditText) activity.findViewById(R.id.et_old_password)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.et_new_password)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.et_password_confirm)).setText(newPassword);
        return activity;
    }

    @Test
    public void smsCodeThenNewPasswordThenLoginWithIt() {
        AuthAccountActivity activity = account("13800000003", "", "222222");
        activity.findViewById(R.id.btn_code).performClick();
        // Waits until the server has issued a code for this number and the code button is
        // disabled, so the read below finds the code.
        until(() -> AppRunner.server().checkCodes.containsKey("13800000003")
                && !activity.findViewById(R.id.btn_code).isEnabled());
        // The code goes where the old password would (原密码/验证码).
        ((EditText) activity.findViewById(R.id.et_old_password)).setText(AppRunner.server().checkCodes.get("13800000003"));

        activity.findViewById(R.id.btn_register).performClick();
        // Submitting stops the messaging service first, and it is started again only once the
        // screen finishes, so these checks must stay in this order.
        assertEquals(IMCoreService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        until(activity::isFinishing);
        assertEquals(IMCoreService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A new login screen, again without automatic login, shows that the server now takes the
        // new password.
        Intent intent = new Intent(app, AuthLoginActivity.class).putExtra("reLogin", "reLogin");
        AuthLoginActivity login = Robolectric.buildActivity(AuthLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("13800000003");
        ((EditText) login.findViewById(R.id.et_password)).setText("222222");
        login.findViewById(R.id.btn_login).performClick();
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(SpecialMainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordShowsTheServerMessage() {
        AuthAccountActivity activity = account("13800000002", "000000", "999999");
        // Both passwords are filled, so no code is requested, and the server's rejection comes
        // back as a toast.
        activity.findViewById(R.id.btn_register).performClick();
        until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
