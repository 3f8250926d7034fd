package com.tordenor.async;

import android.app.Activity;

import com.tordenor.jsonparser.LoginJsonParser;


/**
 * Loads one page (from 1) of the newest posts the logged-in user may see, with get_latest_items,
 * into ItemJsonParser, as GetItems does.
 */
public class GetLatestPosts extends GetItems {

    private static final String URL = "https://www.photoapp.example/web_services1/service.php?op=get_latest_items";

    private int page;

    public GetLatestPosts(Activity activity, OnAsyncTaskCompleteListener<Boolean> listener, boolean showProgress,
                          int page) {
        super(activity, listener, showProgress);
        this.page = page;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String userId = LoginJsonParser.getUser().getUserId();
        return load(URL + "&user_id=" + userId + "&curr_user_id=" + userId + "&page=" + page);
    }
}
