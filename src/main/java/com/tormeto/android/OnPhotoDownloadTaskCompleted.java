/*
 * Callback contract receiving a Bitmap and an ImageView in one call.
 */
package com.tormeto.android;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnPhotoDownloadTaskCompleted {
    void OnPhotoDownloadTaskCompletedf(Bitmap bitmap,ImageView iv);
}
