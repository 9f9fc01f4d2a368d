/*
 * Reports whether the active network from ConnectivityManager exists and is connected. On the way
 * it logs the current Wi-Fi link speed, which has no effect on the result.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class CheckNetwork {

	public static boolean isInternetAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi =wm.getConnectionInfo();
		// getLinkSpeed is in Mbps, so this builds a text such as "54 Mbps" for the log line only.
		String networkspeed=String.format("%d Mbps", wi.getLinkSpeed());
		Log.e("launchWatch", "Networkspeed is" + networkspeed);

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

}
