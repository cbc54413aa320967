/*
 * Maps a URL path to a cache file named by MD5Util.toMD5 of that path under one root folder,
 * optionally inside a subfolder, and writes a stream into such a file.
 */
package com.mireno.imagecache;

import android.os.Environment;

import com.mireno.util.MD5Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class FileCacher
{
    public static final File CACHE_FOLDER = Environment.getDownloadCacheDirectory();
    private File cacheFoleder = null;

    public FileCacher(File cacheFolder)
    {
        cacheFoleder = cacheFolder;
    }

    public FileCacher()
    {
        this(CACHE_FOLDER);
    }

    public File getFile(String urlpath){
        return new File(cacheFoleder, MD5Util.toMD5(urlpath));
    }

    public File getFile(String urlpath,String folder){
        // Only this overload drops a leading slash, so "/a.jpg" with folder "x" gives x/ plus
        // toMD5("a.jpg"), while getFile("/a.jpg") hashes "/a.jpg".
        if(urlpath.startsWith("/"))
            urlpath = urlpath.substring(1, urlpath.length());
        return new File(cacheFoleder, folder + "/" +MD5Util.toMD5(urlpath));
    }

    public void setFile(File file, InputStream input) throws FileNotFoundException,
    IOException
    {
        IO.copy(input, file);
    }
}
