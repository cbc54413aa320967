/*
 * Holds one photo or short-video record read from a JSON object, plus helpers that tell its shape
 * and kind. getPhotoFromJsonObject fills only the fields whose keys are present, and the class
 * also serves as a comparator that orders photos by index.
 */
package com.mireno.bin;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Comparator<Photo>, Serializable
{
    /**
     * Key names; the parser reads WIDTH, HEIGHT, PATH, EXTENSION, NAME, RECYCLED, INDEX and
     * LENGTH, but takes the id, text and gallery from the literal keys "_id", "text" and
     * "gallery".
     */
    public static final String ALBUMID = "albumid";
    public static final String GALLERYID = "galleryid";
    public static final String PHOTOID = "photoid";
    public static final String PATH = "path";
    public static final String WIDTH = "width";
    public static final String LOCALPATH = "localpath";
    public static final String HEIGHT = "height";
    public static final String EXTENSION = "extension";
    public static final String NAME = "name";
    public static final String TEXT = "phototext";
    public static final String RECYCLED = "recycled";
    public static final String INDEX = "index";
    public static final String LENGTH = "length";

    private String id;
    private String path;
    private String galleryId;
    private int width;
    private int height;
    private String extension;
    private String name;
    private String text;
    private boolean recycled;
    private String albumId;
    private String localPath;
    private int index;
    private int length;
    /**
     * orientation, albumId and localPath are never filled by getPhotoFromJsonObject and keep their
     * defaults until set directly.
     */
    private int orientation;

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * True only when strictly taller than wide, so a square photo, or one whose sizes are both
     * still 0, does not count.
     */
    public boolean isHeightPic(){
        return height > width;
    }

    /**
     * 本地图片
     */
    public boolean isLocal(){
        // A null or empty extension marks the photo as local, so a parsed record with no extension
        // key counts as local.
        return TextUtils.isEmpty(extension);
    }

    /**
     * 小视频
     */
    public boolean isMp4(){
        // Matches exactly "mp4"; the parser lower-cases the extension, so "MP4" from JSON matches,
        // while setExtension("MP4") does not.
        return !TextUtils.isEmpty(extension) && extension.equals("mp4");
    }

    public String getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(String galleryId) {
        this.galleryId = galleryId;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Returns null for null input; otherwise each field is set only when its key exists, and the
     * others keep Java defaults.
     */
    public static Photo getPhotoFromJsonObject(JSONObject object){
        if(object == null) return null;
        Photo photo = new Photo();
        try
        {
            if(object.has("_id"))
                photo.setId(object.getString("_id"));
            if(object.has(WIDTH))
                photo.setWidth(object.getInt(WIDTH));
            if(object.has(HEIGHT))
                photo.setHeight(object.getInt(HEIGHT));
            if(object.has(PATH))
                photo.setPath(object.getString(PATH));
            if(object.has(EXTENSION))
                photo.setExtension(object.getString(EXTENSION).toLowerCase());
            if(object.has(NAME))
                photo.setName(object.getString(NAME));
            if(object.has("text"))
                photo.setText(object.getString("text"));
            if(object.has(RECYCLED))
                photo.setRecycled(object.getBoolean(RECYCLED));
            if(object.has(INDEX))
                photo.setIndex(object.getInt(INDEX));
            if(object.has(LENGTH))
                photo.setLength(object.getInt(LENGTH));
            // The gallery id comes from the nested object's "_id"; optString gives an empty string
            // when that inner key is missing.
            if(object.has("gallery"))
                photo.setGalleryId(object.getJSONObject("gallery").optString("_id"));

        }
        catch (JSONException e)
        {
            // A JSONException stops parsing, yet the photo is still returned with the fields read
            // before it; a non-numeric width, for example, leaves the id set and every later field
            // at its default.
            e.printStackTrace();
        }
        return photo;
    }

    @Override
    public int compare(Photo photo1, Photo photo2)
    {
        // Orders by ascending index: indexes 3 and 7 give -4, which puts the first photo ahead.
        return photo1.getIndex()-photo2.getIndex();
    }

    @Override
    public boolean equals(Object o)
    {
        // Two photos without an id are equal; hashCode is not overridden to match.
        return o != null && (o instanceof Photo) && TextUtils.equals(((Photo)o).getId(), id);
    }
}
