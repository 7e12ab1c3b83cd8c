/*
 * Registers each subclassing activity with the shared ContactManager instance in onCreate and
 * removes it in onDestroy, and forwards onResume and onPause to UEProbAgent after the framework
 * calls.
 */
package com.cmcc.jx.ict.ganzhoushizhi;

import android.app.Activity;
import android.os.Bundle;

import cmcc.ueprob.agent.UEProbAgent;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContactManager.getInstance().add(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UEProbAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UEProbAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		ContactManager.getInstance().remove(this);
		super.onDestroy();
	}
}
