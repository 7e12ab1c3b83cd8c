/*
 * Shows mail account settings: a spinner that picks the mail update size limit of 10, 20 or 30,
 * and an exit button that unbinds the account. Exit shows a progress dialog, broadcasts "mail stop
 * load", waits three seconds on a background thread and then asks ProviderHandler to delete the
 * account's local mail. onDeleteComplete clears the stored account data, broadcasts "mail account
 * change" and closes the screen.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.spinner.CommonSpinner;
import com.cmcc.jx.ict.ganzhoushizhi.widget.spinner.CommonSpinnerAdapter;
import com.cmcc.jx.ict.ganzhoushizhi.widget.spinner.CommonSpinnerItem;

import java.util.ArrayList;

public class MailAcountSettingsActivity extends BaseActivity implements View.OnClickListener {

	private String account;
	private CommonSpinner mSpinner;
	private ProviderHandler mProviderHandler;
	private Dialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The account comes from the launching intent on first creation and from saved state after
		// recreation, both under the key "eamil".
		if (savedInstanceState == null) {
			account = getIntent().getStringExtra("eamil");
		} else {
			account = savedInstanceState.getString("eamil");
		}

		setContentView(R.layout.activity_mail_account_settings);
		findViews();

		// Shows the currently stored limit before the user picks a new one.
		mSpinner.setText(String.valueOf(ContactConfig.Mail.getUpdateSizeLimit()));

		mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			}

			// Runs after the delete started by exit, so mDialog has already been set when it is
			// dismissed below.
			@Override
			protected void onDeleteComplete(int token, Object cookie, int result) {
				/**
				 * 清空邮箱账户信息
				 */
				ContactConfig.User.setEmail("");
				ContactConfig.User.setEmailPassword("");
				ContactConfig.Mail.setLatestUID("");
				ContactConfig.Mail.setRecentlyUID("");

				mDialog.dismiss();
				// Lets local listeners know the account has been removed.
				LocalBroadcastManager.getInstance(MailAcountSettingsActivity.this).sendBroadcast(new Intent("mail account change"));
				finish();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("eamil", account);
		super.onSaveInstanceState(outState);
	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);

		mSpinner = (CommonSpinner) findViewById(R.id.sp_limit);
		ArrayList<CommonSpinnerItem> items = new ArrayList<CommonSpinnerItem>();
		// Each item's value is the limit that is shown and stored; the first argument is not read
		// in this screen.
		CommonSpinnerItem item = new CommonSpinnerItem("0", "10");
		items.add(item);

		item = new CommonSpinnerItem("1", "20");
		items.add(item);

		item = new CommonSpinnerItem("2", "30");
		items.add(item);

		CommonSpinnerAdapter mAdapter = new CommonSpinnerAdapter(this, items);
		mSpinner.setAdapter(mAdapter);
		mSpinner.setonItemClickListener(new CommonSpinner.onItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonSpinnerItem item = (CommonSpinnerItem) parent.getAdapter().getItem(position);
				mSpinner.setText(item.getValue());
				// The value string is parsed to an integer and saved at once, with no confirm
				// step.
				ContactConfig.Mail.setUpdateSizeLimit(Integer.valueOf(item.getValue()));
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;

			case R.id.btn_exit:
				exit();
				break;

			default:
				break;
		}
	}

	private void exit() {
		/**
		 * 删除邮箱本地数据库。执行删除动作时提示“正在删除..”
		 */
		mDialog = ProgressDialog.show(this, "", "正在删除..");

		// 执行删除动作前，先停止邮箱邮件下载线程
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("mail stop load"));

		new Thread(new Runnable() {
			@Override
			public void run() {
				/**
				 * 解绑邮箱
				 */
				try {
					// Gives the mail download thread time to stop after the broadcast before its
					// data is deleted.
					Thread.sleep(3000l);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Called off the main thread; completion comes back through onDeleteComplete
				// above.
				mProviderHandler.asyncDeleteMailByAcount(account);
			}
		}).start();
	}
}
