/*
 * Sets up the Home tab on top of TabActivity: starts crash reporting, builds the bottom bar, puts
 * the feed fragment into fragmentContainer, pads that container for the bar, and confirms a share
 * that came back with an OK result.
 */
package com.tordenor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.tordenor.app.Share;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;

/**
 * The Home tab: hosts the feed (Home_fragment) and is the screen a push notification opens.
 */
public class HomeActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(HomeActivity.this, Share.Bugsense_key);
        setContentView(R.layout.activity_home);
        Constantdata.homeactivity = this;
        setBottombar();

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and adding it here would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, Home_fragment.getInstance()).commit();

        // Leave room for the bottom bar once its height is known
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, bottombarHeight);
                Log.e("", "TabActivity.bottombarHeight : " + bottombarHeight);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled result, only reaches super and shows no dialog.
        if (requestCode == 55555 && resultCode == RESULT_OK) {
            AlertUtil.showInfoDialog(HomeActivity.this, "Successfully Sent.", "You have successful shared this posting");
        }
    }
}
