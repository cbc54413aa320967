/*
 * Maps names to files under one cache folder; HttpClient uses it to place downloads.
 */
package mobi.telvania.android;

import android.os.Environment;

import com.mireno.imagecache.IO;
import com.solmenex.utils.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class FileCacher {

	public static final File CACHE_FOLDER;

	static {
		// The no-argument constructor uses the platform download cache directory.
		CACHE_FOLDER = Environment.getDownloadCacheDirectory();
	}

	private File cacheFolder = null;

	public FileCacher(File cacheFolder) {
		this.cacheFolder = cacheFolder;
	}

	public FileCacher() {
		this(CACHE_FOLDER);
	}

	public File getFile(String path) {
		return new File(cacheFolder, path);
	}

	public void setFile(File file, InputStream in) throws FileNotFoundException, IOException {
		IO.copy(in, file);
	}
	/**
	 * The name is the MD5 of the whole string, so "/a.png" and "a.png" get different files.
	 */
	public File getFileByMD5(String urlpath) {
		return new File(cacheFolder, MD5Util.toMD5(urlpath));
	}
	public File getFileByMD5(String urlpath,String folder) {
		// One leading slash is dropped before hashing, so here "/a.png" and "a.png" share one file
		// inside folder.
		if(urlpath.startsWith("/")){
			urlpath = urlpath.substring(1, urlpath.length());
		}
		return new File(cacheFolder, folder+"/"+MD5Util.toMD5(urlpath));
	}

}
