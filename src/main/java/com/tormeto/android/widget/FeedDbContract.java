/*
 * Keeps the table and column names for stored feed entries as constants, so DatabaseHelper's
 * schema SQL and code that reads the table use the same strings; EntryTable also inherits _ID from
 * BaseColumns.
 */
package com.tormeto.android.widget;

import android.provider.BaseColumns;

public class FeedDbContract {

    /* Inner class that defines the table contents */
    public static class EntryTable implements BaseColumns {
        public static final String TABLE_NAME = "entry";
        public static final String COLUMN_NAME_GUID = "guid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_LINK = "link";
        public static final String COLUMN_NAME_CONTENT = "content";
        /**
         * The articleImage field is stored in a column named image.
         */
        public static final String COLUMN_NAME_ARTICLE_IMAGE = "image";
        public static final String COLUMN_NAME_PUB_DATE = "pub_date";
        public static final String COLUMN_NAME_CATEGORY = "category";

    }
}
