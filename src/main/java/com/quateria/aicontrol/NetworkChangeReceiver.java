/*
 * Any connectivity-change broadcast clears the application's localGWavaiable flag, leaving the
 * local gateway marked unavailable until other code sets it again.
 */
package com.quateria.aicontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private AppClass selfApp = null;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d ("NetworkChange" , "Network connectivity change");

		selfApp = ((AppClass)context.getApplicationContext());
		selfApp.localGWavaiable = false;
	}
}
