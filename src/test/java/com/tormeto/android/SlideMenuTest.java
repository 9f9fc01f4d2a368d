/*
 * Robolectric tests that drive the main activity the way the web app does, by handing its
 * WebViewClient a "native-communication" URL that carries an event name and a JSON payload
 * separated by "#NL#". The slide-menu tests build the menu from MENU, show it, then read the
 * rendered rows and click them. Each click is judged by its effect: JavaScript evaluated in the
 * web view, a URL loaded into it, or an activity started. The sharing tests send one
 * shareLinkClicked event per service name and inspect the intent that was started.
 */
package com.tormeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 6 and 7: the slide menu and sharing, started by the web app. */
@RunWith(RobolectricTestRunner.class)
public class SlideMenuTest {

    /**
     * The assertion in the first test shows that the entries Droid (android:1) and Ios
     * (show-in-ios-app) produce no row, and that the group Lost, which follows the entry-less
     * NoEntries group, is never reached. The Quote link is it's\ followed by one backslash once
     * the Java and JSON escaping are removed, and it must come back with both the quote and the
     * backslash escaped.
     */
    static final String MENU = "[{name:'News',className:'',entries:[{name:'Top',desc:'',link:'#top'},"
            + "{name:'Web',desc:'',link:'https://x.org/',target:'_blank'},{name:'Own',desc:'',link:'http://m.example.com/a'},"
            + "{name:'Droid',desc:'',android:1,link:'#a'},{name:'Ios',desc:'',className:'show-in-ios-app',link:'#i'},"
            + "{name:'Legacy',desc:'',className:'android-legacy',link:'#l'}]},"
            + "{name:'G',className:'group-hidden',entries:[{name:'Sty',desc:'',styles:{'background-image':'url(http://m.example.com/s.png)'},link:'native://qr'},"
            + "{name:'Qr',desc:'',className:'with-icon qr big',link:'native://ivwoptout'},"
            + "{name:'App',desc:'',className:'with-icon app-icon',link:'#favs'},{name:'Quote',desc:'',className:'x',link:\"it's\\\\\"}]},"
            + "{name:'NoEntries',className:''},{name:'Lost',className:'',entries:[{name:'L',desc:'',link:'#x'}]}]";

    /**
     * A fresh activity and its web view are built before each test, so menu state never carries
     * over between tests.
     */
    ActivityCordovaWebView a;
    WebView w;

    @Before
    public void start() {
        // setup() runs create, start and resume, so the web view client exists before any event is
        // sent.
        a = Robolectric.buildActivity(ActivityCordovaWebView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        w = a.getWebview();
    }

    void page(String event, String json) {
        // Calling the captured client directly means no page ever loads; the activity only parses
        // the URL as a bridge message.
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "native-communication#NL#" + event + "#NL#" + json);
    }

    String js() {
        // Holds only the most recent script, so each check has to follow the click or event it
        // belongs to.
        return shadowOf(w).getLastEvaluatedJavascript();
    }

    ListView menu() {
        // The menu has to be set up before showSlideinMenu, because the show event carries no
        // entries of its own.
        page("setupSlideMenu", MENU);
        page("showSlideinMenu", "{}");
        // Advances the main looper by 100 ms so that work the show step posts with a delay runs
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return a.findViewById(R.id.listView);
    }

