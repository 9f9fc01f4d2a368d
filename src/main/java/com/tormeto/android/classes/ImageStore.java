package com.tormeto.android.classes;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores a bitmap as JPEG in a folder of its own on external storage; callers delete that folder
 * when they are done with the file.
 */
public class ImageStore {

	private static final String TAG = "ImageStore";

	/**
	 * @return the path of the stored "name.jpg", or null when it could not be written
	 */
	public static String saveToSdCard(Bitmap bitmap, String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "tormeto_" + System.nanoTime());
		File file = new File(dir, name + ".jpg");
		FileOutputStream out = null;
		try {
			if (!dir.mkdirs()) {
				throw new IOException("can't create " + dir);
			}
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "saveToSdCard threw", e);
			return null;
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				Log.e(TAG, "saveToSdCard threw on close", e);
			}
		}
	}
}
