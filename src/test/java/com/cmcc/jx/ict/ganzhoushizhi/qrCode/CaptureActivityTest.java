/*
 * Encodes a QR code with ZXing and paints it pixel by pixel into a bitmap, saved as a PNG in the
 * cache folder. It then opens CaptureActivity from the more screen's QR row, taps its pick button
 * and returns the file as the picked content. The decoded text in tv_result must equal the encoded
 * string.
 */
package com.cmcc.jx.ict.ganzhoushizhi.qrCode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.more.AppCategoryActivityTest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class CaptureActivityTest extends AppTest {

    @Test
    public void readsTheCodeInAPickedPicture() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("http://gz.example/card/1001", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // BitMatrix.get is true for dark modules; each one becomes a black pixel and every other a
        // white one, at the same 200 by 200 size so nothing is scaled.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(app.getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent intent = AppCategoryActivityTest.tapMoreRow(R.id.layout_qrcode);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        capture.findViewById(R.id.btn_pick).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the GET_CONTENT request as if the file had been chosen, so the file URI reaches
        // the activity's result handling.
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("http://gz.example/card/1001", ((TextView) capture.findViewById(R.id.tv_result)).getText().toString());
    }
}
