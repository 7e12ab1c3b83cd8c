/*
 * Exercises the login screen against the test server: input checks, a sign-in and what it stores,
 * server errors, and automatic login with a saved password. The login helper opens the screen with
 * the reLogin extra, fills both fields and clicks login. nextActivity then waits for whatever the
 * screen starts. A sign-in fills the company and visibility tables, sets the user in ContactConfig
 * and starts the messaging service. Signing in as another number clears the previous user's
 * contacts and resets the caller display style.
 */
package com.cmcc.jx.ict.ganzhoushizhi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMCoreService;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Company;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Visibility;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class AuthLoginActivityTest extends AppTest {

    /**
     * Returns right after the click, before the server answers, so callers must wait on a toast or
     * a started intent.
     */
    private AuthLoginActivity login(String mobile, String password) {
        // As the account screen opens it: no automatic login with the saved password.
        Intent intent = new Intent(app, AuthLoginActivity.class).putExtra("reLogin", "reLogin");
        AuthLoginActivity activity = Robolectric.buildActivity(AuthLoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(mobile);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /**
     * The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
     * consumes each start, so a later call sees only newer ones.
     */
    private Intent nextActivity(AuthLoginActivity activity) {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void emptyUserNameShowsTheToast() {
        // A single space counts as an empty user name, and the toast is shown without any server
        // call.
        login(" ", "123456");
        assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void knownNumberLogsInStoresCompaniesAndOpensTheMainScreen() {
        AuthLoginActivity activity = login("13800000001", "123456");
        assertEquals(SpecialMainActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        // The server's answer for this number gives two companies and two visibility rows.
        assertEquals(2, count(Company.CONTENT_URI, null));
        assertEquals(2, count(Visibility.CONTENT_URI, null));
        assertEquals("13800000001", ContactConfig.User.getMobile());
        assertEquals("张伟", ContactConfig.User.getName());
        assertEquals(true, ContactConfig.User.isLeader());
        assertEquals(IMCoreService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrAnErrorPageShowsAMessage() {
        AuthLoginActivity activity = login("13800000002", "wrong");
        until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A page that is no answer of the server's (a proxy's error page) is reported as such.
        AppRunner.server().files.put("/gzsns/User", "<html>502 Bad Gateway</html>".getBytes());
        activity = login("13800000002", "654321");
        until(() -> "返回数据格式有误！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedPasswordLogsInByItselfAndAnotherNumberWipesTheOldUser() {
        ContactConfig.User.setMobile("13800000001");
        ContactConfig.User.setPassword("123456");
        // There is no reLogin extra here, so the mobile and password saved in ContactConfig.User
        // sign in with no click.
        AuthLoginActivity activity = Robolectric.buildActivity(AuthLoginActivity.class).setup().get();
        assertEquals(SpecialMainActivity.class.getName(), nextActivity(activity).getComponent().getClassName());

        // The contact row and style 3 belong to the previous user. Signing in as another number
        // must remove the row and set the style back to 1.
        ContentValues row = new ContentValues();
        row.put(Contact.KEY_CONTACT_ID, "old");
        app.getContentResolver().insert(Contact.CONTENT_URI, row);
        ContactConfig.CallerDisplay.setStyle(3);
        activity = login("13800000002", "654321");
        // Waiting for the next screen makes sure the wipe and the profile write are done before
        // the checks.
        nextActivity(activity);
        assertEquals(0, count(Contact.CONTENT_URI, null));
        assertEquals(1, ContactConfig.CallerDisplay.getStyle());
        assertEquals("李娜", ContactConfig.User.getName());
    }
}
