/*
 * Hosts the search screen: it starts a BugSense session, sets the layout and bottom bar, and keeps
 * a SearchNewFragment in fragmentContainer. Half a second after creation the container gets bottom
 * padding equal to the inherited bottombarHeight. On each resume the fragment is replaced when
 * Constantdata.isBack is set, or added when the container is empty.
 */
package com.tordenor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.bugsense.trace.BugSenseHandler;
import com.tordenor.app.Share;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.KeyboardUtil;

public class SearchNewActivity extends TabActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(SearchNewActivity.this, Share.Bugsense_key);
        setContentView(R.layout.activity_search);
        initUI();
        setBottombar();
        Constantdata.searchNewActivity = this;
        // Delayed by 500 ms and reads bottombarHeight only then, so the padding uses the value
        // held at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, bottombarHeight);
                Log.e("", "TabActivity.bottombarHeight : " + bottombarHeight);
            }
        }, 500);
    }

    private void initUI() {
        findViewById();
        setActionListener();
    }

    /**
     * Hides the home icon and title, installs headerbar_search as the custom view with its topBar
     * hidden, and zeroes the toolbar's content insets so the view spans the full width.
     */
    public void setHeaderbar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View v = getLayoutInflater().inflate(R.layout.headerbar_search, null);
        LinearLayout topBar = v.findViewById(R.id.topBar);
        topBar.setVisibility(View.GONE);
        getSupportActionBar().setCustomView(v);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar)v.getParent()).setContentInsetsAbsolute(0, 0);
    }

    /**
     * While the keyboard shows, the bottom bar is hidden and the container padding removed. When
     * it hides, both come back with bottombarHeight padding.
     */
    private void setViewState() {
        KeyboardUtil.setKeyBoardAppearListener(SearchNewActivity.this, new KeyboardUtil.OnKeyBoardAppearListener() {
            @Override
            public void onKeyBoardAppear() {
                findViewById(R.id.bottombar).setVisibility(View.GONE);
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, 0);
            }

            @Override
            public void onKeyBoardDisappear() {
                findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, bottombarHeight);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 55555 with RESULT_OK shows the share confirmation; any other result is
        // ignored.
        if (requestCode == 55555 && resultCode == RESULT_OK) {
            AlertUtil.showInfoDialog(SearchNewActivity.this, "Successfully Sent.", "You have successful shared this posting");
        }
    }

    private void findViewById() {

    }

    private void setActionListener() {

    }

    @Override
    public void onResume() {
        super.onResume();

        if (Constantdata.isBack) {
            // Cleared before the transaction so the flag triggers one replacement only. The new
            // fragment is built from the hashtag list and hashtag held in Constantdata.
            Constantdata.isBack = false;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer,
                            SearchNewFragment.getInstance(Constantdata.hashtagList, Constantdata.hashTag, true),
                            "SearchFragment").commit();
        } else if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, SearchNewFragment.getInstance(false), "searchFragment").commit();
        }
    }
}
