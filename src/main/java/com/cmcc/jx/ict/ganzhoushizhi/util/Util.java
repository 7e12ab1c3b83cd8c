/*
 * Stateless static helpers: system-state queries through ActivityManager, regex validators, date
 * labels built with a new SimpleDateFormat per call, bitmap conversion, and the nested Device
 * class for calls, SMS, contacts and device ids. The only shared object is the precompiled
 * BODY_TAG pattern. Device.sendTo is the one multi-step path: it copies the recipients, checks the
 * SIM on a worker thread, sends to the number pickNumber chooses for each, and posts progress and
 * completion back to the main looper.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General helpers: validation, dates, bitmaps, running-state checks, and device actions (Device).
 */
public class Util {

	/**
	 * Matches an opening body tag with any attributes in any letter case; compiled once and reused
	 * by getAppendHtml.
	 */
	private static final Pattern BODY_TAG = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);

	/** True when a service with this full class name is running in this app's view of the system. */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every service the system will report, so the search is not
		// cut short by a small limit.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services == null || TextUtils.isEmpty(className)) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : services) {
			if (info.service != null && className.equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** True unless this app's process is the foreground one. */
	public static boolean isAppRunningBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A null list means no process was reported, which counts as background.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return true;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Only the process whose name equals the package name is checked; processes of this
			// app with other names are ignored.
			if (context.getPackageName().equals(info.processName)) {
				return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		// Own process not in the list: also treated as background.
		return true;
	}

	/**
	 * Looks up this app's own package; the checked NameNotFoundException is passed on to the
	 * caller.
	 */
	public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/** Current time as digits only (yyyyMMddHHmmssSSS), used as a file name. */
	public static String getDate() {
		// Millisecond precision keeps names from calls in the same second apart, but two calls in
		// the same millisecond give the same string.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/** n random decimal digits. */
	public static String getRandom(int n) {
		// A new Random on each call; n of 0 or less returns an empty string.
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	public static boolean isEmail(String email) {
		return email != null
				&& Pattern.matches("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$", email.trim());
	}

	public static boolean isMobilePhoneNumber(String number) {
		// Exactly eleven digits, starting with 1 and then 3 to 9: a number starting 13 with eleven
		// digits passes, one starting 12, or one with ten digits, fails.
		return number != null && Pattern.matches("^1[3-9]\\d{9}$", number);
	}

	public static boolean isNumber(String str) {
		// One or more ASCII digits only; the empty string, signs and decimal points fail.
		return str != null && Pattern.matches("^\\d+$", str);
	}

	/** True for an absolute http(s)/ftp address. */
	public static boolean isURL(String url) {
		return url != null && Pattern.compile("^(https?|ftp)://\\S+", Pattern.CASE_INSENSITIVE).matcher(url.trim()).matches();
	}

	/**
	 * Puts prefixHtml at the start of the original HTML's body (right after its body tag), or in
	 * front of the whole original when it has no body tag.
	 */
	public static String getAppendHtml(String originalHtml, String prefixHtml) {
		// Null or empty original: the prefix alone is returned.
		if (TextUtils.isEmpty(originalHtml)) {
			return prefixHtml;
		}
		Matcher m = BODY_TAG.matcher(originalHtml);
		// Only the first body tag counts; m.end() is just past its closing '>'.
		if (m.find()) {
			// E.g. "<body class=x>hi" with prefix "P" gives "<body class=x>Phi".
			return originalHtml.substring(0, m.end()) + prefixHtml + originalHtml.substring(m.end());
		}
		return prefixHtml + originalHtml;
	}

	/**
	 * The date ("yyyy-MM-dd") of the given day of the week that contains date; the week runs
	 * Monday (1) to Sunday (7).
	 */
	public static String DateToWeek(Date date, int dayOfWeek) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Maps Calendar's Sunday=1 to Saturday=7 onto days since Monday: Monday (2) gives 0,
		// Saturday (7) gives 5, Sunday (1) gives 6.
		int sinceMonday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Moves back to Monday, then forward to the wanted day: a Wednesday (sinceMonday 2) with
		// dayOfWeek 7 moves +4 to that week's Sunday. Values outside 1 to 7 land in a neighbouring
		// week.
		cal.add(Calendar.DAY_OF_MONTH, dayOfWeek - 1 - sinceMonday);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	/** Chat time label: "HH:mm" today, "昨天 HH:mm" yesterday, else with the date. */
	public static CharSequence getFormattedTime(Context context, long millis) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Date d = then.getTime();
		// The day difference is only computed within one calendar year; a time in any other year
		// gets the full date form.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			// Positive when then is earlier in this year; a later time gives a negative count and
			// falls through to the month-day form.
			int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
			if (days == 0) {
				return new SimpleDateFormat("HH:mm").format(d);
			} else if (days == 1) {
				return "昨天 " + new SimpleDateFormat("HH:mm").format(d);
			}
			return new SimpleDateFormat("MM-dd HH:mm").format(d);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
	}

	/** PNG bytes of the bitmap (e.g. WeChat thumbData); recycles it when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycling comes after compress has read the pixels; the caller must not use the bitmap
		// afterwards.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/** The centre square of the bitmap clipped to a circle. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		// The side is the shorter edge and the square is taken from the centre: a 200x100 bitmap
		// uses the 100x100 square starting at x=50.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Clears the canvas to transparent, so pixels outside the circle stay see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
		// SRC_IN keeps source pixels only where the circle was drawn, so the copied square takes
		// the circle's shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, side, side), paint);
		return output;
	}

	/** Phone-side actions. */
	public static class Device {

		/**
		 * Callbacks for sendTo, all delivered on the main thread: onProgress before each recipient
		 * and onComplete once at the end, or onNoSignal alone when the SIM is not ready.
		 */
		public interface onSmsSendListener {
			void onProgress(String name);

			void onComplete();

			void onNoSignal();
		}

		/** External storage root when mounted, else null. */
		public static String getSDCardPath() {
			// Null when storage is absent, read-only or unmounted, because only MEDIA_MOUNTED
			// counts.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				return Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			return null;
		}

		public static String getVersion() {
			return Build.VERSION.RELEASE;
		}

		public static String getModel() {
			return Build.MODEL;
		}

		/**
		 * Returns an empty string, never null, when the id is unavailable or the permission is
		 * missing.
		 */
		public static String getTelephoneIMEI(Context context) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String id = tm.getDeviceId();
				return id == null ? "" : id;
			} catch (SecurityException e) {
				return "";
			}
		}

		/**
		 * Same rules as getTelephoneIMEI: an empty string for a null id or a missing permission.
		 */
		public static String getTelephoneIMSI(Context context) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String id = tm.getSubscriberId();
				return id == null ? "" : id;
			} catch (SecurityException e) {
				return "";
			}
		}

		/** Dials the number at once (ACTION_CALL); opens the dialler if calling is not permitted. */
		public static void call(Context context, String number) {
			// NEW_TASK lets callers pass a context that is not an Activity.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (SecurityException e) {
				context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}

		/** Opens the SMS composer addressed to the number. */
		public static void smsTo(Context context, String number) {
			// Opens the composer with the number but no body; this method sends nothing itself.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}

		public static void hideSoftInputFromWindow(Activity activity) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// With no focused view the decor view's window token is used, so the keyboard is still
			// hidden.
			View focus = activity.getCurrentFocus();
			if (imm != null) {
				imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken()
						: activity.getWindow().getDecorView().getWindowToken(), 0);
			}
		}

		/** Saves the person into the phone's own contacts; empty numbers/e-mail are left out. */
		public static void saveContact(Context context, String name, String mobile, String shortNo, String email) {
			// One batch: the raw contact first, then data rows that refer back to it.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Null account type and name create a raw contact that belongs to no account.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
			// The back reference 0 takes the id of the raw contact inserted by operation 0, so
			// that insert must stay first in ops.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
			addPhone(ops, mobile, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			// A short number equal to ContactContants.DEFAULT_SHORT is not saved; an empty one is
			// dropped inside addPhone.
			if (!ContactContants.DEFAULT_SHORT.equals(shortNo)) {
				addPhone(ops, shortNo, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			}
			if (!TextUtils.isEmpty(email)) {
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
						.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());
			}
			try {
				// Any failure in the batch shows the failure toast instead; nothing is thrown to
				// the caller.
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				Toast.makeText(context, "已保存到手机通讯录", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}

		private static void addPhone(ArrayList<ContentProviderOperation> ops, String number, int type) {
			// A null or empty number adds no row.
			if (TextUtils.isEmpty(number)) {
				return;
			}
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type).build());
		}

		/**
		 * Sends content as SMS to every recipient on a worker thread, one after another. The
		 * number is chosen by ContactConfig.SMS priority (short number first or mobile first,
		 * falling back to the other). Callbacks run on the main thread; without a ready SIM only
		 * onNoSignal is called.
		 */
		public static void sendTo(final Context context, final String content,
				final HashMap<String, SimpleEmployee> recipients, final onSmsSendListener listener) {
			// A handler on the main looper, so listener callbacks reach the UI thread while
			// sending runs on the worker thread.
			final Handler handler = new Handler(Looper.getMainLooper());
			// Copies the values up front, so later changes to the map do not affect this run; the
			// order follows HashMap iteration, not insertion.
			final List<SimpleEmployee> list = new ArrayList<SimpleEmployee>(recipients.values());
			// The priority is read once when sendTo is called, not once per recipient.
			final boolean shortFirst = ContactConfig.SMS.getPriority() == ContactContants.SMS_PRIORITY.SHORT_FIRST;
			new Thread(new Runnable() {
				@Override
				public void run() {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					// No telephony service or a SIM that is not READY: only onNoSignal is posted,
					// and onComplete never follows.
					if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onNoSignal();
							}
						});
						return;
					}
					SmsManager sms = SmsManager.getDefault();
					for (final SimpleEmployee employee : list) {
						// Progress is posted even for a recipient who is then skipped for having
						// no number.
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onProgress(employee.getName());
							}
						});
						// E.g. with short-first priority, an employee whose short number equals
						// DEFAULT_SHORT but who has a mobile number gets the mobile number.
						String number = pickNumber(employee, shortFirst);
						if (TextUtils.isEmpty(number)) {
							continue;
						}
						try {
							// divideMessage splits long content into SMS-sized parts sent as one
							// multipart message; no sent or delivery intents are passed, so no
							// result comes back.
							sms.sendMultipartTextMessage(number, null, sms.divideMessage(content), null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Posted once every send call has returned; it does not wait for delivery.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete();
						}
					});
				}
			}).start();
		}

		private static String pickNumber(SimpleEmployee employee, boolean shortFirst) {
			String shortNo = employee.getShort_no();
			// An empty short number and DEFAULT_SHORT both count as no short number.
			if (TextUtils.isEmpty(shortNo) || ContactContants.DEFAULT_SHORT.equals(shortNo)) {
				shortNo = null;
			}
			String mobile = TextUtils.isEmpty(employee.getMobile_no()) ? null : employee.getMobile_no();
			// Null when both numbers are missing, which makes sendTo skip the employee.
			if (shortFirst) {
				return shortNo != null ? shortNo : mobile;
			}
			return mobile != null ? mobile : shortNo;
		}
	}
}
