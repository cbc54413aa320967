package com.solmenex.utils;

import android.content.Context;

/**
 * com.mireno.util.ZoeUtils (the plugin app and network checks) plus a dp conversion.
 */
public class ZoeUtils extends com.mireno.util.ZoeUtils {

	/** Pixels for a length in dp, rounded; the same as LayoutUtil.GetPixelByDIP. */
	public static int Dp2Px(Context context, int dp) {
		// Delegates instead of copying the formula, so the rounding stays the same as
		// LayoutUtil's.
		return LayoutUtil.GetPixelByDIP(context, dp);
	}
}
