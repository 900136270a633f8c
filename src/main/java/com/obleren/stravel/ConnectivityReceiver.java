/*
 * Reacts to any connectivity change it receives, but sends ACTION_CONNECTED only when there is an
 * active network and it reports itself connected. When the change leaves no network at all,
 * getActiveNetworkInfo gives null and nothing is sent.
 */
package com.obleren.stravel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Declared in the manifest for connectivity changes: once the active network is connected it
 * sends MainActivity.ACTION_CONNECTED, which retries the unlogged journeys.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			context.sendBroadcast(new Intent(MainActivity.ACTION_CONNECTED));
		}
	}
}
