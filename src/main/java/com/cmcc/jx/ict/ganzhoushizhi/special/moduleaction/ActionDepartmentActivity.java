/*
 * Menu screen for activities at department level, with a back button and three entries: publish,
 * my publications and my applications. Each entry opens its screen with "actionKind" set to
 * ACTION_KIND_DEPARTMENT (3), and the department entry of the shared layout is hidden. The menu
 * views are all looked up and labelled in initView, which onCreate calls after setting the layout.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;

public class ActionDepartmentActivity extends Activity implements OnClickListener{

	private Button btn_back;
	private TextView tv_title;
	private RelativeLayout rl_action_publish;
	private RelativeLayout rl_action_my_publish;
	private RelativeLayout rl_action_my_apply;
	private RelativeLayout rl_action_department;
	
	private TextView tv_action_publish;
	private TextView tv_action_my_publish;
	private TextView tv_action_my_apply;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, and initView has to run after it
		// so that findViewById can find the inflated views.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_action_department);
		initView();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rl_action_publish:
			// The three entries open different screens with the same extra, so those screens tell
			// department work apart from other work only by this value.
			startActivity(new Intent(ActionDepartmentActivity.this,ActionPublishActivity.class).putExtra("actionKind", ConstantMap.ACTION_KIND_DEPARTMENT));
			break;
		case R.id.rl_action_my_publish:
			startActivity(new Intent(ActionDepartmentActivity.this,ActionMyPublishActivity.class).putExtra("actionKind", ConstantMap.ACTION_KIND_DEPARTMENT));
			break;
		case R.id.rl_action_my_apply:
			startActivity(new Intent(ActionDepartmentActivity.this,ActionMyApplyActivity.class).putExtra("actionKind", ConstantMap.ACTION_KIND_DEPARTMENT));
			break;
		default:
			break;
		}
	}
	
	private void initView(){
		btn_back = (Button)findViewById(R.id.btn_back);
		tv_title = (TextView)findViewById(R.id.tv_title);
		
		rl_action_publish = (RelativeLayout)findViewById(R.id.rl_action_publish);
		rl_action_my_publish = (RelativeLayout)findViewById(R.id.rl_action_my_publish);
		rl_action_my_apply = (RelativeLayout)findViewById(R.id.rl_action_my_apply);
		rl_action_department = (RelativeLayout)findViewById(R.id.rl_action_department);
		
		tv_action_publish = (TextView)findViewById(R.id.tv_action_publish);
		tv_action_my_publish = (TextView)findViewById(R.id.tv_action_my_publish);
		tv_action_my_apply = (TextView)findViewById(R.id.tv_action_my_apply);
		
		btn_back.setText(R.string.back);
		btn_back.setOnClickListener(this);
		
		tv_title.setText(R.string.setting_action_department);
		
		rl_action_publish.setOnClickListener(this);
		rl_action_my_publish.setOnClickListener(this);
		rl_action_my_apply.setOnClickListener(this);
		
		// The department entry gets no click listener and is hidden, so onClick has no case for
		// it.
		rl_action_department.setVisibility(View.GONE);
		
		tv_action_publish.setText(R.string.setting_action_department_publish);
		tv_action_my_publish.setText(R.string.setting_action_department_my_publish);
		tv_action_my_apply.setText(R.string.setting_action_department_my_apply);
	}
}
