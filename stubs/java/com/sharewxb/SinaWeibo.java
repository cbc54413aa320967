/*
 * Stand-in for the app's Sina Weibo wrapper (com.sharewxb, over the Weibo SDK), which cannot reach
 * Weibo here. It posts nothing: authorizeAndShare checks the post (a text of at most 140
 * characters, an image file that exists if one is set) and answers through the listener on the
 * main thread.
 */
package com.sharewxb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

public class SinaWeibo {

	/** Longest text of one Weibo post. */
	private static final int MAX_TEXT_LENGTH = 140;

	public interface PlatformActionListener {
		void onComplete();

		void onError();

		void onCancel();
	}

	private static SinaWeibo sInstance;

	private String mText;
	private String mImagePath;

	private SinaWeibo() {
	}

	public static synchronized SinaWeibo getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SinaWeibo();
		}
		return sInstance;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public void authorizeAndShare(final PlatformActionListener listener) {
		final boolean ok = !TextUtils.isEmpty(mText) && mText.length() <= MAX_TEXT_LENGTH
				&& (TextUtils.isEmpty(mImagePath) || new File(mImagePath).isFile());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					listener.onComplete();
				} else {
					listener.onError();
				}
			}
		});
	}
}
