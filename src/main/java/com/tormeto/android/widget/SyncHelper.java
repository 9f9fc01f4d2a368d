/*
 * Pulls the news feed over HTTP, parses it with FeedParser and merges the result into the local
 * entry table, recording the work in a SyncResult. performSync opens the connection, parses the
 * stream, then passes the entries to updateLocalFeedData. updateLocalFeedData reads every stored
 * row, compares the rows with the feed by guid and applies inserts, deletes and updates in one
 * transaction. A failure in either the fetch or the merge is logged, counted as a parse exception
 * and ends the sync.
 */
package com.tormeto.android.widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.base.Stopwatch;
import com.tormeto.android.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Encapsulates fetching news feed items, parsing them and updating of local DB.
 */
class SyncHelper {
    public static final String TAG = "SyncHelper";
    /**
     * Used to read the feed URL and JSON flag resources and to open the database.
     */
    private final Context mContext;

    public SyncHelper(Context context) {
        mContext = context;
    }

    /**
     * Column indices of news item properties within the array returned by {@link #PROJECTION}
     * Must be manually synchronized with {@link #PROJECTION}.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_GUID = 1;
    public static final int COLUMN_TITLE = 2;
    public static final int COLUMN_CONTENT = 3;
    public static final int COLUMN_LINK = 4;
    public static final int COLUMN_ARTICLE_IMAGE = 5;
    public static final int COLUMN_CATEGORY = 6;
    /**
     * Example: COLUMN_ARTICLE_IMAGE is 5, so getString(5) on a cursor built with PROJECTION reads
     * the image column.
     */
    public static final int COLUMN_PUB_DATE = 7;

