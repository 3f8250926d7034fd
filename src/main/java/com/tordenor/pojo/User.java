/*
 * Holds one user's profile as plain strings. Gson fills it from a server reply or a saved JSON
 * string, matching each field to the snake_case key in its @SerializedName, and writes it back
 * under the same keys. The setters let hand-written parsers fill the same object. Nothing is
 * validated or converted, so a key missing from the JSON leaves its field null; searchString is
 * the one exception, because it starts as the empty string.
 */
package com.tordenor.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One user, filled by Gson (login, search and follow replies, the saved "user" preference) or by
 * the setters in the jsonparser classes. All values are strings: counts are numeric strings and
 * the *_curr_user flags are "1"/"0", relative to the curr_user_id sent with the request.
 */
public class User {

    /**
     * Gson reads and writes these annotation strings, not the Java field names. A field can be
     * renamed freely, but changing an annotation's text changes which JSON key is read and
     * written.
     */
    @SerializedName("user_id")
    private String userId;
    @SerializedName("username")
    private String username;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("profile_pic")
    private String profilePic;
    @SerializedName("fb_profile_pic")
    private String fbProfilePic;
    @SerializedName("cover_pic")
    private String coverPic;
    @SerializedName("bio")
    private String bio;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    /**
     * Counts are kept as strings. A caller doing arithmetic must parse them and handle null for an
     * absent key; Integer.parseInt(getNoOfPost()) throws NumberFormatException when the key was
     * missing.
     */
    @SerializedName("no_of_post")
    private String noOfPost;
    @SerializedName("no_of_follower")
    private String noOfFollower;
    @SerializedName("no_of_following")
    private String noOfFollowing;
    /**
     * Each medal kind has its own count string and is filled independently; the three are not
     * checked against noOfBattle or against each other.
     */
    @SerializedName("medal_gold")
    private String medalGold;
    @SerializedName("medal_silver")
    private String medalSilver;
    @SerializedName("medal_bronze")
    private String medalBronze;
    @SerializedName("no_of_battle")
    private String noOfBattle;
    @SerializedName("battle_request")
    private String battleRequest;
    @SerializedName("fb_id")
    private String fbId;
    @SerializedName("fb_access_token")
    private String fbAccessToken;
    @SerializedName("tw_id")
    private String twId;
    @SerializedName("tw_profile_pic")
    private String twProfilePic;
    @SerializedName("is_private")
    private String isPrivate;
    /**
     * These "1"/"0" flags describe how this user relates to the current user named in the request.
     * The same user fetched for two different current users can therefore carry different values.
     */
    @SerializedName("followed_by_curr_user")
    private String followedByCurrUser;
    @SerializedName("following_curr_user")
    private String followingCurrUser;
    @SerializedName("follow_requested_by_curr_user")
    private String followRequestedByCurrUser;
    @SerializedName("blocked_by_curr_user")
    private String blockedByCurrUser;
    /**
     * Pending follow requests and unread notification counts, kept as numeric strings like the
     * other counts.
     */
    @SerializedName("follow_request_cnt")
    private String followRequestCnt;
    @SerializedName("battle_notification_cnt")
    private String battleNotificationCnt;
    @SerializedName("notification_cnt")
    private String notificationCnt;

    /**
     * Not sent by the server: the text a recent user search was saved under. The recent-search
     * list goes through Gson, so this is stored under its field name. Starts empty, not null.
     */
    private String searchString = "";

    /**
     * Gson calls a no-argument constructor when one exists, and that runs the field initializers.
     * That is why searchString is "" instead of null when the JSON has no such key. Adding another
     * constructor without keeping this one would change that.
     */
    public User() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getFbProfilePic() {
        return fbProfilePic;
    }

    public void setFbProfilePic(String fbProfilePic) {
        this.fbProfilePic = fbProfilePic;
    }

    /**
     * The accessor names use the cover_pic spelling. Gson works from fields and annotations, not
     * from method names, so renaming these methods leaves the JSON unchanged.
     */
    public String getCover_pic() {
        return coverPic;
    }

    public void setCover_pic(String coverPic) {
        this.coverPic = coverPic;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /**
     * Email and phone have setters only, yet Gson still writes both values when it serializes the
     * object.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNoOfPost() {
        return noOfPost;
    }

    public void setNoOfPost(String noOfPost) {
        this.noOfPost = noOfPost;
    }

    public String getNoOfFollower() {
        return noOfFollower;
    }

    public void setNoOfFollower(String noOfFollower) {
        this.noOfFollower = noOfFollower;
    }

    public String getNoOfFollowing() {
        return noOfFollowing;
    }

    public void setNoOfFollowing(String noOfFollowing) {
        this.noOfFollowing = noOfFollowing;
    }

    public String getMedalGold() {
        return medalGold;
    }

    public void setMedalGold(String medalGold) {
        this.medalGold = medalGold;
    }

    public String getMedalSilver() {
        return medalSilver;
    }

    public void setMedalSilver(String medalSilver) {
        this.medalSilver = medalSilver;
    }

    public String getMedalBronze() {
        return medalBronze;
    }

    public void setMedalBronze(String medalBronze) {
        this.medalBronze = medalBronze;
    }

    public void setNoOfBattle(String noOfBattle) {
        this.noOfBattle = noOfBattle;
    }

    public void setBattleRequest(String battleRequest) {
        this.battleRequest = battleRequest;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public void setFbAccessToken(String fbAccessToken) {
        this.fbAccessToken = fbAccessToken;
    }

    public void setTwId(String twId) {
        this.twId = twId;
    }

    public void setTwProfilePic(String twProfilePic) {
        this.twProfilePic = twProfilePic;
    }

    public String getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(String isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getFollowedByCurrUser() {
        return followedByCurrUser;
    }

    public void setFollowedByCurrUser(String followedByCurrUser) {
        this.followedByCurrUser = followedByCurrUser;
    }

    public String getFollowingCurrUser() {
        return followingCurrUser;
    }

    public void setFollowingCurrUser(String followingCurrUser) {
        this.followingCurrUser = followingCurrUser;
    }

    public String getFollowRequestedByCurrUser() {
        return followRequestedByCurrUser;
    }

    public void setFollowRequestedByCurrUser(String followRequestedByCurrUser) {
        this.followRequestedByCurrUser = followRequestedByCurrUser;
    }

    public String getBlockedByCurrUser() {
        return blockedByCurrUser;
    }

    public void setBlockedByCurrUser(String blockedByCurrUser) {
        this.blockedByCurrUser = blockedByCurrUser;
    }

    public String getFollowRequestCnt() {
        return followRequestCnt;
    }

    public void setFollowRequestCnt(String followRequestCnt) {
        this.followRequestCnt = followRequestCnt;
    }

    public String getBattleNotificationCnt() {
        return battleNotificationCnt;
    }

    public void setBattleNotificationCnt(String battleNotificationCnt) {
        this.battleNotificationCnt = battleNotificationCnt;
    }

    public String getNotificationCnt() {
        return notificationCnt;
    }

    public void setNotificationCnt(String notificationCnt) {
        this.notificationCnt = notificationCnt;
    }

    /**
     * Returns "" for a user that was never given a search string, as long as the object was made
     * through the constructor; a later setSearchString(null) makes it null.
     */
    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

}
