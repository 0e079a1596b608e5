/*
 * Reports whether the device has an active network that is connected, using the system
 * connectivity service.
 */
package org.belrenex.android.service.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.belrenex.android.util.Logger;

/**
 * Static class handling network connectivity. Wrapper for ConnectivityManager.
 * 
 */
public class NetworkChecker {

	
	public final static boolean isNetworkAvailable(Context context) {
		
		ConnectivityManager cm = getConnectivityManager(context);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Having no active network counts as unavailable and is logged as a warning.
		if(ni == null) {
			Logger.warn("Active network info is not available!");
			return false;
		}
		// A network that exists but is not yet connected also gives false.
		return ni.isConnected();
	}

     private final static ConnectivityManager getConnectivityManager(Context context) {
         return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
     }

}
