/*
 * Downloads the picture at url on a background thread, decodes it, has ImageStore write it as a
 * JPEG into a fresh folder, reads that file back and sends path, file name, MIME type and Base64
 * text to the CallbackContext from onPostExecute. The two task methods share the error field: a
 * failure in doInBackground stores a message there and returns null, and onPostExecute then
 * reports that message instead of a result. getImageContentUri and DeleteRecursive are static
 * helpers that need no task.
 */
package com.tormeto.android.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * Downloads a picture, stores it with ImageStore and sends it to the plug-in's callback as
 * filepath, name, type and base64 content; the stored folder is deleted afterwards.
 */
public class GetImages extends AsyncTask<Void, Void, JSONObject> {

	private static final String TAG = "GetImages";

	private final String url;
	private final String name;
	private final CallbackContext callbackContext;
	/**
	 * Set by doInBackground on failure and read by onPostExecute, which the AsyncTask runs
	 * afterwards on the main thread; it stays null on success.
	 */
	private String error = null;

	public GetImages(String url, String name, CallbackContext callbackContext, Context context) {
		this.url = url;
		this.name = name;
		this.callbackContext = callbackContext;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = con.getInputStream();
			// decodeStream yields null when the bytes are not a decodable image, which the check
			// below turns into an error.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			con.disconnect();
			if (bitmap == null) {
				throw new IllegalArgumentException("no picture at " + url);
			}
			// A null path from a failed save makes new File throw a NullPointerException, which
			// the catch reports like any other failure.
			String path = ImageStore.saveToSdCard(bitmap, name);
			File file = new File(path);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			// copyStream closes both the file stream and the byte stream.
			Utils.copyStream(new FileInputStream(file), content);

			JSONObject obj = new JSONObject();
			obj.put("filepath", path);
			obj.put("name", file.getName());
			obj.put("type", "image/jpeg");
			obj.put("content", Base64.encodeToString(content.toByteArray(), Base64.DEFAULT));
			// The parent is the per-call folder ImageStore created. It is deleted only after the
			// bytes are in memory, so the JSON content is complete.
			DeleteRecursive(file.getParentFile());
			return obj;
		} catch (Exception e) {
			Log.e(TAG, "doInBackground threw for " + url, e);
			// String.valueOf turns a null message, which some exceptions have, into the text
			// "null".
			error = String.valueOf(e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject obj) {
		if (obj != null) {
			callbackContext.success(obj);
		} else {
			callbackContext.error(error);
		}
	}

	/**
	 * The media store Uri of an image file, inserted when the store does not know it yet.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		// Looks the file up by its absolute path in the DATA column and asks only for the row id.
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				// Builds the row's content Uri by appending the id, for example id 42 gives
				// EXTERNAL_CONTENT_URI followed by "/42".
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		// Only an existing file is inserted; a path that is neither in the store nor on disk gives
		// null.
		if (!imageFile.exists()) {
			return null;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, filePath);
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		// listFiles is null for a plain file, which ends the recursion. Children go first because
		// a folder that still has entries can't be deleted.
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteRecursive(child);
			}
		}
		// A failed delete is only logged, so the walk still goes on through the remaining entries.
		if (!fileOrDirectory.delete()) {
			Log.w(TAG, "DeleteRecursive can't delete " + fileOrDirectory);
		}
	}
}
