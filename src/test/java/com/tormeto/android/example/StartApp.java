/*
 * Launches the main activity under Robolectric with the same MAIN/LAUNCHER intent a home screen
 * sends. It then prints the visible view tree, the navigation bar title, the last URL the web view
 * was asked to load and its user agent. It asserts nothing, so it fails only when startup or one
 * of these lookups throws.
 */
package com.tormeto.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would (launcher intent) and prints what the main screen shows.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, post-create, resume and visible, so the activity is laid out
        // before any view is read.
        ActivityCordovaWebView activity = Robolectric.buildActivity(ActivityCordovaWebView.class, launcher).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        print(activity.findViewById(android.R.id.content), "  ");
        TextView title = activity.findViewById(R.id.nav_bar_title);
        System.out.println("Nav bar title: '" + title.getText() + "'");
        WebView webView = activity.getWebview();
        // The shadow records the URL of the last load call rather than fetching it.
        System.out.println("Web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }

    private static void print(View view, String indent) {
        // The return comes before the recursion, so a hidden or gone view is skipped together with
        // its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id gets no suffix, since NO_ID names no resource entry.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
