/*
 * Runs one like or unlike request. onPreExecute shows a progress dialog, doInBackground builds the
 * request with the logged-in user's id and reads the reply's success flag, and onPostExecute
 * closes the dialog and reports to the listener. isItem, set in the constructor, decides whether
 * params[0] is sent as item_id or as battle_id.
 */
package com.tordenor.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Likes or unlikes image 1 or 2 of a post or battle (op like_unlike_image). Run as
 * execute(id, "1"|"2", ownerId, "like"|"unlike"); the listener gets true when the server agreed.
 */
public class LikeUnlikeImage extends AsyncTask<String, Void, Boolean> {

    private Activity activity;
    private OnAsyncTaskCompleteListener<Boolean> listener;
    /**
     * true sends the id as item_id with battle_id 0; false does the reverse.
     */
    private boolean isItem;
    private ProgressDialog progressDialog;
    /**
     * The server's verdict, set in doInBackground and read in onPostExecute.
     */
    protected boolean success;
    protected boolean isImage1Selected;

    public LikeUnlikeImage(Activity activity, OnAsyncTaskCompleteListener<Boolean> listener, boolean isItem) {
        this.activity = activity;
        this.listener = listener;
        this.isItem = isItem;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(activity, "", "please wait...");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        isImage1Selected = params[1].equals("1");
        String userId = LoginJsonParser.getUser().getUserId();
        // Example: with isItem true, execute("42", "2", "7", "like") sends item_id 42, battle_id
        // 0, img_id 2, owner_id 7 and type like.
        String url = "https://www.photoapp.example/web_services1/service.php?op=like_unlike_image&user_id=" + userId
                + "&item_id=" + (isItem ? params[0] : "0")
                + "&battle_id=" + (isItem ? "0" : params[0])
                + "&img_id=" + params[1]
                + "&owner_id=" + params[2]
                + "&type=" + params[3]
                + "&curr_user_id=" + userId;
        try {
            JSONObject jsonObject = new JSONObject(Utility.getData(url));
            success = jsonObject.optInt("success") == 1;
            // true here means only that the reply parsed; whether the server agreed is kept in
            // success.
            return true;
        } catch (JSONException e) {
            Log.e("LikeUnlikeImage", "reply not parsed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        // The listener gets true only when the reply parsed and its success was 1.
        listener.onAsyncTaskComplete(result && success);
    }
}
