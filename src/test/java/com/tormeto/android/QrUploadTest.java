package com.tormeto.android;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QrUploadTest {

    /** Plays the device's media store: rows of file paths. */
    public static class Media extends ContentProvider {
        /**
         * Position in this list gives each row's id: the entry at index i has id i + 1.
         */
        final List<String> paths = new ArrayList<>();
        public boolean onCreate() { return true; }
        /**
         * With selection arguments a row matches when its path equals the first argument; without
         * them it matches when the URI's last segment equals its id. For example, with paths
         * ["/x", "/y"], a query on ".../2" returns the single row (2, "/y").
         */
        public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(p);
            for (int i = 0; i < paths.size(); i++)
                if (args != null ? paths.get(i).equals(args[0]) : u.getLastPathSegment().equals("" + (i + 1)))
                    c.newRow().add("_id", i + 1).add("_data", paths.get(i));
            return c;
        }
        public Uri insert(Uri u, ContentValues v) {
            String path = v.getAsString("_data");
            paths.add(path);
            // The new URI's id is the list size after the add, matching the id that query assigns
            // to the same path.
            Uri r = ContentUris.withAppendedId(u, paths.size());
            // Makes the new URI readable through the content resolver by opening the stored path
            // each time it is read, returning null if the file cannot be opened.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(r, () -> {
                try { return new FileInputStream(path); } catch (IOException e) { return null; } });
            return r;
        }
        public String getType(Uri u) { return "image/jpeg"; }
        /**
         * Inserts the argument as a path into the external images collection and returns the new
         * URI under EXTRA_STREAM.
         */
        public Bundle call(String m, String arg, Bundle in) {
            ContentValues v = new ContentValues();
            v.put("_data", arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
            return out;
        }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    ActivityCordovaWebView a;
    ShadowActivity sa;
    WebView wv;
    Object got;
    int n;

    @Before
    public void start() {
        a = Robolectric.buildActivity(ActivityCordovaWebView.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        sa = shadowOf(a);
        wv = a.getWebview();
    }

    private void scan(int code, String text) {
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "native://qr");
        // Robolectric records a for-result start in the plain started list as well, so that copy
        // is taken off here and later checks of started activities see only new ones.
        sa.getNextStartedActivity();
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", r.intent.getAction());
        assertEquals(0, r.requestCode);
        // Answers the scan with the given code and the text under SCAN_RESULT.
        sa.receiveResult(r.intent, code, new Intent().putExtra("SCAN_RESULT", text));
    }

    private void yes(String message) {
        // Checks the latest dialog's message, confirms it and idles the looper so the confirmed
        // action runs.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedGalleryUrlOpensGallery() throws Exception {
        try (TestServer s = new TestServer()) {
            s.route("http://qr.example.org/s", 302, new byte[0], "Location", "http://qr.example.org/g")
                    .route("http://qr.example.org/g", 302, new byte[0], "Location", "tt://photogallery/42");
            scan(RESULT_OK, "http://qr.example.org/s");
            // the redirects are read in the background; the UI thread goes on at once
            assertNull(sa.getNextStartedActivity());
            GalleryTest.await(() -> sa.peekNextStartedActivity() != null);
            assertEquals(List.of("http://qr.example.org/s", "http://qr.example.org/g"), s.requests);
            // Every request the server saw carries the X-Support-TT header set to "true".
            for (com.sun.net.httpserver.Headers h : s.requestHeaders) assertEquals("true", h.getFirst("X-Support-TT"));
            Intent i = sa.getNextStartedActivity();
            assertEquals(ActivityGallery.class.getName(), i.getComponent().getClassName());
            assertEquals("42", i.getStringExtra("galleryid"));
        }
    }

    @Test
    public void scannedPhoneAndTextOfferCallAndCopy() {
        scan(RESULT_OK, "TEL:123");
        yes("123");
        Intent call = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The confirmed number is dialled through ACTION_CALL with a lowercase tel: URI, while the
        // plain text is copied to the clipboard.
        assertEquals("tel:123", call.getDataString());
        scan(RESULT_OK, "Hallo");
        yes("Hallo");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hallo", cm.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void cancelledScanAndRedirectWithoutLocation() throws Exception {
        scan(RESULT_CANCELED, null);
        // A cancelled scan shows no dialog and starts nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(sa.getNextStartedActivity());
        try (TestServer s = new TestServer()) {
            s.route("http://m.example.com/qr", "");
            scan(RESULT_OK, "http://m.example.com/qr");
            // A response without a Location header ends the chain, and the scanned URL is loaded
            // in the WebView with ?noheader=1 appended.
            GalleryTest.await(() -> "http://m.example.com/qr?noheader=1".equals(shadowOf(wv).getLastLoadedUrl()));
        }
    }

    private ShadowActivity.IntentForResult chosen(int code) {
        // Takes the next for-result start and checks it used the expected request code.
        ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        return r;
    }

    @Test
    public void pageChoosersGetPickedCameraOrNothing() {
        WebChromeClient c = shadowOf(wv).getWebChromeClient();
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        c.onShowFileChooser(wv, v -> got = v, null);
        ShadowActivity.IntentForResult r = chosen(ActivityCordovaWebView.INPUT_FILE_REQUEST_CODE);
        sa.receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        // A picked URI is handed back as a one-element array.
        assertArrayEquals(new Uri[] {Uri.parse("content://x/1")}, (Uri[]) got);

        c.onShowFileChooser(wv, v -> got = v, null);
        r = chosen(ActivityCordovaWebView.INPUT_FILE_REQUEST_CODE);
        // The chooser offers a camera capture intent as its first extra choice.
        Intent camera = r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        sa.receiveResult(r.intent, RESULT_OK, null);
        // A result with no data falls back to the camera photo path, which the activity has also
        // inserted into the media store.
        assertArrayEquals(new Uri[] {Uri.parse(a.mCameraPhotoPath)}, (Uri[]) got);
        assertTrue(media.paths.contains(((Uri[]) got)[0].getPath()));

        c.onShowFileChooser(wv, v -> got = v, null);
        sa.receiveResult(chosen(ActivityCordovaWebView.INPUT_FILE_REQUEST_CODE).intent, RESULT_CANCELED, null);
        // Cancelling hands back null.
        assertNull(got);

        media.paths.add("/pics/a.jpg");
        c.openFileChooser(v -> got = v, "image/*", "");
        r = chosen(ActivityCordovaWebView.FILECHOOSER_RESULTCODE);
        // The camera photo is the first path and /pics/a.jpg the second, so the URI ends in 2 and
        // resolves to "/pics/a.jpg", which the older chooser callback receives as a URI.
        sa.receiveResult(r.intent, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/" + media.paths.size())));
        assertEquals(Uri.parse("/pics/a.jpg"), got);
        c.openFileChooser(v -> got = v, "image/*", "");
        sa.receiveResult(chosen(ActivityCordovaWebView.FILECHOOSER_RESULTCODE).intent, RESULT_CANCELED, null);
        assertNull(got);
    }

    /** A picture picked for the plug-in's callback; returns the script the callback ran. */
    private String pick(Uri data) throws InterruptedException {
        // Each pick gets its own callback id, cb0, cb1 and so on, so its result script can be told
        // apart from earlier ones.
        String id = "cb" + n++;
        a.callbackContext = new CallbackContext(id, a.getWebview());
        Intent pick = new Intent(Intent.ACTION_PICK);
        a.startActivityForResult(null, pick, 6666);
        sa.receiveResult(pick, RESULT_OK, new Intent().setData(data));
        // Polls up to 100 times with 50 ms sleeps, about five seconds, until the evaluated script
        // names this callback; String.valueOf keeps the check working while no script has been
        // evaluated yet.
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(wv).getLastEvaluatedJavascript()).contains(id); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    @Test
    public void pluginPictureFromFileContentAndHttp() throws Exception {
        File f = File.createTempFile("pic", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("abc".getBytes());
        }
        String js = pick(Uri.fromFile(f));
        // JSON output escapes each slash in the path as \/, so the expected path is escaped the
        // same way.
        assertTrue(js, js.contains("\"filepath\":\"" + f.getPath().replace("/", "\\/") + "\""));
        assertTrue(js, js.contains("\"content\":\"YWJj\\n\""));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Media media = Robolectric.setupContentProvider(Media.class, "media");
        Uri picked = Uri.parse("content://picker/1");
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        js = pick(picked);
        // A picture read through a content URI is reported under the name temp_img.jpg.
        assertTrue(js, js.contains("\"name\":\"temp_img.jpg\""));
        // The folder of the path the activity inserted into the media store no longer exists once
        // the callback has run.
        assertFalse(new File(media.paths.get(0)).getParentFile().exists());

        try (TestServer s = new TestServer()) {
            s.route("http://m.example.com/p.png", 200, png.toByteArray());
            js = pick(Uri.parse("http://m.example.com/p.png"));
            // A picture downloaded over HTTP is reported as a success with the same temp_img.jpg
            // name.
            assertTrue(js, js.contains("true, {") && js.contains("\"name\":\"temp_img.jpg\""));
        }

        js = pick(Uri.fromFile(new File(f.getPath() + ".gone")));
        // A file that does not exist ends in a failure callback.
        assertTrue(js, js.contains("false"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // only real decoding fails on a missing file
    public void pluginPictureWithoutDataOrStoredPicture() {
        a.callbackContext = new CallbackContext("none", a.getWebview());
        a.onActivityResult(6666, RESULT_OK, null);
        // With no result data the callback fails with a message naming /sdcard/tmp, its slashes
        // escaped in the script.
        assertEquals("cordova.callbackFromNative(\"none\", false, \"No picture at \\/sdcard\\/tmp\");", shadowOf(wv).getLastEvaluatedJavascript());
    }
}
