/*
 * Connects the hybrid web app in an RMWebView to its hosting ActivityCordovaWebView. The
 * page-finish, error and resource-load callbacks record launch time, go back or reload after
 * failed loads, and open YouTube video requests in ActivityVideo. shouldOverrideUrlLoading routes
 * each navigation by scheme. Messages starting with native-communication are URL-decoded and
 * passed to nativeCommunication, which splits them on #NL# into a command and a JSON payload. Most
 * commands read or write public fields of the activity, such as actualPage, the slide menu config
 * and the reload flags, so those fields are state shared between this client and the activity.
 */
package com.tormeto.android;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormeto.android.classes.NavBar;
import com.tormeto.android.classes.NetmetrixTask;
import com.tormeto.android.classes.RMWebView;
import com.tormeto.android.classes.Sharing;
import com.tormeto.android.classes.SlideMenu;
import com.tormeto.android.classes.Tracking;
import com.tormeto.android.classes.Utils;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class RMWebviewClient extends WebViewClient {

    private final static String TAG = "RMWebviewClient";
    /**
     * Set by a cast in the constructor, so the CordovaInterface passed in must be an
     * ActivityCordovaWebView or construction throws ClassCastException.
     */
    private ActivityCordovaWebView cordovaActivity;
    private RMWebView rmWebView;
    /**
     * Counts reloads of init_url after errors that have no back history; it is reset to 0 when the
     * page transitions to dashboard.
     */
    private int tryInitCouter = 0;

    public RMWebviewClient(CordovaInterface cordova, RMWebView inWebView) {
        cordovaActivity = (ActivityCordovaWebView) cordova;
        rmWebView = inWebView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.i(TAG, "onPageStarted(" + url + ")");
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished(" + url + ")");
        super.onPageFinished(view, url);

        // launchWatch is non-null only until the first finished load; nulling it makes later loads
        // skip the measurement.
        if (TormetoApplication.launchWatch != null) {
            // this was the first page load:: measure time :)
            TormetoApplication.launchWatch.stop();
            // Converts milliseconds to seconds as a double, e.g. 2350 ms gives 2.35.
            double launchTimeSec= TormetoApplication.launchWatch.elapsed(TimeUnit.MILLISECONDS)/1000.0;
            Log.e(TAG, "APP LAUNCH TIME SEC = "+launchTimeSec);
            TormetoApplication.launchWatch = null;
        }
        // These steps run on every finished page, not only the first.
        cordovaActivity.RMframeworkSet = true;
        cordovaActivity.navigateToPushOrWidgetPage();
        Tracking.ivwSetMultiidentifier(ActivityCordovaWebView.getCtx());
        // The push token is re-requested only when push is enabled and no token has arrived yet.
        if (cordovaActivity.prefswitch_push && ! cordovaActivity.got_pushtoken )
        {
            cordovaActivity.reCheckPushToken();

        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        Log.e(TAG, "onReceivedError(errorCode: " + errorCode + ", description: " + description + ", failingUrl: " + failingUrl + ")");
        // Going back is tried first and does not touch the retry counter.
        if (rmWebView.canGoBack()) {
            Log.w(TAG, "onReceivedError() rmWebView.goBack() is called");
            rmWebView.goBack();
        } else {
            // recover by initial url loading
            Log.w(TAG, "onReceivedError() can't go back !!!!");
            // Without back history, init_url is reloaded at most three times: errors with the
            // counter at 0, 1 and 2 reload, and the next such error, with the counter at 3, kills
            // the app.
            if (tryInitCouter < 3) {
                rmWebView.stopLoading();
                rmWebView.loadUrl(cordovaActivity.init_url);
                tryInitCouter++;
            } else {
                // URL loading is failed ... let's close the app
                Log.e(TAG, "onReceivedError() !! closing app !! in release build");
                Utils.killApp();

            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The superclass call cancels the load by default; the error is only logged.
        super.onReceivedSslError(view, handler, error);
        Log.e(TAG, "SSL Error, " + error);
    }

    @Override
    public void onLoadResource(WebView view, String url) {

        // TODO Match exactly!
        if (url.startsWith("http://r.ligatus")) {
            Utils.loadNewWebview(url, cordovaActivity);

        } else {
            // Drops the first 11 characters. For an http URL with a www host the rest starts with
            // youtube; for https it starts with .youtube, which is why both prefixes are checked.
            String part = url.substring(11);
            if ((part.startsWith("youtube") || part.startsWith(".youtube")) && part.contains("get_video_info")) {
                try {
                    // The lookbehind captures what follows video_id= up to the next & or the end,
                    // e.g. video_id=abc&el=x yields abc; the loop keeps the last match.
                    Pattern p = Pattern.compile("(?<=video_id=).*?(?=&|$)");
                    Matcher m = p.matcher(part);
                    String id = null;
                    while (m.find())
                        id = m.group();

                    if (id != null) {
                        // Sets the src of each iframe whose source contains youtube to about:blank
                        // and back, reloading the embedded player before the native one opens.
                        cordovaActivity.loadScript("$('iframe').each( function(i, frm){var src = $(frm).attr('src');if (src.indexOf('youtube') != -1) {$(frm).attr('src', 'about:blank');$(frm).attr('src', src);}});");

                        Intent intent = new Intent(cordovaActivity, ActivityVideo.class);
                        Bundle b = new Bundle();
                        b.putString("videoid", id);
                        intent.putExtras(b);
                        cordovaActivity.startActivity(intent);
                    }
                } catch (PatternSyntaxException ex) {
                }
            }

            // Reached for every non-ad URL, whether or not a video id was found.
            super.onLoadResource(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself; only the schemes matched
        // below keep it true.
        boolean res = true;
        try {
            // only the web app's messages are decoded; a link keeps its escapes
            if (url.startsWith("native-communication")) {
                url = URLDecoder.decode(url, "UTF-8");
            }
        } catch (Exception w) {
            // On a decode failure the raw url continues through the checks; the log keeps at most
            // 60 characters of it.
            Log.w(TAG, "shouldOverrideUrlLoading threw on url decode; url: " + url.substring(0, Math.min(url.length(), 60)), w);
        }

        // Tested again on the decoded string.
        if (url.startsWith("native-communication")) {
            try {
                nativeCommunication(url);
            } catch (Exception e) {
                Log.e(TAG, "nativeCommunication threw somewhere", e);
            }
        } else if (url.startsWith("http")) {
            Utils.httpURLHandling(cordovaActivity, rmWebView, url);
        } else if (url.startsWith("tel")) {
            // Dialing needs telephony hardware; otherwise a toast is shown.
            if (cordovaActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse(url));
                cordovaActivity.startActivity(callIntent);
            } else {
                cordovaActivity.showToast(cordovaActivity.getResources().getString(R.string.feature_nophone));
            }
        } else if (url.startsWith("mailto:")) {
            // Adds the subject as a new query or as an extra parameter: mailto:x becomes
            // mailto:x?subject=..., while mailto:x?cc=y gets &subject=....
            String mailto_with_subject = url + (url.contains("?") ? "&" : "?") + "subject=" + cordovaActivity.getResources().getString(R.string.email_subject);
            Uri uri = Uri.parse(mailto_with_subject);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);
            view.getContext().startActivity(Intent.createChooser(sendIntent, "Email senden mit: "));
        } else if (url.equals("native://qr")) {
            cordovaActivity.startZxing();
        } else {
            res = false;
        }


        return res;
    }

    private void nativeCommunication(String url) {


        // Splits the message into prefix, command and payload, e.g.
        // native-communication#NL#trackGA#NL#data gives command trackGA and payload data. Commands
        // such as fbLogin use only the first two parts, and unknown commands do nothing.
        String[] parts = url.split("#NL#");
        if (parts[1].equals("pageLoad")) {
            if (cordovaActivity.track_netmatrix) {
                // Tracking stays on if the payload is not valid JSON or has no page key; only the
                // four listed pages are excluded.
                boolean tracknet = true;
                try {
                    JSONObject pagecfg = new JSONObject(parts[2]);
                    if (pagecfg.has("page")) {
                        String page = pagecfg.getString("page");
                        if (page.equals("weatherdiagrams") || page.equals("newspush") || page.equals("userlogin") || page.equals("favs")) {
                            tracknet = false;
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (tracknet) {
                    new NetmetrixTask(cordovaActivity).execute();
                }
            }

            try {
                // The payload is parsed again here; a missing page key throws and leaves
                // actualPage unchanged.
                JSONObject jObj = new JSONObject(parts[2]);
                String page = jObj.getString("page");
                cordovaActivity.actualPage = page;
            } catch (JSONException e) {
                Log.e("RMWebviewClient", "nativeCommunication() threw on pageLoad", e);
            }

            cordovaActivity.hideSplash();

            // Logs the href of the 120x120 link element to the console with a GOTLOGO prefix.
            String jsforAppLogo = "console.log('GOTLOGO'+ $('link[sizes=120x120]').attr('href'));";
            cordovaActivity.loadScript(jsforAppLogo);


        } else if (parts[1].equals("shareLinkClicked")) {
            try {
                // All four keys are required or nothing is shared. An unknown service is ignored,
                // and the twitter sharer gets only title and url.
                JSONObject jObj = new JSONObject(parts[2]);
                String service = jObj.getString("service");
                String title = jObj.getString("title");
                String desc = jObj.getString("desc");
                String share_url = jObj.getString("url");
                Sharing sharer = new Sharing(cordovaActivity);
                if (service.equals("facebook")) {
                    sharer.sharePerFacebook(cordovaActivity, title, desc, share_url);
                } else if (service.equals("mail")) {
                    sharer.sharePerEmail(title, desc, share_url);
                } else if (service.equals("twitter")) {
                    sharer.sharePerTwitter(title, share_url);
                } else if (service.equals("gplus")) {
                    sharer.sharePerGPlus(cordovaActivity, title, desc, share_url);
                } else if (service.equals("whatsapp")) {
                    sharer.sharePerWhatsapp(cordovaActivity, title, desc, share_url);
                }
            } catch (JSONException e) {
                Log.e("RMWebviewClient", "nativeCommunication threw on shareLinkClicked", e);
            }

        } else if (parts[1].equals("trackOEWA")) {
            // The payload is reduced by removing a fixed URL prefix and suffix before tracking.
            String oewastring = parts[2].replace("http://m-vol.oewabox.at/cgi-bin/ivw/CP/", "").replace("/iphone/VOLMOBIL", "");
            Tracking.trackOEWA(oewastring, cordovaActivity);

        } else if (parts[1].equals("trackGA")) {
            Tracking.trackGA(parts[2], cordovaActivity);

        } else if (parts[1].equals("pushopt")) {
            try {
                JSONObject jObj = new JSONObject(parts[2]);
                // value selects get, in or out; any other value does nothing.
                String method = jObj.getString("value");
                if (method.equals("get")) {
                    cordovaActivity.sendPushStatus();
                } else if (method.equals("in")) {
                    cordovaActivity.initPushManagerAndRegister();
                } else if (method.equals("out")) {
                    cordovaActivity.optOutPushes();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (parts[1].equals("galleryLinkClicked")) {
            try {
                JSONObject jObj = new JSONObject(parts[2]);
                String strurl = jObj.getString("link");
                int page_nr = 0;
                try {

                    // page falls back to 0 when it is missing or not numeric, e.g. "3" gives 3 and
                    // "x" gives 0.
                    page_nr = Integer.parseInt(jObj.getString("page"));
                } catch (JSONException | NumberFormatException ex) {

                }

                // The link is resolved against a fixed host, and its eventid query parameter
                // becomes the gallery id; an empty id opens nothing.
                Uri uri = Uri.parse("http://nnp.austria.com/" + strurl);
                String galleryid = uri.getQueryParameter("eventid");
                if (!galleryid.equals("")) {
                    Intent intent = new Intent(cordovaActivity, ActivityGallery.class);
                    Bundle b = new Bundle();
                    b.putString("galleryid", galleryid);
                    b.putInt("page_nr", page_nr);
                    intent.putExtras(b);
                    cordovaActivity.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (parts[1].equals("setupSlideMenu")) {
            // Only stores the config and marks it stale; the menu is built lazily on
            // showSlideinMenu.
            cordovaActivity.slideMConfig = parts[2];
            cordovaActivity.slideUpdate = true;

        } else if (parts[1].equals("showSlideinMenu")) {
            // The menu is rebuilt when the config is stale or no menu exists, and the old menu is
            // destroyed first.
            if (cordovaActivity.slideUpdate || cordovaActivity.slideMenu == null) {
                cordovaActivity.slideUpdate = false;
                if (cordovaActivity.slideMenu != null) {
                    cordovaActivity.slideMenu.destroy();
                }
                cordovaActivity.slideMenu = new SlideMenu(cordovaActivity.slideMConfig, cordovaActivity, rmWebView);
            }

            cordovaActivity.toggleSlideMenu();

        } else if (parts[1].equals("fbLogin")) {
            cordovaActivity.do_fblogin();

        } else if (parts[1].equals("fbLogout")) {
            cordovaActivity.do_fblogout();

        } else if (parts[1].equals("videoLinkClicked")) {
            try {
                JSONObject jObj = new JSONObject(parts[2]);
                String videourl = jObj.getString("link");
                if (!videourl.equals("")) {
                    // the video id follows the "v" path segment
                    String[] partStrings = videourl.split("/");
                    String id = "";
                    // For a link ending in /v/abc123 the id is abc123; if v appears more than
                    // once, the last occurrence wins.
                    for (int i = 0; i < partStrings.length; i++) {
                        if (partStrings[i].equals("v")) {
                            id = partStrings[i + 1];
                        }
                    }
                    if (!id.equals("")) {
                        Intent intent = new Intent(cordovaActivity, ActivityVideo.class);
                        Bundle b = new Bundle();
                        b.putString("videoid", id);
                        intent.putExtras(b);
                        cordovaActivity.startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (parts[1].equals("updateTitle")) {
            try {
                JSONObject jObj = new JSONObject(parts[2]);
                cordovaActivity.updateTitle(jObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (parts[1].equals("userStatusUpdate")) {

        } else if (parts[1].equals("pageConfigLoaded")) {

            try {
                JSONObject j_conf = new JSONObject(parts[2]);
                j_conf = j_conf.getJSONObject("config");
                // Only the string true enables reload and any other value disables it. An absent
                // or null key leaves the shared static NavBar.showReload as it was, and the button
                // still follows that value.
                if (j_conf.has("pulltorefresh") && !j_conf.isNull("pulltorefresh")) {
                    if (j_conf.getString("pulltorefresh").equals("true")) {
                        NavBar.showReload = true;
                    } else {
                        NavBar.showReload = false;
                    }
                }

                if (NavBar.showReload) {
                    cordovaActivity.showReloadButton();
                } else {
                    cordovaActivity.hideReloadButton();
                }
            } catch (JSONException e) {
                Log.e("RMWebviewClient", "nativeCommunication() threw on pageConfigLoaded", e);
            }

        } else if (parts[1].equals("pageFocus")) {
        } else if (parts[1].equals("pageAfterTransition")) {

            try {
                JSONObject jObj = new JSONObject(parts[2]);
                String toPage = jObj.getString("toPage");

                // Set before the dashboard check, so the steps after the try use the new page.
                cordovaActivity.actualPage = toPage;

                // slide menu is only active on the dashboard
                if (toPage.equals("dashboard")) {
                    tryInitCouter = 0; // reset counter
                    if (cordovaActivity.slideMenu != null) cordovaActivity.slideMenu.activate();

                } else {
                    if (cordovaActivity.slideMenu != null) cordovaActivity.slideMenu.deactivate();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After a parse failure these checks use the previous actualPage.
            if (cordovaActivity.actualPage.equals("dashboard") && cordovaActivity.pullToRefresh) {
                cordovaActivity.showReloadButton();
            }

            if (cordovaActivity.nav_bar) {
                if (cordovaActivity.actualPage.equals("dashboard")) {
                    cordovaActivity.setDashboardNavBarAndBuild();
                } else {
                    cordovaActivity.showNavBarBackButton();
                }
            }

        } else if (parts[1].equals("networkActivityStop")) {
            // The reload button is restored only after a reload press, and the flag is cleared so
            // later network stops leave it alone.
            if (cordovaActivity.reloadPressed) {
                cordovaActivity.showReloadButton();
                cordovaActivity.reloadPressed = false;
            }

        } else if (parts[1].equals("libraryUpdateReady")) {


            // apply writes the flag to the default preferences asynchronously.
            PreferenceManager.getDefaultSharedPreferences(cordovaActivity)
                    .edit().putBoolean("shouldUpdateLibrary", true).apply();

        }

    }


}
