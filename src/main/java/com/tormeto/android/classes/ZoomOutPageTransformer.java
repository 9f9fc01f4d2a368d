/*
 * Maps a page's offset from the centre (0 current, -1 and 1 a full page to the left or right) to
 * scale, alpha and a shift toward the centre.
 */
package com.tormeto.android.classes;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Page transformer of the gallery: pages beside the current one shrink and fade.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View view, float position) {
		if (position < -1 || position > 1) {
			// off screen
			view.setAlpha(0);
			return;
		}
		int pageWidth = view.getWidth();
		int pageHeight = view.getHeight();
		// Example: at 0.1 the scale is 0.9; from 0.15 outward it stays at 0.85.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float vertMargin = pageHeight * (1 - scale) / 2;
		float horzMargin = pageWidth * (1 - scale) / 2;
		if (position < 0) {
			view.setTranslationX(horzMargin - vertMargin / 2);
		} else {
			view.setTranslationX(-horzMargin + vertMargin / 2);
		}
		view.setScaleX(scale);
		view.setScaleY(scale);
		// Alpha goes from 0.5 at scale 0.85 to 1 at scale 1; scale 0.9 gives about 0.67.
		view.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
