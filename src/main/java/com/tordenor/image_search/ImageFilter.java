package com.tordenor.image_search;

/**
 * Restrictions for the image search: dominant color, size, type and site. A value left null
 * restricts nothing (GoogleImages.getFilterUrl skips it).
 */
public class ImageFilter {

    private String color;
    private String size;
    private String type;
    private String site;

    public String getColor() {
        return color;
    }

    public String getSize() {
        return size;
    }

    public String getType() {
        return type;
    }

    public String getSite() {
        return site;
    }
}
