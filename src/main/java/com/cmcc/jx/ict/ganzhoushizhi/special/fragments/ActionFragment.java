/*
 * Tabbed page of the activities module: a module title, a "more" button that opens
 * ActionManageActivity, and a ViewPager of five child fragments with a tab indicator. initSubTab
 * fills a map from tab position to SubTabBean, and the inner pager adapter reads that map for page
 * count, titles and fragments. Each page is an ActionStandardFragment that receives its action
 * type and the person kind as arguments.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.SubTabBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.ActionManageActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.fragments.ActionStandardFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;

public class ActionFragment extends Fragment implements OnClickListener{
	private TextView module_title;
	private LinearLayout layout_more;
	private ImageView iv_layout_more;
	private TabPageIndicator module_indicator;
	private ViewPager vp_subfragment;
	
	/**
	 * Keyed by tab position as a string ("0" to "4"); the adapter looks entries up with
	 * String.valueOf(position), so keys must stay contiguous from "0".
	 */
	private HashMap<String,SubTabBean> mSubTabBeans = new HashMap<String,SubTabBean>();
	private TabFragmentPagerAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.layout_module_fragment, container, false);
		
		module_title = (TextView) rootView.findViewById(R.id.module_title);
		layout_more = (LinearLayout) rootView.findViewById(R.id.layout_more);
		iv_layout_more = (ImageView) rootView.findViewById(R.id.iv_layout_more);
		module_indicator = (TabPageIndicator) rootView.findViewById(R.id.module_indicator);
		vp_subfragment = (ViewPager) rootView.findViewById(R.id.vp_subfragment);
		
		module_title.setText(R.string.module_action);
		iv_layout_more.setImageResource(R.drawable.icon_action_manage);
		
		layout_more.setOnClickListener(this);
		
		// Must run before the adapter is created and attached, because getCount returns the size
		// of the map this fills.
		initSubTab();
		mAdapter = new TabFragmentPagerAdapter(getChildFragmentManager());
		vp_subfragment.setAdapter(mAdapter);
		module_indicator.setViewPager(vp_subfragment);
		
		return rootView;
	}
	
	/**
	 * Pairs the string array entry at index i with the type at the same index, so the resource
	 * array needs at least five entries or this throws ArrayIndexOutOfBoundsException. Each new
	 * view overwrites keys "0" to "4", so the size stays five but the stored fragments are
	 * replaced.
	 */
	private void initSubTab(){
		String [] actionNames = getResources().getStringArray(R.array.stringarrayofaction);
		int [] actionTypes = {ConstantMap.ACTION_TYPE_LATEST,ConstantMap.ACTION_TYPE_LITERATURE,ConstantMap.ACTION_TYPE_SPORT,
				ConstantMap.ACTION_TYPE_WELFARE,ConstantMap.ACTION_TYPE_SOCIAL};
		for (int i = 0; i < actionTypes.length; i++) {
			SubTabBean mSubTab = new SubTabBean();
			mSubTab.subTabType = actionTypes[i];
			mSubTab.subTabName = actionNames[i];
			mSubTab.subTabKind = ConstantMap.ACTION_KIND_PERSON;
			mSubTab.subTabFragment = new ActionStandardFragment();
			mSubTabBeans.put(String.valueOf(i), mSubTab);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_more:
			// The Intent is built with the application context and carries FLAG_ACTIVITY_NEW_TASK,
			// so the management screen starts in a new task.
			getActivity().startActivity(new Intent(getActivity().getApplicationContext(),ActionManageActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;

		default:
			break;
		}
	}
	
	private class TabFragmentPagerAdapter extends FragmentPagerAdapter{
		public TabFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Hands out the fragment stored in the bean rather than a new one, after attaching its
			// arguments; for example position 2 reads key "2" and sets type 3 (sport) and kind 1
			// (person).
			Fragment ft = mSubTabBeans.get(String.valueOf(position)).subTabFragment;
			Bundle mBundle = new Bundle();
			mBundle.putInt("type", mSubTabBeans.get(String.valueOf(position)).subTabType);
			mBundle.putInt("kind", mSubTabBeans.get(String.valueOf(position)).subTabKind);
			ft.setArguments(mBundle);
			return ft;
		}

		@Override
		public int getCount() {
			return mSubTabBeans.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mSubTabBeans.get(String.valueOf(position)).subTabName;
		}
	}
}
