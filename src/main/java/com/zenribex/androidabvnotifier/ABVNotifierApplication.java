package com.zenribex.androidabvnotifier;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zenribex.androidabvnotifier.db.DatabaseHelper;
import com.zenribex.androidabvnotifier.model.Account;
import com.zenribex.library.util.Shared;
import com.zenribex.library.util.SharedPrefCommand;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * The application initialization.
 * This class:
 * <ul>
 *     <li>Defines a generic handler for exception while using AD Mobs.</li>
 *     <li>Launches and registers to receive the alarm event {@link SyncOperator} for performing
 *         email checks.</li>
 *     <li>Defines a broadcast receiver to receive the notification.</li>
 * </ul>
 *
 */
public class ABVNotifierApplication extends Application {

	public static List<Account> accounts = null;
	public static Set<String> shownNotifications = new HashSet<String>();

	@Override
	public void onCreate() {
		super.onCreate();

		DatabaseHelper.init(this);

		// We want to swallow exceptions thrown by ad mod requests.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				public void uncaughtException(Thread t, Throwable e) {
					if (t.getName().startsWith("AdWorker")) {
						Log.w("ADMOB", "AdWorker thread thrown an exception.", e);
					} else {
						if (defaultHandler == null) {
							throw new RuntimeException("No default uncaught exception handler.", e);
						}
						defaultHandler.uncaughtException(t, e);
					}
				}
			}
		);

		// Create the alarm event to check email periodically
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {
			private int checkInterval;

			@Override
			protected Long doInBackground(Void... params) {
				try {
					Log.d("ABVNotifierApplication", "init db");
					long t0 = System.currentTimeMillis();
					Log.d("ABVNotifierApplication", "init db : " + (System.currentTimeMillis() - t0));
					Shared.doWithShared(getBaseContext(), new SharedPrefCommand() {
						@Override
						public void execute(SharedPreferences preferences) {
							checkInterval = preferences.getInt(Constants.CHECK_INTERVAL, 30);
						}
					});
					return (long) checkInterval;
				} catch (Exception e) {
					Log.e("ABVNotifierApplication", e.getMessage(), e);
					return 0l;
				}
			}

			@Override
			protected void onPostExecute(Long result) {
				//set the alarm that launches the mail checker
				Intent intent = new Intent(ABVNotifierApplication.this, SyncOperator.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ABVNotifierApplication.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
				);
				if (result != null && result != 0) {
					AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					alarms.setRepeating(AlarmManager.RTC_WAKEUP, 0, result * 1000L * 60L, pendingIntent);
				}
			}
		};
		task.execute((Void) null);


		// Forget the shown notification of the account named in the broadcast
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String accountId = intent.getExtras().getString("accountId");
				shownNotifications.remove(accountId);
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter("abvnotification"));
	}

	private BroadcastReceiver broadcastReceiver;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// the helper opens again on the next database command
		try {
			DatabaseHelper.release();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Throwable e) {
		}
	}
}
