/*
 * Binds a JSON array of blocked-user records to list rows that show a profile picture, a full name
 * and an unblock button. getView reads the record at the row's position and wires the button to
 * unblockUser with that record's user_id. Each of the three request methods shows a blocking
 * progress dialog and sends a GET through Utility.asyncGetData, using the current user's id from
 * LoginJsonParser. On success=1, unblockUser reloads the blocked-users fragment held in
 * Constantdata, while followRequestCancel and followUser call fb_call on the follow fragment held
 * there.
 */
package com.tordenor.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordenor.CircleImageView;
import com.tordenor.R;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.Utility;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUser_listAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    /**
     * Only data is read in this adapter. Its length is the row count, and each element is expected
     * to be a JSONObject.
     */
    public JSONArray data, follow_all_data;
    public Context mcontext;
    /**
     * Overwritten with LoginJsonParser.getUser() on every getView call.
     */
    User user;

    public BlockUser_listAdapter(FragmentActivity activity, JSONArray data) {
        this.data = data;
        mcontext = activity;
        inflater = (LayoutInflater) mcontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        // Callers get no item or id from the adapter; getView reads each row's data straight from
        // data.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        CircleImageView ivUser;
        TextView username;
        Button bt_unblock;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        String imgurl = "";
        JSONObject requestdata = null;
        // A fresh row is inflated on every call and the recycled convertView is not reused, so the
        // holder tag set below is not read back in this method.
        convertView = inflater.inflate(R.layout.block_user_row, parent, false);
        user = LoginJsonParser.getUser();
        holder = new ViewHolder();
        holder.ivUser = convertView.findViewById(R.id.ivUser);
        holder.username = convertView.findViewById(R.id.username);
        holder.bt_unblock = convertView.findViewById(R.id.bt_unblock);

        convertView.setTag(holder);
        try {
            // Each element is cast to JSONObject; a bad position only prints the stack trace and
            // leaves requestdata null.
            requestdata = (JSONObject) data.get(position);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            // If profile_pic is missing, the stack trace is printed and imgurl keeps its initial
            // value.
            imgurl = requestdata.get("profile_pic").toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // Catches any Exception, so a missing full_name leaves whatever text the inflated
            // layout already has.
            holder.username.setText(requestdata.get("full_name").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loads the picture asynchronously through the app-wide image loader. Only the failure
        // callback acts: it puts the no_avatar drawable into this row's image view, captured
        // through the final holder.
        TordenorApp.imageLoader.displayImage(imgurl, holder.ivUser, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                holder.ivUser.setImageDrawable(mcontext.getResources().getDrawable(R.drawable.no_avatar));
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });

        try {
            requestdata.get("followed_by_curr_user").toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        try {
            requestdata.get("follow_requested_by_curr_user").toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Final copy so the click listener can capture this row's record.
        final JSONObject requestdata1 = requestdata;
        holder.bt_unblock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String unBlockUserId = "";
                try {
                    // If user_id is missing, the stack trace is printed and unblockUser is still
                    // called, with the initial value of unBlockUserId.
                    unBlockUserId = requestdata1.get("user_id").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                unblockUser(unBlockUserId);
            }
        });

        return convertView;
    }

    /**
     * Sends delete_follow_request with the current user as both user_id and curr_user_id and
     * followerId as follower_id. On success=1 the follow fragment reloads through fb_call.
     */
    void followRequestCancel(String followerId) {
        // The dialog is dismissed both in onSuccess and in onFinish, so it closes however the
        // request ends.
        final ProgressDialog progressDialog = ProgressDialog.show(mcontext, "", "please wait...");
        Utility.asyncGetData(
                "https://www.photobattle.example/web_services1/service.php?op=delete_follow_request&user_id=" + LoginJsonParser
                        .getUser().getUserId() + "&follower_id=" + followerId + "&curr_user_id=" + LoginJsonParser
                        .getUser().getUserId(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // optInt returns 0 when success is absent, so a reply without that key
                        // takes the else branch.
                        if (response.optInt("success") == 1) {
                            progressDialog.dismiss();
                            try {
                                response.getString("message").toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Constantdata.fbfollowfrag.fb_call();
                        } else {
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        progressDialog.dismiss();
                    }

                });
    }

    // Unblocks the given user, then reloads the blocked users list
    void unblockUser(String unblockUserId) {
        final ProgressDialog progressDialog = ProgressDialog.show(mcontext, "", "please wait...");
        Utility.asyncGetData("https://www.photobattle.example/web_services1/service.php?op=unblock_user&user_id=" + LoginJsonParser
                .getUser().getUserId() + "&unblock_user_id=" + unblockUserId + "&curr_user_id=" + LoginJsonParser.getUser()
                .getUserId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Dismisses before checking the result, so the dialog closes on any JSON reply. A
                // result other than 1 triggers nothing further here.
                progressDialog.dismiss();
                if (response.optInt("success") == 1) {
                    progressDialog.dismiss();
                    try {
                        response.getString("message").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reloads through the static fragment reference in Constantdata, which has to
                    // be set before an unblock reply arrives.
                    Constantdata.blockUsersFragment.loadBlockedUsers();

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();
            }

        });
    }

    /**
     * Sends follow_user with followType as is_private and an empty is_accept parameter. On
     * success=1 it refreshes the follow fragment through fb_call, like followRequestCancel.
     */
    void followUser(String followUserId, String followType) {
        final ProgressDialog progressDialog = ProgressDialog.show(mcontext, "", "please wait...");
        Utility.asyncGetData("https://www.photobattle.example/web_services1/service.php?op=follow_user&user_id=" + LoginJsonParser
                .getUser().getUserId() + "&follow_user_id=" + followUserId + "&is_private=" + followType + "&is_accept=&curr_user_id=" + LoginJsonParser
                .getUser().getUserId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optInt("success") == 1) {
                    progressDialog.dismiss();
                    try {
                        response.getString("message").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Constantdata.fbfollowfrag.fb_call();
                } else {
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();
            }

        });
    }
}
