/*
 * Callback contract with a single no-argument method and no payload.
 */
package com.tormeto.android;

public interface OnListGalleryPicsTaskCompleted {
	void OnListGalleryPicsTaskCompletedf();
}
