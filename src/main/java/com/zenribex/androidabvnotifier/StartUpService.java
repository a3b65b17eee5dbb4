/*
 * Schedules a repeating broadcast to SyncOperator whenever the service is started. onStartCommand
 * hands the base context to startCheck, whose first Async command reads the check interval and the
 * boot flag from shared preferences into the two fields. The second command then reads those
 * fields to set or cancel the alarm, so it depends on running after the first.
 */
package com.zenribex.androidabvnotifier;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.zenribex.library.async.Async;
import com.zenribex.library.async.Command;
import com.zenribex.library.util.Shared;
import com.zenribex.library.util.SharedPrefCommand;

public class StartUpService extends Service {

	private int checkInterval;
	private boolean bootstart;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(final Intent intent, final int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final Context context = getBaseContext();
		startCheck(context);
		// START_STICKY asks the system to restart the service if it is killed, which calls
		// onStartCommand again and schedules the alarm again.
		return START_STICKY;
	}

	/**
	 * Read the check settings and schedule the repeating mail check when
	 * starting on boot is enabled.
	 * 
	 * @param context
	 */
	private void startCheck(final Context context) {
		Async.create(context, null, new Command<Boolean>() {

			public void executeOnly() {
				Shared.doWithShared(context, new SharedPrefCommand() {
					public void execute(final SharedPreferences prefs) {

						// With nothing stored, the interval is 30 minutes and bootstart is false,
						// so no alarm is set until the flag is saved as true.
						checkInterval = prefs.getInt(Constants.CHECK_INTERVAL, 30);
						bootstart = prefs.getBoolean("bootstart", false);
						Log.d("ABV", bootstart + "");
						Log.d("ABV", checkInterval + "");
					}
				});
			}

		}, new Command<Boolean>() {
			public void executeOnly() {
				Log.d("ABV", bootstart + "");
				if (bootstart) {
					Intent intent = new Intent(context, SyncOperator.class); 
					// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending
					// intent before this one is made.
					PendingIntent sender = PendingIntent.getBroadcast(
							context, 0 , intent, PendingIntent.FLAG_CANCEL_CURRENT);
					
					Log.d("ABV", bootstart + "");
					Log.d("ABV", checkInterval + "");
					if (checkInterval != 0) {
						AlarmManager am = (AlarmManager) context.getSystemService(Service.ALARM_SERVICE);
						// Trigger time 0 lies in the past, so the first check fires at once. 30
						// minutes gives 30*1000*60 = 1,800,000 ms.
						am.setRepeating(AlarmManager.RTC_WAKEUP,
								0, (checkInterval) * 1000L*60, sender);
					} else {
						// An interval of 0 turns checking off, so the new pending intent is
						// cancelled instead of scheduled.
						sender.cancel();
						}
				}

			}
		}, false);

	}

}
