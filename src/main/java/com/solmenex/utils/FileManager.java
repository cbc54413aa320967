package com.solmenex.utils;

/**
 * com.mireno.util.FileManager plus the temp directories used by the solmenex screens; they stay
 * null until the first BaseActivity sets them.
 */
public class FileManager extends com.mireno.util.FileManager {

	/** Compressed photos waiting for upload, and cropped covers; ends with "/". */
	public static String IMAGE_TEMP_PATH;

	/** Downloaded avatars, the image cache's "avatars" folder; callers add "/" and the name. */
	public static String AVATAR_TEMP_PATH;

	/** Cached demo videos; ends with "/". */
	public static String MP4_TEMP_PATH;
}
