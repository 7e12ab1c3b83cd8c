/*
 * Follows one club from the not-joined list to the joined list and back, on SpecialMainActivity's
 * club tab, where the type 7 and type 6 fragments hold the two lists. Joining and quitting happen
 * in a ClubDetailActivity built from the intent the main screen started. The controller's pause
 * and resume lets the joined list reload. The test ends with refreshFailsThenRecovers on the
 * joined list.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialTest;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.ClubDetailActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.fragments.ClubInFragment;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.fragments.ClubNoInFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ClubFragmentTest extends SpecialTest {

    @Test
    public void joiningAndQuittingMovesAClubBetweenTheLists() throws Exception {
        ActivityController<SpecialMainActivity> controller = Robolectric.buildActivity(SpecialMainActivity.class).setup();
        SpecialMainActivity main = controller.get();
        // The club tab is opened first so that its fragments exist when fragmentView searches for
        // them.
        main.findViewById(R.id.layout_club).performClick();
        ListView notIn = fragmentView(main, ClubNoInFragment.class, 7).findViewById(R.id.xlv_refresh);
        ListView in = fragmentView(main, ClubInFragment.class, 6).findViewById(R.id.xlv_refresh);
        until(() -> names(notIn).size() == 2 && names(in).size() == 1);
        assertEquals(Arrays.asList("登山俱乐部", "摄影俱乐部"), names(notIn));
        assertEquals(Arrays.asList("篮球俱乐部"), names(in));

        // Index 1 is the second not-joined club, the one joined below.
        tapRow(notIn, 1);
        ClubDetailActivity club = Robolectric.buildActivity(ClubDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("王芳", ((TextView) club.findViewById(R.id.tv_club_owner)).getText().toString());
        club.findViewById(R.id.ll_club_apply).performClick();
        // The not-joined list hears of the join at once; the joined one reloads on coming back.
        until(() -> names(notIn).equals(Arrays.asList("登山俱乐部")));
        controller.pause().resume();
        // The joined list must show the new club first, ahead of the club it already held.
        until(() -> names(in).equals(Arrays.asList("摄影俱乐部", "篮球俱乐部")));

        // Index 0 is the club just joined; applying again from its detail screen quits it.
        tapRow(in, 0);
        club = Robolectric.buildActivity(ClubDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        club.findViewById(R.id.ll_club_apply).performClick();
        until(() -> names(in).equals(Arrays.asList("篮球俱乐部")));
        // Quitting also closes the detail screen.
        assertTrue(club.isFinishing());

        // Removing the clubs data forces the failure; after the reset the list must again hold
        // only the one club.
        refreshFailsThenRecovers(in, "clubs", Arrays.asList("篮球俱乐部"));
    }
}
