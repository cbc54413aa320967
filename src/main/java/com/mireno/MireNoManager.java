/*
 * Lazily builds one shared HttpClient on top of a FileCacher rooted in the app's home directory,
 * all behind one shared instance. getHttpClient asks for the file cacher with the default
 * directory name, and that call resolves the home directory.
 */
package com.mireno;

import android.content.Context;
import android.os.Environment;

import com.mireno.imagecache.FileCacher;
import com.mireno.imagecache.HttpClient;
import com.mireno.util.Constants;
import com.mireno.util.FileManager;

import java.io.File;

public class MireNoManager {
	private HttpClient mHttpClient;
	private FileCacher mFileCacher;
	private File mHome;

	private static MireNoManager INSTANCE;

	private MireNoManager() {
	}

	public static MireNoManager getInstance() {
		if (INSTANCE == null) {
			synchronized (MireNoManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new MireNoManager();
				}
			}
		}
		return INSTANCE;
	}

	public boolean init(Context context) {
		return true;
	}

	public File getHome(Context context, String homeDir) {
		// The first call fixes the directory, and later calls return it whatever homeDir they
		// pass. External storage is used when it is mounted; otherwise the app's cache directory
		// is used.
		if (mHome == null) {
			if(Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)){
				mHome = new File(Environment.getExternalStorageDirectory(),
						homeDir);
				FileManager.makeDirs(mHome.getAbsolutePath());
			} else {
				mHome = new File(context.getCacheDir(), homeDir);
			}
		}
		return mHome;
	}

	public FileCacher getFileCacher(Context context, String homeDir) {
		if (mHttpClient == null) {
			// A null name falls back to Constants.APPLICATION.
			if (homeDir == null) {
				homeDir = Constants.APPLICATION;
			}
			mFileCacher = new FileCacher(getHome(context, homeDir));
		}
		return mFileCacher;
	}

	public HttpClient getHttpClient(Context context) {
		if (mHttpClient == null) {
			mHttpClient = new HttpClient(getFileCacher(context, null));
		}
		return mHttpClient;
	}
}
