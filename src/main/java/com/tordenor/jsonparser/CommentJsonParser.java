/*
 * Parses a comment list response into shared static state. Each entry of "dictionary" becomes a
 * Comment holding its ids, text and dates, together with a User built from its nested
 * "comment_user" object. Callers call parseJson and then read flag, msg and commentList, so every
 * caller shares one copy of the results.
 */
package com.tordenor.jsonparser;

import com.tordenor.pojo.Comment;
import com.tordenor.pojo.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentJsonParser {

    /**
     * Server message from the last parse; optString gives an empty string when the key is missing.
     */
    public static String msg = "";
    public static boolean flag;

    /**
     * Shared, static list that each parse replaces; callers that need it past the next parse
     * should copy it.
     */
    public static List<Comment> commentList = new ArrayList<Comment>();

    private CommentJsonParser() {
    }

    public static void parseJson(JSONObject jsonRootObject) {

        try {
            flag = jsonRootObject.getInt("success") != 0;
            msg = jsonRootObject.optString("message");
            // Cleared before flag is checked, so a failed response leaves an empty list rather
            // than the previous comments.
            commentList.clear();

            if (flag) {
                JSONArray jsonArray = jsonRootObject.getJSONArray("dictionary");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject f = jsonArray.getJSONObject(i);

                    Comment comment = new Comment();
                    // optString returns an empty string for a missing key and the string form of a
                    // non-string value, so every field ends up a string.
                    comment.setItemId(f.optString("item_id"));
                    comment.setBattleId(f.optString("battle_id"));
                    comment.setCommentId(f.optString("comment_id"));
                    comment.setCommentDetail(f.optString("comment_detail"));
                    comment.setImgId(f.optString("img_id"));
                    comment.setDateAdded(f.optString("date_added"));
                    comment.setDateNow(f.optString("date_now"));
                    // getJSONObject requires "comment_user"; if it is missing the loop stops
                    // there, and only the comments before it stay in the list.
                    JSONObject u = f.getJSONObject("comment_user");
                    User user = new User();
                    user.setUserId(u.optString("user_id"));
                    user.setUsername(u.optString("username"));
                    user.setFullName(u.optString("full_name"));
                    user.setProfilePic(u.optString("profile_pic"));
                    user.setEmail(u.optString("email"));
                    user.setPhone(u.optString("phone"));
                    user.setBio(u.optString("bio"));
                    user.setNoOfFollower(u.optString("no_of_follower"));
                    user.setNoOfFollowing(u.optString("no_of_following"));
                    user.setNoOfPost(u.optString("no_of_post"));
                    user.setMedalBronze(u.optString("medal_bronze"));
                    user.setMedalSilver(u.optString("medal_silver"));
                    user.setMedalGold(u.optString("medal_gold"));
                    user.setBattleRequest(u.optString("battle_request"));
                    user.setNoOfBattle(u.optString("no_of_battle"));
                    user.setFbId(u.optString("fb_id"));
                    user.setFbAccessToken(u.optString("fb_access_token"));
                    user.setFbProfilePic(u.optString("fb_profile_pic"));
                    user.setTwId(u.optString("tw_id"));
                    user.setTwProfilePic(u.optString("tw_profile_pic"));
                    comment.setCommentUser(user);

                    commentList.add(comment);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
