/*
 * Backs the rows of a home-screen list widget with articles read from the local "entry" table,
 * newest publication date first. onDataSetChanged keeps a cursor open across calls and re-queries
 * only when a newer download is recorded in preferences. getCount, getViewAt, getItemId and
 * getLoadingView read that cursor and the size bucket that getCount sets for the Cinema widget. A
 * failed query, an empty table or a count request broadcasts a refresh action to the widget class,
 * throttled by the last attempt time. Article images come from a shared bitmap cache or are
 * downloaded, and URLs that failed recently are skipped for a minute.
 */
package com.tormeto.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.common.base.Stopwatch;
import com.tormeto.android.R;
import com.tormeto.android.classes.CheckNetwork;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Holds one widget instance's cursor, size bucket and refresh timestamps; the instance counter is
 * static and only logged.
 */
class ListViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "ListViewsFactory";

	private Context mContext;
	private DatabaseHelper mDatabaseHelper;

	private static final String[] PROJECTION = { "_id", "title", "content", "link", "image", "guid", "category", "pub_date" };
	private static final int idColIndex = 0;
	private static final int titleColIndex = 1;
	private static final int contentColIndex = 2;
	private static final int linkColIndex = 3;
	private static final int imageColIndex = 4;
	private static final int guidColIndex = 5;
	private static final int categoryColIndex = 6;
	private static final int pubDateColIndex = 7;
	
	private Cursor mCursor;
	private String mArticleHashNoId;
	/**
	 * Id of the widget being served, read from the intent; construction fails without it.
	 */
	private int mWidgetId;
	private String mPackageName;
	private PowerManager.WakeLock mWakeLockBmp;
	/**
	 * Widget subclass (New, Old or Cinema) that picks layouts, date format and the broadcast
	 * target.
	 */
	private Class mWidgetClass;
	/**
	 * Size bucket for Cinema layouts; it only changes in setSize, which getCount calls.
	 */
	private Widget.Size mSize = Widget.Size.NORMAL;
	/**
	 * Static so that every factory instance locks the same singleton bitmap cache.
	 */
	private static final Object STATIC_BMP_CACHE_LOCK = new Object();
	/**
	 * Time of the last successful query; -1 means none yet and forces a query.
	 */
	private long mLastQuery = -1;
	/**
	 * Time refresh was last broadcast; -1 makes the first check pass the ten-minute test.
	 */
	private long mLastRefreshAttempt = -1;
	/**
	 * URL cache keys whose download failed, mapped to the failure time; pruned in checkReachable.
	 */
	private HashMap<String, Long> mUnreachableUrls = new HashMap<String, Long>();
	private boolean mJsonWidget = false;
	private static int sInstanceCount = 0;
	
	/**
	 * Throws if the intent lacks a widget id or the widget class name can't be loaded, so a
	 * factory never exists without both.
	 */
	public ListViewsFactory(Context context, Intent intent) throws Exception {
		sInstanceCount++;
		Log.v(TAG, "++instance count: " + sInstanceCount);

		this.mContext = context;
		mDatabaseHelper = new DatabaseHelper(mContext);
		mArticleHashNoId = mContext.getString(R.string.article_hash_no_id);
		mJsonWidget = mContext.getResources().getBoolean(R.bool.json_widget);
		// For the JSON variant the article hash prefix gets an extra path segment before the
		// article id is appended in getViewAt.
		if (mJsonWidget)
			mArticleHashNoId += "remote/";
		
		mWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			throw new Exception("Constructor() --> Can't get widget id");
		mPackageName = context.getPackageName();
		PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLockBmp = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ListViewsFactory");

		try {
			mWidgetClass = Class.forName(intent.getStringExtra(Widget.EXTRA_WIDGET_CLASS));
		} catch (Exception e) {
			Log.e(TAG, "Constructor() --> Can't get EXTRA_WIDGET_CLASS");
			throw e;
		}
	}
	
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		// Closes the cursor before the database helper that produced it.
		sInstanceCount--;
		Log.v(TAG, "--instance count: " + sInstanceCount);

		if (mCursor != null)
			mCursor.close();
		
		if (mDatabaseHelper != null)
			mDatabaseHelper.close();
	}

	@Override
	public void onDataSetChanged() {
		Log.v(TAG, "OoE: onDataSetChanged()");
		
		// Read first so a timestamp in the future is reset to 0 before it is compared with
		// mLastQuery.
		Long lastDownload = getLastDownload();
		
		if (lastDownload == Widget.NEVER_DONE)
		{
			Log.w(TAG, "dowload never done");
			triggerRefresh();
		}
		else
		{
			long currTime = System.currentTimeMillis();
			
			// With mLastQuery at 0, any lastDownload of 0 or more forces a fresh query below.
			if (mLastQuery > currTime)
				// system time must have been changed back -> reset
				mLastQuery = 0;
			
			try
			{
				// Re-queries when nothing was queried yet, a download finished at or after the
				// last query, or the current cursor is missing or empty; otherwise the open cursor
				// is kept.
				if (mLastQuery == -1 || lastDownload >= mLastQuery || mCursor == null || mCursor.getCount() == 0)
				{
					if (mCursor != null)
					{
						mCursor.close();
						mCursor = null;
					}
					mCursor = mDatabaseHelper.getReadableDatabase().query("entry", PROJECTION, null, null, null, null, "pub_date DESC");
					// An empty table is handled as a failure so the catch block drops the cursor
					// and asks for a download.
					if (mCursor.getCount() == 0)
						throw new Exception("count is 0");
				}
				else {
					// nothing to do
					return;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "onDataSetChanged", e);
				if (mCursor != null)
				{
					mCursor.close();
					mCursor = null;
				}
				triggerRefresh();
				return;
			}
			
			// Only reached after a successful query, so a failed query leaves the previous
			// timestamp and the next call tries again.
			mLastQuery = currTime;
		}
	}

	/**
	 * Returns the stored download time, or NEVER_DONE if none is stored; a stored time later than
	 * now is reset to 0 and written back.
	 */
	private Long getLastDownload() {
		// get preference time stamp for last table refresh
		SharedPreferences preferences = mContext.getSharedPreferences(Widget.WIDGET_PREFS, Context.MODE_PRIVATE);
		long lastDownload = preferences.getLong(Widget.PREF_LAST_DOWNLOAD, Widget.NEVER_DONE);
		
		if (lastDownload > System.currentTimeMillis())
		{
			// system time must have been changed back -> set lastDownload to 0
			lastDownload = 0;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(Widget.PREF_LAST_DOWNLOAD, 0);
			editor.apply(); 
		}
		
		return lastDownload;
	}

	@Override
	public int getCount() {
		Log.v(TAG, " OoE getCount()");
		int count = 0;
		try
		{
			// Runs on every count request; triggerRefresh itself limits how often the broadcast
			// really goes out.
			triggerRefresh();
			// The size bucket must be set here, before getViewAt, getItemId and getLoadingView
			// choose layouts from it.
			if (mWidgetClass.equals(Widget.Cinema.class))
				setSize();

			if (mCursor == null)
			{
				Log.w(TAG, "getCount() --> cursor is null");
				count = 0;
			} 
			else
			{
				count = mCursor.getCount();
				if (count == 0)
					Log.w(TAG, "getCount() count is 0");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "getCount() --> threw", e);
			count = 0;
		}
		
		return count;
	}

	/**
	 * Broadcasts REFRESH_ACTION only with network and either no attempt in the last 10 minutes, or
	 * a download older than 10 minutes and no attempt in the last 2. Example: an attempt 3 minutes
	 * ago with a 15-minute-old download sends again; an attempt 1 minute ago doesn't.
	 */
	private void triggerRefresh() {
		try
		{
			long currTime = System.currentTimeMillis();
			if (currTime < mLastRefreshAttempt)
				// system time must have been changed back -> reset
				mLastRefreshAttempt = 0;
			
			if (CheckNetwork.isInternetAvailable(mContext))
			{
				final long RETRY_INTERVAL = 10 * 60 * 1000;
				final long RETRY_INTERVAL_2 = 2 * 60 * 1000;
				// refresh if the last attempt is long ago, or if the last download is old
				// and the last attempt is not too recent
				if (currTime - mLastRefreshAttempt > RETRY_INTERVAL ||
						(currTime - getLastDownload() > RETRY_INTERVAL && currTime - mLastRefreshAttempt > RETRY_INTERVAL_2))
				{
					// Stamped before sending, so a broadcast that throws still counts as an
					// attempt.
					mLastRefreshAttempt = currTime;
					Intent intent = new Intent(mContext, mWidgetClass);
					intent.setAction(Widget.REFRESH_ACTION);
					mContext.sendBroadcast(intent);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "triggerRefresh threw", e);
		}
	}
	
	private void setSize()
	{
		// Default width used below API 16 or when the options can't be read, which gives NORMAL.
		int width = 290;
		
		try
		{
			if (Build.VERSION.SDK_INT >= 16)
			{
				Bundle options = AppWidgetManager.getInstance(mContext).getAppWidgetOptions(mWidgetId);
				width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "onDataSetChanged() can'T get size");
		}

		// Example: a minimum width of 290 gives NORMAL, 350 gives LARGE, 400 or more gives XLARGE.
		if (width < 300)
			mSize = Widget.Size.NORMAL;
		else if (width < 400)
			mSize = Widget.Size.LARGE;
		else
			mSize = Widget.Size.XLARGE;
	}

	@Override
	public boolean hasStableIds() {
		// getItemId builds ids from the row id and the layout type, so they stay the same while
		// the data and size don't change.
		return true;
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
		
		if (mCursor == null)
			Log.e(TAG, "getItemId() -> mCursor in null");
		else {
			try
			{
				if (!mCursor.moveToPosition(position))
					Log.e(TAG, "getItemId(" + position + ") --> Cursor move didn't succeed.");
				
				// If the move failed, getInt throws and the catch leaves id at 0.
				id = mCursor.getInt(idColIndex);
				
				// concatenate id and layoutType to prevent two items with same id, but different layout
				int new_layout_type;
				// Layout type is 1 plus the size ordinal, so it is never 0 while a size is set.
				new_layout_type = mSize == null ? 0 : mSize.ordinal() + 1;

				// make the concatenation work with signed int by using max 31 bits for id
				final long shift = 2147483647L;
				// Example: for a size ordinal of 0 and row id 42 the type is 1 and the id is
				// 2147483647 + 42 = 2147483689; with ordinal 1 the same row gives 4294967336.
				id = (shift * new_layout_type) + id;
			}
			catch (Exception e)
			{
				Log.e(TAG, "getItemId() -> can't get id; Exception: " + e);
			}
		}

		return id;
	}
	
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews result;

		try
		{
			long startTime = System.nanoTime();
			
			if (mCursor == null)
			{
				result = getErrorView(null, "mCursor is null");
				return result;
			}
			
			if (!mCursor.moveToPosition(position))
			{
				result = getErrorView(null, "unable to get cursor.");
				return result;
			}

			FeedParser.Entry entry;
			try {
				// Reads the columns by PROJECTION index, so the projection order and these indices
				// must match.
				entry = getEntry(mCursor);
			} catch (Exception e) {
				result = getErrorView(e, "cant get data from DB");
				return result;
			}

			// Throws UnsupportedOperationException for an unknown widget class; the outer catch
			// handles it.
			result = getRemoteViewsByWidgetClass(mWidgetClass);
			
			CharSequence widgetCategoryText;
			if (!mJsonWidget)
			{
				// Old widgets and XLARGE Cinema widgets show the upper-cased category with spaces
				// between letters.
				if (mWidgetClass.equals(Widget.Old.class) ||
						(mWidgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.XLARGE))
					widgetCategoryText = getWithInsertedSpaces(entry.category.toUpperCase());
				else
					widgetCategoryText = entry.category.toUpperCase();
			}
			else
				widgetCategoryText = entry.category;
			
			result.setTextViewText(R.id.widget_category, widgetCategoryText);
			result.setTextViewText(R.id.widget_title, entry.title);
			result.setTextViewText(R.id.widget_pub_time, getTimeString(entry.pubDate));
			if (mWidgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.XLARGE)
				result.setTextViewText(R.id.widget_content, entry.content);
			// Without an id the row gets no fill-in intent, so tapping it sends no page hash.
			String article_id = getArticleId(entry.link, entry.guid);
			if (article_id != null)
			{
				String articleIdHash = mArticleHashNoId + article_id;
				Intent fillInIntent = new Intent();
				fillInIntent.putExtra(Widget.EXTRA_PAGE_HASH, articleIdHash);
				result.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
			} else
				Log.e(TAG, "can't build article url");
	
			boolean measureBmpTime = false;
			Bitmap bmp = null;
			Stopwatch w = null;
			if (entry.articleImage != null && !entry.articleImage.isEmpty())
			{
				try
				{
					bmp = getArticleBitmap(mContext, entry.articleImage);
				}
				catch (Exception e)
				{
					Log.e(TAG, "getViewAt can't get bmp", e);
				}
			}

			// When no image is available the Old layout hides the image view, the JSON variant
			// shows a default drawable, and otherwise the view keeps what its layout defines.
			if (bmp == null && mWidgetClass == Widget.Old.class)
			{
				result.setViewVisibility(R.id.widget_image, View.GONE);
			}
			else if (bmp == null && mJsonWidget)
			{
				result.setImageViewResource(R.id.widget_image, R.drawable.json_widget_def_image);
			}
			else if (bmp != null)
			{
				result.setImageViewBitmap(R.id.widget_image, bmp);
			}
			
			if (measureBmpTime)
				Log.d(TAG, "bmp took[ms]: " + w.stop().elapsed(TimeUnit.MILLISECONDS));
			Log.v(TAG, "PERF getViewAt(" + position + ") total: " + (System.nanoTime()-startTime)/1000000f + " ms");
			
			return result;
		} catch (Exception e) {
			result = getErrorView(e, "getViewAt() thew: " + e);
		}
		
		return result;
	}

	private RemoteViews getErrorView(Exception e, String errorString) {
		return null;
	}

	/**
	 * Puts a space between each pair of characters: a string of length n becomes 2n-1 characters,
	 * so "NEWS" becomes "N E W S". Null or single-character strings are returned unchanged.
	 */
	private CharSequence getWithInsertedSpaces(String string) {
		CharSequence widgetCategoryText;
		if (string != null && string.length() >= 2)
		{
			final int RIGHT_JUSTIFY_BUG_MULTIPLIER = 2;
			final int RIGHT_JUSTIFY_BUG_SUBTRACTION = 1;
			StringBuilder widgetCategoryTextSpaced = new StringBuilder(string.length() * RIGHT_JUSTIFY_BUG_MULTIPLIER - RIGHT_JUSTIFY_BUG_SUBTRACTION);
			for (int i = 0; i < string.length() * RIGHT_JUSTIFY_BUG_MULTIPLIER - RIGHT_JUSTIFY_BUG_SUBTRACTION; i++)
				widgetCategoryTextSpaced.append(i%RIGHT_JUSTIFY_BUG_MULTIPLIER==0? string.charAt(i/RIGHT_JUSTIFY_BUG_MULTIPLIER) : ' ');
			widgetCategoryText = widgetCategoryTextSpaced;
		}
		else
			widgetCategoryText = string;
		
		return widgetCategoryText;
	}

	/**
	 * Cinema layouts depend on mSize, so setSize must have run; any other class throws.
	 */
	private RemoteViews getRemoteViewsByWidgetClass(Class widgetClass)
	{
		RemoteViews result;

		if (widgetClass.equals(Widget.New.class))
			result = new RemoteViews(mPackageName, R.layout.widget_item_new);
		else if (widgetClass.equals(Widget.Old.class))
			result = new RemoteViews(mPackageName, R.layout.widget_item);
	    else if (widgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.NORMAL)
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_cinema);
	    else if (widgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.LARGE)
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_cinema_large);
	    else if (widgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.XLARGE)
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_cinema_xlarge);
	    else
		{
			throw new UnsupportedOperationException();
		}
		
		return result;
	}

	private FeedParser.Entry getEntry(Cursor cursor) {
		return new FeedParser.Entry(cursor.getString(guidColIndex), cursor.getString(titleColIndex), cursor.getString(contentColIndex), cursor.getString(linkColIndex),
				cursor.getString(imageColIndex), cursor.getString(categoryColIndex), cursor.getLong(pubDateColIndex));
	}

	private String getTimeString(long pubTimeStamp) {
	    Date pubDate = new Date(pubTimeStamp);

	    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	    String strTime = timeFormat.format(pubDate);
		// Widget.New always shows only the "HH:mm" time.
		if (!mWidgetClass.equals(Widget.New.class))
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(pubDate);
	
			Calendar current = Calendar.getInstance();
			
			// Others compare the date with today, then with yesterday ("gestern"). Any
			// other day gets "dd.MM HH:mm".
			if (cal.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR) || cal.get(Calendar.YEAR) != current.get(Calendar.YEAR))
			{
				// Calendar rolls the year back here, so a January 1 date still finds December 31
				// of the previous year as yesterday.
				current.add(Calendar.DATE, -1);
				
				if (cal.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR) || cal.get(Calendar.YEAR) != current.get(Calendar.YEAR))
				{
					SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault());
				    strTime = dayFormat.format(pubDate);
				}
				else
					strTime = "gestern " + strTime;
			}
		}
	    
	    return strTime;
	}
	
	/**
	 * Takes the last "/"-separated segment of the link; if it contains "apa", the last segment of
	 * the guid is used. Example: "a/b/123" gives "123". A link or guid with no "/" yields null.
	 */
	private String getArticleId(String link, String guid) {
		String result = null;
		String[] links = link.split("/");
		if (links.length >= 2)
		{
			result = links[links.length - 1];
			if (result.contains("apa"))
			{
				links = guid.split("/");
				if (links.length >= 2)
					result = links[links.length -1];
				else
					result = null;
			}
		}
		
		return result;
	}

	@Override
	public RemoteViews getLoadingView() {
		RemoteViews result;
	    // Must choose the same layout as getRemoteViewsByWidgetClass, so that placeholder and row
	    // match for each widget class and size.
	    if (mWidgetClass.equals(Widget.New.class))
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_loading_new);
	    else if (mWidgetClass.equals(Widget.Old.class))
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_loading);
	    else if (mWidgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.NORMAL)
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_loading_cinema);
	    else if (mWidgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.LARGE)
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_loading_cinema_large);
	    else if (mWidgetClass.equals(Widget.Cinema.class) && mSize == Widget.Size.XLARGE)
	    	result = new RemoteViews(mPackageName, R.layout.widget_item_loading_cinema_xlarge);
	    else
	    {
			throw new UnsupportedOperationException();
		}

	    return result;
	}

	@Override
	public int getViewTypeCount() {
		// Cinema uses three row layouts, one per size bucket; the other classes use one.
		return mWidgetClass.equals(Widget.Cinema.class) ? 3 : 1;
	}

	/**
	 * Returns a cached bitmap if present; otherwise downloads it when network is up and the URL
	 * hasn't failed in the last minute, and returns null if it stays unavailable.
	 */
	private Bitmap getArticleBitmap(Context context, String strUrl)
	{
		if (context == null || strUrl == null || strUrl.isEmpty())
			throw new IllegalArgumentException("getArticleBitmap(" + context + ", " + strUrl + ")");
		
		BitmapLruCache cache = BitmapLruCacheSingleton.getInstance(context);
		Bitmap bmp = null;
		// the cache key skips the first characters of the url
		final int SKIP_PROTOCOL_LENGTH = 11;
		// Throws StringIndexOutOfBoundsException for URLs shorter than 11 characters; getViewAt
		// catches it.
		String keySkipProtocol = strUrl.substring(SKIP_PROTOCOL_LENGTH);

		CacheableBitmapDrawable cBmp;
		synchronized (STATIC_BMP_CACHE_LOCK) {
			cBmp = cache.get(keySkipProtocol);
		}
		if (cBmp != null)
			bmp = cBmp.getBitmap();
		
		if (bmp != null)
			// cache hit
			Log.v(TAG, "OoE: getArticleBitmap(" + strUrl + ") has a cache hit.");
		else 
		{
			if (!CheckNetwork.isInternetAvailable(context)) {
				Log.v(TAG, "getArticleBitmap(" + strUrl + ") --> can't download image, because no network available");
			}
			else if (!checkReachable(keySkipProtocol))
			{
				Log.w(TAG, "getArticleBitmap(" + strUrl + ") -> url was unreachable, not retrying now, returning null");
			}
			else
			{
				Log.v(TAG, "OoE: getArticleBitmap(" + strUrl + ") is loading Image.");
				// cache miss
				HttpURLConnection connection = null;
				try {
					// The partial wake lock keeps the CPU awake for the download and is released
					// in finally.
					mWakeLockBmp.acquire();
					
					URL url = new URL(strUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(2000);
					connection.setReadTimeout(10000);
					InputStream is = connection.getInputStream();
					synchronized (STATIC_BMP_CACHE_LOCK) {
						// The cache decodes the stream and returns the drawable, which is read
						// right after the lock is left.
						cBmp = cache.put(keySkipProtocol, is);
					}
					bmp = cBmp.getBitmap();
					
					if (bmp == null)
						throw new Exception("getArticleBitmap --> bmp is null");
				} catch (Exception e) {
					Log.e(TAG, "getArticleBitmap(" + strUrl + ") download failed", e);
					// Records the failure so checkReachable blocks this key for the next 60
					// seconds.
					mUnreachableUrls.put(keySkipProtocol, System.currentTimeMillis());
				} finally {
					if (connection != null)
						connection.disconnect();
					mWakeLockBmp.release();
				}
			}
		}
		
		return bmp;
	}

	/**
	 * First drops entries older than 60 seconds, then reports false if the key is still listed.
	 * Example: a failure 30 seconds ago blocks the key; one 61 seconds ago is removed and the key
	 * is tried again.
	 */
	private boolean checkReachable(String url) {
		boolean result = true;

		long currTime = System.currentTimeMillis();
		
		// remove old entries
		final long RETRY_INTERVAL = 60 * 1000;
		Iterator<Map.Entry<String, Long>> it = mUnreachableUrls.entrySet().iterator();
		Map.Entry<String, Long> pair;
		while (it.hasNext())
		{
			pair = it.next();
			// A failure time in the future means the clock went back; setting it to 0 makes the
			// next check remove it.
			if (pair.getValue() > currTime)
				pair.setValue(0L);
			if (currTime - pair.getValue() > RETRY_INTERVAL)
				it.remove();
		}

		if (mUnreachableUrls.containsKey(url))
			result = false;
		
		return result;
	}
}
