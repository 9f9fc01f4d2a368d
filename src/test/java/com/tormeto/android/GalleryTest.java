/*
 * Robolectric tests that drive the gallery through the main activity's web view client: a
 * native-communication URL carrying galleryLinkClicked with a JSON link yields the Intent that
 * starts ActivityGallery. TestServer answers routed URLs and records each requested URL, which
 * lets the tests count measurement hits. The main test pages with next, previous and the thumbnail
 * grid, checks label and caption texts and checks that destroying the gallery empties the image
 * cache folder. The others check that broken lists show no pager and crash nothing, and that an
 * empty event id starts nothing.
 */
package com.tormeto.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    static final String IMG = "http://img.example.com/";
    /**
     * The OEWA path the gallery is expected to request on each page change.
     */
    static final String OEWA = "http://m-vol.oewabox.at/cgi-bin/ivw/CP/RedCont/Sonstiges/Sonstiges/mobile-bildserie/7";
    TestServer server;
    ActivityCordovaWebView main;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // setup takes the main activity through create, start and resume before any link is
        // clicked.
        main = Robolectric.buildActivity(ActivityCordovaWebView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    Intent click(String link) {
        WebView wv = main.getWebview();
        // The message's parts are separated by "#NL#"; with page "1" the gallery is expected to
        // open at index 1.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
                "native-communication#NL#galleryLinkClicked#NL#{\"link\":\"" + link + "\",\"page\":\"1\"}");
        // null when the click started no activity, which emptyEventidOpensNothing relies on.
        return shadowOf(main).getNextStartedActivity();
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, and idles the main looper on each
        // pass so that work posted from background threads runs.
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last pass fails the test here.
        assertTrue(c.getAsBoolean());
    }

    long hits(String url) {
        // Counts exact matches, so the same URL requested twice counts as two hits.
        return server.requests.stream().filter(url::equals).count();
    }

    @Test
    public void galleryPagesThumbsAndCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // One 8x8 PNG is served for every picture and every thumbnail.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int i = 0; i < 3; i++) {
            server.route(IMG + i, 200, png.toByteArray()).route(IMG + "t" + i, 200, png.toByteArray());
        }
        // Three pictures: the first has a 40-character "d", the second an "s" of "short" and the
        // third neither, which the caption checks below depend on.
        server.route("http://m.example.com/app/gallery.json?id=7", "{\"t\":\"T\",\"p\":["
                + "{\"u\":\"" + IMG + "0\",\"tu\":\"" + IMG + "t0\",\"d\":\"0123456789012345678901234567890123456789\"},"
                + "{\"u\":\"" + IMG + "1\",\"tu\":\"" + IMG + "t1\",\"s\":\"short\"},"
                + "{\"u\":\"" + IMG + "2\",\"tu\":\"" + IMG + "t2\"}]}");
        // An empty 200 answer lets the OEWA requests succeed.
        server.route(OEWA, "");
        Intent intent = click("/gallery?eventid=7");
        ActivityController<ActivityGallery> c = Robolectric.buildActivity(ActivityGallery.class, intent).setup();
        ActivityGallery g = c.get();
        ViewPager pager = g.findViewById(R.id.view_pager);
        TextView label = g.findViewById(R.id.nr_of_pics), caption = g.findViewById(R.id.copyright);
        await(() -> pager.getAdapter() != null);
        assertEquals(1, pager.getCurrentItem());
        // Label and caption are joined with one space, so a missing caption leaves a trailing
        // space.
        assertEquals("Bild 2 von 3 short", label.getText() + " " + caption.getText());
        // Waits until the first page view shows a decoded bitmap and not just its placeholder.
        await(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, g.findViewById(R.id.progress).getVisibility());

        g.findViewById(R.id.next).performClick();
        g.findViewById(R.id.next).performClick();
        // The second next at the last page does nothing, so the page stays at index 2 and only one
        // page change is counted.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Bild 3 von 3 ", label.getText() + " " + caption.getText());
        g.findViewById(R.id.previous).performClick();
        assertEquals(1, pager.getCurrentItem());

        g.findViewById(R.id.all).performClick();
        IntentForResult all = shadowOf(g).getNextStartedActivityForResult();
        // The thumbnail screen is started for a result with the picture count.
        assertEquals(3, all.intent.getIntExtra("nrofpics", 0));
        ActivityGalleryThumbs thumbs = Robolectric.buildActivity(ActivityGalleryThumbs.class, all.intent).setup().get();
        GridView grid = thumbs.findViewById(R.id.gallery);
        // Waits until the last thumbnail has been requested, so the grid has loaded.
        await(() -> server.requests.contains(IMG + "t2"));
        // Clicking thumbnail 0 sets a result and finishes the thumbnail screen.
        grid.performItemClick(null, 0, 0);
        assertTrue(thumbs.isFinishing());
        // Hands that result back to the gallery as Android would on return.
        shadowOf(g).receiveResult(all.intent, shadowOf(thumbs).getResultCode(), shadowOf(thumbs).getResultIntent());
        assertEquals(0, pager.getCurrentItem());
        // The 40-character description is cut to 35 characters followed by "...".
        assertEquals("Bild 1 von 3 01234567890123456789012345678901234...", label.getText() + " " + caption.getText());
        // A cancelled result leaves the current page as it is.
        shadowOf(g).receiveResult(all.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, pager.getCurrentItem());
        // opening at page 1, next, previous, the thumb: four page changes, each OEWA and Netmetrix
        await(() -> hits(OEWA) == 4 && hits("http://fm1today.wemfbox-test.ch/cgi-bin/ivw/CP/apps/fm1today/android/phone") == 4);

        c.destroy();
        // Destroying the gallery is expected to leave the images cache folder empty; the folder
        // itself must still exist for list() to return an array.
        assertEquals(0, new File(g.getCacheDir(), "images").list().length);
    }

    @Test
    public void unreadableListsShowNoPictures() throws Exception {
        // a failed download, then a picture without "tu": no pager, and nothing crashes
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Collects exceptions thrown on any thread, including background loaders.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // Id 8 has no route, so its download fails; id 9 lists one picture without "tu".
        server.route("http://m.example.com/app/gallery.json?id=9", "{\"t\":\"T\",\"p\":[{\"u\":\"" + IMG + "0\"}]}");
        for (String id : new String[] {"8", "9"}) {
            ActivityGallery g = Robolectric.buildActivity(ActivityGallery.class, click("/gallery?eventid=" + id)).setup().get();
            // Exactly one request for the list is expected per id.
            await(() -> hits("http://m.example.com/app/gallery.json?id=" + id) == 1);
            // The extra wait and idle give late background work time to finish before the adapter
            // is checked.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(((ViewPager) g.findViewById(R.id.view_pager)).getAdapter());
        }
        // Restores the default handler so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void emptyEventidOpensNothing() {
        // An empty eventid must not start any activity.
        assertNull(click("/gallery?eventid="));
    }
}
