package com.solmenex.utils;

import android.content.Context;

/**
 * Holds only a dp conversion that delegates to LayoutUtil, so the results always match.
 */
public class ComUtil {

	/** Pixels for a length in dp, rounded; the same as LayoutUtil.GetPixelByDIP. */
	public static int convertDip2Px(Context context, int dip) {
		return LayoutUtil.GetPixelByDIP(context, dip);
	}
}
