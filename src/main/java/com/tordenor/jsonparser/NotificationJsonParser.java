/*
 * Parses a notification feed into the shared static notificationList. Each "dictionary" entry
 * becomes a Notification carrying its ids, message, type, urls, dates and "is_new" value, all read
 * as strings. Callers run parseJson and then read flag, msg and notificationList.
 */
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

    /**
     * Static and shared across callers; each successful parse replaces its contents.
     */
    public static List<Notification> notificationList = new ArrayList<Notification>();

    private NotificationJsonParser() {
    }

    public static void parseJson(JSONObject jsonRootObject) {

        try {
            // Any non-zero "success" counts as success; if the key is missing, getInt throws and
            // the previous flag and list stay as they were.
            flag = jsonRootObject.getInt("success") != 0;
            msg = jsonRootObject.optString("message");

            if (flag) {
                // Cleared only on success, so a failed response leaves the previous notifications
                // in place.
                notificationList.clear();
                JSONArray jsonArray = jsonRootObject.getJSONArray("dictionary");

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject notificationJson = jsonArray.getJSONObject(i);

                    Notification notification = new Notification();
                    // optString turns missing keys into empty strings, so a notification without a
                    // battle or comment still gets added.
                    notification.setBattleId(notificationJson.optString("battle_id"));
                    notification.setCommentId(notificationJson.optString("comment_id"));

                    notification.setUserUrl(notificationJson.optString("user_url"));
                    notification.setId(notificationJson.optString("id"));
                    notification.setImgId(notificationJson.optString("img_id"));
                    notification.setMsg(notificationJson.optString("msg"));
                    notification.setItemId(notificationJson.optString("item_id"));
                    notification.setFromUserId(notificationJson.optString("from_user_id"));
                    notification.setUserUrl(notificationJson.optString("user_url"));
                    notification.setItemUrl(notificationJson.optString("item_url"));
                    notification.setDateAdded(notificationJson.optString("date_added"));
                    notification.setDateNow(notificationJson.optString("date_now"));
                    notification.setType(notificationJson.optString("type"));
                    // "is_new" is kept as the server's string and is not converted to a boolean.
                    notification.setIs_new(notificationJson.optString("is_new"));
                    notificationList.add(notification);


                }

            }
        } catch (JSONException e) {
            // If an entry is not an object, the loop stops there, and the notifications added
            // before it remain.
            e.printStackTrace();
        }
    }
}
