/*
 * Shows one received mail: its subject, date, sender, recipient and CC chips, and its HTML body in
 * a web view, and marks the mail row read when opened. The mail comes from the launching intent's
 * "mail" parcelable, or from saved state after the activity is recreated. A ProviderHandler
 * wrapped around an AsyncQueryHandler does the database work in the background. Its completion
 * callbacks fill the attachment list, flip the star flag, or close the screen after a delete.
 * Attachment rows already stored for the message are queried first. If there are none, a button
 * starts AttachDownloadAsyncTask, which fetches the message over IMAP, saves its attachments and
 * inserts their rows.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import android.annotation.TargetApi;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.AttachEntity;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.MailEntity;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.ReceiverMessage;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Attach;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ContactProvider;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Mail;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Utility;
import com.cmcc.jx.ict.ganzhoushizhi.widget.AutoWrapLinearLayout;
import com.cmcc.jx.ict.ganzhoushizhi.widget.ListViewForScrollView;
import com.cmcc.jx.ict.ganzhoushizhi.widget.WebViewForScrollView;
import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

public class MailDetailActivity extends BaseActivity implements View.OnClickListener {
	private PopupWindow mPopupWindow;
	private TextView mSubjectTextView, mDateTextView, mFromTextView, mToTextView;
	private WebViewForScrollView mWebView;
	/**
	 * The displayed mail. It is read from the intent or saved state in onCreate, kept current for
	 * star changes, and passed on in reply intents.
	 */
	private MailEntity mailEntity;
	private ProviderHandler mProviderHandler;
	private ListViewForScrollView mForScrollView;
	private RelativeLayout mAttachLayout;
	private LinearLayout mDetailExpandLayout, mDetailLayout, mCCLayout;
	private AutoWrapLinearLayout mToLayout, mCCTextLayout;
	/**
	 * Held only so that onDestroy can cancel a download that is still running.
	 */
	private AttachDownloadAsyncTask asyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_detail);
		findViews();
		initWebViewSettings();

		// A recreated activity reads the mail from the bundle written by onSaveInstanceState, so
		// it does not depend on the intent extra.
		if (savedInstanceState == null)
			mailEntity = getIntent().getParcelableExtra("mail");
		else
			mailEntity = savedInstanceState.getParcelable("mail");

		/******** data to the views **************/
		mSubjectTextView.setText(mailEntity.getSubject());
		// getDate() is taken as epoch milliseconds and formatted as year, month, day and 24-hour
		// time.
		mDateTextView.setText(new SimpleDateFormat("yyyy年MM月dd日  HH:mm")
				.format(new Date(mailEntity.getDate())));
		// The From line shows only the name that getName extracts, and the same name starts the
		// collapsed To summary.
		String sender = getName(mailEntity.getFrom());
		mFromTextView.setText(sender);
		initMailToAddress(sender, mailEntity.getTo());
		// With no CC the whole CC row is hidden rather than shown empty.
		if (!TextUtils.isEmpty(mailEntity.getCc())) {
			initEmailAddress(mailEntity.getCc(), mCCTextLayout);
		} else {
			mCCLayout.setVisibility(View.GONE);
		}
		updateStarImageView();
		// 设置为邮件已读
		ContentValues values = new ContentValues();
		// The row is matched on messageid, so every row sharing that id is updated.
		values.put("status", 3);
		getContentResolver().update(Mail.CONTENT_URI, values, "messageid=?",
				new String[] { mailEntity.getId() });
		// 加载文本数据
		mWebView.loadDataWithBaseURL("http://", mailEntity.getContent(),
				"text/html", "utf-8", null);
		
		/**************初始化数据库增删查改***************/
		mProviderHandler = new ProviderHandler(new AsyncQueryHandler(
				getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie,
					Cursor cursor) {
				// An adapter is set even for a null or empty cursor, but the list and its count
				// header are shown only when rows exist. In that case the download button is
				// hidden, because the attachments are already recorded.
				AttachAdapter mAdapter = new AttachAdapter(
						MailDetailActivity.this, cursor);
				mForScrollView.setAdapter(mAdapter);
				if (cursor != null && cursor.getCount() > 0) {
					findViewById(R.id.mail_receive_attach_lay).setVisibility(View.GONE);
					findViewById(R.id.mail_receive_loading_attach_lay).setVisibility(View.GONE);
					findViewById(R.id.mail_receive_detail_attach_view).setVisibility(View.VISIBLE);
					mForScrollView.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.mail_receive_detail_attach_num)).
						setText("附件：共" + cursor.getCount() + "个");
				}
				// Hands the cursor to the activity, so its lifecycle is tied to the activity's.
				startManagingCursor(cursor);
			}

			// Both deletes issued from the delete button end here, one for the mail row and one
			// for its attachment rows, and a completed delete closes the screen.
			@Override
			protected void onDeleteComplete(int token, Object cookie,
					int result) {
				MailDetailActivity.this.finish();
			}

			@Override
			protected void onUpdateComplete(int token, Object cookie,
					int result) {
				// The local flag flips only after the database update reports back, so the icon
				// and the toast follow the stored state. onClick has already passed the negated
				// value to the update.
				mailEntity.setStar(!mailEntity.isStar());
				updateStarImageView();
				Toast.makeText(getApplicationContext(), mailEntity.isStar() ? "添加星号箱成功！" : "移除星号箱成功！",
						Toast.LENGTH_LONG).show();
			}
		});

		// A mail without attachments hides the whole attachment section and never queries or
		// downloads.
		if (!mailEntity.isHasAttach()) {
			mAttachLayout.setVisibility(View.GONE);
		} else {
			/************查询数据库是否有邮件附件********************/
			mProviderHandler.asyncQueryMailAttachByMessageID(mailEntity.getId());
		}
	}

	/**
	 * Picks the icon from the current star flag; it is called on create and after each star
	 * update.
	 */
	private void updateStarImageView() {
		((ImageView) findViewById(R.id.iv_star))
				.setImageResource(mailEntity.isStar() ? R.drawable.icon_star_unselect
						: R.drawable.icon_star_selected);
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		// Stores the mail under the same key that onCreate reads on recreation.
		outstate.putParcelable("mail", mailEntity);
		super.onSaveInstanceState(outstate);
	}

	/**
	 * Makes this activity the click handler for the toolbar, the expand and shrink toggles and the
	 * download button, then caches the views the other methods fill.
	 */
	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_reply).setOnClickListener(this);
		findViewById(R.id.iv_del).setOnClickListener(this);
		findViewById(R.id.iv_star).setOnClickListener(this);
		findViewById(R.id.mail_receive_detail_expand_btn).setOnClickListener(this);
		findViewById(R.id.mail_receive_detail_shrink_btn).setOnClickListener(this);
		findViewById(R.id.mail_receive_attach_lay).setOnClickListener(this);
		mWebView = (WebViewForScrollView) findViewById(R.id.mail_receive_detail_webView);
		mSubjectTextView = (TextView) findViewById(R.id.tv_subject);
		mDateTextView = (TextView) findViewById(R.id.tv_date);
		mFromTextView = (TextView) findViewById(R.id.tv_from);
		mToLayout = (AutoWrapLinearLayout) findViewById(R.id.layout_to);
		mToTextView = (TextView) findViewById(R.id.tv_send_detail);
		mCCTextLayout = (AutoWrapLinearLayout) findViewById(R.id.autolayout_cc);
		mDetailLayout = (LinearLayout) findViewById(R.id.mail_receive_detail_s);
		mDetailExpandLayout = (LinearLayout) findViewById(R.id.mail_receive_detail_expand_lay);
		mCCLayout = (LinearLayout) findViewById(R.id.layout_cc);
		mAttachLayout = (RelativeLayout) findViewById(R.id.mail_receive_detail_attach_layout);
		mForScrollView = (ListViewForScrollView) findViewById(R.id.mail_receive_detail_list);
	}

	/**
	 * Builds the collapsed one-line summary: the sender, then "发送至", then the recipient names
	 * joined by "、". initEmailAddress also adds one chip per recipient to the expanded layout,
	 * which starts hidden.
	 */
	private void initMailToAddress(String from, String addr) {
		String detail = from + "发送至";
		detail += initEmailAddress(addr, mToLayout);
		mToTextView.setText(detail);
		mDetailExpandLayout.setVisibility(View.GONE);
	}

	/**
	 * Splits the list on ">," and appends one styled single-line TextView per entry to the given
	 * layout, returning the names joined by "、". For example, "X <..>,Y <..>" splits into "X <.."
	 * and "Y <..>": every entry but the last loses its ">", which getName tolerates because it
	 * cuts at "<" or "@". Chips are only ever appended, so a second call on the same layout adds
	 * them again.
	 */
	private String initEmailAddress(String emails, AutoWrapLinearLayout layout) {
		String[] toNames = emails.split(">,");
		String detail = "";
		for (int i = 0; i < toNames.length; i++) {
			String to = getName(toNames[i]);
			TextView mNameTextView = new TextView(this);
			mNameTextView.setTextColor(Color.parseColor("#333333"));
			mNameTextView.setTextSize(14);
			mNameTextView.setGravity(Gravity.CENTER);
			mNameTextView.setBackgroundResource(R.drawable.mail_namebg_nm);
			mNameTextView.setText(to);
			mNameTextView.setSingleLine(true);
			detail += to;
			if (i != toNames.length - 1)
				detail += "、";
			layout.addView(mNameTextView);
		}
		return detail;
	}

	/**
	 * Shortens the string only when it holds both "<" and "@"; otherwise it is returned untouched,
	 * so a bare address comes back whole. A leading "<" yields the text between it and "@". Text
	 * like "Tom <" followed by an address yields "Tom " with its trailing space. An "@" before "<"
	 * yields the text before "@".
	 */
	private String getName(String sender) {
		int index_left = sender.indexOf("<");
		int index_at = sender.indexOf("@");
		if (index_left >= 0 && index_at >= 0) {
			if (index_left == 0)
				sender = sender.substring(1, index_at);
			else if (index_at > index_left && index_left != -1)
				sender = sender.substring(0, index_left);
			else
				sender = sender.substring(0, index_at);
		}
		return sender;
	}

	private void initWebViewSettings() {
		// Placeholder content, which onCreate replaces with the mail body right after this method
		// returns.
		mWebView.loadDataWithBaseURL(null, "html", "text/html", "utf-8", null);
		// Lets images referenced in the HTML body load.
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			// Links tapped in the body load inside this web view instead of leaving the app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_reply:
			// The reply button opens the reply, reply-all and forward menu, anchored under itself.
			getActionWindowInstance().showAsDropDown(v);
			break;
		case R.id.mail_receive_detail_expand_btn:
			mDetailLayout.setVisibility(View.GONE);
			mDetailExpandLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.mail_receive_detail_shrink_btn:
			mDetailLayout.setVisibility(View.VISIBLE);
			mDetailExpandLayout.setVisibility(View.GONE);
			break;
		case R.id.mail_receive_attach_lay:
			// Hides the download button and shows the loading row while the task runs.
			// onPostExecute restores the button if the download fails.
			v.setVisibility(View.GONE);
			findViewById(R.id.mail_receive_loading_attach_lay).
				setVisibility(View.VISIBLE);
			asyncTask = new AttachDownloadAsyncTask(mailEntity.getId());
			// From Honeycomb on, execute() queues tasks on a shared serial executor. The thread
			// pool is used so this network download does not wait behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				asyncTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			else
				asyncTask.execute(new String[0]);
			break;
		case R.id.iv_star:// 更新邮件的星号箱状态
			// Sends the negated flag; the on-screen state changes only in onUpdateComplete.
			mProviderHandler.asyncUpdateMailStarStatusByMessageID(
					mailEntity.getId(), !mailEntity.isStar());
			break;
		case R.id.iv_del:
			// The mail row and its attachment rows are deleted separately, and onDeleteComplete
			// closes the activity.
			mProviderHandler.asyncDeleteMailByMessageID(mailEntity.getId());
			mProviderHandler.asyncDeleteMailAttachByMessageID(mailEntity
					.getId());
			break;
		case R.id.tv_reply:
			// Each reply option passes the whole mail plus a "reply" mode string ("single", "all"
			// or "forword") to MailSendActivity, then closes the menu. These ids exist only in the
			// popup, so mPopupWindow is already set whenever they fire.
			startActivity(new Intent(this, MailSendActivity.class).putExtra(
					"mail", mailEntity).putExtra("reply", "single"));
			mPopupWindow.dismiss();
			break;
		case R.id.tv_replyall:
			startActivity(new Intent(this, MailSendActivity.class).putExtra(
					"mail", mailEntity).putExtra("reply", "all"));
			mPopupWindow.dismiss();
			break;
		case R.id.tv_forword:
			startActivity(new Intent(this, MailSendActivity.class).putExtra(
					"mail", mailEntity).putExtra("reply", "forword"));
			mPopupWindow.dismiss();
			break;
		}

	}

	/**
	 * Builds the action popup once and reuses it after that. The background drawable, together
	 * with outside-touchable and focusable, lets a touch outside it or the back key dismiss it.
	 * Its three entries route back to onClick.
	 */
	private PopupWindow getActionWindowInstance() {
		if (mPopupWindow == null) {
			View v = getLayoutInflater().inflate(R.layout.popup_mail_action,
					null);
			mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);

			v.findViewById(R.id.tv_reply).setOnClickListener(this);
			v.findViewById(R.id.tv_replyall).setOnClickListener(this);
			v.findViewById(R.id.tv_forword).setOnClickListener(this);
		}
		return mPopupWindow;
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker thread. doInBackground also polls isCancelled between
		// messages and after saving the attachments.
		if (asyncTask != null && !asyncTask.isCancelled())
			asyncTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Fetches this mail's attachments from the IMAP inbox on a worker thread and records them in
	 * the Attach table on the UI thread. It returns null when the store cannot be reached, the
	 * message is not found, a step throws, or the task is cancelled.
	 */
	private class AttachDownloadAsyncTask extends
			AsyncTask<String, Integer, List<AttachEntity>> {
		private String id;
		
		public AttachDownloadAsyncTask(String id) {
			this.id = id;
		}

		@Override
		protected List<AttachEntity> doInBackground(String... params) {
			List<AttachEntity> list = null;
			// The session is shared through ContactApplication. A missing one is built from the
			// account's credentials and stored for later use.
			Session session = ContactApplication.getSession();
			if (session == null) {
				mailAuthenticator authenticator = new mailAuthenticator(
						ContactConfig.User.getEmail(),
						ContactConfig.User.getEmailPassword());
				// The IMAP host is "imap." plus everything after the "@" of the account address;
				// the connect call below derives the host the same way.
				String host = "imap."
						+ ContactConfig.User.getEmail().substring(
								ContactConfig.User.getEmail().indexOf("@") + 1);
				Properties p = new Properties();
				p.setProperty("mail.store.protocol", "imap");
				// Makes the multipart parser find part boundaries from the body rather than
				// trusting the Content-Type parameter. STARTTLS is used when the server offers it.
				p.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
				p.setProperty("mail.imap.host", host);
				p.setProperty("mail.imap.starttls.enable", "true");
				session = Session.getInstance(p, authenticator);
				ContactApplication.setSession(session);
			}
			Store store;
			try {
				store = session.getStore("imap");
			} catch (NoSuchProviderException e1) {
				e1.printStackTrace();
				return null;
			}
			// A store already connected through the shared session is reused. A failed connect
			// returns null, which brings the download button back.
			if (store != null && !store.isConnected())
				try {
					store.connect(
							"imap."
									+ ContactConfig.User
											.getEmail()
											.substring(
													ContactConfig.User
															.getEmail()
															.indexOf("@") + 1),
							ContactConfig.User.getEmail(),
							ContactConfig.User.getEmailPassword());
				} catch (MessagingException e) {
					e.printStackTrace();
					return list;
				}
			/********
			 * 从store获得收件箱的folder
			 *********/
			try {
				Folder folder = store.getFolder("INBOX");
				folder.open(Folder.READ_WRITE);
				ReceiverMessage receiverMessage = null;
				// Without a stored UID, the inbox is scanned newest first, comparing each
				// Message-ID with this mail's id and checking for cancellation at every message.
				// With a UID, the message is fetched directly.
				if (TextUtils.isEmpty(mailEntity.getUid())) {
					int count = folder.getMessageCount();
					Message[] messages = folder.getMessages();
					for (int i = count - 1; i >= 0; i--) {
						ReceiverMessage candidate = new ReceiverMessage(
								(MimeMessage) messages[i]);
						if (isCancelled())
							return null;
						if (candidate.getMessageId().equals(id)) {
							receiverMessage = candidate;
							break;
						}
					}					
				} else
					receiverMessage = new ReceiverMessage(
							(MimeMessage) ((IMAPFolder) folder)
									.getMessageByUID(Long
											.valueOf(mailEntity.getUid())));
				if (receiverMessage != null) {
					// The cancel flag is passed as it stands at this call, and it is checked again
					// afterwards so that a cancelled task discards its result.
					receiverMessage.saveAttachMent(
							receiverMessage.getMimeMessage(), isCancelled());
					if (isCancelled())
						return null;
					list = receiverMessage.getAttachment();
				}
			} catch (Exception e) {
				// Any failure leaves list null, so onPostExecute treats it as a failed download.
				e.printStackTrace();
			} finally {
				// closing the store also closes the folder opened from it
				MailSender.closeStore(store);
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<AttachEntity> result) {
			// Null means failure; an empty list means nothing was saved, and the whole section is
			// then hidden.
			if (result != null) {
				if (result.size() == 0) {
					mAttachLayout.setVisibility(View.GONE);
				} else {
					findViewById(R.id.mail_receive_loading_attach_lay).setVisibility(View.GONE);
					findViewById(R.id.mail_receive_detail_attach_view).setVisibility(View.VISIBLE);
					mForScrollView.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.mail_receive_detail_attach_num)).
						setText("附件：共" + result.size() + "个");
					// Builds one insert per attachment, holding the mail id, file name, local path
					// and size, and applies them as a single batch against ContactProvider's
					// authority.
					ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
					ContentValues mValues = new ContentValues();
					for (AttachEntity entity : result) {
						mValues.clear();
						mValues.put("message_id",
								mailEntity.getId());
						mValues.put("attachmentname",
								entity.getName());
						mValues.put("path",
								entity.getLocalPath());
						mValues.put("attachmentsize",
								Long.valueOf(entity.getSize()));
						opts.add(ContentProviderOperation
								.newInsert(Attach.CONTENT_URI)
								.withValues(mValues).build());
					}
					try {
						getContentResolver().applyBatch(ContactProvider.AUTHORITY, opts);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}				
				}
			} else {
				// download failed: the button comes back so it can be tried again
				findViewById(R.id.mail_receive_loading_attach_lay).setVisibility(View.GONE);
				findViewById(R.id.mail_receive_attach_lay).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Lists the stored attachment rows for the mail: name, formatted size, a file icon from
	 * IconHelper, and a tap action that opens the saved file.
	 */
	private class AttachAdapter extends CursorAdapter {
		private IconHelper iconHelper;
		private LayoutInflater inflater;

		public AttachAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			inflater = getLayoutInflater();
			iconHelper = new IconHelper(context);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			ViewHolder holder = null;
			// Child views are looked up once per inflated row and kept in its tag; later binds
			// reuse them.
			if (convertView.getTag() == null) {
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.mail_receive_detail_list_attach_name);
				holder.size = (TextView) convertView
						.findViewById(R.id.mail_receive_detail_list_attach_size);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.mail_receive_detail_list_img);
				holder.download = (ImageView) convertView
						.findViewById(R.id.mail_receive_detail_list_download);
				holder.textLayout = (LinearLayout) convertView.findViewById(R.id.mail_receive_detail_attach_text_lay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A new listener is set on every bind, because a recycled row can show a different
			// path.
			holder.textLayout.setOnClickListener(new FileOpenOnClickListener(cursor
						.getString(cursor.getColumnIndex("path"))));
			holder.title.setText(cursor.getString(cursor
					.getColumnIndex("attachmentname")));
			holder.size.setText(Utility.getFileSize(cursor.getLong(cursor
					.getColumnIndex("attachmentsize"))));
			iconHelper.displayFileIcon(
					holder.icon,
					cursor.getString(cursor
							.getColumnIndex("path")),
					cursor.getInt(cursor
							.getColumnIndex("attachmentsize")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.item_mail_attach, parent, false);
		}

		/**
		 * Opens a saved attachment through the intent that FileOpenSelect builds for its path.
		 */
		private class FileOpenOnClickListener implements View.OnClickListener {
			String path;

			public FileOpenOnClickListener(String path) {
				this.path = path;
			}

			@Override
			public void onClick(View view) {
				File file = new File(path);
				// A missing file does nothing. A null intent shows "文件不存在", and a failure to start
				// a handling app shows a toast instead of crashing.
				if (file.exists()) {
					Intent intent = FileOpenSelect.openFile(
							MailDetailActivity.this, path);
					if (intent == null) {
						Toast.makeText(getApplicationContext(), "文件不存在",
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							startActivity(intent);
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"未检测到打开该文件的应用", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}
		}

		public final class ViewHolder {
			public LinearLayout textLayout;
			public ImageView icon;
			public ImageView download;
			public TextView title;
			public TextView size;
		}
	}

}
