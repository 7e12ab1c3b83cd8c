/*
 * Shows a titled list of choices received through intent extras and returns the tapped one to the
 * caller. The extras supply a title and two parallel lists of names and ids. These are paired into
 * maps that feed a SelectAdapter. A tap sends back the pair's id and name as "selectId" and
 * "selectName" with RESULT_OK.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.toolactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectActivity extends Activity implements View.OnClickListener{
	private String selectTitle = "";
	/**
	 * Parallel to typeIdList: the name at index i goes with the id at index i.
	 */
	private ArrayList<String> typeNameList;
	private ArrayList<String> typeIdList;
	private Button btn_back;
	private TextView tv_title;
	private ListView lv_select;
	
	/**
	 * Each map holds one choice under the keys "typename" and "typeid", which the click handler
	 * reads back.
	 */
	private ArrayList<HashMap<String, String>> selectItems = new ArrayList<HashMap<String,String>>();
	private SelectAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_select);
		selectTitle = getIntent().getStringExtra("selecttitle");
		typeNameList = getIntent().getStringArrayListExtra("typename");
		typeIdList = getIntent().getStringArrayListExtra("typeid");
		initView();
	}
	
	@Override
	public void onClick(View view) {
    	switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}
    private void initView(){
        btn_back = (Button) findViewById(R.id.btn_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
    	lv_select = (ListView) findViewById(R.id.lv_select);
        
    	btn_back.setText(R.string.back);
    	btn_back.setOnClickListener(this);
    	tv_title.setText(selectTitle);
    	// Emptied first, so running initView again rebuilds the choices instead of appending
    	// duplicates.
    	selectItems.clear();
		// The loop runs over the names, so both lists must be present and the id list must be at
		// least as long as the name list, or get and size throw.
		for (int i=0;i<typeNameList.size();i++) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("typename",typeNameList.get(i));
			hm.put("typeid", typeIdList.get(i));
			selectItems.add(hm);
		}
        mAdapter = new SelectAdapter(SelectActivity.this, selectItems);
        lv_select.setAdapter(mAdapter);
        lv_select.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Casts the item to a map, so the adapter's items must be the maps built above,
				// with the same order and keys.
				String selectTypeId = (String) ((HashMap<?, ?>) mAdapter.getItem(position)).get("typeid");
				String selectTypeName = (String) ((HashMap<?, ?>) mAdapter.getItem(position)).get("typename");
				Intent mIntent = new Intent();
				mIntent.putExtra("selectId", selectTypeId);
				mIntent.putExtra("selectName", selectTypeName);
				// The back button finishes without a result, so the caller sees RESULT_CANCELED.
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
    }
}
