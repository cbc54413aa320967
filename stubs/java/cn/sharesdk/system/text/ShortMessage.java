/*
 * Stand-in for ShareSDK's (cn.sharesdk) short-message platform: like it, it opens the phone's SMS
 * composer with the text (and the address, if any) filled in, and the user sends it there.
 */
package cn.sharesdk.system.text;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.sharesdk.framework.Platform;

public class ShortMessage extends Platform {

	public static final String NAME = "ShortMessage";

	public static class ShareParams extends Platform.ShareParams {
		/** The receiver's phone number; "" or null lets the user pick one in the composer. */
		public String address;
	}

	public ShortMessage(Context context) {
		super(context);
	}

	@Override
	public void share(Platform.ShareParams sp) {
		String address = sp instanceof ShareParams ? ((ShareParams) sp).address : null;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (address == null ? "" : address)));
		intent.putExtra("sms_body", sp.text);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			answer(null);
		} catch (ActivityNotFoundException e) {
			answer("no SMS app");
		}
	}
}
