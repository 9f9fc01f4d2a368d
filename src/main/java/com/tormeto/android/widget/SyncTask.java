/*
 * Runs a throttled background refresh of the widget data. Under a class-wide lock it reads the
 * last download time from private preferences. When that time is unset or at least ten minutes old
 * and the network is up, it runs SyncHelper.performSync while holding a partial wake lock. Results
 * go to the widget class as refresh-state broadcasts: STARTED then DONE or FAILED, FAILED alone
 * when offline, and NO_ACTION when the data is fresh. onPostExecute then refreshes the list views
 * of every widget of that class.
 */
package com.tormeto.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.tormeto.android.classes.CheckNetwork;

public class SyncTask extends AsyncTask<Void, Void, Void>
{
	private static final String TAG = "SyncTask";
	private Context mContext;
	private Class mWidgetClass;

	/**
	 * Shared by all instances, so two tasks never check and update the last download time at once;
	 * a second task waits, then sees the new timestamp and takes the NO_ACTION path.
	 */
	private static final Object STATIC_SYNC_LOCK = new Object();


	public SyncTask(final Context ctx, final Class aWidgetClass)
	{
		mContext = ctx;
		mWidgetClass = aWidgetClass;
	}

	private static void sendRefreshStateBroadcast(Context context, Widget.RefreshState state, Class widgetClass)
	{
		Log.v(TAG, "sendRefreshStateBroadcast(" + state.name() + ", " + widgetClass.getName() + ")");
		final Intent intent = new Intent(context, widgetClass);
		intent.setAction(Widget.REFRESH_STATE_CHANGED_ACTION);
		intent.putExtra(Widget.EXTRA_REFRESH_STATE, state.name());
		context.sendBroadcast(intent);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		synchronized(STATIC_SYNC_LOCK)
		{
			try
			{
				final SharedPreferences prefs = mContext.getSharedPreferences(Widget.WIDGET_PREFS, Context.MODE_PRIVATE);
				long lastDownload = prefs.getLong(Widget.PREF_LAST_DOWNLOAD, Widget.NEVER_DONE);
				long currMillis = System.currentTimeMillis();

				/* If last_download is from the future... fix it. */
				if (lastDownload > currMillis)
				{
					// A stored time ahead of now would give a negative age and block downloads;
					// resetting it to 0 makes the age large, so the download below runs.
					lastDownload = 0;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong(Widget.PREF_LAST_DOWNLOAD, lastDownload);
					editor.apply();
				}

				// Example: last download at 1,000,000 ms and now 1,600,000 ms gives an age of
				// 600,000, equal to TEN_MIN_MILL, so a download runs; at 1,599,999 ms it reports
				// NO_ACTION.
				if (lastDownload == Widget.NEVER_DONE || (currMillis - lastDownload) >= Widget.TEN_MIN_MILL)
				{
					/* Never downloaded, or last download is at least 10 mins old. */

					if (!CheckNetwork.isInternetAvailable(mContext))
					{
						/* No internet: DO NOT refresh. */
						sendRefreshStateBroadcast(mContext, Widget.RefreshState.FAILED, mWidgetClass);
					}
					else
					{
						/* Start a refresh! */
						sendRefreshStateBroadcast(mContext, Widget.RefreshState.STARTED, mWidgetClass);

						final SyncHelper syncHelper = new SyncHelper(mContext);
						final SyncResult res = new SyncResult();

						final PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
						// Keeps the CPU running during the sync; the finally block releases the
						// lock even when performSync throws.
						final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
						wakeLock.acquire();
						try
						{
							syncHelper.performSync(res);
						}
						finally
						{
							wakeLock.release();
						}

						if (!res.hasError())
						{
							/* Save the last download time */
							SharedPreferences.Editor editor = prefs.edit();
							// Stores the time read before the sync started, so the ten-minute
							// window counts from the start of this successful attempt.
							editor.putLong(Widget.PREF_LAST_DOWNLOAD, currMillis);
							editor.apply();
							Log.v(TAG, "updated last download time");

							sendRefreshStateBroadcast(mContext, Widget.RefreshState.DONE, mWidgetClass);
						}
						else
						{
							sendRefreshStateBroadcast(mContext, Widget.RefreshState.FAILED, mWidgetClass);
						}
					}
				}
				else
				{
					/* Data is recent enough: no download, just report that nothing was done. */
					sendRefreshStateBroadcast(mContext, Widget.RefreshState.NO_ACTION, mWidgetClass);
				}
			}
			catch (Exception e)
			{
				// Errors are only logged, so doInBackground still returns normally and
				// onPostExecute still runs.
				Log.e(TAG, "doInBackground threw", e);
			}

		}


		return null;
	}


	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
		// Only placed widgets of the class this task was built with are notified.
		final int ids[] = appWidgetManager.getAppWidgetIds(new ComponentName(mContext, mWidgetClass));
		NewsWidgetProvider.notifyList(appWidgetManager, ids);
	}
}
