/*
 * Opens the shelf screen in a new task whenever this receiver gets a broadcast.
 */
package com.lanvero.ereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HippoStartupIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent mBootIntent = new Intent(context, ShelfActivity.class);
		// A receiver's context has no activity task, so starting an activity needs this flag.
		mBootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mBootIntent);
	}
}
