/*
 * Keeps a home-screen news list widget and its header controls up to date and refreshes it on a
 * timer. onUpdate registers a repeating alarm, builds the full views for every widget of the
 * runtime subclass, binds the list to NewsWidgetService and the click intents, and starts a sync.
 * Alarm and refresh-button broadcasts come back through onReceive to start another sync.
 * Refresh-state broadcasts drive updateRefreshIndicator, which shows progress, then a result
 * image, then after 1600 ms restores the default view. getClass() decides the component for every
 * intent and id lookup, and the Cinema subclass gets its own layout and no header buttons.
 */
package com.tormeto.android.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Manages display of the News widget on the user's home screen.
 *
 * Handles events thrown by the system relating to the App Widget, such as the desire for
 * a new widget to be created, or a widget deleted. Any of these events thrown by the
 * system will be passed to this class's onReceive function as an {@link Intent} object.
 */
public abstract class NewsWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "NewsWidgetProvider";
    /**
     * Private action for the repeating alarm; onReceive handles it exactly like REFRESH_ACTION
     * except for the extra debug label call.
     */
    private static final String REFRESH_ALARM_ACTION = "com.tormeto.android.widget.NewsWidgetProvider.REFRESH_ALARM_ACTION";
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static Editable debugText = Editable.Factory.getInstance().newEditable("");
    /**
     * 41 minutes: 41 * 60 * 1000 = 2,460,000 ms, used both as the delay before the first alarm and
     * as the repeat interval.
     */
    private static final long ALARM_PERIOD = 41 * 60 * 1000;

    public NewsWidgetProvider() {
    }

    /**
     * Handles the two broadcasts this provider defines itself, then lets AppWidgetProvider
     * dispatch the standard widget broadcasts to onUpdate, onAppWidgetOptionsChanged and
     * onDisabled; every intent reaches super, even when handling here threw.
     */
    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        Log.v(TAG, "OoE: " + "onReceive( " + intent + " )");

        // Any Throwable is only logged, so a null action (equals throws), a missing or unknown
        // refresh-state extra (valueOf throws) or a state updateRefreshIndicator rejects never
        // stops the broadcast.
        try {
            String action = intent.getAction();

            if (action.equals(Widget.REFRESH_ACTION) || action.equals(REFRESH_ALARM_ACTION)) {
                if (action.equals(REFRESH_ALARM_ACTION)) {
                    logToDebugLabel("Alarm");
                }

                invokeSyncAndNotifyList(context);
                // Cinema widgets have no header buttons to rescale; the level check is needed
                // because getAppWidgetOptions, which scaleHeads relies on, exists only from Jelly
                // Bean on.
                if (!this.getClass().equals(Widget.Cinema.class) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    scaleHeads(context);
                }
            }
            else if (action.equals(Widget.REFRESH_STATE_CHANGED_ACTION)) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Ids are looked up for the runtime subclass, so each widget type changes only its
                // own instances.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

                Widget.RefreshState refreshState = Widget.RefreshState.valueOf(intent.getStringExtra(Widget.EXTRA_REFRESH_STATE));

                updateRefreshIndicator(context, appWidgetManager, appWidgetIds, refreshState);
            }
        } catch (Throwable t) {
            Log.e(TAG, "onReceive() --> " + t);
        }

        super.onReceive(context, intent);
    }

    /**
     * Each call builds a fresh SyncTask bound to the runtime subclass, so every refresh tap, alarm
     * and onUpdate starts its own task.
     */
    protected void invokeSyncAndNotifyList(final Context context) {
        Log.v(TAG, "invokeSyncAndNotifyList");
        SyncTask task = new SyncTask(context, getClass());
        task.execute();
    }

    /**
     * Runs when the last widget of this class is removed; cancelling works because getAlarmIntent
     * rebuilds a PendingIntent equal to the one registered in onUpdate (same request code 1,
     * action and component).
     */
    @Override
    public void onDisabled(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getAlarmIntent(context));
        } catch (Throwable t) {
            Log.e(TAG, "onDisable() --> " + t);
        }

        super.onDisabled(context);
    }

    /**
     * Request code 1 belongs to the alarm; update starts its own codes at 2 so they never collide
     * with it. FLAG_UPDATE_CURRENT returns the existing PendingIntent when one matches, so every
     * call names the same alarm.
     */
    private PendingIntent getAlarmIntent(final Context context) {
        return PendingIntent.getBroadcast(context, 1, new Intent(REFRESH_ALARM_ACTION, null, context, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Registering the alarm on every update replaces the earlier one, since AlarmManager treats an
     * equal PendingIntent as the same alarm. RTC does not wake a sleeping device, so a due refresh
     * fires when it next wakes. Views are rebuilt before the sync starts.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Log.v(TAG, "OoE: " + "onUpdate()");
        logToDebugLabel("onUpdate");

        try {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()+ALARM_PERIOD,
                    ALARM_PERIOD, getAlarmIntent(context));

            update(context, appWidgetManager, appWidgetIds);
            invokeSyncAndNotifyList(context);
        } catch (Throwable t) {
            Log.e(TAG, "onUpdate() --> " + t);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds complete views for each id. A non-Cinema widget uses seven request codes (2 to 8 for
     * the first), so the second widget starts at 9; a Cinema widget uses two.
     */
    private void update(final Context context, final AppWidgetManager appWidgetManager,
                        final int[] appWidgetIds) {
        // Request codes keep counting across all widgets so every pending intent stays distinct.
        int requestCode = 2;
        for (int appWidgetId : appWidgetIds) {
            // The extras hand the widget class name and id to the list service together with the
            // adapter intent.
            Intent adapter = new Intent(context, NewsWidgetService.class);
            adapter.putExtra(Widget.EXTRA_WIDGET_CLASS, getClass().getName());
            adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            RemoteViews rv;
            if (getClass().equals(Widget.Cinema.class)) {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_cinema);
            } else {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget);
            }
            // Extras are ignored when the system compares intents, so encoding the whole intent,
            // id included, into its data URI makes each widget's adapter intent distinct; without
            // it all widgets could share one list factory.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.widget_news_list, adapter);

            PendingIntent iconClickPendingIntent;
            // Cinema icon clicks come back to this provider as a broadcast; other widgets open the
            // web view activity directly.
            if (this.getClass().equals(Widget.Cinema.class)) {
                Intent iconClickIntent = new Intent(Widget.Cinema.ICON_CLICK_ACTION, null, context, getClass());
                iconClickPendingIntent = PendingIntent.getBroadcast(context, requestCode++, iconClickIntent, 0);

            } else {
                Intent iconClickIntent = new Intent(context, ActivityCordovaWebView.class);
                iconClickPendingIntent = PendingIntent.getActivity(context, requestCode++, iconClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            rv.setOnClickPendingIntent(R.id.widget_icon, iconClickPendingIntent);

            // A collection view cannot take a separate PendingIntent per row, so one template that
            // opens the web view activity is set here for the rows to fill in.
            Intent clickIntentTemplate = new Intent(context, ActivityCordovaWebView.class);
            PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(context, requestCode++, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.widget_news_list, clickPendingIntentTemplate);

            // Only the standard layout has the four page buttons and the refresh button; each page
            // button opens the web view with its own page hash string resource.
            if (!this.getClass().equals(Widget.Cinema.class)) {
                bindClickIntentWithHash(context, rv, R.id.widget_button1, context.getString(R.string.widget_service_hash1), requestCode++);
                bindClickIntentWithHash(context, rv, R.id.widget_button2, context.getString(R.string.widget_service_hash2), requestCode++);
                bindClickIntentWithHash(context, rv, R.id.widget_button3, context.getString(R.string.widget_service_hash3), requestCode++);
                bindClickIntentWithHash(context, rv, R.id.widget_button4, context.getString(R.string.widget_service_hash4), requestCode++);
                bindRefreshIntent(context, rv, requestCode++);
            }

            // updateAppWidget replaces all earlier views, which is why every click binding is
            // rebuilt here rather than only the parts that changed.
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * A resize shows or hides the second header button, then asks the list to reload its rows for
     * this one widget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

        try {
            if (!this.getClass().equals(Widget.Cinema.class)) {
                scaleHead(context, appWidgetManager, appWidgetId, newOptions);
            }
            notifyList(appWidgetManager, new int[]{appWidgetId});
        } catch (Throwable t) {
            Log.e(TAG, "onAppWidgetOptionsChanged() --> " + t);
        }
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * The RemoteViews holds only a visibility change, and partiallyUpdateAppWidget merges it into
     * the existing views, keeping the click bindings set in update. Example: a minimum width of
     * 320 shows button 2, while 300 or less hides it.
     */
    private void scaleHead(final Context context, final AppWidgetManager appWidgetManager,
                           final int appWidgetId, Bundle newOptions) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 300) {
            rv.setViewVisibility(R.id.widget_button2, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.widget_button2, View.GONE);
        }

        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
    }

    /**
     * Applies scaleHead to every widget of this class using its stored options, so alarm and
     * refresh runs also restore the header layout.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void scaleHeads(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

        for (int appWidgetId : appWidgetIds) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                scaleHead(context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
            }
        }
    }

    /**
     * Tapping refresh sends REFRESH_ACTION back to the runtime class, where onReceive starts a
     * sync and rescales the header.
     */
    private void bindRefreshIntent(Context context, RemoteViews rv, int requestCode) {
        Intent refreshIntent = new Intent(context, getClass());
        refreshIntent.setAction(Widget.REFRESH_ACTION);
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, requestCode,
                refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent);
    }

    /**
     * Sets visibility of the refresh button and sync indicator.
     */
    private void updateRefreshIndicator(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, Widget.RefreshState refreshState) {
        // Cinema has no refresh button, so its icon is the view swapped out for the progress and
        // result indicators.
        int defaultVisibleViewId;
        RemoteViews rv;

        if (this.getClass().equals(Widget.Cinema.class)) {
            defaultVisibleViewId = R.id.widget_icon;
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_cinema);
        } else {
            defaultVisibleViewId = R.id.widget_btn_refresh;
            rv = new RemoteViews(context.getPackageName(), R.layout.widget);
        }

        // States run STARTED, then DONE, NO_ACTION or FAILED, and each result falls back to NONE
        // after a delay; any value outside these branches throws, and onReceive logs it.
        if (refreshState == Widget.RefreshState.STARTED) {
            rv.setViewVisibility(defaultVisibleViewId, View.GONE);
            rv.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_refresh_temp_indicator, View.GONE);
        } else if (refreshState == Widget.RefreshState.DONE || refreshState == Widget.RefreshState.NO_ACTION || refreshState == Widget.RefreshState.FAILED) {
            rv.setViewVisibility(defaultVisibleViewId, View.GONE);
            rv.setViewVisibility(R.id.widget_progress_bar, View.GONE);
            rv.setViewVisibility(R.id.widget_refresh_temp_indicator, View.VISIBLE);

            if (refreshState == Widget.RefreshState.DONE || refreshState == Widget.RefreshState.NO_ACTION) {
                // NO_ACTION shows the same success image as DONE; Cinema uses its green and red
                // variants.
                int imgId = (this.getClass() == Widget.Cinema.class) ? R.drawable.widget_refresh_done_green : R.drawable.widget_refresh_done;
                rv.setImageViewResource(R.id.widget_refresh_temp_indicator, imgId);

                if (refreshState == Widget.RefreshState.NO_ACTION) {
                    logToDebugLabel("no act.");
                } else {
                    logToDebugLabel("suc. query");
                }

            } else {
                rv.setImageViewResource(R.id.widget_refresh_temp_indicator, (this.getClass() == Widget.Cinema.class) ? R.drawable.widget_refresh_failed_red : R.drawable.widget_refresh_failed);
                logToDebugLabel("query failed");
            }

            // After 1600 ms the same ids are reset to NONE, bringing back the default view and
            // hiding the result image; the posted task keeps the context and manager it was given.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRefreshIndicator(context, appWidgetManager, appWidgetIds, Widget.RefreshState.NONE);
                }
            }, 1600);

        } else if (refreshState == Widget.RefreshState.NONE) {
            rv.setViewVisibility(defaultVisibleViewId, View.VISIBLE);
            rv.setViewVisibility(R.id.widget_progress_bar, View.GONE);
            rv.setViewVisibility(R.id.widget_refresh_temp_indicator, View.GONE);
        } else {
            throw new UnsupportedOperationException();
        }

        // One partial update for all ids changes only visibilities and the image, leaving the
        // click intents from update in place.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, rv);
    }

    /**
     * Each button needs its own request code: the intents differ only in extras, so with a shared
     * code FLAG_UPDATE_CURRENT would reuse one PendingIntent and overwrite its page hash for every
     * button.
     */
    private void bindClickIntentWithHash(final Context context, RemoteViews rv, int buttonId, final String pageHash, int requestCode) {
        Intent startupIntent = new Intent(context, ActivityCordovaWebView.class);
        startupIntent.putExtra(Widget.EXTRA_PAGE_HASH, pageHash);
        PendingIntent buttonPendingIntent = PendingIntent.getActivity(context, requestCode, startupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(buttonId, buttonPendingIntent);
    }

    public static void logToDebugLabel(final String txt) {
    }

    /**
     * Announces data changes of the list items (tells the list it might need to update itself)
     * @param mgr Desired widget manager
     * @param appWidgetIds The data source changed for the items with these IDs
     */
    public static void notifyList(final AppWidgetManager mgr, final int[] appWidgetIds) {
        // notifyAppWidgetViewDataChanged makes the list's factory reload its data, and the list of
        // each given id redraws its rows.
        Log.v(TAG, "notifyList("+mgr + ", " + Arrays.toString(appWidgetIds) + ")");
        mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_news_list);
    }

}
