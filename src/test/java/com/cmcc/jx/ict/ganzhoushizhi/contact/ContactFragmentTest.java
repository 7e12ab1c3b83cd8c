/*
 * Browses the contact tab of the main screen. It goes down from companies to departments and
 * people, back up with the back key, through search, and out at the root. openContactTab clicks
 * the tab and finds the fragment, and back sends a back key press to the main screen.
 * ContactUpdateServiceTest reuses both helpers.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ContactFragmentTest extends ContactAppTest {

    static ContactFragment openContactTab(SpecialMainActivity main) {
        main.findViewById(R.id.layout_contact).performClick();
        // The fragment is found by type among the manager's fragments, and get throws if the tab
        // added none.
        return (ContactFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactFragment).findFirst().get();
    }

    static void back(SpecialMainActivity main) {
        // Only the key-down event is sent, since the main screen handles back in onKeyDown.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void browsesDownClimbsBackSearchesAndExitsAtTheRoot() {
        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        ContactFragment contacts = openContactTab(main);
        ListView list = contacts.getView().findViewById(R.id.lv_company);
        waitFor(() -> names(list).equals(List.of("赣州市直机关", "赣州市教育局")));
        list.performItemClick(null, 0, 0);
        waitFor(() -> names(list).equals(List.of("办公室", "财务科")));
        list.performItemClick(null, 0, 0);
        // At department level, sub-departments are listed before employees.
        waitFor(() -> names(list).equals(List.of("信息中心", "张伟", "李娜")));
        back(main);
        waitFor(() -> names(list).equals(List.of("办公室", "财务科")));

        EditText search = contacts.getView().findViewById(R.id.et_search);
        // Search takes letters as well as short numbers, and clearing it returns to the level that
        // was showing before.
        search.setText("wf");
        waitFor(() -> names(list).equals(List.of("王芳")));
        search.setText("6004");
        waitFor(() -> names(list).equals(List.of("刘洋")));
        search.setText("");
        waitFor(() -> names(list).equals(List.of("办公室", "财务科")));

        back(main);
        waitFor(() -> names(list).equals(List.of("赣州市直机关", "赣州市教育局")));
        // Back at the root does not leave at once but shows a toast asking for a second press.
        back(main);
        assertEquals("再按一次退出程序！", ShadowToast.getTextOfLatestToast());
    }
}
