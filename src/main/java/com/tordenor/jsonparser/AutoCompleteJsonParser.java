/*
 * Turns an autocomplete response into a list of users that carry only id, username, full name and
 * profile picture. Unlike the other parsers, the state lives on the instance, so each caller reads
 * its own msg, flag and list after calling parseJson.
 */
package com.tordenor.jsonparser;

import com.tordenor.pojo.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * autocomplete json parser
 *
 * */

public class AutoCompleteJsonParser {
    public String msg = "";
    public boolean flag;
    /**
     * Never cleared, so parsing twice on one instance appends the second result to the first.
     */
    public List<User> autoCompleteList = new ArrayList<>();


    public void parseJson(JSONObject jsonRootObject) {

        try {
            // Any non-zero "success" counts as success; a missing key throws and leaves flag
            // unchanged.
            flag = jsonRootObject.getInt("success") != 0;
            msg = jsonRootObject.optString("message");

            if (flag) {
                JSONArray jsonArray = jsonRootObject.getJSONArray("dictionary");
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject u = jsonArray.getJSONObject(i);
                    User user = new User();
                    user.setUserId(u.optString("user_id"));
                    user.setUsername(u.optString("username"));
                    user.setFullName(u.optString("full_name"));
                    user.setProfilePic(u.optString("profile_pic"));
                    autoCompleteList.add(user);
                }
            }
        } catch (JSONException e) {
            // A failure partway through the loop keeps the users already added.
            e.printStackTrace();
        }
    }
}
