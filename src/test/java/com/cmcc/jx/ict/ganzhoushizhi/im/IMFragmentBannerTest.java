/*
 * Runs the chat tab's banner under Robolectric. The first test opens the banner inside the main
 * activity, checks its pages and dots, then taps a page to open the web screen. The other two
 * tests host an IMFragment on its own through chatTab. chatTab sets the mobile and listens on the
 * app's request queue, so a test can wait until the getBannerNews request has finished before
 * checking the result. Together the tests cover a normal reply, a reply with no list in it, and a
 * reply that arrives after the screen is gone.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.notice.WebActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.AppRunner;

@RunWith(AppRunner.class)
public class IMFragmentBannerTest extends AppTest {

    @Test
    public void bannersOfTheUsersCompaniesTurnAndATapOpensThePage() {
        // The mobile is set before the activity is built, so it is already in place when the chat
        // tab starts loading.
        ContactConfig.User.setMobile("13800000001");
        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        main.findViewById(R.id.layout_im).performClick();
        ViewPager banner = main.findViewById(R.id.vp);
        // The banner layout only becomes visible once the reply has been handled, so the counts
        // are checked after that.
        until(() -> main.findViewById(R.id.layout_banner).getVisibility() == View.VISIBLE);
        assertEquals(3, banner.getAdapter().getCount());
        ViewGroup dots = main.findViewById(R.id.layout_dots);
        assertEquals(3, dots.getChildCount());

        // Selecting page 1 must give dot 1 the focus drawable and leave dot 0 with the plain one.
        // getCreatedFromResId reports which resource each background was built from.
        banner.setCurrentItem(1);
        assertEquals(R.drawable.banner_dian_focus, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.banner_dian, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point (10,10), 50 ms apart, form a tap rather than a drag,
        // and the banner answers a tap by starting an activity.
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The intent the tap started is handed to a real WebActivity, so its WebView shows which
        // URL page index 1 carries.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("http://www.gzsns.example/special/2.html",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
        // A page opened from the banner keeps the read-list view hidden.
        assertEquals(View.GONE, web.findViewById(R.id.tv_read_list).getVisibility());
    }

    /** The chat tab alone, in an activity of its own; the flag is set once its banner request is answered. */
    private static ActivityController<FragmentActivity> chatTab(boolean[] bannersAnswered) {
        ContactConfig.User.setMobile("13800000001");
        // The listener ORs into the flag, so the flag stays true once any finished request's URL
        // contains getBannerNews. It is registered before the fragment exists, so the banner
        // request cannot finish unseen.
        ContactApplication.getRequestQueue().addRequestFinishedListener(r -> bannersAnswered[0] |= r.getUrl().contains("getBannerNews"));
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The commit only queues the fragment, and executePendingTransactions runs it now, so the
        // fragment's views exist when the controller is returned.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new IMFragment()).commit();
        host.get().getSupportFragmentManager().executePendingTransactions();
        return host;
    }

    @Test
    public void aBannerReplyThatIsNoListLeavesTheBannerOut() {
        // Puts this body under /gzsns/User in the server's files. The body has result_code 1 and a
        // message where a list would be.
        AppRunner.server().files.put("/gzsns/User", "{\"result_code\":\"1\",\"result_msg\":\"系统繁忙\"}".getBytes(StandardCharsets.UTF_8));
        boolean[] answered = {false};
        FragmentActivity host = chatTab(answered).get();
        until(() -> answered[0]);
        assertEquals(View.GONE, host.findViewById(R.id.layout_banner).getVisibility());
    }

    @Test
    public void bannersArrivingAfterTheScreenIsLeftAreDropped() {
        boolean[] answered = {false};
        // The screen is torn down straight after setup, before the reply comes. The test then only
        // waits for the request to finish, so it passes as long as handling the late reply throws
        // nothing.
        chatTab(answered).pause().stop().destroy();
        until(() -> answered[0]);
    }
}
