/*
 * A CordovaWebView whose factory methods build clients tied to ActivityCordovaWebView. The chrome
 * client takes a console line that starts with GOTLOGO as the app icon URL and stores it on the
 * activity. It also serves the page's file inputs: openFileChooser opens an image picker, while
 * onShowFileChooser prepares a camera file and offers camera and picker in one chooser. Each
 * chooser returns its result to the activity under its own request code, and the pending callback
 * and the camera path are kept in the activity's fields.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.RMWebviewClient;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * The web view of the web app. Its clients are made for the activity that hosts it: the
 * RMWebviewClient handles the web app's native calls and links, the chrome client the console
 * answer of the logo script and the page's file chooser.
 */
public class RMWebView extends CordovaWebView {

	private static final String TAG = "RMWebView";
	/**
	 * The prefix's seven characters are cut off, and the rest of the message is the URL.
	 */
	private static final String LOGO_PREFIX = "GOTLOGO";

	public RMWebView(Context context) {
		super(context);
	}

	public WebViewClient makeWebViewClient(CordovaInterface cordova) {
		return new RMWebviewClient(cordova, this);
	}

	public WebChromeClient makeWebChromeClient(final CordovaInterface cordova) {
		return new WebChromeClient() {

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				String message = consoleMessage.message();
				if (message != null && message.startsWith(LOGO_PREFIX) && cordova instanceof ActivityCordovaWebView) {
					((ActivityCordovaWebView) cordova).appiconUrl = message.substring(LOGO_PREFIX.length());
					Log.d(TAG, "onConsoleMessage app icon: " + ((ActivityCordovaWebView) cordova).appiconUrl);
					// Returning true marks the message as handled, so it is not passed on like
					// other console output.
					return true;
				}
				return super.onConsoleMessage(consoleMessage);
			}

			// file chooser of the page on Android 4.1 to 4.4 (called by the WebView, not an override)
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				// The cast requires the Cordova interface to be ActivityCordovaWebView; anything
				// else throws ClassCastException here.
				ActivityCordovaWebView act = (ActivityCordovaWebView) cordova;
				// The callback is kept on the activity until the picker's result arrives.
				act.mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("image/*");
				act.startActivityForResult(Intent.createChooser(i, "Bild auswählen"), ActivityCordovaWebView.FILECHOOSER_RESULTCODE);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				ActivityCordovaWebView act = (ActivityCordovaWebView) cordova;
				// An earlier callback still pending is answered with null, which ends that request
				// without files before the new one replaces it.
				if (act.mFilePathCallback != null) {
					act.mFilePathCallback.onReceiveValue(null);
				}
				act.mFilePathCallback = filePathCallback;

				// offer a camera capture into a file beside picking an image
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					File photoFile = createImageFile();
					// Kept as a file: URI string for the same file the camera is told to write to.
					act.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
					// EXTRA_OUTPUT makes the camera app write the full picture into this file.
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				} catch (IOException e) {
					Log.e(TAG, "onShowFileChooser could not create the photo file", e);
					act.mCameraPhotoPath = null;
					// Without a file the chooser offers only the picker.
					takePictureIntent = null;
				}

				Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");

				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, "Bild auswählen");
				// EXTRA_INTENT is the picker; EXTRA_INITIAL_INTENTS puts the camera option in
				// front of it when there is one.
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0]);

				act.startActivityForResult(chooserIntent, ActivityCordovaWebView.INPUT_FILE_REQUEST_CODE);
				// Returning true tells the WebView that the callback will be answered.
				return true;
			}
		};
	}

	private static File createImageFile() throws IOException {
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The public pictures folder is created when it is missing; a failure throws, and the
		// caller then offers no camera.
		if (!storageDir.isDirectory() && !storageDir.mkdirs()) {
			throw new IOException("no picture folder " + storageDir);
		}
		// createTempFile adds random characters after the prefix, so two calls in the same
		// millisecond still get different files.
		return File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", storageDir);
	}
}
