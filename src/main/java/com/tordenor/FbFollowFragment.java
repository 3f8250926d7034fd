/*
 * Lists the current user's Facebook friends who use the service and lets the user follow all of
 * them at once. onCreateView either reuses a token and id saved in SharedPref, or opens a Facebook
 * session, fetches the /me user, saves token, id and login flag, and then calls fb_call. fb_call
 * runs LoadFbFriends, which sends id, token and current user id to the web service and fills the
 * list from the "dictionary" array. That array stays in jsonArray, which onClick reads to build
 * the follow-all request; a successful follow-all reloads through fb_call. The fragment swaps the
 * activity's action bar custom view and puts the old one back in onDestroy.
 */
package com.tordenor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.adapter.User_listAdapter;
import com.tordenor.app.Share;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.SharedPref;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbFollowFragment extends Fragment implements View.OnClickListener {

    ListView fbfrlist;
    View rootView;
    User_listAdapter adapter;
    Button follows_all;
    TextView desp;
    SharedPreferences pref;
    /**
     * fbtoken and Fbid start empty and are set either from stored preferences or from the Facebook
     * callback before fb_call runs.
     */
    String fbtoken = "";
    String Fbid = "";
    boolean fblogin;
    /**
     * Friend entries from the last successful load, shared between onPostExecute and onClick; null
     * until such a load sets it.
     */
    JSONArray jsonArray;
    View originalActionBar;
    /**
     * Permissions requested when a new Facebook session is opened, filled by an instance
     * initializer of an anonymous ArrayList subclass.
     */
    private static final List<String> PERMISSIONS = new ArrayList<String>() {
        {
            add("user_friends");
            add("public_profile");
            add("email");
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fbfollowfrag, container, false);
        // Stores this instance in a static field of Constantdata, where other code can reach it.
        Constantdata.fbfollowfrag = this;
        pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        pref.edit();

        initUI();

        // If reading the flag throws, fblogin keeps its default false and the login path below is
        // taken.
        try {
            fblogin = SharedPref.getBooleanFromPref(getActivity(), Share.fbLogin, false);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // A true flag means an earlier login callback saved token, id and flag together, so the
        // service is queried directly without opening a session.
        if (fblogin) {
            fbtoken = SharedPref.getStringFromPref(getActivity(), Share.fbSession, "");
            Fbid = SharedPref.getStringFromPref(getActivity(), Share.fb_id, "");
            fb_call();
        } else if (!fblogin) {
            // When Constantdata.calling_fb is set, no session is opened and fb_call runs with Fbid
            // and fbtoken still holding their initial empty values in this branch.
            if (!Constantdata.calling_fb) {
                // Without a connection, nothing is requested and the list stays empty.
                if (Utility.isConnected(getActivity())) {
                    final ProgressDialog progressDialog1;
                    progressDialog1 = ProgressDialog.show(getActivity(), "", "please wait...");
                    progressDialog1.setCanceledOnTouchOutside(false);
                    // allowLoginUI is true, so the Facebook login screen may be shown; the
                    // callback below runs on session state changes.
                    Session.openActiveSession(getActivity(), true, PERMISSIONS, new Session.StatusCallback() {
                        @Override
                        public void call(final Session session, SessionState state, Exception exception) {
                            if (session.isOpened()) {
                                // make request to the /me API
                                Request.newMeRequest(session,
                                        new Request.GraphUserCallback() {
                                            // callback after Graph API response with user
                                            // object
                                            @Override
                                            public void onCompleted(GraphUser user, Response response) {
                                                // A null user ends the callback without saving
                                                // anything or starting a load.
                                                if (user == null) {
                                                    return;
                                                }
                                                fbtoken = session.getAccessToken();
                                                Fbid = user.getId();

                                                // Saving token, id and flag together lets the next
                                                // onCreateView take the stored-login branch and skip
                                                // the session step.
                                                SharedPref.saveStringToPref(getActivity(), Share.fbSession, fbtoken);
                                                SharedPref.saveStringToPref(getActivity(), Share.fb_id, Fbid);
                                                SharedPref.saveBooleanToPref(getActivity(), Share.fbLogin, true);
                                                fb_call();
                                            }
                                        }

                                ).executeAsync();
                            }
                            // Session errors are only shown as a toast; the progress dialog is
                            // dismissed either way.
                            if (exception != null) {
                                Toast.makeText(getActivity(), "" + exception.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            // Dismissed when the status callback returns, which can be before the
                            // asynchronous /me request completes.
                            progressDialog1.dismiss();
                        }
                    });

                }
            } else {
                fb_call();
            }
        }

        return rootView;
    }

    public void fb_call() {
        // A new AsyncTask is created on each call, because one AsyncTask instance can run only
        // once.
        new LoadFbFriends().execute();
    }

    /*
    load the facebook friends from the web service
     */
    class LoadFbFriends extends AsyncTask<String, Void, Boolean> {
        /**
         * Base URL; doInBackground appends facebook_id, facebook_token and curr_user_id.
         */
        private final String URL = "https://www.service-host.example/web_services1/service.php?op=get_my_fb_friend_users";
        ProgressDialog progressDialog;
        JSONObject jsonObject = null;
        /**
         * success and msg are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs on the UI thread afterwards.
         */
        boolean success;
        String message;
        String msg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");


        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Fbid and fbtoken must already be set; the current user id comes from
            // LoginJsonParser.getUser().
            String url = URL + "&facebook_id=" + Fbid + "&facebook_token=" + fbtoken + "&curr_user_id=" + LoginJsonParser.getUser().getUserId();
            String data = Utility.getData(url);
            try {
                // A body that is not JSON throws here and leaves jsonObject null, so the task
                // returns false. If "message" or "success" is missing, jsonObject is already set,
                // so the task returns true with msg still "" and success still false.
                jsonObject = new JSONObject(data);
                msg = jsonObject.get("message").toString();
                // Only 0 counts as failure; any other integer, such as 1 or 2, sets success.
                if (jsonObject.getInt("success") == 0) {
                    success = false;
                } else {
                    success = true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The return value only says whether the body parsed as JSON; the service's own result
            // is kept separately in success.
            if (jsonObject == null) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {

            // The service message is shown in both cases, but only a successful response replaces
            // the list and jsonArray.
            progressDialog.dismiss();
            if (loaded) {
                if (success) {
                    desp.setText(msg);

                    // optJSONArray returns null when "dictionary" is absent or not an array;
                    // jsonArray then becomes null and the follow-all loop runs no iterations.
                    jsonArray = jsonObject.optJSONArray("dictionary");

                    adapter = new User_listAdapter(getActivity(), jsonArray);
                    fbfrlist.setAdapter(adapter);
                } else {
                    desp.setText(msg);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Builds two parallel comma-separated lists from jsonArray: ids of friends neither
        // followed nor requested by the current user, and their is_private values. Example: A
        // (flags 0/0, private 1), B (followed 1), C (flags 0/0, private "") gives uid "A,C" and
        // privte "1,0".
        if (v == follows_all) {
            String uid = "";
            String privte = "";
            JSONObject obj = null;
            String followd_by_curr_user = "";
            String follow_req_by_curr_user = "";
            String uid_s = "";
            String is_private = "";
            // The null check in the loop condition means nothing is collected before a successful
            // load.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                try {
                    // These variables are declared outside the loop, so a read that throws leaves
                    // the previous entry's value in place for this entry.
                    obj = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    followd_by_curr_user = obj.get("followed_by_curr_user").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    follow_req_by_curr_user = obj.get("follow_requested_by_curr_user").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Both flags must equal "0", ignoring case; any other value skips the entry.
                if (followd_by_curr_user.equalsIgnoreCase("0")&&follow_req_by_curr_user.equalsIgnoreCase("0")) // means not followed by current user
                {
                    try {
                        uid_s = obj.get("user_id").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // run for is private user id list
                    try {
                        is_private = obj.get("is_private").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // An empty uid marks the first qualifying entry, which starts both lists with
                    // no leading comma; each later entry is appended after ",".
                    if (uid.equalsIgnoreCase("")) {
                        uid = uid_s;

                        // An empty privacy value is sent as "0", so privte always has as many
                        // items as uid.
                        if (is_private.equalsIgnoreCase("")) {
                            is_private = String.valueOf(0);
                        }
                        privte = is_private;
                    } else {
                        uid += "," + uid_s;
                        if (is_private.equalsIgnoreCase("")) {
                            is_private = String.valueOf(0);
                        }
                        privte += "," + is_private;
                    }
                }
            }
            // Both lists are empty only when no entry qualified; a dialog is then shown and no
            // request is sent.
            if (uid.equalsIgnoreCase("") && privte.equalsIgnoreCase(""))
                showConfirmDialog("Alert", "no user found for follow");
            else
                followallUser(uid, privte);
        }
    }


    /**
     * Order matters: setHeaderbar captures the original action bar first, and findViewById must
     * set follows_all before setActionListener attaches the click listener.
     */
    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();

    }

    private void setActionListener() {
        follows_all.setOnClickListener(this);
    }


    private void findViewById() {
        fbfrlist = rootView.findViewById(R.id.fbfrlist);
        follows_all = rootView.findViewById(R.id.follows_all);
        desp = rootView.findViewById(R.id.desp);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);

    }

    /**
     * Shows a dimmed translucent dialog with one button that only dismisses it; the heading text
     * is always "Alert!" and msg fills the body.
     */
    private void showConfirmDialog(String title, String msg) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_confirm_new);
        TextView dialogTitle = dialog.findViewById(R.id.tvTitleText);
        dialogTitle.setText("Alert!");
        TextView content = dialog.findViewById(R.id.tvMiddleText);
        content.setText(msg);
        Button button = dialog.findViewById(R.id.btnRight);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /*
  follow all user of this list
   */
    void followallUser(String uid, String privte) {
        final ProgressDialog progressDialog1 = ProgressDialog.show(getActivity(), "", "please wait...");
        // The comma-separated uid and privte lists go into follow_user_ids and is_private;
        // follow_user_id and is_accept are sent empty.
        String url = "https://www.service-host.example/web_services1/service.php?"
                + "op=follow_users" + "&user_id="
                + LoginJsonParser.getUser().getUserId()
                + "&follow_user_id=" + "&follow_user_ids=" + uid + "&is_private=" + privte + "&is_accept=" + "&curr_user_id=" + LoginJsonParser.getUser().getUserId();

        Log.e("", "url : " + url);
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                // On success 1, the service message is shown and the list is reloaded through
                // fb_call; any other value only closes the progress dialog.
                if (jsonObject.optInt("success") == 1) {
                    progressDialog1.dismiss();
                    String msg = "";
                    try {
                        msg = jsonObject.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AlertUtil.showInfoDialog(getActivity(), "Message", msg);
                    fb_call();

                } else {
                    progressDialog1.dismiss();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success or failure, so the dialog is also closed when the
                // request fails.
                progressDialog1.dismiss();
            }
        });
    }

    private void setHeaderbar() {
        //Overwrite the action bar
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        View customActionBar = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        TextView tvTitle = customActionBar.findViewById(R.id.tvTitle);
        tvTitle.setText("Facebook Friends");
        View btnBack = customActionBar.findViewById(R.id.lnrBack);
        customActionBar.findViewById(R.id.rlRight);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment off the back stack; the action bar is restored later in
                // onDestroy.
                getFragmentManager().popBackStack();
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(customActionBar);
    }

    private void setViewState() {

    }

}
