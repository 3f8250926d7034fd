/*
 * Holds one notification as plain strings, set one at a time through setters and read back through
 * getters. The class does no parsing, checking or conversion, so any value whose setter was never
 * called stays null.
 */
package com.tordenor.pojo;

/**
 * One notification, filled by the setters in NotificationJsonParser. Every value is a string;
 * is_new is "1" for an unread notification, and dates are unparsed "yyyy-MM-dd HH:mm:ss" strings.
 */
public class Notification {

    private String id;
    private String type;
    private String msg;
    /**
     * The item, battle and comment ids say what the notification concerns; a notification may
     * carry only some of them, so a reader must expect null for the rest.
     */
    private String itemId;
    private String battleId;
    private String commentId;
    private String fromUserId;
    private String imgId;
    private String userUrl;
    private String itemUrl;
    /**
     * Raw flag string. Its accessors are named getIs_new and setIs_new, so code looking for
     * getIsNew or setIsNew will not find them.
     */
    private String isNew;
    /**
     * Both dates stay strings, so sorting them or working out an age needs parsing by the caller.
     */
    private String dateAdded;
    private String dateNow;

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getBattleId() {
        return battleId;
    }

    public void setBattleId(String battleId) {
        this.battleId = battleId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }

    public String getIs_new() {
        return isNew;
    }

    public void setIs_new(String isNew) {
        this.isNew = isNew;
    }

    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDateNow(String dateNow) {
        this.dateNow = dateNow;
    }

}
