/*
 * Holds an album's name, cover path and application value, and builds an application URL from the
 * application value when none has been stored yet.
 */
package com.solmenex.bean;

import android.text.TextUtils;

public class AlbumMaterialBean {
    private String albumName, url, coverPath, application;

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplicationUrl() {
        // The URL is built on the first call and kept in url, so later calls return it unchanged
        // even if application changes; a null application becomes the text null in the path.
        if (TextUtils.isEmpty(url))
            url = String.format("%sapp/%s", "http://app.album.example/", this.application);
        return url;
    }
}
