/*
 * Sets up measurement cookies for a fixed URL in the background. It opens a connection that does
 * not follow redirects and installs a process-wide CookieManager backed by MyCookieStore. On the
 * first run it saves each Set-Cookie header into the activity's preferences; on later runs it
 * re-adds the saved cookies to the store. The returned string is the constant "finish".
 */
package com.tormeto.android.classes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class NetmetrixTask extends AsyncTask<String,Void,String> {

	private Activity act;
	
	public NetmetrixTask(Activity activity){
		
		act = activity;
	}
	
	@Override
	protected String doInBackground(String... urls) {
		MyCookieStore store=new MyCookieStore(act.getApplicationContext());
		
		final SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
		URI uri = null;
		String url="http://fm1today.wemfbox-test.ch/cgi-bin/ivw/CP/apps/fm1today/android/phone";
		try {
			uri = new URI(url);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		// These keys match the ones the first-run loop writes for count 0 and 1. Only these two
		// are read back, so a third cookie would be saved but not restored.
		String c1 = sharedPref.getString("netmetrix0", null);
		String c2 = sharedPref.getString("netmetrix1", null);

		HttpURLConnection ucon = null;
		try {
			ucon = (HttpURLConnection) new URL(url).openConnection();
			
			ucon.setInstanceFollowRedirects(false);
        	ucon.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android-phone)");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// getHeaderFields below is what sends the request, so the default cookie handler is set
		// before it.
		CookieHandler.setDefault(new CookieManager(store, CookiePolicy.ACCEPT_ALL));
		
		Map<String, List<String>> headerFields = ucon.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");
		
        // first run: store received cookies, later runs: restore the stored ones
        if(c1==null && c2==null)
        {
        	if(cookiesHeader!=null)
		{
        		int count = 0;
        		HttpCookie httpCookie;
				for(String cookie:cookiesHeader)
				{
					
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("netmetrix"+count, cookie);
					editor.commit();
					
					count++;
					httpCookie = HttpCookie.parse(cookie).get(0);
					store.add(uri, httpCookie);
				}
		}
        }
        else
        {
        	HttpCookie httpCookie;
        	if (c1 != null) {
        		httpCookie = HttpCookie.parse(c1).get(0);
        		store.add(uri, httpCookie);
        	}
        	if (c2 != null) {
        		httpCookie = HttpCookie.parse(c2).get(0);
        		store.add(uri, httpCookie);
        	}
        }

		return "finish";
	}
	
}
