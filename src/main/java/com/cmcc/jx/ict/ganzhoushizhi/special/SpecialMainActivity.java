/*
 * Runs the main screen: a ViewPager holds six prebuilt fragments, and a bottom bar of tab buttons
 * moves the pager, while onPageSelected swaps the tab icons through switchTo and setTabBackground.
 * mPreTabID is the shared record of the current tab; it is saved across recreation and read by the
 * back-key handling. The mailbox tab is also reached by a local broadcast and by the selection
 * bar, which onAction and onCancel show in place of the tab bar. onCreate must run findViews and
 * initFragments before the adapter is set, since the pager, the receiver and the click handlers
 * all use the fields they fill.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactFragment;
import com.cmcc.jx.ict.ganzhoushizhi.desktop.OnActionListener;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMFragment;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.MailBoxFragment;
import com.cmcc.jx.ict.ganzhoushizhi.more.MoreFragment;
import com.cmcc.jx.ict.ganzhoushizhi.special.fragments.ActionFragment;
import com.cmcc.jx.ict.ganzhoushizhi.special.fragments.ClubFragment;
import com.cmcc.jx.ict.ganzhoushizhi.update.ClientUpdate;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts six tab fragments in a ViewPager with a bottom tab bar. Back must be pressed twice within
 * 2 seconds to leave.
 */
