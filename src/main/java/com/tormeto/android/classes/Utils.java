package com.tormeto.android.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.ActivityExtWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Helpers shared by the activities: XML and HTTP text, link handling, positions, bitmaps.
 */
public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Parses the text as an XML document; null when it does not parse.
	 */
	public static Document XMLfromString(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.e(TAG, "XMLfromString threw", e);
			return null;
		}
	}

	/**
	 * A form of the URL that can be used as a file name.
	 */
	public static String alterFileName(String url) {
		return url.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Drops trailing white space, e.g. the line breaks Html.fromHtml appends.
	 */
	public static CharSequence trimTrailing(CharSequence text) {
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return text.subSequence(0, end);
	}

	/**
	 * Opens an http link: pages of the own host in the main web view, all others in the
	 * second web view that slides in.
	 */
	public static void httpURLHandling(Context ctx, RMWebView rmWebView, String url) {
		ActivityCordovaWebView act = (ActivityCordovaWebView) ctx;
		if (act.host != null && !act.host.isEmpty() && url.startsWith(act.host)) {
			rmWebView.loadUrl(act.addExtraQuery(url));
		} else {
			act.load_ext_webview(url);
		}
	}

	public static void loadInExtBrowser(String url, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ctx.startActivity(intent);
	}

	public static void loadNewWebview(String url, ActivityCordovaWebView act) {
		Intent intent = new Intent(act, ActivityExtWebView.class);
		intent.putExtra("urlToLoad", url);
		act.startActivity(intent);
	}

	/**
	 * GETs the URL and returns the body as text.
	 */
	public static String getResponseText(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copyStream(con.getInputStream(), out);
			return out.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Copies everything from in to out and closes both.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	public static String[] castObjToStrArr(Object[] objects) {
		return Arrays.copyOf(objects, objects.length, String[].class);
	}

	/**
	 * Hands the tracker's position to the web app once it is ready and a fix is known.
	 */
	public static void updatePosition(Context ctx, GPSTracker gpsTracker) {
		if (!(ctx instanceof ActivityCordovaWebView)) {
			return;
		}
		ActivityCordovaWebView act = (ActivityCordovaWebView) ctx;
		double latitude = gpsTracker.getLatitude();
		double longitude = gpsTracker.getLongitude();
		if (!act.RMframeworkSet || Double.isNaN(latitude) || Double.isNaN(longitude)) {
			Log.d(TAG, "updatePosition no position or framework not ready");
			return;
		}
		act.loadScript("window.TormeTo.WebApp.updatePosition(" + latitude + ", " + longitude + ", " + gpsTracker.getTimestamp() + ")");
	}

	/**
	 * Ends this process.
	 */
	public static void killApp() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Scales the bitmap down so that its longer side is at most maxSize.
	 */
	public static Bitmap limitBitmapSize(Bitmap bm, int maxSize, boolean recycle) {
		int longer = Math.max(bm.getWidth(), bm.getHeight());
		if (longer <= maxSize) {
			return bm;
		}
		float scale = (float) maxSize / longer;
		Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale), true);
		if (recycle && scaled != bm) {
			bm.recycle();
		}
		return scaled;
	}

	public static Bitmap rotateBitmap(Bitmap bm, float degrees, boolean recycle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		if (recycle && rotated != bm) {
			bm.recycle();
		}
		return rotated;
	}
}
