/*
 * Forwards each broadcast it receives to AlarmIntentService, so the chat check runs on the
 * service's worker thread instead of inside onReceive.
 */
package com.norvatro.shopmanagementalldata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent inService = new Intent(context, AlarmIntentService.class);
		context.startService(inService);

	}

}
