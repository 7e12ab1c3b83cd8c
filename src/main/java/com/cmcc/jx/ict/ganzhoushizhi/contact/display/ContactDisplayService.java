/*
 * Shows a floating caller card while a call rings. onStart receives a ContactPhoneState extra, and
 * on ringing it stores the number and starts an async employee lookup. The query callback fills
 * the shared contact record, falls back to a blacklist lookup when no employee matches, and then
 * adds or updates the overlay window. When the call goes idle the card is removed and the service
 * stops. The card is built once in onCreate from a configured style and can be dragged, and its
 * position is saved in ContactConfig for the next call.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.display;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Utility;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CircleImageView;

public class ContactDisplayService extends Service implements View.OnTouchListener
{
	private WindowManager mWindowManager = null;
	private LayoutParams mLayoutParams = null;

	/**
	 * Shared by onStart, the query callback and the drag handler; dismissCaller sets it to null,
	 * and the callback and updateViewLayoutParams check for that before use.
	 */
	private ContactDisplayDetail contact;
	private ProviderHandler mProviderHandler;

	private View mCallerDisplayView;

	private TextView mNameTextView;
	private CircleImageView mAvatarImageView;
	private TextView mMobileTextView;
	private TextView mDepartmentTextView;
	private TextView mPostTextView;

	/**
	 * Offset of the touch point inside the card, taken at ACTION_DOWN and subtracted from the
	 * finger position so the grabbed point stays under the finger.
	 */
	private float mStartX;
	private float mStartY;
	/**
	 * Last raw finger position, with y measured from below the status bar.
	 */
	private float x;
	private float y;
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		initViews();

		contact = new ContactDisplayDetail();

		// Query results arrive here; the token tells employee lookups from blacklist lookups, and
		// either branch rewrites contact before the shared display step at the end.
		mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver())
		{
			protected void onQueryComplete(int token, Object cookie, Cursor cursor)
			{
				// Recreated because dismissCaller may have cleared contact before a late query
				// result came back.
				if (contact == null)
				{
					contact = new ContactDisplayDetail();
				}

				switch (token)
				{
				case ProviderHandler.QUERY_EMPLOYEE: // 按号码查询员工
					if (cursor != null && cursor.getCount() > 0)
					{
						// Stops on the first row whose company is the configured default, and the
						// && short-circuit leaves the cursor on that row. If no row matches, the
						// loop ends past the last row, so the cursor is moved back to the first
						// row.
						boolean isDefaultCompany = false;
						while (!isDefaultCompany && cursor.moveToNext())
						{
							if (cursor.getString(cursor.getColumnIndex("company_id")).equals(
									ContactConfig.CallerDisplay.getDefaultCompanyID()))
							{
								isDefaultCompany = true;
							}
						}

						if (!isDefaultCompany)
						{
							cursor.moveToPosition(0);
						}

						// A non-empty id means the card was already shown for this call, so
						// showOrDisplayCaller updates the window instead of adding it again. This
						// must be read before setId overwrites the id.
						contact.setUpdate(!TextUtils.isEmpty(contact.getId()));
						contact.setId(cursor.getString(cursor.getColumnIndex("_id")));
						contact.setDepartment(getDepartmentNameList(getAllParentDepartmentNamesByDepartmentIDAndCompanyID(
								cursor.getString(cursor.getColumnIndex("department_id")),
								cursor.getString(cursor.getColumnIndex("company_id")))));
						contact.setMobileNum(cursor.getString(cursor.getColumnIndex("mobile")));
						contact.setShortNum(cursor.getString(cursor.getColumnIndex("short")));
						contact.setPost(cursor.getString(cursor.getColumnIndex("post")));
						contact.setName(cursor.getString(cursor.getColumnIndex("contact_name")));
						contact.setAvatar(cursor.getBlob(cursor.getColumnIndex("avatar")));
						// Type 1 marks an employee match and type 2 a blacklist match; typeChange
						// records a switch from blacklist to employee.
						contact.setTypeChange(contact.getType() == 2);
						contact.setType(1);

						// Blacklist fields are zeroed so an employee result replaces any earlier
						// blacklist data.
						contact.setCount(0);
						contact.setAreaCode(0);
					}
					else
					{
						// With no employee rows, the lookup is retried as a blacklist lookup using
						// the number stored by onStart, which still has any +86 prefix; without a
						// number the display step is skipped.
						if (contact != null && contact.getNumber() != null)
						{
							mProviderHandler.asyncQueryBlackDetailByNumber(contact.getNumber());
						}
						else
						{
							return;
						}
					}
					break;

				case ProviderHandler.QUERY_BLACK: // 按号码查询黑名单
					if (cursor != null && cursor.moveToNext())
					{
						// A non-zero count means a blacklist result was already applied.
						contact.setUpdate(contact.getCount() != 0);
						contact.setCount(cursor.getInt(cursor.getColumnIndex("count")));
						contact.setAreaCode(cursor.getInt(cursor.getColumnIndex("areacode")));

						// Employee fields are blanked so a blacklist result does not carry earlier
						// employee data.
						contact.setId("");
						contact.setDepartment("");
						contact.setMobileNum("");
						contact.setShortNum("");
						contact.setPost("");
						contact.setName("");
						contact.setTypeChange(contact.getType() == 1);
						contact.setType(2);
					}
					break;
				}

				// The card is shown only once a lookup has set a type.
				if (contact != null && contact.getType() != 0)
				{
					showOrDisplayCaller();
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// An extra under "phonestate" is required; without it the service stops at once.
		ContactPhoneState mContactPhoneState = new ContactPhoneState();

		if (intent != null && intent.getExtras() != null)
		{
			if (intent.getExtras().containsKey("phonestate"))
			{
				mContactPhoneState = intent.getParcelableExtra("phonestate");
				if (mContactPhoneState != null)
				{
					switch (mContactPhoneState.getState())
					{
					// Ringing and state -1 both start a lookup after a 1.5 second pause on the
					// thread that calls onStart.
					case TelephonyManager.CALL_STATE_RINGING:
					case -1:
						try
						{
							Thread.sleep(1500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						if (mContactPhoneState.getPhonenum() != null)
						{

							if (contact == null)
							{
								contact = new ContactDisplayDetail();
							}
							contact.setNumber(mContactPhoneState.getPhonenum());

							// Strips "+86" before querying, so "+86123" is looked up as "123";
							// contact keeps the unstripped number for the blacklist fallback.
							mProviderHandler.asyncQueryEmployeeDetailByNumber(mContactPhoneState.getPhonenum().replace("+86", ""));
						}
						break;

					case TelephonyManager.CALL_STATE_OFFHOOK:

						break;

					// Removes the card, clears contact and ends the service when the call is over.
					case TelephonyManager.CALL_STATE_IDLE:

						dismissCaller();
						stopSelf();
						break;
					}
				}

				super.onStart(intent, startId);
			}
			else
			{
				stopSelf();
			}
		}
		else
		{
			stopSelf();
		}
	}

	/**
	 * Builds the department path from the given department up to the root, recursing with one
	 * query per level, lowest first and each name followed by ">". For example, D under C under B
	 * under A yields "D>C>B>A>". At parent id "0" the loop test moves the cursor but then fails,
	 * so that level adds nothing. If several rows match, only the last row's path is kept, because
	 * each pass reassigns deptNameList.
	 */
	private String getAllParentDepartmentNamesByDepartmentIDAndCompanyID(String customDepartmentId, String company)
	{
		String deptNameList = "";

		Cursor parentDepartmentCursor = getContentResolver().query(Contact.CONTENT_DEPARTMENT_URI,
				new String[] { "_id", "department_name", "parent_id" },

				"department_id=? and company_id=?",
				new String[] { String.valueOf(customDepartmentId), String.valueOf(company) },
				null);

		while (parentDepartmentCursor.moveToNext()
				&& !customDepartmentId.equals("0"))
		{
			deptNameList = parentDepartmentCursor.getString(parentDepartmentCursor.getColumnIndex("department_name"));
			deptNameList += (TextUtils.isEmpty(deptNameList) ? "" : ">"); // 处理最低级有null时出现>
			deptNameList += getAllParentDepartmentNamesByDepartmentIDAndCompanyID(
					parentDepartmentCursor.getString(parentDepartmentCursor.getColumnIndex("parent_id")), company);
		}

		parentDepartmentCursor.close();
		return deptNameList;
	}
	
	/**
	 * Keeps at most the three names nearest the root, root first, joined by "-". For "D>C>B>A>",
	 * split gives [D,C,B,A] with the trailing empty entry dropped, and the loop runs i=3 down to 1
	 * and returns "A-B-C". A path of three or fewer names comes back whole, reversed.
	 */
	private String getDepartmentNameList(String departmentName)
	{
		String[] departNameArray = departmentName.split(">");
		String contentName = "";
		
		for (int i = departNameArray.length -1 ; i >= (((departNameArray.length -3)>0)? (departNameArray.length -3) : 0) ; i--) {
			contentName += ((contentName.equals("")) ? "":"-") + departNameArray[i];
		};
		
		return contentName;
		
	}

	/**
	 * Only employee matches (type 1) are drawn, and the type 2 branch draws nothing. Exceptions
	 * from the window manager are swallowed, so a failed add or update leaves the card unshown.
	 */
	private void showOrDisplayCaller()
	{
		switch (contact.getType())
		{
		case 1:

			setContactData();

			if (contact.isTypeChange())
			{

			}

			try
			{
				if (contact.isUpdate())
				{
					mWindowManager.updateViewLayout(mCallerDisplayView, mLayoutParams);
				}
				else
				{
					mWindowManager.addView(mCallerDisplayView, mLayoutParams);
				}
			}
			catch (Exception e)
			{
			}
			break;

		case 2:

			if (contact.isTypeChange())
			{

			}
			break;
		}
	}

	/**
	 * Style 1 has a separate mobile field, while the other styles append the number to the name in
	 * parentheses. The short number is shown when the config does not ask for the mobile number
	 * and the short number is non-empty and not "9999999999999999"; otherwise the mobile number is
	 * shown.
	 */
	private void setContactData()
	{
		if (contact.getAvatar() != null && contact.getAvatar().length != 0)
		{
			mAvatarImageView.setImageBitmap(BitmapFactory.decodeByteArray(contact.getAvatar(), 0, contact.getAvatar().length));
		}

		if (mMobileTextView == null)
		{
			mNameTextView.setText(contact.getName() + "(" + ((!ContactConfig.CallerDisplay.isShowMObile() && !TextUtils.isEmpty(contact.getShortNum()) && !contact.getShortNum().equals("9999999999999999")) ? contact.getShortNum() : contact.getMobileNum()) + ")");
		}
		else
		{
			mNameTextView.setText(contact.getName());
			mMobileTextView.setText((!ContactConfig.CallerDisplay.isShowMObile() && !TextUtils.isEmpty(contact.getShortNum()) && !contact.getShortNum().equals("9999999999999999")) ? contact.getShortNum() : contact.getMobileNum());
		}

		mDepartmentTextView.setText(contact.getDepartment());

		// 无职位时隐藏职位
		if (!TextUtils.isEmpty(contact.getPost()))
		{
			mPostTextView.setText(contact.getPost());
		}
		else
		{
			mPostTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Only type 1 added a window, so only then is removeView called. Clearing contact makes later
	 * drags do nothing and lets the next query start from a fresh record.
	 */
	private void dismissCaller()
	{
		if (contact != null && mWindowManager != null)
		{
			switch (contact.getType())
			{
			case 1:

				try
				{
					mWindowManager.removeView(mCallerDisplayView);
				}
				catch (Exception e)
				{

				}

				break;

			case 2:
				break;
			}
			contact = null;
		}
	}

	/**
	 * The window opens at the last drag position saved in ContactConfig.
	 */
	private void initViews()
	{
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		mLayoutParams = new LayoutParams();

		// A system alert window (an application overlay from Android 8, where apps may no longer add
		// system alerts) draws over the incoming-call screen. NOT_TOUCH_MODAL lets touches
		// outside the window reach the apps below it.
		mLayoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_ALERT;

		mLayoutParams.format = PixelFormat.RGBA_8888;

		// These flags let the card appear over the lock screen and turn the screen on for the
		// incoming call.
		mLayoutParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_DISMISS_KEYGUARD;

		mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		mLayoutParams.x = ContactConfig.CallerDisplay.getWindowParamsX();

		mLayoutParams.y = ContactConfig.CallerDisplay.getWindowParamsY();

		mLayoutParams.height = LayoutParams.WRAP_CONTENT;

		initCallerDisplayView();
	}

	/**
	 * The style picks the layout and the window width; only style 1 has a separate mobile field,
	 * which setContactData checks for. The close button hides the card but leaves the service
	 * running until the call goes idle.
	 */
	private void initCallerDisplayView()
	{
		switch (ContactConfig.CallerDisplay.getStyle())
		{
		case 1: // 样式1
			mLayoutParams.width = LayoutParams.WRAP_CONTENT;
			mCallerDisplayView = View.inflate(this, R.layout.view_caller_display_01, null);
			mMobileTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_mobile);
			break;
		case 2: // 样式2
			mLayoutParams.width = LayoutParams.WRAP_CONTENT;
			mCallerDisplayView = View.inflate(this, R.layout.view_caller_display_02, null);
			break;
		case 3: // 样式3
			mLayoutParams.width = LayoutParams.MATCH_PARENT;
			mCallerDisplayView = View.inflate(this, R.layout.view_caller_display_03, null);
			break;

		}

		mCallerDisplayView.setOnTouchListener(this);

		mCallerDisplayView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dismissCaller();
			}
		});

		mNameTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_name);
		mAvatarImageView = (CircleImageView) mCallerDisplayView.findViewById(R.id.iv_avatar);
		mDepartmentTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_department);
		mPostTextView = (TextView) mCallerDisplayView.findViewById(R.id.tv_post);
	}

	/**
	 * Moves the window with the finger. For example, a press 20,10 px inside the card with the
	 * finger at raw 300,500 and a 50 px status bar places the window at 280,440. Returning true
	 * consumes every event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		x = event.getRawX();
		
		y = event.getRawY() - Utility.getStatusBarHeight(getApplicationContext()); // 减去系统状态栏的高度

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			mStartX = event.getX();
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			updateViewLayoutParams();
			break;
		case MotionEvent.ACTION_UP:
			updateViewLayoutParams();
			// Zeroed so that the next gesture starts from a fresh offset.
			mStartX = 0;
			mStartY = 0;
			break;
		default:

			break;
		}
		return true;
	}

	/**
	 * Does nothing after dismissCaller has cleared contact. The new position is saved for every
	 * type, though only type 1 has a window to move.
	 */
	private void updateViewLayoutParams()
	{
		if (contact != null)
		{
			mLayoutParams.x = (int) (x - mStartX);
			mLayoutParams.y = (int) (y - mStartY);

			switch (contact.getType())
			{
			case 1:
				mWindowManager.updateViewLayout(mCallerDisplayView, mLayoutParams);
				break;

			case 2:
				break;

			}

			ContactConfig.CallerDisplay.setWindowParamsX(mLayoutParams.x);
			ContactConfig.CallerDisplay.setWindowParamsY(mLayoutParams.y);
		}
	}

}
