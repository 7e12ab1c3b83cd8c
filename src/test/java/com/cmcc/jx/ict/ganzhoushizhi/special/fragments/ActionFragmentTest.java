/*
 * Exercises the activity tab of SpecialMainActivity. The type-1 ActionStandardFragment must list
 * ten rows per page, load an eleventh on demand, reload on refresh and recover from a failed page.
 * The test then switches to the type-3 sub-page through the module indicator. It checks that
 * page's rows and the extras of the detail intent a row starts.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialTest;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.fragments.ActionStandardFragment;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ActionFragmentTest extends SpecialTest {

    @Test
    public void typeTabsListTheirActivitiesWithPagingAndRefresh() throws Exception {
        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        // -1 takes the first ActionFragment whatever its type argument.
        View tab = fragmentView(main, ActionFragment.class, -1);
        XListView latest = fragmentView(main, ActionStandardFragment.class, 1).findViewById(R.id.xlv_refresh);
        until(() -> names(latest).size() == 10);
        assertEquals("茶话会", names(latest).get(0));
        loadMore(latest);
        until(() -> names(latest).size() == 11);
        // The eleventh entry comes from the second page, which shows a page size of 10 here.
        assertEquals("迎春书画展", names(latest).get(10));
        latest.startRefresh();
        // The emptied rows are told to the list at once, before the new page comes.
        assertEquals(latest.getAdapter().getCount(), latest.getCount());
        until(() -> names(latest).size() == 10);
        // A page that fails to load stops the loading state and is asked for again on the next load.
        breakServer("actions");
        loadMore(latest);
        until(() -> "出现错误，工程师正在修复，请您稍后再试...".equals(ShadowToast.getTextOfLatestToast()));
        AppRunner.server().reset();
        // After the reset, the next load must add exactly one row, so the failed page was asked
        // for again rather than skipped.
        loadMore(latest);
        until(() -> names(latest).size() == 11);

        // The "体育" tab (type 3) lists the sport activities of people only, not the club's hike.
        ((ViewGroup) ((ViewGroup) tab.findViewById(R.id.module_indicator)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.vp_subfragment)).getCurrentItem());
        ListView sport = fragmentView(main, ActionStandardFragment.class, 3).findViewById(R.id.xlv_refresh);
        until(() -> names(sport).size() == 3);
        assertEquals(Arrays.asList("职工趣味运动会", "乒乓球友谊赛", "职工羽毛球赛"), names(sport));
        // tapRow skips the header, so index 2 is the last of the three rows.
        tapRow(sport, 2);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("2", detail.getStringExtra("actionId"));
        // The detail screen answers to this tab's code, not to that of the tab made last.
        assertEquals(13, detail.getIntExtra("requestType", 0));
    }
}
