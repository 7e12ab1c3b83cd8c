/*
 * Searches clubs by keyword through the search box's editor action, then walks a club's page: its
 * action list, its member screen, and the publish screen it starts. All searches write to the same
 * list view, so each new search must replace the earlier hits rather than add to them. After
 * publishing from the club, the club's action list is refreshed and must show the new action ahead
 * of the older one.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialTest;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.ActionPublishActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ClubSearchActivityTest extends SpecialTest {

    @Test
    public void findsAClubWhosePageListsActivitiesAndMembersAndPublishesForIt() {
        ClubSearchActivity search = Robolectric.buildActivity(ClubSearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.et_search);
        box.setText("摄影");
        // Setting the text alone does not search. The search starts on the IME search action,
        // which is what a keyboard's search key sends.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = search.findViewById(R.id.xlv_refresh);
        until(() -> names(found).equals(Arrays.asList("摄影俱乐部")));
        // A new search shows its own hits only, and one without hits an empty list.
        box.setText("登山");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> names(found).equals(Arrays.asList("登山俱乐部")));
        box.setText("游泳");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no hits is seen through the no-content toast, and the list must then be
        // empty rather than still showing the previous hit.
        until(() -> "暂无新内容".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(), names(found));

        // A member of the hiking club opens its page from her joined list.
        ContactConfig.User.setMobile("13800000002");
        // The page is built from these extras alone: id, name, intro, an empty server icon, and
        // isInClub set to true.
        Intent intent = new Intent(app, ClubDetailActivity.class).putExtra("clubId", "1").putExtra("clubName", "登山俱乐部")
                .putExtra("clubIntro", "每月一次户外登山").putExtra("clubServerIcon", "").putExtra("isInClub", true);
        ClubDetailActivity club = Robolectric.buildActivity(ClubDetailActivity.class, intent).setup().get();
        ListView actions = club.findViewById(R.id.xlv_refresh);
        until(() -> names(actions).equals(Arrays.asList("周末登山")));
        // The member screen is built from the intent this click started, so it gets the club's id
        // only from there.
        club.findViewById(R.id.rl_club_member).performClick();
        ClubMemberActivity members = Robolectric.buildActivity(ClubMemberActivity.class,
                shadowOf(club).getNextStartedActivity()).setup().get();
        ListView list = members.findViewById(R.id.lv_normal);
        until(() -> names(list).equals(Arrays.asList("李娜", "王芳")));

        club.findViewById(R.id.layout_more).performClick();
        ActionPublishActivity publish = Robolectric.buildActivity(ActionPublishActivity.class,
                shadowOf(club).getNextStartedActivity()).setup().get();
        // The publish screen opened from the club page gets its club context only from the intent
        // the page started. The action it publishes is expected in this club's list.
        fillIn(publish, "环湖骑行", 12);
        publish.findViewById(R.id.tv_more).performClick();
        until(() -> "活动发布成功".equals(ShadowToast.getTextOfLatestToast()));
        ((com.cmcc.jx.ict.ganzhoushizhi.widget.XListView) actions).startRefresh();
        until(() -> names(actions).equals(Arrays.asList("环湖骑行", "周末登山")));
    }
}
