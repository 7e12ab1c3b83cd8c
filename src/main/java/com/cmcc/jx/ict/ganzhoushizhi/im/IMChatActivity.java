/*
 * Shows one conversation, with a single contact or with a group, and lets the user send text with
 * emoji codes, photos and voice clips. Message rows load asynchronously from the chat provider
 * into ChatAdapter, which keeps its cursor live through a content observer and picks a row layout
 * from the sendOrRecv column. Every send first writes a row with status 0 under a clock-derived
 * message_id. It then hands a CMMessage to the IM manager, whose callbacks set that same row to 1
 * or -1 by id. The recording thread, sendMessage and the retry listener all share mRecordTime,
 * which carries the clip length in seconds.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactUtil;
import com.cmcc.jx.ict.ganzhoushizhi.im.bean.Emoji;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CircleImageView;
import com.cmcc.jx.ict.ganzhoushizhi.widget.RoundImageView;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMChatActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Screen metrics filled in onCreate. ChatAdapter reads the width to size voice bubbles. Being
	 * static, the value is shared by every instance of this screen.
	 */
	private static DisplayMetrics mDisplayMetrics;
	/**
	 * 0 is a one-to-one chat, and only 1 loads group data in onCreate. Any non-zero value shows
	 * the group settings icon and shows sender names on received rows.
	 */
	private int chatType = 0;
	private static final int RECORD_OFF = 0; // 不在录音
	private static final int RECORD_ON = 1; // 正在录音
	private static final int MIN_RECORD_TIME = 1; // 最短录音时间，单位秒
	/**
	 * Set on press and cleared on release. The recorder thread keeps looping only while this stays
	 * RECORD_ON.
	 */
	private int mRecordStatus = RECORD_OFF; // 录音状态
	private AudioRecorder mAudioRecorder;
	/**
	 * Seconds recorded so far, stepped by 0.1 on each 100 ms tick of the recorder thread.
	 * sendMessage turns it into whole seconds for the audio body and tenths of a second for the
	 * stored length. A retry overwrites it from the stored row.
	 */
	private float mRecordTime = 0;
	/**
	 * Last amplitude read from the recorder, which setVoiceImage maps to a level picture. It is
	 * reset to 0 on release.
	 */
	private double mVoliceValue = 0.0;
	private Thread mRecorderThread;
	private boolean mMoveStatus = false; // 手指是否选择移动状态
	private Dialog mVoiceDialog;
	private ImageView mVoiceImageView;
	private TextView mVoiceTextView;
	/**
	 * Y position of the press that started the recording. Upward drag toward the cancel zone is
	 * measured from it.
	 */
	private float mDownY;
	private ListView mListView;
	private TextView mTitleTextView;
	private ChatAdapter mAdapter;
	private Cursor mChatCursor;
	private EditText mContentEditText;
	private ViewPager mViewPager;
	private LinearLayout mEmojiIndexLayout;
	private LinearLayout mAnnexLayout;
	private LinearLayout mEmojiLayout;
	private ArrayList<GridView> mGridViews;
	private ViewPagerAdapter mPagerAdapter;
	private static final int columns = 8;
	private static final int rows = 3;
	/**
	 * Each emoji page is an 8 by 3 grid whose last cell holds the backspace key, so a page takes
	 * 24 - 1 = 23 emojis.
	 */
	private static final int pageEmojiCount = columns * rows - 1;
	/**
	 * Runs on mRecorderThread while the button is held. Every 100 ms it adds 0.1 s to mRecordTime.
	 * Unless the finger is in the cancel zone, it also samples the amplitude and posts
	 * setVoiceImage to the UI thread, because views may only be touched there. Release sets
	 * mRecordStatus to RECORD_OFF before interrupting, so an interrupt caught during sleep still
	 * ends the loop at the next status check.
	 */
	private Runnable mRecorderRunnable = new Runnable() {
		public void run() {
			mRecordTime = 0;
			while (mRecordStatus == RECORD_ON) {
				if (Thread.interrupted()) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mRecordTime += 0.1;
				if (!mMoveStatus) {
					mVoliceValue = mAudioRecorder.getAmplitude();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setVoiceImage();
						}
					});
				}
			}
		}
	};
	/**
	 * REQUEST_PHOTO and REQUEST_PIC both lead to the preview screen. REQUEST_SEND_PHOTO comes back
	 * from that preview with the file to send.
	 */
	private static final int REQUEST_PHOTO = 0;
	private static final int REQUEST_PIC = 1;
	private static final int REQUEST_SEND_PHOTO = 2;
	/**
	 * Maps a message_id to the view holder of the image row showing it, so send progress can be
	 * written into that row. getView adds entries and onSuccess removes them.
	 */
	private HashMap<Integer, ChatAdapter.ViewHolder> mFileTransferMap = new HashMap<Integer, ChatAdapter.ViewHolder>();
	/**
	 * Peer address for a one-to-one chat, or group ID for a group. It is the target of every
	 * CMMessage and the key of the queries in onCreate.
	 */
	private String address;
	private String name;
	/**
	 * Holds the single image path handed to the preview screen. It is reset before each camera or
	 * gallery request.
	 */
	private ArrayList<String> filePaths = null;
	private Cursor mGroupCursor;
	private GroupContentObserver mGroupContentObserver = null;
	private ContactContentObserver mContactContentObserver = null;
	/**
	 * The current user's avatar blob. It is read once in onCreate and decoded for every sent row.
	 */
	private byte[] mUserAvatar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views are built first, because the async callbacks and the rest of this method write
		// into mListView and mTitleTextView. The method then restores the chat target, reads the
		// user's avatar and starts the queries. Last, it registers observers that keep the title
		// current and requery the message cursor when contact data changes; onDestroy unregisters
		// them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_chat);
		findViews();
		ProviderHandler mProviderHandler = new ProviderHandler(
				new AsyncQueryHandler(getContentResolver()) {
					@Override
					protected void onQueryComplete(int token, Object cookie,
							Cursor cursor) {
						// QUERY_CHAT_MESSAGES delivers the message list, which becomes the adapter's data.
						// QUERY_GROUP_BY_ID delivers the group row, which is kept in mGroupCursor so
						// GroupContentObserver can requery it for title changes. Both cursors are
						// closed in onDestroy.
						switch (token) {
						case ProviderHandler.QUERY_CHAT_MESSAGES:
							mChatCursor = cursor;
							// A new adapter is built from each delivered cursor, and the list then
							// opens at its last row.
							mAdapter = new ChatAdapter(cursor);
							mListView.setAdapter(mAdapter);
							mListView.setSelection(mAdapter.getCount() - 1);
							break;
						case ProviderHandler.QUERY_GROUP_BY_ID:
							mGroupCursor = cursor;
							// Only the first group row is read. A null cursor or no match leaves
							// the title set from the name extra.
							if (mGroupCursor != null && mGroupCursor.moveToNext()) {
								mTitleTextView.setText(mGroupCursor.getString(mGroupCursor
										.getColumnIndex("groupname")));
							}
							break;
						}
					}
				});
		// The address, name and chatType come from the intent on first start and from the
		// saved bundle after recreation.
		if (savedInstanceState == null) {
			if (getIntent().getExtras() != null) {
				address = getIntent().getStringExtra("address");
				name = getIntent().getStringExtra("name");
				chatType = getIntent().getIntExtra("type", 0);
			}
		} else {
			address = savedInstanceState.getString("address");
			name = savedInstanceState.getString("name");
			chatType = savedInstanceState.getInt("chatType", 0);
		}
		// Single chats show the call and contact settings icons. Group chats show only the group
		// settings icon.
		findViewById(R.id.iv_call).setVisibility(
				chatType == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.iv_center).setVisibility(
				chatType == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.iv_mutli_center).setVisibility(
				chatType != 0 ? View.VISIBLE : View.GONE);
		// This local cursor only reads the current user's avatar blob by mobile number and is
		// closed right away. The blob is kept in mUserAvatar for sent rows.
		Cursor c = null;
		try {
			c = getContentResolver()
					.query(Contact.CONTENT_EMPLOYEE_URI,
							null,
							"mobile=?",
							new String[] { ContactConfig.User.getMobile() },
							null);
			if (c != null && c.moveToNext()) {
				mUserAvatar = c.getBlob(c.getColumnIndex("avatar"));
			}
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		// Without an address nothing is queried, and the list stays without an adapter. chatType 1
		// loads both the group row, for the title, and the group's messages. Every other type
		// loads messages by address.
		if (!TextUtils.isEmpty(address)) {
			mProviderHandler.asyncUpdateChatMessageStatusByAddress(address);
			if (chatType == 1) {
				mProviderHandler.asyncQueryGroupByGroupID(address);
				mProviderHandler.asyncQueryChatGroupMessagesByGroupID(address);
			} else {
				mProviderHandler.asyncQueryChatMessagesByAddress(address);
			}
		}
		// The name extra sets the title now. For a group, the group row can replace it when its
		// query completes.
		if (!TextUtils.isEmpty(name)) {
			mTitleTextView.setText(name);
		}
		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		// Both observers watch their URI and all descendants (the true flag). Each is built with a
		// Handler on this thread, so onChange runs on the main thread.
		mGroupContentObserver = new GroupContentObserver();
		getContentResolver().registerContentObserver(ChatGroup.CONTENT_URI,
				true, mGroupContentObserver);
		mContactContentObserver = new ContactContentObserver();
		getContentResolver().registerContentObserver(Contact.CONTENT_URI, true,
				mContactContentObserver);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// The type is saved under chatType, not under the intent's type key, and onCreate reads it
		// back from that key.
		bundle.putString("address", address);
		bundle.putString("name", name);
		bundle.putInt("chatType", chatType);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onDestroy() {
		// Closes both cursors kept from the async queries and unregisters the observers from
		// onCreate. The null checks cover a query that never completed.
		if (mGroupCursor != null && !mGroupCursor.isClosed()) {
			mGroupCursor.close();
			mGroupCursor = null;
		}
		if (mChatCursor != null && !mChatCursor.isClosed()) {
			mChatCursor.close();
			mChatCursor = null;
		}
		getContentResolver().unregisterContentObserver(mGroupContentObserver);
		getContentResolver()
				.unregisterContentObserver(mContactContentObserver);
		super.onDestroy();
	}

	private void findViews() {
		// Wires every click target to onClick. It builds the emoji pages before the pager adapter
		// that shows them, then installs the hold-to-talk touch handling.
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_call).setOnClickListener(this);
		findViewById(R.id.iv_center).setOnClickListener(this);
		findViewById(R.id.iv_mutli_center).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.lv_chat);
		mTitleTextView = (TextView) findViewById(R.id.tv_title);
		final Button sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(IMChatActivity.this);
		mContentEditText = (EditText) findViewById(R.id.et_content);
		mContentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send is enabled only while the box holds text. Clearing the box after a text
				// send disables the button again through this watcher.
				if (s.toString().equals("")) {
					sendButton.setEnabled(false);
				} else {
					sendButton.setEnabled(true);
				}
			}
		});

		findViewById(R.id.iv_add_emotion).setOnClickListener(this);
		findViewById(R.id.iv_add_file).setOnClickListener(this);
		mEmojiIndexLayout = (LinearLayout) findViewById(R.id.ll_vp_selected_index);
		mEmojiLayout = (LinearLayout) findViewById(R.id.ll_emoji);
		mAnnexLayout = (LinearLayout) findViewById(R.id.ll_annex);
		mViewPager = (ViewPager) findViewById(R.id.vp_id);
		// mPagerAdapter is only assigned below, so on the call from onCreate the pages and their
		// dots are built here.
		if (mPagerAdapter == null) {
			List<List<Emoji>> data = initGridViewData();
			initGridViews(data);
		}
		mPagerAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {

				// Lights the dot whose index equals the page. initGridViews adds one dot per page,
				// in page order.
				if (mEmojiIndexLayout != null) {
					for (int i = 0; i < mEmojiIndexLayout.getChildCount(); i++) {
						mEmojiIndexLayout.getChildAt(i).setBackgroundResource(
								position == i ? R.drawable.page_focused
										: R.drawable.page_unfocused);
					}
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
		findViewById(R.id.layout_voice).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN: { // 按下录音
							// A second press while recording is ignored. The recording thread and
							// the dialog start only after the recorder's start() returns without
							// throwing.
							if (RECORD_ON == mRecordStatus) {
								break;
							}
							mDownY = event.getY();
							mRecordStatus = RECORD_ON;
							mAudioRecorder = new AudioRecorder(Util.getDate()
									+ "", IMChatActivity.this);
							try {
								mAudioRecorder.start(); // 开始录音
								mRecorderThread = new Thread(mRecorderRunnable);
								mRecorderThread.start(); // 开启录音线程
								showVoiceRecorderDialog(RECORD_OFF);
							} catch (Exception e) { // also the recorder's own failure to start, e.g. a busy microphone
								e.printStackTrace();
								// Nothing is recorded, so the release has nothing to stop or send.
								mRecordStatus = RECORD_OFF;
							}
							break;
						}
						case MotionEvent.ACTION_MOVE: { // 移动时，取消按钮
							// Two thresholds leave a dead zone. Sliding more than 100 px up from
							// the press enters cancel mode, coming back to less than 20 px above
							// it leaves cancel mode, and anything in between keeps the current
							// mode. Example: press at y=500, then 380 (120 up) cancels, 430 (70
							// up) still cancels, and 490 (10 up) resumes.
							float moveY = event.getY();
							if (mDownY - moveY > 100) {
								mMoveStatus = true;
								showVoiceRecorderDialog(RECORD_ON);
							} else if (mDownY - moveY < 20) {
								mMoveStatus = false;
								showVoiceRecorderDialog(RECORD_OFF);
							}
							break;
						}
						case MotionEvent.ACTION_UP: // 松开
						case MotionEvent.ACTION_CANCEL: {
							// Release and cancel are handled alike, and only while a recording is
							// running. A clip released in normal mode is sent if it reached
							// MIN_RECORD_TIME, and a shorter one only shows a toast. A clip
							// released in cancel mode has its file deleted.
							if (mRecordStatus == RECORD_ON) {
								mRecordStatus = RECORD_OFF;
								if (mVoiceDialog != null
										&& mVoiceDialog.isShowing()) {
									mVoiceDialog.dismiss();
								}
								mAudioRecorder.stop();
								mRecorderThread.interrupt();
								mVoliceValue = 0.0;
								if (!mMoveStatus) { // 非移动状态，执行发送操作，否则不发送
									if (mRecordTime >= MIN_RECORD_TIME) {
										mAudioRecorder.reName(mRecordTime);
										// The message id is the millisecond clock cast to int,
										// which keeps only its low 32 bits. Type 2 marks audio,
										// and sendMessage takes the length from mRecordTime.
										sendMessage((int) new Date().getTime(),
												2,
												null, mAudioRecorder.getPath(),
												false);
									} else {
										Toast.makeText(getApplicationContext(),
												"时间太短  录音失败..",
												Toast.LENGTH_LONG).show();
									}
								} else {
									File file = new File(
											mAudioRecorder.getPath());
									if (file.exists()) {
										file.delete();
									}
								}
								// Cancel mode is cleared so the next press starts in normal mode.
								mMoveStatus = false;
							}
							break;
						}
						}
						return false;
					}
				});
		findViewById(R.id.layout_pic).setOnClickListener(this);
		findViewById(R.id.layout_camera).setOnClickListener(this);
	}

	private List<List<Emoji>> initGridViewData() {
		// Splits the app's emoji list into pages of pageEmojiCount and ends each page with a
		// backspace entry whose drawable id is -1. A page is closed when the index reaches the
		// next multiple of 23, and the last page is closed at the final emoji. Example: 50 emojis
		// give pages of 23, 23 and 4, each plus backspace. An empty list gives no pages.
		List<List<Emoji>> emojiList = new ArrayList<List<Emoji>>();
		List<Emoji> emojiSubList = null;
		for (int i = 0; i < ContactApplication.getEmojis().size(); i++) {
			if (i % pageEmojiCount == 0) {
				if (emojiSubList != null) {
					emojiSubList.add(new Emoji(-1, "backSpace"));
					emojiList.add(emojiSubList);
				}
				emojiSubList = new ArrayList<Emoji>();
			}
			emojiSubList.add(ContactApplication.getEmojis().get(i));
			if (i >= ContactApplication.getEmojis().size() - 1) {
				emojiSubList.add(new Emoji(-1, "backSpace"));
				emojiList.add(emojiSubList);
			}
		}
		return emojiList;
	}

	private void initGridViews(List<List<Emoji>> data) {
		// Builds one 8-column GridView and one page dot for each emoji page. Dot 0 starts focused
		// to match the pager's first page. Dimensions are read from resources in pixels and
		// truncated to int.
		mGridViews = new ArrayList<GridView>();
		int gv_padding_lr = (int) getResources().getDimension(
				R.dimen.chat_gv_padding_lr);
		int gv_padding_bt = (int) getResources().getDimension(
				R.dimen.chat_gv_padding_bt);
		int gv_spacing = (int) getResources().getDimension(
				R.dimen.chat_gv_spacing);
		int chat_dot_margin_lr = (int) getResources().getDimension(
				R.dimen.chat_dot_margin_lr);
		int chat_dot_wh = (int) getResources().getDimension(R.dimen.chat_dot_wh);
		for (int i = 0; i < data.size(); i++) {
			List<Emoji> emojiSubList = data.get(i);
			if (emojiSubList != null) {
				final GridView gv = new GridView(this);
				gv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				gv.setNumColumns(columns);
				gv.setGravity(Gravity.CENTER);
				gv.setPadding(gv_padding_lr, gv_padding_bt, gv_padding_lr, 0);
				gv.setHorizontalSpacing(gv_spacing);
				gv.setVerticalSpacing(gv_spacing);
				EmojiAdapter emojiAdapter = new EmojiAdapter(emojiSubList);
				gv.setAdapter(emojiAdapter);
				gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Backspace entries have a negative drawable id. Every other entry inserts
						// its emoji.
						Emoji e = (Emoji) (gv.getItemAtPosition(position));
						int index = mContentEditText.getSelectionStart();
						Editable edit = mContentEditText.getEditableText();
						// Only the text before the cursor is examined, so deletion happens at the
						// cursor and not at the end of the box.
						String content_forward = edit.toString().substring(0,
								index);
						// Matches the emoji code shape: an opening bracket, a hash, a number from
						// 1 to 99 and a closing bracket. Such a code is 4 or 5 characters long.
						String reg = "\\[#[1-9][0-9]?\\]";
						if (e.getDrawableId() < 0) {
							if (index > 0) {
								boolean delExpression = false;
								Pattern p = Pattern.compile(reg);
								Matcher matcher = p.matcher(content_forward);
								// To delete a whole code, the search starts where the longest
								// possible code would begin: 4 back when the text is exactly 4
								// long, else 5 back. A match counts only if it ends right at the
								// cursor. Example: "ab[#12]" searches from index 2 and finds
								// "[#12]" ending at the cursor, so all 5 characters go. "ab[#12]x"
								// finds nothing from index 3, so only the x goes.
								if (content_forward.length() >= 4) {
									boolean found;
									if (content_forward.length() == 4) {
										found = matcher
												.find(content_forward.length() - 4);
									} else {
										found = matcher
												.find(content_forward.length() - 5);
									}
									if (found) {
										String flag = matcher.group();
										if (content_forward.substring(
												content_forward.length()
														- flag.length(),
												content_forward.length())
												.equals(flag)) {
											delExpression = true;
											edit.delete(index - flag.length(),
													index);
										}
									}
								}
								if (!delExpression) {
									// Without a code ending at the cursor, a single character is
									// removed, as a normal backspace does.
									edit.delete(index - 1, index);
								}
							}
						} else {
							// The emoji's code text goes into the box with an ImageSpan over it.
							// The box shows the picture, while getText still returns the code that
							// msgConvert later turns back into an image.
							ImageSpan imageSpan = new ImageSpan(
									BitmapFactory.decodeResource(
											getResources(), e.getDrawableId()));
							SpannableString spannableString = new SpannableString(
									e.getCode());
							spannableString.setSpan(imageSpan, 0, e.getCode()
									.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							// A cursor at the end, or a negative selection, appends. Otherwise the
							// code is inserted at the cursor.
							if (index < 0 || index >= edit.length()) {
								edit.append(spannableString);
							} else {
								edit.insert(index, spannableString);
							}
						}
					}
				});
				mGridViews.add(gv);
				ImageView iv = new ImageView(this);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						chat_dot_wh, chat_dot_wh);
				lp.leftMargin = chat_dot_margin_lr;
				lp.rightMargin = chat_dot_margin_lr;
				iv.setLayoutParams(lp);
				if (i == 0) {
					iv.setBackgroundResource(R.drawable.page_focused);
				} else {
					iv.setBackgroundResource(R.drawable.page_unfocused);
				}
				mEmojiIndexLayout.addView(iv);
			}
		}
	}

	/**
	 * 显示声音录制框
	 * 
	 * @param status
	 *            0:正常录音状态 1：取消录音状态
	 */
	private void showVoiceRecorderDialog(int status) {
		// The dialog and its two views are created once and reused, so later calls only swap the
		// picture and hint. show() is called on each mode change while recording as well as on the
		// first press.
		if (mVoiceDialog == null) {
			mVoiceDialog = new Dialog(this, R.style.dialog);
			mVoiceDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mVoiceDialog.setContentView(R.layout.dialog_voice_recorder);
			mVoiceImageView = (ImageView) mVoiceDialog
					.findViewById(R.id.iv_record);
			mVoiceTextView = (TextView) mVoiceDialog.findViewById(R.id.tv_record);
		}
		switch (status) {
		case RECORD_OFF: // 正常录制状态
			mVoiceImageView.setImageResource(R.drawable.record_animate_01);
			mVoiceTextView.setText("向上滑动可取消录音");
			break;
		case RECORD_ON: // 取消录制
			mVoiceImageView.setImageResource(R.drawable.record_cancel);
			mVoiceTextView.setText("松开手指可取消录音");
			break;
		}
		mVoiceTextView.setTextSize(14);
		mVoiceTextView.setTextColor(Color.parseColor("#FFFFFF"));

		mVoiceDialog.show();
	}

	// 设置语音图片
	private void setVoiceImage() {
		// Picks one of 14 level pictures from the last amplitude. Up to 600 gives the first, then
		// bands from 200 to 2000 units wide run up to 12000, and anything above that gives the
		// last. Example: 1500 falls in (1400, 1600] and shows the fifth picture.
		if (mVoliceValue <= 600) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_01);
		} else if (mVoliceValue > 600 && mVoliceValue <= 1000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_02);
		} else if (mVoliceValue > 1000 && mVoliceValue <= 1200) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_03);
		} else if (mVoliceValue > 1200 && mVoliceValue <= 1400) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_04);
		} else if (mVoliceValue > 1400 && mVoliceValue <= 1600) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_05);
		} else if (mVoliceValue > 1600 && mVoliceValue <= 1800) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_06);
		} else if (mVoliceValue > 1800 && mVoliceValue <= 2000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_07);
		} else if (mVoliceValue > 2000 && mVoliceValue <= 3000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_08);
		} else if (mVoliceValue > 3000 && mVoliceValue <= 4000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_09);
		} else if (mVoliceValue > 4000 && mVoliceValue <= 6000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_10);
		} else if (mVoliceValue > 6000 && mVoliceValue <= 8000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_11);
		} else if (mVoliceValue > 8000 && mVoliceValue <= 10000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_12);
		} else if (mVoliceValue > 10000 && mVoliceValue <= 12000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_13);
		} else if (mVoliceValue > 12000) {
			mVoiceImageView.setImageResource(R.drawable.record_animate_14);
		}
	}

	@Override
	public void onClick(View v) {
		// Handles every click target wired in findViews.
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Both settings screens receive the same name and address extras; the chat type decides
		// which screen opens.
		case R.id.iv_mutli_center:
			startActivity(new Intent(IMChatActivity.this,
					IMMutliChatSettingsActivity.class)
					.putExtra("name", name).putExtra("address", address));
			break;
		case R.id.iv_center:
			startActivity(new Intent(IMChatActivity.this,
					IMChatSettingsActivity.class).putExtra("name", name)
					.putExtra("address", address));
			break;
		case R.id.iv_call:
			Util.Device.call(IMChatActivity.this, address);
			break;
		case R.id.iv_add_file:
			// The attachment and emoji panels toggle so that at most one shows. Opening either
			// panel first hides the soft keyboard.
			if (mAnnexLayout.getVisibility() == View.GONE) {
				Util.Device.hideSoftInputFromWindow(IMChatActivity.this);
				mAnnexLayout.setVisibility(View.VISIBLE);
				if (mEmojiLayout.getVisibility() == View.VISIBLE) {
					mEmojiLayout.setVisibility(View.GONE);
				}
			} else {
				mAnnexLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.iv_add_emotion:
			if (mEmojiLayout.getVisibility() == View.GONE) {
				Util.Device.hideSoftInputFromWindow(IMChatActivity.this);
				mEmojiLayout.setVisibility(View.VISIBLE);
				if (mAnnexLayout.getVisibility() == View.VISIBLE) {
					mAnnexLayout.setVisibility(View.GONE);
				}
			} else {
				mEmojiLayout.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_send:
			// Sends the box's text as type 0. The button is only enabled while that text is not
			// empty.
			sendMessage((int) new Date().getTime(), 0,
					mContentEditText.getText().toString(), null, false);
			break;
		case R.id.layout_camera:
			// The camera writes the full-size photo to a new timestamped path under PIC_PATH. That
			// path is stored in filePaths before launch, because the result intent is not read for
			// REQUEST_PHOTO. The folder is created first so the camera app can write into it.
			if (filePaths == null) {
				filePaths = new ArrayList<String>();
			} else {
				filePaths.clear();
			}
			filePaths.add(ContactContants.PIC_PATH + Util.getDate() + ".jpg");
			File path = new File(ContactContants.PIC_PATH);
			if (!path.exists()) {
				path.mkdirs();
			}

			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
					.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(filePaths.get(0)))),
					REQUEST_PHOTO);
			break;
		case R.id.layout_pic:
			Intent it = new Intent();
			it.setAction(Intent.ACTION_PICK);
			it.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(it, REQUEST_PIC);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery results both end by opening PhotoPreViewActivity with the list in
		// filePaths, and the preview's own result then sends the image. Results other than
		// RESULT_OK do nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PHOTO:
				// The camera already wrote to the path in filePaths, so this break goes straight
				// on to the preview launch.
				break;
			case REQUEST_PIC:
				if (data != null) {
					Uri originalUri = data.getData();
					// The picked content URI is resolved to a file path through the media DATA
					// column, and only the first row is read.
					String[] proj = { MediaStore.Images.Media.DATA };

					Cursor cursor = null;
					try {
						cursor = getContentResolver().query(originalUri, proj,
								null, null, null);
						if (filePaths == null) {
							filePaths = new ArrayList<String>();
						} else {
							filePaths.clear();
						}
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						filePaths.add(cursor.getString(column_index));
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

				}
				break;
			case REQUEST_SEND_PHOTO:
				// The preview returns the chosen path as filePath. The return skips the preview
				// launch below, so the preview does not reopen.
				if (data != null) {
					sendMessage((int) new Date().getTime(),
							1, null,
							data.getStringExtra("filePath"), false);
				}
				return;
			default:
				return;
			}
			startActivityForResult(
					new Intent(this, PhotoPreViewActivity.class).putExtra(
							"url", filePaths), REQUEST_SEND_PHOTO);
		}
	}

	/**
	 * Builds the SDK message, stores its row, then sends. Type 0 is text taken from text; types 1
	 * (image) and 2 (audio) are taken from filePath. With both text and filePath null, nothing
	 * happens. isTryAgain rewrites the row with the same message_id instead of inserting, so a
	 * retried message stays one row. The row is written with status 0 before sending, so the
	 * callbacks can find it by id.
	 */
	public void sendMessage(int messageId, int messageType,
			String text, String filePath, boolean isTryAgain) {

		CMMessage msg = null;
		if (filePath != null && filePath.startsWith("file://")) {
			filePath = filePath.substring(7); // a retried image row holds its file:// URI
		}
		if (text != null || filePath != null) {
			switch (messageType) {
			case 0:
				msg = new CMMessage(chatType, address,
						new TextMessageBody(text));
				break;
			case 1:
				msg = new CMMessage(chatType, address,
						new ImageMessageBody(new File(filePath)));
				break;
			case 2:
				// The audio body carries whole seconds, truncated: 3.7 s gives 3.
				msg = new CMMessage(chatType, address,
						new AudioMessageBody(new File(filePath),
								(int) mRecordTime));
				break;
			}
			msg.setId(messageId);
			ContentValues values = new ContentValues();
			values.put("message_id", messageId);
			// sendOrRecv becomes the row's view type in ChatAdapter. getSendType gives sent rows
			// values below 4.
			values.put("sendOrRecv", getSendType(messageType));
			values.put("date", new Date().getTime());
			values.put("address", address);
			if (chatType == 0) {
				values.put("chatType", 0);
			} else {
				values.put("chatType", 1);
			}
			values.put("contentType", messageType);
			// Status 0 shows the row's progress bar. The callbacks below move it to 1 (sent) or -1
			// (failed).
			values.put("status", 0);

			switch (messageType) {
			case 0:
				values.put("messageBody", text);
				// Only a text send clears the box.
				mContentEditText.setText("");
				break;
			case 1:
				values.put("messageBody", "file://" + filePath);
				break;
			case 2:
				// Audio length is stored in tenths of a second, so 3.2 s becomes 32. ChatAdapter
				// sizes the bubble from this value and shows length / 10 seconds.
				values.put("length", (int) (mRecordTime * 10));
				values.put("messageBody", filePath);
				break;
			}
			if (isTryAgain) {
				getContentResolver().update(Chat.CONTENT_URI, values,
						"message_id=?",
						new String[] { String.valueOf(messageId) });
			} else {
				getContentResolver().insert(Chat.CONTENT_URI, values);
			}
			mAdapter.notifyDataSetChanged();
			CMIMHelper.getCmMessageManager().sendMessage(msg,
					new CMChatListener.CMCallBack() {

						@Override
						public int describeContents() {
							return 0;
						}

						@Override
						public void writeToParcel(Parcel arg0, int arg1) {
						}

						@Override
						public void onSuccess(CMMessage message) {
							// Marks the row sent, using the id echoed back on the message, and
							// drops its progress holder.
							ContentValues mValues = new ContentValues();
							mValues.put("status", 1);
							getContentResolver()
									.update(Chat.CONTENT_URI,
											mValues,
											"message_id=?",
											new String[] { String.valueOf(message
													.getId()) });
							if (mFileTransferMap.containsKey(message.getId())) {
								mFileTransferMap.remove(message.getId());
							}
						}

						@Override
						public void onProgress(CMMessage message, int percent) {
							// Writes the percentage into the image row's text if that row has been
							// drawn. A value of -1 leaves the text alone, and 100 hides it.
							if (mFileTransferMap.containsKey(message.getId())) {
								ChatAdapter.ViewHolder mHolder = mFileTransferMap.get(message
										.getId());
								if (percent != -1) {
									mHolder.mContent.setText(percent + "%");
								}
								if (percent == 100) {
									mHolder.mContent
											.setVisibility(View.GONE);
								}
							}
						}

						@Override
						public void onError(CMMessage message, String error) {
							// Marks the row failed, which makes getView show the retry button
							// instead of the progress bar.
							ContentValues mValues = new ContentValues();
							mValues.put("status", -1);
							getContentResolver()
									.update(Chat.CONTENT_URI,
											mValues,
											"message_id=?",
											new String[] { String.valueOf(message
													.getId()) });
						}
					});
		}
	}

	private int getSendType(int content_type) {
		// Maps a content type to the sendOrRecv value of a sent row: text 0 to 0, image 1 to 2,
		// audio 2 to 1, and 6 to 3. Any other type gives 0. ChatAdapter switches on this value
		// modulo 4, where 0 is text, 1 audio and 2 image.
		int type = 0;
		switch (content_type) {
		case 2:
			type = 1;
			break;
		case 1:
			type = 2;
			break;
		case 0:
			type = 0;
			break;
		case 6:
			type = 3;
			break;
		}
		return type;
	}

	/**
	 * Backs one emoji page. Its items are Emoji objects, so the grid's click handler can read each
	 * one's code and drawable id.
	 */
	private class EmojiAdapter extends BaseAdapter {
		private LayoutInflater lfInflater;
		private List<Emoji> emojiList;

		public EmojiAdapter(List<Emoji> emojiList) {
			this.emojiList = emojiList;
			lfInflater = getLayoutInflater();
		}

		public int getCount() {
			return emojiList.size();
		}

		public Object getItem(int position) {
			return emojiList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Emoji emoji = emojiList.get(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = lfInflater.inflate(R.layout.item_emoji, null);
				holder = new ViewHolder();
				holder.iv_id = (ImageView) convertView.findViewById(R.id.iv_id);
				holder.tv_id = (TextView) convertView.findViewById(R.id.tv_id);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The backspace entry (id -1) gets the delete picture, and other cells use their own
			// drawable as background. The code text is set on every cell.
			if (emoji.getDrawableId() == -1) {
				holder.iv_id.setBackgroundResource(R.drawable.bg_del);
			} else {
				holder.iv_id.setBackgroundResource(emoji.getDrawableId());
			}
			holder.tv_id.setText(emoji.getCode());
			return convertView;
		}

		class ViewHolder {
			ImageView iv_id;
			TextView tv_id;
		}

	}

	/**
	 * Pages are the prebuilt GridViews, and each page's key is the GridView itself, so
	 * isViewFromObject compares by identity. Views are added and removed but never rebuilt.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mGridViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mGridViews.get(position));
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mGridViews.get(position));
			return mGridViews.get(position);
		}
	}

	/**
	 * Draws message rows from the chat cursor. getItemViewType moves the cursor to the row, and
	 * getView then reads every column at that position. The cursor therefore must not move between
	 * those steps unless it is put back, as setDateElement does.
	 */
	private class ChatAdapter extends BaseAdapter {
		private Cursor mCursor;
		private LayoutInflater mInflater = getLayoutInflater();
		private static final int ACTION_QUERY = 0;
		private static final int ACTION_REFRESH = 1;
		/**
		 * Registered on the cursor in the constructor. It schedules ACTION_QUERY on mHandler.
		 */
		private ChatContentObserver mChangeObserver;

		/**
		 * ACTION_QUERY requeries on the main thread, where the list reads the same cursor.
		 * ACTION_REFRESH then redraws and scrolls to the newest row at the bottom.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ACTION_QUERY:
					mCursor.requery();
					mHandler.sendEmptyMessage(ACTION_REFRESH);
					break;
				case ACTION_REFRESH:
					notifyDataSetChanged();
					mListView.setSelection(getCount() - 1);
					break;
				}
			}
		};
		private Html.ImageGetter imageGetter_resource = new Html.ImageGetter() {
			// Resolves the src of the img tags built by msgConvert, which holds a drawable
			// resource id, and sizes the drawable to a chat_expression_wh square.
			public Drawable getDrawable(String source) {
				int rId = Integer.parseInt(source);
				Drawable drawable = getResources().getDrawable(rId);
				drawable.setBounds(
						0,
						0,
						(int) getResources().getDimension(
								R.dimen.chat_expression_wh),
						(int) getResources().getDimension(
								R.dimen.chat_expression_wh));
				return drawable;
			}
		};
		// query results are only used to trigger updates, so they are closed right away
		ProviderHandler mProviderHandler = new ProviderHandler(
				new AsyncQueryHandler(getContentResolver()) {
					@Override
					protected void onQueryComplete(int token, Object cookie,
							Cursor cursor) {
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
				});

		public ChatAdapter(Cursor c) {
			mCursor = c;
			mChangeObserver = new ChatContentObserver(mHandler);
			// A null cursor gives an empty list, since getCount then returns 0.
			if (c != null) {
				c.registerContentObserver(mChangeObserver);
			}
		}

		@Override
		public int getViewTypeCount() {
			// Eight view types cover sendOrRecv values 0 to 7. ListView requires getItemViewType
			// to stay within 0 to getViewTypeCount - 1.
			return 8;
		}

		@Override
		public int getItemViewType(int position) {
			mCursor.moveToPosition(position);
			return mCursor
					.getInt(mCursor.getColumnIndex("sendOrRecv"));
		}

		@Override
		public int getCount() {
			return mCursor != null ? mCursor.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the shared cursor moved to the row, not a copy. Reading it later sees
			// whatever position it holds at that time.
			mCursor.moveToPosition(position);
			return mCursor;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder mHolder = null;
			int type = getItemViewType(position);
			// type % 4 picks the content layout (0 text, 1 audio, 2 image), and isSendRecord picks
			// the sent or received variant. Because ListView recycles views by view type, a
			// recycled view carries a holder of the same kind.
			switch (type % 4) {
			case 0:
				if (isSendRecord(type)) {
					if (convertView == null) {
						mHolder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.item_chat_send_text, parent, false);
						mHolder.mAvatar = (CircleImageView) convertView
								.findViewById(R.id.im_item_rl_photo);
						mHolder.mContent = (TextView) convertView
								.findViewById(R.id.tv_msg);
						mHolder.mDate = (TextView) convertView
								.findViewById(R.id.im_item_date);
						mHolder.mBar = (ProgressBar) convertView
								.findViewById(R.id.msg_text_outgoing);
						mHolder.ivError = (ImageButton) convertView
								.findViewById(R.id.iv_send_text_state_outgoing);
						convertView.setTag(mHolder);
					} else {
						mHolder = (ViewHolder) convertView.getTag();
					}

				} else {
					if (convertView == null) {
						mHolder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.item_chat_recv_text, parent, false);
						mHolder.mAvatar = (CircleImageView) convertView
								.findViewById(R.id.iv_avatar);
						mHolder.mName = (TextView) convertView
								.findViewById(R.id.tv_to);
						mHolder.mContent = (TextView) convertView
								.findViewById(R.id.tv_msg);
						mHolder.mDate = (TextView) convertView
								.findViewById(R.id.im_item_date);
						convertView.setTag(mHolder);
					} else {
						mHolder = (ViewHolder) convertView.getTag();
					}
				}
				// The text is HTML-escaped first and only then gets img tags from msgConvert.
				// Markup typed by the user is shown as text, while emoji codes render as images
				// through imageGetter_resource.
				mHolder.mContent
						.setText(Html.fromHtml(
								msgConvert(replaceSpaceToCode(mCursor.getString(mCursor
										.getColumnIndex("messageBody")))),
								imageGetter_resource, null));
				break;
			case 1:
				if (isSendRecord(type)) {
					if (convertView == null) {
						mHolder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.item_chat_send_audio, parent, false);
						mHolder.mAvatar = (CircleImageView) convertView
								.findViewById(R.id.im_item_rl_photo);
						mHolder.mBar = (ProgressBar) convertView
								.findViewById(R.id.pb_audio_outgoing);
						mHolder.mContent = (TextView) convertView
								.findViewById(R.id.tv_audio_duration_outgoing);
						mHolder.img = (ImageView) convertView
								.findViewById(R.id.iv_audio_icon_outgoing);
						mHolder.ivError = (ImageButton) convertView
								.findViewById(R.id.iv_send_state);
						mHolder.mDate = (TextView) convertView
								.findViewById(R.id.im_item_date);
						mHolder.mVoice = (RelativeLayout) convertView
								.findViewById(R.id.rl_voice_outgoing_item);
						convertView.setTag(mHolder);
					} else {
						mHolder = (ViewHolder) convertView.getTag();
					}
				} else {
					if (convertView == null) {
						mHolder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.item_chat_recv_audio, parent, false);
						mHolder.mAvatar = (CircleImageView) convertView
								.findViewById(R.id.iv_avatar);
						mHolder.mName = (TextView) convertView
								.findViewById(R.id.tv_to);
						mHolder.mContent = (TextView) convertView
								.findViewById(R.id.tv_audio_duration_incoming);
						mHolder.img = (ImageView) convertView
								.findViewById(R.id.iv_audio_icon_incoming);
						mHolder.mVoice = (RelativeLayout) convertView
								.findViewById(R.id.ll_audio);
						mHolder.mDate = (TextView) convertView
								.findViewById(R.id.im_item_date);
						convertView.setTag(mHolder);
					} else {
						mHolder = (ViewHolder) convertView.getTag();
					}
				}
				// Bubble width grows with the stored length in tenths of a second and is capped at
				// six tenths of the screen width. Example: on a 1080 px screen, length 32 gives 32
				// + 216 = 248 px, under the 648 px cap.
				LayoutParams layoutParams = mHolder.mVoice.getLayoutParams();
				int voice_time = mCursor.getInt(mCursor
						.getColumnIndex("length"));
				int rl_width = voice_time + mDisplayMetrics.widthPixels / 5;
				if (rl_width < mDisplayMetrics.widthPixels / 10 * 6) {
					layoutParams.width = rl_width;
				} else {
					layoutParams.width = mDisplayMetrics.widthPixels / 10 * 6;
				}
				layoutParams.height = LayoutParams.WRAP_CONTENT;
				mHolder.mVoice.setLayoutParams(layoutParams);
				// getRecordLength receives whole seconds, so a stored 32 is passed as 3.
				mHolder.mContent.setText(AudioRecorder
						.getRecordLength(voice_time / 10));
				// The whole row is clickable. A tap plays the file stored in messageBody and
				// animates this row's icon.
				convertView.setOnClickListener(new onPlayAudioClick(mCursor
						.getString(mCursor.getColumnIndex("messageBody")),
						isSendRecord(type), mHolder.img));
				break;
			case 2:

				if (isSendRecord(type)) {
					if (convertView == null) {
						mHolder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.item_chat_send_image, parent, false);
						mHolder.mAvatar = (CircleImageView) convertView
								.findViewById(R.id.im_item_rl_photo);
						mHolder.mBar = (ProgressBar) convertView
								.findViewById(R.id.pb_thumb_outgoing);
						mHolder.mContent = (TextView) convertView
								.findViewById(R.id.tv_thumb_outgoing);
						mHolder.mRoundImageView = (RoundImageView) convertView
								.findViewById(R.id.iv_thumb_outgoing);
						mHolder.ivError = (ImageButton) convertView
								.findViewById(R.id.iv_send_img_state_outgoing);
						mHolder.mDate = (TextView) convertView
								.findViewById(R.id.im_item_date);
						convertView.setTag(mHolder);
					} else {
						mHolder = (ViewHolder) convertView.getTag();
					}
				} else {
					if (convertView == null) {
						mHolder = new ViewHolder();
						convertView = mInflater.inflate(
								R.layout.item_chat_recv_image, parent, false);
						mHolder.mAvatar = (CircleImageView) convertView
								.findViewById(R.id.im_item_rl_photo);
						mHolder.mName = (TextView) convertView
								.findViewById(R.id.tv_to);
						mHolder.mBar = (ProgressBar) convertView
								.findViewById(R.id.pb_thumb_outgoing);
						mHolder.mContent = (TextView) convertView
								.findViewById(R.id.tv_thumb_outgoing);
						mHolder.mRoundImageView = (RoundImageView) convertView
								.findViewById(R.id.iv_thumb_outgoing);
						mHolder.ivError = (ImageButton) convertView
								.findViewById(R.id.iv_send_img_state_outgoing);
						mHolder.mDate = (TextView) convertView
								.findViewById(R.id.im_item_date);
						convertView.setTag(mHolder);
					} else {
						mHolder = (ViewHolder) convertView.getTag();
					}
				}
				// Registers this holder under the row's message_id so onProgress can write
				// percentages into it.
				mFileTransferMap.put(mCursor.getInt(mCursor
						.getColumnIndex("message_id")), mHolder);
				ImageLoader.getInstance().displayImage(
						mCursor.getString(mCursor
								.getColumnIndex("messageBody")),
						mHolder.mRoundImageView);
				mHolder.mRoundImageView
						.setOnClickListener(new onImageViewClick(mCursor
								.getString(mCursor
										.getColumnIndex("messageBody"))));
				break;
			default:
				break;
			}
			// setDateElement looks at the previous row and then moves back, so the status reads
			// below still see this row.
			setDateElement(mCursor, mHolder.mDate);
			if (isSendRecord(type)) {
				// Sent rows show their state: -1 shows the retry button, 0 the progress bar, and 1
				// neither. Image rows at 1 also hide their percent text.
				switch (mCursor.getInt(mCursor.getColumnIndex("status"))) {
				case -1:
					mHolder.mBar.setVisibility(View.GONE);
					mHolder.ivError.setVisibility(View.VISIBLE);
					break;
				case 0:
					mHolder.mBar.setVisibility(View.VISIBLE);
					mHolder.ivError.setVisibility(View.GONE);
					break;
				case 1:
					mHolder.mBar.setVisibility(View.GONE);
					mHolder.ivError.setVisibility(View.GONE);
					if ((getItemViewType(position) % 4) == 2) {
						mHolder.mContent.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
				// Retry passes messageBody as both the text and the file path. sendMessage uses
				// the text for type 0 and the path for types 1 and 2.
				mHolder.ivError.setOnClickListener(new onSendErrorClickListener(
						mCursor.getInt(mCursor
								.getColumnIndex("message_id")), mCursor
								.getInt(mCursor
										.getColumnIndex("contentType")),
						mCursor.getString(mCursor
								.getColumnIndex("messageBody")), mCursor
								.getString(mCursor
										.getColumnIndex("messageBody")), mCursor
								.getInt(mCursor.getColumnIndex("length"))));
				if (mUserAvatar != null && mUserAvatar.length != 0) {
					mHolder.mAvatar.setImageBitmap(BitmapFactory
							.decodeByteArray(mUserAvatar, 0, mUserAvatar.length));
				}
			} else {
				// One-to-one rows hide the sender name. Group rows show it, and tapping the avatar
				// opens a one-to-one chat with that sender.
				if (chatType == 0) {
					mHolder.mName.setVisibility(View.GONE);
				} else {
					mHolder.mName.setVisibility(View.VISIBLE);
					mHolder.mName.setText(mCursor.getString(mCursor
							.getColumnIndex("name")));
					mHolder.mAvatar.setOnClickListener(new onAvatarViewClick(
							mCursor.getString(mCursor
									.getColumnIndex("sender")),
							mCursor.getString(mCursor
									.getColumnIndex("name"))));
				}
				// A received row with status 2 starts a status update for the whole address
				// through this adapter's handler, whose result cursor is closed unread.
				if (mCursor.getInt(mCursor.getColumnIndex("status")) == 2) {
					mProviderHandler.asyncUpdateChatMessageStatusByAddress(address);
				}
				byte[] data = mCursor.getBlob(mCursor
						.getColumnIndex("avatar"));
				// Without a stored avatar, a placeholder is shown and ContactUtil is asked for the
				// peer's avatar. The lookup uses the address in a one-to-one chat and the sender
				// in a group, and its return value is not used here.
				if (data == null || data.length == 0) {
					mHolder.mAvatar.setImageResource(R.drawable.icon_contact);
					if (chatType == 0) {
						ContactUtil.getInstance(IMChatActivity.this)
								.getAvatar(
										mCursor.getString(mCursor
												.getColumnIndex("address")));
					} else {
						ContactUtil.getInstance(IMChatActivity.this)
								.getAvatar(
										mCursor.getString(mCursor
												.getColumnIndex("sender")));
					}
				} else {
					mHolder.mAvatar.setImageBitmap(BitmapFactory
							.decodeByteArray(data, 0, data.length));
				}
			}
			return convertView;
		}

		private class ViewHolder {
			CircleImageView mAvatar;
			RelativeLayout mVoice;
			TextView mName, mContent, mDate;
			ProgressBar mBar;
			RoundImageView mRoundImageView;
			ImageView img;
			ImageButton ivError;
		}

		private String msgConvert(String content) {
			// Replaces each emoji code with an img tag whose src is that emoji's drawable id, in
			// the order of the app's emoji list.
			for (int i = 0; i < ContactApplication.getEmojis().size(); i++)
				content = content
						.replace(
								ContactApplication.getEmojis().get(i).getCode(),
								"<img src=\""
										+ ContactApplication.getEmojis().get(i)
												.getDrawableId() + "\" />");
			return content;
		}

		private String replaceSpaceToCode(String str) {
			// Returns an empty string for null. Otherwise it escapes HTML, then turns spaces into
			// &nbsp; and newlines into <br/>, so runs of spaces and line breaks survive
			// Html.fromHtml, which would collapse them.
			return str == null ? "" : TextUtils.htmlEncode(str)
					.replace(" ", "&nbsp;").replace("\n", "<br/>");
		}

		private void setDateElement(Cursor cursor, TextView tvTime) {
			// Shows the time on the first row and on any row at least five minutes after the row
			// above, and hides it on closer rows. Example: 10:00:00 followed by 10:04:59 is 299 s
			// apart, so the time is hidden. At row 0, moveToPrevious fails and leaves the cursor
			// at -1, and moveToNext returns it to 0.
			long current_time = cursor.getLong(cursor
					.getColumnIndex("date"));
			if (cursor.moveToPrevious()) {
				long previous_time = cursor.getLong(cursor
						.getColumnIndex("date"));
				if ((current_time - previous_time) < 5 * 60 * 1000) {
					tvTime.setVisibility(View.GONE);
				} else {
					tvTime.setVisibility(View.VISIBLE);
					tvTime.setText(Util.getFormattedTime(IMChatActivity.this,
							current_time));
				}
			} else {
				tvTime.setVisibility(View.VISIBLE);
				tvTime.setText(Util.getFormattedTime(IMChatActivity.this,
						current_time));
			}
			cursor.moveToNext();
		}

		private boolean isSendRecord(int type) {
			// Sent rows use sendOrRecv 0 to 3, and any value of 4 or more counts as received.
			return type < 4;
		}

		/**
		 * Opens a new chat screen for the tapped sender as a one-to-one chat (type 0).
		 */
		private class onAvatarViewClick implements View.OnClickListener {
			private String name;
			private String address;

			public onAvatarViewClick(String address, String name) {
				this.name = name;
				this.address = address;
			}

			@Override
			public void onClick(View v) {
				startActivity(new Intent(IMChatActivity.this,
						IMChatActivity.class).putExtra("address", address)
						.putExtra("name", name)
						.putExtra("type", 0));
			}

		}

		/**
		 * Opens the full-screen image viewer with the row's stored URI.
		 */
		private class onImageViewClick implements View.OnClickListener {

			private String url;

			public onImageViewClick(String url) {
				this.url = url;
			}

			@Override
			public void onClick(View v) {
				startActivity(new Intent(IMChatActivity.this,
						ZoomImageActivity.class).putExtra("url", url));
			}
		}

		/**
		 * Captures the failed row's fields when the row is bound, so a tap can resend it under the
		 * same message_id and update the row instead of inserting one.
		 */
		private class onSendErrorClickListener implements View.OnClickListener {
			private int messageID;
			private int type;
			private String text;
			private String filePath;
			private int length;

			public onSendErrorClickListener(int messageID, int type,
					String text, String filePath, int length) {
				this.messageID = messageID;
				this.type = type;
				this.text = text;
				this.filePath = filePath;
				this.length = length;
			}

			@Override
			public void onClick(View v) {
				// An audio row is resent with its own stored length (tenths of a second), not the
				// length of the last recording.
				if (type == 2) {
					mRecordTime = length / 10f;
				}
				sendMessage(messageID, type, text, filePath, true);
			}
		}

		/**
		 * Plays only an existing .amr or .mp3 file. The screen's AudioRecorder is reused if it
		 * exists; otherwise one is created for playback.
		 */
		private class onPlayAudioClick implements View.OnClickListener {
			private String filePath;
			private boolean isOut;

			private ImageView img;
			private int outgoAnim = R.anim.chatting_outgo_playing_audio;
			private int incomAnim = R.anim.chatting_income_playing_audio;
			private int defOut = R.drawable.chatto_voice_playing;
			private int defIn = R.drawable.chatfrom_voice_playing_f3;

			public onPlayAudioClick(String filePath, boolean isOut,
					ImageView view) {
				this.filePath = filePath;
				this.isOut = isOut;
				img = view;
			}

			@Override
			public void onClick(View v) {
				File f = new File(filePath);
				if (f.exists()
						&& (f.getName().endsWith(".amr") || f.getName()
								.endsWith(".mp3"))) {
					if (mAudioRecorder == null) {
						mAudioRecorder = new AudioRecorder(filePath,
								IMChatActivity.this);
					}
					mAudioRecorder.play(filePath,
							new AudioRecorder.MediaPlayerCallback() {

								@Override
								public void onStop() {
									// Stops the frame animation and restores the still icon for
									// the row's side.
									Drawable drawable = img.getBackground();
									if (drawable instanceof AnimationDrawable) {
										((AnimationDrawable) drawable).stop();
									}
									img.setBackgroundResource(isOut ? defOut
											: defIn);
								}

								@Override
								public void onStart() {
									// Sets the animation for the row's side as the background and
									// starts it. The cast relies on that resource being an
									// AnimationDrawable.
									img.setBackgroundResource(isOut ? outgoAnim
											: incomAnim);
									AnimationDrawable ad = (AnimationDrawable) img
											.getBackground();
									ad.start();
								}
							});
				}
			}
		}

		/**
		 * Coalesces bursts of changes: each onChange cancels the pending runnable and reposts it
		 * 10 ms later, so several changes within 10 ms cause a single requery. Nothing is
		 * scheduled once the cursor is closed.
		 */
		private class ChatContentObserver extends ContentObserver {

			private Handler mHandler;

			public ChatContentObserver(Handler handler) {
				super(handler);
				mHandler = handler;
			}

			@Override
			public boolean deliverSelfNotifications() {
				return super.deliverSelfNotifications();
			}

			private Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(ACTION_QUERY);
				}
			};

			@Override
			public void onChange(boolean selfChange) {
				if (mCursor != null && !mCursor.isClosed()) {
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, 10);
				}
				super.onChange(selfChange);
			}
		}

	}

	/**
	 * Keeps the title in step with the group name by requerying the cursor kept from QUERY_GROUP_BY_ID.
	 */
	private class GroupContentObserver extends ContentObserver {

		public GroupContentObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			if (mGroupCursor != null && !mGroupCursor.isClosed()) {
				// requery leaves the cursor before the first row, so moveToNext reads the first
				// group row again.
				mGroupCursor.requery();
				if (mGroupCursor != null && mGroupCursor.moveToNext()) {
					mTitleTextView.setText(mGroupCursor.getString(mGroupCursor
							.getColumnIndex("groupname")));
				}
			}
			super.onChange(selfChange);
		}
	}

	private class ContactContentObserver extends ContentObserver {

		public ContactContentObserver() {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange) {
			// Re-reads the chat cursor on any change under the contact URI, including the name and
			// avatar columns the rows display.
			if (mChatCursor != null && !mChatCursor.isClosed()) {
				mChatCursor.requery();
			}
			super.onChange(selfChange);
		}
	}

}
