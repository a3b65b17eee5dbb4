package com.zenribex.androidabvnotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ABVAndroidStartUpReceiver extends BroadcastReceiver {

	private Intent startUpIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (startUpIntent == null) {
			startUpIntent = new Intent(context, StartUpService.class);
			context.startService(startUpIntent);
		}
	}
}
