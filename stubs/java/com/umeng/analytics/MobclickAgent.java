/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (usage statistics sent to Umeng's service,
 * which cannot be reached here). It sends nothing; events and page resumes/pauses only go to the
 * log under the tag "MobclickAgent".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private static boolean sActivityDurationTrack = true;

	public static void openActivityDurationTrack(boolean enabled) {
		sActivityDurationTrack = enabled;
	}

	public static void onResume(Context context) {
		// Silent with tracking off; Umeng still counts sessions.
		if (sActivityDurationTrack) {
			Log.d(TAG, "onResume " + context.getClass().getName());
		}
	}

	public static void onPause(Context context) {
		if (sActivityDurationTrack) {
			Log.d(TAG, "onPause " + context.getClass().getName());
		}
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "onEvent " + eventId);
	}
}
