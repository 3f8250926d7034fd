/*
 * Sets up process-wide state when the application starts: the app context, the com.tordenor
 * preferences and the shared image loader. Each is held in a static field that other code reads
 * after onCreate has run. Images are cached in memory and on disk by default. The static helpers
 * check whether this package's process is in the foreground and set or clear the launcher badge
 * count through ShortcutBadger.
 */
package com.tordenor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/*
 *
 * the application: its preferences, image loader and launcher badge
 *
 * */
public class TordenorApp extends Application {

    /**
     * Set once in onCreate, so it stays null until the Application has been created.
     */
    public static ImageLoader imageLoader;
    // the same file that SharedPref uses
    public static SharedPreferences tordenorPrefs;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        tordenorPrefs = getSharedPreferences("com.tordenor", Context.MODE_PRIVATE);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, and that case is read as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named after this package and at foreground importance counts.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static void createBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void removeAllBadges(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
