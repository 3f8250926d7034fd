/*
 * Handles each incoming push message: it raises a persisted unread counter, updates the launcher
 * badge, picks which activity a tap should open, reads the message text and an id from the
 * payload, and posts one notification. The unread count is kept in TordenorApp.tordenorPrefs and
 * written under two keys. If the app's top activity is a TabActivity subclass, that class is
 * reused and an "ACTION_BROADCAST_PUSH" broadcast is sent; otherwise HomeActivity is opened. The
 * msg and nid fields carry over between messages, and every notification reuses one id, so each
 * push replaces the one shown before.
 */
package com.tordenor.FcmService;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tordenor.HomeActivity;
import com.tordenor.TabActivity;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;

import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

@SuppressLint("Registered")
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Built anew for each message, and its constructor registers the notification channels each
     * time.
     */
    private NotificationUtils mNotificationUtils;
    /**
     * Serves as both the notification id and the PendingIntent request code, so a new push
     * replaces the shown notification and its pending intent.
     */
    public static final int NOTIFICATION_ID = 1;
    Intent notificationIntent;
    PendingIntent contentIntent;
    /**
     * These are fields rather than locals, so a payload without a "message" or "extra" key keeps
     * the values parsed from an earlier message.
     */
    String msg, nid;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any failure in the preferences, badge, parsing or posting steps is printed and the
        // message is dropped without crashing the service.
        try {
            // Defaults to 0 if the key has never been written; for example, a stored 4 gives
            // newCount 5, which is written under both keys.
            int currentUnread = TordenorApp.tordenorPrefs.getInt(Share.unread_message, 0);
            int newCount = currentUnread + 1;
            SharedPreferences.Editor editor = TordenorApp.tordenorPrefs.edit();
            editor.putInt(Share.unread_message, newCount);
            editor.putInt(Share.old_notification_count, newCount);
            // commit() writes synchronously, so the new count is stored before the badge calls
            // below read it.
            editor.commit();

            ShortcutBadger.applyCount(this, newCount);
            // The second badge path runs only once Share.Launcher_context has been set;
            // ShortcutBadger above runs in every case.
            if (Share.Launcher_context != null) {
                TordenorApp.createBadge(this, newCount);
                Log.e("", "createBadge ...");
            } else
                Log.e("", "context null ...createBadge");

            mNotificationUtils = new NotificationUtils(this);
            Log.e("Response", "" + remoteMessage);
            Log.e("TAG", " ===>" + remoteMessage.getData().get("notification_type"));

            Class activityClass = null;

            // Null when no running task has an activity of this package on top, for example when
            // the app is not running.
            ActivityManager.RunningTaskInfo runningTaskInfo =
                    getRunningTopActivity();
            if (runningTaskInfo == null) {
                activityClass = HomeActivity.class;
            } else {
                try {
                    // Loads the top activity's class by name, so any subclass of TabActivity also
                    // matches.
                    if (TabActivity.class.isAssignableFrom(Class.forName(runningTaskInfo.topActivity.getClassName()))) {
                        Log.e("", "");
                        activityClass = Class.forName(runningTaskInfo.topActivity.getClassName());
                        Intent intent = new Intent();
                        // Lets an open tab screen react to the push; the broadcast is sent only in
                        // this branch.
                        intent.setAction("ACTION_BROADCAST_PUSH");
                        sendBroadcast(intent);
                    } else activityClass = HomeActivity.class;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            notificationIntent = new Intent(this, activityClass);
            Map<String, String> data = remoteMessage.getData();

            // An empty data map skips building the extras, so contentIntent keeps whatever an
            // earlier message left, or null.
            if (data.size() > 0) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    Log.e(TAG, "key, " + key + " value " + value);
                    Log.e("Notification", "Notification" + entry.getKey() + "     :   " + entry.getValue());
                    JSONObject json;
                    try {
                        // Only a value that is a JSON object holding a nested "data" object parses
                        // here; plain text, or JSON without "data", throws and falls through to
                        // the per-key handling.
                        json = new JSONObject(value.toString()).getJSONObject("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                        json = null;
                    }
                    // without a nested "data" object the fields arrive as separate keys
                    if (json == null) {
                        try {
                            if (key.equalsIgnoreCase("extra")) {
                                // The "extra" value is itself JSON, and its "nid" field becomes
                                // the id; for example, extra {"nid":"42"} gives nid "42".
                                nid = new JSONObject(value).getString("nid");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (key.equalsIgnoreCase("message")) {
                                msg = value;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    notificationIntent.putExtra("msg", msg);
                    notificationIntent.putExtra("nid", nid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // FLAG_UPDATE_CURRENT swaps in the new extras on a pending intent that has the
                // same request code, and ONE_SHOT lets a tap fire it only once.
                contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            // Oreo and later need the channel-bound builder; older releases use the compat
            // builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // nid is passed in the title slot and msg becomes the body text.
                Notification.Builder nb = mNotificationUtils.getAndroidChannelNotification(nid, msg, contentIntent);
                nb.setContentIntent(contentIntent);
                nb.setNumber(2);
                nb.setAutoCancel(true);
                mNotificationUtils.getManager().notify(NOTIFICATION_ID, nb.build());
            } else {
                NotificationCompat.Builder nb = mNotificationUtils.getAndroidNotification(nid, msg, contentIntent);
                nb.setContentIntent(contentIntent);
                nb.setAutoCancel(true);
                nb.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL).setNumber(1);
                mNotificationUtils.getManager().notify(NOTIFICATION_ID, nb.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageSent(@NonNull String s) {
        super.onMessageSent(s);
        Log.e("Msg Sent", "Success");
    }


    /**
     * Returns the first reported task whose top activity belongs to this package;
     * Integer.MAX_VALUE asks for as many tasks as the system will list.
     */
    ActivityManager.RunningTaskInfo getRunningTopActivity() {
        ActivityManager activityManager =
                (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo =
                activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < runningTaskInfo.size(); i++) {
            ActivityManager.RunningTaskInfo info = runningTaskInfo.get(i);
            if (info.topActivity.getPackageName().equals(getPackageName())) {
                return info;
            }
        }
        return null;
    }
}
