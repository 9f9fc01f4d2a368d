// Stand-in for the Cordova 3.x API the app uses; not the real library.
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;

public class CordovaWebView extends WebView {

    public CordovaWebView(Context context) {
        super(context);
    }

    /**
     * Opens url in a browser (openExternal) or loads it here; clearHistory drops the
     * pages visited so far. params is not used.
     */
    public void showWebPage(String url, boolean openExternal, boolean clearHistory, HashMap<String, Object> params) {
        if (clearHistory) {
            clearHistory();
        }
        if (openExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(intent);
        } else {
            loadUrl(url);
        }
    }
}
