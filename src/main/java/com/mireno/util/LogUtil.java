package com.mireno.util;

import android.util.Log;

/**
 * Info logging; messages without a tag go under the app's name.
 */
public class LogUtil {

	public static final String TAG = Constants.APPLICATION;

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		// String.valueOf logs a null message as the text "null".
		Log.i(tag, String.valueOf(msg));
	}
}
