// Stand-in for the Cordova 3.x API the app uses; not the real library.
package org.apache.cordova;

import org.json.JSONObject;

/**
 * Hands a plug-in result to the page: a script that calls the page's Cordova callback
 * with this context's id, the status and the message.
 */
public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success(JSONObject message) {
        sendResult(true, message.toString());
    }

    public void error(String message) {
        sendResult(false, JSONObject.quote(message));
    }

    private void sendResult(boolean ok, String json) {
        String script = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ", " + ok + ", " + json + ");";
        webView.evaluateJavascript(script, null);
    }
}
