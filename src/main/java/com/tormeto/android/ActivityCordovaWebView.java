/*
 * Hosts the app's web front end in a Cordova web view and builds the native shell around it:
 * splash screen, navigation bar, slide menu, push notifications, tracking, and the photo, file and
 * QR pickers. onCreate reads the resource switches and then gets the configuration, either from
 * strings or from a downloaded XML file that onXMLDownloadTaskCompleted retries. Both paths end in
 * initApp, then initUI, then loadWebView, which builds the main view once and loads init_url. Page
 * requests that arrive from a push message or from the widget wait in navTo and run only once
 * RMframeworkSet is true. onPause stores a timestamp that onResume uses to reload a stale page,
 * and onActivityResult dispatches each result by its request code.
 */
package com.tormeto.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ipaulpro.afilechooser.FileUtils;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;
import com.pushwoosh.notification.SoundType;
import com.pushwoosh.notification.VibrateType;
import com.tormeto.android.classes.CheckNetwork;
import com.tormeto.android.classes.GPSTracker;
import com.tormeto.android.classes.GetImages;
import com.tormeto.android.classes.ImageLoader;
import com.tormeto.android.classes.ImageStore;
import com.tormeto.android.classes.MyCookieStore;
import com.tormeto.android.classes.NavBar;
import com.tormeto.android.classes.QrScanResultHandler;
import com.tormeto.android.classes.RMWebView;
import com.tormeto.android.classes.SlideMenu;
import com.tormeto.android.classes.StretchyImageView;
import com.tormeto.android.classes.Tracking;
import com.tormeto.android.classes.Utils;
import com.tormeto.android.classes.XMLDownloadTask;
import com.tormeto.android.widget.Widget;

