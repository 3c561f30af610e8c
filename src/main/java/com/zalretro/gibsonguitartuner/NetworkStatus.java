package com.zalretro.gibsonguitartuner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatus {

	/**
	 * Returns true if any network is connected.
	 * 
	 * @param context context used to look up the connectivity service.
	 * @return true if connected to a network, otherwise false.
	 */
	public static boolean connectedToNetwork(Context context) {
		
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// If the connectivity service cannot be obtained, the device is reported as not connected.
		if (conMgr != null) {
		
			// Returns on the first connected entry; an empty array gives false.
			NetworkInfo[] netInfos = conMgr.getAllNetworkInfo();
			
			for (NetworkInfo netInfo : netInfos) {
				if (netInfo.isConnected()) {
					// Connected to SOME network.
					return true;					
				}
			}
		}
		
		// Not connected, apparently!
		return false;
	}
}
