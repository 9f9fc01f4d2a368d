/*
 * Shows the stored widget entries as text. On every resume it clears the view and lists each row
 * of the entry table, newest pub_date first, with columns separated by vertical bars.
 */
package com.tormeto.android.widget;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.tormeto.android.R;

public class WidgetDebugActivity extends ActionBarActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget_debug);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		final TextView textView = (TextView) findViewById(R.id.widget_debug_text);
		textView.setText("");
		final DatabaseHelper databaseHelper = new DatabaseHelper(this);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor cursor = db.query("entry", null, null, null, null, null, "pub_date DESC");
		// move(1) steps from the position before the first row onto each row in turn and returns
		// false after the last, so an empty table prints nothing.
		while (cursor.move(1))
		{
			textView.append("  |  ");
			final int columnCount = cursor.getColumnCount();
			for(int i=0; i<columnCount; ++i)
			{
				textView.append(cursor.getString(i) + "  |  ");
			}
			textView.append("\n\n");
		}

		cursor.close();
		databaseHelper.close();
	}
}
