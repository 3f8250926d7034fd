/*
 * Builds the logged-out welcome screen in order: layout, then a custom action bar header, then
 * view lookups, then click listeners, which need those views found first. Each tap starts a new
 * screen on top, so back returns here.
 */
package com.tordenor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bugsense.trace.BugSenseHandler;
import com.tordenor.app.Share;
import com.tordenor.utility.Constantdata;

/**
 * Welcome screen of a logged-out user: the app logo and name, Login and the privacy policy.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button btnLogin;
    private TextView tvPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(MainActivity.this, Share.Bugsense_key);
        setContentView(R.layout.activity_main);
        // Kept in a static field of Constantdata, where other classes can reach this activity.
        Constantdata.mainActivity = this;
        initUI();
    }

    private void initUI() {
        setHeaderbar();
        findViewById();
        setActionListener();
    }

    private void setHeaderbar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Inflated with no parent; the action bar gives it one in setCustomView.
        View headerView = getLayoutInflater().inflate(R.layout.headerbar, null);
        headerView.findViewById(R.id.ivLogo).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.lnrBack).setVisibility(View.GONE);
        // Until this call the header has no parent, so the Toolbar cast of its parent must come
        // after it; the zero insets drop the toolbar's start gap so the header spans the full
        // width.
        getSupportActionBar().setCustomView(headerView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) headerView.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void findViewById() {
        btnLogin = findViewById(R.id.btnLogin);
        tvPrivacy = findViewById(R.id.tvPrivacy);
    }

    private void setActionListener() {
        btnLogin.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the two fields filled in findViewById.
        if (v == btnLogin) {
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
        } else if (v == tvPrivacy) {
            startActivity(new Intent(MainActivity.this, PrivacyActivity.class));
        }
    }
}
