/*
 * Hosts the battle-zone tab. onCreate sets up the layout and the bottom bar, puts
 * BattleZone_Fragment into fragmentContainer and clears Share.battle_zone_reload. That static flag
 * lets other screens ask for a reset: onResume pops the back stack when the flag is set, then
 * clears it. The header's refresh icon calls getBattlezoneList, which refills battleZoneList in
 * place and notifies the adapter that setViewState created. A share result that comes back through
 * onActivityResult shows a confirmation dialog.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tordenor.adapter.BattleListAdapter;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Extends TabActivity, which supplies the bottom bar and the static bottombarHeight used for
 * padding.
 */
public class BattleZoneActivity extends TabActivity implements View.OnClickListener {
   
    Timer timer = new Timer();
    BattleListAdapter adapter;
    /**
     * The adapter shares this list, so getBattlezoneList changes it in place instead of assigning
     * a new list.
     */
    List<BattleZone> battleZoneList = new ArrayList<>();

    ListView listView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(BattleZoneActivity.this, Share.Bugsense_key);
        setContentView(R.layout.battle_zone);
        setBottombar();

        // The base fragment uses replace without a back stack entry, so it is what remains after
        // the stack is popped.
        getSupportFragmentManager().beginTransaction().
            replace(R.id.fragmentContainer, BattleZone_Fragment.getInstance()).
            commit();
        
        // The flag is cleared here, so a reload request made before this screen existed does not
        // also pop the stack in the first onResume.
        Share.battle_zone_reload = false;

        // apply the bottom bar height as padding after a short delay
        Handler handler = new Handler();
        // The runnable reads TabActivity.bottombarHeight when it runs, 500 ms after onCreate, and
        // applies that value as bottom padding so the content clears the bottom bar.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, TabActivity.bottombarHeight);
                Log.e("", "TabActivity.bottombarHeight : " + TabActivity.bottombarHeight);
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Share.battle_zone_reload) {
            // When another screen has set the flag, the back stack is popped so the container
            // shows the base fragment again.
            getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        
        Share.battle_zone_reload = false;
    }

    private void initUI() {
        setHeaderbar();
         findViewById();
         setViewState();
         setActionListener();
    }

    private void setHeaderbar() {
        
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View headerView = getLayoutInflater().inflate(R.layout.headerbar, null);
        ((TextView)headerView.findViewById(R.id.tvTitle)).setText("Battle Zone");
        // The header's left area is reused as an Invite button: the back arrow is hidden and the
        // label gets a left margin in its place.
        View lnrBack = headerView.findViewById(R.id.lnrBack);

        ImageView ivBack = headerView.findViewById(R.id.ivBack);
        ivBack.setVisibility(View.GONE);
        TextView btnBack = headerView.findViewById(R.id.btnBack);
        ((LinearLayout.LayoutParams)btnBack.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.padding_common_medium_x);
        btnBack.setText("Invite");
        lnrBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // InviteFragment replaces the content and is added to the back stack, so Back
                // returns to the list.
                getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragmentContainer, InviteFragment.getInstance(), "InviteFragment").
                    addToBackStack("InviteFragment").
                    commit();
            }
        });

        ImageView ivRight = headerView.findViewById(R.id.ivRight);
        ivRight.setImageResource(R.drawable.white_referesh32);
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right icon is a refresh that reloads the whole list from the server.
                getBattlezoneList();
            }
        });

        getSupportActionBar().setCustomView(headerView);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) headerView.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void setViewState() {
        adapter= new BattleListAdapter(this, battleZoneList, BattleListAdapter.BATTLEZONE_MORE, 0);
        listView.setAdapter(adapter);
        // Image loading keeps going during normal scrolling and pauses only during a fling.
        listView.setOnScrollListener(new PauseOnScrollListener(TordenorApp.imageLoader, false, true));
    }

    private void setActionListener() {}

    private void findViewById() {
        listView = findViewById(R.id.listView);
    }

    @Override
    public void onClick(View v) {
    }

    void getBattlezoneList() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "please wait...");
        // The request asks for type=all_mine and sends the current user's id both as user_id and
        // as curr_user_id.
        Utility.asyncGetData("https://www.photobattle.example/web_services1/service.php?" 
            + "op=get_battlezones"
            + "&type=all_mine"
            + "&user_id=" + LoginJsonParser.getUser().getUserId()
            + "&curr_user_id=" + LoginJsonParser.getUser().getUserId(), 
            new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The list is cleared before the check, so a response with no "dictionary" array
                // leaves the list empty and the adapter shows nothing.
                battleZoneList.clear();
                if (response != null && response.optJSONArray("dictionary") != null) {
                    // A TypeToken is needed so Gson builds BattleZone objects. The erased List
                    // type would otherwise produce generic maps.
                    List<BattleZone> battleZoneListres = new Gson().fromJson(response.optJSONArray("dictionary").toString(), 
                        new TypeToken<ArrayList<BattleZone>>(){}.getType());
                    battleZoneList.addAll(battleZoneListres);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The progress dialog is dismissed whether the request succeeded or failed.
                progressDialog.dismiss();
            }
        });
    }



    @Override
    public void onPause() {
        // The null check is needed because timer is set to null below, so a later onPause finds
        // null.
        if (timer != null)
            timer.cancel();
        timer = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).
            toString().contains("BattlePostFragment")) {
            super.onBackPressed();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share confirmation appears only when request code 55555 returns RESULT_OK. Any other
        // result passes through with no dialog.
        if (requestCode == 55555 && resultCode == RESULT_OK) {
            AlertUtil.showInfoDialog(BattleZoneActivity.this, "Successfully Sent.", "You have successful shared this posting");
        }
    }
}
