package com.solmenex.bean;

/**
 * One photo of an album being made: the path shown in the grids and the full-size path that is
 * uploaded. Two beans are equal when they show the same image path.
 */
public class ThumbBean {
    private int imageId;
    private String image_path;
    private String large_image_path;

    public ThumbBean(int imageId, String image_path, String large_image_path) {
        this.imageId = imageId;
        this.image_path = image_path;
        this.large_image_path = large_image_path;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getLarge_image_path() {
        return large_image_path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ThumbBean))
            return false;
        // Only image_path counts. Beans with the same shown path are equal even when their imageId
        // or large path differ.
        String other = ((ThumbBean) o).image_path;
        return image_path == null ? other == null : image_path.equals(other);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so beans work as HashSet entries and map
        // keys.
        return image_path == null ? 0 : image_path.hashCode();
    }
}
