/*
 * Stand-in for ShareSDK's (cn.sharesdk) QZone platform. It posts nothing: it checks the post (app
 * key, text or image, image file, and the title with its link that QZone requires) and answers
 * through the listener.
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

	public static final String NAME = "QZone";

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String titleUrl;
		public String site;
		public String siteUrl;
	}

	public QZone(Context context) {
		super(context);
	}

	@Override
	public void share(Platform.ShareParams sp) {
		String problem = checkPost(sp);
		if (problem == null) {
			ShareParams qzone = sp instanceof ShareParams ? (ShareParams) sp : new ShareParams();
			if (TextUtils.isEmpty(qzone.title) || TextUtils.isEmpty(qzone.titleUrl)) {
				problem = "QZone needs a title and a title link";
			}
		}
		answer(problem);
	}
}
