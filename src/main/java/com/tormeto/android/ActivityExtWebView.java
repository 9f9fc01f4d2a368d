/*
 * Shows one URL, passed as the "urlToLoad" intent extra, in a web view that slides in from the
 * right and keeps all later link navigation inside itself. onCreate builds and configures the
 * view. onBackPressed walks its history before closing the screen with the reverse slide. onStart
 * and onStop report visibility to IOLSession when the track_ivw resource flag is set. The class
 * also implements CordovaInterface, so Cordova plugins can ask it for the activity, a thread pool
 * and activity results.
 */
package com.tormeto.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tormeto.android.classes.RMWebView;

import de.infonline.lib.IOLSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

public class ActivityExtWebView extends Activity implements CordovaInterface  {	
	protected CordovaPlugin activityResultCallback = null;
	protected boolean keepRunning = true;
	private RMWebView extWebView;
	private String urlToLoad;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	protected boolean activityResultKeepRunning;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The slide-in from the right here pairs with the right slide-out in onBackPressed.
		overridePendingTransition(R.anim.right_slide_in, R.anim.stay_in_place);
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_activity_ext_web_view);
	    
	    FrameLayout webViewContainer = (FrameLayout)findViewById(R.id.ext_web_view_container);
	    extWebView = new RMWebView(this);
	    
	    // Callers must put the "urlToLoad" extra. If the intent has no extras at all, getExtras()
	    // returns null and this line throws.
	    urlToLoad = getIntent().getExtras().getString("urlToLoad");
	    	    	    
	    WebSettings settings = extWebView.getSettings();
        settings.setJavaScriptEnabled(true);
	    
        // The resource string comes first, then a space, then the engine's default agent, so the
        // default agent text is kept as a suffix.
        String user_agent = this.getResources().getString(R.string.user_agent) + " " + settings.getUserAgentString();
        settings.setUserAgentString(user_agent);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
	    //enable caching
        String path = getCacheDir().getAbsolutePath();
	    // App cache files go into the app's private cache directory. LOAD_DEFAULT uses cached
	    // copies only when normal HTTP caching rules allow it.
	    extWebView.getSettings().setAppCachePath(path);
	    extWebView.getSettings().setAllowFileAccess(true);
	    extWebView.getSettings().setAppCacheEnabled(true);
	    extWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	    
	    extWebView.setWebViewClient(new WebViewClient(){
			@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // Every link loads into this same view. Returning true tells the WebView that the
	            // app has handled the URL, so it is not passed on to an external browser or app.
	            view.loadUrl(url);
	            return true;
	        }});
	    Log.d("ActivityExtWebView", "loading " + urlToLoad + " in ext web view");
	    webViewContainer.addView(extWebView);
	    extWebView.loadUrl(urlToLoad);
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}
	
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		this.activityResultCallback = command;
		// The previous keepRunning value is saved in activityResultKeepRunning before it may be
		// cleared below.
		this.activityResultKeepRunning = this.keepRunning;
    
		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}
    
		// Start activity
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public Object onMessage(String id, Object data) {
		// Messages are not acted on here; the data is handed back unchanged.
		return data;
	}
	
	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}
	
	@Override
	public void onBackPressed() {
	    // Back first steps through the web view's own history. Only when no earlier page exists
	    // does it close the activity, with the slide-out animation.
	    if (extWebView.canGoBack()) {
	        extWebView.goBack();
	    } else {
	    	this.finish();
	    	overridePendingTransition(R.anim.stay_in_place, R.anim.right_slide_out);
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Tracking errors, including a missing track_ivw resource, are logged and swallowed, so
		// they cannot stop the activity from starting.
		try {
			if(getResources().getBoolean(R.bool.track_ivw)) {
				IOLSession.onActivityStart();
			}
		} catch(Exception e) {
			Log.e("Activity IVW Tracking", "onStart tracking threw");
		}
	}
	
	@Override
	protected void onStop() {
		// Tracking stops before super.onStop, mirroring onStart, which starts it after
		// super.onStart.
		try {
			if(getResources().getBoolean(R.bool.track_ivw)) {
				IOLSession.onActivityStop();
			}
		} catch(Exception e) {
			Log.e("Activity IVW Tracking", "onStop tracking threw");
		}
		super.onStop();
	}
}
