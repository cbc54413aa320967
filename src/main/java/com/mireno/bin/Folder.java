package com.mireno.bin;

import java.util.ArrayList;

/**
 * One local photo album (a MediaStore bucket). getPhotos returns the list itself, so photos added to
 * it show up in the folder; two folders are equal when their ids are.
 */
public class Folder
{
    private String id;
    private String name;
    private String path;
    private ArrayList<Photo> photos;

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

    /** Absolute path of the directory holding the photos. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * This is null until setPhotos is called.
     */
    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }

    /**
     * Only the id counts; name, path and photos are ignored. Two folders whose ids are both null
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Folder)) return false;
        Folder other = (Folder) o;
        return id == null ? other.id == null : id.equals(other.id);
    }

    /**
     * This matches equals. Changing the id of a folder held in a hash set or map makes it
     * unreachable there.
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
