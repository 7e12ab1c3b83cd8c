/*
 * Started-only service with no binding, since onBind returns null. Each onStartCommand checks by
 * class name whether IMCoreService runs and starts it if not, then returns START_STICKY; the
 * incoming intent, which may be null on a sticky restart, is not read.
 */
package com.cmcc.jx.ict.ganzhoushizhi.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cmcc.jx.ict.ganzhoushizhi.im.IMCoreService;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

/**
 * Keeps the IM service alive: started after IM login, it restarts IMCoreService whenever it is
 * (re)started and that service is not running. Sticky, so the system brings it back after killing
 * it. It is stopped before logging out of IM.
 */
public class DaemonService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!Util.isServiceRunning(this, IMCoreService.class.getName())) {
			startService(new Intent(this, IMCoreService.class));
		}
		return START_STICKY;
	}
}
