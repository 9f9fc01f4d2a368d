/*
 * Holds the constants shared by the news widgets: intent actions and extra keys passed between
 * SyncTask and the providers, the preferences file and key for the last download time, the
 * ten-minute refresh interval, and the size and refresh-state enums. Old, New and Cinema are
 * separate subclasses of NewsWidgetProvider, so each has its own component name. Cinema adds an
 * icon tap handler that tells a single tap from a double tap.
 */
package com.tormeto.android.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.tormeto.android.ActivityCordovaWebView;

public class Widget
{
	public static final String EXTRA_WIDGET_CLASS = "com.tormeto.android.widget.NewsWidgetProvider.EXTRA_WIDGET_CLASS";
	public static final String REFRESH_ACTION = "com.tormeto.android.widget.NewsWidgetProvider.REFRESH_ACTION";
	public static final String REFRESH_STATE_CHANGED_ACTION = "com.tormeto.android.widget.NewsWidgetProvider.REFRESH_STATE_CHANGED_ACTION";
	public static final String EXTRA_REFRESH_STATE = "com.tormeto.android.widget.NewsWidgetProvider.EXTRA_REFRESH_STATE";
	public static final String EXTRA_PAGE_HASH = "com.tormeto.android.widget.NewsWidgetProvider.EXTRA_PAGE_HASH";

	public static final String PREF_LAST_DOWNLOAD = "last_download";
	public static final String WIDGET_PREFS = "com.tormeto.android.WIDGET_PREFS";
	public enum Size
	{
		NORMAL, LARGE, XLARGE
	}
	public enum RefreshState
	{
		NONE, STARTED, DONE, NO_ACTION, FAILED
	}

	public static final long TEN_MIN_MILL = 1000 * 60 * 10 /* = 10 min. */;
	/**
	 * Default read for PREF_LAST_DOWNLOAD when nothing is stored; SyncTask treats it as needing a
	 * download.
	 */
	public static final long NEVER_DONE = -1;

	public static class Old extends NewsWidgetProvider
	{
	}

	public static class New extends NewsWidgetProvider
	{
	}

	public static class Cinema extends NewsWidgetProvider
	{
		protected static final String ICON_CLICK_ACTION = "com.tormeto.android.widget.NewsWidgetProvider.ICON_CLICK_ACTION";
		/**
		 * Static, so it counts taps across separate onReceive calls; the delayed runnable resets
		 * it to 0.
		 */
		private static int clickCounter = 0;

		@Override
		public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {



			String action = intent.getAction();
			if (action.equals(ICON_CLICK_ACTION)) {

				if(clickCounter == 0) {
					Toast.makeText(context, "Nochmal antippen um neu zu laden.", Toast.LENGTH_SHORT).show();
				}


				// Caps the count at 2, so three or more taps inside the window still count as a
				// double tap.
				if(clickCounter < 2) {
					clickCounter++;
				}
				final Handler handler = new Handler(Looper.getMainLooper());
				// Each tap posts its own one-second check. Taps at 0 s and 0.3 s post checks for
				// 1.0 s and 1.3 s; the first finds 2, syncs and resets, and the second finds 0 and
				// does nothing.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						/* After one second: single tap opens the app, double tap refreshes. */
						if (clickCounter == 1) {
							Intent intentProgram = new Intent(context, ActivityCordovaWebView.class);
							intentProgram.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intentProgram);
						}
						else if (clickCounter == 2) {
							invokeSyncAndNotifyList(context);
						}
						clickCounter = 0;
					}
				}, 1000);
			}
			// The base provider still receives every intent, including the icon click.
			super.onReceive(context, intent);
		}
	}
}
