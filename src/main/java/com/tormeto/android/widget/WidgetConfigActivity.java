/*
 * Accepts a new widget at once. It puts the cinema layout on the widget id from the launching
 * intent and returns RESULT_OK with that id, so the host adds the widget without showing any
 * settings.
 */
package com.tormeto.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.RemoteViews;

import com.tormeto.android.R;

/**
 * Activity that finishes instantly, accepting the widget
 * without any configuration.
 */

public class WidgetConfigActivity extends ActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_config);

		/* Default to cancelled in case the activity ends early. */
		setResult(RESULT_CANCELED);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		final int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_cinema);
		appWidgetManager.updateAppWidget(widgetId, views);

		/* Return result now. */
		final Intent resIntent = new Intent();
		// The result must carry the same widget id for the host to accept that widget.
		resIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resIntent);


		finish();
	}
}
