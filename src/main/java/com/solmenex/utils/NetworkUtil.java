package com.solmenex.utils;

import android.content.Context;
import android.net.ConnectivityManager;

import com.mireno.util.ZoeUtils;

/**
 * Network state of the device; the logic is com.mireno.util.ZoeUtils's.
 */
public class NetworkUtil {

	/**
	 * Created on first use and never cleared.
	 */
	private static NetworkUtil INSTANCE;

	private Context mContext;

	private NetworkUtil() {
	}

	/** The one instance, asking through the application of the given context. */
	public static synchronized NetworkUtil getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new NetworkUtil();
		}
		// Only the application context is kept, on every call, so the singleton never holds on to
		// an activity.
		INSTANCE.mContext = context.getApplicationContext();
		return INSTANCE;
	}

	/**
	 * @return -1 without a connected network, otherwise the active network's type
	 */
	public int getNetworkType() {
		return ZoeUtils.getNetworkType(mContext);
	}

	/**
	 * @return "" without a connected network, "mobile" on a cellular network, otherwise "wifi"
	 */
	public String getNetworkState() {
		int type = getNetworkType();
		if (type == -1) {
			return "";
		}
		// Any other connected type, e.g. ethernet, is reported as "wifi".
		return type == ConnectivityManager.TYPE_MOBILE ? "mobile" : "wifi";
	}
}
