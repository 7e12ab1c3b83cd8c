/*
 * Checks that the daily schedule screen lists the configured user's two entries for the current
 * week, with the expected date text built at run time through Util.DateToWeek so it matches
 * whatever week the test runs in.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class DailyActivityTest extends AppTest {

    /**
     * Inflates a fresh view for position with null convertView and returns the text of one of its
     * TextViews.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUsersEntriesOfThisWeek() {
        ContactConfig.User.setMobile("13800000001");
        DailyActivity activity = Robolectric.buildActivity(DailyActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_daily);
        // Waits for any rows, then asserts exactly two, so an extra or missing entry fails instead
        // of waiting.
        until(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("周例会", row(list, 0, R.id.tv_title));
        // Computed from today with the same helper the expected text relies on, rather than a
        // fixed date.
        String monday = Util.DateToWeek(new Date(), 1);
        assertEquals(monday + " 09:00:00-" + monday + " 10:00:00", row(list, 0, R.id.tv_date));
        assertEquals("全市信息化工作会议", row(list, 1, R.id.tv_title));
        // The second entry shows day 3's date followed by the all-day text instead of a time
        // range.
        assertEquals(Util.DateToWeek(new Date(), 3) + "全天", row(list, 1, R.id.tv_date));
    }
}
