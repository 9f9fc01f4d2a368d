/*
 * Robolectric tests of the bridge between the web app and the main activity. Page finish,
 * pageLoad, title, transition and network events are expected to change native views and send
 * measurement requests. Link interception is checked by URL kind: own-host links stay in the web
 * view with noheader=1, foreign links open a second web view behind a ViewFlipper, and tel, mailto
 * and native schemes start intents. Resource loads for a video or an ad open their own activities.
 * Requests that leave the app are caught by TestServer and awaited from the test thread.
 */
package com.tormeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.Tracker;
import com.tormeto.android.classes.NavBar;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private static final String NETMETRIX = "http://fm1today.wemfbox-test.ch/cgi-bin/ivw/CP/apps/fm1today/android/phone";
    private static final String OEWA = "http://m-vol.oewabox.at/cgi-bin/ivw/CP/";
    private ActivityController<ActivityCordovaWebView> controller;
    private ActivityCordovaWebView act;
    private WebView web;
    private WebViewClient client;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(ActivityCordovaWebView.class, new Intent(Intent.ACTION_MAIN)).setup();
        act = controller.get();
        web = act.getWebview();
        // Taken once after setup; every event and link in these tests goes through this one
        // client.
        client = shadowOf(web).getWebViewClient();
    }

    private void send(String event, String json) {
        // Fails the test unless the client consumes the bridge URL instead of letting the web view
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "native-communication#NL#" + event + "#NL#" + json));
    }

    private String js() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private int visibility(int id) {
        return act.findViewById(id).getVisibility();
    }

    private static void await(List<String> requests, int n) throws InterruptedException {
        // Polls for up to 200 × 25 ms = 5 s, running the main looper each round, then requires
        // exactly n requests.
        for (int i = 0; i < 200 && requests.size() < n; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, requests.size());
    }

    @Test
    public void webAppEventsReachTheNativeSide() throws Exception {
        try (TestServer server = new TestServer()) {
            // A pending navigation target is consumed by the first page finish, which also clears
            // launchWatch and sets RMframeworkSet.
            act.navTo = "mobilenews/detail/5";
            client.onPageFinished(web, act.init_url);
            assertTrue(act.RMframeworkSet);
            assertNull(act.navTo);
            assertNull(TormetoApplication.launchWatch);
            assertTrue(js().startsWith("window.ivwMultiIdentifier = "));
            act.getSharedPreferences("ActivityCordovaWebView", 0).edit().putString("pushtoken", "tok").commit();
            // Once a push token is stored, a second page finish sends it last, after the
            // identifier script.
            client.onPageFinished(web, act.init_url);
            assertEquals("window.pushToken = \"tok\"", js());

            // The payload may arrive URL-encoded; decoded, this one reads {"page":"news"}.
            send("pageLoad", "%7B%22page%22%3A%22news%22%7D");
            assertEquals("news", act.actualPage);
            assertEquals(View.GONE, visibility(R.id.imageLoading1));
            // The activity asks the page for its logo with a console.log script. The console
            // message that comes back starts with GOTLOGO, and the rest of it becomes appiconUrl.
            assertTrue(js().startsWith("console.log('GOTLOGO'"));
            shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("GOTLOGOhttp://m.example.com/i.png", "", 1, ConsoleMessage.MessageLevel.LOG));
            assertEquals("http://m.example.com/i.png", act.appiconUrl);
            await(server.requests, 1);
            // The pageLoad also sends one NETMETRIX request.
            assertEquals(NETMETRIX, server.requests.get(0));

            // The string "false" for pulltorefresh hides the reload button.
            send("pageConfigLoaded", "{\"config\":{\"pulltorefresh\":\"false\"}}");
            assertEquals(View.GONE, visibility(R.id.nav_bar_reload));
            send("pageAfterTransition", "{\"toPage\":\"article\"}");
            // menuBtn is static, so its state is shared with every NavBar, not only this
            // activity's.
            assertFalse(NavBar.menuBtn);
            // The title is trimmed, and a settings value makes the settings button visible.
            send("updateTitle", "{\"title\":\" Wetter \",\"page\":\"weather\",\"settings\":\"s1\"}");
            assertEquals("Wetter", ((TextView) act.findViewById(R.id.nav_bar_title)).getText().toString());
            assertEquals(View.VISIBLE, visibility(R.id.nav_bar_settings));
            send("pageAfterTransition", "{\"toPage\":\"dashboard\"}");
            assertTrue(NavBar.menuBtn);
            assertEquals(View.VISIBLE, visibility(R.id.nav_bar_reload));
            // The reload button stays hidden after a reload until networkActivityStop, which also
            // hides the progress view.
            act.onReloadButtonPressed(null);
            assertEquals(View.GONE, visibility(R.id.nav_bar_reload));
            send("networkActivityStop", "{}");
            assertEquals(View.VISIBLE, visibility(R.id.nav_bar_reload));
            assertEquals(View.GONE, visibility(R.id.nav_bar_progress));
            // Only checks that the event is consumed.
            send("userStatusUpdate", "{}");

            send("trackGA", "news");
            Tracker tracker = act.getTracker(ActivityCordovaWebView.TrackerName.APP_TRACKER);
            assertEquals("news", tracker.getHits().get(tracker.getHits().size() - 1).get("&cd"));
            send("trackOEWA", OEWA + "news/detail/iphone/VOLMOBIL");
            await(server.requests, 2);
            assertEquals(OEWA + "news/detail", server.requests.get(1));

        }
    }

    /**
     * Of the two pageLoads, exactly one reaches NETMETRIX. actualPage stays favs, so the payload
     * without "page" does not overwrite it, and the unknown event starts nothing.
     */
    @Test
    public void netmetrixSkipsExcludedPagesAndMistakesAreIgnored() throws Exception {
        try (TestServer server = new TestServer()) {
            send("pageLoad", "{\"page\":\"favs\"}");
            send("pageLoad", "{\"nopage\":1}");
            send("noSuchEvent", "{}");
            send("trackOEWA", "x");
            await(server.requests, 2);
            assertEquals(Arrays.asList(NETMETRIX, OEWA + "x"), server.requests);
            assertEquals("favs", act.actualPage);
            assertNull(shadowOf(act).getNextStartedActivity());
        }
    }

    @Test
    public void linksGoToTheirHandlers() {
        assertTrue(client.shouldOverrideUrlLoading(web, "http://m.example.com/app/a"));
        // An own-host link is loaded in the same web view with noheader=1 appended.
        assertEquals("http://m.example.com/app/a?noheader=1", shadowOf(web).getLastLoadedUrl());

        send("pageAfterTransition", "{\"toPage\":\"news\"}");
        // Off the dashboard, a foreign link opens a second web view in the external container; the
        // flipper shows it and the encoded query is passed on unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.org/x?q=a%26b"));
        ViewFlipper flipper = act.findViewById(R.id.viewflipper);
        LinearLayout ext = act.findViewById(R.id.ext_web_view_container);
        WebView second = (WebView) ext.getChildAt(0);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("https://other.org/x?q=a%26b", shadowOf(second).getLastLoadedUrl());
        // Own-host links inside the second view also load there with noheader=1.
        assertTrue(shadowOf(second).getWebViewClient().shouldOverrideUrlLoading(second, "http://m.example.com/app/b"));
        shadowOf(second).pushEntryToHistory("https://other.org/x?q=a%26b");
        shadowOf(second).pushEntryToHistory("http://m.example.com/app/b");
        assertEquals("http://m.example.com/app/b?noheader=1", shadowOf(second).getLastLoadedUrl());
        // The first back press steps back in the second view's history. The second one removes
        // that view and returns the flipper to the main page.
        act.onBackPressed();
        assertEquals(1, flipper.getDisplayedChild());
        act.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(0, ext.getChildCount());

        shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        // Without telephony, a tel link only shows a toast; with it, the number is opened in the
        // dialer.
        client.shouldOverrideUrlLoading(web, "tel:0123");
        assertEquals(act.getString(R.string.feature_nophone), ShadowToast.getTextOfLatestToast());
        shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        client.shouldOverrideUrlLoading(web, "tel:0123");
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123", dial.getDataString());

        client.shouldOverrideUrlLoading(web, "mailto:a@b.at");
        Intent mail = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail intent is wrapped like a share, and the subject Lesetipp is added to the mailto
        // URI.
        assertEquals("mailto:a@b.at?subject=Lesetipp", mail.getDataString());

        client.shouldOverrideUrlLoading(web, "native://qr");
        assertEquals(0, shadowOf(act).getNextStartedActivityForResult().requestCode);
        // A market link is not consumed, so the web view handles it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
    }

    @Test
    public void adAndVideoResourcesOpenTheirScreens() {
        // A resource URL with get_video_info and video_id=abc opens ActivityVideo with that id.
        // Ordinary resources, like the app.js load below, start nothing.
        client.onLoadResource(web, "https://www.youtube.com/get_video_info?video_id=abc&el=embedded");
        Intent video = shadowOf(act).getNextStartedActivity();
        assertEquals(ActivityVideo.class.getName(), video.getComponent().getClassName());
        assertEquals("abc", video.getStringExtra("videoid"));
        client.onLoadResource(web, "http://m.example.com/app/app.js");
        assertNull(shadowOf(act).getNextStartedActivity());

        // This ad resource opens ActivityExtWebView, whose view loads the URL with the app's user
        // agent string as prefix.
        client.onLoadResource(web, "http://r.ligatus.com/ad");
        ActivityExtWebView ext = Robolectric.buildActivity(ActivityExtWebView.class, shadowOf(act).getNextStartedActivity()).setup().get();
        WebView w = (WebView) ((FrameLayout) ext.findViewById(R.id.ext_web_view_container)).getChildAt(0);
        assertEquals("http://r.ligatus.com/ad", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getUserAgentString().startsWith(ext.getString(R.string.user_agent)));
        // Links in the ad view load in the same view.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://shop.example.org/"));
        assertEquals("http://shop.example.org/", shadowOf(w).getLastLoadedUrl());
        shadowOf(w).pushEntryToHistory("http://r.ligatus.com/ad");
        shadowOf(w).pushEntryToHistory("http://shop.example.org/");
        // The first back press steps back in the ad view's history; the second finishes the
        // activity with the right_slide_out exit animation.
        ext.onBackPressed();
        assertFalse(ext.isFinishing());
        ext.onBackPressed();
        assertTrue(ext.isFinishing());
        assertEquals(R.anim.right_slide_out, shadowOf(ext).getPendingTransitionExitAnimationResourceId());
    }
}
