/*
 * Shows one employee's contact card and turns its fields into actions. onCreate reads the contact
 * ID and list position and starts an asynchronous provider query. The query callback keeps the
 * returned cursor and fills the views through refreshViews. A content observer on the employee URI
 * waits one second after the last change, requeries that same cursor and calls refreshViews again,
 * so both paths share mContactCursor and the collect state. Taps on the card dial, send SMS, mail,
 * chat, save to the phone's contacts or flip the collect flag through ProviderHandler.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactManager;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMChatActivity;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.MailSendActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CircleImageView;

import java.util.HashMap;

/**
 * Acts as its own click listener: findViews registers this activity on every tappable view, and
 * onClick dispatches on the view ID.
 */
public class ContactDetailActivity extends BaseActivity implements View.OnClickListener {
    // 7个头像背景
    private static final int[] sFrameRes = {R.drawable.frame_avatar_01_big,
            R.drawable.frame_avatar_02_big, R.drawable.frame_avatar_03_big,
            R.drawable.frame_avatar_04_big, R.drawable.frame_avatar_05_big,
            R.drawable.frame_avatar_06_big, R.drawable.frame_avatar_07_big};
    // 联系人ID
    private String contactID;
    // 职工信息位置
    private int position;
    // 职工详细信息
    private Cursor mContactCursor;
    // 加载组件
    private ProviderHandler mProviderHandler;
    // 收藏状态（0代表取消，1代表收藏）
    private String state = "0";
    // 布局
    private ScrollView mDetailScrollView;
    private ImageView mStateImageView;
    private CircleImageView mAvatarImageView;
    private TextView mNickTextView;
    private LinearLayout mFrameLayout;
    private TextView mNameTextView;
    private TextView mDepartmentTextView;
    private TextView mPostTextView;
    private LinearLayout mMobileLayout;
    private TextView mMobileTextView;
    private LinearLayout mShortLayout;
    private TextView mShortTextView;
    private LinearLayout mHomeLayout;
    private TextView mHomeTextView;
    private LinearLayout mEmailLayout;
    private TextView mEmailTextView;
    private LinearLayout mAgeLayout;
    private LinearLayout mSexLayout;
    private LinearLayout mBirthdayLayout;
    private LinearLayout mMarryLayout;
    private TextView mAgeTextView;
    private TextView mSexTextView;
    private TextView mBirthdayTextView;
    private TextView mMarryTextView;

