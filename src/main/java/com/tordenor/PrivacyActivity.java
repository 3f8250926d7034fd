/*
 * Shows the bundled privacy policy page from the app's assets in a zoomable WebView, under a
 * custom header in the support action bar. onCreate installs the header first and then loads the
 * page, and the header's back area closes the activity.
 */
package com.tordenor;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class PrivacyActivity extends AppCompatActivity{

    WebView webView;
    /**
     * The file name has to match the asset exactly, including its space, because it is loaded as
     * written.
     */
    String privacyUrl = "file:///android_asset/Privacy Policy.htm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        // Every getSupportActionBar() call in setHeaderbar assumes the activity's theme supplies
        // an action bar.
        setHeaderbar();
        webView = findViewById(R.id.webView);
        // Zoom needs both calls: setSupportZoom allows zooming and setBuiltInZoomControls turns on
        // the built-in gestures and controls.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.loadUrl(privacyUrl);

    }

    /* -------------------------------------- CUSTOM METHODS --------------------------------------	*/

    private void setHeaderbar() {
        // With the home icon and the title both hidden, the inflated header is the only thing left
        // in the bar.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View view = getLayoutInflater().inflate(R.layout.headerbar, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);

        tvTitle.setText("Privacy Policy");
        view.findViewById(R.id.lnrBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to whichever activity started this one.
                finish();
            }
        });

        // The right-hand button is hidden and does nothing on this screen
        TextView tvRight = view.findViewById(R.id.tvRight);
        tvRight.setVisibility(View.INVISIBLE);
        tvRight.setText("Join");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // setCustomView must come first, because view.getParent() is the Toolbar only after this
        // call. Zeroing the Toolbar's content insets then lets the header use the full width.
        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
    }

}
