/*
 * Starts share intents from the stored Context. Email and WhatsApp go through a chooser, and
 * Twitter and the Facebook fallback open web URLs. Google+, WhatsApp and Facebook target an app by
 * package name. Only Facebook catches a failure, falling back to the mobile web sharer.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ShareCompat;

import com.tormeto.android.ActivityCordovaWebView;

public class Sharing {
	
	private Context appContext;
	
	public Sharing(Context c) {
		this.appContext = c;
	}

	
	public void sharePerEmail(String title, String description, String url) {
		Intent emailIntent = new Intent(
				Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", "", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						title);
				emailIntent
				.putExtra(Intent.EXTRA_TEXT,
						description + "\n" + url);
				appContext.startActivity(Intent
						.createChooser(emailIntent,
								"Send email..."));
	}
	
	public void sharePerTwitter(String share_txt, String share_url) { // via web
		// Text and URL are joined with a space and appended to the query string without encoding.
		String tweetUrl = "https://twitter.com/intent/tweet?source=webclient&text="
				+ share_txt + " " + share_url;
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri
				.parse(tweetUrl));
		appContext.startActivity(i);
	
	}
	
	
	public void sharePerGPlus(ActivityCordovaWebView wwa, String title, String desc, String share_url) {
		
		Intent shareIntent = ShareCompat.IntentBuilder.from(wwa).setText(desc
				+ " " + share_url).setType("text/plain").getIntent()
				.setPackage("com.google.android.apps.plus");
		appContext.startActivity(shareIntent);
		
	}
	
	public void sharePerWhatsapp(ActivityCordovaWebView wwa, String title, String desc, String share_url) {
		
		Intent waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("text/plain");
		waIntent.setPackage("com.whatsapp");

		if (waIntent != null) {
			waIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + share_url);
			appContext.startActivity(Intent.createChooser(waIntent, "Share with"));
		} 		
	}
	
	
	public void sharePerFacebook(ActivityCordovaWebView wwa, String title, String text, String url) {
		
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_SUBJECT, title);
		    intent.putExtra(Intent.EXTRA_TEXT, url);
		    intent.setPackage("com.facebook.katana");
			this.appContext.startActivity(intent);

		} catch (Exception e) { // open through webbrowser in case of exception
			String tweetUrl = "https://m.facebook.com/sharer.php?u="
					+ url;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri
					.parse(tweetUrl));
			appContext.startActivity(i);
		}
		
	}
	
}
