/*
 * Robolectric tests of the activity's tracking and location work. IOLSession's session and
 * active-activity count are expected to follow the tracking preference and the activity lifecycle.
 * OEWA requests and GA screen hits are triggered by page events, and a survey check runs on
 * resume. Netmetrix cookies are kept in preferences and in MyCookieStore. Location fixes reach the
 * page as JavaScript, but only while the activity is resumed. Measurement requests are caught by a
 * proxy: TestServer in one test and a raw socket server in the other, where the Set-Cookie
 * spelling matters.
 */
package com.tormeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.Tracker;
import com.tormeto.android.classes.MyCookieStore;

import de.infonline.lib.IOLSession;
import de.spring.mobile.survey.SpringMobileSurvey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Job 15 (IVW, OEWA, Google Analytics, Netmetrix) and job 16 (GPS). */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static final String OEWA = "http://m-vol.oewabox.at/cgi-bin/ivw/CP/";
    private static final String NMX = "http://fm1today.wemfbox-test.ch/cgi-bin/ivw/CP/apps/fm1today/android/phone";
    /**
     * The expected call is this prefix followed by latitude, longitude and fix time, separated by
     * ", ".
     */
    private static final String POS = "window.TormeTo.WebApp.updatePosition(";

    private ActivityController<ActivityCordovaWebView> ctl;
    private ActivityCordovaWebView act;
    private WebView web;

    /**
     * Kept apart from the test bodies so that a test can prepare session or location state before
     * the activity is created.
     */
    private void start() {
        ctl = Robolectric.buildActivity(ActivityCordovaWebView.class, new Intent(Intent.ACTION_MAIN)).setup();
        act = ctl.get();
        web = act.getWebview();
    }

    private void page(String event, String data) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "native-communication#NL#" + event + "#NL#" + data);
    }

    private String js() {
        // Runs posted main-looper work first, so scripts evaluated from callbacks have been
        // executed before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s, running the main looper on each round; the final
        // assertion fails the test on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ToggleButton settingsToggle() {
        // Each call builds a new settings activity, so the toggle's state reflects the stored
        // preference at the time it is created.
        return Robolectric.buildActivity(ActivityTrackingSettings.class).setup().get().findViewById(R.id.ivw_setting);
    }

    @Test
    public void ivwSessionFollowsPreferenceAndActivitiesReportStartStop() {
        TormetoApplication app = (TormetoApplication) RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The session is terminated and app startup is rerun, so the running session seen next
        // comes from onCreate.
        IOLSession.terminateSession();
        app.onCreate();
        assertTrue(IOLSession.isSessionRunning());
        // Taken as a baseline, because activities from earlier work may already be counted.
        int active = IOLSession.getActiveActivities();
        start();
        assertEquals(active + 1, IOLSession.getActiveActivities());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.example.com/app/");
        // Finishing the page load injects the session's multi identifier into the page as a global
        // variable.
        assertEquals("window.ivwMultiIdentifier = \"" + IOLSession.getMultiIdentifier() + "\"", js());
        ctl.pause().stop();
        assertEquals(active, IOLSession.getActiveActivities());

        ToggleButton toggle = settingsToggle();
        assertTrue(toggle.isChecked());
        // Switching the toggle off both stores false and stops the session; rerunning onCreate
        // below then does not restart it.
        toggle.performClick();
        assertFalse(sp.getBoolean("prefswitch_ivw_tracking", true) || IOLSession.isSessionRunning());
        app.onCreate();
        assertFalse(IOLSession.isSessionRunning());
        assertFalse(settingsToggle().isChecked());
        // This is still the first toggle, now unchecked, so clicking it switches tracking back on.
        toggle.performClick();
        assertTrue(sp.getBoolean("prefswitch_ivw_tracking", false) && IOLSession.isSessionRunning());
    }

    @Test
    public void pageSendsOewaPathsAndGaScreensResumeChecksSurvey() throws Exception {
        // Baseline for survey checks, since the counter is not reset between tests.
        int checks = SpringMobileSurvey.getCheckCount();
        try (TestServer server = new TestServer()) {
            start();
            // A full OEWA URL is cut down, so news/politik/iphone/VOLMOBIL becomes news/politik,
            // while the bare path "sport" gets the OEWA prefix added in front.
            page("trackOEWA", OEWA + "news/politik/iphone/VOLMOBIL");
            page("trackOEWA", "sport");
            page("trackGA", "dashboard");
            page("trackGA", "article/5");
            // Only the two OEWA calls reach the server; the GA screens show up as hits on the
            // tracker.
            await(() -> server.requests.size() == 2);
            assertEquals(Arrays.asList(OEWA + "news/politik", OEWA + "sport"), server.requests);
        }
        Tracker tracker = act.getTracker(ActivityCordovaWebView.TrackerName.APP_TRACKER);
        assertEquals(2, tracker.getHits().size());
        // "&cd" holds the screen name of each hit, and the hits are kept in the order they were
        // sent.
        assertEquals("dashboard", tracker.getHits().get(0).get("&cd"));
        assertEquals("article/5", tracker.getHits().get(1).get("&cd"));
        // Starting the activity did one survey check.
        assertEquals(checks + 1, SpringMobileSurvey.getCheckCount());
        act.track_oewa = false;
        // With track_oewa false, a later resume performs no survey check.
        ctl.pause().resume();
        assertEquals(checks + 1, SpringMobileSurvey.getCheckCount());
    }

    private List<HttpCookie> cookies(String url) {
        // Builds a new store on each call and returns the cookies it holds for the given URL.
        return new MyCookieStore(act).get(URI.create(url));
    }

    /**
     * The measurement server, answering each request with two Set-Cookie headers spelled as sent
     * (the JDK's HttpServer would respell them "Set-cookie", which a device's client accepts but
     * the JDK's does not find under "Set-Cookie").
     */
    private static ServerSocket cookieServer(List<String> requests) throws IOException {
        // Port 0 on the loopback address with a backlog of 5; the chosen port is published below
        // as the proxy port.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Once close() is called, accept() throws, the exception is caught, and the loop test
            // then ends the thread.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // The request line is recorded together with any Cookie header, so a line with
                    // nothing appended shows that no cookie was sent. If the stream ends before
                    // the blank line, readLine returns null and the resulting NullPointerException
                    // is caught.
                    String request = in.readLine(), line;
                    while (!(line = in.readLine()).isEmpty()) if (line.startsWith("Cookie:")) request += " " + line;
                    requests.add(request);
                    // Sends two Set-Cookie headers, no body, and closes the connection, so each
                    // request uses a new connection.
                    s.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: nmx=1; path=/\r\nSet-Cookie: sid=abc\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                } catch (IOException | NullPointerException e) {
                    // closed
                }
            }
        });
        // Daemon, so the accept loop cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // These properties are not cleared when the socket closes; the test clears them itself in
        // its finally block.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        return server;
    }

    @Test
    public void netmetrixKeepsServerCookiesThenRestoresStoredOnes() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket server = cookieServer(requests)) {
            start();
            // With track_netmatrix off, this pageLoad sends nothing: the request list below has
            // exactly one entry.
            act.track_netmatrix = false;
            page("pageLoad", "{\"page\":\"dashboard\"}");
            act.track_netmatrix = true;
            page("pageLoad", "{\"page\":\"dashboard\"}");
            SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);
            // The two Set-Cookie values are stored under netmetrix0 and netmetrix1 in no fixed
            // order, which is why a set comparison follows.
            await(() -> prefs.contains("netmetrix1"));
            assertTrue(cookies(NMX).toString().contains("nmx=1") && cookies(NMX).toString().contains("sid=abc"));
            assertEquals(new HashSet<>(Arrays.asList("nmx=1; path=/", "sid=abc")),
                    new HashSet<>(Arrays.asList(prefs.getString("netmetrix0", null), prefs.getString("netmetrix1", null))));
            assertEquals(Arrays.asList("GET " + NMX + " HTTP/1.1"), requests);
            // The server's cookies are held for the measurement host only, not for the app's own
            // host.
            assertTrue(cookies("http://m.example.com/").isEmpty());

            // Overwrites one stored cookie, so the next pageLoad shows whether stored values are
            // loaded back into the cookie store.
            prefs.edit().putString("netmetrix0", "old=7").commit();
            page("pageLoad", "{\"page\":\"article\"}");
            await(() -> cookies(NMX).toString().contains("old=7"));
            assertEquals("old=7", prefs.getString("netmetrix0", null));

            // the stored cookies' expiry has passed: they are not sent again
            SharedPreferences jar = act.getSharedPreferences("MyCookieStore", Context.MODE_PRIVATE);
            String host = URI.create(NMX).getHost();
            // The jar keeps one JSON string per host, in which these cookies have an expires value
            // of Long.MAX_VALUE. Replacing it with 1 moves the expiry far into the past.
            jar.edit().putString(host, jar.getString(host, null).replace("\"expires\":" + Long.MAX_VALUE, "\"expires\":1")).commit();
            page("pageLoad", "{\"page\":\"article\"}");
            await(() -> requests.size() == 3);
            // This third request line carries no Cookie header.
            assertEquals("GET " + NMX + " HTTP/1.1", requests.get(2));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private static Location fix(double lat, double lng, long time) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(time);
        // The elapsed time is in nanoseconds, derived from the millisecond time; 1000 ms becomes
        // 1,000,000,000 ns.
        l.setElapsedRealtimeNanos(time * 1000000);
        return l;
    }

    @Test
    public void gpsFixesReachPageWhileResumedAndProviderChangesAskForFreshFix() {
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // With location switched off at startup, no fix is pushed, as the null check below shows.
        lm.setLocationEnabled(false);
        start();
        // Set by hand; onPageFinished sets this same flag in WebBridgeTest.
        act.RMframeworkSet = true;
        assertNull(js());

        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(48.2, 16.37, 1000));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Enabling the network provider pushes its last known fix straight away, with its time of
        // 1000 passed through unchanged.
        assertEquals(POS + "48.2, 16.37, 1000)", js());
        lm.simulateLocation(fix(47.07, 15.44, 2000000));
        assertEquals(POS + "47.07, 15.44, 2000000)", js());
        ctl.pause();
        lm.simulateLocation(fix(47.8, 13.04, 4000000));
        // While paused, the new fix is not pushed, and the last script is still the previous fix.
        assertEquals(POS + "47.07, 15.44, 2000000)", js());
        ctl.resume();
        // Resuming pushes the fix that arrived during the pause.
        assertEquals(POS + "47.8, 13.04, 4000000)", js());
        lm.simulateLocation(fix(46.6, 13.85, System.currentTimeMillis() + 3600000));
        // A fix stamped one hour in the future is reported with time -1.
        assertEquals(POS + "46.6, 13.85, -1)", js());

        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // While the network provider is enabled, enabling GPS registers no GPS listener.
        assertTrue(lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // After the network provider is disabled, fixes from GPS reach the page.
        lm.simulateLocation(LocationManager.GPS_PROVIDER, fix(47.26, 11.39, 8000000));
        assertEquals(POS + "47.26, 11.39, 8000000)", js());
    }
}
