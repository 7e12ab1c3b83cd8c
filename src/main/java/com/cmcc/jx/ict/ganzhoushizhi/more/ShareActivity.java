/*
 * Invites others to use the app by SMS, a WeChat chat, WeChat Moments or QQ. onCreate binds the
 * tap targets and creates the WeChat API and the QQ Tencent instance, which stay in fields for the
 * activity's life; onClick sends each tap to its sender. WeChat results arrive through
 * handleIntent and land in onResp, which turns the error code into a toast. QQ results come back
 * through onActivityResult to qqShareListener. onDestroy releases the QQ instance.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class ShareActivity extends BaseActivity implements View.OnClickListener,IWXAPIEventHandler
{
	/**
	 * Set in onCreate and used by ShareToWX and onNewIntent, so both rely on onCreate having run
	 * first.
	 */
	private IWXAPI api;
	/**
	 * Checked for null before each use in shareToQQ and onDestroy.
	 */
	private Tencent mTencent;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		findViews();
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		// Passing the launching intent lets a WeChat result that started this activity reach
		// onResp.
		api.handleIntent(getIntent(), this);
		
		// The SMS, WeChat and QQ entries trigger a share; back finishes the activity.
		mTencent= Tencent.createInstance("YOUR_QQ_APP_ID", this);
	}
	private void findViews()
	{
		// Each id registered here reaches onClick; an id left out never does.
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.layout_share_sms).setOnClickListener(this);
		findViewById(R.id.layout_share_weixin).setOnClickListener(this);
		findViewById(R.id.layout_share_pengyouquan).setOnClickListener(this);
		findViewById(R.id.layout_share_qq).setOnClickListener(this);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				finish();
				break;
			case R.id.layout_share_weixin:
				ShareToWX(false);
				break;
			case R.id.layout_share_pengyouquan:
				ShareToWX(true);
				break;
			case R.id.layout_share_qq:
				shareToQQ();
				break;
			case R.id.layout_share_sms:
				// Opens the system messaging composer through the mms-sms MIME type, with the text
				// placed in the sms_body extra; the user then picks the recipients.
				startActivity(new Intent(Intent.ACTION_VIEW).putExtra("sms_body", "我正在使用集团通讯录，很方便哦。快来和我一起使用吧！").setType("vnd.android-dir/mms-sms"));
				break;
			default:
				break;
		}
	}
	/**
	 * A true timeline sends a web page card to Moments, and false sends it to a single chat; the
	 * title, description and launcher-icon thumbnail are the same in both.
	 */
	private void ShareToWX(boolean timeline)
	{
		WXWebpageObject webpage = new WXWebpageObject();
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "集团通讯录全新体验，您的同事都在这里等你！";
		msg.description = "我正在使用集团通讯录，很方便哦。快来和我一起使用吧！";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.thumbData = Util.bmpToByteArray(thumb, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The tag is the type followed by the current millisecond count, so at 1000 ms it is
		// "webpage1000".
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	private String buildTransaction(final String type)
	{
		// A null type gives only the millisecond count.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : new StringBuilder(type).append(System.currentTimeMillis()).toString();
	}
	public void shareToQQ()
	{
		Bundle params = new Bundle();
		
		if(mTencent != null){
			mTencent.shareToQQ(this, params, qqShareListener);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	    // Every result goes to the QQ SDK first, so it can call qqShareListener for the requests
	    // it owns.
	    Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
	    
	    
	    // QQ 分享回调的请求码
	    if(requestCode == 10103){
	        if(resultCode == RESULT_OK){
	            Tencent.handleResultData(data, qqShareListener);
	        }
	    }
	    
	}
	
	
	/**
	 * An error shows the SDK's message, completion shows a success toast, and a cancel shows
	 * nothing.
	 */
	private IUiListener qqShareListener=new IUiListener() {
		
		@Override
		public void onError(UiError error) {
			Toast.makeText(getApplicationContext(), error.errorMessage, Toast.LENGTH_LONG).show(); 
		}
		
		@Override
		public void onComplete(Object arg0) {
			Toast.makeText(getApplicationContext(), "分享成功!", Toast.LENGTH_LONG).show();  
		}
		
		@Override
		public void onCancel() {
		}
	};
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Calling setIntent makes later getIntent calls return the new intent instead of the
		// launching one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mTencent != null)
		{
			mTencent.releaseResource();
		}
	}
	@Override
	public void onReq(BaseReq req)
	{
		switch (req.getType())
		{
			default:
				break;
		}
	}

	@Override
	public void onResp(BaseResp resp)
	{
		// Holds a string resource id, which makeText loads through its resource overload.
		int result = 0;

		switch (resp.errCode)
		{
			// Success, user cancel and auth denied each get their own message, and every other
			// code falls to the unknown message.
			case BaseResp.ErrCode.ERR_OK:
				result = R.string.errcode_success;
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				break;
			default:
				result = R.string.errcode_unknown;
				break;
		}

		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

}
