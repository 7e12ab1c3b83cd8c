/*
 * Settings screen for contact data sync, with a toggle stored in ContactConfig.DataSync and an
 * action that downloads one company's contacts. Tapping the update row opens a reusable dialog
 * that lists companies from the content provider. Picking one shows a progress dialog that cannot
 * be cancelled and starts ContactUtil.downloadContacts for that company ID. The error listener
 * dismisses the progress dialog and toasts the error message; the completion listener only
 * dismisses it.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactUtil;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CommonProgressDialog;

public class DataSyncSettingsActivity extends BaseActivity implements View.OnClickListener {
	private Dialog mDialog = null;
	private Dialog mProgressBarDialog = null;
	private ListView mCompanyListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_sync_settings);
		findViews();
	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tb_enable).setOnClickListener(this);
		findViewById(R.id.layout_update_companydata).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.tb_enable)).setChecked(ContactConfig.DataSync.isEnable());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tb_enable:
			// Only the stored flag changes here; no sync is started.
			ContactConfig.DataSync.setEnable(((ToggleButton) v).isChecked());
			break;
		case R.id.layout_update_companydata:
			// Built on the first tap; later taps reuse the dialog and its item listener.
			if (null == mDialog) {
				mDialog = new Dialog(this, R.style.dialog);
				mDialog.setContentView(R.layout.alert_04);
				mDialog.setCancelable(true);
				mCompanyListView = ((ListView) mDialog.findViewById(R.id.lv_alert_content));
				mDialog.findViewById(R.id.btn_alert_cancle).setOnClickListener(this);
				((TextView) mDialog.findViewById(R.id.tv_alert_title)).setText("选择集团");
				mCompanyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Cursor c = (Cursor) parent.getAdapter().getItem(position);
						// Created once and reused. Back presses and outside touches are blocked,
						// so it stays up until the download reports back.
						if (mProgressBarDialog == null) {
							mProgressBarDialog = new CommonProgressDialog(DataSyncSettingsActivity.this);
							mProgressBarDialog.setCanceledOnTouchOutside(false);
							mProgressBarDialog.setCancelable(false);
						}
						mProgressBarDialog.show();
						// Downloads contacts for the tapped row's company_id; the outcome comes
						// back through the two listeners below.
						ContactUtil.getInstance(getApplicationContext()).downloadContacts(
								c.getString(c.getColumnIndex("company_id")),
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										mProgressBarDialog.dismiss();
										Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG)
												.show();
									}

								}, new ContactUtil.onContactCompleteListener() {
									@Override
									public void onComplete() {
										// Checked before dismissing, so a progress dialog that is
										// already closed is left alone.
										if (null != mProgressBarDialog && mProgressBarDialog.isShowing()) {
											mProgressBarDialog.dismiss();
										}
									}
								});
						// The picker closes at once; from then on only the progress dialog shows
						// that work is under way.
						mDialog.dismiss();
					}
				});
			}
			// A new handler is made on each open. Only QUERY_ALLCOMPANY, the company list, is handled here.
			ProviderHandler mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {
				@Override
				protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
					if (cursor != null) {
						switch (token) {
						case ProviderHandler.QUERY_ALLCOMPANY:
							mCompanyListView.setAdapter(new DefaultCompanyAdapter(DataSyncSettingsActivity.this, cursor));
							break;
						default:
							break;
						}
					}
				}
			});
			// The query result binds to mCompanyListView, which the dialog setup above has already
			// assigned.
			mProviderHandler.asyncQueryCompany();
			mDialog.show();
			break;
		case R.id.btn_alert_cancle:
			// Cancel button inside the company dialog, which shares this click listener.
			mDialog.dismiss();
			break;
		default:
			break;
		}
	}

}
