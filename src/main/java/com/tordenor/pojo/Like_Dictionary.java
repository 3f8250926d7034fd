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

    public void setUser(User user) {
        this.user = user;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getDateNow() {
        return dateNow;
    }

    public void setDateNow(String dateNow) {
        this.dateNow = dateNow;
    }

}
