/*
 * Tests NewsActivity's notice list and the publishing screen. notices turns each NewsBean in a
 * list into a "company title operator [未读]" line and ignores headers and footers, so tests can
 * compare whole lists. The first test checks that only a leader gets the add button, then
 * publishes to one picked person and refreshes to see the new row. The second test makes a refresh
 * fail twice, once with a non-list reply and once with a server error, and checks that the list
 * keeps its three rows and its pull header closes.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.notice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactAppTest;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.im.bean.NewsBean;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class NewsActivityTest extends ContactAppTest {

    /** The notices a list shows, as "company title operator unread?" lines. */
    static List<String> notices(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only NewsBean items count, so headers and the footer are skipped by their type.
            if (adapter.getItem(i) instanceof NewsBean) {
                NewsBean n = (NewsBean) adapter.getItem(i);
                // An isread of "0" appends 未读; any other value, null included, adds nothing.
                rows.add(n.company_name + " " + n.title + " " + n.operator_name + ("0".equals(n.isread) ? " 未读" : ""));
            }
        }
        return rows;
    }

    @Test
    public void leaderPublishesANoticeThatTheListShowsAndOthersHaveNoPlus() {
        ContactConfig.User.setLeader(false);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        // A non-leader gets no add button.
        assertEquals(View.GONE, news.findViewById(R.id.iv_add).getVisibility());

        // Contacts are downloaded so the picker has people, and leader is then set before the
        // screen that reads it is built.
        download("100");
        ContactConfig.User.setLeader(true);
        news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        XListView list = news.findViewById(R.id.lv_notice);
        until(() -> notices(list).size() == 3);
        assertEquals(List.of("赣州市直机关 关于五一假期值班安排的通知 张伟 未读", "赣州市直机关 全市机关职工运动会报名 张伟",
                "赣州市教育局 教研室期末工作安排 陈静"), notices(list));
        news.findViewById(R.id.iv_add).performClick();
        NewsReleaseActivity release = Robolectric.buildActivity(NewsReleaseActivity.class,
                shadowOf(news).getNextStartedActivity()).setup().get();
        TextView company = release.findViewById(R.id.sp_company).findViewById(R.id.tv_name);
        // The company selector fills in asynchronously, so the test waits for its first company.
        until(() -> "赣州市直机关".equals(company.getText().toString()));

        release.findViewById(R.id.iv_add).performClick();
        Intent pick = shadowOf(release).getNextStartedActivity();
        ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, pick).setup().get();
        ListView people = picker.findViewById(R.id.lv_company);
        waitFor(() -> names(people).size() == 2);
        // Position 1 opens the second department; the comment names it.
        people.performItemClick(null, 1, 0); // 财务科
        waitFor(() -> names(people).equals(List.of("王芳")));
        // Ticks the checkbox of the only person listed in that department.
        people.getAdapter().getView(0, null, people).findViewById(R.id.cb_status).performClick();
        picker.findViewById(R.id.btn_ok).performClick();
        // The picker's result is handed back to the release screen, which then shows the chosen
        // name.
        shadowOf(release).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals("王芳", ((TextView) release.findViewById(R.id.tv_details)).getText().toString());

        ((EditText) release.findViewById(R.id.et_title)).setText("防汛值班通知");
        ((EditText) release.findViewById(R.id.et_content)).setText("今晚起财务科参加防汛值班。");
        release.findViewById(R.id.btn_release).performClick();
        // The release screen finishes itself after a successful publish.
        until(release::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // The open list does not reload by itself, so a refresh is started to fetch the new
        // notice.
        list.startRefresh();
        until(() -> notices(list).size() == 4);
        assertEquals("赣州市直机关 防汛值班通知 张伟", notices(list).get(2));
    }

    @Test
    public void aRefreshThatFailsOrGetsNoListKeepsTheListAndStops() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        XListView list = news.findViewById(R.id.lv_notice);
        until(() -> notices(list).size() == 3);
        // Position 0 of the adapter is the pull header. Its height returning to 0 is the sign that
        // a refresh has ended.
        View pullHeader = list.getAdapter().getView(0, null, list);

        // A reply with result_code 1 and no list replaces the /gzsns/User response.
        AppRunner.server().files.put("/gzsns/User", "{\"result_code\":\"1\",\"result_msg\":\"系统繁忙\"}".getBytes(StandardCharsets.UTF_8));
        list.startRefresh();
        until(() -> pullHeader.getLayoutParams().height == 0);
        assertEquals(3, notices(list).size());

        AppRunner.server().files.remove("/gzsns/User");
        Object data = AppRunner.server().getClass().getField("data").get(AppRunner.server());
        // The server's public data field is reached by reflection, and remove("notices") is called
        // on it so the next request fails.
        data.getClass().getMethod("remove", String.class).invoke(data, "notices"); // the server fails
        list.startRefresh();
        until(() -> pullHeader.getLayoutParams().height == 0);
        // A failed request shows the network error toast and leaves the three rows in place.
        assertEquals("网络异常，请您稍后再试...", ShadowToast.getTextOfLatestToast());
        assertEquals(3, notices(list).size());
    }
}
