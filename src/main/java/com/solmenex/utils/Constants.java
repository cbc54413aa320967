/*
 * Holds the app-wide keys and codes: intent extra names, preference names, request codes for
 * activity results, and service endpoints. Screens pass data to each other through the string
 * keys, as WeiboActivity does with the share URL, message and image path. Most members are final.
 * UMENG_KEY, UMENG_CHANNELID and SHORT_URL are plain static fields that code can reassign at
 * runtime.
 */
package com.solmenex.utils;

public class Constants {

	public static final String PHONE = "phone";
	
	public static final String HOST = "http://app.example/";
	
	/**
	 * Not final and not initialised here, so it stays null until assigned.
	 */
	public static String UMENG_KEY;
	
	public static String UMENG_CHANNELID = "1";
	
	public static final String PREFERENCES_WXBFAILED_INFO = "wxbfailed_info";
	
	public static final String PREFERENCES_WDXFAILED_INFO = "wdxfailed_info";

	public static final String SHARED_PREFERENCES_BUILDFAILED_INFO = "uploading";
	
	public static final String SUCCESS = "success";
	
	public static final String CONTENT = "content";
	
	public static String SHORT_URL = "http://short.example/shorten";
	
	public static final String EXTRA_SHARE_AVATAR_PATH = "share_avatar_path";
	
	/**
	 * Sender and receiver must use the same key, or the extra reads back as null.
	 */
	public static final String EXTRA_SHARE_URL = "share_url";
	
	public static final String EXTRA_SHARE_MESSAGE = "share_message";
	
	public static final String EXTRA_SHARE_ALBUM_NAME = "share_album_name";
	
	public static final String EXTRA_SHARE_IMAGE_PATH = "share_image_path";
	
	public static final String EXTRA_FROM_SHARE_SUCCESS = "from_share_success";
	
	public static final String EXTRA_WEB_URL = "weburl";

	/**
	 * Each request code has its own value, so onActivityResult can tell which screen returned.
	 */
	public static final int REQUEST_CODE_SETNAME = 1;
	
	public static final int REQUEST_CODE_SETMOBILE = 2;
	
	public static final int REQUEST_CODE_BUILDVALBUM = 3;
	
	public static final int REQUEST_CODE_CONTACT = 4;
	
	public static final int REQUEST_CODE_SHARE = 5;
	
	public static final int REQUEST_CODE_SORT_ACTIVITY = 6;
	
	public static final int REQUEST_CODE_CUT_AVATAR = 7;
	
	public static final int REQUEST_CODE_SELECT_PHOTO = 9;
	
	public static final int REQUEST_CODE_SYSTEM_CONTACT = 10;
	
	public static final int REQUEST_CODE_WEBVIEW = 11;
	
	public static final int REQUEST_CODE_SETMUSIC = 12;
	
	public static final int REQUEST_CODE_VIDEOMODEL = 13;
	
	public static final String SMessage = "msg";

	public static final String STitle = "showmsg_title";

	public static final String SUrl = "showmsg_url";
	
	public static final String BAThumbData = "showmsg_thumb_data";
	
}
