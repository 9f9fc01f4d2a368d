/*
 * Implements java.net.CookieStore over a private preferences file whose keys are lower-cased hosts
 * and whose values are JSON arrays of cookies. Nothing is cached in memory: add and remove load a
 * host's list, change it and save it back while holding the class lock, and get, getCookies and
 * getURIs read the preferences without that lock. Expiry is stored as an absolute time in
 * milliseconds, so load can drop expired cookies and work out the remaining max-age.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cookie store kept in the app's preferences, one entry per host, so cookies survive a restart.
 * Every instance reads and writes the preferences, so all instances see the same cookies.
 */
public class MyCookieStore implements CookieStore {

	private static final String TAG = "MyCookieStore";
	private static final String PREFS = "MyCookieStore";

	private final SharedPreferences prefs;

	public MyCookieStore(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String key(URI uri) {
		// A URI without a host is filed under the empty key.
		return uri.getHost() == null ? "" : uri.getHost().toLowerCase();
	}

	/** The unexpired cookies stored for the host. */
	private List<HttpCookie> load(String host) {
		List<HttpCookie> list = new ArrayList<HttpCookie>();
		try {
			// A host with no key reads as "[]", which gives an empty list.
			JSONArray arr = new JSONArray(prefs.getString(host, "[]"));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				HttpCookie cookie = new HttpCookie(o.getString("name"), o.getString("value"));
				cookie.setDomain(o.optString("domain", null));
				cookie.setPath(o.optString("path", null));
				// Long.MAX_VALUE marks a session cookie and maps back to -1. Any other value
				// becomes the remaining seconds, for example 90,500 ms ahead gives 90.
				cookie.setMaxAge(o.getLong("expires") == Long.MAX_VALUE ? -1 : (o.getLong("expires") - System.currentTimeMillis()) / 1000);
				cookie.setVersion(o.getInt("version"));
				cookie.setSecure(o.getBoolean("secure"));
				// Expired cookies are left out here but stay stored until this host's list is
				// saved again.
				if (o.getLong("expires") > System.currentTimeMillis()) list.add(cookie);
			}
		} catch (Exception e) {
			Log.e(TAG, "load threw for " + host, e);
		}
		return list;
	}

	private void save(String host, List<HttpCookie> list) {
		if (list.isEmpty()) {
			// An empty list removes the key, so getURIs and get skip this host.
			prefs.edit().remove(host).commit();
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
				// A negative max-age marks a session cookie and is stored as Long.MAX_VALUE;
				// otherwise, for example, max-age 3600 is stored as now plus 3,600,000 ms.
				o.put("expires", maxAge < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + maxAge * 1000);
				o.put("version", cookie.getVersion());
				o.put("secure", cookie.getSecure());
				arr.put(o);
			}
			prefs.edit().putString(host, arr.toString()).commit();
		} catch (Exception e) {
			Log.e(TAG, "save threw for " + host, e);
		}
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		// The lock is on the class, not the instance, because all instances read and write the
		// same preferences and could otherwise lose each other's updates between load and save.
		synchronized (MyCookieStore.class) {
			String host = key(uri);
			List<HttpCookie> list = load(host);
			// HttpCookie.equals compares name, domain and path, so a cookie already stored with
			// these is replaced.
			list.remove(cookie);
			// A max-age of 0 asks for deletion: the old copy is gone and nothing is added.
			if (cookie.getMaxAge() != 0) list.add(cookie);
			save(host, list);
		}
	}

	@Override
	public List<HttpCookie> get(URI uri) {
		String host = key(uri);
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (String stored : prefs.getAll().keySet()) {
			for (HttpCookie cookie : load(stored)) {
				if (stored.equals(host) || (cookie.getDomain() != null && HttpCookie.domainMatches(cookie.getDomain(), host))) {
					result.add(cookie);
				}
			}
		}
		return result;
	}

	@Override
	public List<HttpCookie> getCookies() {
		List<HttpCookie> result = new ArrayList<HttpCookie>();
		for (String host : prefs.getAll().keySet()) {
			result.addAll(load(host));
		}
		return result;
	}

	@Override
	public List<URI> getURIs() {
		List<URI> result = new ArrayList<URI>();
		for (String host : prefs.getAll().keySet()) {
			// Each URI is rebuilt from the host key alone, always with the http scheme.
			result.add(URI.create("http://" + host));
		}
		return result;
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		synchronized (MyCookieStore.class) {
			String host = key(uri);
			List<HttpCookie> list = load(host);
			boolean removed = list.remove(cookie);
			// Saving only on a hit leaves the preferences untouched when nothing matched.
			if (removed) save(host, list);
			return removed;
		}
	}

	@Override
	public boolean removeAll() {
		synchronized (MyCookieStore.class) {
			// Reports whether any host had an entry before the clear.
			boolean had = !prefs.getAll().isEmpty();
			prefs.edit().clear().commit();
			return had;
		}
	}
}
