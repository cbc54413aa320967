package com.solmenex.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video album template from GET .../template: its id and name, the cover image path on the
 * server and the full URL of its demo video.
 */
public class VideoModel {
    private String id;
    private String name;
    private String cover;
    private String demoPath;

    public static VideoModel getVideoFromJsonObject(JSONObject object) throws JSONException {
        VideoModel model = new VideoModel();
        // getString throws when "_id" is missing, so an entry without an id fails the whole parse.
        // The other fields default to "".
        model.id = object.getString("_id");
        model.name = object.optString("name");
        model.cover = object.optString("cover");
        model.demoPath = object.optString("demo");
        return model;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public String getDemoPath() {
        return demoPath;
    }
}
