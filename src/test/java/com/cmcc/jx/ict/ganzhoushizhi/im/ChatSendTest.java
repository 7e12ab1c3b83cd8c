/*
 * Tests sending text, photos and voice notes from the chat screen to a peer account over XMPP, and
 * resending ones that failed. openChatWithPeer logs in, opens a peer whose received messages land
 * in the inbox field, then opens the chat screen. lastRow waits for the list to requery and
 * returns a row view. sendPhoto drives the camera and preview screens by hand, and fetch downloads
 * the URL a sent message's body holds so the uploaded bytes can be compared. Each test must call
 * openChatWithPeer first, because chat is null until then.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.cmcc.jx.ict.ganzhoushizhi.widget.MultiImageView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ChatSendTest extends ImTest {

    /**
     * Queue that the peer's received messages are put in; next(inbox) takes them one at a time.
     */
    private final BlockingQueue<Message> inbox = inbox();
    private IMChatActivity chat;

    private void openChatWithPeer() throws Exception {
        loggedIn("13800000001", "123456");
        peer("13800000002", inbox);
        Intent intent = new Intent(app, IMChatActivity.class).putExtra("address", "13800000002")
                .putExtra("name", "李娜").putExtra("type", 0);
        chat = Robolectric.buildActivity(IMChatActivity.class, intent).setup().get();
        // The adapter is set once the chat's cursor has loaded, so rows can be read after this
        // wait.
        until(() -> list().getAdapter() != null);
    }

    private ListView list() {
        return (ListView) chat.findViewById(R.id.lv_chat);
    }

    /** The last of the chat's rows once the list has requeried them (a debounced requery). */
    private View lastRow(int rows) {
        // Idles the main looper in 50 ms steps inside the wait, so the delayed requery gets to
        // run.
        until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list().getAdapter().getCount() == rows;
        });
        // Five more rounds of idling plus real sleeping, about 250 ms in all, let a requery
        // already under way finish and rebind the rows before the view is taken.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        return list().getAdapter().getView(rows - 1, null, list());
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response; the tests pass it the URL that a sent photo or voice message
        // carries as its body.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Takes a photo with the camera (the file it writes is given) and sends it from the preview. */
    private File sendPhoto(byte[] jpeg) throws Exception {
        chat.findViewById(R.id.iv_add_file).performClick();
        chat.findViewById(R.id.layout_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The camera intent names the file the photo must be written to, and the test writes its
        // bytes to that same path.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // With null nothing is written, so the upload finds no photo and fails.
        if (jpeg != null) {
            Files.write(photo.toPath(), jpeg);
        }
        // Returning RESULT_OK from the camera makes the chat start the preview screen.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        PhotoPreViewActivity previewActivity = Robolectric.buildActivity(PhotoPreViewActivity.class, preview).setup().get();
        previewActivity.findViewById(R.id.btn_send).performClick();
        // Handing the preview's result intent back to the chat is what makes it send the photo.
        shadowOf(chat).receiveResult(preview, Activity.RESULT_OK, shadowOf(previewActivity).getResultIntent());
        return photo;
    }

    @Test
    public void textWithEmojiAndAPhotoReachTheOtherAndThePhotoZooms() throws Exception {
        openChatWithPeer();
        ((EditText) chat.findViewById(R.id.et_content)).setText("好的[#2]");
        chat.findViewById(R.id.btn_send).performClick();
        // The text arrives unchanged, emoji code included.
        assertEquals("好的[#2]", next(inbox).getBody());

        // The bytes only need to come back identical after the upload.
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, '%', '&', 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        File photo = sendPhoto(jpeg);
        assertArrayEquals(jpeg, fetch(next(inbox).getBody()));
        // Both rows, the text and the photo, must reach status 1.
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and status=1") == 2);

        lastRow(2).findViewById(R.id.iv_thumb_outgoing).performClick();
        Intent zoom = shadowOf(chat).getNextStartedActivity();
        // The zoom screen gets the local file URL, not the uploaded one.
        assertEquals("file://" + photo.getPath(), zoom.getStringExtra("url"));
        ZoomImageActivity viewer = Robolectric.buildActivity(ZoomImageActivity.class, zoom).setup().get();

        // A double tap zooms in; a pinch then starts from that zoom.
        MultiImageView image = (MultiImageView) viewer.findViewById(R.id.iv_zoom);
        // An array, so the anonymous notifier can write the value.
        float[] pinchFrom = {0};
        image.setZoomNotifier(new MultiImageView.MultiZoomNotifier() {
            @Override
            public void onMultiZoom(float tScale) {
            }

            @Override
            public void onMultiZoomBegin(float beginScale) {
                pinchFrom[0] = beginScale;
            }

            @Override
            public void onMultiZoomEnd(float endScale) {
            }
        });
        // Two taps at the same point, with events at 0, 50, 150 and 200 ms, form a double tap.
        image.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        image.onTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.onTouchEvent(MotionEvent.obtain(150, 200, MotionEvent.ACTION_UP, 100, 100, 0));
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 50;
        at[1].x = 150;
        // A second finger going down at x 150 while the first is at x 50 starts a pinch, which
        // reports the scale it starts from.
        image.onTouchEvent(MotionEvent.obtain(300, 300, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The double tap is expected to have zoomed to 5x, the scale the pinch then starts at.
        assertEquals(5.0f, pinchFrom[0], 0.001f);
    }

    @Test
    public void aFailedPhotoIsResent() throws Exception {
        openChatWithPeer();
        File photo = sendPhoto(null); // the camera wrote nothing: the upload fails
        // A failed upload leaves the row with status -1.
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and status=-1") == 1);

        // Writing the file now lets the resend succeed.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        View error = lastRow(1).findViewById(R.id.iv_send_img_state_outgoing);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The failed row shows the error icon, and tapping it resends the same file.
        error.performClick();
        assertArrayEquals(new byte[] {1, 2, 3}, fetch(next(inbox).getBody()));
        // The row is updated in place, leaving one row with status 1 and the same local path.
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and status=1 and messageBody=?", "file://" + photo.getPath()) == 1);
    }

    @Test
    public void aFailedVoiceNoteIsResentWithItsOwnLength() throws Exception {
        openChatWithPeer();
        View voice = chat.findViewById(R.id.layout_voice);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        Thread.sleep(1500);
        // Holding for 1.5 s and then releasing records a short note.
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0)); // the microphone wrote nothing: the upload fails
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and status=-1") == 1);
        String path;
        int length;
        // The failed row's path and length are kept so the test can check that the resend keeps
        // this note's own length.
        try (Cursor row = app.getContentResolver().query(Chat.CONTENT_URI, null, "status=-1", null, null)) {
            row.moveToFirst();
            path = row.getString(row.getColumnIndex("messageBody"));
            length = row.getInt(row.getColumnIndex("length"));
        }
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0)); // a longer one, failing too
        Thread.sleep(3000);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and status=-1") == 2);

        // Only the first note's file is filled in, so only its resend can upload.
        Files.write(new File(path).toPath(), "#!AMR\n voice".getBytes("UTF-8"));
        lastRow(2);
        // Row 0 is the first, shorter note; resending it must not take the length of the later,
        // longer one.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.iv_send_state).performClick();
        // Removes the resent message from the queue.
        next(inbox);
        until(() -> count(Chat.CONTENT_URI, "status=1 and messageBody=? and length=?", path, String.valueOf(length)) == 1);
    }

    @Test
    public void voiceNoteReachesTheOtherAndPlaysBack() throws Exception {
        openChatWithPeer();
        View voice = chat.findViewById(R.id.layout_voice);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        // The recorder's output path is read by reflection, and the file is written before
        // release, as a microphone would.
        Field recorder = IMChatActivity.class.getDeclaredField("mAudioRecorder");
        recorder.setAccessible(true);
        byte[] amr = "#!AMR\n voice".getBytes("UTF-8"); // what the microphone recorded
        Files.write(new File(((AudioRecorder) recorder.get(chat)).getPath()).toPath(), amr);
        Thread.sleep(1500);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));

        Message m = next(inbox);
        assertArrayEquals(amr, fetch(m.getBody()));
        // The stored length is at least 10, and the file name below ends in a matching two-digit
        // number, because the file name carries the note's length.
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and status=1 and sendOrRecv=1 and length>=10") == 1);

        String path = ((AudioRecorder) recorder.get(chat)).getPath();
        assertTrue(path, path.matches(".*_1[0-9]\\.amr"));
        // Robolectric's media player needs info registered for the path, here 1500 ms long, before
        // it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
        View row = lastRow(1);
        row.performClick();
        // Clicking the row plays the note, which shows as the animated icon.
        assertTrue(row.findViewById(R.id.iv_audio_icon_outgoing).getBackground() instanceof AnimationDrawable);
    }
}
