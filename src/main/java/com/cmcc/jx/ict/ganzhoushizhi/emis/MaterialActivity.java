/*
 * Shows one material item. onCreate reads unid, type and name from the intent or from saved state,
 * and findViews sets up the WebView, the back button and the attachment list. getDetail then sends
 * one Volley request, and its JSON reply fills the subject, date, author block, HTML body,
 * attachments and comment link. Attachments go through FileAdapter, which shows either pictures
 * loaded by Picasso or file rows. Tapping a file row's name downloads the file into the SD card's
 * Emis/download folder, and tapping its button opens that local copy.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.emis.bean.MaterialBean;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.FileOpenSelect;
import com.cmcc.jx.ict.ganzhoushizhi.util.JavaBase64;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CommonProgressDialog;
import com.cmcc.jx.ict.ganzhoushizhi.widget.ListViewForScrollView;
import com.cmcc.jx.ict.ganzhoushizhi.widget.NumberProgressBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * The viewKind value sent to the server; it also picks the attachment layout, where "picnews"
	 * gives pictures and "workreport3" gives file rows.
	 */
	private String type;
	private String unid;
	/**
	 * Fallback title, saved under the key "name", used when the reply has neither Subject nor
	 * subject.
	 */
	private String subject;
	private WebView mWebView;
	private ListViewForScrollView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_material);
		// A fresh start reads the extras and a recreated activity reads the keys written by
		// onSaveInstanceState, so both paths must use the same three keys.
		if (savedInstanceState == null) {
			unid = getIntent().getStringExtra("unid");
			type = getIntent().getStringExtra("type");
			subject = getIntent().getStringExtra("name");
		} else {
			unid = savedInstanceState.getString("unid");
			type = savedInstanceState.getString("type");
			subject = savedInstanceState.getString("name");
		}
		findViews();
		// The detail is requested again on every creation, including after recreation, because the
		// reply is not kept in saved state.
		getDetail();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("unid", unid);
		outState.putString("type", type);
		outState.putString("name", subject);
		super.onSaveInstanceState(outState);
	}

	private void findViews() {
		mWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadsImagesAutomatically(true);
		findViewById(R.id.btn_back).setOnClickListener(this);
		mListView = (ListViewForScrollView) findViewById(R.id.file_list);
	}

	private void getDetail() {
		// Cancelling the dialog only hides it; the request still runs and its callbacks still fill
		// the screen.
		final CommonProgressDialog dialog = new CommonProgressDialog(this);
		dialog.setCancelable(true);
		dialog.show();

		final String token = ContactConfig.User.getEmisToken();

		Map<String, String> params = new HashMap<String, String>();
		params.put("unid", unid);
		params.put("viewKind", type);
		// The token is sent Base64-encoded from its bytes in the platform default charset,
		// covering offset 0 through its full length.
		params.put("ltpaToken",
				JavaBase64.encode(token.getBytes(), 0, token.getBytes().length));
		// A StringRequest built with only a URL and two listeners is a GET, so every parameter
		// travels in the URL built by URLHandler.getRequest.
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"http://203.0.113.10:9090/gzsns/", "getViewDetail.action",
				params), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Dismissed first so the dialog closes on every reply; an empty reply then leaves
				// the screen unchanged.
				dialog.dismiss();
				if (!TextUtils.isEmpty(response)) {
					Gson gson = new Gson();
					final MaterialBean material = gson.fromJson(response,
							new TypeToken<MaterialBean>() {
							}.getType());
					// Only result_code "0" with non-null data counts as success; any other reply
					// shows the server's result_msg as a toast.
					if (material.result_code.equals("0")
							&& material.result_data != null) {
						// The scroll container becomes visible only after a successful reply.
						findViewById(R.id.scroll).setVisibility(View.VISIBLE);
						// Title order: Subject, then subject, then the name passed in.
						if (!TextUtils.isEmpty(material.result_data.Subject)) {
							((TextView) findViewById(R.id.tv_subject))
									.setText(material.result_data.Subject);
						} else if (!TextUtils.isEmpty(material.result_data.subject)){
							((TextView) findViewById(R.id.tv_subject))
							.setText(material.result_data.subject);
						} else {
							((TextView) findViewById(R.id.tv_subject))
							.setText(subject);
						}

						((TextView) findViewById(R.id.tv_date))
								.setText(material.result_data.PublishDate);
						// An empty NewType hides the whole author block; otherwise the category,
						// author and phone are filled.
						if (!TextUtils
								.isEmpty(material.result_data.NewType)) {
							((TextView) findViewById(R.id.tv_type))
									.setText("类别:"
											+ material.result_data.NewType);
							((TextView) findViewById(R.id.tv_author))
									.setText("提交人:"
											+ material.result_data.DocAuthor);
							((TextView) findViewById(R.id.tv_phone))
									.setText(material.result_data.phoneNumber);
						} else
							findViewById(R.id.layout_author).setVisibility(View.GONE);
						if (material.result_data.fileList != null
								&& material.result_data.fileList.size() != 0) {
							mListView.setVisibility(View.VISIBLE);
							// Any type other than these two keeps the list visible but gives it no
							// adapter.
							if (type.equals("picnews"))
								mListView.setAdapter(new FileAdapter(
										material.result_data.fileList, FILE_TYPE.PIC));
							else if (type.equals("workreport3"))
								mListView.setAdapter(new FileAdapter(
										material.result_data.fileList, FILE_TYPE.FILE));
						}
						// The body is loaded as UTF-8 HTML with no base URL, so relative
						// references in Body resolve against about:blank.
						mWebView.loadDataWithBaseURL(null,
								material.result_data.Body, "text/html",
								"utf-8", null);

						// The comment link is wired only when there is at least one reply; for
						// example, 3 replies show the count 3 followed by the label. With no
						// replies, tv_comment keeps its layout text and does nothing on tap.
						if (material.result_data.replyList != null
								&& material.result_data.replyList.size() != 0) {
							((TextView) findViewById(R.id.tv_comment))
									.setText(material.result_data.replyList
											.size() + "条评论");
							findViewById(R.id.tv_comment).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Passes the title as it is currently shown, so the fallback
									// chosen above carries over to CommentActivity.
									startActivity(new Intent(MaterialActivity.this, CommentActivity.class)
										.putExtra("type", type)
										.putExtra("name", ((TextView) findViewById(R.id.tv_subject)).getText().toString())
										.putExtra("date", material.result_data.PublishDate)
										.putExtra("list", material.result_data.replyList));
								}
							});
						}
					} else {
						Toast.makeText(getApplicationContext(),
								material.result_msg, Toast.LENGTH_LONG).show();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure or timeout the dialog closes and Volley's error message is
				// shown.
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), error.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		});
		// Set the timeout for the request
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		// The policy set above gives each attempt 20000 ms and allows 3 retries with multiplier
		// 1.0. That means up to four 20-second attempts before the error listener runs.
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * Selects which row layout FileAdapter builds.
	 */
	private enum FILE_TYPE{
		PIC, FILE
	}
	
	/**
	 * Backs the attachment list; one instance always uses one FILE_TYPE, so a recycled row always
	 * carries the holder class its tag cast expects.
	 */
	private class FileAdapter extends BaseAdapter {
		private List<MaterialBean.File> list;
		private FILE_TYPE file_type;

		public FileAdapter(List<MaterialBean.File> list, FILE_TYPE file_type) {
			this.list = list;
			this.file_type = file_type;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MaterialBean.File f = list.get(position);
			switch (file_type) {
			case PIC:
				PicHolder picHolder = null;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_pic, parent, false);
					picHolder = new PicHolder();
					picHolder.pic = (ImageView) convertView
							.findViewById(R.id.iv_ad);
					convertView.setTag(picHolder);
				} else {
					picHolder = (PicHolder) convertView.getTag();
				}
				// The same default icon is shown while the picture loads and when loading fails.
				Picasso.with(MaterialActivity.this).load(f.file_path)
						.placeholder(R.drawable.base_photoitem_default_icon)
						.error(R.drawable.base_photoitem_default_icon)
						.into(picHolder.pic);
				break;
			case FILE:
				FileHolder fileHolder = null;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_file, parent, false);
					fileHolder = new FileHolder();
					fileHolder.name = (TextView) convertView
							.findViewById(R.id.filename);
					fileHolder.bar = (NumberProgressBar) convertView
							.findViewById(R.id.numberbar);
					fileHolder.btn = (Button) convertView
							.findViewById(R.id.btn_open);
					convertView.setTag(fileHolder);
				} else {
					fileHolder = (FileHolder) convertView.getTag();
				}
				// The name is underlined through HTML to mark it as tappable.
				fileHolder.name.setText(Html.fromHtml("<u>" + f.file_name
						+ "</u>"));
				// Each bind attaches a new listener, and with it a new DownloadAsync that has not
				// yet been started.
				fileHolder.name.setOnClickListener(new OnFileDownloadListener(f,
						fileHolder.bar, fileHolder.btn));
				break;
			}
			return convertView;
		}

		public class PicHolder {
			ImageView pic;
		}

		public class FileHolder {
			TextView name;
			NumberProgressBar bar;
			Button btn;
		}

		/**
		 * Ties one attachment to its row's progress bar and open button: tapping the name
		 * downloads the file, and tapping the button opens the local copy.
		 */
		private class OnFileDownloadListener implements View.OnClickListener {
			private FileHelper fileHelper = new FileHelper(
					MaterialActivity.this.getApplicationContext());
			private DownloadAsync asyncTask;
			private NumberProgressBar numberbar;
			private String filePath;
			private String localName;
			private Button btn;

			public OnFileDownloadListener(final MaterialBean.File f,
					final NumberProgressBar numberbar, Button btn) {
				this.numberbar = numberbar;
				this.filePath = f.file_path;
				this.localName = localFileName(f.file_name);
				this.btn = btn;
				asyncTask = new DownloadAsync(numberbar, f.file_path,
						localName, btn,
						fileHelper.SDCardPath() + "/Emis/download/");

				// The button opens only a file already in the download folder; if that file is
				// missing, the tap does nothing.
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String path = fileHelper.SDCardPath()
								+ "/Emis/download/" + localName;

						File file = new File(path);
						if (file.exists()) {
							Intent intent = FileOpenSelect.openFile(
									MaterialActivity.this, path);
							// When openFile returns null, a short toast is shown and nothing is
							// started.
							if (intent == null) {
								Toast.makeText(
										MaterialActivity.this
												.getApplicationContext(),
										"文件不存在", Toast.LENGTH_SHORT).show();
								return;
							}
							// Starting may throw when no installed app handles the intent; the
							// exception is caught and reported as a toast.
							try {
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(
										MaterialActivity.this
												.getApplicationContext(),
										"未检测到打开该文件的应用", Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				});
			}

			/**
			 * Strips any directory part: "docs/a.pdf" gives "a.pdf", and null stays null; both the
			 * download and the open button use this name, so they agree on the file.
			 */
			private String localFileName(String name) {
				return name == null ? null : new File(name).getName();
			}

			@Override
			public void onClick(View v) {
				// Downloads only when FileHelper reports the SD card as usable; otherwise a toast
				// is shown.
				if (fileHelper.SDCardState()) {
					// A task runs once: a tap while it runs is ignored, a later tap downloads anew.
					if (asyncTask.getStatus() == AsyncTask.Status.RUNNING)
						return;
					if (asyncTask.getStatus() == AsyncTask.Status.FINISHED)
						asyncTask = new DownloadAsync(numberbar, filePath, localName, btn,
								fileHelper.SDCardPath() + "/Emis/download/");
					// A task that has not started yet (on the first tap, or one just replaced) is
					// started here with the single argument "1".
					asyncTask.execute(String.valueOf(1));
				} else
					Toast.makeText(
							MaterialActivity.this.getApplicationContext(),
							"SD卡不可用", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Handles only the back button registered in findViews, which closes the activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}
