/*
 * DisplayImage records the URL each ImageView should show. It sets a bitmap from the memory cache
 * at once when there is one, and otherwise shows placeholder and spinner and queues a PhotoLoader
 * on a pool of three threads. The loader reads the file cache or downloads into it, decodes, puts
 * the result in memory and posts to the main thread to hide the spinner and set the bitmap. Before
 * working and again before setting, the loader gives up if the view has meanwhile been given
 * another URL.
 */
package com.tormeto.android.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread into ImageViews, through a memory cache and a file cache in
 * the app's cache folder. The caches are shared by all loaders, so clearCache empties them for
 * every screen.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/**
	 * The limit is one eighth of the heap limit in bytes, and sizeOf counts each bitmap's pixel
	 * bytes, so both use the same unit; a 256 MiB heap gives a 32 MiB cache.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	/**
	 * Weak keys let views that are otherwise unreferenced drop out. The map is synchronized
	 * because pool threads and the main thread both read it.
	 */
	private static final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

	private final File cacheDir;
	/**
	 * Posts to the main looper, so views are only touched on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		if (!cacheDir.exists() && !cacheDir.mkdirs()) {
			Log.e(TAG, "ImageLoader can't create " + cacheDir);
		}
	}

	public void DisplayImage(String url, ImageView imageView, Integer placeholder, ProgressBar spinner, Integer requiredSize) {
		// Registering before the cache lookup makes any older loader still pending for this view
		// treat the view as reused.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (spinner != null) spinner.setVisibility(View.GONE);
			return;
		}
		if (placeholder != null) imageView.setImageResource(placeholder);
		if (spinner != null) spinner.setVisibility(View.VISIBLE);
		executorService.submit(new PhotoLoader(url, imageView, spinner, requiredSize));
	}

	public void clearCache() {
		memoryCache.evictAll();
		// Only the files directly inside the folder are deleted.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.delete()) Log.w(TAG, "clearCache can't delete " + f);
			}
		}
	}

	private boolean imageViewReused(ImageView imageView, String url) {
		String tag = imageViews.get(imageView);
		// A view with no entry counts as reused too, so its loader does nothing.
		return tag == null || !tag.equals(url);
	}

	private Bitmap getBitmap(String url, Integer requiredSize) {
		File f = new File(cacheDir, Utils.alterFileName(url));
		try {
			if (!f.exists()) {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(30000);
				con.setReadTimeout(30000);
				con.setInstanceFollowRedirects(true);
				// copyStream closes the file stream, so the file is complete before it is decoded.
				Utils.copyStream(con.getInputStream(), new FileOutputStream(f));
				con.disconnect();
			}
			return decodeFile(f, requiredSize);
		} catch (Exception e) {
			Log.e(TAG, "getBitmap threw for " + url, e);
			// Removing the file after a failed download or decode makes the next request download
			// again instead of reading a partial file.
			if (!f.delete()) Log.w(TAG, "getBitmap can't delete " + f);
			return null;
		}
	}

	/**
	 * Decodes the file, scaled down by powers of two while both sides stay at least
	 * requiredSize.
	 */
	private static Bitmap decodeFile(File f, Integer requiredSize) {
		// A null size decodes at full resolution.
		if (requiredSize == null) {
			return BitmapFactory.decodeFile(f.getPath());
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// With inJustDecodeBounds only the width and height are read and no pixels are loaded.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);
		int width = bounds.outWidth, height = bounds.outHeight;
		int scale = 1;
		// Example: 1000x600 with requiredSize 200: halving gives 500x300, which passes, but a
		// second halving to 250x150 fails because 150 < 200, so scale is 2 and the decode is
		// 500x300.
		while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	private class PhotoLoader implements Runnable {
		private final String url;
		private final ImageView imageView;
		private final ProgressBar spinner;
		private final Integer requiredSize;

		PhotoLoader(String url, ImageView imageView, ProgressBar spinner, Integer requiredSize) {
			this.url = url;
			this.imageView = imageView;
			this.spinner = spinner;
			this.requiredSize = requiredSize;
		}

		@Override
		public void run() {
			// Skips the download when the view already wants another URL.
			if (imageViewReused(imageView, url)) return;
			final Bitmap bitmap = getBitmap(url, requiredSize);
			// The bitmap is cached even if the view is reused later, so the next request for this
			// URL is served from memory.
			if (bitmap != null) memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The spinner is hidden even when the view has moved on, so it does not keep
					// spinning.
					if (spinner != null) spinner.setVisibility(View.GONE);
					// Checked again because the view may have been given another URL during the
					// download.
					if (imageViewReused(imageView, url)) return;
					if (bitmap != null) imageView.setImageBitmap(bitmap);
				}
			});
		}
	}
}
