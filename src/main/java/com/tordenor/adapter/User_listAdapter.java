/*
 * Fills one block_user_row per friend JSON object, reusing convertView, with a name, an avatar and
 * a button whose label and request depend on the row's flags. getView builds the request URL, and
 * clicking the button hands it to change. change shows a progress dialog and sends the request
 * through Utility.asyncGetData. When the reply's success is 1, it calls the follow fragment held
 * in Constantdata so that fragment reloads. Every request sends the logged-in user's id from
 * LoginJsonParser.
 */
package com.tordenor.adapter;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.R;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.Utility;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of FbFollowFragment: the Facebook friends who use the app, each with a Follow, Requested
 * (cancels the request) or Unfollow button. The fragment reloads the list after each change.
 */
public class User_listAdapter extends BaseAdapter {

    /**
     * The service base; each request appends its op name and query parameters.
     */
    private static final String URL = "https://www.photoapp.example/web_services1/service.php?op=";

    private FragmentActivity activity;
    private JSONArray data;

    public User_listAdapter(FragmentActivity activity, JSONArray data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        // FbFollowFragment passes optJSONArray("dictionary"), which may be null.
        return data == null ? 0 : data.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // optJSONObject gives null for a position past the end or for an element that is not an
        // object.
        return data.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.block_user_row, parent, false);
        ImageView ivUser = convertView.findViewById(R.id.ivUser);
        TextView username = convertView.findViewById(R.id.username);
        Button button = convertView.findViewById(R.id.bt_unblock);

        JSONObject row = getItem(position);
        username.setText(row.optString("username"));
        // optString gives an empty string for a missing key, so a row with neither picture gets
        // no_avatar; that else also replaces any picture left by a reused row.
        if (!row.optString("profile_pic").equals(""))
            TordenorApp.imageLoader.displayImage(row.optString("profile_pic"), ivUser);
        else if (!row.optString("fb_profile_pic").equals(""))
            TordenorApp.imageLoader.displayImage(row.optString("fb_profile_pic"), ivUser);
        else
            ivUser.setImageResource(R.drawable.no_avatar);

        final String me = LoginJsonParser.getUser().getUserId();
        final String userId = row.optString("user_id");
        final String url;
        // Followed takes priority over requested, so a row with both flags at 1 gets Unfollow.
        // Example: followed 0 and requested 1 gives Requested and a delete_follow_request call for
        // that user.
        if (row.optString("followed_by_curr_user").equals("1")) {
            button.setText("Unfollow");
            url = URL + "unfollow_user&user_id=" + me + "&unfollow_user_id=" + userId;
        } else if (row.optString("follow_requested_by_curr_user").equals("1")) {
            button.setText("Requested");
            url = URL + "delete_follow_request&user_id=" + me + "&follower_id=" + userId + "&curr_user_id=" + me;
        } else {
            button.setText("Follow");
            // is_private is copied from the row, and is_accept is sent empty.
            url = URL + "follow_user&user_id=" + me + "&follow_user_id=" + userId + "&is_private="
                    + row.optString("is_private") + "&is_accept=&curr_user_id=" + me;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change(url);
            }
        });
        return convertView;
    }

    // Sends the follow change, then reloads the friends list when it succeeded
    private void change(String url) {
        // The dialog is dismissed in onSuccess and again in onFinish, which runs after success or
        // failure, so a failed request still closes it.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "please wait...");
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                progressDialog.dismiss();
                // The reload happens only when success is 1; any other reply leaves the list as it
                // was.
                if (response.optInt("success") == 1)
                    Constantdata.fbfollowfrag.fb_call();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();
            }
        });
    }
}
