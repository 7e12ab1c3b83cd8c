/*
 * Shows one event's detail page in a WebView and lets the user apply for it or cancel an existing
 * application. onCreate reads the event id, name, URL, state, membership flag and request type
 * from the launching Intent. initView then wires the views, and initWebView loads the URL with a
 * loading dialog tied to page start and finish. Clicking the apply area sends either an
 * ApplyAction or a CancelAction request through the shared Volley queue. On a "00" result the
 * handler swaps the button image, flips isInAction and broadcasts the change locally for other
 * screens.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.MyProgressDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every field is filled either from the Intent in onCreate or by findViewById in initView.
 * initView reads actionState, isInAction and actionUrl, so onCreate has to read the extras before
 * calling it.
 */
public class ActionDetailActivity extends Activity implements View.OnClickListener {
	private Button btn_back;//返回按钮
	private TextView tv_title;//标题栏
	private TextView tv_more;//更多
	private WebView wv_action_detail;//活动详情
	private Dialog mProgressDialog;//进度条容器
	private RelativeLayout rl_action_detail;//申请或取消按钮
	private ImageView iv_action_detail;//申请或取消按钮
	
	private String actionId ="";//活动id
	private String actionName = "";//活动名
	private String actionUrl = "";//活动网址
	private String actionState = "";//活动状态
	private boolean isInAction = false;//是否已报名参加了此活动
	