    /**
     * Created on the first email tap when no mail password is stored, then reused, so its button
     * listeners are set only once.
     */
    private Dialog mDialog = null;
    // 联系人变化监听
    private ContactContentObserver mObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_detail);
        findViews();

        // A null bundle means a fresh launch, so the values come from the starting intent. On
        // recreation they come from the keys written in onSaveInstanceState. A missing position
        // extra defaults to 0, which picks the first frame.
        if (savedInstanceState == null) {
            contactID = getIntent().getStringExtra("contact_id");
            position = getIntent().getIntExtra("position", 0);
        } else {
            contactID = savedInstanceState.getString("id");
            position = savedInstanceState.getInt("position");
        }

        mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The cursor is kept even when it has no rows, so onDestroy can close it and the
                // observer can requery it.
                mContactCursor = cursor;
                // moveToNext moves a fresh cursor from before the first row onto row 0. With no
                // rows nothing is drawn and the scroll view's visibility is left untouched.
                if (cursor != null && cursor.moveToNext()) {
                    refreshViews(cursor);
                    mDetailScrollView.setVisibility(View.VISIBLE);
                }
            }

        });
        mProviderHandler.asyncQueryEmployeeDetailByContactID(contactID);

        mObserver = new ContactContentObserver();
        // Passing true also reports changes to URIs below the employee URI, not just the exact
        // URI.
        getContentResolver().registerContentObserver(Contact.CONTENT_EMPLOYEE_URI, true,
                mObserver);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate, or the contact ID and position are lost
        // when the activity is recreated.
        outState.putString("id", contactID);
        outState.putInt("position", position);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs once from onCreate. Adding a tappable view needs both a setOnClickListener here and a
     * matching case in onClick.
     */
    private void findViews() {
        findViewById(R.id.btn_back).setOnClickListener(this);

        mDetailScrollView = (ScrollView) findViewById(R.id.scroll_detail);
        mStateImageView = (ImageView) findViewById(R.id.iv_collect_state);
        mAvatarImageView = (CircleImageView) findViewById(R.id.iv_avatar);
        mFrameLayout = (LinearLayout) findViewById(R.id.layout_frame);

        mMobileLayout = (LinearLayout) findViewById(R.id.layout_mobile);
        mShortLayout = (LinearLayout) findViewById(R.id.layout_short);
        mHomeLayout = (LinearLayout) findViewById(R.id.layout_home);
        mEmailLayout = (LinearLayout) findViewById(R.id.layout_email);

        mAgeLayout = (LinearLayout) findViewById(R.id.layout_attach_age);
        mSexLayout = (LinearLayout) findViewById(R.id.layout_attach_sex);
        mBirthdayLayout = (LinearLayout) findViewById(R.id.layout_attach_bitrhday);
        mMarryLayout = (LinearLayout) findViewById(R.id.layout_attach_marry);

        mNickTextView = (TextView) findViewById(R.id.tv_nick);
        mNameTextView = (TextView) findViewById(R.id.tv_name);
        mDepartmentTextView = (TextView) findViewById(R.id.tv_department);
        mPostTextView = (TextView) findViewById(R.id.tv_post);
        mMobileTextView = (TextView) findViewById(R.id.tv_mobile);
        mShortTextView = (TextView) findViewById(R.id.tv_short);
        mHomeTextView = (TextView) findViewById(R.id.tv_home);
        mEmailTextView = (TextView) findViewById(R.id.tv_email);

        mAgeTextView = (TextView) findViewById(R.id.tv_age);
        mSexTextView = (TextView) findViewById(R.id.tv_sex);
        mBirthdayTextView = (TextView) findViewById(R.id.tv_birthday);
        mMarryTextView = (TextView) findViewById(R.id.tv_marry);

        findViewById(R.id.btn_chat).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.iv_collect_state).setOnClickListener(this);

        mMobileLayout.setOnClickListener(this);
        findViewById(R.id.iv_mobile_sms).setOnClickListener(this);
        mShortLayout.setOnClickListener(this);
        findViewById(R.id.iv_short_sms).setOnClickListener(this);
        mHomeLayout.setOnClickListener(this);
        mEmailLayout.setOnClickListener(this);
    }

    /**
     * Expects the cursor to be positioned on a row already. Each optional field is shown only when
     * it is non-null and not blank after trimming; otherwise its text view or whole row is set to
     * GONE.
     */
    private void refreshViews(Cursor cursor) {

        // 显示头像
        byte[] data = cursor.getBlob(cursor.getColumnIndex("avatar"));

        if (data == null || data.length == 0) {
            mAvatarImageView.setVisibility(View.GONE);
            mFrameLayout.setVisibility(View.VISIBLE);
            // The frame is chosen by list position modulo 7. For example, position 9 gives index
            // 2, the third frame.
            mFrameLayout.setBackgroundResource(sFrameRes[position % 7]);

            String nick = cursor.getString(cursor
                    .getColumnIndex("contact_name"));
            // The placeholder text is the name minus its first character, so a three-character
            // name shows its last two. A one-character name shows an empty string.
            mNickTextView.setText(nick.substring(1));
        } else {
            mAvatarImageView.setVisibility(View.VISIBLE);
            mFrameLayout.setVisibility(View.GONE);
            // With a non-empty blob the decoded image replaces the frame, and the nick text is
            // left unchanged.
            mAvatarImageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }

        // 名字
        mNameTextView.setText(cursor.getString(cursor
                .getColumnIndex("contact_name")));

        // 部门
        String department = cursor.getString(cursor
                .getColumnIndex("department_name"));
        if (department != null && !TextUtils.isEmpty(department.trim())) {
            mDepartmentTextView.setText(department);
        } else {
            mDepartmentTextView.setVisibility(View.GONE);
        }

        // 岗位
        String post = cursor.getString(cursor.getColumnIndex("post"));
        if (post != null && !TextUtils.isEmpty(post.trim())) {
            mPostTextView.setText(post);
        } else {
            mPostTextView.setVisibility(View.GONE);
        }

        // 手机
        String mobile = cursor.getString(cursor.getColumnIndex("mobile"));
        // The mobile row needs a non-blank number and mobile_isdisplay equal to "1". Any other
        // value, including null, hides the row.
        if (mobile != null && !TextUtils.isEmpty(mobile.trim())
                && "1".equals(cursor.getString(cursor.getColumnIndex("mobile_isdisplay")))) {
            mMobileTextView.setText(mobile);
        } else {
            mMobileLayout.setVisibility(View.GONE);
        }

        // 短号
        String short_no = cursor.getString(cursor.getColumnIndex("short"));
        // A short number equal to that exact sixteen-digit string is treated the same as an empty
        // one.
        if (short_no != null && !TextUtils.isEmpty(short_no.trim())
                && !short_no.equals("9999999999999999")) {
            mShortTextView.setText(short_no);
        } else {
            mShortLayout.setVisibility(View.GONE);
        }

        // 家庭电话
        String home = cursor.getString(cursor.getColumnIndex("home"));
        if (home != null && !TextUtils.isEmpty(home.trim())) {
            mHomeTextView.setText(home);
        } else {
            mHomeLayout.setVisibility(View.GONE);
        }

        // 电子邮件
        String email = cursor.getString(cursor.getColumnIndex("email"));
        if (email != null && !TextUtils.isEmpty(email.trim())) {
            mEmailTextView.setText(email);
        } else {
            mEmailLayout.setVisibility(View.GONE);
        }

        // 收藏状态
        state = cursor.getString(cursor.getColumnIndexOrThrow("imvaild"));
        // getColumnIndexOrThrow above throws if imvaild is absent, instead of returning -1. Only
        // the exact string "1" shows the collected icon; null or any other value shows the
        // uncollected one.
        if (state != null && state.equals("1")) {
            mStateImageView.setImageResource(R.drawable.icon_collect_yes);
        } else {
            mStateImageView.setImageResource(R.drawable.icon_collect_no);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_collect_state:
                // Flips the flag: "1" becomes "0", and anything else, including null, becomes "1".
                // The state field is reassigned only in refreshViews, so the field and the icon
                // change only after the cursor is re-read.
                String newState = "1".equals(state) ? "0" : "1";
                mProviderHandler.asyncUpdateCommonContactState(newState, contactID);
                break;
            case R.id.layout_mobile:
                // Dial and SMS actions use the displayed text, so they act on whatever
                // refreshViews last set.
                Util.Device.call(this, mMobileTextView.getText().toString());
                break;
            case R.id.iv_mobile_sms:
                Util.Device.smsTo(this, mMobileTextView.getText().toString());
                break;
            case R.id.layout_short:
                Util.Device.call(this, mShortTextView.getText().toString());
                break;
            case R.id.iv_short_sms:
                Util.Device.smsTo(this, mShortTextView.getText().toString());
                break;
            case R.id.layout_home:
                Util.Device.call(this, mHomeTextView.getText().toString());
                break;
            case R.id.layout_email:
                // An empty stored mail password counts as not logged in to the mailbox, so a
                // confirm dialog is shown instead of the compose screen.
                if (TextUtils.isEmpty(ContactConfig.User.getEmailPassword())) {
                    if (mDialog == null) {
                        mDialog = new Dialog(this, R.style.dialog);
                        mDialog.setContentView(R.layout.alert_06);
                        mDialog.setCancelable(true);
                        ((TextView) mDialog.findViewById(R.id.tv_alert_title))
                                .setText("您还未登录邮箱，是否前往登录？");
                        ((Button) mDialog.findViewById(R.id.btn_alert_01)).setText("确定");
                        ((Button) mDialog.findViewById(R.id.btn_alert_02)).setText("取消");
                        mDialog.findViewById(R.id.btn_alert_01).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mDialog.dismiss();
                                        // The extras go out as a local broadcast, so only
                                        // receivers in this app see them. The key is spelled
                                        // "eamil", as in the compose intent below, and readers
                                        // must use that spelling.
                                        Intent intent = new Intent("mail account login");
                                        intent.putExtra("eamil", mEmailTextView.getText()
                                                .toString());
                                        intent.putExtra("name", mNameTextView.getText().toString());
                                        LocalBroadcastManager.getInstance(ContactDetailActivity.this).sendBroadcast(
                                                intent);
                                        // The broadcast is sent before navigating, so a receiver
                                        // registered at that point gets the address and name
                                        // before the next screen is shown.
                                        ContactManager.getInstance().goTo(SpecialMainActivity.class);
                                    }
                                });
                        mDialog.findViewById(R.id.btn_alert_02).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mDialog.dismiss();
                                    }
                                });
                    }
                    mDialog.show();
                } else {
                    startActivity(new Intent(this, MailSendActivity.class).putExtra("eamil",
                            mEmailTextView.getText().toString()).putExtra("name",
                            mNameTextView.getText().toString()));
                }
                break;
            case R.id.btn_chat:
                // The chat is addressed by the displayed mobile number, with type 0.
                startActivity(new Intent(this, IMChatActivity.class).putExtra("address",
                        mMobileTextView.getText().toString()).putExtra("name",
                        mNameTextView.getText().toString()).putExtra("type", 0));
                break;
            case R.id.btn_save:
                // Passes the displayed texts. A row hidden by refreshViews never had its text set,
                // so its value is whatever the layout holds.
                Util.Device.saveContact(this, mNameTextView.getText().toString(), mMobileTextView
                        .getText().toString(), mShortTextView.getText().toString(), mEmailTextView
                        .getText().toString());
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the change notifications, then closes the last query cursor. Setting it to null
        // makes the observer's null checks skip it afterwards.
        getContentResolver().unregisterContentObserver(mObserver);
        if (mContactCursor != null && !mContactCursor.isClosed()) {
            mContactCursor.close();
            mContactCursor = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a StringRequest, which uses GET with this constructor, for the GetPersonInfo method
     * of the User endpoint via URLHandler.getRequest. It then adds the request to the app's shared
     * Volley queue. An empty response returns at once.
     */
    private void QueryAttachInfo(String contactId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", "GetPersonInfo");

        Request<?> mRequest = new StringRequest(URLHandler.getRequest("http://203.0.113.10:9090/gzsns/",
                "User", params), new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (TextUtils.isEmpty(response)) {
                    return;
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
            }

        });
        // DefaultRetryPolicy grows the timeout by timeout × multiplier on each retry, so with 1.0
        // it doubles. This allows up to four attempts, waiting 20 s, 40 s, 80 s and 160 s.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        ContactApplication.getRequestQueue().add(mRequest);
    }

    /**
     * Turns provider change notifications into a delayed requery of mContactCursor followed by a
     * view refresh, all on the main thread.
     */
    private class ContactContentObserver extends ContentObserver {
        private static final int ACTION_QUERY = 0x00;
        private static final int ACTION_REFRESH = 0x01;

        public ContactContentObserver() {
            // The Handler is created in onCreate on the main thread, so onChange runs there too.
            // That is the same thread as the query callback and onDestroy.
            super(new Handler());
        }

        /**
         * A Handler built with no looper argument binds to the creating thread's looper, the main
         * one here.
         */
        private Handler mHandler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_QUERY:
                        // The requery runs on mHandler's (main) thread, where onDestroy closes the
                        // cursor. ACTION_REFRESH then updates the views.
                        if (mContactCursor != null) {
                            mContactCursor.requery();
                        }
                        // The refresh is queued as its own message rather than called directly, so
                        // it runs after the requery has returned.
                        mHandler.sendEmptyMessage(ACTION_REFRESH);
                        break;
                    case ACTION_REFRESH:
                        // moveToNext must land on a row. If the cursor is empty or already past
                        // its last row, the views keep their old values.
                        if (mContactCursor != null && mContactCursor.moveToNext()) {
                            refreshViews(mContactCursor);
                        }
                        break;
                }
            };
        };

        /**
         * Posting this one Runnable instance lets onChange cancel a pending query by passing the
         * same object to removeCallbacks.
         */
        private Runnable mRunnable = new Runnable() {

            public void run() {
                mHandler.sendEmptyMessage(ACTION_QUERY);
            }
        };

        @Override
        public boolean deliverSelfNotifications() {
            // Keeps ContentObserver's default, which returns false.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Debounces bursts of changes: each change drops the pending runnable and reschedules
            // it 1000 ms later. For example, five changes 200 ms apart cause one requery about a
            // second after the last. Changes that arrive before the first query returns, or after
            // the cursor is closed, are ignored.
            if (mContactCursor != null && !mContactCursor.isClosed()) {
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 1000);
            }
            super.onChange(selfChange);
        }
    }

}
