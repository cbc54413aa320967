package com.solmenex.bean;

import org.json.JSONObject;

/**
 * A background music track for a photo album: its id (given to SolmeNex.setMusicId), its name and
 * the URL it plays from.
 */
public class Music {
    private String id;
    private String name;
    private String path;

    public static Music getMusicFromJsonObject(JSONObject object) {
        Music music = new Music();
        // optString gives "" for a missing key, so a track without an id gets an empty id, not
        // null.
        music.id = object.optString("_id");
        music.name = object.optString("name");
        music.path = object.optString("path");
        return music;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
