/*
 * Checks the activity's push handling under Robolectric: registration with the push library, the
 * two broadcast receivers, and how push messages, widget page hashes and new intents turn into
 * page scripts. Each test calls start, which resets the shared push manager and builds a fresh
 * activity. Broadcasts are sent to the application and the main looper idled so the receivers run.
 * A navigation target that arrives before the page has finished loading is parked in navTo and
 * only applied when pageFinished replays the client callback. The pushopt bridge messages and a
 * preferences-changed activity result switch registration and tracking on and off.
 */
package com.tormeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.pushwoosh.PushManager;
import com.tormeto.android.widget.Widget;

import de.infonline.lib.IOLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 8 and 9: push registration and messages, pushopt, settings result, widget deep link. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Action names of the registration and message broadcasts that the activity listens for.
     */
    static final String REG = "hu.mon.android.com.pushwoosh.REGISTER_BROAD_CAST_ACTION";
    static final String MSG = "hu.mon.android.action.PUSH_MESSAGE_RECEIVE";

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager is a single instance shared by the whole application, so state from one activity
     * carries into the next unless reset.
     */
    PushManager pm = PushManager.getInstance(app);
    ActivityController<ActivityCordovaWebView> ctl;
    ActivityCordovaWebView a;
    WebView w;

    void start(Intent intent) {
        // Unregisters before each build so that any registration asserted later comes from this
        // activity.
        pm.unregisterForPushNotifications();
        ctl = Robolectric.buildActivity(ActivityCordovaWebView.class, intent).setup();
        a = ctl.get();
        w = a.getWebview();
    }

    void send(String action, String key, String value) {
        app.sendBroadcast(new Intent(action).putExtra(key, value));
        // Broadcast delivery is queued on the main looper, so idling it makes the receivers run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String push(String page) {
        // Builds a push payload whose userdata carries a navigateTo target.
        return "{\"userdata\":{\"navigateTo\":\"" + page + "\"}}";
    }

    int receivers(String action) {
        // Counts the receivers currently registered for the action, used to see registration
        // follow pause, resume and opt-out.
        return shadowOf(app).getReceiversForIntent(new Intent(action)).size();
    }

    String js() {
        return shadowOf(w).getLastEvaluatedJavascript();
    }

    void pushopt(String value) {
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "native-communication#NL#pushopt#NL#{value:'" + value + "'}");
    }

    void pageFinished() {
        // Replays the page-finished callback for the activity's own start URL, which is when a
        // parked navTo is applied and cleared.
        shadowOf(w).getWebViewClient().onPageFinished(w, a.init_url);
    }

    @Test
    public void pushRegistersAndMessagesNavigate() {
        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(pm.isStarted() && pm.isRegistered());
        assertEquals(1, receivers(REG));
        assertEquals(1, receivers(MSG));

        send(REG, "REGISTER_EVENT", "tok");
        assertEquals("tok", a.getSharedPreferences("ActivityCordovaWebView", 0).getString("pushtoken", null));
        // The token is saved under pushtoken in the activity's private preferences and also handed
        // to the page as window.pushToken.
        assertEquals("window.pushToken = \"tok\"", js());

        send(MSG, "pw_data_json_string", push("#sport"));
        // The page has not finished loading yet, so the target is parked instead of run.
        assertEquals("#sport", a.navTo);
        pageFinished();
        assertNull(a.navTo);
        send(MSG, "pw_data_json_string", push("mobilenews/detail/12"));
        // A mobilenews/detail/ target becomes a showArticle call with the id that follows, here
        // "12".
        assertEquals("TormeTo.Article.showArticle('12')", js());
        send(MSG, "pw_data_json_string", push("#weather"));
        assertEquals("window.TormeTo.WebApp.navigateTo(\"#weather\")", js());
        // A message without userdata and one with an empty target change nothing: navTo stays null
        // and the last script is still the weather navigation.
        send(MSG, "pw_data_json_string", "{\"title\":\"no userdata\"}");
        send(MSG, "pw_data_json_string", push(""));
        assertNull(a.navTo);
        assertEquals("window.TormeTo.WebApp.navigateTo(\"#weather\")", js());

        ctl.pause();
        // Pausing unregisters both receivers and resuming registers them again, one each.
        assertEquals(0, receivers(MSG) + receivers(REG));
        ctl.resume();
        assertEquals(2, receivers(MSG) + receivers(REG));
    }

    @Test
    public void pushoptAndPreferencesChanged() {
        start(new Intent(Intent.ACTION_MAIN));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        pushopt("get");
        // pushopt "get" reports the current registration to the page as true or false.
        assertEquals("window.TormeTo.NewsPush.android_push_activated(true)", js());
        pushopt("out");
        // Opting out unregisters push, stores false under prefswitch_push and removes the message
        // receiver; opting in undoes all three.
        assertFalse(pm.isRegistered() || prefs.getBoolean("prefswitch_push", true));
        assertEquals(0, receivers(MSG));
        pushopt("get");
        assertEquals("window.TormeTo.NewsPush.android_push_activated(false)", js());
        pushopt("in");
        assertTrue(pm.isRegistered() && prefs.getBoolean("prefswitch_push", false));
        assertEquals(1, receivers(MSG));

        prefs.edit().putBoolean("prefswitch_push", false).putBoolean("prefswitch_ivw_tracking", false).commit();
        // A PREFERENCES_CHANGED result makes the activity re-read prefswitch_push and
        // prefswitch_ivw_tracking, so push registration and the tracking session follow the stored
        // switches.
        a.onActivityResult(0, ActivityCordovaWebView.PREFERENCES_CHANGED, null);
        assertFalse(pm.isRegistered() || IOLSession.isSessionRunning());
        assertEquals(0, receivers(MSG));
        prefs.edit().putBoolean("prefswitch_push", true).putBoolean("prefswitch_ivw_tracking", true).commit();
        a.onActivityResult(0, ActivityCordovaWebView.PREFERENCES_CHANGED, null);
        assertTrue(pm.isRegistered() && IOLSession.isSessionRunning());
        assertEquals(1, receivers(MSG));
    }

    @Test
    public void startAndNewIntentsNavigateOnResume() {
        // A token stored before start is still sent to the page once loading finishes.
        app.getSharedPreferences("ActivityCordovaWebView", 0).edit().putString("pushtoken", "old").commit();
        start(new Intent(Intent.ACTION_MAIN).putExtra(Widget.EXTRA_PAGE_HASH, "#cinema"));
        // A widget page hash in the start intent is parked until the page has finished.
        assertEquals("#cinema", a.navTo);
        pageFinished();
        assertNull(a.navTo);
        assertEquals("window.pushToken = \"old\"", js());

        // Once loaded, a hash from a new intent is applied on the following resume as a navigateTo
        // script.
        ctl.pause().newIntent(new Intent().putExtra(Widget.EXTRA_PAGE_HASH, "#sport")).resume();
        assertEquals("window.TormeTo.WebApp.navigateTo(\"#sport\")", js());
        // A push payload under PUSH_RECEIVE_EVENT in a new intent is treated the same way as a
        // widget hash.
        ctl.pause().newIntent(new Intent().putExtra("PUSH_RECEIVE_EVENT", push("#news"))).resume();
        assertEquals("window.TormeTo.WebApp.navigateTo(\"#news\")", js());
        // An empty hash neither parks a target nor runs a script, so the previous navigation stays
        // the last one.
        ctl.pause().newIntent(new Intent().putExtra(Widget.EXTRA_PAGE_HASH, "")).resume();
        assertNull(a.navTo);
        assertEquals("window.TormeTo.WebApp.navigateTo(\"#news\")", js());
    }
}
