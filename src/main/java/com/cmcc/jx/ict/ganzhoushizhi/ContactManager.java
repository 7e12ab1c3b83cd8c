/*
 * Process-wide registry of open activities in the order they were added, behind a lazily created
 * singleton. add, remove and the snapshot in goTo are synchronized on the instance, so activity
 * callbacks and goTo may run on different threads. goTo starts the target from the newest entry
 * and then finishes the rest.
 */
package com.cmcc.jx.ict.ganzhoushizhi;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's open screens (every BaseActivity adds itself on create and removes itself on
 * destroy) so the app can jump back to one screen.
 */
public class ContactManager {

	private static ContactManager instance;

	private final LinkedList<Activity> activities = new LinkedList<Activity>();

	public static synchronized ContactManager getInstance() {
		if (instance == null) {
			instance = new ContactManager();
		}
		return instance;
	}

	public synchronized void add(Activity activity) {
		// Removing first keeps each activity in the list once and moves a re-added one to the end,
		// so the last element is always the newest.
		activities.remove(activity);
		activities.add(activity);
	}

	public synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Returns to the given screen: starts it with CLEAR_TOP | SINGLE_TOP (an existing instance is
	 * brought to the front) and finishes every tracked screen of another class.
	 */
	public void goTo(Class<?> cls) {
		List<Activity> open;
		synchronized (this) {
			// The loop runs over a copy because the screens it finishes will call remove on the
			// live list.
			open = new ArrayList<Activity>(activities);
		}
		if (open.isEmpty()) {
			return;
		}
		Activity top = open.get(open.size() - 1);
		top.startActivity(new Intent(top, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		for (Activity activity : open) {
			if (activity.getClass() != cls && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
