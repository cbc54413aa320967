package com.mireno.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * Checks for the weixiangben plugin app (it performs WeChat/Alipay payment and WeChat sharing for
 * this app through the intent actions below) and for the network state.
 */
public class ZoeUtils {

	/** Actions the plugin app handles. */
	private static final String[] PLUGIN_ACTIONS = {
			"com.weixiangben.plugin.PAY_WECHAT",
			"com.weixiangben.plugin.ALIPAY",
			"com.weixiangben.plugin.SHARE_WECHAT" };

	/** Where the plugin's apk is downloaded from. */
	public static final String PLUGIN_URL = Constants.APP_HOST + "plugin.apk";

	/**
	 * @return true when an installed app handles the plugin's actions
	 */
	public static boolean checkPluginIsInstall(Context context) {
		PackageManager pm = context.getPackageManager();
		for (String action : PLUGIN_ACTIONS) {
			// One handled action is enough to count the plugin as installed.
			if (!pm.queryIntentActivities(new Intent(action), 0).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the user to install the plugin; confirming opens its download link.
	 */
	public static void checkWXBPlugin(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("温馨提示")
				.setMessage("使用此功能需要先安装微相本插件，是否现在下载安装？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLUGIN_URL));
						// NEW_TASK lets the captured context be a non-Activity one.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				})
				.setNegativeButton("取消", null)
				.create().show();
	}

	/**
	 * @return -1 without a connected network, otherwise the ConnectivityManager type of the active
	 *         network (e.g. TYPE_WIFI, TYPE_MOBILE)
	 */
	@SuppressWarnings("deprecation")
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and a missing active network both count as disconnected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected also gives -1.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// -1 cannot clash with a real type, because the ConnectivityManager types start at 0
		// (TYPE_MOBILE).
		return info.getType();
	}

	/**
	 * @return null on Wi-Fi, where videos may stream freely; otherwise the warning to show before
	 *         streaming
	 */
	public static String CheckNetworkState(Context context) {
		int type = getNetworkType(context);
		// Any other connected type, such as mobile or Ethernet, gets the data warning.
		if (type == ConnectivityManager.TYPE_WIFI) {
			return null;
		} else if (type == -1) {
			return "当前网络不可用，请检查网络设置";
		}
		return "您当前正在使用3G/GPRS网络，下载视频将会产生数据流量";
	}
}