	private int requestType = 0;//返回类型，为23时发送CLUB_BROADCAST广播

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_action_detail);
		// getStringExtra returns null for a missing key, replacing the empty-string defaults
		// above; actionId and actionState are later compared with equals, so the caller has to
		// supply both.
		actionId = getIntent().getStringExtra("actionId");
		actionName = getIntent().getStringExtra("actionName");
		actionUrl = getIntent().getStringExtra("actionUrl");
		actionState = getIntent().getStringExtra("actionState");
		// isInAction decides both the first button image and which request the first click sends;
		// a missing extra means not applied.
		isInAction = getIntent().getBooleanExtra("isInAction", false);
		requestType = getIntent().getIntExtra("requestType", 0);
		initView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
				
		case R.id.rl_action_detail:
			// An empty id sends no request and only shows a toast. Otherwise the current
			// isInAction value picks the request, so the same area toggles between cancel and
			// apply as successful responses flip the flag.
			if(!actionId.equals("")){
				if(isInAction){
					CancelApplyRequest(actionId);
				}else{
					UploadApplyRequest(actionId);
				}	
			}else{
				Toast.makeText(this, "参与的活动已删除或其他原因，请稍后再试", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.tv_more://更多
			Intent mIntent = new Intent();
			// The member list screen receives only the id and loads its members itself.
			mIntent.putExtra("actionId", actionId);
			mIntent.setClass(this, ActionMemberActivity.class);
			startActivity(mIntent);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**初始化控件*/
	private void initView() {
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);//标题
		tv_more = (TextView) findViewById(R.id.tv_more);//更多
		wv_action_detail = (WebView) findViewById(R.id.wv_action_detail);//活动详情
		rl_action_detail = (RelativeLayout) findViewById(R.id.rl_action_detail);//申请或取消按钮
		iv_action_detail = (ImageView) findViewById(R.id.iv_action_detail);//申请或取消按钮
		
		/** 进度条 */
		mProgressDialog = MyProgressDialog.createLoadingDialog(this,getResources().getString(R.string.string_data_loading));
		// Cancelable lets the user dismiss the loading dialog with back while a page is still
		// loading; onPageFinished dismisses it anyway.
		mProgressDialog.setCancelable(true);
		
		btn_back.setText(R.string.back);//返回
		btn_back.setOnClickListener(this);
		rl_action_detail.setOnClickListener(this);
		tv_more.setOnClickListener(this);
		tv_more.setText("查看活动成员");//查看会员
		//状态为3或4时，不再显示申请按钮
		if(actionState.equals("3") || actionState.equals("4")){
			// Any other state, including an empty string, leaves the apply or cancel area visible.
			rl_action_detail.setVisibility(View.GONE);
		}
		// The image shows what the next click will do: cancel when already applied, apply
		// otherwise.
		if(isInAction){
			iv_action_detail.setImageResource(R.drawable.selector_cancel_action);
		}else{
			iv_action_detail.setImageResource(R.drawable.selector_apply_action);
		}
		initWebView(actionUrl);
	}
	
	/**
	 * @Description 初始化WebView
	 * @param mUrl 待加载的网址
	 */
	private void initWebView(String mUrl){
		WebSettings webSettings = wv_action_detail.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true); 
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setLoadsImagesAutomatically(true);
		wv_action_detail.loadDataWithBaseURL(null, "html", "text/html",
                "utf-8", null);// 声明HTML使用utf-8编码
		// The client keeps navigation inside this WebView and ties the loading dialog to each page
		// load, so every followed link shows the dialog again until that page finishes.
		wv_action_detail.setWebViewClient(new WebViewClient() {
	        /** 设置页面跳转在对应WebView中打开而不是进入自带的浏览器 */
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            view.loadUrl(url);
	            return false;
	        }
	        
	        /** 页面加载结束 */
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	mProgressDialog.dismiss();
			    super.onPageFinished(view, url);
			}
	        
	        /** 页面开始加载 */
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        	mProgressDialog.show();
			    super.onPageStarted(view, url, favicon);
			}
	    });
		wv_action_detail.loadUrl(mUrl);// 加载要显示的url
	}
	
	/**
	 * @Description 发起申请
	 * @param actionId 活动id
	 */
	private void UploadApplyRequest(final String actionId){
		// The server identifies the applicant by the mobile number of ContactConfig.User, and the
		// method value selects the server operation.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "ApplyAction");
		params.put("actionId", actionId);
		params.put("memberPhone", ContactConfig.User.getMobile());
		Request<?> mRequest = new StringRequest(
				URLHandler.getRequest("http://203.0.113.10:9090/gzsns/","User",params),
				new Response.Listener<String>(){
			        @Override
			        public void onResponse(String response) {
			        	// An empty body is ignored without any message to the user.
			        	if(!TextUtils.isEmpty(response)){
			        		try {
			        			JSONObject json = new JSONObject(response);
			    				String resultCode = json.getString("resultCode");
			    				// getString throws when resultMsg is absent, so a reply lacking it
			    				// lands in the catch below and leaves the button and flag
			    				// unchanged.
			    				json.getString("resultMsg");
			    				// Only the code "00" counts as success; any other code shows the
			    				// failure toast and keeps the current state.
			    				if(resultCode.equals("00")){
			    					iv_action_detail.setImageResource(R.drawable.selector_cancel_action);
			    					// Requests opened from the club flow broadcast CLUB_BROADCAST,
			    					// all others ACTION_BROADCAST; both carry the event id and the
			    					// request type as resultType for the receiver to match.
			    					if(requestType == ConstantMap.CLUB_ACTION_REQUEST_CODE){
			    						Intent mIntent = new Intent(ConstantMap.CLUB_BROADCAST);
										mIntent.putExtra("actionId", actionId);
										mIntent.putExtra("resultType", requestType);
										LocalBroadcastManager.getInstance(ActionDetailActivity.this).sendBroadcast(mIntent);
			    					}else{
			    						Intent mIntent = new Intent(ConstantMap.ACTION_BROADCAST);
										mIntent.putExtra("actionId", actionId);
										mIntent.putExtra("resultType", requestType);
										LocalBroadcastManager.getInstance(ActionDetailActivity.this).sendBroadcast(mIntent);
			    					}
			    					// Setting the flag makes the next click on the same area send
			    					// CancelApplyRequest.
			    					isInAction = true;
									Toast.makeText(ActionDetailActivity.this, "申请参加活动成功", Toast.LENGTH_SHORT).show();
			    				}else{
			    					Toast.makeText(ActionDetailActivity.this, "申请参加活动失败，请稍后再试", Toast.LENGTH_SHORT).show();
			    				}
							} catch (Exception e) {
								e.printStackTrace();
							}
			        	}
			        }
				}, new Response.ErrorListener(){
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	
			        }
				});
		// Each attempt starts with a 20000 ms timeout, with up to 3 retries. With multiplier 1.0,
		// Volley adds the current timeout to itself on each retry, so the waits run 20, 40, 80 and
		// 160 seconds before the error listener is called.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0F));
		ContactApplication.getRequestQueue().add(mRequest);
	}
	
	/**
	 * @Description 申请取消
	 * @param actionId 活动id
	 */
	private void CancelApplyRequest(final String actionId){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "CancelAction");
		params.put("actionId", actionId);
		params.put("memberPhone", ContactConfig.User.getMobile());
		Request<?> mRequest = new StringRequest(
				URLHandler.getRequest("http://203.0.113.10:9090/gzsns/","User",params),
				new Response.Listener<String>(){
			        @Override
			        public void onResponse(String response) {
			        	if(!TextUtils.isEmpty(response)){
			        		try {
			        			JSONObject json = new JSONObject(response);
			    				String resultCode = json.getString("resultCode");
			    				json.getString("resultMsg");
			    				if(resultCode.equals("00")){
			    					iv_action_detail.setImageResource(R.drawable.selector_apply_action);
			    					if(requestType == ConstantMap.CLUB_ACTION_REQUEST_CODE){
			    						Intent mIntent = new Intent(ConstantMap.CLUB_BROADCAST);
										mIntent.putExtra("actionId", actionId);
										mIntent.putExtra("resultType", requestType);
										LocalBroadcastManager.getInstance(ActionDetailActivity.this).sendBroadcast(mIntent);
			    					}else{
			    						Intent mIntent = new Intent(ConstantMap.ACTION_BROADCAST);
										mIntent.putExtra("actionId", actionId);
										mIntent.putExtra("resultType", requestType);
										LocalBroadcastManager.getInstance(ActionDetailActivity.this).sendBroadcast(mIntent);
			    					}
			    					isInAction = false;
									Toast.makeText(ActionDetailActivity.this, "申请取消活动成功", Toast.LENGTH_SHORT).show();
			    				}else{
			    					Toast.makeText(ActionDetailActivity.this, "申请取消活动失败，请稍后再试", Toast.LENGTH_SHORT).show();
			    				}
							} catch (Exception e) {
								e.printStackTrace();
							}
			        	}
			        }
				}, new Response.ErrorListener(){
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	// A failed cancel request shows this toast once Volley has used up its
			        	// retries.
			        	Toast.makeText(ActionDetailActivity.this, "出现错误，工程师正在修复，请您稍后再试...", Toast.LENGTH_SHORT).show();
			        }
				});
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0F));
		ContactApplication.getRequestQueue().add(mRequest);
	}
}
