package com.tordenor.image_search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One image of a Custom Search reply: the image link, its thumbnail and its title.
 */
public class ImageResult implements Serializable {

    private String fullUrl;
    private String thumbUrl;
    private String title;

    private ImageResult(JSONObject item) throws JSONException {
        fullUrl = item.getString("link");
        thumbUrl = item.getJSONObject("image").getString("thumbnailLink");
        title = item.getString("title");
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The images among the reply's items; a null array gives an empty list, and items that are not
     * images (no image.thumbnailLink) are left out.
     */
    public static ArrayList<ImageResult> fromJSONArray(JSONArray items) {
        ArrayList<ImageResult> results = new ArrayList<ImageResult>();
        for (int i = 0; items != null && i < items.length(); i++) {
            try {
                results.add(new ImageResult(items.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return results;
    }
}
