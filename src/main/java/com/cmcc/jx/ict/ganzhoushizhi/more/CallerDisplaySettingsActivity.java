/*
 * Settings screen for caller display, with toggles to enable it and to choose mobile or short
 * number display, a default-company picker, and a link to the style screen. Every change is
 * written straight to ContactConfig.CallerDisplay, which also supplies the initial toggle states.
 * One ProviderHandler built in onCreate runs both company queries. Its callback fills the
 * default-company label after the startup lookup and binds the picker list when the dialog opens.
 * The dialog is created on first open and reused, so mCompanyListView stays null until then.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;

public class CallerDisplaySettingsActivity extends BaseActivity implements View.OnClickListener {
	
	private Dialog mDialog=null;
	private ProviderHandler mProviderHandler;
	
	private TextView mDefaultCompanyTextView;
	private ListView mCompanyListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_caller_display_settings);
		findViews();
		// QUERY_COMPANY fills the default-company label from the first row only. QUERY_ALLCOMPANY binds the
		// company dialog's list. A null cursor is ignored.
		mProviderHandler=new ProviderHandler(new AsyncQueryHandler(getContentResolver()){
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				if(cursor!=null){
					switch (token) {
					case ProviderHandler.QUERY_COMPANY:
						if(cursor.moveToNext()){
							mDefaultCompanyTextView.setText(cursor.getString(cursor.getColumnIndex("company_name")));
						}
						break;
					case ProviderHandler.QUERY_ALLCOMPANY:
						mCompanyListView.setAdapter(new DefaultCompanyAdapter(CallerDisplaySettingsActivity.this, cursor));
						break;
					default:
						break;
					}
				}
			}
		});
		// Looks up the stored default company so the label can show its name; the result arrives
		// as QUERY_COMPANY.
		mProviderHandler.asyncQueryCompanyByCompanyID(ContactConfig.CallerDisplay.getDefaultCompanyID());
	}
	
	private void findViews() {
		mDefaultCompanyTextView=(TextView)findViewById(R.id.tv_default_company);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.layout_default_company).setOnClickListener(this);
		findViewById(R.id.layout_style).setOnClickListener(this);
		findViewById(R.id.tb_enable).setOnClickListener(this);
		findViewById(R.id.tb_mobile).setOnClickListener(this);
		findViewById(R.id.tb_short).setOnClickListener(this);
		((ToggleButton)findViewById(R.id.tb_enable)).setChecked(ContactConfig.CallerDisplay.isEnable());
		((ToggleButton)findViewById(R.id.tb_mobile)).setChecked(ContactConfig.CallerDisplay.isShowMObile());
		((ToggleButton)findViewById(R.id.tb_short)).setChecked(!ContactConfig.CallerDisplay.isShowMObile());
		// The detail settings are hidden while caller display is disabled.
		findViewById(R.id.layout_shownumber_detail).setVisibility(!ContactConfig.CallerDisplay.isEnable()?View.GONE:View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.layout_default_company:
			// The dialog and its item listener are built once; mCompanyListView is assigned here,
			// before the first company-list query is sent.
			if(mDialog==null){
				mDialog=new Dialog(this, R.style.dialog);
				mDialog.setContentView(R.layout.alert_04);
				mDialog.setCancelable(true);
				mCompanyListView=((ListView)mDialog.findViewById(R.id.lv_alert_content));
				mDialog.findViewById(R.id.btn_alert_cancle).setOnClickListener(this);
				((TextView)mDialog.findViewById(R.id.tv_alert_title)).setText("选择集团");
				mCompanyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The adapter item is cast to a Cursor and read at the tapped row for the
						// company name and ID.
						Cursor c=(Cursor)parent.getAdapter().getItem(position);
						mDefaultCompanyTextView.setText(c.getString(c.getColumnIndex("company_name")));
						// The saved ID becomes the default looked up on the next onCreate.
						ContactConfig.CallerDisplay.setDefaultCompanyID(c.getString(c.getColumnIndex("company_id")));
						mDialog.dismiss();
					}
				});
			}
			// The company list is queried again on every open, so the dialog reflects current
			// provider data.
			mProviderHandler.asyncQueryCompany();
			mDialog.show();
			break;
		case R.id.tb_enable:
			// Stores the toggle's new checked state, then shows or hides the details to match it.
			ContactConfig.CallerDisplay.setEnable(((ToggleButton)v).isChecked());
			findViewById(R.id.layout_shownumber_detail).setVisibility(!ContactConfig.CallerDisplay.isEnable()?View.GONE:View.VISIBLE);
			break;
		case R.id.layout_style:
			startActivity(new Intent(this, CallerDisplayStyleSelectActivity.class));
			break;
		case R.id.tb_short:
			setMobileShow(false);
			break;
		case R.id.tb_mobile:
			setMobileShow(true);
			break;
		// Cancel button inside the company dialog, which shares this click listener.
		case R.id.btn_alert_cancle:
			mDialog.dismiss();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the choice and sets both toggles again, so a tap on an already-checked toggle is
	 * undone. For example, tapping tb_mobile while it is checked still leaves mobile on and short
	 * off.
	 */
	private void setMobileShow(boolean isShow){
		ContactConfig.CallerDisplay.setMobileShow(isShow);
		((ToggleButton)findViewById(R.id.tb_mobile)).setChecked(isShow);
		((ToggleButton)findViewById(R.id.tb_short)).setChecked(!isShow);
	}

}
