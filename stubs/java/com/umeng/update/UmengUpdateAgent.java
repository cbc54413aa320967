/*
 * Stand-in for the Umeng update SDK's UmengUpdateAgent (asks Umeng's service for a newer app
 * version and offers to install it; the service is gone). It always finds no update, so nothing
 * is shown.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/** Checks for a newer version: there never is one, so it does nothing. */
	public static void update(Context context) {
	}
}
