/*
 * Base class for the club and activity tests, holding the static helpers they share. The @Before
 * hook sets a mobile number on ContactConfig.User before each test. rows unwraps the
 * header-and-footer adapter to reach the beans, and names maps those beans to display names.
 * refreshFailsThenRecovers combines breakServer, startRefresh and the server's reset to test
 * failure handling. fragmentView finds a hosted fragment through nested fragment managers, and
 * fillIn drives the publish form through SelectActivity and the dialogs opened by pickTime.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TimePicker;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ActionBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ClubBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.MemberBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.toolactivity.SelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

/** What the activity and club tests share: a signed-in user, reading the lists, filling in a publication. */
public abstract class SpecialTest extends AppTest {

    @Before
    public void signIn() {
        ContactConfig.User.setMobile("13800000001");
    }

    /** The rows of a list (activities, clubs or members) by name, header and footer left out. */
    public static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with headers or footers hands back a HeaderViewListAdapter; the wrapped adapter
        // holds only the data rows, so index 0 is the first bean.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // A list with no adapter yet yields an empty list rather than an exception, so callers can
        // poll names while loading is still going on.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i));
        }
        return rows;
    }

    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (Object row : rows(list)) {
            // Any row that is neither an ActionBean nor a ClubBean is cast to MemberBean, so a row
            // of any other type throws ClassCastException.
            names.add(row instanceof ActionBean ? ((ActionBean) row).actionName
                    : row instanceof ClubBean ? ((ClubBean) row).clubName : ((MemberBean) row).memberName);
        }
        return names;
    }

    /** Takes a part of the server's data away, so that asking for it fails (the server's reset() puts it back). */
    public static void breakServer(String key) throws Exception {
        // The data lives outside the sandbox, with its own Gson classes.
        Object data = AppRunner.server().getClass().getField("data").get(AppRunner.server());
        // Only a public remove(String) method is looked up, so the data object must offer one; a
        // missing key or method surfaces as a reflection exception.
        data.getClass().getMethod("remove", String.class).invoke(data, key);
    }

    /**
     * Breaks key on the server and refreshes the list: the failure shows the error toast and stops
     * the loading state, so a refresh against the mended server lists rows again.
     */
    public static void refreshFailsThenRecovers(ListView list, String key, List<String> rows) throws Exception {
        breakServer(key);
        ((XListView) list).startRefresh();
        // The first refresh must end in this error toast; the rows are not checked at this point.
        until(() -> "出现错误，工程师正在修复，请您稍后再试...".equals(ShadowToast.getTextOfLatestToast()));
        // The data is restored before the second refresh, so that refresh can list rows again.
        AppRunner.server().reset();
        ((XListView) list).startRefresh();
        // The names must equal the expected rows exactly and in the same order.
        until(() -> names(list).equals(rows));
    }

    /** Taps the list's footer ("查看更多"), which loads the next page. */
    public static void loadMore(ListView list) {
        ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0).performClick();
    }

    /** Taps row i (from 0) of a list with the pull-to-refresh header. */
    public static void tapRow(ListView list, int i) {
        // Position and id are both i + 1 because position 0 is the pull-to-refresh header;
        // tapRow(list, 0) clicks position 1.
        list.performItemClick(null, i + 1, i + 1);
    }

    /** The view of a hosted fragment (or child fragment) of this class whose "type" argument is arg (any when -1). */
    public static View fragmentView(FragmentActivity activity, Class<?> type, int arg) {
        // getView is called on the result, so a NullPointerException follows when no fragment
        // matches.
        return find(activity.getSupportFragmentManager().getFragments(), type, arg).getView();
    }

    private static Fragment find(List<Fragment> fragments, Class<?> type, int arg) {
        // A null fragment list is walked as an empty one.
        for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
            // The search is depth first and checks each fragment before its children, so an outer
            // match wins over a nested one; a type match with no arguments throws when arg is not
            // negative.
            if (f != null && type.isInstance(f) && (arg < 0 || f.getArguments().getInt("type") == arg)) {
                return f;
            }
            // Null entries are skipped for the recursion as well as for the match.
            Fragment inner = f == null ? null : find(f.getChildFragmentManager().getFragments(), type, arg);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Picks a day (month from 0), then a time, in the pickers that tapping this view opens. */
    public static void pickTime(Activity activity, int viewId, int year, int month, int day, int hour, int minute) {
        activity.findViewById(viewId).performClick();
        // Idling runs the work the click posted, so the date dialog exists before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        child(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The date dialog's positive button leads to the time dialog, which is now the latest
        // dialog.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = child(dialog.getWindow().getDecorView(), TimePicker.class);
        // setHour and setMinute are the TimePicker setters available from API 23 onward.
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T child(View view, Class<T> type) {
        // Searches depth first starting with view itself; the first match in child order wins, and
        // null means none was found.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = child(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Fills in the publish form: name, the second type (体育), 2027-08-01 from 10:00 to endHour:00, content. */
    public static void fillIn(Activity publish, String name, int endHour) {
        ((EditText) publish.findViewById(R.id.et_action_publish_name)).setText(name);
        ((EditText) publish.findViewById(R.id.et_action_publish_content)).setText("欢迎参加");
        // Opening the type selector starts SelectActivity for a result; the test takes that
        // request from the shadow and runs SelectActivity separately.
        publish.findViewById(R.id.tv_action_publish_type).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, pick.intent).setup().get();
        ((ListView) select.findViewById(R.id.lv_select)).performItemClick(null, 1, 1);
        // Hands the select screen's own result code and intent back to the publish screen, as the
        // platform does on return.
        shadowOf(publish).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Month 7 is August because months count from 0.
        pickTime(publish, R.id.tv_action_publish_start_time, 2027, 7, 1, 10, 0);
        // Start and end share the same date, so endHour alone sets the length of the span.
        pickTime(publish, R.id.tv_action_publish_end_time, 2027, 7, 1, endHour, 0);
    }
}
