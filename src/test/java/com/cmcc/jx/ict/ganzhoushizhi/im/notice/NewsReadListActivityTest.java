/*
 * Checks the readers screen for a notice: readers arrive in pages of a hundred, the unread list
 * opens, and a failed page load leaves the list as it was so that tapping "more" again fetches
 * that same page. The server's "notices" entry is removed to make one request fail, and reset()
 * brings it back.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class NewsReadListActivityTest extends AppTest {

    /**
     * Reads the text of a TextView on the activity by id, for comparing whole joined name lists.
     */
    private static String text(NewsReadListActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void readersComeInPagesOfAHundredAndTheUnreadOpen() throws Exception {
        // The notice id travels as the "id" extra. The test waits until both the closed read list
        // and the open unread list are shown, because the first page loads in the background.
        NewsReadListActivity a = Robolectric.buildActivity(NewsReadListActivity.class,
                new Intent(app, NewsReadListActivity.class).putExtra("id", "2")).setup().get();
        until(() -> a.findViewById(R.id.layout_read_close).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.layout_unread_open).getVisibility() == View.VISIBLE);
        assertEquals("李娜<办公室> 未读", text(a, R.id.tv_unreadlist_01));
        // The single unread reader fits in one line, so there is no "more" control for unread
        // readers.
        assertEquals(View.GONE, a.findViewById(R.id.tv_unread_more).getVisibility());
        // Names are joined with "、", so 100 pieces means the first page is capped at one hundred
        // readers.
        assertEquals(100, text(a, R.id.tv_readlist).split("、").length);
        assertTrue(text(a, R.id.tv_readlist).startsWith("王芳<财务科>、职工1<后勤服务中心>"));

        a.findViewById(R.id.tv_read_open).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_read_open).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_read_more).getVisibility());
        // Reaches the server's "data" field by reflection and drops its "notices" entry, so the
        // next page request gets an error and the screen shows its network toast.
        Object data = AppRunner.server().getClass().getField("data").get(AppRunner.server());
        data.getClass().getMethod("remove", String.class).invoke(data, "notices"); // the server fails
        a.findViewById(R.id.tv_read_more).performClick();
        until(() -> "网络异常，请您稍后再试...".equals(ShadowToast.getTextOfLatestToast()));
        AppRunner.server().reset(); // and is back: the same page is asked for again
        a.findViewById(R.id.tv_read_more).performClick();
        until(() -> a.findViewById(R.id.tv_read_more).getVisibility() == View.GONE);
        // 121 pieces after one failure and one retry: the failed request added no names, and the
        // retried page was added once.
        assertEquals(121, text(a, R.id.tv_readlist_01).split("、").length);
        assertTrue(text(a, R.id.tv_readlist_01).endsWith("、职工120<后勤服务中心> 已读"));
    }
}
