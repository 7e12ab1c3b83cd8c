/*
 * Tabbed page of the clubs module, built on the same layout as the activities page: a title, a
 * "more" button that opens ClubSearchActivity, and a ViewPager of two child fragments with a tab
 * indicator. initSubTab fills a map from tab position to SubTabBean, and the inner pager adapter
 * serves count, titles and fragments from it. The first tab lists clubs not joined and the second
 * lists clubs joined, and each page receives only its type code as an argument.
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
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.ClubSearchActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.fragments.ClubInFragment;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.fragments.ClubNoInFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;

public class ClubFragment extends Fragment implements OnClickListener{
	
	private TextView module_title;
	private LinearLayout layout_more;
	private ImageView iv_layout_more;
	private TabPageIndicator module_indicator;
	private ViewPager vp_subfragment;
	/**
	 * Keyed by tab position as a string, "0" and "1", matching the lookups in the adapter.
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
		
		module_title.setText(R.string.module_club);
		
		iv_layout_more.setImageResource(R.drawable.icon_club_search);
		
		layout_more.setOnClickListener(this);
		
		// Fills the map before the adapter is created, because getCount returns the map's size.
		initSubTab();
		mAdapter = new TabFragmentPagerAdapter(getChildFragmentManager());
		vp_subfragment.setAdapter(mAdapter);
		module_indicator.setViewPager(vp_subfragment);
		
		return rootView;
	}
	
	/**
	 * Tab order is the reverse of the resource array: position 0 is CLUB_NO_IN with clubNames[1],
	 * and position 1 is CLUB_IN with clubNames[0]. The array therefore needs at least two entries.
	 */
	private void initSubTab(){
		String [] clubNames = getResources().getStringArray(R.array.stringarrayofclub);
		SubTabBean otherSubTab = new SubTabBean();
		otherSubTab.subTabType = ConstantMap.CLUB_NO_IN;
		otherSubTab.subTabName = clubNames[1];
		otherSubTab.subTabFragment = new ClubNoInFragment();
		mSubTabBeans.put(String.valueOf(0), otherSubTab);
		
		// A new bean is needed here; reusing the first one would make both keys point at the same
		// object.
		otherSubTab = new SubTabBean();
		otherSubTab.subTabType = ConstantMap.CLUB_IN;
		otherSubTab.subTabName = clubNames[0];
		otherSubTab.subTabFragment = new ClubInFragment();
		mSubTabBeans.put(String.valueOf(1), otherSubTab);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_more:
			// Opens the search screen in a new task, using an Intent built with the application
			// context.
			getActivity().startActivity(new Intent(getActivity().getApplicationContext(),ClubSearchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
			// Only "type" is put in the arguments, unlike the activities tabs, which also pass
			// "kind"; position 0 gives type 7 and position 1 gives type 6.
			Fragment ft = mSubTabBeans.get(String.valueOf(position)).subTabFragment;
			Bundle mBundle = new Bundle();
			mBundle.putInt("type", mSubTabBeans.get(String.valueOf(position)).subTabType);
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
