/*
 * Composes and sends an email from a form with To and CC recipient chips, a subject, a body, the
 * quoted original mail shown in a WebView, and a list of file attachments. Recipients live in the
 * application-wide ContactApplication.Selector TO and CC maps, keyed by address, and the chip rows
 * in each AutoWrapLinearLayout mirror those maps. The contact picker edits the Selector's own
 * working maps: exchange copies a row's selection in before the picker starts and copies it back
 * when the picker returns. On creation the form is filled from a passed mail according to the
 * reply mode, or from a single preset address. Sending checks the form, sends over SMTP in a
 * background task and records the sent mail and its attachments in one content provider batch;
 * leaving a filled form offers to save it as a draft row instead.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.AttachEntity;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.MailEntity;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean.SenderMessage;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Attach;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ContactProvider;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Mail;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.util.Utility;
import com.cmcc.jx.ict.ganzhoushizhi.widget.AutoWrapLinearLayout;
import com.cmcc.jx.ict.ganzhoushizhi.widget.EmailEditText;
import com.cmcc.jx.ict.ganzhoushizhi.widget.ListViewForScrollView;
import com.cmcc.jx.ict.ganzhoushizhi.widget.WebViewForScrollView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps the compose state in fields that its inner listeners and task share. attachEntities backs
 * the attachment list, and the reply context is read once in onCreate and saved across recreation.
 */
public class MailSendActivity extends BaseActivity implements OnClickListener {

	private Dialog mDialog;
	private Dialog mDraftDialog;

	/**
	 * Request codes for startActivityForResult; ACTION_TO and ACTION_CC also tell a chip's delete
	 * listener which row and map it belongs to.
	 */
	private static final int ACTION_TO = 0;
	private static final int ACTION_CC = 1;
	private static final int ACTION_CAMERA = 2;
	private static final int ACTION_PIC = 3;

	private LinearLayout mAttachLayout;
	private TextView mAttachText;
	private ListViewForScrollView mListView;
	private WriteAttachAdapter adapter;
	private EmailEditText mToEditText;
	private AutoWrapLinearLayout mToLayout;

	private EmailEditText mCCEditText;
	private AutoWrapLinearLayout mCCLayout;

	private EditText mSubjectEditText;
	private EditText mContentEditText;
	private ProgressBar mProgressBar;
	private WebViewForScrollView mWebView;
	/**
	 * Set just before the capture intent starts, and read when the ACTION_CAMERA result arrives.
	 */
	private String cameraPath;

