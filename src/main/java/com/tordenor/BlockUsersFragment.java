/*
 * Shows the members the logged-in user has blocked. On view creation it swaps the action bar's
 * custom view for a "Blocked Members" header and starts a background request. The request parses
 * the JSON reply and binds its "dictionary" array to a BlockUser_listAdapter. The action bar's
 * previous custom view is kept in originalActionBar and put back in onDestroy. The fragment stores
 * itself in Constantdata.blockUsersFragment, so other code can call loadBlockedUsers to refresh
 * the list.
 */
package com.tordenor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tordenor.adapter.BlockUser_listAdapter;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUsersFragment extends Fragment implements View.OnClickListener {
    View rootView;
    View originalActionBar;
    ListView blockuserlist;
    BlockUser_listAdapter adapter;
    SharedPreferences pref;
    JSONArray jsonArray;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_blockuser, container, false);
        // Static reference through which other classes reach this instance, for example to call
        // loadBlockedUsers.
        Constantdata.blockUsersFragment = this;
        pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        pref.edit();
        initUI();
        return rootView;
    }

    public void loadBlockedUsers() {
        // A new task is created on every call because an AsyncTask instance can execute only once.
        new getBlockuserlist().execute();
    }

    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    private void setActionListener() {
        // Runs after findViewById, so blockuserlist is already set when onPostExecute uses it.
        loadBlockedUsers();
    }

    private void findViewById() {
        blockuserlist = rootView.findViewById(R.id.blockuserlist);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    class getBlockuserlist extends AsyncTask<String, Void, Boolean> {
        private final String URL = "https://www.app-server.example/web_services1/service.php?op=get_blocked_users";
        JSONObject jsonObject = null;
        boolean success;
        String msg = "";
        String message;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Blocking network call, allowed here because doInBackground runs off the UI thread.
            String respons = Utility.getData(URL + "&user_id=" + LoginJsonParser.getUser().getUserId());
            try {
                // If the body parses but "message" or "success" is missing, the exception is
                // caught with jsonObject already set: the result is true and success stays false,
                // so the list is hidden.
                jsonObject = new JSONObject(respons);
                msg = jsonObject.get("message").toString();
                success = (jsonObject.getInt("success") != 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // true means only that the body parsed as a JSON object, not that the server reported
            // success.
            return jsonObject != null;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result leaves the list exactly as it was.
            if (result) {
                if (success) {
                    // optJSONArray yields null rather than throwing when "dictionary" is absent.
                    jsonArray = jsonObject.optJSONArray("dictionary");
                    adapter = new BlockUser_listAdapter(getActivity(), jsonArray);
                    blockuserlist.setAdapter(adapter);
                } else {
                    // A "success" of 0 hides the list entirely rather than showing it empty.
                    blockuserlist.setVisibility(View.GONE);
                }
            }
        }
    }

    private void showConfirmDialog(String header, String message) {
        // Translucent, title-less dialog with a light 0.2 dim behind it; its only button just
        // dismisses it.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_confirm_new);

        TextView tvTitleText = dialog.findViewById(R.id.tvTitleText);
        tvTitleText.setText("Alert!");

        TextView tvMiddleText = dialog.findViewById(R.id.tvMiddleText);
        tvMiddleText.setText(message);

        Button btbRight = dialog.findViewById(R.id.btnRight);
        btbRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setHeaderbar() {
        // Saved before replacing it, so onDestroy can restore the header of whichever screen was
        // shown before.
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        View view = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText("Blocked Members");

        view.findViewById(R.id.lnrBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the fragment back stack instead of finishing the activity.
                getFragmentManager().popBackStack();
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(view);
    }

    private void setViewState() {

    }
}
