/*
 * Creates and versions the SQLite database feed.db, which holds one table of feed entries named by
 * FeedDbContract.EntryTable. SQLiteOpenHelper runs onCreate when the database file is new and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.tormeto.android.widget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "feed.db";
    private static final String TYPE_TEXT = " TEXT";

    private static final String TYPE_INT = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * _ID is the integer primary key, the other text fields are TEXT, and pub_date is INTEGER so
     * it can hold the epoch-millisecond long that FeedParser produces.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + FeedDbContract.EntryTable.TABLE_NAME + " (" +
                    FeedDbContract.EntryTable._ID + " INTEGER PRIMARY KEY," +
                    FeedDbContract.EntryTable.COLUMN_NAME_GUID + TYPE_TEXT + COMMA_SEP +
                    FeedDbContract.EntryTable.COLUMN_NAME_TITLE + TYPE_TEXT + COMMA_SEP +
                    FeedDbContract.EntryTable.COLUMN_NAME_LINK + TYPE_TEXT + COMMA_SEP +
                    FeedDbContract.EntryTable.COLUMN_NAME_CONTENT + TYPE_TEXT + COMMA_SEP +
                    FeedDbContract.EntryTable.COLUMN_NAME_ARTICLE_IMAGE + TYPE_TEXT + COMMA_SEP +
                    FeedDbContract.EntryTable.COLUMN_NAME_CATEGORY + TYPE_TEXT + COMMA_SEP +
                    FeedDbContract.EntryTable.COLUMN_NAME_PUB_DATE + TYPE_INT +
                    ")";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + FeedDbContract.EntryTable.TABLE_NAME;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Every upgrade, from any older version, drops the entry table with all stored entries; IF
     * EXISTS keeps the drop from failing when the table is absent.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        // Reusing onCreate makes the rebuilt table identical to the one a fresh install gets.
        onCreate(db);
    }

}