	/**
	 * Attachments in display order; the adapter, the count text, the send task and the draft save
	 * all read this one list.
	 */
	private List<AttachEntity> attachEntities = new ArrayList<AttachEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_send);
		// Clears selections that an earlier screen left in the static Selector, so the chips built
		// below start from an empty TO and CC.
		ContactApplication.Selector.clear();
		ContactApplication.Selector.TO.clear();
		ContactApplication.Selector.CC.clear();
		findViews();
		initWebViewSettings();

		// A fresh start reads the reply context from the intent extras. A recreated activity reads
		// it, plus cameraPath, from the saved bundle under the same keys, including the key
		// spelled "eamil".
		if (savedInstanceState == null) {
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("mail")) {
					mail = getIntent().getParcelableExtra("mail");
				}
				if (getIntent().getExtras().containsKey("reply")) {
					replyType = getIntent().getStringExtra("reply");
				}
				if (getIntent().getExtras().containsKey("eamil")) {
					mailAddresses = getIntent().getStringExtra("eamil");
				}
				if (getIntent().getExtras().containsKey("name")) {
					emailName = getIntent().getStringExtra("name");
				}
			}
		} else {
			if (savedInstanceState.containsKey("mail")) {
				mail = savedInstanceState.getParcelable("mail");
			}
			if (savedInstanceState.containsKey("reply")) {
				replyType = savedInstanceState.getString("reply");
			}
			if (savedInstanceState.containsKey("eamil")) {
				mailAddresses = savedInstanceState.getString("eamil");
			}
			if (savedInstanceState.containsKey("name")) {
				emailName = savedInstanceState.getString("name");
			}
			if (savedInstanceState.containsKey("cameraPath")) {
				cameraPath = savedInstanceState.getString("cameraPath");
			}
		}

		// Shows the original mail's HTML below a divider whenever a mail with content was passed,
		// whatever the reply type.
		if (mail != null && !TextUtils.isEmpty(mail.getContent())) {
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadDataWithBaseURL("http://", mail.getContent(), "text/html", "utf-8", null);
			findViewById(R.id.v_cutoff).setVisibility(View.VISIBLE);
		}
		// A non-null replyType expects mail to be set. "forword" copies the attachments and
		// subject only, and "draft" copies attachments, recipients and subject. Any other value,
		// such as "single", is treated as a reply: recipients come from the mail and the subject
		// gets a "Re:" prefix.
		if (replyType != null) {
			if (replyType.equals("forword")) {
				initAttaches();
				mSubjectEditText.setText(mail.getSubject());
			} else if (replyType.equals("draft")) {
				initAttaches();
				initEmailAddress(mail, replyType);
				mSubjectEditText.setText(mail.getSubject());
			} else {
				initEmailAddress(mail, replyType);
				mSubjectEditText.setText("Re:" + mail.getSubject());
			}
		}
		// A preset address from the intent becomes one TO chip. The name defaults to an empty
		// string, and the address serves as the map key, the id and the chip tag; an empty address
		// adds nothing.
		if (mailAddresses != null) {
			String name = "";
			if (emailName != null) {
				name = emailName;
			}
			if (!TextUtils.isEmpty(mailAddresses)) {
				SimpleEmployee employee = new SimpleEmployee();
				employee.setEmail(mailAddresses);
				employee.setName(name);
				employee.setId(employee.getEmail());
				ContactApplication.Selector.TO.mSelectedEmployees.put(employee.getEmail(), employee);
				addSubViews(mToLayout, ContactApplication.Selector.TO.mSelectedEmployees);
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mail is always stored, even when null. The other values are stored only when set, so the
		// containsKey checks in onCreate leave their fields null.
		outState.putParcelable("mail", mail);
		if (mailAddresses != null)
			outState.putString("eamil", mailAddresses);
		if (replyType != null)
			outState.putString("reply", replyType);
		if (emailName != null)
			outState.putString("name", emailName);
		// the camera writes its picture to cameraPath while this screen may be recreated
		if (cameraPath != null)
			outState.putString("cameraPath", cameraPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The Selector maps are static application state; clearing them here keeps this screen's
		// recipients out of the next use of the contact picker.
		ContactApplication.Selector.clear();
		ContactApplication.Selector.TO.clear();
		ContactApplication.Selector.CC.clear();
		super.onDestroy();
	}

	private void initEmailAddress(MailEntity mail, String type) {
		SimpleEmployee employee = new SimpleEmployee();
		String email = getAddress(mail.getFrom());
		employee.setEmail(email);
		employee.setName(getName(mail.getFrom()));
		employee.setId(email);
		// A draft's sender is the user; only a reply goes back to the sender.
		if (!type.equals("draft"))
			ContactApplication.Selector.TO.mSelectedEmployees.put(getAddress(mail.getFrom()), employee);
		if (type.equals("single")) {
			View view = getLayoutInflater().inflate(R.layout.item_email, null);
			TextView mNameTextView = (TextView) view.findViewById(R.id.tv_name);
			ImageView mDelView = (ImageView) view.findViewById(R.id.iv_del);
			mDelView.setOnClickListener(new onDeleteClickListener(view, ACTION_TO));
			mNameTextView.setText(employee.getName());
			view.setTag(email);
			view.setOnClickListener(new onSingleClickListener());
			// Inserts before the last child so that child stays at the end of the row; with no
			// children the chip goes at index 0.
			mToLayout.addView(view, mToLayout.getChildCount() > 0 ? mToLayout.getChildCount() - 1 : 0);

		} else {

			if (!TextUtils.isEmpty(mail.getTo())) {
				// Headers are split on commas, the separator getEmailsForStorage writes, so a
				// saved draft's recipients reload the same way.
				String[] tos = mail.getTo().split(",");
				for (int i = 0; i < tos.length; i++) {
					if (!getAddress(tos[i]).equals(ContactConfig.User.getEmail())) {
						SimpleEmployee recipient = new SimpleEmployee();
						recipient.setEmail(getAddress(tos[i]));
						recipient.setName(getName(tos[i]));
						recipient.setId(recipient.getEmail());
						ContactApplication.Selector.TO.mSelectedEmployees.put(recipient.getEmail(), recipient);
					}
				}
				addSubViews(mToLayout, ContactApplication.Selector.TO.mSelectedEmployees);
			}
			if (!TextUtils.isEmpty(mail.getCc())) {
				String[] ccs = mail.getCc().split(",");
				for (int i = 0; i < ccs.length; i++) {
					if (!getAddress(ccs[i]).equals(ContactConfig.User.getEmail())) {
						SimpleEmployee recipient = new SimpleEmployee();
						recipient.setEmail(getAddress(ccs[i]));
						recipient.setName(getName(ccs[i]));
						recipient.setId(recipient.getEmail());
						ContactApplication.Selector.CC.mSelectedEmployees.put(recipient.getEmail(), recipient);
					}
				}
				addSubViews(mCCLayout, ContactApplication.Selector.CC.mSelectedEmployees);
			}
		}
	}

	/**
	 * Loads the attachment rows stored under the mail's id through an asynchronous provider query
	 * and appends one entity per row. The view updates inside onQueryComplete, after onCreate has
	 * returned. Nothing happens when mail is null or its attachment flag is off.
	 */
	private void initAttaches() {
		if (mail != null && mail.isHasAttach()) {
			ProviderHandler mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {
				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					if (cursor != null) {

						while (cursor.moveToNext()) {
							// Name and size come from the file at the stored path, not from the
							// row, so a file that no longer exists shows a size of 0.
							attachEntities.add(getAttachEntityByLocalPath(cursor.getString(cursor.getColumnIndex("path"))));
							// This check always passes right after an add, so the view refreshes
							// once per row.
							if (attachEntities.size() != 0) {
								updateAttachView();
							}
						}
					}
				}
			});
			mProviderHandler.asyncQueryMailAttachByMessageID(mail.getId());
		}
	}

	/**
	 * Reply context: the mail being answered, forwarded or reopened, the mode string, and a preset
	 * recipient address and name. onCreate fills these fields and onSaveInstanceState keeps them.
	 */
	private MailEntity mail = null;
	private String replyType = null;
	private String mailAddresses = null;
	private String emailName = null;

	private String getName(String sender) {
		int index_left = sender.indexOf("<");
		int index_at = sender.indexOf("@");
		if (index_left >= 0 && index_at >= 0) {
			if (index_left == 0) {
				sender = sender.substring(1, index_at);
			} else if (index_at > index_left && index_left != -1) {
				sender = sender.substring(0, index_left);
			} else {
				sender = sender.substring(0, index_at);
			}
		}
		return sender.replace("'", "");
	}

	private String getAddress(String sender) {
		String result = "";
		int index_left = sender.indexOf("<");
		// 没有 "<" 时整个字符串即为地址
		if (index_left <= 0) {
			result = sender.replace("<", "").replace(">", "");
		} else {
			result = sender.substring(index_left).replace("<", "").replace(">", "");
		}
		return result;
	}

	/**
	 * Binds the views and wires the To and CC inputs. It must run before anything in onCreate
	 * touches mWebView, the chip rows or the adapter.
	 */
	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_send_mail).setOnClickListener(this);
		findViewById(R.id.mail_write_receiver_img).setOnClickListener(this);
		findViewById(R.id.mail_write_cc_img).setOnClickListener(this);
		findViewById(R.id.mail_write_attach_img).setOnClickListener(this);
		mToEditText = (EmailEditText) findViewById(R.id.et_to_email);
		mToLayout = (AutoWrapLinearLayout) findViewById(R.id.mail_write_receiver_wrap_layout);
		// Leaving the field commits what was typed. A valid address becomes a chip and a TO entry
		// keyed by itself, an invalid one shows a toast, and either way the field is cleared.
		// Nothing happens while the field keeps focus or is empty.
		mToEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String email = ((EditText) v).getText().toString();
				if (!TextUtils.isEmpty(email) && !hasFocus) {
					if (Util.isEmail(email)) {

						SimpleEmployee employee = new SimpleEmployee();
						employee.setEmail(email);
						employee.setName(email);
						employee.setId(email);

						View view = getLayoutInflater().inflate(R.layout.item_email, null);
						TextView mNameTextView = (TextView) view.findViewById(R.id.tv_name);
						ImageView mDelView = (ImageView) view.findViewById(R.id.iv_del);
						mDelView.setOnClickListener(new onDeleteClickListener(view, ACTION_TO));
						mNameTextView.setText(email);
						view.setTag(email);
						view.setOnClickListener(new onSingleClickListener());
						mToLayout.addView(view, mToLayout.getChildCount() > 0 ? mToLayout.getChildCount() - 1 : 0);
						ContactApplication.Selector.TO.mSelectedEmployees.put(email, employee);

					} else {
						Toast.makeText(getApplicationContext(), "请输入正确的邮件地址", Toast.LENGTH_LONG).show();
					}

					((EditText) v).setText("");
				}
			}
		});
		// Delete pressed on an empty field removes the last chip; the helper returns false, so the
		// key event still reaches the field.
		mToEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (TextUtils.isEmpty(((EditText) v).getText().toString())) {
						return removeSubViewByDeleteKeyEvent(mToLayout, ContactApplication.Selector.TO.mSelectedEmployees);
					}

				}
				return false;
			}
		});
		mCCEditText = (EmailEditText) findViewById(R.id.et_cc);
		mCCLayout = (AutoWrapLinearLayout) findViewById(R.id.mail_write_cc_wrap_layout);
		// Uses the same commit-on-blur handling as the To field, writing to the CC row and CC map
		// with an ACTION_CC delete listener.
		mCCEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				String email = ((EditText) v).getText().toString();
				if (!TextUtils.isEmpty(email) && !hasFocus) {
					if (Util.isEmail(email)) {

						SimpleEmployee employee = new SimpleEmployee();
						employee.setEmail(email);
						employee.setName(email);
						employee.setId(email);
						View view = getLayoutInflater().inflate(R.layout.item_email, null);
						TextView mNameTextView = (TextView) view.findViewById(R.id.tv_name);
						ImageView mDelView = (ImageView) view.findViewById(R.id.iv_del);
						mDelView.setOnClickListener(new onDeleteClickListener(view, ACTION_CC));
						mNameTextView.setText(email);
						view.setTag(email);
						view.setOnClickListener(new onSingleClickListener());
						mCCLayout.addView(view, mCCLayout.getChildCount() > 0 ? mCCLayout.getChildCount() - 1 : 0);
						ContactApplication.Selector.CC.mSelectedEmployees.put(email, employee);

					} else {
						Toast.makeText(getApplicationContext(), "请输入正确的邮件地址", Toast.LENGTH_LONG).show();
					}

					((EditText) v).setText("");
				}
			}
		});
		mCCEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (TextUtils.isEmpty(((EditText) v).getText().toString())) {
						return removeSubViewByDeleteKeyEvent(mCCLayout, ContactApplication.Selector.CC.mSelectedEmployees);
					}

				}
				return false;
			}
		});
		mSubjectEditText = (EditText) findViewById(R.id.mail_write_subject_edit);
		mContentEditText = (EditText) findViewById(R.id.mail_write_body_edit);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mWebView = (WebViewForScrollView) findViewById(R.id.mail_write_webview);
		// Opens the screen with the cursor in the body field.
		mContentEditText.requestFocus();
		mAttachLayout = (LinearLayout) findViewById(R.id.mail_write_attach_area);
		mAttachText = (TextView) findViewById(R.id.mail_write_attach_title_tip);
		mListView = (ListViewForScrollView) findViewById(R.id.mail_write_attach_list);
		adapter = new WriteAttachAdapter();
		mListView.setAdapter(adapter);
	}

	/**
	 * 初始化并设置 WebView
	 */
	private void initWebViewSettings() {
		// Loads a small fixed HTML string first; onCreate replaces it with the mail's content when
		// there is any.
		mWebView.loadDataWithBaseURL(null, "html", "text/html", "utf-8", null);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		// 设置WebView客户端处理类
		mWebView.setWebViewClient(new WebViewClient() {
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

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});
	}

	/**
	 * Handles the screen's buttons and the rows of the attachment source dialog. The camera,
	 * album, folder and cancel cases can only arrive from mDialog, which the attach button creates
	 * first, so mDialog is set when they run.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_back:
			// Back finishes directly only when the form is untouched; otherwise the draft prompt
			// decides what happens.
			if (!isShouldShowDraftDialog()) {
				finish();
			}
			break;
		case R.id.layout_camera: {
			// The file name comes from Util.getDate() under ContactContants.PIC_PATH. The
			// directory is created if missing so the camera app can write the picture there.
			cameraPath = ContactContants.PIC_PATH + Util.getDate() + ".jpg";
			File path = new File(ContactContants.PIC_PATH);
			if (!path.exists()) {
				path.mkdirs();
			}
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath))), ACTION_CAMERA);
			mDialog.dismiss();
		}
			break;
		case R.id.iv_send_mail:
			sendMail();
			break;
		case R.id.mail_write_receiver_img:
			// Copies the TO selection into the working maps that the contact picker edits;
			// onActivityResult copies them back for ACTION_TO.
			exchange(ContactApplication.Selector.TO.mSelectedCompanys, ContactApplication.Selector.mSelectedCompanys);
			exchange(ContactApplication.Selector.TO.mSelectedDepartments, ContactApplication.Selector.mSelectedDepartments);
			exchange(ContactApplication.Selector.TO.mSelectedEmployees, ContactApplication.Selector.mSelectedEmployees);
			startActivityForResult(new Intent(MailSendActivity.this, ContactSelectActivity.class), ACTION_TO);
			break;
		case R.id.mail_write_cc_img:
			exchange(ContactApplication.Selector.CC.mSelectedCompanys, ContactApplication.Selector.mSelectedCompanys);
			exchange(ContactApplication.Selector.CC.mSelectedDepartments, ContactApplication.Selector.mSelectedDepartments);
			exchange(ContactApplication.Selector.CC.mSelectedEmployees, ContactApplication.Selector.mSelectedEmployees);
			startActivityForResult(new Intent(MailSendActivity.this, ContactSelectActivity.class), ACTION_CC);
			break;
		case R.id.mail_write_attach_img:
			// The dialog is built once and reused, with the activity as the click listener for its
			// four rows.
			if (mDialog == null) {
				mDialog = new Dialog(this, R.style.dialog);
				mDialog.setContentView(R.layout.alert_03);
				mDialog.setCancelable(true);
				mDialog.findViewById(R.id.layout_camera).setOnClickListener(this);
				mDialog.findViewById(R.id.layout_album).setOnClickListener(this);
				mDialog.findViewById(R.id.layout_folder).setOnClickListener(this);
				mDialog.findViewById(R.id.layout_cancel).setOnClickListener(this);
			}
			mDialog.show();
			break;
		case R.id.layout_album:
			// Picks any image; onActivityResult turns the returned URI into a file path.
			intent = new Intent(Intent.ACTION_PICK).setType("image/*");
			startActivityForResult(intent, ACTION_PIC);
			mDialog.dismiss();
			break;
		case R.id.layout_folder:
			// Browses the device from "/" and adds the chosen path as an attachment through the
			// callback.
			View dlgView = getLayoutInflater().inflate(R.layout.mail_fold_dialog, null);
			OpenFoldDialog.GetDialogCallback callback = new OpenFoldDialog.GetDialogCallback() {
				@Override
				public void doPathDir(String path) {
					attachEntities.add(getAttachEntityByLocalPath(path));
					updateAttachView();
				}
			};
			OpenFoldDialog dialog = new OpenFoldDialog(this, dlgView, callback, "/");
			dialog.createDialog("请选择保存的文件夹", true);
			mDialog.dismiss();
			break;
		case R.id.layout_cancel:
			mDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * For "/sdcard/a/b.jpg" the name is "b.jpg" and the size is the file's byte length, read once
	 * when the entity is made.
	 */
	private AttachEntity getAttachEntityByLocalPath(String path) {
		AttachEntity entity = new AttachEntity();
		entity.setLocalPath(path);
		File temp = new File(path);
		entity.setName(temp.getName());
		entity.setSize(temp.length());
		return entity;
	}

	/**
	 * Shows the attachment area on the first addition, rewrites the count text from the list size
	 * and refreshes the list.
	 */
	private void updateAttachView() {
		if (mAttachLayout.getVisibility() == View.GONE) {
			mAttachLayout.setVisibility(View.VISIBLE);
		}
		mAttachText.setText("附件:共" + attachEntities.size() + "个");
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results skip the switch and go straight to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTION_CC:
				// The picker's edits replace the CC selection, and the working maps are cleared
				// for the next launch. The CC row is then rebuilt from the map, which drops chips
				// for deselected contacts.
				exchange(ContactApplication.Selector.mSelectedCompanys, ContactApplication.Selector.CC.mSelectedCompanys);
				exchange(ContactApplication.Selector.mSelectedDepartments, ContactApplication.Selector.CC.mSelectedDepartments);
				exchange(ContactApplication.Selector.mSelectedEmployees, ContactApplication.Selector.CC.mSelectedEmployees);
				ContactApplication.Selector.clear();
				addSubViews(mCCLayout, ContactApplication.Selector.CC.mSelectedEmployees);
				break;
			case ACTION_TO:
				exchange(ContactApplication.Selector.mSelectedCompanys, ContactApplication.Selector.TO.mSelectedCompanys);
				exchange(ContactApplication.Selector.mSelectedDepartments, ContactApplication.Selector.TO.mSelectedDepartments);
				exchange(ContactApplication.Selector.mSelectedEmployees, ContactApplication.Selector.TO.mSelectedEmployees);
				ContactApplication.Selector.clear();
				addSubViews(mToLayout, ContactApplication.Selector.TO.mSelectedEmployees);
				break;
			case ACTION_CAMERA: {
				// cameraPath is the path set when the capture started, possibly restored from the
				// saved state.
				attachEntities.add(getAttachEntityByLocalPath(cameraPath));
				updateAttachView();
				break;
			}
			case ACTION_PIC: {
				if (data != null) {
					Uri originaUri = data.getData();
					if (originaUri != null) {
						String[] proj = { MediaStore.Images.Media.DATA };
						// Maps the picked content URI to a file path through the DATA column.
						// Nothing is added when the cursor has no row or the row has no path.
						Cursor c = managedQuery(originaUri, proj, null, null, null);
						if (c.moveToNext() && !c.isNull(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))) {
							String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
							attachEntities.add(getAttachEntityByLocalPath(path));
							updateAttachView();
						}
					}
					break;
				}
				// Reached only when data is null; the method returns here without calling super.
				return;
			}
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 将 from 中的全部键值复制到 to 中
	private void exchange(HashMap from, HashMap to) {
		// Clearing first drops keys that are absent from from, so deselections carry over as well.
		// Entries are copied by reference.
		to.clear();
		Set keySet = from.keySet();
		for (Object key : keySet) {
			to.put(key, from.get(key));
		}
	}

	/**
	 * Rebuilds a chip row from the map. Every child except the last is removed, then one chip per
	 * entry with a non-empty email is inserted before that last child, in the map's iteration
	 * order. Each chip is tagged with the employee id, which equals the map key wherever this
	 * class creates entries, so delete listeners can remove by tag.
	 */
	private void addSubViews(AutoWrapLinearLayout layout, HashMap<String, SimpleEmployee> emails) {

		layout.removeViews(0, layout.getChildCount() - 1);
		Set<String> keys = emails.keySet();
		for (String key : keys) {

			SimpleEmployee employee = emails.get(key);
			if (!TextUtils.isEmpty(employee.getEmail())) {
				View v = getLayoutInflater().inflate(R.layout.item_email, null);
				TextView mNameTextView = (TextView) v.findViewById(R.id.tv_name);
				ImageView mDelView = (ImageView) v.findViewById(R.id.iv_del);
				mNameTextView.setText(employee.getName());
				mDelView.setOnClickListener(new onDeleteClickListener(v, layout == mCCLayout ? ACTION_CC : ACTION_TO));
				v.setTag(employee.getId());
				v.setOnClickListener(new onSingleClickListener());
				layout.addView(v, layout.getChildCount() > 0 ? layout.getChildCount() - 1 : 0);
			}
		}
	}

	/**
	 * Removes the chip just before the row's last child, together with its map entry found by tag.
	 * With one child or none nothing changes, and false is always returned so the key event is not
	 * consumed.
	 */
	private boolean removeSubViewByDeleteKeyEvent(AutoWrapLinearLayout layout, HashMap<String, SimpleEmployee> emails) {
		if (layout.getChildCount() > 1) {
			View v = layout.getChildAt(layout.getChildCount() - 2);
			String key = (String) v.getTag();
			emails.remove(key);
			layout.removeView(v);
		}
		return false;

	}

	/**
	 * Bound to one chip and a row type. It removes that chip's map entry by its tag and removes
	 * the chip from the matching row; any other type value does nothing.
	 */
	private class onDeleteClickListener implements OnClickListener {

		private View view;
		private int type;

		public onDeleteClickListener(View view, int type) {
			this.view = view;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			switch (type) {
			case ACTION_TO:
				ContactApplication.Selector.TO.mSelectedEmployees.remove(view.getTag());
				mToLayout.removeView(view);
				break;
			case ACTION_CC:
				ContactApplication.Selector.CC.mSelectedEmployees.remove(view.getTag());
				mCCLayout.removeView(view);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * The chip whose delete icon is currently shown; every onSingleClickListener shares it, so
	 * only one chip shows the icon at a time.
	 */
	private View preView = null;

	private class onSingleClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// A tap on the chip that is already selected does nothing. The comparison is by tag,
			// so a rebuilt chip with the same address counts as the same chip.
			if (preView == null || !v.getTag().equals(preView.getTag())) {
				v.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
				if (preView != null) {
					preView.findViewById(R.id.iv_del).setVisibility(View.GONE);
				}
				preView = v;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void sendMail() {
		String subject = mSubjectEditText.getText().toString();
		String content = mContentEditText.getText().toString();
		if (ContactApplication.Selector.TO.mSelectedEmployees.size() == 0) {
			Toast.makeText(getApplicationContext(), "请选择收件人!", Toast.LENGTH_LONG).show();
		} else if (subject.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请输入邮件主题!", Toast.LENGTH_LONG).show();
		} else {
			AsyncTask<String, Integer, Boolean> asyncTask = new sendMailAsyncTask(subject, content);
			// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is
			// chosen explicitly there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				asyncTask.execute(new String[0]);
			}
		}
	}

	/**
	 * Sends the mail off the UI thread and, on success, writes a sent copy and its attachment rows
	 * to the provider.
	 */
	private class sendMailAsyncTask extends AsyncTask<String, Integer, Boolean> {

		String subject;
		String content;
		String userName;
		String password;
		ProgressDialog dialog;

		/**
		 * Runs on the UI thread when sendMail creates the task, so it can show the progress bar;
		 * the account address and password are captured here.
		 */
		public sendMailAsyncTask(String subject, String content) {
			this.subject = subject;
			this.content = content;
			this.userName = ContactConfig.User.getEmail();
			this.password = ContactConfig.User.getEmailPassword();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MailSendActivity.this, "", "邮件发送中，请稍后");
			dialog.setCancelable(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			SenderMessage message = new SenderMessage();
			message.setHost("smtp." + userName.substring(userName.indexOf("@") + 1));
			message.setProt("25");
			message.setValidate(true);
			message.setUserName(userName);
			message.setPassword(password);

			message.setFrom(this.userName);
			message.setTo(getEmails(ContactApplication.Selector.TO.mSelectedEmployees));
			if (ContactApplication.Selector.CC.mSelectedEmployees.size() != 0) {
				message.setCc(getEmails(ContactApplication.Selector.CC.mSelectedEmployees));
			}
			message.setSubject(subject);
			// With a source mail, a header block quoting its sender, date, recipients, CC and
			// subject is appended to the typed text, with names HTML-escaped. Util.getAppendHtml
			// then combines it with the original HTML, and the result is sent as HTML. Without a
			// source mail the typed text is sent as plain text.
			if (mail != null) {

				content += "<br/><br/><br/>" + " <font style=\"color:#000000;font-weight:600;font-size:14px;\">----邮件原文----</font><br/>" + "<div style=\"background-color:#EFEFEF;\">"
						+ "<font style=\"color:#000000;font-weight:600;font-size:14px;\">发件人：</font>" + "<font style=\"color:#0099cc;font-weight:500;font-size:12px;\">" + TextUtils.htmlEncode(getName(mail.getFrom()))
						+ "</font><br/>"
						+ "<font style=\"color:#000000;font-weight:600;font-size:14px;\">发送时间：</font>"
						+ "<font style=\"color:#0099cc;font-weight:500;font-size:12px;\">"
						+ new SimpleDateFormat("yyyy年MM月dd HH:mm").format(mail.getDate())
						+ "</font><br/>"
						+ "<font style=\"color:#000000;font-weight:600;font-size:14px;\">收件人：</font>"
						+ "<font style=\"color:#0099cc;font-weight:500;font-size:12px;\">"
						+ TextUtils.htmlEncode(getNames(mail.getTo()))
						+ "</font><br/> "
						+ (TextUtils.isEmpty(mail.getCc()) ? "" : "<font style=\"color:#000000;font-weight:600;font-size:16px;\">抄送：</font><font style=\"color:#0099cc;font-weight:500;font-size:14px;\">"
								+ TextUtils.htmlEncode(getNames(mail.getCc())) + "</font><br/>") + "<font style=\"color:#000000;font-weight:600;font-size:14px;\">主题：</font>"
						+ "<font style=\"color:#0099cc;font-weight:500;font-size:14px;\">" + TextUtils.htmlEncode(String.valueOf(mail.getSubject())) + "</font>" + "</div><br/>";

				message.setContent(Util.getAppendHtml(mail.getContent(), content));
				message.setTextType(false);
			} else {
				message.setContent(content);
				message.setTextType(true);
			}
			// Any attachment switches the message to the non-plain type, even for a new mail.
			if (attachEntities.size() != 0) {
				message.setAttachFileNames(getAttachPaths());
				message.setTextType(false);
			}
			MailSender sender = new MailSender();
			try {
				// Nothing is stored when sending fails; an UnsupportedEncodingException also ends
				// in false.
				if (sender.sendTextMail(message)) {
					ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
					if (mail != null && !TextUtils.isEmpty(mail.getId())) {
						// Deletes only the row with this id and sendOrRecv 3, the value
						// saveMailToDraft writes, plus a draft's attachment rows. A received mail
						// with the same id keeps both when replying or forwarding.
						opts.add(ContentProviderOperation.newDelete(Mail.CONTENT_URI).withSelection("messageid=? and sendOrRecv=?", new String[] { mail.getId(), String.valueOf(3) })
								.build());
						if ("draft".equals(replyType))
							opts.add(ContentProviderOperation.newDelete(Attach.CONTENT_URI).withSelection("message_id=?", new String[] { mail.getId() }).build());
					}
					// One timestamp serves as the new row's messageid and senddate and as every
					// attachment row's message_id, which links them. sendOrRecv 2 marks the copy
					// as sent.
					long curDate = System.currentTimeMillis();
					// 将数据插到数据库里
					ContentValues values = new ContentValues();
					values.put("messageid", curDate);
					// Stored in the same "Name<address>" form that getName and getAddress parse.
					values.put("sender", ContactConfig.User.getName() + "<" + message.getFrom() + ">");
					values.put("receiver", getEmailsForStorage(ContactApplication.Selector.TO.mSelectedEmployees));
					values.put("cc", getEmailsForStorage(ContactApplication.Selector.CC.mSelectedEmployees));
					values.put("content", message.getContent());
					values.put("senddate", curDate);
					values.put("subject", message.getSubject());
					values.put("sendOrRecv", 2);
					values.put("account", userName);
					values.put("star", MailBoxFragment.MAIL_UNSTAR);
					values.put("attachment", attachEntities.size() == 0 ? 0 : 1);
					opts.add(ContentProviderOperation.newInsert(Mail.CONTENT_URI).withValues(values).build());
					for (AttachEntity entity : attachEntities) {
						values.clear();
						values.put("message_id", curDate);
						values.put("attachmentname", entity.getName());
						values.put("path", entity.getLocalPath());
						values.put("attachmentsize", entity.getSize());
						opts.add(ContentProviderOperation.newInsert(Attach.CONTENT_URI).withValues(values).build());
					}
					// Provider errors are only printed; the mail has already gone out, so the task
					// still returns true.
					try {
						getContentResolver().applyBatch(ContactProvider.AUTHORITY, opts);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Collects each employee's email into an array sized to the map, in key iteration order.
		 */
		private String[] getEmails(HashMap<String, SimpleEmployee> employees) {
			String[] emails = new String[employees.size()];
			int i = 0;
			Set<String> keys = employees.keySet();
			for (String key : keys) {
				SimpleEmployee employee = employees.get(key);
				emails[i] = employee.getEmail();
				i++;
			}
			return emails;
		}

		/**
		 * One local path per attachment, in list order.
		 */
		private String[] getAttachPaths() {
			String[] attachs = new String[attachEntities.size()];
			for (int i = 0; i < attachEntities.size(); i++) {
				attachs[i] = attachEntities.get(i).getLocalPath();
			}
			return attachs;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			mProgressBar.setProgress(progresses[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressBar.setVisibility(View.GONE);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (result) {
				Toast.makeText(getApplicationContext(), "邮件发送成功！", Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "邮件发送失败！", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed whenever the draft prompt is shown; otherwise default handling
		// finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShouldShowDraftDialog()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false only for an untouched form: no TO or CC recipients, empty subject and body,
	 * and no source mail. Attachments alone do not count. Otherwise it shows the save-draft prompt
	 * and returns true, leaving the finish to the prompt's buttons.
	 */
	private boolean isShouldShowDraftDialog() {
		String subject = mSubjectEditText.getText().toString();
		String content = mContentEditText.getText().toString();
		if (ContactApplication.Selector.TO.mSelectedEmployees.size() == 0
				&& ContactApplication.Selector.CC.mSelectedEmployees.size() == 0
				&& TextUtils.isEmpty(content)
				&& TextUtils.isEmpty(subject)
				&& mail == null) {
			return false;
		} else {

			// Built once. Cancel finishes without saving, and confirm saves, which finishes the
			// screen too.
			if (mDraftDialog == null) {
				mDraftDialog = new Dialog(this, R.style.dialog);
				mDraftDialog.setContentView(R.layout.alert_01);
				mDraftDialog.setCancelable(true);

				TextView mContentTextView = (TextView) mDraftDialog.findViewById(R.id.tv_alert_title);
				mContentTextView.setText("提示");
				mContentTextView = (TextView) mDraftDialog.findViewById(R.id.tv_alert_content);
				mContentTextView.setText("是否需要保存此草稿件？");
				mDraftDialog.findViewById(R.id.btn_alert_cancle).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						mDraftDialog.dismiss();
					}
				});
				mDraftDialog.findViewById(R.id.btn_alert_ok).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 对话框会复用，保存时读取当前输入
						saveMailToDraft(mSubjectEditText.getText().toString(), mContentEditText.getText().toString());
						mDraftDialog.dismiss();
					}

				});
			}
			mDraftDialog.show();
			return true;
		}
	}

	/**
	 * Writes the form as a draft row with sendOrRecv 3 and a messageid taken from the current
	 * time, plus one attachment row per entry under that id, all in one provider batch, then
	 * finishes. With a source mail, the same quoted header the send task builds is appended and
	 * merged with the original HTML before storing.
	 */
	private void saveMailToDraft(String subject, String content) {
		long curDate = System.currentTimeMillis();
		ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
		// 将数据插到数据库里
		ContentValues values = new ContentValues();
		values.put("messageid", curDate);
		values.put("sender", ContactConfig.User.getName() + "<" + ContactConfig.User.getEmail() + ">");
		values.put("receiver", getEmailsForStorage(ContactApplication.Selector.TO.mSelectedEmployees));
		values.put("cc", getEmailsForStorage(ContactApplication.Selector.CC.mSelectedEmployees));
		if (mail != null) {
			content += "<br/><br/><br/>" + " <font style=\"color:#000000;font-weight:600;font-size:14px;\">----邮件原文----</font><br/>" + "<div style=\"background-color:#EFEFEF;\">"
					+ "<font style=\"color:#000000;font-weight:600;font-size:14px;\">发件人：</font>" + "<font style=\"color:#0099cc;font-weight:500;font-size:12px;\">" + TextUtils.htmlEncode(getName(mail.getFrom()))
					+ "</font><br/>"
					+ "<font style=\"color:#000000;font-weight:600;font-size:14px;\">发送时间：</font>"
					+ "<font style=\"color:#0099cc;font-weight:500;font-size:12px;\">"
					+ new SimpleDateFormat("yyyy年MM月dd HH:mm").format(mail.getDate())
					+ "</font><br/>"
					+ "<font style=\"color:#000000;font-weight:600;font-size:14px;\">收件人：</font>"
					+ "<font style=\"color:#0099cc;font-weight:500;font-size:12px;\">"
					+ TextUtils.htmlEncode(getNames(mail.getTo()))
					+ "</font><br/> "
					+ (TextUtils.isEmpty(mail.getCc()) ? ""
							: "<font style=\"color:#000000;font-weight:600;font-size:16px;\">抄送：</font><font style=\"color:#0099cc;font-weight:500;font-size:14px;\">" + TextUtils.htmlEncode(getNames(mail.getCc()))
									+ "</font><br/>") + "<font style=\"color:#000000;font-weight:600;font-size:14px;\">主题：</font>"
					+ "<font style=\"color:#0099cc;font-weight:500;font-size:14px;\">" + TextUtils.htmlEncode(String.valueOf(mail.getSubject())) + "</font>" + "</div><br/>";
			content = Util.getAppendHtml(mail.getContent(), content);
		}
		values.put("content", content);
		values.put("senddate", curDate);
		values.put("subject", subject);
		values.put("sendOrRecv", 3);
		// account and sender use the signed-in user, matching the sent rows the send task writes.
		values.put("account", ContactConfig.User.getEmail());
		values.put("star", MailBoxFragment.MAIL_UNSTAR);
		values.put("attachment", attachEntities.size() == 0 ? 0 : 1);
		opts.add(ContentProviderOperation.newInsert(Mail.CONTENT_URI).withValues(values).build());
		// A reopened draft is replaced, not kept beside the new one.
		if ("draft".equals(replyType))
			opts.add(ContentProviderOperation.newDelete(Mail.CONTENT_URI).withSelection("messageid=? and sendOrRecv=3", new String[] { mail.getId() }).build());
		// Attachment rows carry the new draft's messageid, so they belong to the row inserted
		// above.
		for (AttachEntity entity : attachEntities) {
			values.clear();
			values.put("message_id", curDate);
			values.put("attachmentname", entity.getName());
			values.put("path", entity.getLocalPath());
			values.put("attachmentsize", entity.getSize());
			opts.add(ContentProviderOperation.newInsert(Attach.CONTENT_URI).withValues(values).build());
		}
		// Errors are printed, and the screen closes either way.
		try {
			getContentResolver().applyBatch(ContactProvider.AUTHORITY, opts);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		finish();
	}

	private String getNames(String emails) {
		String result = "";
		String[] names = emails.split(",");
		for (int i = 0; i < names.length; i++) {
			if (result.equals("")) {
				result += getName(names[i]);
			} else {
				result += ";" + getName(names[i]);
			}
		}
		return result;
	}

	/**
	 * Joins the map's entries as "Name<email>", separated by commas, in key iteration order; an
	 * empty map gives an empty string. initEmailAddress splits this format again when a draft is
	 * reopened.
	 */
	private String getEmailsForStorage(HashMap<String, SimpleEmployee> employees) {
		String email = "";
		Set<String> keys = employees.keySet();
		for (String key : keys) {
			SimpleEmployee employee = employees.get(key);
			if (!email.equals("")) {
				email += "," + employee.getName() + "<" + employee.getEmail() + ">";
			} else {
				email = employee.getName() + "<" + employee.getEmail() + ">";
			}
		}
		return email;
	}

	// 发送附件适配器
	private class WriteAttachAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private IconHelper iconHelper;

		/**
		 * Backed directly by attachEntities; callers change the list and then call
		 * notifyDataSetChanged.
		 */
		public WriteAttachAdapter() {
			mInflater = getLayoutInflater();
			iconHelper = new IconHelper(getApplicationContext());
		}

		@Override
		public int getCount() {
			return attachEntities.size();
		}

		@Override
		public Object getItem(int position) {
			return attachEntities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.mail_write_attachlist_item, null);
				holder.attachImg = (ImageView) convertView.findViewById(R.id.mail_write_attach_list_img);
				holder.nameTxt = (TextView) convertView.findViewById(R.id.mail_write_attach_list_name);
				holder.sizeTxt = (TextView) convertView.findViewById(R.id.mail_write_attach_list_size);
				holder.delImg = (ImageView) convertView.findViewById(R.id.mail_write_attach_list_delete);
				holder.textLayout = (LinearLayout) convertView.findViewById(R.id.mail_write_attach_text_lay);
				convertView.setTag(holder);// 绑定ViewHolder
			} else {
				holder = (ViewHolder) convertView.getTag();// 取出ViewHolder
			}
			// Click listeners are recreated on every bind with the current position, so a recycled
			// row never keeps an old row's position.
			final AttachEntity attach = attachEntities.get(position);
			// The size is narrowed to int for the icon helper.
			iconHelper.displayFileIcon(holder.attachImg, attach.getLocalPath(), (int) attach.getSize());
			holder.nameTxt.setText(attach.getName());
			holder.sizeTxt.setText(Utility.getFileSize(attach.getSize()));
			holder.attachImg.setOnClickListener(new FileOpenOnClickListener(position));
			holder.textLayout.setOnClickListener(new FileOpenOnClickListener(position));
			holder.delImg.setOnClickListener(new FileDeleteOnClickListener(position));
			return convertView;
		}

		/**
		 * Removes the attachment at the bound position, and the refresh rebinds every row with its
		 * new position. The area hides when the list empties; otherwise the count text is updated.
		 */
		private class FileDeleteOnClickListener implements OnClickListener {
			int mPosition;

			public FileDeleteOnClickListener(int inPosition) {
				mPosition = inPosition;
			}

			@Override
			public void onClick(View v) {
				attachEntities.remove(mPosition);
				WriteAttachAdapter.this.notifyDataSetChanged();
				if (attachEntities.size() == 0) {
					mAttachLayout.setVisibility(View.GONE);
				} else {
					mAttachText.setText("附件:共" + attachEntities.size() + "个");
				}
			}
		}

		/**
		 * Asks FileOpenSelect for a viewer intent. A null intent is reported as a missing file,
		 * and any failure to start the activity as no app being available to open it.
		 */
		private class FileOpenOnClickListener implements OnClickListener {
			int mPosition;

			public FileOpenOnClickListener(int inPosition) {
				mPosition = inPosition;
			}

			@Override
			public void onClick(View v) {
				Intent intent = FileOpenSelect.openFile(getApplicationContext(), attachEntities.get(mPosition).getLocalPath());
				if (intent == null) {
					Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
				} else {
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "未检测到打开该文件的应用", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		private class ViewHolder {
			ImageView attachImg;
			TextView nameTxt;
			TextView sizeTxt;
			ImageView delImg;
			LinearLayout textLayout;
		}

	}
}
