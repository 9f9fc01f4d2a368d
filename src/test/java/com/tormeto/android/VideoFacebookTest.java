/*
 * Robolectric tests of the video and Facebook paths started from the web app. A videoLinkClicked
 * event starts the video activity only when the link contains a "v" path segment. The player's
 * initialization callbacks are then driven by hand to check loading, error display and retry.
 * Facebook login is followed through two hops: the main activity starts ActivityFacebook for a
 * result, that activity starts the SDK login, and each result is fed back by hand to the activity
 * that asked for it.
 */
package com.tormeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;

import de.infonline.lib.IOLSession;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoFacebookTest {
    /**
     * Rebuilt before each test, so started intents and evaluated scripts from other tests are not
     * seen.
     */
    ActivityCordovaWebView main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(ActivityCordovaWebView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    void send(String event, String json) {
        WebView wv = main.getWebview();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "native-communication#NL#" + event + "#NL#" + json);
    }

    Intent video(String link) {
        send("videoLinkClicked", "{\"link\":\"" + link + "\"}");
        // Returns null when the link starts nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void videoLinkPlaysTheId() {
        // The id is the path segment after "v", and anything after it, such as the trailing title,
        // is ignored.
        assertEquals("b2", video("http://m.example.com/x/v/b2").getStringExtra("videoid"));
        Intent intent = video("http://m.example.com/video/v/a1/title");
        // Baseline taken before the video activity exists; the count is one higher while it is
        // started and drops back after stop.
        int active = IOLSession.getActiveActivities();
        ActivityController<ActivityVideo> c = Robolectric.buildActivity(ActivityVideo.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        YouTubePlayerView player = c.get().findViewById(R.id.player);
        assertEquals("a1", player.getVideoId());
        // With wasRestored true, the player passed in fails the test if a video is loaded on it,
        // so a restored player must not reload.
        c.get().onInitializationSuccess(player, id -> fail("loaded on a restore"), true);
        assertEquals(active + 1, IOLSession.getActiveActivities());
        c.stop();
        assertEquals(active, IOLSession.getActiveActivities());
    }

    @Test
    public void videoLinkWithoutIdOpensNothing() {
        // A link without a "v" segment, and an empty link, both start nothing.
        assertNull(video("http://m.example.com/video/a1"));
        assertNull(video(""));
    }

    @Test
    public void playerFailureShowsDialogOrToastAndRetries() {
        ActivityVideo v = Robolectric.buildActivity(ActivityVideo.class, new Intent().putExtra("videoid", "a1")).setup().get();
        YouTubePlayerView player = v.findViewById(R.id.player);
        shadowOf(Looper.getMainLooper()).idle();
        // SERVICE_MISSING is answered with a dialog.
        v.onInitializationFailure(player, YouTubeInitializationResult.SERVICE_MISSING);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        v.onInitializationFailure(player, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
        // DEVELOPER_KEY_INVALID is answered with a toast; the result's name is formatted into
        // error_player.
        assertEquals(v.getString(R.string.error_player, "DEVELOPER_KEY_INVALID"), ShadowToast.getTextOfLatestToast());
        // The player's first child is a label showing the loaded id; it is cleared so the retry
        // has to refill it.
        TextView label = (TextView) player.getChildAt(0);
        label.setText("");
        // A result with request code 1 and RESULT_OK makes the activity initialize the player
        // again, and "a1" is loaded anew.
        v.onActivityResult(1, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a1", label.getText().toString());
    }

    /** fbLogin through the web app; the login screen ends with resultCode/data; returns what reaches the main activity. */
    ShadowActivity login(int resultCode, Intent data) {
        send("fbLogin", "{}");
        // The login screen is not started at once; it appears after up to 100 ms of main-looper
        // time.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        IntentForResult fbStart = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityFacebook.FB_LOGIN, fbStart.requestCode);
        ActivityFacebook fb = Robolectric.buildActivity(ActivityFacebook.class, fbStart.intent).setup().get();
        IntentForResult loginStart = shadowOf(fb).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, loginStart.requestCode);
        // Feeding the SDK's login result back makes ActivityFacebook set its own result and
        // finish.
        shadowOf(fb).receiveResult(loginStart.intent, resultCode, data);
        assertTrue(fb.isFinishing());
        shadowOf(main).receiveResult(fbStart.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        return shadowOf(fb);
    }

    @Test
    public void fbLoginTokenReachesPageAndLogoutForgetsIt() {
        assertTrue(FacebookSdk.isInitialized());
        login(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "tok1"));
        // The token is passed to the page's SSO check and also becomes the SDK's current access
        // token.
        assertEquals("window.TormeTo.SSO.checkStatusAfterOAuthLogin('tok1');", shadowOf(main.getWebview()).getLastEvaluatedJavascript());
        assertEquals("tok1", LoginManager.getInstance().getCurrentAccessToken().getToken());
        send("fbLogout", "{}");
        // Runs the posted logout work before the token is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LoginManager.getInstance().getCurrentAccessToken());
    }

    @Test
    public void fbLoginCancelAndErrorReachNoPage() {
        String before = shadowOf(main.getWebview()).getLastEvaluatedJavascript();
        // A cancelled login passes RESULT_CANCELED through. A RESULT_OK without a token turns into
        // FB_LOGIN_ERROR, and neither case evaluates any script.
        assertEquals(Activity.RESULT_CANCELED, login(Activity.RESULT_CANCELED, null).getResultCode());
        assertEquals(ActivityFacebook.FB_LOGIN_ERROR, login(Activity.RESULT_OK, new Intent()).getResultCode());
        assertEquals(before, shadowOf(main.getWebview()).getLastEvaluatedJavascript());
    }
}
