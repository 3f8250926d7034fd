/*
 * Parses the reply to a follow or unfollow request. On success it stores the updated logged-in
 * user through LoginJsonParser. It then returns the other user, taken from either "following_user"
 * or "unfollow_user" and mapped with Gson.
 */
package com.tordenor.jsonparser;

import com.google.gson.Gson;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * follow/unfollow json parser
 *
 * */

public class FollowUnFollowJsonParser {

    public static String msg = "";
    public static boolean flag;

    public static List<Item> itemList = new ArrayList<Item>();

    private FollowUnFollowJsonParser() {
    }

    /**
     * Returns null when success is zero, when "dictionary" is absent, or when any lookup throws.
     */
    public static User parseJson(JSONObject jsonRootObject) {

        User user = null;
        try {
            flag = jsonRootObject.getInt("success") != 0;
            msg = jsonRootObject.optString("message");

            if (flag) {
                itemList.clear();

                if (jsonRootObject.has("dictionary")) {
                    JSONObject jsonObject = jsonRootObject.getJSONObject("dictionary");

                    // Replaces and persists the logged-in user before the other user is read, so
                    // counts such as following stay current.
                    LoginJsonParser.parse_UpdateJson(jsonObject.getJSONObject("user"));

                    String key = "";
                    if (jsonObject.has("following_user"))
                        key = "following_user";
                    else
                        key = jsonObject.has("unfollow_user") ? "unfollow_user" : "";

                    // When neither key is present, key is empty, and the lookup throws; the
                    // exception is caught and null is returned.
                    JSONObject userJson = jsonObject.getJSONObject(key);

                    Gson gson = new Gson();
                    user = gson.fromJson(userJson.toString(), User.class);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return user;
    }

}
