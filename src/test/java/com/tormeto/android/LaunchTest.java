/*
 * Starts the main activity from a launcher intent through Robolectric's full setup and checks the
 * first screen. The splash image must be visible, the start URL must be loaded with noheader=1
 * added, and the WebView's user agent must begin with the app's user agent string.
 */
package com.tormeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentShowsSplashAndLoadsInitUrl() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityCordovaWebView activity = Robolectric.buildActivity(ActivityCordovaWebView.class, launcher).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());
        assertEquals("http://m.example.com/app/?noheader=1", shadowOf(activity.getWebview()).getLastLoadedUrl());
        // Only the configured prefix and the "; " separator are checked, so anything the activity
        // appends after them may vary.
        assertTrue(activity.getWebview().getSettings().getUserAgentString().startsWith(activity.getString(R.string.user_agent) + "; "));
    }
}
