package com.tordenor.jsonparser;

import com.tordenor.pojo.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * notification json parser
 *
 * */

public class NotificationJsonParser {

    public static String msg = "";
    public static boolean flag;

    public static List<Notification> notificationList = new ArrayList<Notification>();

    private NotificationJsonParser() {
    }

    /**
     * Fills the shared static notificationList from dictionary.
     */
    public static void parseJson(JSONObject jsonRootObject) {

        try {
            flag = jsonRootObject.getInt("success") != 0;
            msg = jsonRootObject.optString("message");

            // Cleared only on nonzero success, so an unsuccessful response keeps the previous
            // notifications.
            if (flag) {
                notificationList.clear();
                // If dictionary is not an array, this throws after the clear, leaving the list
                // empty.
                JSONArray jsonArray = jsonRootObject.getJSONArray("dictionary");

                for (int i = 0; i < jsonArray.length(); i++) {

                    // A non-object entry throws and ends the loop. Notifications added before it
                    // remain.
                    JSONObject f = jsonArray.getJSONObject(i);

                    Notification notification = new Notification();
                    // optString turns missing keys into empty strings. Every entry is added
                    // whatever its type.
                    notification.setBattleId(f.optString("battle_id"));
                    notification.setCommentId(f.optString("comment_id"));

                    notification.setUserUrl(f.optString("user_url"));
                    notification.setId(f.optString("id"));
                    notification.setImgId(f.optString("img_id"));
                    notification.setMsg(f.optString("msg"));
                    notification.setItemId(f.optString("item_id"));
                    notification.setFromUserId(f.optString("from_user_id"));
                    notification.setUserUrl(f.optString("user_url"));
                    notification.setItemUrl(f.optString("item_url"));
                    notification.setDateAdded(f.optString("date_added"));
                    notification.setDateNow(f.optString("date_now"));
                    notification.setType(f.optString("type"));
                    notification.setIs_new(f.optString("is_new"));
                    notificationList.add(notification);


                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
