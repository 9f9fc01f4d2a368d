/*
 * Drives the main activity under Robolectric through its web bridge, navigation bar, back and menu
 * keys, resume, load errors, orientation change and cache pruning. Each test first calls start,
 * which builds the activity from a launcher intent. When asked, start also replays the
 * page-finished callback and the bridge events that leave the app loaded on the dashboard with a
 * slide menu. Bridge events enter as special URLs through the WebView client, and results are read
 * back from the shadow WebView's last evaluated script and last loaded URL. Dialog clicks and
 * timed steps only take effect once the main looper is idled, which press and idle do.
 */
package com.tormeto.android;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static final String H = "http://m.example.com/", INIT = H + "app/?noheader=1", DASH = "window.TormeTo.WebApp.loadPageByHash('#dashboard')";
    ActivityController<ActivityCordovaWebView> ctl;
    ActivityCordovaWebView a;
    WebView wv;
    ShadowWebView sw;
    WebViewClient c;

    /**
     * With ready false only the activity is built, for tests that need no page state or whose
     * WebView may never exist; the shadow, client and bridge fields then stay unset.
     */
    void start(boolean ready) {
        ctl = Robolectric.buildActivity(ActivityCordovaWebView.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        a = ctl.get();
        wv = a.getWebview();
        if (ready) {
            sw = shadowOf(wv);
            c = sw.getWebViewClient();
            // Replays what the real WebView would report once the start URL finishes, since
            // Robolectric never loads pages itself.
            c.onPageFinished(wv, INIT);
            web("pageLoad", "{'page':'favs'}"); // favs: no Netmetrix call
            // The current page is taken from pageAfterTransition events, so this makes the
            // activity treat the app as sitting on the dashboard.
            page("dashboard");
            // One empty menu section is enough to create the slide menu that the back, menu and
            // orientation tests rely on.
            web("setupSlideMenu", "[{'name':'R','className':'','entries':[]}]");
        }
    }

    void web(String event, String json) {
        // The event name and JSON payload are joined with #NL# separators behind the
        // native-communication prefix, the same URL form the page's script sends through the
        // client.
        c.shouldOverrideUrlLoading(wv, "native-communication#NL#" + event + "#NL#" + json);
    }

    void page(String p) {
        web("pageAfterTransition", "{'toPage':'" + p + "'}");
    }

    String js() {
        return sw.getLastEvaluatedJavascript();
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Returns a View visibility constant (VISIBLE or GONE here) for comparison in the assertions.
     */
    int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    static void press(int button) {
        // Clicks a button on whichever alert dialog was shown last, then runs pending main-looper
        // work so the click's effects are visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(0);
    }

    static boolean killed() {
        // ShadowProcess records kill requests instead of ending the test JVM, so this only reports
        // whether the activity asked to kill its own process.
        return ShadowProcess.wasKilled(Process.myPid());
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Starts the activity's config download thread and returns the URL loaded afterwards, or the
     * unchanged URL if a dialog appeared instead.
     */
    String download() throws InterruptedException {
        String before = sw.getLastLoadedUrl();
        a.runXMLDownloadThread();
        // Polls at most 500 times with 10 ms sleeps, about five seconds, stopping as soon as the
        // loaded URL changes or an alert dialog shows; idling the looper lets posted results from
        // the background thread run.
        for (int i = 0; i < 500 && before.equals(sw.getLastLoadedUrl()) && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        return sw.getLastLoadedUrl();
    }

    @Test
    public void onlineConfigStoredRetried() throws Exception {
        try (TestServer s = new TestServer()) {
            // The config file path and the three id elements stay the same in every response; only
            // init_url and host change between rounds.
            String url = H + "app/config/android_53.xml", ids = "<home_hash>#h</home_hash><woosh_app_id>w</woosh_app_id><gcm_app_id>g</gcm_app_id>";
            start(true);
            s.route(url, "<c><init_url>" + H + "v2</init_url>" + ids + "<host>http://h</host></c>");
            // The served init_url H + "v2" is loaded with "?noheader=1" appended.
            assertEquals(H + "v2?noheader=1", download());
            // no host: the stored one
            s.route(url, "<c><init_url>" + H + "v3</init_url>" + ids + "</c>");
            assertEquals(H + "v3?noheader=1", download());
            // The second response has no host element, so the host from the first round is kept.
            assertEquals("http://h", a.host);
            // failed: stored values
            s.route(url, 500, new byte[0]);
            // Loading a blank page first lets download see a URL change even though the stored URL
            // is the same as before.
            wv.loadUrl("about:blank");
            assertEquals(H + "v3?noheader=1", download());
            // One request for each of the three rounds so far.
            assertEquals(3, s.requests.size());
            // nothing stored: 1 try + 16 retries, then the dialog
            a.getSharedPreferences("ActivityCordovaWebView", Context.MODE_PRIVATE).edit().clear().commit();
            download();
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            // The three earlier requests plus seventeen from this round, after which the dialog
            // stops the polling.
            assertEquals(3 + 17, s.requests.size());
        }
    }

    @Test
    public void noNetworkDialog() {
        // With no active network the activity's connectivity check fails at start, so no WebView
        // is created.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(false);
        assertNull(a.getWebview());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        press(BUTTON_POSITIVE);
        // Reload starts the activity again, whose network check asks once more
        a = ctl.get();
        assertFalse(first.isShowing() || a.isFinishing());
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        // Called directly to get a fresh dialog for the negative path, since the positive press
        // above consumed the first one.
        a.showNoNetworkDialog();
        press(BUTTON_NEGATIVE);
        // The negative button both finishes the activity and asks to kill the process.
        assertTrue(a.isFinishing() && killed());
    }

    @Test
    public void navBarAndUpdateTitle() {
        start(true);
        click(R.id.nav_bar_logo);
        assertEquals("$('#pageTitle').click()", js());
        click(R.id.nav_bar_reload);
        assertEquals("window.TormeTo.Article.reload()", js());
        assertEquals(View.VISIBLE, shown(R.id.nav_bar_progress));
        // The title arrives with spaces around it and is shown trimmed; the settings value
        // contains a single quote.
        web("updateTitle", "{'title':' Wetter ','page':'wetter','settings':\"w'x\"}");
        assertEquals("Wetter", ((TextView) a.findViewById(R.id.nav_bar_title)).getText().toString());
        click(R.id.nav_bar_settings);
        // The quote in the settings value is escaped with a backslash when it is placed inside the
        // single-quoted script argument.
        assertEquals("window.TormeTo.Dialogs.openSettings('w\\'x')", js());
        web("updateTitle", "{'title':'Sport','page':'sport'}");
        // An update without a settings key hides the settings button.
        assertEquals(View.GONE, shown(R.id.nav_bar_settings));
        page("sport");
        // Away from the dashboard the back button sends the page to the dashboard; on the
        // dashboard it opens the slide menu instead.
        click(R.id.navbar_menu_back);
        assertEquals(DASH, js());
        page("dashboard");
        click(R.id.navbar_menu_back);
        assertTrue(a.slideMenu.isActive());
        // without the native nav bar the page shows the title itself
        a.nav_bar = false;
        web("updateTitle", "{'title':\"Paul's\",'page':'dashboard'}");
        // With the bar off, the title goes into the page's own title element, with the apostrophe
        // escaped the same way as the settings value.
        assertEquals("$('#pageTitle').html('Paul\\'s');", js());
    }

    @Test
    public void backAndMenuKeys() {
        start(true);
        // A plain http URL that is not a bridge message opens an extra view inside the external
        // container.
        c.shouldOverrideUrlLoading(wv, "http://x/");
        ViewGroup ext = a.findViewById(R.id.ext_web_view_container);
        assertEquals(1, ext.getChildCount());
        // Back is handled in a fixed order: the external view is closed first, then an open slide
        // menu, then WebView history, then a page other than the dashboard returns to it, and only
        // on the dashboard is the exit dialog shown.
        a.onBackPressed();
        assertEquals(0, ext.getChildCount());
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertTrue(a.slideMenu.isActive());
        a.onBackPressed();
        assertFalse(a.slideMenu.isActive());
        page("sport");
        sw.setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        sw.setCanGoBack(false);
        a.onBackPressed();
        assertEquals(DASH, js());
        page("dashboard");
        a.onBackPressed();
        press(BUTTON_NEGATIVE);
        // Cancelling the exit dialog keeps the activity running; only the positive button finishes
        // it and kills the process.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing() && killed());
    }

    void resumeAfter(int minutes) {
        ctl.pause();
        // Written after pause so that on resume the activity sees a pause that many minutes old;
        // the long multiplier keeps the millisecond value in long arithmetic.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putLong("pauseTS", new Date().getTime() - minutes * 60000L).commit();
        ctl.resume();
    }

    @Test
    public void resumeReloads() {
        start(true);
        // Six minutes away reloads the article and shows the splash image again, which a further
        // 2000 ms of looper time hides.
        resumeAfter(6);
        assertEquals("window.TormeTo.Article.reload()", js());
        assertEquals(View.VISIBLE, shown(R.id.imageLoading1));
        idle(2000);
        assertEquals(View.GONE, shown(R.id.imageLoading1));
        page("sport");
        a.loadScript("m");
        // Four minutes away triggers nothing, so the marker script "m" is still the last one
        // evaluated.
        resumeAfter(4);
        assertEquals("m", js());
                // An empty page hash from the widget extra names no page, and after six minutes
                // away from the sport page the resume falls back to the dashboard.
                a.getIntent().putExtra("com.tormeto.android.widget.NewsWidgetProvider.EXTRA_PAGE_HASH", "");
        resumeAfter(6);
        assertEquals(DASH, js());
        // the next resume only
        web("libraryUpdateReady", "{}");
        wv.loadUrl("about:blank");
        // The resume right after libraryUpdateReady clears the cache and reloads the start URL;
        // the next one, below, leaves the blank page in place.
        ctl.pause().resume();
        assertTrue(sw.wasClearCacheCalled());
        assertEquals(INIT, sw.getLastLoadedUrl());
        wv.loadUrl("about:blank");
        ctl.pause().resume();
        assertEquals("about:blank", sw.getLastLoadedUrl());
    }

    @Test
    public void loadErrorsAndOnMessage() throws Exception {
        start(true);
        // With history available, a load error goes back instead of reloading.
        sw.setCanGoBack(true);
        c.onReceivedError(wv, -2, "x", "http://x/");
        assertEquals(1, sw.getGoBackInvocations());
        sw.setCanGoBack(false);
        // Without history the first three errors reload the start URL; on the fourth (i == 3) the
        // blank page stays and the process is killed.
        for (int i = 0; i < 4; i++) {
            wv.loadUrl("about:blank");
            c.onReceivedError(wv, -2, "x", "http://x/");
            assertEquals(i == 3 ? "about:blank" : INIT, sw.getLastLoadedUrl());
            assertEquals(i == 3, killed());
        }
        // Resets the recorded kill so the final exit check only sees the exit message.
        ShadowProcess.clearKilledProcesses();
        a.onMessage("splashscreen", "show");
        assertTrue(a.splashDialog.isShowing());
        a.onMessage("splashscreen", "hide");
        // Hiding the splash drops the dialog reference, so it is null rather than merely not
        // showing.
        assertNull(a.splashDialog);
        wv.setVisibility(View.GONE);
        // Stopping the spinner makes a hidden WebView visible again.
        a.onMessage("spinner", "stop");
        assertEquals(View.VISIBLE, wv.getVisibility());
        // host lookup: nothing; errorUrl extra: loaded; else the dialog
        JSONObject err = new JSONObject("{'errorCode':-2,'description':'d','url':'http://x/'}");
        a.onMessage("onReceivedError", err);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        a.getIntent().putExtra("errorurl", "http://x/e");
        a.onMessage("onReceivedError", err);
        assertEquals("http://x/e", sw.getLastLoadedUrl());
        a.getIntent().removeExtra("errorurl");
        // Error code -1 with no errorurl extra hides the WebView.
        a.onMessage("onReceivedError", err.put("errorCode", -1));
        assertEquals(View.GONE, wv.getVisibility());
        a.onMessage("exit", null);
        assertTrue(killed());
    }

    @Test
    public void orientationChange() {
        start(true);
        // Lets the start-up timers settle before the change, so the script seen afterwards can
        // only come from the orientation change.
        idle(200);
        a.loadScript("m");
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the configuration change the same WebView sits inside the new layout's container
        // and the slide menu is rebuilt.
        ctl.configurationChange(land);
        assertSame(a.findViewById(R.id.web_view_container), wv.getParent());
        assertNotNull(a.slideMenu);
        idle(200);
        // The orientation script only runs after another 200 ms on the looper, replacing the
        // marker "m".
        assertEquals("window.onorientationchange()", js());
        a.nav_bar = false;
        a.onConfigurationChanged(land);
        // With the nav bar off, the reload button gets no left margin.
        assertEquals(0, ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.reload_button).getLayoutParams()).leftMargin);
    }

    @Test
    public void cachePruneAndImageCacheOnDestroy() throws Exception {
        start(false);
        File dir = a.getCacheDir(), old = new File(dir, "d/old"), fresh = new File(dir, "d/new"), img = new File(dir, "images/i");
        old.getParentFile().mkdirs();
        img.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && fresh.createNewFile() && img.createNewFile());
        // The old file's timestamp is set three days back, 3 × 86,400,000 ms.
        old.setLastModified(new Date().getTime() - 3 * 86400000L);
        // With a limit of 4 the three-day-old file survives; with 2 it is removed, while the fresh
        // file and the images folder are kept.
        ActivityCordovaWebView.clearCache(a, 4);
        assertTrue(old.exists());
        ActivityCordovaWebView.clearCache(a, 2);
        assertFalse(old.exists());
        assertTrue(fresh.exists() && img.exists());
        ctl.destroy();
        // Destroying the activity removes the image cache that pruning leaves alone.
        assertFalse(img.exists());
    }
}
