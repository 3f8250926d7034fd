package com.tordenor.app;

import android.content.Context;
import android.widget.TextView;

import java.util.regex.Pattern;

/*
 *
 * values shared across the app: preference keys and the state of the running screens
 *
 * */
public class Share {

    // preference keys
    public static final String isLogin = "isLogin";
    public static final String APIKEY = "APIKEY";
    public static final String fbLogin = "fbLogin";
    public static final String fbSession = "fbSession";
    public static final String fb_id = "fb_id";
    public static final String unread_message = "unread_message";
    public static final String old_notification_count = "old_notification_count";

    // key of the crash reporting service (a stand-in here, see stubs/java/com/bugsense)
    public static final String Bugsense_key = "tordenor-crash-key";

    public static Context Launcher_context;

    // 0 none, 1 home, 2 search, 4 profile, 5 battles, 6 comments
    public static int current_tab = 0;

    public static boolean Scroll_up;
    public static boolean home_reload;
    public static boolean profile_reload;
    public static boolean reload;
    public static boolean refresh_fol_unFol;
    public static boolean battle_zone_reload;
    public static boolean isBattleInvitationSent;
    public static boolean isPushIntent;
    public static boolean comment_clciked;

    // "@word" and "#word"
    public static final Pattern patternUser = Pattern.compile("@\\w+");
    public static final Pattern patternHash = Pattern.compile("#\\w+");

    public static TextView tv_notification_profile;
}
