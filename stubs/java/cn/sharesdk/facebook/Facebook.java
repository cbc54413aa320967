/*
 * Stand-in for ShareSDK's (cn.sharesdk) Facebook platform. It posts nothing: it checks the post
 * (app key, text or image, image file) and answers through the listener.
 */
package cn.sharesdk.facebook;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Facebook extends Platform {

	public static final String NAME = "Facebook";

	public static class ShareParams extends Platform.ShareParams {
	}

	public Facebook(Context context) {
		super(context);
	}

	@Override
	public void share(Platform.ShareParams sp) {
		answer(checkPost(sp));
	}
}
