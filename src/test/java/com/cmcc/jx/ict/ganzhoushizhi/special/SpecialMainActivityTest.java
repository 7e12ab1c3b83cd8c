/*
 * Checks SpecialMainActivity's five-tab shell. Tapping a bottom tab or swiping the ViewPager must
 * move the pager and switch exactly one tab icon to its pressed drawable. The back key must finish
 * the activity only when it is pressed twice in quick succession. assertTab advances the main
 * looper frame by frame so smooth scrolls settle before the current item is read, and swipe
 * replays a drag as raw motion events.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class SpecialMainActivityTest extends AppTest {

    private static final int[] ICONS = {R.id.iv_action, R.id.iv_im, R.id.iv_contact, R.id.iv_club, R.id.iv_more};
    /**
     * Kept in the same order as ICONS: index i of each array belongs to tab i.
     */
    private static final int[] PRESSED = {R.drawable.icon_tab_action_pressed, R.drawable.icon_tab_im_pressed,
            R.drawable.icon_tab_contact_pressed, R.drawable.icon_tab_club_pressed, R.drawable.icon_tab_more_pressed};

    private SpecialMainActivity activity;

    private void assertTab(int tab) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // 60 frames of 16 ms give about one second of scrolling time.
        for (int i = 0; i < 60; i++) { // the frames that draw the pager's smooth scroll
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        assertEquals(tab, pager.getCurrentItem());
        for (int i = 0; i < ICONS.length; i++) {
            int icon = shadowOf(((ImageView) activity.findViewById(ICONS[i])).getDrawable()).getCreatedFromResId();
            // Exactly one icon, the one at the current tab, may come from its pressed resource;
            // every other icon must not.
            assertEquals(i == tab, icon == PRESSED[i]);
        }
    }

    /** A finger drawn across the pager, from right to left (next tab) or back. */
    private void swipe(boolean toNext) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // from is 90% of the width for the next tab and 10% for the previous one, and to mirrors
        // it; with width 1000, a forward swipe runs from 900 to 100.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (toNext ? 0.9f : 0.1f), to = pager.getWidth() - from;
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 10 ms apart, each covering a tenth of the distance, carry the drag across
            // the whole span before release at t + 110.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
    }

    private void back() {
        // Both DOWN and UP are sent so that the key reaches the activity as a complete press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void tabsOpenByTapAndSwipeAndBackTwiceLeaves() throws Exception {
        ContactConfig.User.setMobile("13800000001");
        activity = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        assertTab(0);
        int[] layouts = {R.id.layout_action, R.id.layout_im, R.id.layout_contact, R.id.layout_club, R.id.layout_more};
        // The order starts far from tab 0 and passes it on the way back, so each tab is entered
        // from a different one.
        for (int i : new int[] {4, 3, 2, 0, 1}) {
            activity.findViewById(layouts[i]).performClick();
            assertTab(i);
        }
        swipe(true); // on the IM tab (the activity and club tabs' own pagers take swipes there)
        assertTab(2);
        swipe(false);
        assertTab(1);

        back();
        assertEquals("再按一次退出程序！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting 2.5 s lets the first press lapse, so the next press is treated as a first press
        // again and only shows the toast; the press right after it finishes the activity.
        Thread.sleep(2500);
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }
}
