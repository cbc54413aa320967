/*
 * Stand-in for a ShareSDK (cn.sharesdk) sharing platform. The stand-in platforms reach no social
 * network: they check what they are given and answer through the PlatformActionListener, on the
 * main thread, with onComplete or with onError naming what is wrong.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

public abstract class Platform {

	/** The action reported to the listener for a share. */
	protected static final int ACTION_SHARE = 9;

	/** What to share; each platform's own ShareParams adds its fields. */
	public static class ShareParams {
		public String text;
		public String imagePath;
	}

	protected final Context context;
	private PlatformActionListener listener;

	protected Platform(Context context) {
		this.context = context;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public abstract void share(ShareParams sp);

	/**
	 * What a post to a social network needs: the SDK's app key, a text or an image, and an image
	 * file that exists.
	 * @return null when the post can go, otherwise what is wrong
	 */
	protected static String checkPost(ShareParams sp) {
		if (TextUtils.isEmpty(ShareSDK.sAppKey)) {
			return "ShareSDK has no app key";
		}
		if (TextUtils.isEmpty(sp.text) && TextUtils.isEmpty(sp.imagePath)) {
			return "nothing to share";
		}
		if (!TextUtils.isEmpty(sp.imagePath) && !new File(sp.imagePath).isFile()) {
			return "no image file " + sp.imagePath;
		}
		return null;
	}

	/** Tells the listener, on the main thread: onComplete when problem is null, else onError. */
	protected void answer(final String problem) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (problem == null) {
					// Always an empty map here, where ShareSDK passes the platform's reply.
					l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				} else {
					l.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException(problem));
				}
			}
		});
	}
}
