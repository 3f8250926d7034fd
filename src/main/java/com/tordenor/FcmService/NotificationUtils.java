/*
 * A ContextWrapper that registers two notification channels when it is built (on Android O and
 * later), builds notifications, and caches the NotificationManager. getAndroidChannelNotification
 * targets only ANDROID_CHANNEL_ID, while getAndroidNotification builds a compat notification with
 * no channel for older releases. Callers choose between the two builders by SDK level and post the
 * result through getManager().
 */
package com.tordenor.FcmService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.tordenor.R;

public class NotificationUtils extends ContextWrapper {

    /**
     * Channel ids are the keys the system stores settings under; changing one creates a separate
     * channel, and the old one stays in the app's notification settings.
     */
    public static final String ANDROID_CHANNEL_ID = "com.gigl.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";

    public static final String IOS_CHANNEL_ID = "com.gigl.IOS";
    public static final String IOS_CHANNEL_NAME = "IOS CHANNEL";
    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    /**
     * Filled lazily by getManager, which lets createChannels use it during construction.
     */
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        // Running this for every instance is harmless, because creating a channel whose id already
        // exists does not reset the user's settings for it.
        createChannels();
    }

    public void createChannels() {

        // create android channel
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Default importance plays sound but does not pop up as a heads-up notification.
            NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // Sets whether notifications posted to this channel should display notification lights
            androidChannel.enableLights(true);
            // Sets whether notification posted to this channel should vibrate.
            androidChannel.enableVibration(true);

            androidChannel.setLightColor(Color.GREEN);
            // Sets whether notifications posted to this channel appear on the lockscreen or not
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            // Notifications on this channel show no launcher badge dot.
            androidChannel.setShowBadge(false);

            getManager().createNotificationChannel(androidChannel);

            // create ios channel
            NotificationChannel iosChannel = new NotificationChannel(IOS_CHANNEL_ID,
                    IOS_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            // The second channel uses high importance and public lock-screen visibility, unlike
            // the first channel's default importance and private visibility; no builder in this
            // class posts to it.
            iosChannel.enableLights(true);
            iosChannel.enableVibration(true);
            iosChannel.setLightColor(Color.GRAY);
            iosChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getManager().createNotificationChannel(iosChannel);
        }
    }

    /**
     * Looks up the system service once and returns the cached manager on later calls.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getAndroidChannelNotification(String title, String body, PendingIntent intent) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
                return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                        .setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setSmallIcon(R.drawable.app_icon)
                        .setLargeIcon(bitmap)
                        .setAutoCancel(true)
                        .setContentIntent(intent)
                        .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }

            return null;
        }
        return null;
    }

    /**
     * The pre-O path: the one-argument compat constructor sets no channel, and body + "" turns a
     * null body into the text "null".
     */
    public NotificationCompat.Builder getAndroidNotification(String title, String body, PendingIntent intent) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        return new NotificationCompat.Builder(this).setContentText(body + "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.app_icon)
                .setLargeIcon(bitmap)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(intent);
    }
}
