/*
 * Lets the user pick an image through ACTION_GET_CONTENT and reads a barcode from it on the main
 * thread in onActivityResult. decode opens the content twice: first only for the size, then for
 * pixels scaled down by a power of two. It copies the pixels into an int array and hands them to
 * ZXing's MultiFormatReader; every failure collapses to null.
 */
package com.cmcc.jx.ict.ganzhoushizhi.qrCode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR code from a picture the user picks and shows the decoded text.
 */
public class CaptureActivity extends BaseActivity implements View.OnClickListener {
	private static final int REQUEST_PICK_IMAGE = 1;
	/** Pictures are scaled down to at most this many pixels a side before decoding. */
	private static final int MAX_SIDE = 1024;

	private TextView mResultTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		mResultTextView = (TextView) findViewById(R.id.tv_result);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_pick).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_pick:
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			// Without an app that can pick images the start throws, and only a toast is shown.
			try {
				startActivityForResult(intent, REQUEST_PICK_IMAGE);
			} catch (Exception e) {
				Toast.makeText(this, "未找到可选择图片的应用", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and other request codes change nothing on screen.
		if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		String text = decode(data.getData());
		if (text == null) {
			// Clears an earlier result so it is not taken for this picture's.
			mResultTextView.setText("");
			Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
		} else {
			mResultTextView.setText(text);
		}
	}

	/**
	 * Decodes the picture at uri; null if it cannot be read or holds no code.
	 */
	private String decode(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the size, without allocating pixels; this uses up the stream, hence the
			// reopen below.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int sample = 1;
			// Example: for 4000 x 3000, 4000 > 1024 and 2000 > 1024, but 1000 ≤ 1024, so sample is
			// 4 and the bitmap is about 1000 x 750. An unreadable size (-1) leaves sample at 1,
			// and the second decode returns null.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null) {
				return null;
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// One int per pixel, so about 750,000 ints for the example above.
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			bitmap.recycle();
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// TRY_HARDER spends more time searching; UTF-8 is the charset assumed for byte
			// content.
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			// Finding no code throws, and the catch turns that into null; all formats are tried,
			// not only QR.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
