package com.solmenex.ui;

import android.os.Bundle;

import com.solmenex.utils.FileManager;

/**
 * Base of the album makers' screens: com.mireno.ui.BaseActivity (no title, storage check, app paths,
 * IMAGE_TEMP_PATH) plus the makers' own temp paths, taken from the app paths.
 */
public class BaseActivity extends com.mireno.ui.BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first, because it sets ROOT_PATH and the app paths copied below.
		super.onCreate(savedInstanceState);
		// ROOT_PATH stays null when there is no SD card; the super class then finishes this screen.
		if (FileManager.ROOT_PATH != null) {
			// The avatars folder is the one the image cache downloads "avatars" into.
			FileManager.AVATAR_TEMP_PATH = FileManager.AVATAR_PATH;
			FileManager.MP4_TEMP_PATH = FileManager.VIDEO_PATH + "/";
		}
	}
}
