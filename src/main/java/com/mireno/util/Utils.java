package com.mireno.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mireno.net.Download;

public class Utils {

	/** Recipient of feedback mails. */
	public static final String FEEDBACK_EMAIL = "feedback@photobook.example";

	/**
	 * Opens the user's mail app on a new feedback mail with the given body.
	 */
	public static void email(Context context, String body) {
		// ACTION_SENDTO with a mailto: URI is answered only by mail apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, "意见反馈");
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The chooser asks each time rather than using a default app.
		context.startActivity(Intent.createChooser(intent, "发送邮件"));
	}

	/**
	 * Forgets the server session: empties Download's cookie store.
	 */
	public static void removeCookieStore(Context context) {
		// Nothing is cleared when Download has no cookie store.
		if (Download.cookieStore != null) {
			Download.cookieStore.clear();
		}
	}
}
