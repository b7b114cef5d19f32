/*
 * Broadcast receiver that copies the device's connectivity into SmartDMApplication's online flag,
 * once when listening starts and again on each connectivity broadcast. Both paths go through
 * updateOnlineState, so the flag is computed the same way each time.
 */
package com.m2.smartdm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/* **********************************************************************************
 * Class :NetworkConnectivityListener
 * Description :Keeps SmartDMApplication.ONLINE true while a network is connected
 ********************************************************************************* */
public class NetworkConnectivityListener extends BroadcastReceiver {

	public void startListening(Context context) {
		// The flag is set before registering because the receiver only runs on a later broadcast;
		// without this call the flag would keep its old value until the network next changed.
		updateOnlineState(context);
		context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		updateOnlineState(context);
	}

	private void updateOnlineState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// just like a known but disconnected network; the appointments test relies on this by
		// setting a null network and broadcasting.
		SmartDMApplication.setONLINE(netInfo != null && netInfo.isConnected());
	}
}
