/*
 * Search tab screen on TabActivity. onCreate starts crash reporting, sets a title-only header and
 * the bottom bar, and on first creation puts SearchNewFragment into fragmentContainer. After 500
 * ms it pads that container by the bottom bar's height so content stays clear of the bar. Results
 * with request code 55555 and RESULT_OK show a share-success dialog.
 */
package com.tordenor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bugsense.trace.BugSenseHandler;
import com.tordenor.app.Share;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.KeyboardUtil;

public class SearchActivity extends TabActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the crash-reporting session with the key kept in Share.
        BugSenseHandler.initAndStartSession(SearchActivity.this, Share.Bugsense_key);
        setContentView(R.layout.activity_search);
        initUI();
        setBottombar();
        // The guard on savedInstanceState keeps recreation from replacing the fragment the
        // fragment manager has already restored.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, SearchNewFragment.getInstance(false)).commit();

        // Leave room for the bottom bar once its height is known
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // bottombarHeight is read when this runs, so it picks up the height measured after
                // setBottombar rather than the value at posting time.
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, bottombarHeight);
                Log.e("", "TabActivity.bottombarHeight : "+bottombarHeight);
            }
        }, 500);
    }

    /* ----------------------------------------- CUSTOM METHODS -----------------------------------------	*/

    private void initUI() {
        setHeaderbar();
        findViewById();
        setActionListener();
    }

    private void setHeaderbar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View view = getLayoutInflater().inflate(R.layout.headerbar, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        // The back area is GONE because this is a top-level tab screen, and it takes no header
        // space.
        view.findViewById(R.id.lnrBack).setVisibility(View.GONE);
        tvTitle.setText("SEARCH");

        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void setViewState() {

        // Hide the bottom bar while the soft keyboard is shown
        KeyboardUtil.setKeyBoardAppearListener(this, new KeyboardUtil.OnKeyBoardAppearListener() {
            @Override
            public void onKeyBoardAppear() {
                // The bar is hidden and the padding is set to zero together, so the container
                // fills the space above the keyboard.
                findViewById(R.id.bottombar).setVisibility(View.GONE);
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, 0);
            }

            @Override
            public void onKeyBoardDisappear() {
                findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
                // Padding goes back to bottombarHeight when the bar reappears, matching what
                // onCreate applies.
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, bottombarHeight);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A share result is shown only when the request code is 55555 and the result is RESULT_OK.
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
}
