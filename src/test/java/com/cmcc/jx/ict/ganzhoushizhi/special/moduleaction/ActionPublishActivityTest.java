/*
 * Publishes an action through the publish screen and checks that it reaches the server and the
 * lists that read from it. A cover is chosen from the image dialog; the test writes the requested
 * output file itself and then feeds back the result. The form is refused while the end time does
 * not follow the start, and accepted once the end is moved. The new action is then read back from
 * the my-published list and from one tab of the main screen's standard fragment.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialTest;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ActionBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.fragments.ActionStandardFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ActionPublishActivityTest extends SpecialTest {

    @Test
    public void publishesWithACoverOnceTheEndFollowsTheStart() throws Exception {
        Intent intent = new Intent(app, ActionPublishActivity.class).putExtra("actionKind", 1);
        ActionPublishActivity publish = Robolectric.buildActivity(ActionPublishActivity.class, intent).setup().get();
        publish.findViewById(R.id.et_action_publish_image).performClick();
        // The first dialog button leads to an activity started for a result, whose intent carries
        // MediaStore.EXTRA_OUTPUT naming where the photo must go.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_01).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(publish).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No such activity runs here, so the test writes the photo to the requested path: a 40 by
        // 30 bitmap saved as JPEG at quality 90.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null because, with EXTRA_OUTPUT, the photo is the file at that path
        // and not anything returned in the result.
        shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals("添加成功", ((TextView) publish.findViewById(R.id.et_action_publish_image)).getText().toString());

        // Right after fillIn, the send is refused with the time-order toast, so the end time the
        // form holds at that point does not follow its start.
        fillIn(publish, "书法讲座", 9);
        publish.findViewById(R.id.tv_more).performClick();
        assertEquals("活动时间请在结束时间之前", ShadowToast.getTextOfLatestToast());
        // The month is zero-based, so 7 gives 2027-08-01 12:00. That is the end time read back
        // below, two hours after the start of 10:00 on the same day.
        pickTime(publish, R.id.tv_action_publish_end_time, 2027, 7, 1, 12, 0);
        publish.findViewById(R.id.tv_more).performClick();
        until(() -> "活动发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(publish.isFinishing());

        ActionMyPublishActivity mine = Robolectric.buildActivity(ActionMyPublishActivity.class,
                new Intent(app, ActionMyPublishActivity.class).putExtra("actionKind", 1)).setup().get();
        ListView list = mine.findViewById(R.id.xlv_refresh);
        until(() -> names(list).size() == 2);
        // The new action is the first of the two rows. Its name, type, start and end are joined
        // into one string so that one assertion checks them all.
        ActionBean row = (ActionBean) rows(list).get(0);
        assertEquals("书法讲座 3 2027-08-01 10:00:00 2027-08-01 12:00:00",
                row.actionName + " " + row.actionType + " " + row.actionStartTime + " " + row.actionEndTime);
        // A non-empty actionIcon shows that the action was stored with an icon value after the
        // cover was added.
        assertFalse(row.actionIcon.isEmpty());
        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        // Index 1 picks one tab of the standard fragment. The test waits for its list to fill, and
        // the new action must then come first.
        ListView latest = fragmentView(main, ActionStandardFragment.class, 1).findViewById(R.id.xlv_refresh);
        until(() -> !names(latest).isEmpty());
        assertEquals("书法讲座", names(latest).get(0));
    }
}
