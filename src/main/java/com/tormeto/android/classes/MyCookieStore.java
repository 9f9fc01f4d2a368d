package com.tormeto.android.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cookie store kept in the app's preferences, one entry per host, so cookies survive a restart.
 */
public class MyCookieStore implements CookieStore {

	private static final String TAG = "MyCookieStore";
	private static final String PREFS = "MyCookieStore";

	private final SharedPreferences prefs;
	private final Map<String, List<HttpCookie>> cookies = new HashMap<String, List<HttpCookie>>();

	public MyCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			try {
				JSONArray arr = new JSONArray((String) entry.getValue());
				List<HttpCookie> list = new ArrayList<HttpCookie>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					HttpCookie cookie = new HttpCookie(o.getString("name"), o.getString("value"));
					cookie.setDomain(o.optString("domain", null));
					cookie.setPath(o.optString("path", null));
					cookie.setMaxAge((o.getLong("expires") - System.currentTimeMillis()) / 1000);
					cookie.setVersion(o.getInt("version"));
					cookie.setSecure(o.getBoolean("secure"));
					if (!cookie.hasExpired()) list.add(cookie);
				}
				cookies.put(entry.getKey(), list);
			} catch (Exception e) {
				Log.e(TAG, "MyCookieStore can't read cookies of " + entry.getKey(), e);
			}
		}
	}

	private static String key(URI uri) {
		return uri.getHost() == null ? "" : uri.getHost().toLowerCase();
	}

	private void save(String host) {
		List<HttpCookie> list = cookies.get(host);
		if (list == null || list.isEmpty()) {
			prefs.edit().remove(host).apply();
			return;
		}
		try {
			JSONArray arr = new JSONArray();
			for (HttpCookie cookie : list) {
				JSONObject o = new JSONObject();
				o.put("name", cookie.getName());
				o.put("value", cookie.getValue());
				o.put("domain", cookie.getDomain());
				o.put("path", cookie.getPath());
				long maxAge = cookie.getMaxAge();
				o.put("expires", maxAge < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + maxAge * 1000);
				o.put("version", cookie.getVersion());
				o.put("secure", cookie.getSecure());
				arr.put(o);
			}
			prefs.edit().putString(host, arr.toString()).apply();
		} catch (Exception e) {
			Log.e(TAG, "save threw for " + host, e);
		}
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		String host = key(uri);
		List<HttpCookie> list = cookies.get(host);
		if (list == null) {
			list = new ArrayList<HttpCookie>();
			cookies.put(host, list);
		}
		list.remove(cookie);
		if (cookie.getMaxAge() != 0) list.add(cookie);
		save(host);
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		String host = key(uri);
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (Map.Entry<String, List<HttpCookie>> entry : cookies.entrySet()) {
			for (Iterator<HttpCookie> it = entry.getValue().iterator(); it.hasNext(); ) {
				HttpCookie cookie = it.next();
				if (cookie.hasExpired()) {
					it.remove();
				} else if (entry.getKey().equals(host) || (cookie.getDomain() != null && HttpCookie.domainMatches(cookie.getDomain(), host))) {
					result.add(cookie);
				}
			}
		}
		return result;
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (List<HttpCookie> list : cookies.values()) {
			for (HttpCookie cookie : list) {
				if (!cookie.hasExpired()) result.add(cookie);
			}
		}
		return result;
	}

	@Override
	public synchronized List<URI> getURIs() {
		List<URI> result = new ArrayList<URI>();
		for (String host : cookies.keySet()) {
			result.add(URI.create("http://" + host));
		}
		return result;
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		String host = key(uri);
		List<HttpCookie> list = cookies.get(host);
		boolean removed = list != null && list.remove(cookie);
		if (removed) save(host);
		return removed;
	}

	@Override
	public synchronized boolean removeAll() {
		boolean had = !cookies.isEmpty();
		cookies.clear();
		prefs.edit().clear().apply();
		return had;
	}
}
