/*
 * Base activity for screens that share a five-tab bottom bar, handling tab switching, unread-count
 * bubbles, push-notification dialogs and full-screen toggling. A subclass must call setBottombar
 * after its layout is set, which fills tabViews and the count views that setCurrentTab,
 * setNofiticationCount and both receivers use. In onResume it registers two local receivers: one
 * hides or shows the bar's container, the other bumps the stored notification count. Push intents
 * are marked in onCreate or onNewIntent through takePushIntent, then handled in onResume, which
 * also refreshes the user when returning from background. Counts come from the shared user held by
 * LoginJsonParser and are mirrored to preferences and the launcher badge.
 */
package com.tordenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bugsense.trace.BugSenseHandler;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.async.RefreshUser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class TabActivity extends AppCompatActivity {
    /**
     * The value of the WINDOW_FLAG extra that hides the bar container; NOT_FULLSCREEN shows it
     * again, and any other value leaves it as it is.
     */
    public static final String FULLSCREEN = "fullscreen";
    public static final String NOT_FULLSCREEN = "not_fullscreen";
    /**
     * Used both as the broadcast action that mMessageReceiver listens for and as the key of the
     * extra it reads.
     */
    public static final String WINDOW_FLAG = "window_flag";

    ImageView btnBattle, btnHome, btnPost, btnSearch, btnProfile;
    public View lnrSearch;
    /**
     * Indexed by Tab.tabId, so its order must stay Battle, Profile, Post, Search, Home to match
     * the enum.
     */
    View[] tabViews;
    TextView tvNotificationCount, tvBattleNotificationCount;
    RelativeLayout tvNotificationCount_rl, tvBattleNotificationCount_rl;
    /**
     * Shared by all instances; holds 145 until getHeightBottombar's posted task measures the bar.
     */
    public static int bottombarHeight = 145;

    void setAdjustmentActionBarOverlayMargin() {
        // Posted so the margin is computed after the screen view has been laid out.
        findViewById(R.id.screen).post(new Runnable() {
            @Override
            public void run() {
                UiUtils.adjustMarginAccordingToActionBarSize(findViewById(R.id.screen));
            }
        });
    }

    void clearAdjustmentActionBarOverlayMargin() {
        UiUtils.clearAdjustmentActionBarOverlayMargin(findViewById(R.id.screen));
    }

    public enum Tab {
        /**
         * Each tabId is the index of the tab's view in tabViews.
         */
        Battle(0), Profile(1), PostPhoto(2), Search(3), Home(4);

        int tabId;

        private Tab(int tabId) {
            this.tabId = tabId;
        }
    }

    /**
     * Reacts to the WINDOW_FLAG broadcast by hiding or showing the parent ViewGroup of the Home
     * tab view; it needs setBottombar to have filled tabViews first.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String windowFlag = intent.getStringExtra(WINDOW_FLAG);
            if (FULLSCREEN.equalsIgnoreCase(windowFlag)) {
                ((ViewGroup) tabViews[Tab.Home.tabId].getParent()).setVisibility(View.GONE);
            } else if (NOT_FULLSCREEN.equalsIgnoreCase(windowFlag)) {
                ((ViewGroup) tabViews[Tab.Home.tabId].getParent()).setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Handles "ACTION_BROADCAST_PUSH" by adding one to the stored notification count, e.g. "3"
     * becomes "4", and writing the battle count back unchanged.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = LoginJsonParser.getUser().getNotificationCnt();
            String battleMsg = LoginJsonParser.getUser().getBattleNotificationCnt();
            if (!StringUtils.isEmpty(msg)) {
                // A non-numeric count makes Integer.parseInt throw here.
                int count = Integer.parseInt(msg);
                count = count + 1;
                msg = "" + count;
                User user = LoginJsonParser.getUser();
                user.setNotificationCnt(msg);
                user.setBattleNotificationCnt(battleMsg);
                LoginJsonParser.setUser(user);
            }
            // Runs even when the count is empty, so the bubbles still refresh from the current
            // user.
            setNofiticationCount();
        }
    };

    /**
     * Opens ProfileActivity with notifications requested both through the static flag and through
     * the intent extra; REORDER_TO_FRONT reuses an existing instance.
     */
    View.OnClickListener redBubbleOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ProfileActivity.openNotifications = true;
            Intent intent = new Intent(TabActivity.this, ProfileActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("openNotifications", true);
            startActivity(intent);
        }
    };

    public TabActivity.Tab getCurrentTab() {
        return currentTab;
    }

    /**
     * Changes the background of the old tab's view, records the new tab, then sets the new tab's
     * view; tabViews must be filled first.
     */
    public void setCurrentTab(TabActivity.Tab currentTab) {
        tabViews[this.currentTab.tabId].setBackgroundResource(R.color.ui_unselected1);
        this.currentTab = currentTab;
        tabViews[this.currentTab.tabId].setBackgroundResource(R.color.ui_unselected1);
    }

    private Tab currentTab = Tab.Home;

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered here and unregistered in onPause, so they only fire while this
        // screen is in front.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter(WINDOW_FLAG),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_BROADCAST_PUSH");
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The flag is cleared right after the dialog is shown, so the same push is not handled
        // again on a later resume.
        if (Share.isPushIntent) {
            handlePushNotificationIntent();
            Share.isPushIntent = false;
            new RefreshUser(this, new OnAsyncTaskCompleteListener<Boolean>() {
                @Override
                public void onAsyncTaskComplete(Boolean result) {
                    setNofiticationCount();
                }
            }).execute();
        }
        // The preference defaults to true, so the first resume with no stored value also refreshes
        // the user; onPause sets it again when the app leaves the foreground. If a push is pending
        // too, two refreshes run.
        if (TordenorApp.tordenorPrefs.getBoolean("isAppGoneToBackground", true)) {
            new RefreshUser(this, new OnAsyncTaskCompleteListener<Boolean>() {
                @Override
                public void onAsyncTaskComplete(Boolean result) {
                    setNofiticationCount();
                }
            }).execute();
            TordenorApp.tordenorPrefs.edit().putBoolean("isAppGoneToBackground", false).commit();

        }
        // Shows the counts at once from the cached user; each refresh callback above redraws them
        // when it finishes.
        setNofiticationCount();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause to mirror the registration in onResume.
        unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mReceiver);
        super.onPause();
        // Checked after super.onPause so the foreground test sees this activity as paused.
        if (!TordenorApp.isAppInForeground(TabActivity.this)) {
            TordenorApp.tordenorPrefs.edit().putBoolean("isAppGoneToBackground", true).commit();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        takePushIntent(intent);
    }

    /**
     * A push intent (the notification opens the top tab or HomeActivity) carries "msg"; onResume
     * shows its dialog from getIntent().
     */
    private void takePushIntent(Intent intent) {
        if (intent.hasExtra("msg")) {
            setIntent(intent);
            Share.isPushIntent = true;
        }
    }

    /**
     * Chooses the dialog from the "nid" and "msg" extras: "w" shows a win message, "d" shows the
     * text as an alert, listed phrases show nothing, an accepted battle offers a jump to the
     * battle screen, a rejection shows an info dialog and anything else a confirm dialog.
     */
    private void handlePushNotificationIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("msg")) {
                String msg = extras.getString("msg");
                String nid = extras.getString("nid");
                // Whenever "msg" is present, "nid" must be too, since equals is called on it
                // directly.
                if (nid.equals("w")) {
                    AlertUtil.showInfoDialog(this, "Congratulations!", "You have just won the battle.");
                } else if (nid.equals("d")) {
                    AlertUtil.showInfoDialog(this, "Alert", msg);
                } else if (msg.contains("start a battle") || msg.contains("has mentioned you")
                        || msg.contains("now following you") || msg.contains("posted a comment to your") || msg.contains("invited you to start")
                        || msg.contains("Liked your posting") || msg.contains("has accepted a Battle with @")
                        ) {
                    // no dialog for these notifications
                } else if (msg.contains("has accepted a Battle with you")) {
                    // Only "OK" has an action, which brings BattleZoneActivity to the front;
                    // "Dismiss" has no listener.
                    AlertUtil.showConfirmDialog(
                            this,
                            "Notification",
                            msg,
                            "Dismiss",
                            null,
                            "OK",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TabActivity.this, BattleZoneActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startActivity(intent);
                                }
                            }
                    );
                } else if (msg.contains("has rejected to Battle with you")) {
                    AlertUtil.showInfoDialog(this, "Notification", msg);
                } else {
                    AlertUtil.showConfirmDialog(this, "Notification", msg);
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before the subclass sets its content view.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        BugSenseHandler.initAndStartSession(this, Share.Bugsense_key);
        // Keeps a static reference to the latest created tab screen for other code to reach.
        Constantdata.tabActivity = this;
        // Handles a push that launched this activity; later pushes arrive through onNewIntent.
        takePushIntent(getIntent());
        LinearLayout ll = findViewById(R.id.medalinfo);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate so the screen view already exists.
        setAdjustmentActionBarOverlayMargin();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void getHeightBottombar(final View bottombar) {
        // Posted because the bar's height is zero until it has been laid out.
        bottombar.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The measured height plus a dimension resource, e.g. a 150 px bar with a -5
                    // px dimension gives 145; if the resource is missing the previous value is
                    // kept.
                    bottombarHeight = bottombar.getHeight() + getResources().getDimensionPixelSize(R.dimen.minus_margin_common_small);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
                Log.e("run ...", "bottombarHeight : " + bottombarHeight);
            }
        });
    }

    /**
     * Wires up the bar, finds the badge views and highlights the tab chosen by the subclass type;
     * any subclass not listed falls through to Search.
     */
    protected void setBottombar() {
        View bottombar = findViewById(R.id.bottombar);
        try {
            getHeightBottombar(bottombar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        View lnrBattle = null;
        try {
            lnrBattle = bottombar.findViewById(R.id.lnrBattle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvBattleNotificationCount = bottombar.findViewById(R.id.tvBattleNotificationCount);
        tvBattleNotificationCount_rl = bottombar.findViewById(R.id.tvBattleNotificationCount_rl);

        // The red count bubbles open notifications instead of switching tabs.
        tvBattleNotificationCount_rl.setOnClickListener(redBubbleOnClickListener);
        lnrBattle.setOnClickListener(tabOnClickListener);

        View lnrProfile = bottombar.findViewById(R.id.lnrProfile);
        tvNotificationCount = bottombar.findViewById(R.id.tvNotificationCount);
        tvNotificationCount_rl = bottombar.findViewById(R.id.tvNotificationCount_rl);

        tvNotificationCount_rl.setOnClickListener(redBubbleOnClickListener);
        lnrProfile.setOnClickListener(tabOnClickListener);

        View lnrPost = bottombar.findViewById(R.id.lnrPost);
        lnrPost.setOnClickListener(tabOnClickListener);
        lnrSearch = bottombar.findViewById(R.id.lnrSearch);
        lnrSearch.setOnClickListener(tabOnClickListener);
        View lnrHome = bottombar.findViewById(R.id.lnrHome);
        lnrHome.setOnClickListener(tabOnClickListener);

        btnBattle = bottombar.findViewById(R.id.btnBattle);
        btnProfile = bottombar.findViewById(R.id.btnProfile);
        btnPost = bottombar.findViewById(R.id.btnPost);
        btnSearch = bottombar.findViewById(R.id.btnSearch);
        btnHome = bottombar.findViewById(R.id.btnHome);

        btnPost.setColorFilter(getResources().getColor(R.color.postImageColor));
        // Called before tabViews is assigned; it only touches the count views found above.
        setNofiticationCount();

        bottombar.bringToFront();
        // Must be filled before setCurrentTab below, which indexes it.
        tabViews = new View[]{lnrBattle, lnrProfile, lnrPost, lnrSearch, lnrHome};

        if (this instanceof HomeActivity) {
            // Only the Home screen sets Scroll_up to true here; the Home and Profile tab clicks
            // set it to false.
            Share.Scroll_up = true;
            setCurrentTab(Tab.Home);
            btnBattle.setImageResource(R.drawable.ic_battle);
            btnProfile.setImageResource(R.drawable.ic_profile);
            btnPost.setImageResource(R.drawable.ic_post_photo);
            btnSearch.setImageResource(R.drawable.ic_search);
            btnHome.setImageResource(R.drawable.ic_home_selected);
        } else if (this instanceof PostPhotoActivity) {
            setCurrentTab(Tab.PostPhoto);
            btnBattle.setImageResource(R.drawable.ic_battle);
            btnProfile.setImageResource(R.drawable.ic_profile);
            btnPost.setImageResource(R.drawable.ic_post_photo_selected);
            btnSearch.setImageResource(R.drawable.ic_search);
            btnHome.setImageResource(R.drawable.ic_home);
        } else if (this instanceof ProfileActivity) {
            setCurrentTab(Tab.Profile);
            btnBattle.setImageResource(R.drawable.ic_battle);
            btnProfile.setImageResource(R.drawable.ic_profile_selected);
            btnPost.setImageResource(R.drawable.ic_post_photo);
            btnSearch.setImageResource(R.drawable.ic_search);
            btnHome.setImageResource(R.drawable.ic_home);
        } else if (this instanceof BattleZoneActivity) {
            setCurrentTab(Tab.Battle);
            btnBattle.setImageResource(R.drawable.ic_battle_selected);
            btnProfile.setImageResource(R.drawable.ic_profile);
            btnPost.setImageResource(R.drawable.ic_post_photo);
            btnSearch.setImageResource(R.drawable.ic_search);
            btnHome.setImageResource(R.drawable.ic_home);
        } else {
            setCurrentTab(Tab.Search);
            btnBattle.setImageResource(R.drawable.ic_battle);
            btnProfile.setImageResource(R.drawable.ic_profile);
            btnPost.setImageResource(R.drawable.ic_post_photo);
            btnSearch.setImageResource(R.drawable.ic_search_selected);
            btnHome.setImageResource(R.drawable.ic_home);
        }
    }

    /**
     * Tapping another tab brings its activity to the front; tapping the current tab clears the
     * fragment back stack down to the entry with id 0, inclusive.
     */
    View.OnClickListener tabOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.lnrBattle:
                    if (TabActivity.this.currentTab != Tab.Battle) {
                        Intent intent = new Intent(TabActivity.this, BattleZoneActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else {
                        TabActivity.this.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    break;
                case R.id.lnrSearch:
                    // While Constantdata.isBack is set, Search always relaunches its activity,
                    // even when Search is the current tab.
                    if (Constantdata.isBack) {
                        Intent intent = new Intent(TabActivity.this, SearchNewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else {
                        if (TabActivity.this.currentTab != Tab.Search) {
                            Intent intent = new Intent(TabActivity.this, SearchNewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        } else {
                            TabActivity.this.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                    break;

                case R.id.lnrProfile:
                    Share.Scroll_up = false;
                    if (TabActivity.this.currentTab != Tab.Profile) {
                        Intent intent = new Intent(TabActivity.this, ProfileActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else {
                        TabActivity.this.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    break;
                case R.id.lnrPost:
                    // Post has no clear-stack case, so tapping it while on the Post tab does
                    // nothing; it opens PostPhotoNewActivity, not the PostPhotoActivity that
                    // setBottombar checks for.
                    if (TabActivity.this.currentTab != Tab.PostPhoto) {
                        Intent intent = new Intent(TabActivity.this, PostPhotoNewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                    break;
                case R.id.lnrHome:
                    Share.Scroll_up = false;
                    // Tapping Home resets the home reload flag before switching or clearing the
                    // stack.
                    Share.home_reload = false;
                    if (TabActivity.this.currentTab != Tab.Home) {
                        Intent intent = new Intent(TabActivity.this, HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } else {
                        TabActivity.this.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Draws the battle and profile bubbles from the cached user, a bubble showing only for a count
     * above zero; an empty count leaves its bubble as it was.
     */
    public void setNofiticationCount() {
        //Battle Zone
        String strbattleNotificationCount = LoginJsonParser.getUser().getBattleNotificationCnt();
        if (!TextUtils.isEmpty(strbattleNotificationCount)) {
            // Non-numeric count strings throw NumberFormatException here.
            int battleNotificationCount = Integer.parseInt(strbattleNotificationCount);
            Log.e("", "battleNotificationCount : " + battleNotificationCount);
            if (battleNotificationCount > 0) {
                tvBattleNotificationCount.setText(strbattleNotificationCount);
                ((ViewGroup) tvBattleNotificationCount.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((ViewGroup) tvBattleNotificationCount.getParent()).setVisibility(View.GONE);
            }
        }
        //Profile
        String strNotificationCount = LoginJsonParser.getUser().getNotificationCnt();
        Log.e("", "strNotificationCount : " + strNotificationCount);
        int nNotificationCount = 0;
        if (!TextUtils.isEmpty(strNotificationCount)) {
            nNotificationCount = Integer.parseInt(strNotificationCount);
            if (nNotificationCount > 0) {
                tvNotificationCount.setText(strNotificationCount);
                ((ViewGroup) tvNotificationCount.getParent()).setVisibility(View.VISIBLE);
                if (Share.tv_notification_profile != null) {
                    Share.tv_notification_profile.setText("" + strNotificationCount);
                }
            } else {
                ((ViewGroup) tvNotificationCount.getParent()).setVisibility(View.GONE);
                // At zero the profile fragment's label is reset to "0", while the Share label is
                // only updated when the count is positive.
                if (ProfileFragment.tvNotifications != null) {
                    ProfileFragment.tvNotifications.setText("0");
                }
            }
            // Follow requests go into the stored and badge total but not into the bubble; e.g. 2
            // notifications and 3 requests show "2" and store 5.
            String strFollowRequestCount = LoginJsonParser.getUser().getFollowRequestCnt();
            if (!TextUtils.isEmpty(strFollowRequestCount)) {
                int nFollowRequestCount = Integer.parseInt(strFollowRequestCount);
                nNotificationCount = nNotificationCount + nFollowRequestCount;
            }
            // This and the badge update are skipped when the notification count is empty.
            TordenorApp.tordenorPrefs.edit()
                    .putInt(Share.unread_message, nNotificationCount).commit();

            // Badge changes need the launcher context to be set; with a total of zero all badges
            // are removed.
            if (Share.Launcher_context != null) {
                if (nNotificationCount > 0) {

                    TordenorApp.createBadge(Share.Launcher_context, nNotificationCount);
                    Log.e("", "strNotificationCount : createBadge : " + strNotificationCount);

                } else {
                    Log.e("", "strNotificationCount : removeAllBadges : " + strNotificationCount);
                    TordenorApp.removeAllBadges(getApplicationContext());
                }
            }
        }
    }
}
