/*
 * Static entry points for audience measurement: IOLSession for IVW sessions, activity start and
 * stop and the multi-identifier handed to the page, a plain GET to the OEWA box per page path, and
 * a screen hit on the activity's Google Analytics tracker. The IVW start and stop calls also
 * record the choice as prefswitch_ivw_tracking in the default preferences. Exceptions from the
 * measurement calls are caught and logged, so a failing measurement does not reach the caller.
 * extractLogToFile dumps logcat to a timestamped file.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.R;

import de.infonline.lib.IOLSession;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * IVW, OEWA and Google Analytics measurement and the log file; each runs only when its resource
 * switch is on.
 */
public class Tracking {

	private static final String TAG = "Tracking";
	/**
	 * The page path is appended as it is, so callers pass it without a leading slash.
	 */
	private static final String OEWA_URL = "http://m-vol.oewabox.at/cgi-bin/ivw/CP/";

	public static void startIvwTracking(Context ctx) {
		// The choice is stored even when the resource switch leaves IVW off; apply writes it
		// asynchronously.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("prefswitch_ivw_tracking", true).apply();
		try {
			if (ctx.getResources().getBoolean(R.bool.track_ivw)) {
				// The application context is given to the library, so the session does not hold
				// the passed context.
				IOLSession.initIOLSession(ctx.getApplicationContext(), ctx.getResources().getString(R.string.ivw_offer_identifier), false);
				IOLSession.startSession();
			}
		} catch (Exception e) {
			Log.e(TAG, "startIvwTracking threw", e);
		}
	}

	public static void stopIvwTracking(Context ctx) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("prefswitch_ivw_tracking", false).apply();
		try {
			// The session is ended without checking the resource switch.
			IOLSession.terminateSession();
		} catch (Exception e) {
			Log.e(TAG, "stopIvwTracking threw", e);
		}
	}

	/**
	 * Sends the page path to the OEWA measurement off the main thread.
	 */
	public static void trackOEWA(final String path, Context ctx) {
		try {
			if (!ctx.getResources().getBoolean(R.bool.track_oewa)) {
				return;
			}
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					try {
						HttpURLConnection con = (HttpURLConnection) new URL(OEWA_URL + path).openConnection();
						// getResponseCode sends the request and waits for the status; the body is
						// never read.
						int code = con.getResponseCode();
						con.disconnect();
						Log.d(TAG, "trackOEWA " + path + " -> " + code);
						return code;
					} catch (Exception e) {
						Log.e(TAG, "trackOEWA threw for " + path, e);
						// -1 stands for a request that threw.
						return -1;
					}
				}
			}.execute();
		} catch (Exception e) {
			Log.e(TAG, "trackOEWA threw", e);
		}
	}

	/**
	 * A screen hit for the page through the main activity's tracker.
	 */
	public static void trackGA(String page, Context ctx) {
		try {
			if (ctx.getResources().getBoolean(R.bool.track_ga)) {
				// ctx must be ActivityCordovaWebView; any other context fails the cast, which is
				// logged.
				Tracker t = ((ActivityCordovaWebView) ctx).getTracker(ActivityCordovaWebView.TrackerName.APP_TRACKER);
				t.setScreenName(page);
				t.send(new HitBuilders.ScreenViewBuilder().build());
			}
		} catch (Exception e) {
			Log.e(TAG, "trackGA threw", e);
		}
	}

	/**
	 * Hands the IVW session's identifier to the page while IVW runs.
	 */
	public static void ivwSetMultiidentifier(Context ctx) {
		try {
			if (ctx.getResources().getBoolean(R.bool.track_ivw)) {
				String id = IOLSession.getMultiIdentifier();
				// JSONObject.quote escapes the id into a JavaScript string literal.
				if (id != null) {
					((ActivityCordovaWebView) ctx).loadScript("window.ivwMultiIdentifier = " + JSONObject.quote(id));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "ivwSetMultiidentifier threw", e);
		}
	}

	public static void trackMainActivityStart(Context ctx) {
		try {
			// Each start and stop of the main activity is forwarded, so the library sees when the
			// app is in the foreground.
			if (ctx.getResources().getBoolean(R.bool.track_ivw)) {
				IOLSession.onActivityStart();
			}
		} catch (Exception e) {
			Log.e("Activity IVW Tracking", "onStart tracking threw");
		}
	}

	public static void trackMainActivityStop(Context ctx) {
		try {
			if (ctx.getResources().getBoolean(R.bool.track_ivw)) {
				IOLSession.onActivityStop();
			}
		} catch (Exception e) {
			Log.e("Activity IVW Tracking", "onStop tracking threw");
		}
	}

	/**
	 * Writes the app's log into a file on external storage.
	 */
	public static void extractLogToFile() {
		try {
			File logFile = new File(Environment.getExternalStorageDirectory(), "tormeto_log_" + System.currentTimeMillis() + ".txt");
			// logcat -d prints the current buffer and exits instead of following it; -v time
			// prefixes each line with its time.
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
			// copyStream ends at the end of the process output and closes both streams.
			Utils.copyStream(process.getInputStream(), new FileOutputStream(logFile));
			Log.i(TAG, "extractLogToFile wrote " + logFile);
		} catch (Exception e) {
			Log.e(TAG, "extractLogToFile threw", e);
		}
	}
}
