/*
 * When the broadcast it is registered for arrives, it asks the current ActivityCordovaWebView's
 * GPSTracker for a fresh location. It does nothing if there is no such activity or it has no
 * tracker.
 */
package com.tormeto.android.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormeto.android.ActivityCordovaWebView;

public class LocationProviderChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	ActivityCordovaWebView activityCordovaWebView = (ActivityCordovaWebView)ActivityCordovaWebView.getCtx();
    	if(activityCordovaWebView != null){
    		GPSTracker gpsTracker = activityCordovaWebView.getGpsTracker();
    		if (gpsTracker != null) {
				gpsTracker.getLocation(); // try to get a fresh location
    		}
    	}
    }
}