    /**
     * Columns properties required when querying the database for news items.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "guid",
            "title",
            "content",
            "link",
            "image",
            "category",
            "pub_date"};

    /**
     * Fetch news items from the feed URL and update local DB (insert, update, delete).
     *
     * @param syncResult object to write stats into
     */
    public void performSync(SyncResult syncResult) {
        Log.v(TAG, "OoE: " + "performSync()");
        // A constant false, so the stopwatch stays null and every PERFORMANCE_DEBUG block, the
        // only code that uses it, is skipped.
        final boolean PERFORMANCE_DEBUG = false;
        Stopwatch stopwatch = PERFORMANCE_DEBUG ? Stopwatch.createUnstarted() : null;

        List<FeedParser.Entry> entries;

        try {
            URL feedUrl = new URL(mContext.getString(R.string.feed_url));
            BufferedInputStream stream = null;
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) feedUrl.openConnection();
                // At most 2 s to connect and 10 s between reads; a timeout throws and ends the
                // sync through the outer catch.
                httpURLConnection.setConnectTimeout(2000);
                httpURLConnection.setReadTimeout(10000);//timeout after 10 seconds of inactivity

                if (PERFORMANCE_DEBUG) {
                    Log.v(TAG, "PERF openConnection took[ms]: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    stopwatch.reset();
                    stopwatch.start();
                }

                httpURLConnection.connect();

                if (PERFORMANCE_DEBUG) {
                    Log.v(TAG, "PERF connect took[ms]: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    stopwatch.reset();
                    stopwatch.start();
                }

                stream = new BufferedInputStream(httpURLConnection.getInputStream());

                if (PERFORMANCE_DEBUG) {
                    Log.v(TAG, "PERF new BufferedInputStream(httpURLConnection.getInputStream()) took[ms]: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    stopwatch.reset();
                    stopwatch.start();
                }

                // The json_widget boolean resource is passed to the parser along with the stream.
                entries = FeedParser.parse(stream, mContext.getResources().getBoolean(R.bool.json_widget));

                if (PERFORMANCE_DEBUG) {
                    Log.v(TAG, "PERF FeedParser.parse() took[ms]: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));
                    stopwatch.reset();
                    stopwatch.start();
                }
            } finally {
                // Runs whether parsing succeeded or not, so the connection and stream are released
                // before any exception reaches the catch below.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Exception e) {
            // Network and parse failures land here alike and are counted as numParseExceptions;
            // the local table is left untouched.
            Log.e(TAG, "performSync() --> " + e);
            syncResult.stats.numParseExceptions++;
            return;
        }

        // A null list ends the sync with no stats change and no database access; an empty list
        // instead goes on to the merge, which then deletes every local row.
        if (entries == null) {
            return;
        }

        // Initialize the helper to provide us access to the database.
        DatabaseHelper feedDbHelper = null;
        try {
            // A helper is created for each sync and closed in finally, even when the merge throws.
            feedDbHelper = new DatabaseHelper(mContext);
            updateLocalFeedData(feedDbHelper, entries, syncResult);

            if (PERFORMANCE_DEBUG) {
                Log.v(TAG, "PERF updateLocalFeedData() took[ms]: " + stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            }
        } catch (Exception e) {
            Log.e(TAG, "performSync() --> " + e);
            syncResult.stats.numParseExceptions++;
            return;
        } finally {
            if (feedDbHelper != null) {
                feedDbHelper.close();
            }
        }
        Log.v(TAG, "Network synchronization complete");
    }

    /**
     * Given the current parsed feed entries and the local entries, figure
     * out what to do locally. The new entries are inserted locally.
     * The local entries that are nor present in new entries are deleted.
     * The entries that match are updated if any of their values changed.
     *
     * @param currEntries Entries parsed from the feed
     * @param syncResult Object to update with statistics about the sync process
     * @throws IOException
     * @throws XmlPullParserException
     * @throws RemoteException
     * @throws OperationApplicationException
     * @throws ParseException
     */
    public void updateLocalFeedData(DatabaseHelper feedDbHelper,
                                    List<FeedParser.Entry> currEntries, SyncResult syncResult)
            throws IOException, XmlPullParserException, RemoteException,
            OperationApplicationException, ParseException {
        Log.v(TAG, "OoE: " + "updateLocalFeedData()");
        // Changes are collected first and applied afterwards, so the table is not modified while
        // the cursor is still reading it.
        final Map<Integer, ContentValues> entriesToUpdate = new HashMap<>();
        final List<Integer> entriesToDelete = new ArrayList<>();
        final List<ContentValues> entriesToInsert = new ArrayList<>();

        // Keyed by guid, so if the feed repeats a guid the later entry wins. Whatever remains in
        // this map after the scan has no local row and is inserted.
        Map<String, FeedParser.Entry> currentEntries = new HashMap<>();
        for (FeedParser.Entry currEntry : currEntries)
            currentEntries.put(currEntry.guid, currEntry);

        Log.v(TAG, "Fetching local entries for merge");
        Cursor c;
        SQLiteDatabase db = feedDbHelper.getWritableDatabase();
        try {
            c = db.query(
                    "entry",  // The table to query
                    PROJECTION,                               // The columns to return
                    null,                                // The columns for the WHERE clause
                    null,                            // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    null                                 // The sort order
            );
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        assert c != null;
        Log.v(TAG, "Found " + c.getCount() + " local entries. Computing merge solution...");

        // Find stale data
        int id;
        String entryGuid, entryTitle, entryContent, entryLink, entryImageUrl, category;
        long pubDate;
        // Example: local rows A and B, feed entries A and C. A is updated only if a field differs,
        // B is scheduled for deletion, and C stays in the map and is inserted. numEntries counts
        // local rows, not feed entries.
        while (c.moveToNext()) {
            syncResult.stats.numEntries++;
            id = c.getInt(COLUMN_ID);
            entryGuid = c.getString(COLUMN_GUID);
            entryTitle = c.getString(COLUMN_TITLE);
            entryContent = c.getString(COLUMN_CONTENT);
            entryLink = c.getString(COLUMN_LINK);
            entryImageUrl = c.getString(COLUMN_ARTICLE_IMAGE);
            category = c.getString(COLUMN_CATEGORY);
            pubDate = c.getLong(COLUMN_PUB_DATE);
            FeedParser.Entry match = currentEntries.get(entryGuid);

            if (match != null) {
                // Removing the guid means a second local row with the same guid finds no match and
                // is deleted, leaving at most one row per feed guid.
                currentEntries.remove(entryGuid);

                // Any differing field rewrites the whole row, guid included, keyed by its _id.
                if (!match.title.equals(entryTitle) ||
                    !match.content.equals(entryContent) ||
                    !match.link.equals(entryLink) ||
                    !match.articleImage.equals(entryImageUrl) ||
                    !match.category.equals(category) ||
                     match.pubDate != pubDate) {
                    ContentValues values = new ContentValues();
                    values.put("guid", match.guid);
                    values.put("title", match.title);
                    values.put("content", match.content);
                    values.put("link", match.link);
                    values.put("image", match.articleImage);
                    values.put("category", match.category);
                    values.put("pub_date", match.pubDate);
                    entriesToUpdate.put(id, values);
                    syncResult.stats.numUpdates++;
                } else {
                    Log.v(TAG, "No action: " + id);   // entry up to date
                }
            } else {
                Log.v(TAG, "Scheduling delete: " + id);
                entriesToDelete.add(id);
                syncResult.stats.numDeletes++;
            }
        }
        c.close();

        for (FeedParser.Entry entry : currentEntries.values()) {
            Log.v(TAG, "Scheduling insert: entry_id=" + entry.guid);
            ContentValues values = new ContentValues();
            values.put("guid", entry.guid);
            values.put("title", entry.title);
            values.put("content", entry.content);
            values.put("link", entry.link);
            values.put("image", entry.articleImage);
            values.put("category", entry.category);
            values.put("pub_date", entry.pubDate);
            entriesToInsert.add(values);
            syncResult.stats.numInserts++;
        }

        Log.v(TAG, "Merge solution ready. Applying batch update");
        // Inserts, deletes and updates commit together; if any call throws, endTransaction runs
        // without setTransactionSuccessful and rolls them all back.
        db.beginTransaction();
        try {
            for (ContentValues e : entriesToInsert) {
                db.insert(
                        "entry",
                        null,
                        e);
            }
            for (Integer id1 : entriesToDelete) {
                // The id is an Integer taken from the cursor, so concatenation gives a selection
                // such as _id = 42.
                String selection = "_id = " + id1;
                db.delete("entry", selection, null);
            }
            for (Map.Entry<Integer, ContentValues> entry : entriesToUpdate.entrySet()) {
                ContentValues values = entry.getValue();

                String selection = "_id = " + entry.getKey();
                db.update("entry", values, selection, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
