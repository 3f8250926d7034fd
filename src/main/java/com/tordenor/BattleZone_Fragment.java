/*
 * Shows the logged-in user's battle zones in a list, loaded as JSON from the app's web service and
 * parsed with Gson into a list that backs a BattleListAdapter. onCreate starts the first load
 * behind a progress dialog and schedules one delayed reload, while onCreateView builds the header,
 * list and bottom bar. The static flags Share.current_tab, Share.reload and Share.Scroll_up are
 * shared with other screens. They decide whether a resume reloads, whether a response is applied
 * at all, and whether the list jumps back to the top. onPause marks the tab inactive and cancels
 * the delayed reload.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tordenor.adapter.BattleListAdapter;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class BattleZone_Fragment extends Fragment {

    View rootView;
    ListView listView;
    AppCompatActivity activity;
    ProgressDialog progressDialog;
    /**
     * onPause cancels this timer and sets it to null, so the delayed reload fires only if the
     * fragment goes five minutes without pausing.
     */
    Timer timer = new Timer();

    /**
     * Static, so every instance shares one reference; setViewState replaces it with an adapter
     * bound to this instance's battleZoneList.
     */
    static BattleListAdapter adapter;
    /**
     * Given to the adapter in setViewState; each load clears and refills this same object in place
     * before notifyDataSetChanged.
     */
    List<BattleZone> battleZoneList = new ArrayList<>();

    public static BattleZone_Fragment getInstance() {
        return new BattleZone_Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();

        // Cleared so the onResume that follows creation does not send a second request on top of
        // the one started just below.
        Share.reload = false;
        getBattlezoneList(true);
        // Reloads the list once, five minutes after creation
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the reload is posted to the
                // UI thread before touching the list and adapter.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getBattlezoneList(false);
                    }
                });
            }
        }, 300000);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initUI();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tab 5 marks this screen as active; onSuccess ignores responses unless it still reads 5.
        Share.current_tab = 5;
        if (Share.reload) {
            getBattlezoneList(false);
        }
        // From here on, every later resume reloads the list without a dialog.
        Share.reload = true;
    }

    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
        setBottombar();
    }

    private void setBottombar() {
        getActivity().findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
    }

    private void setHeaderbar() {
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        View view = activity.getLayoutInflater().inflate(R.layout.headerbar, null);
        ((TextView) view.findViewById(R.id.tvTitle)).setText("Battle Zone");

        View lnrBack = view.findViewById(R.id.lnrBack);
        view.findViewById(R.id.ivBack).setVisibility(View.GONE);
        TextView btnBack = view.findViewById(R.id.btnBack);
        ((LinearLayout.LayoutParams) btnBack.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.padding_common_medium_x);
        btnBack.setText("Invite");
        lnrBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, InviteFragment.getInstance(), "InviteFragment")
                        .addToBackStack("InviteFragment").commit();
            }
        });

        ImageView ivRight = view.findViewById(R.id.ivRight);
        ivRight.setImageResource(R.drawable.white_referesh32);
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes the list scroll to the top once this manual refresh succeeds.
                Share.Scroll_up = true;
                getBattlezoneList(true);
            }
        });
        activity.getSupportActionBar().setCustomView(view);
        activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void setActionListener() {
    }

    private void setViewState() {
        adapter = new BattleListAdapter(activity, battleZoneList, BattleListAdapter.BATTLEZONE_MORE, 0);
        listView.setAdapter(adapter);
        // Image loading keeps running while the list scrolls and pauses only during a fling.
        listView.setOnScrollListener(new PauseOnScrollListener(TordenorApp.imageLoader, false, true));

    }

    private void findViewById() {
        listView = rootView.findViewById(R.id.listView);
    }


    /**
     * isShow chooses whether a blocking progress dialog covers the load; the query sends the
     * logged-in user's id as both user parameters.
     */
    void getBattlezoneList(boolean isShow) {
        if (isShow) {
            progressDialog = ProgressDialog.show(activity, "", "please wait...");
        }

        Utility.asyncGetData("https://www.app-server.example/web_services1/service.php?op=get_battlezones&type=all_mine&user_id=" + LoginJsonParser.getUser().getUserId() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Once onPause has reset the tab to 0, or another screen has changed it, a late
                // response leaves the list untouched.
                if (Share.current_tab == 5) {
                    // Cleared before the null checks, so a response without a "dictionary" array
                    // leaves the list empty.
                    battleZoneList.clear();
                    if (response != null && response.optJSONArray("dictionary") != null) {
                        // The TypeToken keeps the generic element type through erasure, so Gson
                        // builds BattleZone objects rather than maps.
                        battleZoneList.addAll(new Gson().<ArrayList<BattleZone>>fromJson(response.optJSONArray("dictionary").toString(), new TypeToken<ArrayList<BattleZone>>() {
                        }.getType()));
                    }

                    adapter.notifyDataSetChanged();
                    if (Share.Scroll_up) {
                        listView.smoothScrollToPosition(0);
                    }
                    // Reset after every applied response, so later automatic reloads keep the
                    // scroll position.
                    Share.Scroll_up = false;
                }
            }

            @Override
            public void onFinish() {
                // onFinish follows both success and failure, so any dialog this call showed is
                // always dismissed; the isShowing check covers loads that showed none.
                super.onFinish();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onPause() {
        Share.current_tab = 0;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        super.onPause();
    }
}
