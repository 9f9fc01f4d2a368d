package com.tormeto.android.classes;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.ActivityGallery;
import com.tormeto.android.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Dispatches a scanned QR string. Http links are checked for a gallery redirect, TEL: strings
 * offer a call, and other text offers copying on API 11 and later.
 */
public class QrScanResultHandler {

	private String scanResult;
	private Context ctx;
	private RMWebView rmWebView;

	public QrScanResultHandler(Context ctx, String result, RMWebView rmWebView) {

		this.scanResult = result;
		this.ctx = ctx;
		this.rmWebView = rmWebView;

	}

	public void processResult() {
		// check if it is the photogallery case of text url or just text
		if (scanResult.startsWith("http")) {

			/*
			 * The URL is followed over two redirects in a background task.
			 * If the second redirect points to a tt url, the photogallery is opened,
			 * otherwise the URL is regular and will be send to the webview as is.
			 * The task's onPostExecute does that, so the UI thread does not wait for the requests.
			 */
			
			String urlToCheck = scanResult;
			
			ArrayList<String> passing = new ArrayList<String>();
			passing.add(urlToCheck);
			new CheckTTUrls().execute(passing);

		} else if(scanResult.startsWith("TEL:")) {
			processPhoneNr();
		} else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			processText();
		} else {
			((ActivityCordovaWebView) ctx)
			.showToast(ctx.getResources().getString(
					R.string.compat_gt_11));
		}
		

	}
	
	
	private void processPhoneNr() {
		
		// Kept final so the click listener can read it. The dialog shows the number without its
		// TEL: prefix.
		final String phoneNr = scanResult;
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);

		// Setting Dialog Title
		alertDialog.setTitle(ctx.getResources().getString(R.string.qr_dial));

		// Setting Dialog Message
		alertDialog.setMessage(scanResult.replace("TEL:", ""));

		alertDialog.setPositiveButton(ctx.getResources().getString(R.string.dialog_but_pos_quit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// Rewrites the prefix to lowercase tel: so the number parses as a tel URI.
						// ACTION_CALL places the call directly, so this dialog is the only
						// confirmation.
						callIntent.setData(Uri.parse(phoneNr.replace("TEL:", "tel:")));
						ctx.startActivity(callIntent);
					}

				});

		// On pressing cancel button
		alertDialog.setNegativeButton(ctx.getResources().getString(R.string.dialog_but_neg_quit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
	}
	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void processText() {
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);

		// Setting Dialog Title
		alertDialog.setTitle(ctx.getResources().getString(R.string.qr_copy));

		// Setting Dialog Message
		alertDialog.setMessage(scanResult);

		alertDialog.setPositiveButton(ctx.getResources().getString(R.string.dialog_but_pos_quit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); 
						// The full scan result is copied unchanged, under the label QR-Text.
						ClipData clip = ClipData.newPlainText("QR-Text",scanResult);
						clipboard.setPrimaryClip(clip);
					}

				});

		// On pressing cancel button
		alertDialog.setNegativeButton(ctx.getResources().getString(R.string.dialog_but_neg_quit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// Showing Alert Message
		alertDialog.show();
		
	}
	

	// Checking Photgallery urls for tt scheme returns
	private class CheckTTUrls extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		/**
		 * Returns a one-element list holding the second Location header, but only when it starts
		 * with tt. A missing header, a bad URL or an I/O error yields null.
		 */
		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... params) {
			ArrayList<String> passresult = null;
			try {

				String url = params[0].get(0);
				URL obj = new URL(url);

				// Step 1. Read the first redirect location
				HttpURLConnection ucon = (HttpURLConnection) obj
						.openConnection();
				// Marks the client as tt-aware. Redirects are read by hand, one hop per
				// connection.
				ucon.addRequestProperty("X-Support-TT", "true");
				ucon.setInstanceFollowRedirects(false);
				
				// Reading the header sends the request. A missing header makes the next URL
				// constructor throw MalformedURLException.
				String secondURL = ucon.getHeaderField("Location");
				ucon.disconnect();
				URL obj1 = new URL(secondURL);

				// Step 2. Read the redirect location of the first redirect
				HttpURLConnection ucon2 = (HttpURLConnection) obj1
						.openConnection();
				ucon2.addRequestProperty("X-Support-TT", "true");
				ucon2.setInstanceFollowRedirects(false);

				// Check for Location header....
				String secondURL2 = ucon2.getHeaderField("Location");
				ucon2.disconnect();
				
				if (secondURL2 != null) {
					if(secondURL2.startsWith("tt")){
						passresult = new ArrayList<String>();
						passresult.add(secondURL2);
					}					
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return passresult;
		}

		/** A null result falls through to normal URL handling. */
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			String galleryID = "";
			String str_res = null;
			if (result != null) {
				str_res = result.get(0);
			}

			if (str_res != null) {
				galleryID = str_res.replace("tt://photogallery/", "");
				Intent intent = new Intent(ctx, ActivityGallery.class);
				Bundle b = new Bundle();

				b.putString("galleryid", galleryID);
				intent.putExtras(b);

				ctx.startActivity(intent);	
			} else {
				Utils.httpURLHandling(ctx, rmWebView, scanResult);
			}
		}

	}
	
}
