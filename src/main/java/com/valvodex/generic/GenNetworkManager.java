/*
 * Lazily created singleton that answers whether the active, mobile or Wi-Fi network is connected,
 * using a ConnectivityManager taken from the application context. startMonitoring registers a
 * receiver for connectivity broadcasts. That receiver reposts each broadcast as a
 * systemReachabilityChanged notification through GenNotificationCenter, with this manager as the
 * sender. stopMonitoring unregisters the receiver.
 */
package com.valvodex.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GenNetworkManager {
	private static GenNetworkManager shared = null;

	ConnectivityManager reachability = null;
	BroadcastReceiver receiver = null;
	
	private GenNetworkManager() {
		reachability = (ConnectivityManager) GenericApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);		
	}

	public static GenNetworkManager getSharedManager() {
		if (shared == null) {
			shared = new GenNetworkManager();
		}

		return shared;
	}

	public void startMonitoring() {
		// The null check keeps repeated calls from registering a second receiver.
		if (receiver == null)
		{
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					GenNotificationCenter.getSharedCenter().postNotification("systemReachabilityChanged", GenNetworkManager.getSharedManager(), null);
				}
			};
			
			GenericApplication.getAppContext().registerReceiver(receiver, filter);
		}
	}
	public void stopMonitoring() {
		GenericApplication.getAppContext().unregisterReceiver(receiver);
		// Clearing the field makes isMonitoring false and lets startMonitoring register again.
		receiver = null;
	}

	public boolean isMonitoring()
	{
		return (receiver != null);
	}
	
	public boolean isReachable() {
		boolean isReachable = false;
		NetworkInfo netInfo = reachability.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as unreachable.
		isReachable = (netInfo != null && netInfo.isConnected());

		return isReachable;
	}

	public boolean isReachableViaWWAN() {
		boolean isReachable = false;
		NetworkInfo netInfo = reachability.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		isReachable = (netInfo != null && netInfo.isConnected());
		
		return isReachable;
	}

	public boolean isReachableViaWiFi() {
		boolean isReachable = false;
		
		NetworkInfo netInfo = reachability.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		isReachable = (netInfo != null && netInfo.isConnected());
		
		return isReachable;
	}
}
