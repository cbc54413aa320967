/*
 * Stand-in for the ShareSDK social-sharing service (cn.sharesdk), which cannot be had here. It keeps
 * the app key given to initSDK and hands out the stand-in platforms by name; nothing is sent to any
 * social network.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qzone.QZone;

public class ShareSDK {

	static String sAppKey;

	public static void initSDK(Context context, String appKey) {
		sAppKey = appKey;
	}

	/**
	 * @return the platform called name (Facebook.NAME, QZone.NAME, ShortMessage.NAME), or null for
	 *         another name
	 */
	public static Platform getPlatform(Context context, String name) {
		if (Facebook.NAME.equals(name)) {
			return new Facebook(context);
		} else if (QZone.NAME.equals(name)) {
			return new QZone(context);
		} else if (ShortMessage.NAME.equals(name)) {
			return new ShortMessage(context);
		}
		return null;
	}
}
