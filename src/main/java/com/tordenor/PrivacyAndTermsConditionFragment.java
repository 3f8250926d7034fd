/*
 * Shows either the privacy policy or the terms and conditions asset page in a WebView, chosen by
 * an int that getInstance stores in the fragment arguments. onCreateView reads that type, inflates
 * a layout whose root is the WebView itself and runs initUI, which loads the page. For the terms
 * type only, initUI also swaps in a custom action-bar header. The header that was showing before
 * is kept in originalActionBar, and onDestroy puts it back under the same type check, so setup and
 * teardown must agree on type.
 */
package com.tordenor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PrivacyAndTermsConditionFragment extends Fragment{

    /**
     * These values are stored under the "type" argument. Any value other than 1 loads the privacy
     * page.
     */
    public static final int TYPE_PRIVACY = 0, TYPE_TERMS_AND_CONDITION = 1;
    WebView webView;
    ImageView imageView;
    private int type;
    View originalActionBar;
    String privacyUrl = "file:///android_asset/Privacy Policy.htm";
    String termsAndConditionUrl = "file:///android_asset/Terms and Conditions.html";

    /**
     * The type goes through setArguments, so the framework can recreate the fragment with the same
     * type.
     */
    public static PrivacyAndTermsConditionFragment getInstance(int type) {
        PrivacyAndTermsConditionFragment instance = new PrivacyAndTermsConditionFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only instances built by getInstance have arguments to read here.
        type = getArguments().getInt("type");
        // This cast works only because the layout's root view is a WebView. That same view is
        // returned as the fragment's whole content.
        webView = (WebView) inflater.inflate(R.layout.fragment_privacy_and_terms_condition, container, false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        // initUI must run after webView is assigned, because setViewState loads the URL into it.
        initUI();
        return webView;
    }

    /* ----------------------------------------- CUSTOM METHODS -----------------------------------------	*/

    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    private void setViewState() {
        // Example: getInstance(1) loads the terms page, while getInstance(0), or any other value,
        // loads the privacy page.
        if (type == TYPE_TERMS_AND_CONDITION) {
            webView.loadUrl(termsAndConditionUrl);
        } else {
            webView.loadUrl(privacyUrl);
        }

        // Consume long clicks so no text selection / context menu appears
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    private String loadFile(InputStream in) {
        String text = null;
        try {
            text = IOUtils.toString(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    private void setActionListener() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the terms type replaced the header, so only that type restores the saved view.
        if (type == TYPE_TERMS_AND_CONDITION) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
        }
    }

    private void setHeaderbar() {
        if (type == TYPE_TERMS_AND_CONDITION) {
            // The current custom view is saved before anything is replaced, so onDestroy can give
            // the activity its own header back.
            originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

            View view = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            View lnrBack = view.findViewById(R.id.lnrBack);

            if (type == TYPE_PRIVACY) {
                tvTitle.setText("Privacy Policy");
            } else {
                tvTitle.setText("Terms & Conditions");
            }
            lnrBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Popping the back stack returns to the fragment that was showing before this
                    // one.
                    getFragmentManager().popBackStack();
                }
            });

            ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(view);
        }
    }

    private void findViewById() {

    }
}