import de.infonline.lib.IOLSession;
import de.spring.mobile.survey.SpringMobileSurvey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActivityCordovaWebView extends Activity implements CordovaInterface, XMLDownloadTaskCompleted {

    /**
     * Values for activityState; the field starts as ACTIVITY_STARTING and only endActivity changes
     * it, setting ACTIVITY_EXITING.
     */
    private static int ACTIVITY_STARTING = 0;
    private static int ACTIVITY_RUNNING = 1;
    private static int ACTIVITY_EXITING = 2;

    /**
     * Static reference to the last created instance, set in onCreate and handed out by getCtx;
     * dialogs, push settings and image helpers use it as their Context, so it is null until the
     * first onCreate.
     */
    private static Context ctx = null;
    private static final List<String> PERMISSIONS = Arrays.asList("email", "user_hometown", "user_location");
    private static String TAG = "ActivityCordovaWebView";
    /**
     * Request code of the older single-URI file chooser, whose result is delivered to
     * mUploadMessage in onActivityResult.
     */
    public static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Request code of the multi-URI file chooser, whose result goes to mFilePathCallback; a camera
     * shot with no returned data falls back to mCameraPhotoPath.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 12310;
    /**
     * Compared against the result code, not the request code, inside the request-code-0 branch of
     * onActivityResult, where it makes the push and IVW preferences be re-read.
     */
    public static final int PREFERENCES_CHANGED = 4567;
    /**
     * With LOADMODE_INIT, loadWebView loads init_url. With LOADMODE_ORIENT_CHANGED, it only puts
     * the existing views back into their containers without reloading.
     */
    public static final int LOADMODE_INIT = 2;
    public static final int LOADMODE_ORIENT_CHANGED = 1;
    /**
     * Start page, read from strings or from the config document; initApp appends the extra query
     * parameters before the first load.
     */
    public String init_url = "";
    /**
     * Prefix that marks the app's own pages; in the external web view, URLs that start with it get
     * the same extra query parameters as init_url.
     */
    public String host = "";
    private String woosh_app_id = "";
    private String gcm_app_id = "";
    public String gallery_url = "";
    /**
     * Read from the config document only; initExtVars treats the whole configuration as invalid
     * when it is missing both there and in the stored preferences.
     */
    public String home_hash = "";
    /**
     * True only when the config value "logging" is exactly the string "true"; any other value or a
     * missing value gives false.
     */
    public boolean logging = false;
    private String fbToken = null;
    /**
     * Readiness flag of the page framework. navigateToPushOrWidgetPage throws while it is false,
     * and onPause, onResume, onBackPressed and the delayed orientation script all check it before
     * sending script calls to the page.
     */
    public boolean RMframeworkSet = false;
    /**
     * Set when the user taps reload; the button is swapped for a progress bar until
     * showReloadButton swaps it back.
     */
    public boolean reloadPressed = false;
    /**
     * Created in initUI only when GPS is enabled and construction succeeds; otherwise it stays
     * null, and onResume and onPause skip it.
     */
    private GPSTracker gpsTracker = null;
    public String appiconUrl;

    /**
     * Main web view, built once in initUI and kept across orientation changes; getWebview returns
     * it, and it is null until the configuration has been loaded.
     */
    private RMWebView rmWebView = null;
    /**
     * Secondary plain WebView for pages opened through load_ext_webview; onBackPressed removes and
     * destroys it once its history is used up, and sets it back to null.
     */
    private WebView ext_rmWebView = null;
    /**
     * Switches between the main container, shown as child 0, and the external page, shown as child
     * 1; the slide animations are swapped so that the external page slides in from the right and
     * slides out to the right.
     */
    private ViewFlipper viewFlipper;
    private Animation slideRightIn;
    private Animation slideRightOut;
    private Animation stayInPlace;
    /**
     * Rebuilt from slideMConfig after rotation, and again when slideUpdate is set and the user
     * next opens the menu; null until a configuration is available.
     */
    public SlideMenu slideMenu = null;
    protected LinearLayout webViewContainer;
    protected LinearLayout ext_webViewContainer;

    /* UPDATE SLIDE MENU STUFF */
    public String slideMConfig = null;
    /**
     * When true, the next menu key or nav-bar menu tap destroys the current slide menu and builds
     * a new one from slideMConfig before toggling it; the flag is cleared first.
     */
    public boolean slideUpdate = false;
    /**
     * Name of the page currently shown in the main view; "dashboard" counts as the home page for
     * the back button and for stale-state reloads.
     */
    public String actualPage = null;
    public boolean menu_active = true;

    /**
     * Number of failed config downloads that had no stored fallback; onXMLDownloadTaskCompleted
     * retries while it is at most 15 and resets it to 0 when it gives up.
     */
    private short triedCfgLoading = 0;
    /**
     * Set once a push token has been sent into the page as window.pushToken; this happens only
     * while the main view exists.
     */
    public boolean got_pushtoken = false;
    /**
     * Build-time push switch. prefswitch_push below is the effective state: the user's stored
     * preference ANDed with this switch.
     */
    public boolean enable_push;
    private boolean enable_gps;
    public boolean prefswitch_push;
    private boolean rotating_splashes;
    private boolean no_splash;
    private boolean use_online_cfg;
    public boolean pullToRefresh;
    private boolean splashProgBar;

    public boolean nav_bar;

    /* tracking switches */
    public boolean track_oewa;
    public boolean track_ga;
    public boolean track_flurry;
    public boolean track_netmatrix;
    public boolean track_logs;

    private String GA_PROPERTY_ID;
    /**
     * IVW tracking as allowed by the build; ivw_tracking_pref is the user's stored choice ANDed
     * with it, and a change of the preference starts or ends the session.
     */
    public boolean ivw_tracking;
    public boolean ivw_tracking_pref;
    /**
     * Survey helper created in onCreate only when track_oewa is true; onResume calls it under the
     * same flag.
     */
    private volatile SpringMobileSurvey spring;

    /**
     * Pushwoosh push manager
     */
    private PushManager pushManager;
    /**
     * page to navigate to, taken from a push message or the widget's intent
     */
    public String navTo;

    /**
     * Callback of the older file chooser, answered in the FILECHOOSER_RESULTCODE branch with a
     * file path URI, the content URI, or null.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Path of the photo the camera was asked to write; it is returned when the file-input result
     * intent carries no data.
     */
    public String mCameraPhotoPath;
    /**
     * Callback of the newer file chooser; onActivityResult answers it exactly once, with null on
     * cancel, and then clears it.
     */
    public ValueCallback<Uri[]> mFilePathCallback;

    // Plugin to call when activity result is received
    protected CordovaPlugin activityResultCallback = null;
    /**
     * Value of keepRunning saved by the plugin version of startActivityForResult before that
     * method turns keepRunning off.
     */
    protected boolean activityResultKeepRunning;

    // Keep app running when pause is received. (default = true)
    protected boolean keepRunning = true;
    /**
     * Cached thread pool given to Cordova plugins through getThreadPool.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Progress dialog that spinnerStop dismisses and clears; the "spinner"/"stop" message also
     * makes the main view visible again.
     */
    protected ProgressDialog spinnerDialog = null;
    /**
     * Drawable resource id for the Cordova splash dialog, read from the launch intent's
     * "splashscreen" extra, with 0 as the default.
     */
    protected int splashscreen = 0;
    /**
     * The splash screen dialog.
     */
    protected Dialog splashDialog;

    /**
     * Splash screen display time in milliseconds.
     */
    protected int splashscreenTime = 3000;
    private int activityState = ACTIVITY_STARTING;  // 0=starting, 1=running, 2=shutting down

    /**
     * Cordova callback of the pending picture request; sendPicture and the picture branch of
     * onActivityResult report success or error through it, so it must be set before that result
     * arrives.
     */
    public CallbackContext callbackContext = null;

    /**
     * Opens urlToLoad in a newly created WebView that sits on top of the main view, keeps every
     * link inside that view, and shows a back arrow in the nav bar. Each call creates and adds a
     * new view instance, and onBackPressed later removes and destroys it.
     */
    public void load_ext_webview(String urlToLoad) {

        ext_rmWebView = new WebView(this);
        WebSettings settings = ext_rmWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        // A non-empty suffix is added after a space, so "X/1" turns the default user agent "UA"
        // into "UA X/1"; an empty suffix leaves the agent unchanged.
        String ua_suffix = getString(R.string.user_agent_suffix);
        if (!ua_suffix.equals(""))  ua_suffix = " " + ua_suffix;
        String user_agent = settings.getUserAgentString() + ua_suffix;
        settings.setUserAgentString(user_agent);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // With netmetrix tracking, a process-wide java.net CookieHandler backed by MyCookieStore
        // is installed and accepts every cookie. Without it, only the WebView cookie manager is
        // told to accept cookies.
        if (track_netmatrix) {
            MyCookieStore store = new MyCookieStore(this);
            CookieManager cmrCookieMan = new CookieManager(store, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cmrCookieMan);
        } else {
            android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        }

        String path = getCacheDir().getAbsolutePath();
        ext_rmWebView.getSettings().setAppCachePath(path);
        ext_rmWebView.getSettings().setAllowFileAccess(true);
        ext_rmWebView.getSettings().setAppCacheEnabled(true);
        ext_rmWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        ext_rmWebView.getSettings().setUseWideViewPort(true);
        ext_rmWebView.getSettings().setLoadWithOverviewMode(true);

        ext_rmWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Only page-finished logging and URL rewriting are customised here; no error handling or
        // chrome client is attached to this view.
        ext_rmWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished("+url+")");
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                /* add the extra query parameters for pages of our own host */
                if (url.startsWith(host)) {
                    url = addExtraQuery(url);
                }

                // The rewritten URL is loaded by hand and true is returned, so the WebView drops
                // the original request and navigation never leaves this view.
                view.loadUrl(url);

                return true;
            }
        });
        ext_rmWebView.loadUrl(urlToLoad);

        ext_webViewContainer.addView(ext_rmWebView);

        // The external page slides in from the right while the main view stays in place;
        // onBackPressed reverses this with slideRightOut.
        viewFlipper.setInAnimation(slideRightIn);
        viewFlipper.setOutAnimation(stayInPlace);
        viewFlipper.setDisplayedChild(1);

        // Switches the nav-bar button to its back function, so a tap calls onBackPressed and
        // closes or rewinds the external page.
        if (nav_bar) {
            showNavBarBackButton();
        }
    }

    /**
     * This activity calls the following methods:
     * 1) onCreate(Bundle)
     * 2) onStart()
     * 3) onResume()
     * <p/>
     * If an activity result is received, the following methods are called:
     * 1) onActivityResult(int, int, Intent)
     * 2) onResume
     * <p/>
     * And here is where we load our activity and get access to our view.
     *
     * @param savedInstanceState Bundle
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onCreate reads every switch first because push setup, tracking and the splash depend on
        // them; the configuration is loaded after that, and the nav bar and Facebook are set up
        // last, whatever the network state.
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate");

        // Brings in the layout that holds both web-view containers, the flipper, the splash image,
        // and the nav-bar or floating reload controls used throughout the class.
        setContentView(R.layout.activity_activity_web_view);

        webViewContainer = (LinearLayout) findViewById(R.id.web_view_container);
        ext_webViewContainer = (LinearLayout) findViewById(R.id.ext_web_view_container);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);

        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.right_slide_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.right_slide_out);
        stayInPlace = AnimationUtils.loadAnimation(this, R.anim.stay_in_place);

        ctx = this;

        Resources resources = getResources();

        enable_push = resources.getBoolean(R.bool.enable_push);
        enable_gps = resources.getBoolean(R.bool.enable_gps);
        rotating_splashes = resources.getBoolean(R.bool.rotating_splashes);
        no_splash = resources.getBoolean(R.bool.no_splash);
        use_online_cfg = resources.getBoolean(R.bool.use_online_cfg);
        pullToRefresh = resources.getBoolean(R.bool.pullToRefresh);
        splashProgBar = resources.getBoolean(R.bool.splash_prog_bar);
        // The nav bar counts as on when the configured visibility integer equals the integer
        // resource for visible, so both resources must use the same numbering.
        nav_bar = resources.getInteger(R.integer.nav_bar_visibility) == resources.getInteger(R.integer.view_visible);

        /*Init for Mobile Trackers*/
        track_oewa = getResources().getBoolean(R.bool.track_oewa);
        track_ga = getResources().getBoolean(R.bool.track_ga);
        track_flurry = getResources().getBoolean(R.bool.track_flurry);
        track_netmatrix = getResources().getBoolean(R.bool.track_netmetrix);
        track_logs = getResources().getBoolean(R.bool.track_logs);
        GA_PROPERTY_ID = getResources().getString(R.string.ga_id);

        // The first assignment is overwritten at once. The effective value is the stored
        // preference, which defaults to true, ANDed with the build switch. For example,
        // enable_push false and a stored true give false, so push is never initialised.
        prefswitch_push = enable_push;
        prefswitch_push = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefswitch_push", true);
        prefswitch_push = prefswitch_push & enable_push;
        if (prefswitch_push) {
            initPushManagerAndRegister();
        }

        ivw_tracking = resources.getBoolean(R.bool.track_ivw);
        // Same pattern as push: the stored choice, which defaults to true, ANDed with the build
        // switch. Tracking starts only when both are true.
        ivw_tracking_pref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefswitch_ivw_tracking", true);
        ivw_tracking_pref = ivw_tracking_pref & ivw_tracking;
        if (ivw_tracking && ivw_tracking_pref) {
            Tracking.startIvwTracking(this);
        }
        if (track_oewa) {
            spring = new SpringMobileSurvey(getResources().getString(R.string.oewa_id), getResources().getString(R.string.oewa_identifier), this);
        }

        /* show the splash screen while no web-view exists yet */
        if (rmWebView == null && !no_splash) {
            showSplash(); //<-- start Splashscreen
        }

        // Without a connection nothing is configured and no web view is built; the dialog then
        // either recreates the activity or finishes it.
        if (CheckNetwork.isInternetAvailable(ctx)) { //<-- check internet connection
            if (use_online_cfg) {
                // The download is asynchronous, so initApp runs later, from
                // onXMLDownloadTaskCompleted, rather than here.
                runXMLDownloadThread();
            } else {
                getConfigFromStrings();
                initApp();
            }
        } else {
            showNoNetworkDialog();
        }

        // Runs even when nav_bar is false, so the nav-bar views and the static NavBar flags start
        // in their dashboard state.
        setDashboardNavBarAndBuild();
        setupFacebook();
    }

    /**
     * Offline-config variant: home_hash is not read here and keeps its empty default, and logging
     * stays false.
     */
    private void getConfigFromStrings() {
        init_url = getResources().getString(R.string.init_url);
        host = getResources().getString(R.string.host);
        woosh_app_id = getResources().getString(R.string.woosh_app_id);
        gcm_app_id = getResources().getString(R.string.gcm_app_id);
    }

    /**
     * Builds the config URL from the url_config string plus the version code; for example, version
     * code 42 gives "<url_config>android_42.xml". If the package info cannot be read, it logs and
     * returns without starting a download, so no completion callback follows.
     */
    public void runXMLDownloadThread() {

        PackageInfo pInfo;

        try { //<-- get version for config
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            Log.e(TAG, "FATAL runXMLDownloadThread can't get packageInfo --> can't get version --> can't download", e);
            return;
        }

        int version = pInfo.versionCode;
        String strUrl = getString(R.string.url_config) + "android_" + version + ".xml";

        // The task gets this activity as its XMLDownloadTaskCompleted listener, and its result
        // returns through onXMLDownloadTaskCompleted.
        XMLDownloadTask xmlDownloadTask = new XMLDownloadTask(this, strUrl);
        xmlDownloadTask.execute();

    }

    @Override
    public void onXMLDownloadTaskCompleted(Document configDocument) {
        if (configDocument == null && triedCfgLoading > 15) {
            triedCfgLoading = 0;
            showNoNetworkDialog();
        } else if (configDocument == null && triedCfgLoading <= 15) {
            boolean gotCfgFromUserPreferences = initExtVars(configDocument);
            if (!gotCfgFromUserPreferences) {
                triedCfgLoading++;
                runXMLDownloadThread();
            } else {
                initApp();
            }
        } else {
            initExtVars(configDocument);
            initApp();
        }
    }

    /**
     * Each key goes through getValue, which stores a key found in the document and otherwise falls
     * back to the stored copy. The result is true only when init_url, home_hash, woosh_app_id,
     * gcm_app_id and host are all non-null; logging does not affect validity.
     */
    public boolean initExtVars(Document config_doc) {

        boolean valid = true;
        init_url = getValue(config_doc, "init_url");
        home_hash = getValue(config_doc, "home_hash");
        woosh_app_id = getValue(config_doc, "woosh_app_id");
        gcm_app_id = getValue(config_doc, "gcm_app_id");
        host = getValue(config_doc, "host");

        String do_log = getValue(config_doc, "logging");

        if (do_log != null && do_log.equals("true")) logging = true;
        else logging = false;

        if (init_url == null || home_hash == null || woosh_app_id == null || gcm_app_id == null || host == null) {
            valid = false;
        }

        return valid;
    }

    /**
     * An app id of "0" means Facebook is off. Initialisation errors are logged, not thrown, so a
     * Facebook failure cannot stop onCreate.
     */
    private void setupFacebook() {
        if (!getString(R.string.fb_app_id).equals("0")) {
            try {
                FacebookSdk.sdkInitialize(getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "onCreate() fb was not initialized", e);
            }
        }
    }

    /**
     * Decorates init_url in place and then builds the UI in init mode, which loads that URL unless
     * a pending library reload has already done so.
     */
    private void initApp() {
        init_url = addExtraQuery(init_url);
        Log.d(TAG, "initApp() init url: " + init_url);
        initUI(LOADMODE_INIT);
    }

    /**
     * Adds noheader=1 when the native nav bar replaces the page header. Before API 19 it also adds
     * extras={"windowscroll":"1"}, which Uri.Builder percent-encodes. For example, "x/page" on API
     * 18 with the nav bar becomes "x/page?noheader=1&extras=%7B%22windowscroll%22%3A%221%22%7D".
     */
    public String addExtraQuery(String url) {
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
        if (nav_bar) {
            uriBuilder.appendQueryParameter("noheader", "1");
        }
        String res;
        if (Build.VERSION.SDK_INT >= 19) {
            /*New Webview with AutoScroll no Param needed (Windowscroll == false)*/
            res = uriBuilder.toString();
        } else {
            /*Old Webview without AutoScroll (Windowscroll == true)*/
            uriBuilder.appendQueryParameter("extras", "{\"windowscroll\":\"1\"}");
            res = uriBuilder.toString();
        }

        return res;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @SuppressWarnings("deprecation")
    private void initUI(int LOAD_MODE) {
        if (rmWebView == null) {
            rmWebView = new RMWebView(this);

            // Hardware layer by default; setSoftwareAcc and setNoAcc switch the layer type at
            // runtime on API 11 and later.
            setHardwareAcc();

            rmWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rmWebView.setBackgroundColor(Color.TRANSPARENT);
            rmWebView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

            if (track_netmatrix) {
                MyCookieStore store = new MyCookieStore(this);
                CookieManager cmrCookieMan = new CookieManager(store, CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cmrCookieMan);
            } else {
                android.webkit.CookieManager.getInstance().setAcceptCookie(true);
            }

            // Both clients come from RMWebView's factory methods with this activity, which is how
            // page events reach methods here such as onMessage and the file callbacks.
            rmWebView.setWebViewClient(rmWebView.makeWebViewClient(this));
            rmWebView.setWebChromeClient(rmWebView.makeWebChromeClient(this));

            WebSettings settings = rmWebView.getSettings();
            settings.setJavaScriptEnabled(true);

            String ua_suffix = getString(R.string.user_agent_suffix);
            if (!ua_suffix.equals(""))  ua_suffix = " " + ua_suffix;
            // The agent has the form "<user_agent>; <default agent><optional space and suffix>",
            // so the server can recognise the app and still see the WebView's own agent.
            String user_agent = getString(R.string.user_agent) + "; " + settings.getUserAgentString() + ua_suffix;
            settings.setUserAgentString(user_agent);

            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setAppCachePath(getCacheDir().getAbsolutePath());
            settings.setAppCacheEnabled(true);

            // GPS errors are logged only, and gpsTracker then stays null, so the rest of the UI
            // still comes up.
            if (enable_gps) {
                try {
                    gpsTracker = new GPSTracker(this);
                } catch (Exception e) {
                    Log.e(TAG, "initUI threw on gps tracker", e);
                }
            }

            /* if pull-to-refresh is activated show reload Button -> click will trigger refresh in webview */
            if (pullToRefresh) { showReloadButton(); }

        }

        loadWebView(LOAD_MODE);
    }

    /**
     * Puts each existing web view into its container if it is not already there. indexOfChild
     * returns -1 both for an absent view and for null, which is why the null check follows it.
     * Adding a view that already has a parent would throw.
     */
    private void loadWebView(int LOAD_MODE) {

        if (webViewContainer.indexOfChild(rmWebView) == -1 && rmWebView != null) {
            Log.v(TAG, "loadWebView is inserting web-view");
            webViewContainer.addView(rmWebView);
        } else {
            Log.v(TAG, "loadWebView: web-view already inserted");
        }

        if (ext_webViewContainer.indexOfChild(ext_rmWebView) == -1 && ext_rmWebView != null) {
            Log.v(TAG, "loadWebView is inserting ext-web-view");
            ext_webViewContainer.addView(ext_rmWebView);
        } else {
            Log.v(TAG, "loadWebView: ext-web-view already inserted");
        }


        // Only the init mode loads the start page, and only when checkLibraryReloading has not
        // just loaded init_url itself, so the URL is not loaded twice.
        if (LOAD_MODE == LOADMODE_INIT && !checkLibraryReloading()) {
            rmWebView.loadUrl(init_url);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.v(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
        webViewContainer.removeView(rmWebView);

        if (nav_bar) {
            buildNavBar();
        } else {

            // Without a native nav bar, the floating reload button is restored from
            // NavBar.showReload, which show/hideReloadButton keep up to date.
            if (NavBar.showReload) {
                showReloadButton();
            } else {
                hideReloadButton();
            }

            // In landscape the floating reload button gets a 6dp top margin, for example 12px at
            // density 2.0; the left and bottom margins become 0 and the right margin is kept.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                /* if orientation changed to landscape set margin top for reload button */

                int marginTopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());

                ImageButton reload_button = (ImageButton) findViewById(R.id.reload_button);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) reload_button.getLayoutParams();
                params.setMargins(0, marginTopPx, params.rightMargin, 0);
                reload_button.setLayoutParams(params);
            }

        }

        initUI(LOADMODE_ORIENT_CHANGED);

        // A new SlideMenu is built from the stored configuration on every rotation; the previous
        // instance is simply replaced.
        if (slideMConfig != null) {
            slideMenu = new SlideMenu(slideMConfig, this, rmWebView);
        }

        /* check for resize (e.g. in multi-view -> resize app and rotate screen) */
        triggerOrientationChanged();
    }

    /* check for resize (e.g. in multi-view -> resize app and rotate screen) */
    private void triggerOrientationChanged() {
        // Posts to the main looper with a 200 ms delay so the web view has its new size first. It
        // then calls window.onorientationchange, but only when the view exists and the framework
        // is ready; otherwise it just logs a warning.
        try {
            Handler handler = new Handler(this.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (rmWebView != null && RMframeworkSet) {
                        try {
                            loadScript("window.onorientationchange()");
                            Log.i(TAG, "window.onorientationchange() with 200 ms delay");
                        } catch (Exception e) {
                            Log.e(TAG, "triggerOrientationChanged()", e);
                        }
                    } else {
                        Log.w(TAG, "triggerOrientationChanged() not triggering view == null: " + (rmWebView == null) + ", FW ready: " + RMframeworkSet);
                    }
                }
            }, 200);
        } catch (Exception e) {
            Log.e(TAG, "triggerOrientationChanged()", e);
        }
    }


    /**
     * All three layer switches do nothing below API 11 and act only on rmWebView, so they need
     * initUI to have run.
     */
    @SuppressLint("NewApi")
    public void setHardwareAcc() {
        if (Build.VERSION.SDK_INT >= 11) {
            rmWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        }
    }

    @SuppressLint("NewApi")
    public void setSoftwareAcc() {
        if (Build.VERSION.SDK_INT >= 11) {
            rmWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressLint("NewApi")
    public void setNoAcc() {
        if (Build.VERSION.SDK_INT >= 11) {
            rmWebView.setLayerType(WebView.LAYER_TYPE_NONE, null);
        }
    }

    /**
     * attach a handler that logs and shows uncaught exceptions and then finishes the activity
     */
    public void addUncaughtExceptionHandler() {
        // The handler logs the exception and every stack frame, shows the message as a toast, and
        // finishes the activity, which also runs Utils.killApp through the overridden finish. It
        // is installed as the default for every thread.
        Thread.UncaughtExceptionHandler mUEHandler = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, e.toString());
                String message = e.getMessage();
                StackTraceElement[] ste = e.getStackTrace();
                StringBuilder sb = new StringBuilder();
                sb.append("Systemcrash:\n");
                sb.append(message).append('\n');
                showToast(message);
                for (StackTraceElement value : ste) {
                    String s = value.toString();
                    Log.e(TAG, s);
                    sb.append(s).append('\n');
                }

                finish();
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(mUEHandler);
    }

    /**
     * show the splash screen
     */
    private void showSplash() {
        // With rotating splashes, nextInt(3)+1 picks 1, 2 or 3 with equal chance, and one of three
        // drawables is shown on black. Otherwise the single app_splash image is used.
        StretchyImageView splash_screen = (StretchyImageView) findViewById(R.id.imageLoading1);

        if (rotating_splashes) {
            Random rand = new Random();
            int numSplash = 3;
            int random = rand.nextInt(numSplash) + 1;
            splash_screen.setBackgroundColor(Color.BLACK);
            if (random == 1) {
                splash_screen.setImageResource(R.drawable.app_splash_1);
            } else if (random == 2) {
                splash_screen.setImageResource(R.drawable.app_splash_2);
            } else {
                splash_screen.setImageResource(R.drawable.app_splash_3);
            }
        } else {
            splash_screen.setImageResource(R.drawable.app_splash);
        }

        splash_screen.setVisibility(View.VISIBLE);

        // The progress bar over the splash image is shown only when splashProgBar is set;
        // hideSplash hides both views either way.
        if (splashProgBar) {
            View progBar = findViewById(R.id.loading);
            progBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * hide the splash screen
     */
    public void hideSplash() {
        // Hides the progress bar and the splash image regardless of which of them showSplash made
        // visible.
        View progBar = findViewById(R.id.loading);
        progBar.setVisibility(View.GONE);

        View splash_screen = findViewById(R.id.imageLoading1);
        splash_screen.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() { //<-- Activity is started
        super.onStart();
        Tracking.trackMainActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tracking.trackMainActivityStop(this);
    }

    /**
     * Load some javascript in the mrc-webview
     *
     * @param javascript
     */
    @SuppressLint("NewApi")
    public void loadScript(String javascript) {
        // Script sent before the framework is ready is only warned about and still runs. API 19
        // and later use evaluateJavascript without a result callback; older systems load a
        // "javascript:" URL. Either way the call needs rmWebView and belongs on the UI thread.
        if (!RMframeworkSet) { //<-- RM-framework is not ready-->
            Log.w(TAG, "loadScript was called before framework was ready with code: " + javascript);
        }
        if (Build.VERSION.SDK_INT >= 19) { //<-- SDK_INT >= KitKat, so use new method
            rmWebView.evaluateJavascript(javascript, null);
        } else { //<-- use old method for injecting loadScript in the mrc-webview
            rmWebView.loadUrl("javascript:" + javascript);
        }
    }

    /**
     * Receiver for Pushwoosh module
     */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        // Reads the JSON string the push receiver delivers and parks its navigateTo value in
        // navTo. It navigates at once only if the framework is ready; otherwise onResume performs
        // the navigation later.
        @Override
        protected void onMessageReceive(Intent intent) {

            Log.i(TAG, "BasePushMessageReceiver.onMessageReceive(" + intent + ")");

            String message = intent.getExtras().getString("pw_data_json_string");
            navTo = getNavigateToFromPushMessage(message);

            if (RMframeworkSet) { navigateToPushOrWidgetPage(); }
        }
    };


    /**
     * Returns whichever instance ran onCreate most recently, or null if none has.
     */
    public static Context getCtx() {
        return ctx;
    }

    /**
     * This overload takes a Bundle, so it is not the lifecycle onDestroy(); its body does the same
     * image-cache clearing.
     */
    public void onDestroy(Bundle savedInstanceState) {

        ImageLoader il = new ImageLoader(ctx);
        il.clearCache();
    }

     /**
     * register receivers for pushwoosh
     */
    public void registerPushReceivers() {
        // Unregisters first, so the calls from onCreate and every onResume never register the same
        // receivers twice. Push messages are accepted only from senders holding the package's
        // C2D_MESSAGE permission.
        unregisterPushReceivers();
        String package_name = getPackageName();
        IntentFilter intentFilter = new IntentFilter(package_name + ".action.PUSH_MESSAGE_RECEIVE");
        registerReceiver(mReceiver, intentFilter, package_name + ".permission.C2D_MESSAGE", null);
        registerReceiver(mBroadcastReceiver, new IntentFilter(package_name + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
    }

    /**
     * unregister receivers for pushwoosh
     */
    public void unregisterPushReceivers() {
        // unregisterReceiver throws for a receiver that is not registered; each call has its own
        // try block, so one failure does not skip the other.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // pass. Throws an exception if the receiver is not registered.
        }
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // pass. Throws an exception if the receiver is not registered.
        }
    }

    /**
     * init pushwoosh and register ctx activity at pushwoosh's C2DM/GCM service
     */
    public void initPushManagerAndRegister() {
        // The order matters: the receivers are registered before the push manager starts, so
        // registration results can be received; the launch intent is checked afterwards, in case a
        // notification opened the activity; finally the opt-in is stored.
        Log.d(TAG, "initPushManagerAndRegister()");

        registerPushReceivers();

        // Create and start push manager
        pushManager = PushManager.getInstance(this);
        try {
            pushManager.onStartup(this);
        } catch (Exception e) {
            Log.e(TAG, "initPushManagerAndRegister() threw on pushManager.onStrartup(this)", e);
        }

        // Start push notifications
        pushManager.registerForPushNotifications();

        PushManager.setVibrateNotificationType(ctx, VibrateType.ALWAYS);
        PushManager.setSoundNotificationType(ctx, SoundType.ALWAYS);
        PushManager.setEnableLED(ctx, true);
        PushManager.setMultiNotificationMode(ctx);

        // Handles a push event carried by the intent that started the activity, such as a tap on a
        // notification, and sets navTo from it.
        checkPushMessage(getIntent());

        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sPEd = sP.edit();
        // Stores the opt-in, so sendPushStatus and the settings screen report push as active after
        // this method.
        sPEd.putBoolean("prefswitch_push", true);
        sPEd.commit();

    }

    /**
     * Dispatches only on the first of the five event extras present, in the order shown.
     * Afterwards it clears that extra from the activity's own intent, so the event is not handled
     * a second time.
     */
    private void checkPushMessage(final Intent intent) {

        if (intent != null) {
            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
                doOnReceived(intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
            } else if (intent.hasExtra("REGISTER_EVENT")) {
                doOnRegistered(intent.getExtras().getString("REGISTER_EVENT"));
            } else if (intent.hasExtra("UNREGISTER_EVENT")) {
                doOnUnregistered(intent.getExtras().getString("UNREGISTER_EVENT"));
            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
                doOnRegisteredError(intent.getExtras().getString("REGISTER_ERROR_EVENT"));
            } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
                doOnUnregisteredError(intent.getExtras().getString("UNREGISTER_ERROR_EVENT"));
            }

            resetIntentValues();
        }
    }

    /**
     * Removes only the first matching event key, which mirrors the else-if chain in
     * checkPushMessage, and stores the intent back with setIntent.
     */
    private void resetIntentValues() {
        Intent mainAppIntent = getIntent();

        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }

        setIntent(mainAppIntent);
    }

    private void doOnReceived(String message) {
        Log.i(TAG, "doOnReceiver(" + message + ")");
        // Only the navigation target is kept; navigation itself waits for onResume or for a ready
        // framework.
        navTo = getNavigateToFromPushMessage(message);
    }

    /**
     * register a new push token and save it via SharedPreferences
     *
     * @param message
     */
    private void doOnRegistered(String message) {
        // Stores the token in the private preferences named after TAG, so reCheckPushToken can
        // replay it later. JSONObject.quote makes the token a valid JavaScript string literal. The
        // page receives it, and got_pushtoken is set, only when the main view exists.
        Log.i(TAG, "doOnRegistered(" + message + ")");
        SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
        settings.edit().putString("pushtoken", message).apply();
        if (rmWebView != null) {
            loadScript("window.pushToken = " + JSONObject.quote(message));
            got_pushtoken = true;
        }
    }

    private void doOnRegisteredError(String message) {
        Log.i(TAG, "doOnRegisteredError(" + message + ")");
    }

    private void doOnUnregistered(String message) {
        Log.i(TAG, "doOnUnregistered(" + message + ")");
    }

    private void doOnUnregisteredError(String message) {
        Log.i(TAG, "doOnUnregisteredError(" + message + ")");
    }

    /**
     * Reverses initPushManagerAndRegister: the receivers go, the push service is unregistered if
     * the manager was ever created, and the stored preference becomes false.
     */
    public void optOutPushes() {
        Log.i(TAG, "optOutPushes()");
        unregisterPushReceivers();
        if (pushManager != null) {
            pushManager.unregisterForPushNotifications();
        }
        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sPEd = sP.edit();
        sPEd.putBoolean("prefswitch_push", false);
        sPEd.commit();
    }

    /**
     * Reports the stored preference, defaulting to true, ANDed with the build switch to the page,
     * via its android_push_activated function.
     */
    public void sendPushStatus() {
        boolean pushActive = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefswitch_push", true);
        if (enable_push && pushActive) {
            loadScript("window.TormeTo.NewsPush.android_push_activated(true)");
        } else {
            loadScript("window.TormeTo.NewsPush.android_push_activated(false)");
        }
    }

    /**
     * "f" is the default that means no token is stored; any other stored value is sent to the page
     * again through doOnRegistered.
     */
    public void reCheckPushToken() {
        SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
        String pushtoken = settings.getString("pushtoken", "f");
        if (!pushtoken.equals("f")) {
            doOnRegistered(pushtoken);
        }
    }

    /**
     * This receiver is responsible for receiving a push token from Pushwoosh-plugin
     */
    BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
        // Hands every registration broadcast to checkPushMessage, which dispatches on its event
        // extras.
        @Override
        protected void onRegisterActionReceive(Context context, Intent intent) {
            checkPushMessage(intent);
        }
    };

    /**
     * an active Pushwoosh Notification has an additional field navigateTo, which informs the framework about
     * the page to be loaded, directly after the app was activated.
     *
     * @param message
     * @return the page to navigate to, or null
     */
    private String getNavigateToFromPushMessage(String message) {
        // Extracts userdata.navigateTo from the push JSON. For example,
        // {"userdata":{"navigateTo":"mobilenews/detail/12"}} gives "mobilenews/detail/12". Invalid
        // JSON, a missing key or an empty value all give null.
        String navTo = null;

        try {
            navTo = new JSONObject(message).getJSONObject("userdata").getString("navigateTo");
            if (navTo.isEmpty()) {
                Log.e(TAG, "getNavigateToFromPushMessage() navigateTo is empty");
                navTo = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getNavigateToFromPushMessage() threw", e);
            navTo = null;
        }

        return navTo;
    }

    /**
     * if push-navigation is present -> navigate via framework to the page found in (public) navTo (which is then nulled to avoid double navigation)
     */
    public boolean navigateToPushOrWidgetPage() {
        // Callers must check RMframeworkSet first, because the method throws while it is false.
        // Article paths are opened through the page's showArticle; for example,
        // "/mobilenews/detail/4711" is split on "/" and its last part, "4711", is passed. Any
        // other target goes to the page's navigateTo as a quoted string. navTo is cleared after
        // navigating, so the same target cannot run twice; the result says whether navigation
        // happened.
        if (!RMframeworkSet) {
            throw new IllegalStateException("navigateToPushOrWidgetPage() -> framework not ready");
        }

        boolean hasNavigated = false;

        if (navTo == null) {
            hasNavigated = false;
        } else if (navTo.matches("^(/?)mobilenews/detail/[0-9]*$")) {
            String[] u = navTo.split("/");
            String article_id = u[u.length-1];
            Log.i(TAG, "navigateToPushOrWidgetPage() showArticle ["+article_id+"] was triggered");
            loadScript("TormeTo.Article.showArticle('" + article_id + "')");
            hasNavigated = true;
            navTo = null;
        } else {
            Log.i(TAG, "navigateToPushOrWidgetPage() nav to [" + navTo + "] was triggered");
            loadScript("window.TormeTo.WebApp.navigateTo(" + JSONObject.quote(navTo) + ")");
            hasNavigated = true;
            navTo = null;
        }

        return hasNavigated;

    }

    private void buildNavBar() {
        // A missing title, or one equal to the app name, turns the logo on in the static NavBar
        // state; the setting persists until a service page clears it again.
        if (NavBar.title == null || NavBar.title.equalsIgnoreCase(getString(R.string.app_name))) NavBar.showLogo = true;

        if (NavBar.showLogo) {
            ImageButton ib = (ImageButton) findViewById(R.id.nav_bar_logo);
            ib.setVisibility(View.VISIBLE);
            TextView title = (TextView) findViewById(R.id.nav_bar_title);
            title.setVisibility(View.GONE);
        } else {
            ImageButton ib = (ImageButton) findViewById(R.id.nav_bar_logo);
            ib.setVisibility(View.GONE);
            TextView title = (TextView) findViewById(R.id.nav_bar_title);
            title.setVisibility(View.VISIBLE);
            title.setText(NavBar.title);
        }

        // A single button serves as both menu and back: NavBar.menuBtn decides its icon here and
        // its action in onNavMenuBackPressed.
        if (NavBar.menuBtn) {
            ImageButton ib = (ImageButton) findViewById(R.id.navbar_menu_back);
            ib.setImageResource(R.drawable.nav_bar_menu);
        } else {
            ImageButton ib = (ImageButton) findViewById(R.id.navbar_menu_back);
            ib.setImageResource(R.drawable.nav_bar_back);
        }

        if (NavBar.showSettings) {
            ImageButton ib = (ImageButton) findViewById(R.id.nav_bar_settings);
            ib.setVisibility(View.VISIBLE);
        } else {
            ImageButton ib = (ImageButton) findViewById(R.id.nav_bar_settings);
            ib.setVisibility(View.GONE);
        }

        if (NavBar.showReload) {
            ImageButton ib = (ImageButton) findViewById(R.id.nav_bar_reload);
            ib.setVisibility(View.VISIBLE);
        } else {
            ImageButton ib = (ImageButton) findViewById(R.id.nav_bar_reload);
            ib.setVisibility(View.GONE);
        }

    }

    /**
     * Turns the shared button into a back button and records that in NavBar.menuBtn, so the next
     * tap calls onBackPressed.
     */
    public void showNavBarBackButton () {
        ImageButton ib = (ImageButton) findViewById(R.id.navbar_menu_back);
        ib.setImageResource(R.drawable.nav_bar_back);
        NavBar.menuBtn = false;
    }

    /**
     * Forwards a logo tap to the page by clicking its #pageTitle element through jQuery; errors
     * are only logged.
     */
    public void onNavBarLogoClick(View v) {
        try {
            if (rmWebView != null) {
                loadScript("$('#pageTitle').click()");
            }
        } catch (Exception e) {
            Log.e(TAG, "onNavBarLogoClick", e);
        }
    }

    /**
     * In menu mode it rebuilds the menu first if slideUpdate is set, just as the hardware menu key
     * does, and then toggles it; in back mode it behaves like the system back key.
     */
    public void onNavMenuBackPressed(View v) {
        if (NavBar.menuBtn) {
            if (slideUpdate) {
                slideUpdate = false;
                if (slideMenu != null) {
                    slideMenu.destroy();
                }
                slideMenu = new SlideMenu(slideMConfig, this, rmWebView);
            }

            toggleSlideMenu();
        } else {
            onBackPressed();
        }
    }

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled again; for example, a'b becomes a\'b inside the single-quoted argument.
     */
    public void onNavBarSettingsClick(View v) {
        if (NavBar.settingsId != null && !NavBar.settingsId.isEmpty()) {
            try {
                if (rmWebView != null) { loadScript("window.TormeTo.Dialogs.openSettings('" + NavBar.settingsId.replace("\\", "\\\\").replace("'", "\\'") + "')"); }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dashboard state: menu button, logo and no settings icon. NavBar.title is left as it is, but
     * with showLogo set the logo is shown instead of the title.
     */
    public void setDashboardNavBarAndBuild() {
        NavBar.menuBtn = true;
        NavBar.showLogo = true;
        NavBar.showSettings = false;
        buildNavBar();
    }

    /**
     * Service-page state: back button and title, with the settings icon only when an id is given;
     * the id is kept for onNavBarSettingsClick.
     */
    public void setServiceNavBarAndBuild(String settingsId) {
        NavBar.menuBtn = false;
        NavBar.showLogo = false;
        NavBar.showSettings = (settingsId != null);
        NavBar.settingsId = settingsId;
        buildNavBar();
    }

    private void navBarShowLogo() {
        ImageButton ib = (ImageButton) findViewById(R.id.nav_bar_logo);
        ib.setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(R.id.nav_bar_title);
        title.setVisibility(View.GONE);
    }

    /**
     * The title is also stored in NavBar.title, so buildNavBar can restore it after a rotation.
     */
    private void setNavBarTitle(String title) {
        TextView titleText = (TextView) findViewById(R.id.nav_bar_title);
        titleText.setText(title);
        NavBar.title = title;
    }


    /**
     * test button handler, only logs its start and end
     *
     * @param target
     */
    public void onTestButtonClicked(View target) {
        try {
            Log.v(TAG, "onTestButtonClicked  Started");
            Log.v(TAG, "onTestButtonClicked  Ended");
        } catch (Exception e) {
            Log.e(TAG, "onTestButtonClicked", e);
        }
    }

    /**
     * Returns the main view as a CordovaWebView, or null before initUI has run.
     */
    public CordovaWebView getWebview() {
        return rmWebView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving and restoring the web view state happen only when the view exists; otherwise the
        // page is not part of the saved state.
        if (rmWebView != null) rmWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (rmWebView != null) rmWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent ri = getIntent();
        if (ri.hasExtra(Widget.EXTRA_PAGE_HASH)) {
            this.navTo = ri.getStringExtra(Widget.EXTRA_PAGE_HASH);
            if (navTo.isEmpty()) {
                Log.e(TAG, "onResume Widget.EXTRA_PAGE_HASH was empty");
                this.navTo = null;
            }
            ri.removeExtra(Widget.EXTRA_PAGE_HASH);
            Log.i(TAG, "onResume the following nav req was acquired from the widget's intent: " + navTo);
        }

        if (rmWebView != null) {

            optimizeResume();

            if (gpsTracker != null) {
                gpsTracker.resumeUsingGPS();
            }

            //check for reload should be done on entrance either from outside, or from inside
            //(hash change navigation could be done via push or widget)
            if (!checkLibraryReloading() && RMframeworkSet) {
                // The stale-state reload runs only when there was no push or widget navigation, so
                // a reload cannot override the requested page.
                if (!navigateToPushOrWidgetPage()) { reloadWhenStateOld(); }
            }
        } else {
            Log.w(TAG, "onResume() --> rmWebView is null !");
        }

        /* OEWA spring mobile survey check if a survey is available */
        if (track_oewa) {
            spring.checkSurvey();
        }

        if (prefswitch_push) { registerPushReceivers(); }

        // for orientation on resume
        triggerOrientationChanged();
    }

    /**
     * pauseTS is written on every onPause. A missing value (-1) or a time in the future, for
     * example after the clock was set back, is replaced by the current time and nothing else
     * happens. If more than 300,000 ms have passed, for example pause at 1,000,000 and resume at
     * 1,360,000, the splash shows for 2 s and the page either returns to the dashboard or, already
     * on the dashboard, reloads its articles unless bue_fo_app is set.
     */
    public void reloadWhenStateOld() {

        // check if app journey is > 5 min --> reload if > 5 min ignores the fact that comment might or might not be requested)
        long pauseTS_long = PreferenceManager.getDefaultSharedPreferences(this).getLong("pauseTS", -1);
        long nowTS_long = System.currentTimeMillis();
        long passedMillis = nowTS_long - pauseTS_long;

        if (passedMillis < 0 || pauseTS_long == -1) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("pauseTS", System.currentTimeMillis()).apply();
        } else if (passedMillis > 5 * 60 * 1000) {

            Log.w(TAG, "reloadWhenStateOld() is triggering a reload");

            if (!no_splash) {
                showSplash();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSplash();
                    }
                }, 2000);
            }

            if (!actualPage.equals("dashboard")) {
                loadScript("window.TormeTo.WebApp.loadPageByHash('#dashboard')");
            } else {
                if (!getResources().getBoolean(R.bool.bue_fo_app)) {
                    loadScript("window.TormeTo.Article.reload()");
                }
            }
        }
    }

    /**
     * One-shot check: when the stored flag is set, it is cleared first, the web view cache
     * including disk files is emptied, and init_url is loaded again. The method then returns true,
     * so callers skip their own load or navigation. It needs rmWebView to be non-null.
     */
    public boolean checkLibraryReloading() {
        boolean reloading = false;
        Boolean shouldUpdateLibrary = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shouldUpdateLibrary", false);
        if (shouldUpdateLibrary) {
            reloading = true;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("shouldUpdateLibrary", false).apply();
            rmWebView.clearCache(true);
            Log.w(TAG, "checkLibraryReloading() is loading init_url");
            rmWebView.loadUrl(init_url);
        }
        return reloading;
    }

    /**
     * Resumes the view and the WebView timers. pauseTimers and resumeTimers act on every WebView
     * in the process, including the external one. The reflective lookup invokes the same public
     * onResume, and any failure there is only logged.
     */
    public void optimizeResume() {
        if (rmWebView != null) {
            rmWebView.onResume();
            rmWebView.resumeTimers();
            Class webview = null;
            try {
                webview = Class.forName("android.webkit.WebView");
                Method onResume = webview.getMethod("onResume", new Class<?>[]{});
                onResume.invoke(rmWebView, (Object[]) null);
            } catch (Exception e) {
                Log.e(TAG, "optimizeResume threw on reflection", e);
            }
        }
    }

    /**
     * Counterpart of optimizeResume, called from onPause only after the framework is ready.
     * Pausing the timers also stops JavaScript timers in the external view.
     */
    public void optimizePause() {
        if (rmWebView != null) {
            rmWebView.onPause();
            rmWebView.pauseTimers();
            Class webview = null;
            try {
                webview = Class.forName("android.webkit.WebView");
                Method onPause = webview.getMethod("onPause", new Class<?>[]{});
                onPause.invoke(rmWebView, (Object[]) null);
            } catch (Exception e) {
                Log.e(TAG, "optimizPause threw on reflection", e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (RMframeworkSet) {
            optimizePause();
        }

        final SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
        sP.edit().putLong("pauseTS", System.currentTimeMillis()).apply();

        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }

        if (prefswitch_push) { unregisterPushReceivers(); }

        if (track_logs) {
            Tracking.extractLogToFile();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ImageLoader il = new ImageLoader(ctx);
        il.clearCache();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (prefswitch_push) {
            checkPushMessage(intent);
        }
        setIntent(intent);
    }

    /**
     * get <input type="file"> picture, send picture data to calling interface
     *
     * @param imgUri
     */
    private String sendPicture(Uri imgUri) {
        // Sends the picked file to the Cordova caller as JSON with its path, file name, MIME type
        // and Base64 content; Base64.DEFAULT inserts line breaks into that text. The whole file is
        // read into memory. On any error the caller gets error(message) and the method returns
        // null, so callers use the returned path only to delete temporary files.
        String imagePath = null;
        try {
            JSONObject obj = new JSONObject();
            imagePath = FileUtils.getPath(this.getActivity(), imgUri);
            obj.put("filepath", imagePath);
            obj.put("name", FileUtils.getFile(this.getActivity(), imgUri).getName());
            obj.put("type", FileUtils.getMimeType(this.getActivity(), imgUri));
            byte[] content = FileUtils.readFile(this.getActivity(), imgUri);
            String content_data = Base64.encodeToString(content, Base64.DEFAULT);
            obj.put("content", content_data);
            callbackContext.success(obj);
        } catch (Exception e) {
            Log.e("FileChooser", "File select error", e);
            callbackContext.error(e.getMessage());
            imagePath = null;
        }
        return imagePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ActivityFacebook.FB_LOGIN) {

            if (resultCode == RESULT_OK) {
                // get back the access_token
                String accessToken = intent.getStringExtra(ActivityFacebook.EXTRA_FB_TOKEN);
                // The token is placed inside single quotes in the script and reaches the page's
                // SSO status check.
                loadScript("window.TormeTo.SSO.checkStatusAfterOAuthLogin('" + accessToken + "');");
            }

        } else if (requestCode == 6666) {
            // Picture results: a camera shot without data is read from a fixed temp file, fixed up
            // and re-saved before sending; otherwise a local path is sent directly, a remote path
            // is downloaded, and a content without a path is decoded and re-saved.
            if (resultCode == RESULT_OK) { //Request code ok

                Uri uri;
                try {
                    // With a null result intent, getData throws. The catch then treats the result
                    // as a camera shot written to /sdcard/tmp and handles it in full before
                    // returning.
                    uri = intent.getData();
                } catch (RuntimeException e) {
                    /* no picked data: use the picture stored at /sdcard/tmp */
                    File file = new File("/sdcard/tmp");
                    String abs_path = file.getAbsolutePath();
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(file.getPath());
                    } catch (IOException e1) {
                        Log.e(TAG, "onActivityResult threw on new ExifIneterface", e1);
                    }
                    Bitmap bm = BitmapFactory.decodeFile(abs_path);
                    if (bm == null) {
                        callbackContext.error("No picture at " + abs_path);
                        return;
                    }
                    // Memory size in MB, only for the log; for example, a 4000×3000 ARGB_8888
                    // bitmap is 48,000,000 bytes, about 45.8 MB.
                    float size;
                    if (Build.VERSION.SDK_INT >= 19) {
                        size = bm.getAllocationByteCount()/1024f/1024f;
                    } else {
                        size = bm.getByteCount()/1024f/1024f;
                    }
                    Log.w(TAG, "Bitmap chosen, width: "+ bm.getWidth() + ", height: " + bm.getHeight() + ", size: "+ size + " MB");

                    bm = Utils.limitBitmapSize(bm, 1024, true);
                    int orientation = ExifInterface.ORIENTATION_NORMAL;
                    if (exif != null) {
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    }
                    // Maps the EXIF orientation tag to a clockwise angle of 90, 180 or 270; other
                    // values, or a file without readable EXIF data, give 0, and then no rotation
                    // is done.
                    float angle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) angle = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) angle = 180;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) angle = 270;
                    if (angle > 1) {
                        bm = Utils.rotateBitmap(bm, angle, true);
                        Log.w(TAG, "Bitmap rotated, width: "+ bm.getWidth() + ", height: " + bm.getHeight());
                    }

                    // The decoded and rotated bitmap is written back to the temp file as a
                    // full-quality JPEG. It is then saved again through ImageStore, whose content
                    // URI is what sendPicture reads. The copy is deleted after sending.
                    final String TMP_PATH = "/sdcard/tmp";
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(TMP_PATH);
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    String path;
                    path = ImageStore.saveToSdCard(bm, "temp_img");
                    File f2 = new File(path);

                    Uri newUri = GetImages.getImageContentUri(ctx, f2);
                    String picturePath = sendPicture(newUri);
                    if (picturePath != null) {
                        GetImages.DeleteRecursive(new File(picturePath));
                    }
                    return;
                }

                Log.i(TAG, "Uri = " + uri.toString());

                // A null path means the content has no file behind it, so the bitmap is decoded
                // from the content stream, saved as temp_img, and sent through that copy's content
                // URI.
                String real_path = FileUtils.getPath(getActivity(), uri);

                if (real_path == null) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    InputStream input;
                    try {

                        input = ctx.getContentResolver().openInputStream(intent.getData());
                        Bitmap bmp = BitmapFactory.decodeStream(input, null, opt);
                        input.close();
                        String path;
                        path = ImageStore.saveToSdCard(bmp, "temp_img");
                        File f2 = new File(path);
                        uri = GetImages.getImageContentUri(ctx, f2);

                        try {
                            String picturePath = sendPicture(uri);
                            // Strips "/temp_img.jpg" to get the copy's directory, which is deleted
                            // recursively after sending; for example, "d/temp_img.jpg" deletes
                            // "d".
                            picturePath = picturePath.replace("/temp_img.jpg", "");
                            File dir = new File(picturePath);
                            GetImages.DeleteRecursive(dir);
                        } catch (Exception e) {
                            Log.e("FileChooser", "File select error", e);
                            callbackContext.error(e.getMessage());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                } else {

                    // Paths starting with "http" are remote; GetImages downloads them in the
                    // background and reports to callbackContext itself.
                    if (real_path.startsWith("http")) {

                        GetImages get_image = new GetImages(real_path, "temp_img", callbackContext, ctx);
                        get_image.execute();
                    } else {
                        sendPicture(uri);
                    }
                }
            }

        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            // Runs only while an old-style chooser is waiting. A cancel or missing data sends
            // null. A content URI is resolved to its DATA file path, or to the URI itself when the
            // query returns no row. Any other URI sends its path.
            if (null != mUploadMessage) {
                Uri result;
                if (intent == null || resultCode != RESULT_OK) {
                    result = null;
                } else {
                    result = intent.getData();
                }

                if (result != null) {
                    String filePath;
                    if ("content".equals(result.getScheme())) {
                        Cursor cursor = getContentResolver().query(result, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
                        // without a row the page gets the content URI itself
                        filePath = cursor != null && cursor.moveToFirst() ? cursor.getString(0) : result.toString();
                        if (cursor != null) cursor.close();
                    } else {
                        filePath = result.getPath();
                    }
                    Uri myUri = Uri.parse(filePath);
                    mUploadMessage.onReceiveValue(myUri);
                } else {
                    mUploadMessage.onReceiveValue(result);
                }
            }

        } else if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The scanned text and the main view are handed to QrScanResultHandler, which
                // processes the result. A cancelled scan does nothing.
                String contents = intent.getStringExtra("SCAN_RESULT");
                QrScanResultHandler qrHandler = new QrScanResultHandler(ctx, contents, rmWebView);
                qrHandler.processResult();
            } else if (resultCode == RESULT_CANCELED) {

            } else if (resultCode == PREFERENCES_CHANGED) {

                // Compares the old effective state with the newly stored preference and acts only
                // on a change: true to false opts out, false to true registers again. The new
                // value then becomes the effective state.
                if (enable_push) {
                    boolean newPushPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefswitch_push", true);
                    if (prefswitch_push && !newPushPref) {
                        Log.d(TAG, "push opting out");
                        optOutPushes();
                    } else if (!prefswitch_push && newPushPref) {
                        Log.d(TAG, "push opting in");
                        initPushManagerAndRegister();
                    }
                    prefswitch_push = newPushPref;
                }

                // Same transition logic for IVW: the session starts or ends only when the stored
                // choice differs from the previous one.
                if (ivw_tracking) {
                    boolean newIvwPref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefswitch_ivw_tracking", true);
                    if (!ivw_tracking_pref && newIvwPref) {
                        Log.d(TAG, "ivw tracking opting in");
                        IOLSession.startSession();
                    } else if (ivw_tracking_pref && !newIvwPref) {
                        Log.d(TAG, "ivw tracking opting out");
                        IOLSession.terminateSession();
                    }
                    ivw_tracking_pref = newIvwPref;
                }

            }
        } else if (requestCode == INPUT_FILE_REQUEST_CODE) {
            // The waiting chooser callback is answered exactly once, with null when the user
            // cancelled or nothing came back, and then cleared so that the page can open a chooser
            // again.
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null || intent.getDataString() == null) {
                    // If there is not data, then we may have taken a photo
                    Log.i(TAG, "onActivityResult() -> Camera; intent is null");
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    Log.i(TAG, "onActivityResult() -> Camera; data: " + intent.getData());
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Asks the page to reload its articles and swaps the reload button for a progress indicator,
     * in the nav bar or as the floating button; showReloadButton swaps them back.
     */
    public void onReloadButtonPressed(View v) { //<-- Reload was pressed
        loadScript("window.TormeTo.Article.reload()");
        reloadPressed = true;

        if (nav_bar) {
            ImageButton reload = (ImageButton) findViewById(R.id.nav_bar_reload);
            reload.setVisibility(View.GONE);

            ProgressBar progress = (ProgressBar) findViewById(R.id.nav_bar_progress);
            progress.setVisibility(View.VISIBLE);
        } else {
            ImageButton reload = (ImageButton) findViewById(R.id.reload_button);
            reload.setVisibility(View.GONE);

            ProgressBar progress = (ProgressBar) findViewById(R.id.reload_button_loading);
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the native nav bar, the page's title goes into the bar, and any page other than the
     * dashboard switches the bar to the service state, with a settings icon when a settings id is
     * given. Without the nav bar, the same data drives the page's own #pageTitle and settings link
     * through jQuery.
     */
    public void updateTitle(JSONObject ob) {
        if (nav_bar) {

            try {
                setNavBarTitle(ob.getString("title").trim());

                if (!ob.getString("page").equals("dashboard")) {

                    if (ob.has("settings")) {
                        hideReloadButton();
                        setServiceNavBarAndBuild(ob.getString("settings"));
                    } else {
                        setServiceNavBarAndBuild(null);
                    }
                }


            } catch (Exception e) {
                Log.e(TAG, "updateTitle(" + ob +")", e);
            }

        } else {

            try {
                // A non-null, non-empty addClass is added to the page title; when the key is
                // absent, all classes are removed, and an empty value leaves the title unchanged.
                if (ob.has("addClass") && !ob.isNull("addClass")) {
                    String addClass = ob.getString("addClass");
                    if (!addClass.equals("")) {
                        final String script = "$('#pageTitle').addClass('" + addClass + "');";
                        loadScript(script);
                    }
                } else {
                    final String script = "$('#pageTitle').removeClass();";
                    loadScript(script);
                }
            } catch (JSONException e) {
                Log.e(TAG, "updateTitle: no native nav, on addClass", e);
            }

            try {
                // escaped so the page's text stays inside the quoted JavaScript strings
                final String title = ob.getString("title").replace("\\", "\\\\").replace("'", "\\'");
                final String script = "$('#pageTitle').html('" + title + "');";
                loadScript(script);

                // On service pages with settings, a settings link is added to the toolbar;
                // clicking it triggers a click on the element whose id is the settings value, and
                // the reload button is hidden.
                if (!ob.getString("page").equals("dashboard")) {
                    if (ob.has("settings") && !ob.isNull("settings")) {
                        final String settings = ob.getString("settings").replace("\\", "\\\\").replace("'", "\\'");
                        String script2 = "var s = $(\"<a class='settings' target='_ignore'></a>\");$('#toolbar-settings').append(s).show();";
                        script2 += "s.bind('click', function(e)\u00a0{e.preventDefault();$('#'+ '" + settings + "').trigger('click');});";
                        hideReloadButton();
                        loadScript(script2);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing until a slide menu has been built.
     */
    public void toggleSlideMenu() {
        if (slideMenu != null) {
            slideMenu.toggle();
        }
    }

    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        if (ext_webViewContainer.indexOfChild(ext_rmWebView) != -1) {
            if (ext_rmWebView.canGoBack()) {
                ext_rmWebView.goBack();
            } else {
                viewFlipper.setInAnimation(stayInPlace);
                viewFlipper.setOutAnimation(slideRightOut);
                viewFlipper.setDisplayedChild(0);

                // Restores the nav-bar state that load_ext_webview replaced: the dashboard bar on
                // the dashboard, otherwise the back button.
                if (nav_bar) {
                    if (actualPage.equals("dashboard")) {
                        setDashboardNavBarAndBuild();
                    } else {
                        showNavBarBackButton();
                    }
                }

                // The view is removed from its container before it is destroyed, and the reference
                // is cleared, so the next back press skips this branch.
                ext_webViewContainer.removeView(ext_rmWebView);
                ext_rmWebView.destroy();
                ext_rmWebView = null;
            }
        } else if (slideMenu != null && slideMenu.isActive()) {
            toggleSlideMenu();
        } else if (rmWebView != null) {

            // TODO navigate based on slideMenu items - e.g. user on videoportal in a show --> backpress ---> videoportal
            if (actualPage != null && !actualPage.equals("dashboard")) {
                if (rmWebView.canGoBack()) {
                    rmWebView.goBack();
                } else if (RMframeworkSet) { loadScript("window.TormeTo.WebApp.loadPageByHash('#dashboard')");

                } else {
                    showQuitAlertDialog();
                }

            } else {
                showQuitAlertDialog();
            }
        } else {
            finish();
        }
    }

    /**
     * Posts the logout to the UI thread, so it can be requested from any thread.
     */
    public void do_fblogout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logOut();
            }
        });
    }

    /**
     * Starts the Facebook login activity after 100 ms on the main looper; the token comes back in
     * the FB_LOGIN branch of onActivityResult.
     */
    public void do_fblogin() {
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ctx, ActivityFacebook.class);
                startActivityForResult(intent, ActivityFacebook.FB_LOGIN);
            }
        }, 100);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bool = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (slideUpdate) {
                slideUpdate = false;
                if (slideMenu != null) {
                    slideMenu.destroy();
                }
                slideMenu = new SlideMenu(slideMConfig, this, rmWebView);
            }

            toggleSlideMenu();

            bool = true;
        } else {
            bool = super.onKeyDown(keyCode, event);
        }
        return bool;
    }

    /**
     * Reload either restarts the activity with its own intent and finishes this one, below API 11,
     * or recreates it; End finishes the activity and, through finish, the app.
     */
    public void showNoNetworkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(getResources().getString(R.string.dialog_title_no_net));
        alertDialog.setMessage(getResources().getString(R.string.dialog_message_no_net));

        alertDialog.setPositiveButton(getResources().getString(R.string.dialog_but_pos_reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (Build.VERSION.SDK_INT < 11) {
                    startActivity(getIntent());
                    finish();
                } else {
                    recreate();
                }
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.dialog_but_neg_end), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialog.show();
    }

    public void showQuitAlertDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(getResources().getString(R.string.dialog_title_quit));
        alertDialog.setMessage(getResources().getString(R.string.dialog_message_quit));

        alertDialog.setPositiveButton(getResources().getString(R.string.dialog_but_pos_quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.dialog_but_neg_quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * NavBar.showReload is kept up to date so onConfigurationChanged can restore the button's
     * visibility after rotation.
     */
    public void hideReloadButton() {
        NavBar.showReload = false;
        if (nav_bar) {
            ImageButton reload = (ImageButton) findViewById(R.id.nav_bar_reload);
            reload.setVisibility(View.GONE);
        } else {
            ImageButton reload = (ImageButton) findViewById(R.id.reload_button);
            reload.setVisibility(View.GONE);
        }
    }

    public void showReloadButton() {
        NavBar.showReload = true;
        if (nav_bar) {
            ImageButton reload = (ImageButton) findViewById(R.id.nav_bar_reload);
            reload.setVisibility(View.VISIBLE);

            ProgressBar progress = (ProgressBar) findViewById(R.id.nav_bar_progress);
            progress.setVisibility(View.GONE);
        } else {
            ImageButton reload = (ImageButton) findViewById(R.id.reload_button);
            reload.setVisibility(View.VISIBLE);

            ProgressBar progress = (ProgressBar) findViewById(R.id.reload_button_loading);
            progress.setVisibility(View.GONE);

        }
    }

    /**
     * Get value for specified key from the config document (and store it),
     * or the stored value if the document has none
     */
    private String getValue(Document doc, String key) {

        String res;

        SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (doc != null) {
            NodeList nl = doc.getElementsByTagName(key);
            if (nl.getLength() > 0) {
                Node element = nl.item(0);
                res = element.getTextContent();
                editor.putString(key, res);
                editor.apply();
                return res;
            }
        }

        res = settings.getString(key, null);

        return res;

    }


    /**
     * Deletes cache files older than numDays days.
     */
    public static void clearCache(final Context context, final int numDays) {
        // Logs the number of files and directories removed from the app cache that are older than
        // numDays.
        Log.i(TAG, String.format("Starting cache prune, deleting files older than %d days", numDays));
        int numDeletedFiles = clearCacheFolder(context.getCacheDir(), numDays);
        Log.i(TAG, String.format("Cache pruning completed, %d files deleted", numDeletedFiles));
    }

    /**
     * Delete the files older than numDays days from the application cache
     *
     * @param dir     The cache directory
     * @param numDays Maximum age of files to keep in cache
     * @return The number of deleted files
     */
    static int clearCacheFolder(final File dir, final int numDays) {

        // Sub-directories are emptied recursively first, because a directory can only be deleted
        // once it is empty. Then every entry older than the cutoff is deleted. The cutoff is
        // computed in long, so 7 days is 604,800,000 ms with no int overflow. A null listing or
        // any other error ends the scan, and the count reached so far is returned.
        int deletedFiles = 0;

        if (dir != null && dir.isDirectory()) {
            try {
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        Log.e(TAG, "delete dir: " + child.getAbsolutePath());
                        //first delete subdirectories recursively
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first


                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            Log.e(TAG, "delete file: " + child.getAbsolutePath());
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }

        return deletedFiles;
    }

    public void startZxing() {
        // Asks an installed ZXing scanner for a QR code; the result comes back under request code
        // 0 as SCAN_RESULT.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, 0);
    }

    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Creates the tracker for a name once and caches it; synchronized so that concurrent callers
     * share one instance. Names other than APP_TRACKER get no tracker and return null.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(3);
            if (trackerId == TrackerName.APP_TRACKER) {
                Tracker t = analytics.newTracker(GA_PROPERTY_ID);
                mTrackers.put(trackerId, t);
            }
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Sets the CordovaPlugin that will be called on the next activity result.
     *
     * @param plugin            The plugin to communicate with
     */
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Remembers the plugin and the current keepRunning value; while a plugin waits for a result,
     * keepRunning is turned off.
     */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles Cordova messages: "splashscreen" hides the dialog or shows it unless it is already
     * visible, "spinner"/"stop" ends the spinner and shows the main view, "onReceivedError"
     * unpacks the JSON and forwards it, and "exit" ends the activity. It always returns null.
     */
    public Object onMessage(String id, Object data) {
        LOG.d(TAG, "onMessage(" + id + "," + data + ")");
        if ("splashscreen".equals(id)) {
            if ("hide".equals(data.toString())) {
                this.removeSplashScreen();
            } else {
                // If the splash dialog is showing don't try to show it again
                if (this.splashDialog == null || !this.splashDialog.isShowing()) {
                    this.splashscreen = getIntegerProperty("SplashScreen", 0);
                    this.showSplashScreen(this.splashscreenTime);
                }
            }
        } else if ("spinner".equals(id)) {
            if ("stop".equals(data.toString())) {
                this.spinnerStop();
                rmWebView.setVisibility(View.VISIBLE);
            }
        } else if ("onReceivedError".equals(id)) {
            JSONObject d = (JSONObject) data;
            Log.e(TAG, "onMessage onReceiveError (id: " + id + ", date: " + data + ")");
            try {
                this.onReceivedError(d.getInt("errorCode"), d.getString("description"), d.getString("url"));
            } catch (JSONException e) {
                Log.e(TAG, "onMessage onReceivedError", e);
            }
        } else if ("exit".equals(id)) {
            this.endActivity();
        }
        return null;
    }

    /*
    * Hide the splash screen
    */
    public void removeSplashScreen() {
        // The dialog is cleared after dismissal, so the next "splashscreen" message may create a
        // new one.
        if (this.splashDialog != null && this.splashDialog.isShowing()) {
            this.splashDialog.dismiss();
            this.splashDialog = null;
        }
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Stop spinner.
     */
    public void spinnerStop() {
        if (this.spinnerDialog != null && this.spinnerDialog.isShowing()) {
            this.spinnerDialog.dismiss();
            this.spinnerDialog = null;
        }
    }

    /**
     * Show the splash screen dialog on top of our app UI for the given time.
     */
    protected void showSplashScreen(final int time) {
        // Builds the dialog on the UI thread: a full-screen layout with the configured background
        // colour and drawable. It copies the activity's full-screen flag, cannot be cancelled, and
        // is dismissed by removeSplashScreen after time ms, 3000 by default.
        final ActivityCordovaWebView activity = this;
        Runnable runnable = new Runnable() {
            public void run() {
                // Get reference to display
                Display display = ActivityCordovaWebView.this.getWindowManager().getDefaultDisplay();

                // Create the layout for the dialog
                LinearLayout root = new LinearLayout(activity.getActivity());
                root.setMinimumHeight(display.getHeight());
                root.setMinimumWidth(display.getWidth());
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(activity.getIntegerProperty("backgroundColor", Color.BLACK));
                root.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F));
                root.setBackgroundResource(activity.splashscreen);

                // Create and show the dialog
                ActivityCordovaWebView.this.splashDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
                // check to see if the splash screen should be full screen
                if ((ActivityCordovaWebView.this.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    ActivityCordovaWebView.this.splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                ActivityCordovaWebView.this.splashDialog.setContentView(root);
                ActivityCordovaWebView.this.splashDialog.setCancelable(false);
                ActivityCordovaWebView.this.splashDialog.show();

                // Set Runnable to remove splash screen just in case
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ActivityCordovaWebView.this.removeSplashScreen();
                    }
                }, time);
            }
        };
        this.runOnUiThread(runnable);
    }

    /**
     * Report an error to the host application. These errors are unrecoverable (i.e. the main resource is unavailable).
     * The errorCode parameter corresponds to one of the ERROR_* constants.
     *
     * @param errorCode   The error code corresponding to an ERROR_* value.
     * @param description A String describing the error.
     * @param failingUrl  The url that failed to load.
     */
    public void onReceivedError(final int errorCode, final String description, final String failingUrl) {

        // A stack trace is logged with the error, so the caller that reported it can be found.
        Log.e(TAG, "onReceiveError(" + errorCode + ", " + description + ", " + failingUrl + ")", new Exception());
        // An errorUrl from the intent is loaded when it is a file URL or differs from the failing
        // URL; this keeps a failing error page from being loaded again and again. Without it, a
        // failed host lookup is ignored, and any other error hides the main view and shows a
        // dialog that ends the activity.
        final String errorUrl = getStringProperty("errorUrl", null);
        // If errorUrl specified, then load it
        if ((errorUrl != null) && (errorUrl.startsWith("file://") || !failingUrl.equals(errorUrl))) {
            // Load URL on UI thread
            final ActivityCordovaWebView me = this;
            me.runOnUiThread(new Runnable() {
                public void run() {
                    me.spinnerStop();
                    me.rmWebView.showWebPage(errorUrl, false, true, null);
                }
            });
        }
        // If not, then display error dialog
        else {

            final boolean exit = !(errorCode == WebViewClient.ERROR_HOST_LOOKUP);

            final ActivityCordovaWebView me = this;
            me.runOnUiThread(new Runnable() {
                public void run() {
                    if (exit) {
                        Log.e(TAG, "onReceivedError !!!!!! hiding WebView !!!!!!!");
                        me.rmWebView.setVisibility(View.GONE);
                        me.displayError("Application Error", description + " (" + failingUrl + ")", "OK", exit);
                    }
                }
            });
        }
    }

    /**
     * Display an error dialog and optionally exit application.
     *
     * @param title   The title for the dialog
     * @param message The message for the dialog
     * @param button  The button text
     * @param exit    Should the app be exited after hitting the button
     */
    public void displayError(final String title, final String message, final String button, final boolean exit) {
        // A non-cancelable dialog whose button ends the activity when exit is set. If the dialog
        // cannot be shown, the activity finishes at once.
        final ActivityCordovaWebView me = this;
        me.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(me);
                    dlg.setMessage(message);
                    dlg.setTitle(title);
                    dlg.setCancelable(false);
                    dlg.setPositiveButton(button,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (exit) {
                                        me.endActivity();
                                    }
                                }
                            });
                    dlg.create();
                    dlg.show();
                } catch (Exception e) {
                    finish();
                }
            }
        });
    }

    /**
     * Get string property for activity.
     *
     * @param name         The name of the property
     * @param defaultValue Default value
     * @return String
     */
    public String getStringProperty(String name, String defaultValue) {
        // Property names are lower-cased before the lookup in the intent extras, so "errorUrl"
        // reads the extra "errorurl".
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            String p = bundle.getString(name.toLowerCase(Locale.getDefault()));
            if (p != null) {
                return p;
            }
        }
        return defaultValue;
    }

    /**
     * Get int property for activity.
     *
     * @param name         The name of the property
     * @param defaultValue Default value
     * @return int
     */
    public int getIntegerProperty(String name, int defaultValue) {
        // A missing extra gives the default. A non-Integer value is parsed from its text, so the
        // String "5" gives 5, while text that is not a number throws NumberFormatException.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            return defaultValue;
        }
        String s = name.toLowerCase(Locale.getDefault());
        Integer p = null;
        try {
            p = (Integer) bundle.get(s);
        } catch (ClassCastException e) {
            p = Integer.parseInt(bundle.get(s).toString());
        }
        if (p == null) {
            return defaultValue;
        }
        return p;
    }

    /**
     * End this activity by calling finish for activity
     */
    public void endActivity() {
        // Marks the state as exiting before finishing.
        this.activityState = ACTIVITY_EXITING;
        this.finish();
    }

    /**
     * Null when GPS is off in the build or the tracker could not be created.
     */
    public GPSTracker getGpsTracker() {
        return gpsTracker;
    }

    @Override
    public void finish() {
        // Every finish path, including dialogs, the crash handler and endActivity, also calls
        // Utils.killApp after the normal finish.
        super.finish();
        Utils.killApp();
    }
}