    @Test
    public void pageMenuShowsRowsWithIconsAndNavigates() throws Exception {
        // Icon downloads go through this proxy, so the requests it records show which images the
        // menu asked for.
        try (TestServer server = new TestServer()) {
            ListView list = menu();
            assertTrue(a.slideMenu.isActive());
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                rows.append(v.getId() == R.id.block_headline ? "H" : v instanceof TextView ? "P" : "I")
                        .append(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.nav_title))).getText()).append(' ');
            }
            // group-hidden drops only its header; a group without entries ends the menu
            assertEquals("HNews PTop PWeb POwn PLegacy ISty IQr IApp PQuote HNoEntries ", rows.toString());
            // Icons are fetched off the test thread, so this polls for up to 100 × 20 ms = 2 s
            // until both expected requests have arrived.
            for (int i = 0; i < 100 && server.requests.size() < 2; i++) Thread.sleep(20);
            // the app-icon URL is built from a null appiconUrl: no image is asked for
            assertEquals(new HashSet<>(Arrays.asList("http://m.example.com/s.png",
                    "http://m.example.com/SysRes/SERVICESkin/Images/App/qr@2x.png")), new HashSet<>(server.requests));

            // Position 0 is the News header, so position 1 is Top; its '#' link becomes a
            // navigateTo call, and the click also closes the menu.
            list.performItemClick(null, 1, 1);
            assertEquals("TormeTo.WebApp.navigateTo('#top')", js());
            assertFalse(a.slideMenu.isActive());
        }
    }

    @Test
    public void rowClicks() {
        ListView list = menu();
        // Clicking a header evaluates nothing and leaves the menu open.
        list.performItemClick(null, 0, 0);
        assertNull(js());
        assertTrue(a.slideMenu.isActive());
        // Row positions are: 0 News header, 1 Top, 2 Web, 3 Own, 4 Legacy, 5 Sty, 6 Qr, 7 App, 8
        // Quote. Web has target _blank, so it is handed to another activity instead of the web
        // view.
        list.performItemClick(null, 2, 2);
        assertEquals("https://x.org/", shadowOf(a).getNextStartedActivity().getDataString());
        // A link on the app's own host stays in the web view, with noheader=1 appended.
        list.performItemClick(null, 3, 3);
        assertEquals("http://m.example.com/a?noheader=1", shadowOf(w).getLastLoadedUrl());
        list.performItemClick(null, 5, 5);
        assertEquals(0, shadowOf(a).getNextStartedActivityForResult().requestCode);
        list.performItemClick(null, 6, 6);
        assertEquals(ActivityTrackingSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Unlike Top, whose '#' link goes to navigateTo, App's '#favs' link reaches showPageById
        // with the '#' removed.
        list.performItemClick(null, 7, 7);
        assertEquals("TormeTo.WebApp.showPageById('favs')", js());
        list.performItemClick(null, 8, 8);
        assertEquals("TormeTo.WebApp.navigateTo('it\\'s\\\\')", js());
    }

    @Test
    public void menuOnlyOnDashboardAndBackClosesIt() {
        menu();
        // Back closes the open menu before anything else handles it.
        a.onBackPressed();
        assertFalse(a.slideMenu.isActive());
        // Once the page is no longer the dashboard, neither the menu key nor a showSlideinMenu
        // event opens the menu.
        page("pageAfterTransition", "{toPage:'article'}");
        a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        page("showSlideinMenu", "{}");
        assertFalse(a.slideMenu.isActive());
        page("pageAfterTransition", "{toPage:'dashboard'}");
        // Back on the dashboard, the nav bar button passed here with a null view opens the menu.
        a.onNavMenuBackPressed(null);
        assertTrue(a.slideMenu.isActive());
    }

    Intent share(String service) {
        // The title T, description D and URL are fixed, so each service's expected text can be
        // written out in full.
        page("shareLinkClicked", "{service:'" + service + "',title:'T',desc:'D',url:'http://u/'}");
        // Returns null when the service starts no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void shareLinkClickedMailsTheLink() {
        // The mail intent arrives wrapped inside the started intent's EXTRA_INTENT. Its body is
        // the description, a newline, then the URL.
        Intent mail = share("mail").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("D\nhttp://u/", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareServices() {
        // While activity checking is off, the intent aimed at the app's package is started even
        // though nothing resolves it.
        assertEquals("com.facebook.katana", share("facebook").getPackage());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/sharer.php?u=http://u/"));
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With checking on, only an intent that resolves can start. The web intent registered
        // above is the one that goes out, so filterEquals compares its action and data.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(web.filterEquals(share("facebook")));
        // Checking is switched off again so that the remaining services start without registered
        // resolvers.
        shadowOf(a.getApplication()).checkActivities(false);
        // The tweet text is the title, a space, then the URL; the gplus text uses the description
        // in place of the title.
        assertEquals("https://twitter.com/intent/tweet?source=webclient&text=T http://u/", share("twitter").getDataString());
        assertEquals("D http://u/", share("gplus").getStringExtra(Intent.EXTRA_TEXT));
        // Like mail, this intent is wrapped; it targets its app's package and carries the title, a
        // newline, then the URL.
        Intent wa = share("whatsapp").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("T\nhttp://u/", wa.getStringExtra(Intent.EXTRA_TEXT));
        // An unknown service name starts nothing.
        assertNull(share("fax"));
    }
}
