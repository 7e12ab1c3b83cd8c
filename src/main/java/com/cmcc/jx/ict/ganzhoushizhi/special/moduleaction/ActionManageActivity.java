/*
 * Menu screen for the event module: each of the four rows opens its own screen, and the back
 * button closes this one. InitViews binds the views and registers this activity as their click
 * listener, and onClick dispatches by view id.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;

/**
 * Holds nothing beyond view references; all navigation goes through startActivity with a new
 * Intent per click.
 */
public class ActionManageActivity extends Activity implements View.OnClickListener {
	private Button btn_back;//返回按钮
	private TextView tv_title;//标题栏
	private RelativeLayout rl_action_publish;//发布活动
	private RelativeLayout rl_action_my_publish;//我发布的
	private RelativeLayout rl_action_my_apply;//我参加的
	private RelativeLayout rl_action_department;//部门活动
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_action_manage);
		// InitViews must run after setContentView, since findViewById searches the layout set
		// there.
		InitViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back just finishes this activity; the menu keeps no state to save.
			finish();
			break;
			
		case R.id.rl_action_publish:
			// The publish, my-published and my-applied screens all get ACTION_KIND_PERSON. The
			// department screen gets no extra.
			startActivity(
					new Intent(ActionManageActivity.this,ActionPublishActivity.class).putExtra("actionKind", ConstantMap.ACTION_KIND_PERSON));
			break;
		case R.id.rl_action_my_publish:
			startActivity(
					new Intent(ActionManageActivity.this,ActionMyPublishActivity.class).putExtra("actionKind", ConstantMap.ACTION_KIND_PERSON));
			break;
			
		case R.id.rl_action_my_apply:
			startActivity(
					new Intent(ActionManageActivity.this,ActionMyApplyActivity.class).putExtra("actionKind", ConstantMap.ACTION_KIND_PERSON));
			break;
			
		case R.id.rl_action_department:
			startActivity(new Intent(ActionManageActivity.this,ActionDepartmentActivity.class));
			break;

		default:
			break;
		}
	}
	
	/**初始化控件*/
	private void InitViews(){
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);//标题
		rl_action_publish = (RelativeLayout) findViewById(R.id.rl_action_publish);//发布活动
		rl_action_my_publish = (RelativeLayout) findViewById(R.id.rl_action_my_publish);//我发布的
		rl_action_my_apply = (RelativeLayout) findViewById(R.id.rl_action_my_apply);//我参加的
		rl_action_department = (RelativeLayout) findViewById(R.id.rl_action_department);//部门活动
		
		btn_back.setText(R.string.back);//返回
		btn_back.setOnClickListener(this);
		tv_title.setText(R.string.type_action_center);//活动中心
		rl_action_publish.setOnClickListener(this);
		rl_action_my_publish.setOnClickListener(this);
		rl_action_my_apply.setOnClickListener(this);
		// Every row uses the same listener, so onClick tells them apart only by id; a new row
		// needs both a setOnClickListener call here and a case there.
		rl_action_department.setOnClickListener(this);
	}
}
