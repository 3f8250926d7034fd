package com.tordenor.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the tagging list, parsed by Gson. tagged is "1" when the user is already tagged in
 * the post or battle, else "0".
 */
public class Tag {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("username")
    private String username;
    @SerializedName("tagged")
    private String tagged;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getTagged() {
        return tagged;
    }

    public void setTagged(String tagged) {
        this.tagged = tagged;
    }

}
