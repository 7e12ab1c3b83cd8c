/*
 * Walks the document screens in order: a category in AttachInfoActivity opens
 * MaterialListActivity, a row there opens MaterialActivity, and its comment line opens
 * CommentActivity. At each step next reads the intent the previous activity started and builds the
 * following activity from it. The first test also checks paging after a refused page, downloading
 * and refetching a file, and the comment count. The second test opens a picture document after the
 * activity is recreated.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.emis.CommentActivity;
import com.cmcc.jx.ict.ganzhoushizhi.emis.MaterialActivity;
import com.cmcc.jx.ict.ganzhoushizhi.emis.MaterialListActivity;
import com.cmcc.jx.ict.ganzhoushizhi.more.AppCategoryActivityTest;
import com.cmcc.jx.ict.ganzhoushizhi.widget.NumberProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import host.AppRunner;

@RunWith(AppRunner.class)
public class AttachInfoActivityTest extends AppTest {

    /**
     * Fails unless the next started intent names exactly this class, then sets the activity up
     * with that intent so its extras reach it; if nothing was started the intent is null and
     * getComponent throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The rows of a list (without XListView's header and footer). */
    private static int rows(ListView list) {
        // For example, an adapter count of 12 with one header and one footer gives 10 rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void logsIntoEmisAndReadsADocumentWithItsFileAndComments() {
        ContactConfig.User.setMobile("13800000001");
        ContactConfig.User.setPassword("123456");
        // Storage is reported as mounted before launch; the downloaded file is later expected
        // under a path ending in /Emis/download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = AppCategoryActivityTest.tapMoreRow(R.id.layout_attach);
        AttachInfoActivity categories = Robolectric.buildActivity(AttachInfoActivity.class, intent).setup().get();
        ListView kinds = (ListView) categories.findViewById(R.id.lv_category);
        until(() -> kinds.getAdapter().getCount() == 2);
        kinds.performItemClick(null, 0, 0);

        MaterialListActivity list = next(categories, MaterialListActivity.class);
        ListView docs = (ListView) list.findViewById(R.id.lv_material);
        until(() -> rows(docs) == 10);
        // Position 1 is the first document because position 0 is the list's header.
        View first = docs.getAdapter().getView(1, null, docs);
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_icon).getVisibility());
        assertEquals("张伟", ((TextView) first.findViewById(R.id.tv_name)).getText().toString());
        // A page refused (the EMIS session gone) ends the loading, and the same page comes next time.
        String token = ContactConfig.User.getEmisToken();
        ContactConfig.User.setEmisToken("expired");
        // The last adapter position is the footer, and its first child is the tappable text that
        // loads the next page.
        TextView more = (TextView) ((ViewGroup) docs.getAdapter().getView(docs.getAdapter().getCount() - 1, null, docs)).getChildAt(0);
        more.performClick();
        until(() -> "查看更多".equals(more.getText().toString()));
        ContactConfig.User.setEmisToken(token);
        more.performClick();
        // With the token restored, the same page loads and the list grows from 10 to 12 rows, so
        // the refused page was not counted as loaded.
        until(() -> rows(docs) == 12);

        // Position 1 again skips the header and opens the first document.
        docs.performItemClick(null, 1, 0);
        MaterialActivity doc = next(list, MaterialActivity.class);
        until(() -> "第1期工作简报".equals(text(doc, R.id.tv_subject)));
        assertEquals("类别:工作简报", text(doc, R.id.tv_type));
        ListView files = (ListView) doc.findViewById(R.id.file_list);
        View file = files.getAdapter().getView(0, null, files);
        file.findViewById(R.id.filename).performClick();
        // The open button only becomes visible once the download has finished, and the progress
        // bar then reads 100.
        until(() -> file.findViewById(R.id.btn_open).getVisibility() == View.VISIBLE);
        assertEquals(100, ((NumberProgressBar) file.findViewById(R.id.numberbar)).getProgress());
        file.findViewById(R.id.filename).performClick(); // tapped again, it is fetched anew
        until(() -> ((NumberProgressBar) file.findViewById(R.id.numberbar)).getProgress() == 100);
        file.findViewById(R.id.btn_open).performClick();
        Intent open = shadowOf(doc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The path is passed as the failure message so that a wrong location shows in the report.
        assertTrue(open.getData().getPath(), open.getData().getPath().endsWith("/Emis/download/report1.doc"));

        // The count on the document screen must match the count the comment screen shows.
        assertEquals("1条评论", text(doc, R.id.tv_comment));
        doc.findViewById(R.id.tv_comment).performClick();
        CommentActivity comments = next(doc, CommentActivity.class);
        assertEquals("1条评论", text(comments, R.id.tv_count));
    }

    @Test
    public void aPictureDocumentListsItsPictures() {
        ContactConfig.User.setMobile("13800000002");
        ContactConfig.User.setPassword("654321");
        // Built without the more screen's intent, unlike the first test.
        AttachInfoActivity categories = Robolectric.buildActivity(AttachInfoActivity.class).setup().get();
        ListView kinds = (ListView) categories.findViewById(R.id.lv_category);
        until(() -> kinds.getAdapter().getCount() == 2);
        // Position 1 picks the second category.
        kinds.performItemClick(null, 1, 0);
        MaterialListActivity list = next(categories, MaterialListActivity.class);
        ListView docs = (ListView) list.findViewById(R.id.lv_material);
        until(() -> rows(docs) == 1);
        docs.performItemClick(null, 1, 0);
        // Turned, the document is shown again from what the screen saved.
        MaterialActivity doc = Robolectric.buildActivity(MaterialActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().recreate().get();
        ListView pictures = (ListView) doc.findViewById(R.id.file_list);
        // After recreation the file list gets its adapter only once the document is shown again,
        // so its presence is awaited before counting.
        until(() -> pictures.getAdapter() != null);
        assertEquals(1, pictures.getAdapter().getCount());
        // The author layout stays hidden for this document.
        assertEquals(View.GONE, doc.findViewById(R.id.layout_author).getVisibility());
    }
}
