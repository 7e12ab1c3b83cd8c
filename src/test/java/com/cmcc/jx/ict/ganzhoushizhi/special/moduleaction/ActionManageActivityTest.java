/*
 * Covers two list screens reached from the action management screen. The first is the user's own
 * published actions, where the only row is deleted. The second is the department screen, which
 * labels its apply entry, starts the publish screen with kind 3, and opens the user's
 * applications, where the only one is cancelled. Each child screen is built from the intent its
 * parent started, so each click must come before the matching getNextStartedActivity.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ActionManageActivityTest extends SpecialTest {

    /** Taps the delete or cancel button of row i. */
    private static void tapCancel(ListView list, int i) {
        // Row i is read at adapter position i + 1, so row 0 comes from position 1. A fresh view is
        // built for that position and its button is clicked, rather than the view shown on screen.
        list.getAdapter().getView(i + 1, null, list).findViewById(R.id.tv_cancel_action).performClick();
    }

    @Test
    public void deletesMyPublishedAndCancelsADepartmentApplication() throws Exception {
        ActionManageActivity manage = Robolectric.buildActivity(ActionManageActivity.class).setup().get();
        manage.findViewById(R.id.rl_action_my_publish).performClick();
        ActionMyPublishActivity mine = Robolectric.buildActivity(ActionMyPublishActivity.class,
                shadowOf(manage).getNextStartedActivity()).setup().get();
        ListView published = mine.findViewById(R.id.xlv_refresh);
        // The published list loads after setup, so the test waits until it holds exactly the one
        // expected action before refreshing and deleting.
        until(() -> names(published).equals(Arrays.asList("茶话会")));
        refreshFailsThenRecovers(published, "actions", Arrays.asList("茶话会"));
        tapCancel(published, 0);
        // Once the only row is deleted the list has nothing left, which the screen reports with
        // the no-new-content toast.
        until(() -> "暂无新内容".equals(ShadowToast.getTextOfLatestToast()));

        manage.findViewById(R.id.rl_action_department).performClick();
        ActionDepartmentActivity department = Robolectric.buildActivity(ActionDepartmentActivity.class,
                shadowOf(manage).getNextStartedActivity()).setup().get();
        assertEquals(department.getString(R.string.setting_action_department_my_apply),
                ((TextView) department.findViewById(R.id.tv_action_my_apply)).getText().toString());
        department.findViewById(R.id.rl_action_publish).performClick();
        // Publishing from the department screen starts the publish screen with actionKind 3; 0
        // would mean the extra is missing.
        assertEquals(3, shadowOf(department).getNextStartedActivity().getIntExtra("actionKind", 0));
        department.findViewById(R.id.rl_action_my_apply).performClick();
        ActionMyApplyActivity applied = Robolectric.buildActivity(ActionMyApplyActivity.class,
                shadowOf(department).getNextStartedActivity()).setup().get();
        ListView list = applied.findViewById(R.id.xlv_refresh);
        until(() -> names(list).equals(Arrays.asList("办公室读书会")));
        // This clears the no-content toast left by the earlier delete, which would otherwise
        // satisfy the wait below at once.
        ShadowToast.reset();
        tapCancel(list, 0);
        until(() -> "暂无新内容".equals(ShadowToast.getTextOfLatestToast()));
    }
}
