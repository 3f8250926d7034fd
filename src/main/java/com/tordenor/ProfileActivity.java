/*
 * Profile tab screen on TabActivity. onCreate builds a custom header and the bottom bar, attaches
 * the Facebook UiLifecycleHelper, and on first creation adds ProfileFragment to fragmentContainer.
 * The helper is forwarded the create, resume, pause, save-state, destroy and activity-result steps
 * so that share dialogs can report back. onResume clears launcher badges and sends a logged-out
 * user to MainActivity. It also acts on two static flags: a sent battle invitation shows a dialog,
 * and openNotifications swaps in NotificationsFragment.
 */
package com.tordenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.SharedPref;

public class ProfileActivity extends TabActivity {

    private User user;
    /**
     * This flag is public and static, so any class can set it. onResume opens the notifications
     * fragment when it is true and then resets it.
     */
    public static boolean openNotifications;
    public LinearLayout medalinfo;
    public static final int TYPE_USER_PROFILE = 1, TYPE_OTHER_USER_PROFILE = 3;
    private TextView tvGoldMedal, tvSilverMedal, tvBronzeMedal;

    public int type = TYPE_USER_PROFILE;
    public String userName = "";
    private UiLifecycleHelper uiHelper;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the crash-reporting session with the key held in Share, before the layout is set.
        BugSenseHandler.initAndStartSession(ProfileActivity.this, Share.Bugsense_key);

        setContentView(R.layout.activity_profile);
        // The helper is created with no session callback. It must receive onCreate with the same
        // saved state before any other lifecycle call.
        uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        // Publishes this instance through a static field in Constantdata, so other classes can
        // reach the profile activity.
        Constantdata.profileActivity = this;

        ProfileActivity pactivity = new ProfileActivity();
        pactivity.user = LoginJsonParser.getUser();
        pactivity.type = TYPE_USER_PROFILE;
        pactivity.userName = "";
        initUI();
        setBottombar();
        if (Share.Launcher_context != null) {
            TordenorApp.removeAllBadges(Share.Launcher_context);
        }
        // The fragment is added only when there is no saved state. After recreation the fragment
        // manager restores the existing ProfileFragment, so adding it again would create a second
        // copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, ProfileFragment.getInstance()).commit();

        // Leave room for the bottom bar once its height is known
       new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // bottombarHeight is read when the runnable fires, not when it is posted, so the
                // value set after setBottombar's layout is the one used as bottom padding.
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, bottombarHeight);
                Log.e("", "TabActivity.bottombarHeight : "+bottombarHeight);
            }
        }, 500);
    }

 

    /* ----------------------------------------- CUSTOM METHODS -----------------------------------------	*/

    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    private void setHeaderbar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View view = getLayoutInflater().inflate(R.layout.headerbar, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        View lnrBack = view.findViewById(R.id.lnrBack);

        tvTitle.setText("temp name");
        // The back area is set to GONE rather than INVISIBLE, so it takes no room in the header.
        lnrBack.setVisibility(View.GONE);

        ImageView ivRight = view.findViewById(R.id.ivRight);
        ivRight.setImageResource(R.drawable.white_referesh32);
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
    }


    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        // Badges are cleared on every resume as well as in onCreate, and only when Share holds a
        // launcher context.
        if (Share.Launcher_context != null) {
            TordenorApp.removeAllBadges(Share.Launcher_context);
        }
        // The login flag defaults to false, so a missing preference also sends the user to
        // MainActivity.
        if (!SharedPref.getBooleanFromPref(ProfileActivity.this, Share.isLogin, false)) {
            startActivity(new Intent(ProfileActivity.this, MainActivity.class));
        }
        if (Share.isBattleInvitationSent) {
            // The flag is reset before the dialog is shown, so the message appears once per
            // invitation.
            Share.isBattleInvitationSent = false;
            AlertUtil.showInfoDialog(ProfileActivity.this, "Your invitation to start a Battle has been sent successfully.");
        }
        if (openNotifications) {
         // replace plus addToBackStack lets Back return to the fragment that was showing. The
         // "NotificationsFragment" tag lets the fragment be found by name.
         getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, NotificationsFragment.getInstance(), "NotificationsFragment").addToBackStack("NotificationsFragment").commit();
            // The flag is cleared after the commit, so later resumes keep whatever fragment is
            // current.
            openNotifications = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        uiHelper.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        if((fragment.toString()).contains("BattlePostFragment")){
            super.onBackPressed();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to the active Facebook session first, then Constantdata.calling_fb is
        // set.
        Session.getActiveSession().onActivityResult(ProfileActivity.this, requestCode, resultCode, data);
        Constantdata.calling_fb = true;

        // The helper matches the result to a pending share dialog. Only completion is logged, and
        // errors are ignored.
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });

        // Only request code 55555 together with RESULT_OK shows the share confirmation. Other
        // codes and cancelled results show nothing.
        if(requestCode == 55555) {

            if(resultCode == Activity.RESULT_OK) {
                AlertUtil.showInfoDialog(this, "Successfully Sent.", "You have successful shared this posting");
            }
        }

    }

    private void findViewById() {
    }

    private void setActionListener() {

    }

    private void setViewState() {

    }


}
