/*
 * Robolectric tests for the feed widgets. They drive the widget providers through broadcasts and a
 * shadowed AppWidgetManager, serve feeds from a TestServer, and check the launcher-side views, RSS
 * and JSON parsing, the sync task and the list rows built by NewsWidgetService. Refresh progress
 * is read back from every broadcast carrying Widget.EXTRA_REFRESH_STATE, in send order. Syncs run
 * on other threads, so await() polls while pumping the main looper, and idleFor moves
 * Robolectric's clock past the widget's delayed view changes.
 */
package com.tormeto.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.R;
import com.tormeto.android.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Registers Host for every test here, so partial updates reach the views the tests inspect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {
	/** The launcher's part: a partial update is applied to the widget's shown view. */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		/**
		 * Reapplies the RemoteViews to the view Robolectric created for each widget id, so a
		 * partial update changes that same view, where view() finds it.
		 */
		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews rv) {
			for (int id : ids) rv.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}

		/**
		 * Wraps the single id in an array so both overloads take one path.
		 */
		@Implementation
		protected void partiallyUpdateAppWidget(int id, RemoteViews rv) {
			partiallyUpdateAppWidget(new int[] {id}, rv);
		}
	}

	/**
	 * URL the syncs in these tests download; each test routes a body for it on its TestServer.
	 */
	static final String FEED = "http://m.example.com/feed/rss.xml";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * createWidget and getViewFor on this shadow act as the launcher that hosts the widgets.
	 */
	final ShadowAppWidgetManager mgr = shadowOf(AppWidgetManager.getInstance(app));

	/**
	 * Builds one RSS item whose link, guid, image and content all derive from id, with category
	 * welt-news; date is only the day part, so "Mon, 01" gives pubDate "Mon, 01 Jan 2024 10:00:00
	 * +0000".
	 */
	static String item(String id, String title, String date) {
		return "<item><title>" + title + "</title><link>http://m.example.com/a/" + id + "</link><guid>g/" + id
				+ "</guid><content:encoded><![CDATA[<p>Text " + id + "</p>\n]]></content:encoded><enclosure url=\"http://m.example.com/i/" + id
				+ ".png\"/><vmh:articleCategory>welt-news</vmh:articleCategory><pubDate>" + date + " Jan 2024 10:00:00 +0000</pubDate></item>";
	}

	/**
	 * Wraps the items in a minimal channel titled F, keeping their order.
	 */
	static String rss(String... items) {
		return "<?xml version=\"1.0\"?><rss><channel><title>F</title>" + String.join("", items) + "</channel></rss>";
	}

	/**
	 * Polls up to 600 times with 50 ms sleeps, about 30 s, idling the main looper each round so
	 * callbacks posted by background syncs run; the final assert fails the test on timeout.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns null when the widget's layout lacks the id, as the cinema layout does for
	 * widget_button1.
	 */
	View view(int widgetId, int viewId) {
		return mgr.getViewFor(widgetId).findViewById(viewId);
	}

	/**
	 * Joins the refresh states of all broadcasts so far, oldest first, e.g. "STARTED DONE";
	 * broadcasts without the extra are skipped.
	 */
	String states() {
		StringBuilder sb = new StringBuilder();
		for (Object i : shadowOf(app).getBroadcastIntents().toArray()) // copied: sync threads add to it
			if (((Intent) i).hasExtra(Widget.EXTRA_REFRESH_STATE)) sb.append(((Intent) i).getStringExtra(Widget.EXTRA_REFRESH_STATE)).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void oldWidgetSyncsFeedShowsIndicatorAndCancelsAlarmWhenRemoved() throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		try (TestServer server = new TestServer()) {
			server.route(FEED, rss(item("101", "T1", "Mon, 01"), item("102", "T2", "Tue, 02")));
			int id = mgr.createWidget(Widget.Old.class, R.layout.widget);
			// Takes the first scheduled alarm; its 41 * 60 * 1000 ms interval is 41 minutes.
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(0);
			assertEquals(41 * 60 * 1000, alarm.interval);
			// The finished sync is expected to show the temporary indicator and keep the refresh
			// button hidden.
			await(() -> view(id, R.id.widget_refresh_temp_indicator).getVisibility() == View.VISIBLE);
			assertEquals("STARTED DONE", states());
			assertEquals(View.GONE, view(id, R.id.widget_btn_refresh).getVisibility());
			// 1600 ms of fake time lets the delayed change run, which swaps the indicator back for
			// the refresh button.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
			assertEquals(View.VISIBLE, view(id, R.id.widget_btn_refresh).getVisibility());
			assertEquals(View.GONE, view(id, R.id.widget_refresh_temp_indicator).getVisibility());

			// A manual refresh and an alarm firing right after a successful download both report
			// NO_ACTION, and no second request reaches the server.
			view(id, R.id.widget_btn_refresh).performClick();
			shadowOf(alarms).fireAlarm(alarm);
			await(() -> states().equals("STARTED DONE NO_ACTION NO_ACTION"));
			assertEquals(1, server.requests.size());

			Activity debug = Robolectric.buildActivity(WidgetDebugActivity.class).setup().get();
			// Entries are listed newest first; pubDate 02 Jan 2024 10:00 UTC gives 1704189600000
			// ms, and category welt-news is shown as Welt.
			assertEquals("  |  1  |  g/102  |  T2  |  http://m.example.com/a/102  |  Text 102  |  http://m.example.com/i/102.png  |  Welt  |  1704189600000  |  \n\n"
					+ "  |  2  |  g/101  |  T1  |  http://m.example.com/a/101  |  Text 101  |  http://m.example.com/i/101.png  |  Welt  |  1704103200000  |  \n\n",
					((TextView) debug.findViewById(R.id.widget_debug_text)).getText().toString());

			// The third button starts an activity whose page hash extra is "#wirtschaft".
			view(id, R.id.widget_button3).performClick();
			assertEquals("#wirtschaft", shadowOf(app).getNextStartedActivity().getStringExtra(Widget.EXTRA_PAGE_HASH));

			// Disabling the widget class must cancel its alarm; idle() first lets the broadcast be
			// delivered.
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Widget.Old.class));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		}
	}

	/**
	 * Marks the feed as just downloaded, so syncs started by the tests report NO_ACTION instead of
	 * downloading.
	 */
	void recentDownload() {
		app.getSharedPreferences(Widget.WIDGET_PREFS, 0).edit().putLong(Widget.PREF_LAST_DOWNLOAD, System.currentTimeMillis()).commit();
	}

	@Test
	public void cinemaIsAcceptedAndItsIconOpensOnOneTapAndRefreshesOnTwo() throws Exception {
		recentDownload();
		int id = mgr.createWidget(Widget.Cinema.class, R.layout.widget_cinema);
		// The config activity finishes at once with RESULT_OK and the same widget id, accepting
		// the cinema widget without asking anything.
		Activity config = Robolectric.buildActivity(WidgetConfigActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertNull(view(id, R.id.widget_button1));
		await(() -> states().equals("NO_ACTION"));
		// Moves past the 1.6 s delay seen in the first test before tapping the icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));

		// One tap shows the hint toast at once but starts the app only after a second of fake
		// time, leaving room for a second tap.
		view(id, R.id.widget_icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Nochmal antippen um neu zu laden.", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ActivityCordovaWebView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Two taps within that second trigger a sync instead, seen as a second NO_ACTION, and
		// start no activity.
		view(id, R.id.widget_icon).performClick();
		view(id, R.id.widget_icon).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> states().equals("NO_ACTION NO_ACTION"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void resizingShowsSecondButtonAboveThreeHundredDpAndIndicatorShowsProgress() throws Exception {
		recentDownload();
		int id = mgr.createWidget(Widget.New.class, R.layout.widget);
		await(() -> states().equals("NO_ACTION")); // the sync onUpdate started has reported
		// 301 and 300 bracket the threshold: a minimum width above 300 dp shows button2, exactly
		// 300 hides it.
		for (int width : new int[] {301, 300}) {
			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, Widget.New.class)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(width > 300 ? View.VISIBLE : View.GONE, view(id, R.id.widget_button2).getVisibility());
		}
		// A STARTED state broadcast is expected to show the progress bar and hide the refresh
		// button.
		app.sendBroadcast(new Intent(Widget.REFRESH_STATE_CHANGED_ACTION).setClass(app, Widget.New.class)
				.putExtra(Widget.EXTRA_REFRESH_STATE, "STARTED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(id, R.id.widget_progress_bar).getVisibility());
		assertEquals(View.GONE, view(id, R.id.widget_btn_refresh).getVisibility());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String hash(View row) {
		// Reads the click response a collection row keeps under the fill-in-intent tag and returns
		// its page hash extra; a row without a click action gives null.
		RemoteViews.RemoteResponse click = (RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent);
		return click == null ? null : click.getLaunchOptions(row).first.getStringExtra(Widget.EXTRA_PAGE_HASH);
	}

	List<View> rows(Class<?> widgetClass, int id) throws Exception {
		// Builds the rows NewsWidgetService would hand the launcher for one widget of the given
		// class.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(NewsWidgetService.class).onGetViewFactory(new Intent()
				.putExtra(Widget.EXTRA_WIDGET_CLASS, widgetClass.getName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The factory calls run on a separate thread, since loading rows downloads images here;
		// get() rethrows any failure from that thread.
		List<RemoteViews> remote = Executors.newSingleThreadExecutor().submit(() -> {
			factory.onDataSetChanged();
			List<RemoteViews> list = new ArrayList<>();
			for (int i = 0; i < factory.getCount(); i++) list.add(factory.getViewAt(i));
			return list;
		}).get();
		List<View> views = new ArrayList<>();
		for (RemoteViews rv : remote) {
			// Marks each row as a collection child, as a list widget's rows are, before inflating
			// it into a throwaway parent.
			rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
			views.add(rv.apply(app, new FrameLayout(app)));
		}
		return views;
	}

	@Test
	public void listRowsShowNewestFirstWithCategoryTimeImageAndArticleHash() throws Exception {
		recentDownload();
		// With an empty table the factory returns no rows, and its first broadcast is a
		// REFRESH_ACTION.
		assertTrue(rows(Widget.Old.class, 1).isEmpty());
		assertEquals(Widget.REFRESH_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());

		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000;
		// Three entries stored out of order, from today, yesterday and three days ago; rows must
		// come back newest first.
		new SyncHelper(app).updateLocalFeedData(new DatabaseHelper(app), Arrays.asList(
				new FeedParser.Entry("g/2", "Zwei", "", "http://m.example.com/apa/apa-9", "", "Welt", now - day),
				new FeedParser.Entry("g/1", "Eins", "Inhalt", "http://m.example.com/a/501", "http://m.example.com/i/1.png", "Sport", now),
				new FeedParser.Entry("g/3", "Drei", "", "x", "", "", now - 3 * day)), new SyncResult());
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		try (TestServer server = new TestServer()) {
			server.route("http://m.example.com/i/1.png", 200, png.toByteArray());
			List<View> old = rows(Widget.Old.class, 1);
			// Old style spaces out the upper-cased category, shows today's time as HH:mm and turns
			// link /a/501 into hash mobilenews/detail/501.
			assertEquals("S P O R T|Eins|" + hm.format(now) + "|mobilenews/detail/501", text(old.get(0), R.id.widget_category)
					+ "|" + text(old.get(0), R.id.widget_title) + "|" + text(old.get(0), R.id.widget_pub_time) + "|" + hash(old.get(0)));
			assertEquals(3, ((BitmapDrawable) ((ImageView) old.get(0).findViewById(R.id.widget_image)).getDrawable()).getBitmap().getWidth());
			// Yesterday's entry gets the "gestern" prefix, and with an /apa/ link its hash takes
			// the guid number: g/2 gives mobilenews/detail/2.
			assertEquals("gestern " + hm.format(now - day) + "|mobilenews/detail/2", text(old.get(1), R.id.widget_pub_time) + "|" + hash(old.get(1)));
			// No image URL hides the image view in the old style.
			assertEquals(View.GONE, old.get(1).findViewById(R.id.widget_image).getVisibility());
			// Entries older than yesterday show date and time; the entry whose link is x has no
			// click hash.
			assertEquals(new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(now - 3 * day), text(old.get(2), R.id.widget_pub_time));
			assertNull(hash(old.get(2)));

			// New style keeps the category unspaced, drops the yesterday prefix and keeps the
			// image view visible without an image.
			List<View> news = rows(Widget.New.class, 1);
			assertEquals("SPORT|" + hm.format(now - day), text(news.get(0), R.id.widget_category) + "|" + text(news.get(1), R.id.widget_pub_time));
			assertEquals(View.VISIBLE, news.get(1).findViewById(R.id.widget_image).getVisibility());

			int cinema = mgr.createWidget(Widget.Cinema.class, R.layout.widget_cinema);
			// Cinema rows size the image by minimum width: below 300 gives 56, 300 to 399 gives
			// 80, 400 gives 96; at 400 the category is spaced out and the content is shown too.
			for (int width : new int[] {299, 300, 400}) {
				Bundle options = new Bundle();
				options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
				AppWidgetManager.getInstance(app).updateAppWidgetOptions(cinema, options);
				View row = rows(Widget.Cinema.class, cinema).get(0);
				assertEquals(width < 300 ? 56 : width < 400 ? 80 : 96, row.findViewById(R.id.widget_image).getLayoutParams().width);
				assertEquals(width < 400 ? "SPORT" : "S P O R T|Inhalt", text(row, R.id.widget_category) + (width < 400 ? "" : "|" + text(row, R.id.widget_content)));
			}
		}
	}

	/**
	 * Runs one New-widget sync to completion and returns the state of the last broadcast, taken as
	 * that sync's final report.
	 */
	String sync() throws Exception {
		new SyncTask(app, Widget.New.class).execute().get();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getStringExtra(Widget.EXTRA_REFRESH_STATE);
	}

	String table() {
		// Lists stored guid:title pairs, newest pubDate first.
		Cursor c = new DatabaseHelper(app).getReadableDatabase().query("entry", new String[] {"guid", "title"}, null, null, null, null, "pub_date DESC");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(c.getString(0)).append(':').append(c.getString(1)).append(' ');
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void syncSkipsRecentDownloadMergesChangesAndFailsWithoutTouchingTheTable() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences(Widget.WIDGET_PREFS, 0);
		try (TestServer server = new TestServer()) {
			server.route(FEED, rss(item("1", "A", "Mon, 01"), item("2", "B", "Tue, 02")));
			// The first sync downloads and stores; the second, right after it, is skipped as
			// recent.
			assertEquals("DONE", sync());
			assertEquals("NO_ACTION", sync());
			// A last-download time an hour in the future does not count as recent, so the next
			// sync downloads again.
			prefs.edit().putLong(Widget.PREF_LAST_DOWNLOAD, System.currentTimeMillis() + 3600000).commit();
			server.route(FEED, rss(item("1", "A2", "Mon, 01"), item("3", "C", "Wed, 03")));
			assertEquals("DONE", sync());
			// The merge renames guid 1 to A2, adds 3 and drops 2, which the new feed no longer
			// carries.
			assertEquals("g/3:C g/1:A2", table());

			prefs.edit().putLong(Widget.PREF_LAST_DOWNLOAD, 0).commit();
			// With the timestamp cleared, the day name Xyz cannot be parsed and the sync fails.
			server.route(FEED, rss(item("4", "D", "Xyz, 04")));
			assertEquals("FAILED", sync());
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
			// With no active network the sync fails too; of five syncs only three reach the
			// server, the no-network one not among them.
			assertEquals("FAILED", sync());
			// Neither failure changes the stored table.
			assertEquals("g/3:C g/1:A2", table());
			assertEquals(3, server.requests.size());
		}
	}

	@Test
	public void jsonPostsAndBareRssItemsBecomeEntries() throws Exception {
		String json = "{\"posts\":[{\"id\":7,\"title_plain\":\"A &amp; B\",\"date\":\"2024-01-02 10:00:00\",\"excerpt\":\"<p>Hi <a href='x'>mehr</a></p>\","
				+ "\"tags\":[{\"title\":\"X\"},{\"title\":\"Y\"}],\"attachments\":[{\"images\":{\"full\":{\"url\":\"F\",\"width\":1200,\"height\":800},"
				+ "\"medium\":{\"url\":\"M\"}}}]},{\"id\":8,\"title_plain\":\"C\",\"attachments\":[]},{\"id\":9}]}";
		// JSON mode decodes title entities, strips the excerpt's tags and link text, joins tags
		// with " | ", takes the medium image, builds the link as remote/<id>, gives a dateless
		// post 0 and yields no entry for post 9, which has only an id.
		List<FeedParser.Entry> entries = FeedParser.parse(new ByteArrayInputStream(json.getBytes("UTF-8")), true);
		// The expected date uses the same pattern, read in the default time zone.
		long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY).parse("2024-01-02 10:00:00").getTime();
		assertEquals(Arrays.asList(new FeedParser.Entry("7", "A & B", "Hi", "remote/7", "M", "X | Y", date),
				new FeedParser.Entry("8", "C", "", "remote/8", "", "", 0)), entries);
		// an RSS item without enclosure and content takes nothing from the item before it
		String bare = item("2", "B", "Tue, 02").replaceAll("(?s)<content:encoded>.*</content:encoded><enclosure[^>]*>", "");
		// Index 1 is the bare item, since entries keep feed order here.
		FeedParser.Entry second = FeedParser.parse(new ByteArrayInputStream(rss(item("1", "A", "Mon, 01"), bare).getBytes("UTF-8")), false).get(1);
		assertEquals("", second.articleImage + second.content);
	}
}
