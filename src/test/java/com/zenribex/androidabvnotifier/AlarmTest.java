/*
 * Checks through Robolectric shadows that a repeating wake-up alarm aimed at SyncOperator exists
 * once the app has started, and that StartUpService, started by the boot broadcast, reschedules or
 * cancels that alarm according to the stored preferences. The tests call drain before and after
 * each step so that queued background work has finished before anything is asserted. The alarms
 * helper counts only alarms that can still fire.
 */
package com.zenribex.androidabvnotifier;

import static com.zenribex.androidabvnotifier.SyncOperatorTest.drain;
import static com.zenribex.androidabvnotifier.SyncOperatorTest.pref;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The repeating alarm to SyncOperator: scheduled at app start and, on boot, by StartUpService.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends TestSupport {

	/**
	 * Robolectric's application, shared by the broadcasts, preferences and service starts below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Test
	public void appStartSchedulesTheCheckEveryThirtyMinutes() throws Exception {
		// The alarm is set by work that runs after app start, so the test polls for it instead of
		// reading it at once. The expected interval of 30 * 60000L is 30 minutes in milliseconds.
		waitFor(() -> !alarms().isEmpty());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(30 * 60000L, alarm.interval);
		assertEquals(SyncOperator.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceThatSchedulesOrCancelsTheCheck() throws Exception {
		// Lets the work queued at app start finish before the boot broadcast is sent.
		drain();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		drain();
		// The boot broadcast shows up here only as a started StartUpService intent, and that same
		// intent is reused for every start below.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(StartUpService.class.getName(), start.getComponent().getClassName());
		// With bootstart on and an interval of 40000 minutes, the single live alarm repeats every
		// 40000 * 60000 = 2,400,000,000 ms. The L suffix keeps the product a long, because it is
		// larger than Integer.MAX_VALUE.
		start(start, true, 40000);
		assertEquals(1, alarms().size());
		assertEquals(40000 * 60000L, alarms().get(0).interval);
		// With bootstart off, the existing alarm is left as it was, so the interval does not
		// change.
		start(start, false, 0);
		assertEquals(40000 * 60000L, alarms().get(0).interval);
		// With bootstart on and an interval of 0, the alarm's PendingIntent is cancelled, so the
		// filtered list is empty.
		start(start, true, 0);
		assertEquals(0, alarms().size());
		// a later start asks to be restarted, as the first
		assertEquals(Service.START_STICKY, Robolectric.buildService(StartUpService.class, start).create().get().onStartCommand(start, 0, 2));
		drain();
	}

	/**
	 * Writes both preferences, then runs onStartCommand once with startId 1 on a newly created
	 * service. drain lets whatever that start queues finish before the caller asserts.
	 */
	private void start(Intent start, boolean bootstart, int interval) throws Exception {
		pref(app, "bootstart", bootstart);
		pref(app, Constants.CHECK_INTERVAL, interval);
		Robolectric.buildService(StartUpService.class, start).create().startCommand(0, 1);
		drain();
	}

	/**
	 * The scheduled alarms that can still fire: a cancelled PendingIntent fires nothing.
	 */
	private List<ScheduledAlarm> alarms() {
		return shadowOf(am).getScheduledAlarms().stream().filter(alarm -> !shadowOf(alarm.operation).isCanceled())
				.collect(Collectors.toList());
	}
}
