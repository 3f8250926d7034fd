package com.tordenor.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One post: a CommonItem plus its id, title, type and author. Filled by Gson or by the setters in
 * ItemJsonParser. item_type is "1" photo, "2" text, "3" video.
 */
public class Item extends CommonItem {

    @SerializedName("item_id")
    private String itemId;
    @SerializedName("title")
    private String title;
    @SerializedName("battle_type")
    private String battleType;
    @SerializedName("item_type")
    private String itemType;
    @SerializedName("user")
    private User user;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBattleType(String battleType) {
        this.battleType = battleType;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
