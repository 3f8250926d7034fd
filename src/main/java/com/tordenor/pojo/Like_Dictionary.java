package com.tordenor.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One like: who liked and when. Parsed by Gson. Dates are unparsed "yyyy-MM-dd HH:mm:ss" strings.
 */
public class Like_Dictionary {

    @SerializedName("user")
    private User user;
    @SerializedName("date_added")
    private String dateAdded;
    @SerializedName("date_now")
    private String dateNow;

    public User getUser() {
        return user;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public String getDateNow() {
        return dateNow;
    }

}