public class SpecialMainActivity extends FragmentActivity implements
		View.OnClickListener, OnActionListener {

	private ViewPager mViewPager;
	private ArrayList<Fragment> mFragments;
	/**
	 * Index of the tab now shown: switchTo keeps it in step with the pager, onSaveInstanceState
	 * stores it under "tabID", and onKeyDown reads it to route back presses.
	 */
	private int mPreTabID = 0;
	private static final int TAB_COUNT = 6;
	/**
	 * These indices must match the order in initFragments and in the three arrays below, since all
	 * of them are indexed by the same pager position.
	 */
	private static final int TAB_ACTION = 0;
	private static final int TAB_IM = 1;
	private static final int TAB_CONTACT = 2;
	private static final int TAB_CLUB = 3;
	private static final int TAB_MORE = 4;
	private static final int TAB_MAIL = 5;
	private final int[] mTabUnselectRes = new int[] {
			R.drawable.icon_tab_action_normal,
			R.drawable.icon_tab_im_normal,
			R.drawable.icon_tab_contact_normal,
			R.drawable.icon_tab_club_normal,
			R.drawable.icon_tab_more_normal,
			R.drawable.icon_tab_mail_normal };
	private final int[] mTabSelectRes = new int[] {
			R.drawable.icon_tab_action_pressed,
			R.drawable.icon_tab_im_pressed,
			R.drawable.icon_tab_contact_pressed,
			R.drawable.icon_tab_club_pressed,
			R.drawable.icon_tab_more_pressed,
			R.drawable.icon_tab_mail_pressed };
	/**
	 * Ids of the six tab icon views, in tab order; setTabBackground finds the view at the same
	 * index it uses for the two drawable arrays.
	 */
	private final int[] mTabImageRes = new int[] { R.id.iv_action,
			R.id.iv_im, R.id.iv_contact, R.id.iv_club, R.id.iv_more, R.id.iv_mailbox };

	/**
	 * Kept as fields so the receiver, onClick and onKeyDown can call the mailbox and contact
	 * fragments directly.
	 */
	private ActionFragment action;
	private IMFragment im;
	private ContactFragment contact;
	private ClubFragment club;
	private MoreFragment more;
	private MailBoxFragment mail;
	private ImageView mSelectImageView;
	private TextView mSelectTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android throws if a window feature is requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		findViews();
		initFragments();
		mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
		// A limit of 5 keeps all six pages alive on either side of the current one, so switching
		// tabs never rebuilds a fragment.
		mViewPager.setOffscreenPageLimit(5);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switchTo(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// After recreation the saved tab reopens; on a fresh start mPreTabID stays 0, the action
		// tab.
		if (savedInstanceState != null) {
			mPreTabID = savedInstanceState.getInt("tabID");
		}
		mViewPager.setCurrentItem(mPreTabID);

		setTabBackground(0, false);
		// Icons are set from the pager's real current item, not left to onPageSelected. Example: a
		// restored tabID of 3 makes setCurrentItem(3), but switchTo(3) finds mPreTabID already 3
		// and does nothing, so this loop highlights tab 3 and dims the rest.
		for (int i = 0; i < mFragments.size(); ++i) {
			setTabBackground(i, mViewPager.getCurrentItem() == i);
		}

		new ClientUpdate(this, true).update();
		
		// Registers this device with XGPush, using the logged-in user's mobile number as the
		// account.
		XGPushManager.registerPush(getApplicationContext(),ContactConfig.User.getMobile());
		// A local broadcast stays inside this app's process; the receiver is unregistered in
		// onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMailLoginReceiver,
				new IntentFilter("mail account login"));
	}

	/** A contact card's email button: the mailbox writes to that address once logged in. */
	private final BroadcastReceiver mMailLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hands the intent extras to the mailbox, then shows the mail tab; onPageSelected then
			// updates the icons.
			mail.setData(intent.getExtras());
			mViewPager.setCurrentItem(TAB_MAIL);
		}
	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Read back in onCreate under the same key.
		savedInstanceState.putInt("tabID", mPreTabID);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void findViews() {
		findViewById(R.id.layout_action).setOnClickListener(this);
		findViewById(R.id.layout_im).setOnClickListener(this);
		findViewById(R.id.layout_contact).setOnClickListener(this);
		findViewById(R.id.layout_club).setOnClickListener(this);
		findViewById(R.id.layout_more).setOnClickListener(this);
		findViewById(R.id.layout_mailbox).setOnClickListener(this);
		// The delete and select-all buttons belong to the selection bar that onAction shows.
		findViewById(R.id.layout_del).setOnClickListener(this);
		findViewById(R.id.layout_select).setOnClickListener(this);
		mSelectImageView = (ImageView) findViewById(R.id.iv_select);
		mSelectTextView = (TextView) findViewById(R.id.tv_select);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
	}

	private void initFragments() {
		mFragments = new ArrayList<Fragment>();
		action = new ActionFragment();
		im = new IMFragment();
		contact = new ContactFragment();
		club = new ClubFragment();
		more = new MoreFragment();
		mail = new MailBoxFragment();
		mFragments.add(action);
		mFragments.add(im);
		mFragments.add(contact);
		mFragments.add(club);
		mFragments.add(more);
		mFragments.add(mail);
	}

	private void switchTo(int index) {
		// Reselecting the same tab changes nothing. Otherwise it highlights the new icon, dims the
		// old one and records the new index. Example: going from tab 1 to tab 5 makes icon 5
		// pressed and icon 1 normal, and mPreTabID becomes 5.
		if (mPreTabID != index) {
			setTabBackground(index, true);
			setTabBackground(mPreTabID, false);
			mPreTabID = index;
		}
	}

	/**
	 * index must lie in 0..5, or the array lookups throw.
	 */
	private void setTabBackground(int index, boolean isSelected) {
		((ImageView) findViewById(mTabImageRes[index]))
				.setImageResource(isSelected ? mTabSelectRes[index]
						: mTabUnselectRes[index]);
	}

	/**
	 * Tab taps only move the pager; onPageSelected then updates the icons. The selection bar's
	 * select-all and delete act on the mailbox, its only user.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_action:
			mViewPager.setCurrentItem(TAB_ACTION);
			break;
		case R.id.layout_im:
			mViewPager.setCurrentItem(TAB_IM);
			break;
		case R.id.layout_contact:
			mViewPager.setCurrentItem(TAB_CONTACT);
			break;
		case R.id.layout_club:
			mViewPager.setCurrentItem(TAB_CLUB);
			break;
		case R.id.layout_more:
			mViewPager.setCurrentItem(TAB_MORE);
			break;
		case R.id.layout_mailbox:
			mViewPager.setCurrentItem(TAB_MAIL);
			break;
		case R.id.layout_select:
			// Toggles the shared flag, passes it to the mailbox and swaps the checkbox image to
			// match; onCancel resets it.
			isAllSelected = !isAllSelected;
			mail.setAllMailSelectStatus(isAllSelected);
			mSelectImageView.setImageResource(isAllSelected ? R.drawable.bg_cks_pressed : R.drawable.bg_cks_normal);
			break;
		case R.id.layout_del:
			mail.delete();
			break;
		default:
			break;
		}
	}

	@Override
	public void onAction() {
		// Selection mode: the selection bar replaces the bottom tab bar until onCancel.
		findViewById(R.id.layout_select_action).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_bottom).setVisibility(View.GONE);
	}

	@Override
	public void onCancel() {
		findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_select_action).setVisibility(View.GONE);
		// Reset so that the next selection session starts with select-all off and the box
		// unchecked.
		isAllSelected = false;
		mSelectImageView.setImageResource(R.drawable.bg_cks_normal);
	}

	/**
	 * Serves the prebuilt fragments from mFragments by position, so there are six pages and their
	 * positions match the TAB_ constants.
	 */
	private class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver no longer holds this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMailLoginReceiver);
		super.onDestroy();
	}

	/**
	 * Back never reaches the superclass here, so leaving goes through exitBy2Click. On the contact
	 * tab, back first goes to the contact fragment, on the mail tab to the mailbox (leaving its
	 * selection), and the exit path runs only when that call returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Short-circuit order: on any other tab neither fragment method is called and back
			// goes straight to exitBy2Click. On the contact tab the mail test is already true, so
			// the exit depends on the contact fragment alone.
			if ((mPreTabID != TAB_CONTACT || contact.removeDepartmentByBackEvent())
					&& (mPreTabID != TAB_MAIL || mail.backByBackEvent())) {
				exitBy2Click();
			}
		}
		return false;
	}

	private boolean isExit = false;

	/**
	 * Example: back at 0 s sets isExit and shows the prompt; back at 1.5 s finds it true and
	 * finishes. A press at 3 s finds it cleared by the timer and starts over.
	 */
	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序！",
					Toast.LENGTH_LONG).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					this.cancel();
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			finish();
		}
	}

	/**
	 * Current select-all state: true after an odd number of select taps since the last onCancel.
	 */
	private boolean isAllSelected = false;
}
