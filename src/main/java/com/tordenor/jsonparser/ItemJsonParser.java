/*
 * Parses a battle item feed into the shared static itemList. Each "dictionary" entry becomes an
 * Item holding two images' urls, thumbs, titles, like and comment counts and current-user flags,
 * plus a User from its nested "user" object. Callers run parseJson and then read flag, msg and
 * itemList.
 */
package com.tordenor.jsonparser;

import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * item json parser
 *
 * */

public class ItemJsonParser {

    public static String msg = "";
    public static boolean flag;

    /**
     * Static and shared; each successful parse replaces its contents.
     */
    public static List<Item> itemList = new ArrayList<Item>();

    private ItemJsonParser() {
    }

    public static void parseJson(JSONObject jsonRootObject) {

        try {
            // Any non-zero "success" counts as success, for example 1 or 2; only 0 fails.
            flag = jsonRootObject.getInt("success") != 0;
            msg = jsonRootObject.optString("message");

            if (flag) {
                // Cleared only after success, so a failed response keeps the previous items in
                // place.
                itemList.clear();
                JSONArray jsonArray = jsonRootObject.getJSONArray("dictionary");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject f = jsonArray.getJSONObject(i);

                    Item item = new Item();
                    // optString maps a missing key to an empty string, so counts such as
                    // image1_no_of_like stay strings and need parsing before any arithmetic.
                    item.setItemId(f.optString("item_id"));
                    item.setTitle(f.optString("title"));
                    item.setBattleType(f.optString("battle_type"));
                    // Fields come in pairs suffixed 1 and 2, one set for each of the item's two
                    // images.
                    item.setThumb1(f.optString("thumb1"));
                    item.setThumb2(f.optString("thumb2"));
                    item.setImage1Url(f.optString("image1_url"));
                    item.setImage2Url(f.optString("image2_url"));
                    item.setImage1NoOfLike(f.optString("image1_no_of_like"));
                    item.setImage2NoOfLike(f.optString("image2_no_of_like"));
                    item.setImage1NoOfComment(f.optString("image1_no_of_comment"));
                    item.setImage2NoOfComment(f.optString("image2_no_of_comment"));
                    item.setImage1LikedByCurrUser(f.optString("image1_liked_by_curr_user"));
                    item.setImage2LikedByCurrUser(f.optString("image2_liked_by_curr_user"));
                    item.setImage1CommentByCurrUser(f.optString("image1_comment_by_curr_user"));
                    item.setImage2CommentByCurrUser(f.optString("image2_comment_by_curr_user"));
                    item.setImage1Title(f.optString("image1_title"));
                    item.setImage2Title(f.optString("image2_title"));
                    item.setTaggedUserIds(f.optString("tagged_user_ids"));
                    item.setItemType(f.optString("item_type"));
                    item.setDateAdded(f.optString("date_added"));
                    // The nested "user" is required; if it is missing a JSONException ends the
                    // loop, and itemList keeps only the items parsed before it.
                    JSONObject u = f.getJSONObject("user");
                    User user = new User();
                    user.setCover_pic(u.optString("cover_pic"));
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
                    // The relationship fields describe the item's owner as seen by the user the
                    // server treated as current.
                    user.setFollowedByCurrUser(u.optString("followed_by_curr_user"));
                    user.setFollowingCurrUser(u.optString("following_curr_user"));
                    user.setFollowRequestedByCurrUser(u.optString("follow_requested_by_curr_user"));
                    user.setFollowRequestCnt(u.optString("follow_request_cnt"));
                    user.setBlockedByCurrUser(u.optString("blocked_by_curr_user"));
                    user.setIsPrivate(u.optString("is_private"));
                    user.setBattleNotificationCnt(u.optString("battle_notification_cnt"));
                    item.setUser(user);


                    itemList.add(item);


                }
            }

        } catch (JSONException e) {
            // Items added before an exception stay in the list, so a partial feed is possible when
            // flag is true.
            e.printStackTrace();
        }
    }
}
