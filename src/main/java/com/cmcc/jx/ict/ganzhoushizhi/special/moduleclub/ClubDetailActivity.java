/*
 * Shows one club's details, taken from the extras of the launching intent, and for members a
 * paged, pull-to-refresh list of the club's actions fetched over HTTP with Volley. onCreate must
 * run InitVariable before InitView and the first LoadClubActionInfo, because both read the
 * thisClub record that InitVariable builds. Each loaded page is parsed into ActionBeans and
 * appended to mClubActions, the list the adapter shows. Pull-to-refresh, load-more and a local
 * broadcast reset or advance pageIndex and then call the same loader. The join/leave button sends
 * an apply or delete request. On result code "00" it tells other screens through a local broadcast
 * carrying the club id.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ActionBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ClubBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.MemberBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.ActionDetailActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.ActionPublishActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.adapters.NormalActionAdapter;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @describetion 这是俱乐部详情之类
 * 此页面分为两种类型：
 * 1）未关注俱乐部的俱乐部详情，
 *  此时，用户可以申请加入俱乐部
 * 2）已关注俱乐部的俱乐部详情，
 *  此时，用户可以查阅俱乐部的活动，
 *  也可以退出俱乐部
 * （此种情况，显示内容区域）
 */
public class ClubDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * ll_show_state and ll_hide_state are always switched as a pair so that only one header is
	 * visible; the two shrink icons swap them.
	 */
	private LinearLayout  ll_show_state;// 普通状态
	private ImageView iv_shrink_show; // 收缩按钮
	private TextView tv_club_name_show;  // 俱乐部名称
	
	private LinearLayout ll_hide_state; // 收缩状态
	private ImageView iv_shrink_hide; // 收缩按钮
	private TextView tv_club_name_hide;     // 俱乐部名称
	
	private RelativeLayout rl_club_member; // 俱乐部成员
	private ImageView iv_club_icon;      // 俱乐部图标
	private TextView  tv_club_owner;     // 俱乐部创建者
	private TextView  tv_club_intro;     // 俱乐部介绍
	
	/**
	 * Its background is the exit selector when thisClub.isInClub is true and the enter selector
	 * otherwise, and a click sends the matching request.
	 */
	private LinearLayout ll_club_apply;    // 申请加入/退出俱乐部
	private XListView xlv_refresh;
	/**
	 * Created on the first non-empty page and null until then, so the list callbacks check it
	 * before use.
	 */
	private NormalActionAdapter mAdapter;
	
	private Button btn_back;
	private TextView tv_title;
	
	private Intent mIntent;
	
	private MemberBean mMember;
	/**
	 * Static, so every instance of this activity shares it; each onCreate replaces it in
	 * InitVariable.
	 */
	private static ClubBean thisClub;  //当前俱乐部
	private ArrayList<MemberBean> mMembers= new ArrayList<MemberBean>();
	/**
	 * The adapter is built over this same list, so adding rows here changes what it shows; pages
	 * are appended, and a refresh clears it before reloading page 1.
	 */
	private ArrayList<ActionBean> mClubActions = new ArrayList<ActionBean>();
	
	/**
	 * 1-based page number sent to the server; onLoadMore increments it before requesting, while
	 * refresh and the broadcast reset it to 1.
	 */
	private int pageIndex = 1; // 当前页数
	private int pageSize = 30;  // 每页显示行数
	
	private LinearLayout layout_more;
	/**
	 * Registered in NotificationCenter and unregistered in onDestroy using this same instance.
	 */
	private BroadcastReceiver mItemViewListClickReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_club_detail);
		// Order matters: InitView and the first load both read thisClub, which InitVariable fills
		// from the intent.
		InitVariable(); 
		InitView();	
		// The first page is requested whether or not the user is a member; InitView makes the list
		// visible only when isInClub is true, and a successful join also makes it visible.
		LoadClubActionInfo(thisClub.clubId,pageIndex);
		//注册通知
		NotificationCenter();
	}

	@Override
	protected void onDestroy() {
		// Stops the receiver from reloading data into a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mItemViewListClickReceiver);
		super.onDestroy();
	}
	/**
	 * @describetion 初始化界面元素
	 */
	private void InitView()
	{
		layout_more = (LinearLayout) findViewById(R.id.layout_more);
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
        
  		ll_show_state = (LinearLayout) findViewById(R.id.ll_show_state);
  		tv_club_name_show = (TextView) findViewById(R.id.tv_club_name_show);
  		iv_shrink_show = (ImageView) findViewById(R.id.iv_shrink_show);
  		
  		ll_hide_state = (LinearLayout) findViewById(R.id.ll_hide_state);
  		tv_club_name_hide = (TextView) findViewById(R.id.tv_club_name_hide);
  		iv_shrink_hide = (ImageView) findViewById(R.id.iv_shrink_hide); 		
  		
        iv_club_icon = (ImageView) findViewById(R.id.iv_club_icon);
        tv_club_owner = (TextView) findViewById(R.id.tv_club_owner);
        rl_club_member = (RelativeLayout) findViewById(R.id.rl_club_member);
		tv_club_intro = (TextView) findViewById(R.id.tv_club_intro);
		
		ll_club_apply = (LinearLayout) findViewById(R.id.ll_club_apply);
		xlv_refresh = (XListView) findViewById(R.id.xlv_refresh);

		btn_back.setText(R.string.back);
        btn_back.setOnClickListener(this);
        
        tv_club_name_hide.setText(thisClub.clubName);
        iv_shrink_show.setOnClickListener(this);
        
        tv_club_name_show.setText(thisClub.clubName);
        iv_shrink_hide.setOnClickListener(this);
        
        // A non-empty icon URL is loaded by Picasso, with the launcher icon as placeholder and
        // error image; an empty one just gets the launcher icon as background.
        if(!thisClub.clubServerIcon.equals(""))
        {
        	Picasso.with(ClubDetailActivity.this).load(thisClub.clubServerIcon)
        	.placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher)
        	.into(iv_club_icon);
        }
        else iv_club_icon.setBackgroundResource(R.drawable.ic_launcher);
        tv_club_owner.setText(thisClub.clubOwner);
        tv_club_intro.setText(thisClub.clubIntro);

        rl_club_member.setOnClickListener(this);
        
		// Members get the exit button, the expanded header, the list and the publish entry
		// (layout_more); others get the enter button, the collapsed header and no publish entry.
		if(thisClub.isInClub)
		{
			ll_club_apply.setBackgroundResource(R.drawable.selector_exit_club);
			xlv_refresh.setVisibility(View.VISIBLE);
			
	  		ll_hide_state.setVisibility(View.GONE);  
	  		ll_show_state.setVisibility(View.VISIBLE);
			layout_more.setVisibility(View.VISIBLE);
		}
		else 
		{
			layout_more.setVisibility(View.GONE);
			
			ll_club_apply.setBackgroundResource(R.drawable.selector_enter_club);
			
			ll_hide_state.setVisibility(View.VISIBLE);
	  		ll_show_state.setVisibility(View.GONE);
		}
		
		layout_more.setOnClickListener(this);
		ll_club_apply.setOnClickListener(this);
		//设置XListView相关
        xlv_refresh.setPullLoadEnable(true);   // 允许加载更多数据
        // Refresh drops every loaded action and asks for page 1 again, while load-more asks for
        // the next page, whose rows are appended to the ones already shown.
        xlv_refresh.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				pageIndex = 1;
				mClubActions.clear();
				// Notifying here empties the visible list at once, before the network reply
				// arrives.
				if (mAdapter != null) mAdapter.notifyDataSetChanged();
				LoadClubActionInfo(thisClub.clubId,pageIndex);
				
			}

			@Override
			public void onLoadMore() {
				pageIndex ++ ;
				LoadClubActionInfo(thisClub.clubId,pageIndex);
			}
		});	
        //设置列表项点击事件
        xlv_refresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// This local Intent shadows the mIntent field.
				Intent mIntent = new Intent();
				
				// 列表首行为下拉头，位置需减一
				ActionBean thisAction = (ActionBean)mAdapter.getItem(position - 1); 
				
				// These extras hand the tapped action to ActionDetailActivity, and requestType
				// marks that it was opened from a club.
				mIntent.putExtra("actionId", thisAction.actionId);
				mIntent.putExtra("actionName", thisAction.actionName);
				mIntent.putExtra("actionUrl", thisAction.actionUrl);
				mIntent.putExtra("actionState", thisAction.actionState);
				mIntent.putExtra("isInAction", thisAction.isInAction);
				mIntent.putExtra("requestType", ConstantMap.CLUB_ACTION_REQUEST_CODE);
				mIntent.setClass(ClubDetailActivity.this, ActionDetailActivity.class);
				startActivity(mIntent);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.btn_back:
			
			finish();
			break;
		case R.id.iv_shrink_show:
			
			// Collapse: shows the compact header.
			ll_hide_state.setVisibility(View.VISIBLE);
			ll_show_state.setVisibility(View.GONE);
			break;
			
		case R.id.iv_shrink_hide:
			
			// Expand: shows the full header.
			ll_hide_state.setVisibility(View.GONE);
			ll_show_state.setVisibility(View.VISIBLE);
			break;
			
		case R.id.rl_club_member:
			 	
				// Reuses the mIntent field to open the member list for this club id.
				mIntent = new Intent();
				mIntent.putExtra("clubId",thisClub.clubId);
				mIntent.setClass(ClubDetailActivity.this, ClubMemberActivity.class);
				startActivity(mIntent);
			 
			break;
			
		case R.id.ll_club_apply:
			
			// isInClub decides which request is sent; a successful join sets it to true, and a
			// successful leave closes the screen.
			if(thisClub.isInClub)
			{// 申请退出俱乐部
				
				DeleteClubApply(thisClub.clubId);
			}
			else
			{// 申请加入俱乐部
				
				UploadClubApply(thisClub.clubId);
			}
			break;
		case R.id.layout_more:
			// Opens the publisher in club mode, tied to this club's id.
			startActivity(new Intent(ClubDetailActivity.this, ActionPublishActivity.class)
			.putExtra("actionKind", ConstantMap.ACTION_KIND_CLUB).putExtra("clubId", thisClub.clubId));
			break;
		default:
			
			break;
		}
	}
	/**
	 * @describetion 初始化本地变量
	 */
	private void InitVariable()
	{
		thisClub = new ClubBean();
		thisClub.clubId = getIntent().getStringExtra("clubId");
		thisClub.clubName = getIntent().getStringExtra("clubName");
		thisClub.clubIntro = getIntent().getStringExtra("clubIntro");
		thisClub.clubServerIcon = getIntent().getStringExtra("clubServerIcon");
		// Defaults to -1 when the extra is absent; isInClub defaults to false, so an intent
		// without it shows the non-member view.
		thisClub.clubMemberNum = getIntent().getIntExtra("clubMemberNum", -1);
		thisClub.clubOwner = getIntent().getStringExtra("clubOwner");
		thisClub.isInClub = getIntent().getBooleanExtra("isInClub", false);

	}
	/**
	 * 
	 * @describetion 加载俱乐部资讯信息
	 */
	private void LoadClubActionInfo(String clubId,int pageIndex)
	{ 
		// Relative path, passed together with the base address and params to
		// URLHandler.getRequest, whose result is the request URL.
		String url = "User";
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method","GetActionList" );
		// The filters type, comperePhone and departmentId are sent empty; kind selects club
		// actions, and memberPhone identifies the current user.
		params.put("type","");
		params.put("kind",String.valueOf(ConstantMap.ACTION_KIND_CLUB));
		params.put("clubId",clubId);
		params.put("memberPhone", ContactConfig.User.getMobile());
		params.put("comperePhone","");
		params.put("departmentId","");
		params.put("pageIndex",String.valueOf(pageIndex));
		params.put("pageSize",String.valueOf(pageSize) );
		
		// The parameter pageIndex shadows the field, so inside these callbacks it is the page this
		// request asked for, even if the field has changed since.
		StringRequest mRequest = new StringRequest(URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", url, params), 
				new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
        				ActionBean oneAction ;
                    	
                        // Only a non-empty body is parsed; on this path the finally block stops
                        // the refresh and load-more indicators.
                        if (!TextUtils.isEmpty(response)) 
                        {
                        	try 
                            {
        						JSONObject json = new JSONObject(response);
        						String resultMsg = json.getString("resultMsg");
        						String resultCode = json.getString("resultCode");
        						// A missing actionList key throws JSONException, which the catch
        						// below turns into an error toast.
        						JSONArray actionArray = json.getJSONArray("actionList");

        						// Every field is read with getString/getInt, so one missing key
        						// aborts the rest of the page; rows parsed before it stay in
        						// mClubActions.
        						for(int i = 0 ; i< actionArray.length() ; i ++)
        						{
        							JSONObject anAction = actionArray.getJSONObject(i);
        							oneAction = new ActionBean();
        							oneAction.actionId = anAction.getString("actionId");
        							oneAction.actionName = anAction.getString("actionName");
        							oneAction.actionIcon= anAction.getString("actionIcon");
        							oneAction.actionType = anAction.getString("actionType");
        							oneAction.actionKind = anAction.getString("actionKind");
        							oneAction.actionState = anAction.getString("actionState");
        							oneAction.actionUrl = anAction.getString("actionUrl");

        							oneAction.actionComperePhone = anAction.getString("actionComperePhone");
        							oneAction.actionCompereName = anAction.getString("actionCompereName");
        							
        							oneAction.actionStartTime = anAction.getString("actionStartTime");
        							oneAction.actionEndTime = anAction.getString("actionEndTime");
        							
        							oneAction.actionIcon = anAction.getString("actionIcon");
        							oneAction.clubId = anAction.getString("clubId");
        							oneAction.departmentId = anAction.getString("departmentId");

        							oneAction.actionUrl = anAction.getString("actionUrl");
        						
        							// The server sends isInAction as an integer, where 1 means the
        							// user has joined.
        							oneAction.isInAction = (anAction.getInt("isInAction") == 1);
        							
        							mClubActions.add(oneAction);
        						}
        						// The check is on the accumulated list, not on this page. If page
        						// 1 brought 30 rows and page 2 brings 0, the list still has 30
        						// rows, so no "no new content" toast appears. The first non-empty
        						// result creates the adapter; later results go to refreshData.
        						if(mClubActions != null && mClubActions.size() != 0)
    						    {
    						    	if(mAdapter == null )
    						    	{
    						    		mAdapter = new NormalActionAdapter(ClubDetailActivity.this, mClubActions);
    						    		xlv_refresh.setAdapter(mAdapter);
    						    	}
    						    	else mAdapter.refreshData(mClubActions);
    						    }else 
    						    	Toast.makeText(ClubDetailActivity.this, 
    						    			"暂无新内容",Toast.LENGTH_LONG).show(); 
                            } 
                            catch (Exception e) 
                            {
    							e.printStackTrace();
    							Toast.makeText(ClubDetailActivity.this, 
    					    			"出现错误，工程师正在修复，请您稍后再试...",Toast.LENGTH_SHORT).show(); 								
    						}finally
    						{
    							// Runs after both success and failure, so neither indicator keeps
    							// spinning.
    							xlv_refresh.stopRefresh();
    							xlv_refresh.stopLoadMore();
    						}
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) 
                    {
                    		 // The failed page is asked for again on the next load.
                    		 ClubDetailActivity.this.pageIndex = pageIndex - 1;
                    		 // Both indicators are stopped because the failed request may have
                    		 // come from either a refresh or a load-more.
                    		 xlv_refresh.stopRefresh();
                    		 xlv_refresh.stopLoadMore();
                    		 Toast.makeText(ClubDetailActivity.this, 
   					    			"出现错误，工程师正在修复，请您稍后再试...",Toast.LENGTH_SHORT).show(); 
                    }
                });
        // 20000 ms initial timeout and up to 3 retries; Volley adds timeout × multiplier after
        // each retry, so with 1.0 the attempts wait 20, 40, 80 and 160 seconds.
        mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        // Uses the application-wide queue; Volley delivers the listener callbacks on the main
        // thread, so they can touch views directly.
        ContactApplication.getRequestQueue().add(mRequest);
	}
	
	/**
	 * @describetion 上传申请加入俱乐部
	 *
	 */
	private void  UploadClubApply(String clubId)
	{
		String url = "User";
		
		HashMap<String, String> params = new HashMap<String, String>();
		// Asks the server to add the current user, identified by phone number, to this club.
		params.put("method","UploadClubApply" );
		params.put("clubId",clubId);
		params.put("memberPhone",ContactConfig.User.getMobile());
		
		StringRequest mRequest = new StringRequest(URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", url, params), 
				new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!TextUtils.isEmpty(response)) 
                        {
                        	 try 
                             {
                            	 JSONObject jsonData = new JSONObject(response);
                            	 // "00" is the only success code; any other code shows the failure
                            	 // toast, and the button keeps its enter look.
                            	 if(jsonData.getString("resultCode").equals("00"))
                            	 {
                            		 ll_club_apply.setBackgroundResource(R.drawable.selector_exit_club);
                            		 
                            		 // Lets other screens registered for ACTION_BROADCAST update
                            		 // this club's state; this screen's own receiver filters on
                            		 // CLUB_BROADCAST.
                            		 Intent intent = new Intent(ConstantMap.ACTION_BROADCAST);
                            		 intent.putExtra("clubId", thisClub.clubId);
                            		 intent.putExtra("resultType", ConstantMap.CLUB_NO_IN_REQUEST_CODE);
                            		 LocalBroadcastManager.getInstance(ClubDetailActivity.this).sendBroadcast(intent);
                            		 
                            		 xlv_refresh.setVisibility(View.VISIBLE);
                            		 
                            		 // Set after the UI update, so the next button click sends
                            		 // DeleteClubApply.
                            		 thisClub.isInClub = true;
                            	 }
                            	 else
                            	 {
                            		 Toast.makeText(ClubDetailActivity.this, 
  						    			"申请参加俱乐部失败，请稍后再试",Toast.LENGTH_SHORT).show(); 
                            	 }
                             } catch (Exception e) {
 								e.printStackTrace();
 								Toast.makeText(ClubDetailActivity.this, 
 						    			"出现错误，工程师正在修复，请您稍后再试...",Toast.LENGTH_SHORT).show(); 
							}
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) 
                    {
                    		 // A network failure leaves the button and isInClub unchanged.
                    		 Toast.makeText(ClubDetailActivity.this, 
   					    			"出现错误，工程师正在修复，请您稍后再试...",Toast.LENGTH_SHORT).show(); 
                    }
                });
        mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        ContactApplication.getRequestQueue().add(mRequest);
	}
	/**
	 * @describetion 删除申请加入俱乐部
	 */
	private void  DeleteClubApply(String clubId)
	{
		String url = "User";
		
		HashMap<String, String> params = new HashMap<String, String>();
		// Asks the server to remove the current user from this club.
		params.put("method","DeleteClubApply" );
		params.put("clubId",clubId);
		params.put("memberPhone",ContactConfig.User.getMobile());
		
		StringRequest mRequest = new StringRequest(URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", url, params), 
				new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (!TextUtils.isEmpty(response)) 
                        {
                        	 try 
                             {
                            	 JSONObject jsonData = new JSONObject(response);
                            	 // Same success rule as joining: only "00" counts.
                            	 if(jsonData.getString("resultCode").equals("00"))
                            	 {
                            		 ll_club_apply.setBackgroundResource(R.drawable.selector_enter_club);
                            		 
                            		 Intent intent = new Intent(ConstantMap.ACTION_BROADCAST);
                            		 intent.putExtra("clubId", thisClub.clubId);
                            		 // Uses CLUB_IN_REQUEST_CODE for leaving, the mirror of the
                            		 // join broadcast's CLUB_NO_IN_REQUEST_CODE.
                            		 intent.putExtra("resultType", ConstantMap.CLUB_IN_REQUEST_CODE);
                            		 LocalBroadcastManager.getInstance(ClubDetailActivity.this).sendBroadcast(intent);
                            		 
                            		 // After leaving, the screen closes instead of switching to
                            		 // the non-member layout.
                            		 finish();
                            	 }
                            	 else
                            	 {
                            		 Toast.makeText(ClubDetailActivity.this, 
  						    			"申请退出俱乐部失败，请稍后再试",Toast.LENGTH_SHORT).show(); 
                            	 }
                             } catch (Exception e) {
 								e.printStackTrace();
 								Toast.makeText(ClubDetailActivity.this, 
 						    			"出现错误，工程师正在修复，请您稍后再试...",Toast.LENGTH_SHORT).show(); 
							}
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError arg0) 
                    {
                    		 // On network failure the user stays in the club and the screen stays
                    		 // open.
                    		 Toast.makeText(ClubDetailActivity.this, 
   					    			"出现错误，工程师正在修复，请您稍后再试...",Toast.LENGTH_SHORT).show(); 
                    }
                });
        mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        ContactApplication.getRequestQueue().add(mRequest);
	}
	 /**
     *  注册本地广播，收到新活动通知时刷新列表
     */
	private void NotificationCenter()
   	{
   		// Called from onCreate after the first page has been requested, so that first load never
   		// comes from a broadcast.
   		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

   		IntentFilter intentFilter = new IntentFilter();
   		intentFilter.addAction(ConstantMap.CLUB_BROADCAST);

   		mItemViewListClickReceiver = new BroadcastReceiver() {

   			@Override
   			public void onReceive(Context context, Intent intent) {

   				// Only CLUB_ACTION_REQUEST_CODE triggers a reload; a broadcast without resultType
   				// reads as 0 and is ignored.
   				if(intent.getIntExtra("resultType", 0) == ConstantMap.CLUB_ACTION_REQUEST_CODE)
   				{
   					mClubActions.clear();
   					String actionId = intent.getStringExtra("actionId");
   					UpdateAdapterView(actionId);
   				}

   			}
   		};
   		broadcastManager.registerReceiver(mItemViewListClickReceiver, intentFilter);
   	}
    /**
     * 更新适配器的内容
     */
    private void UpdateAdapterView(String actionId)
    {
    	// Same reset as pull-to-refresh: back to page 1, empty the shared list and its view, then
    	// request again.
    	pageIndex = 1;
    	mClubActions.clear();
    	if (mAdapter != null) mAdapter.notifyDataSetChanged();
    	LoadClubActionInfo(thisClub.clubId,pageIndex);
    }
}
