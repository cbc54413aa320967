package com.mireno.util;

import java.io.File;

/**
 * App directories on external storage. The paths stay null until BaseActivity sets them (ROOT_PATH
 * null means "not yet set"); none of them ends with "/".
 */
public class FileManager {

	public static String ROOT_PATH;
	public static String APK_PATH;
	public static String AVATAR_PATH;
	public static String IMAGE_PATH;
	public static String VIDEO_PATH;
	public static String MP3_PATH;
	public static String SAVE_VIDEO_PATH;

	/**
	 * Creates the directory and any missing parents.
	 * @return true when the directory exists afterwards
	 */
	public static boolean makeDirs(String path) {
		if (path == null)
			return false;
		File dir = new File(path);
		// mkdirs returns false for a directory that already exists, so that case is checked first.
		// A plain file at the path gives false.
		return dir.isDirectory() || dir.mkdirs();
	}
}
