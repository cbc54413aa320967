package com.solmenex.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen metrics of the sort screens, read by DragGridView; init() runs before their views are set
 * up.
 */
public class Configure {

	/**
	 * Stays 0 until init runs; DragGridView's edge zones then have zero height.
	 */
	public static int screenHeight;

	public static void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
	}
}
