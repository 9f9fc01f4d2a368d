/*
 * Lazily builds one shared BitmapLruCache with 20 MB memory and 20 MB disk caches, the disk part
 * in the app's cache directory, and returns that same instance on every later call. The lock
 * covers building and returning, so concurrent first calls create only one cache, and only the
 * first caller's Context configures it.
 */
package com.tormeto.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class BitmapLruCacheSingleton {

    /**
     * Singleton Wrapper for BitmapLruCache.
     */
    private static final Object LOCK = new Object();
    private static BitmapLruCache cache;

    private static Bitmap test = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    public static BitmapLruCache getInstance(Context context) {
        synchronized (LOCK) {
            if (cache == null) {

                // Create the cache
                BitmapLruCache.Builder builder = new BitmapLruCache.Builder(context);
                builder.setMemoryCacheEnabled(true).setDiskCacheEnabled(true)
                        .setDiskCacheMaxSize(20 * 1024 * 1024)
                        .setMemoryCacheMaxSize(20 * 1024 * 1024)
                        .setDiskCacheLocation(context.getCacheDir());

                cache = builder.build();

                // Check that a bitmap survives a put/get round trip
                try {

                    cache.put("test", test);
                    int itemWidth = cache.get("test").getBitmap().getWidth();
                    cache.remove("test");
                    // A missing entry throws on getBitmap() and a wrong width throws here; both
                    // land in the catch, which only logs, and the cache is returned either way.
                    if(itemWidth != 1) throw new Exception();
                } catch(Exception e) {
                    Log.e("BitmapLruCacheSingleton", "getInstance() --> Test failed.", e);
                }

            }
            return cache;
        }
    }

}
