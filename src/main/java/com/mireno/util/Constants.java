package com.mireno.util;

/**
 * Server hosts and the app's name. Every host ends with "/" because callers append paths.
 */
public class Constants {

	/** Store pages shown in the main tabs. */
	public static final String STORE_HOST = "http://app.photobook.example/store/";

	/** API: device registration and photo upload. */
	public static final String APP_HOST = "http://app.photobook.example/v2/";

	/** API: orders and payment. */
	public static final String HOST_NEW = "http://app.photobook.example/v3/";

	/** Name of the app's home directory and its log tag. */
	public static final String APPLICATION = "weixiangben";
}
