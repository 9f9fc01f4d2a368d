/*
 * Builds a left-side sliding navigation menu for an ActivityCordovaWebView from a JSON description
 * and routes taps on its rows. The constructor configures the SlidingMenu and calls getMenu, which
 * parses the JSON into a flat list of string maps: group headlines plus entries from
 * populateItemsListWithJsonData. LazyAdapter renders that list, and the click listener reads the
 * same list by position. Tapping a row runs a native action, opens an http link, or runs
 * JavaScript in the web view. activate and deactivate change the menu's visible width and the
 * active flag that toggle checks.
 */
package com.tormeto.android.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tormeto.android.ActivityCordovaWebView;
import com.tormeto.android.ActivityTrackingSettings;
import com.tormeto.android.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideMenu {

    private SlidingMenu slidingMenu;
    private final static String TAG = "SlideMenu";
    /**
     * The same object as context, kept under its activity type for startZxing, loadScript,
     * startActivity and the host, appiconUrl and enable_push fields that the menu building reads.
     */
    private ActivityCordovaWebView act;
    private RMWebView rmWebView;

    /**
     * Set by activate and deactivate; toggle opens or closes the menu only while this is true.
     */
    private boolean active = true;

    private Context context = null;

    public SlideMenu(String menu, Context ctx, RMWebView rwv) {
        // The context must be an ActivityCordovaWebView, or this cast throws ClassCastException
        // before any menu is built.
        act = (ActivityCordovaWebView) ctx;
        context = ctx;
        rmWebView = rwv;

        slidingMenu = new SlidingMenu(act);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(act, SlidingMenu.SLIDING_CONTENT);

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            public void onOpen() {
            }
        });

        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            public void onClosed() {
            }
        });

        // menu is the raw JSON array text describing groups and their entries; a parse failure
        // still yields a menu holding the rows read before the error.
        View v = getMenu(menu, act);

        // the list is attached to the inflated layout; detach it before handing it to the menu
        ViewGroup parent = (ViewGroup) v.getParent();
        parent.removeView(v);
        slidingMenu.setMenu(v);
    }

    public void clearSlideMenuImageCache(){
        // Builds a fresh ImageLoader on the application context just to ask it to clear its cache.
        ImageLoader imLaoder = new ImageLoader(act.getApplicationContext());
        imLaoder.clearCache();
    }

    public void destroy(){
        slidingMenu.destroyDrawingCache();
    }

    private View getMenu(String menu, Context ctx) {

        // Shadows the act field with a plain Activity cast of the same context, which is all
        // LazyAdapter needs.
        Activity act = (Activity) ctx;
        View menuView = null;

        ArrayList<HashMap<String, String>> items_list = new ArrayList<HashMap<String, String>>();

        try {

            JSONArray menuArr = new JSONArray(menu);
            int length = menuArr.length();
            for (int i = 0; i < length; i++) {
                HashMap<String, String> headline = new HashMap<String, String>();
                JSONObject jObject = menuArr.getJSONObject(i);
                // Each group object needs "name", "className" and "entries"; a missing key throws
                // JSONException and stops the loop, so later groups are dropped.
                String headlineText = (String) jObject.get("name");
                String className = (String) jObject.get("className");
                // A group whose className contains "group-hidden" gets no headline row, but its
                // entries are still added below.
                boolean hidden = className.contains("group-hidden");
                if (!hidden) {
                    headline.put("menu_title", headlineText);
                    // "0" marks a headline; LazyAdapter uses it to pick the header layout, and the
                    // row gets no url_to_load, so taps on it are ignored.
                    headline.put("is_clickable", "0");
                    items_list.add(headline);
                }
                JSONArray entries = jObject.getJSONArray("entries");
                this.populateItemsListWithJsonData(items_list, entries);
            }


        } catch (JSONException e) {
            // Rows collected before the error stay in items_list, so the menu shows a partial list
            // instead of failing.
            e.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        menuView = inflater.inflate(R.layout.menu_list, null, false);

        ListView listView = (ListView) menuView.findViewById(R.id.listView);

        LazyAdapter myAdapter = new LazyAdapter(act, items_list);
        listView.setAdapter(myAdapter);

        int childs = listView.getChildCount();
        Log.d(TAG, "childs: " + childs);


        // The listener shares items_list with the adapter, so click positions map directly to the
        // rendered rows.
        listView.setOnItemClickListener(getListItemCLickListener(items_list));

        return listView;
    }

    private AdapterView.OnItemClickListener getListItemCLickListener(final ArrayList<HashMap<String, String>> items_list) {
        return new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Headline rows and rows without a link have no "url_to_load" and return here
                // without closing the menu.
                HashMap<String, String> item = items_list.get(position);
                String urlToLoad = item.get("url_to_load");

                if (urlToLoad == null)
                    return;

                String js;

                if (urlToLoad.startsWith("native")) {
                    toggle();

                    String action_name = urlToLoad.replace("native://", "");
                    if (action_name.equals("qr")){
                        act.startZxing();
                    }else if (action_name.equals("ivwoptout")){
                        // Tracking Path:
                        Intent myIntent = new Intent(act, ActivityTrackingSettings.class);
                        act.startActivity(myIntent);
                    }

                } else if (urlToLoad.startsWith("http")) {
                    toggle();

                    String external = item.get("external");
                    // Only entries whose target was "_blank" carry external "true"; all other http
                    // links go through Utils.httpURLHandling with the web view.
                    if (external != null && external.equals("true")) {
                        Utils.loadInExtBrowser(urlToLoad, context);
                    }else {
                        Utils.httpURLHandling(context, rmWebView,urlToLoad);
                    }

                } else {
                    if (urlToLoad.equals("#favs")) {
                        js = "TormeTo.WebApp.showPageById('favs')";
                    } else {
                        // escape the value so it stays inside the quoted JavaScript string
                        String escapedUrl = urlToLoad.replace("\\", "\\\\").replace("'", "\\'");
                        // For example the link "/a'b" becomes navigateTo('/a\'b').
                        js = "TormeTo.WebApp.navigateTo('" + escapedUrl + "')";
                    }

                    // The menu is closed before the script runs.
                    toggle();
                    act.loadScript(js);
                }
            }
        };
    }

    /**
     * Turns each entry object into a row map and appends it; which branch matches is decided in
     * the order below, so an entry with both "styles" and "className" is treated as styled. Every
     * entry needs "name" and "desc", and a missing one throws JSONException to getMenu, ending
     * parsing there.
     */
    private void populateItemsListWithJsonData(
            ArrayList<HashMap<String, String>> items_list,
            JSONArray entries
    ) throws JSONException {


        for (int j = 0; j < entries.length(); j++) {
            HashMap<String, String> menu_item = new HashMap<String, String>();
            JSONObject entry = entries.getJSONObject(j);

            String name = (String) entry.get("name");
            String desc = (String) entry.get("desc");

            menu_item.put("menu_title", name);
            menu_item.put("menu_desc", desc);

            if (entry.has("android")) {
                // entries flagged "android" are left out of the menu
            } else if (entry.has("styles")) {
                // A CSS value such as "url(img/a.png)" becomes "img/a.png" by dropping the "url("
                // and ")" text.
                String icon_url = entry.getJSONObject("styles").getString("background-image").replace("url(", "").replace(")", "");
                menu_item.put("icon_url", icon_url);
                String link = (String) entry.get("link");
                menu_item.put("url_to_load", link);
                menu_item.put("is_clickable", "1");
                items_list.add(menu_item);
            } else if (entry.has("className")) {
                String className = (String) entry.get("className");
                if (className.startsWith("with-icon")) {
                    // For "with-icon home big" this leaves "home big", and the split below keeps
                    // only the first word, "home", as the icon symbol.
                    String replaced = className.replace("with-icon ", "");
                    String symbol = replaced;
                    if (symbol.contains(" "))
                        symbol = symbol.split(" ")[0];

                    String app_iconurl = "";

                    // "app-icon" uses the activity's configured icon path; other symbols become
                    // host plus a skin folder plus symbol plus "@2x.png", with one package name
                    // getting its own folder.
                    if(symbol.equals("app-icon")){
                        app_iconurl =  act.host + act.appiconUrl;
                        menu_item.put("icon_url", app_iconurl);
                    } else {
                        if (act.getPackageName().equals("ch.nzz.fm1")){
                            app_iconurl =  act.host + "/wp-content/skins/nzz/groups/mobile/images/app/" + symbol + "@2x.png";
                            menu_item.put("icon_url", app_iconurl);
                        } else {
                            app_iconurl = act.host + "/SysRes/SERVICESkin/Images/App/" + symbol + "@2x.png";
                            menu_item.put("icon_url", app_iconurl);
                        }
                    }

                    String link = (String) entry.get("link");

                    menu_item.put("url_to_load", link);
                    menu_item.put("is_clickable", "1");
                    items_list.add(menu_item);
                } else if (className.startsWith("android-legacy")) {
                    // These entries appear only when push is enabled on the activity; otherwise
                    // they are dropped silently.
                    if (act.enable_push) {
                        String link = (String) entry.get("link");
                        menu_item.put("url_to_load", link);
                        menu_item.put("is_clickable", "1");
                        menu_item.put("icon_url", "");
                        items_list.add(menu_item);
                    }
                } else if (className.contains("show-in-ios-app")) {
                    // iOS-only entries are skipped
                } else {
                    // Any other className gives a linked row with an empty icon_url, which the
                    // adapter draws with the no-picture layout.
                    String link = (String) entry.get("link");
                    menu_item.put("url_to_load", link);
                    menu_item.put("is_clickable", "1");
                    menu_item.put("icon_url", "");
                    items_list.add(menu_item);
                }

            } else if (entry.has("name") && entry.has("link")) {
                menu_item.put("icon_url", "");
                String link = (String) entry.get("link");
                menu_item.put("url_to_load", link);
                menu_item.put("is_clickable", "1");

                if (entry.has("target")) {
                    String target = (String) entry.get("target");
                    if (target.equals("_blank")) {
                        menu_item.put("external", "true");
                    }
                }
                items_list.add(menu_item);
            }
        }
    }

    /**
     * Draws each row map from the shared list, choosing one of three layouts from is_clickable and
     * icon_url.
     */
    private class LazyAdapter extends BaseAdapter {

        private Activity activity;
        private ArrayList<HashMap<String, String>> data;
        private LayoutInflater inflater = null;
        /**
         * Downloads and shows the row icons through DisplayImage, with R.drawable.no_image passed
         * as its placeholder.
         */
        public ImageLoader imageLoader;

        public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
            activity = a;
            data = d;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Create ImageLoader object to download and show image in list
            imageLoader = new ImageLoader(activity.getApplicationContext());
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * A new view is inflated for every call and convertView is never reused, so each row gets
         * a layout matching its own type.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;


            HashMap<String, String> menu_item = data.get(position);

            String is_clickable = menu_item.get("is_clickable");
            String icon_url = menu_item.get("icon_url");

            // Only headline rows carry "0"; every entry row has "1", so is_clickable is never null
            // here.
            if (is_clickable.equals("0")) {
                vi = inflater.inflate(R.layout.list_head, null);
                TextView headline = (TextView) vi.findViewById(R.id.block_headline); // title
                headline.setText(menu_item.get("menu_title"));
            } else {
                if(icon_url != null && !icon_url.equals("")) {
                    vi = inflater.inflate(R.layout.list_row, null);
                    TextView title = (TextView) vi.findViewById(R.id.nav_title);
                    ImageView thumb_image = (ImageView) vi.findViewById(R.id.list_image);

                    title.setText(menu_item.get("menu_title"));
                    // URLs containing the text "null" are logged and not loaded, so the row keeps
                    // the image from the layout.
                    if(icon_url.contains("null")){
                        Log.e(TAG, "getView url contains null");
                    } else {
                        imageLoader.DisplayImage(icon_url, thumb_image, R.drawable.no_image, null, null);
                    }
                } else {
                    vi = inflater.inflate(R.layout.list_row_nopic, null);
                    TextView title = (TextView) vi.findViewById(R.id.nav_title);
                    title.setText(menu_item.get("menu_title"));
                }
            }

            return vi;
        }
    }

    /**
     * Sets the behind offset to the full screen width so the open menu would have no visible
     * width, and clears active so toggle stops opening it.
     */
    public void deactivate() {
        Display display = act.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        slidingMenu.setBehindOffset(width);
        active = false;
    }

    /**
     * Restores the width from the dimension resource that the constructor set up and re-enables
     * toggle.
     */
    public void activate() {
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        active = true;
    }

    public void toggle() {
        if (active) slidingMenu.toggle();
    }

    /**
     * Returns whether the menu panel is currently open; the active flag is read only by toggle.
     */
    public boolean isActive() {
        return slidingMenu.isMenuShowing();
    }


}
