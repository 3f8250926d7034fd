package com.tordenor.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One battle: a CommonItem plus its id, title, type and the two users. Parsed by Gson.
 * battle_type is "1" photo, "2" comment, "3" video. user1 is the challenger (image 1), user2 the
 * invited user (image 2).
 */
public class BattleZone extends CommonItem {

    @SerializedName("battle_id")
    private String battleId;
    @SerializedName("battle_title")
    private String battleTitle;
    @SerializedName("battle_type")
    private String battleType;
    @SerializedName("user1")
    private User user1;
    @SerializedName("user2")
    private User user2;

    public String getBattleId() {
        return battleId;
    }

    public void setBattleId(String battleId) {
        this.battleId = battleId;
    }

    public String getBattleTitle() {
        return battleTitle;
    }

    public String getBattleType() {
        return battleType;
    }

    public User getUser1() {
        return user1;
    }

    public User getUser2() {
        return user2;
    }

}
