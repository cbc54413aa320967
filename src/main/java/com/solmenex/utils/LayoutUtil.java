package com.solmenex.utils;

import android.content.Context;

public class LayoutUtil {

	/**
	 * Pixels for a length in density-independent pixels, rounded.
	 */
	public static int GetPixelByDIP(Context context, int dip) {
		// Adding 0.5 rounds positive values to the nearest pixel; e.g. 15dp at density 1.5 is
		// 22.5, which gives 23.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
