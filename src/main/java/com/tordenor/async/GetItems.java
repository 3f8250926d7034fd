package com.tordenor.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.tordenor.jsonparser.ItemJsonParser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one page of posts with get_items into ItemJsonParser: the home feed (fromProfile "0") or
 * a profile's posts (fromProfile "1"). Run as execute(mode, page, userId, fromProfile); an empty
 * userId means the logged-in user and an empty page the first one. The listener gets false when
 * the request or its JSON failed.
 */
public class GetItems extends AsyncTask<String, Void, Boolean> {

    private static final String URL = "https://www.photoapp.example/web_services1/service.php?op=get_items";

    private Activity activity;
    private OnAsyncTaskCompleteListener<Boolean> listener;
    private boolean showProgress;
    private ProgressDialog progressDialog;
    private JSONObject root;

    public GetItems(Activity activity, OnAsyncTaskCompleteListener<Boolean> listener, boolean showProgress) {
        this.activity = activity;
        this.listener = listener;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress)
            progressDialog = ProgressDialog.show(activity, "", "please wait...");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String currUserId = LoginJsonParser.getUser().getUserId();
        String userId = params[2].equals("") ? currUserId : params[2];
        String page = params[1].equals("") ? "1" : params[1];
        String url = URL + "&user_id=" + userId + "&curr_user_id=" + currUserId
                + "&from_profile=" + params[3] + "&page=" + page;
        Log.e("", "GetItems " + params[0] + " url : " + url);
        return load(url);
    }

    protected boolean load(String url) {
        String jsonData = Utility.getData(url);
        try {
            root = new JSONObject(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root != null;
    }

    @Override
    protected void onPostExecute(Boolean isOk) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Parsed here, on the UI thread, so the next task cannot refill the shared list before
        // this listener has read it.
        if (isOk)
            ItemJsonParser.parseJson(root);
        listener.onAsyncTaskComplete(isOk);
    }
}
