/*
 * Loads the page passed under EXTRA_URL in a WebView and checks each navigation the WebView offers
 * for override. Once a URL contains the twitter_callback string resource, it returns that URL's
 * oauth_verifier query value to the caller as a RESULT_OK result and closes.
 */
package com.tordenor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {


    /**
     * Intent extra key under which the caller passes the page address.
     */
    public static String EXTRA_URL = "extra_url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        setTitle("Login");

        String url = getIntent().getStringExtra(EXTRA_URL);

        if (url == null) {
            finish();
        }

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new MyWebViewClient());

        webView.loadUrl(url);


    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true stops the WebView from loading the callback page itself, while every
            // other URL loads normally.
            if (url.contains(getResources().getString(R.string.twitter_callback))) {
                Uri uri = Uri.parse(url);

                String oauthVerifier = uri.getQueryParameter("oauth_verifier");
                Intent i = new Intent();
                i.putExtra("oauth_verifier", oauthVerifier);
                setResult(Activity.RESULT_OK, i);

                finish();

                return true;
            }

            return false;
        }
    }
}
