/*
 * Application subclass that starts a launch stopwatch at construction. In onCreate it starts the
 * IVW session when both the track_ivw resource flag and the prefswitch_ivw_tracking preference,
 * which defaults to true, are on. RMWebviewClient stops and clears the stopwatch when the first
 * page finishes.
 */
package com.tormeto.android;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.common.base.Stopwatch;

import de.infonline.lib.IOLSession;

public class TormetoApplication  extends MultiDexApplication {
    private static final String TAG = "TormetoApplication";
    /**
     * Static and shared; it becomes null after the first page finishes, which marks the launch
     * time as measured.
     */
    public static Stopwatch launchWatch;


    public TormetoApplication() {
        // measures time until the first page has finished loading
        launchWatch = Stopwatch.createStarted();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            Resources res = getResources();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            boolean ivw_tracking_pref = sp.getBoolean("prefswitch_ivw_tracking", true);
            if (res.getBoolean(R.bool.track_ivw) && ivw_tracking_pref) {
                Log.d(TAG, "onCreate initializing ivw tracking");
                IOLSession.initIOLSession(this, res.getString(R.string.ivw_offer_identifier), false);
            } else {
                Log.d(TAG, "onCreate ivw tracking disabled");
            }
        } catch (Exception e) {
            // Any failure is only logged, so application start continues.
            Log.e(TAG, "onCreate threw on ivw_tracking", e);
        }
    }
}
