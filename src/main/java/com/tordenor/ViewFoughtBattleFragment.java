/*
 * Shows the battles one user won with a given medal in a list fed by GridTypeBattleListAdapter.
 * onCreateView puts a titled header in the action bar, binds the adapter to battleZoneList and
 * starts the web request. A successful reply fills that list and refreshes the adapter, while any
 * other reply shows the server's message.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.Medal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.adapter.BattleListAdapter;
import com.tordenor.adapter.GridTypeBattleListAdapter;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The battles a user won with one medal (gold, silver or bronze), shown as a grid of battle
 * thumbnails; a tap opens the battle with its comments.
 */
public class ViewFoughtBattleFragment extends Fragment {

    View rootView, originalActionBar;
    ListView listView;
    Medal medal;
    User user;
    GridTypeBattleListAdapter adapter;
    /**
     * The adapter holds this same list object, so a reply must change it in place with clear and
     * addAll, not replace it.
     */
    List<BattleZone> battleZoneList = new ArrayList<>();

    /**
     * medal and user are plain fields set here; the header and the request both read them, so the
     * fragment has to be made through this method.
     */
    public static Fragment getInstance(Medal medal, User user) {
        ViewFoughtBattleFragment f = new ViewFoughtBattleFragment();
        f.medal = medal;
        f.user = user;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_listview, container, false);
        setHeaderbar();
        listView = rootView.findViewById(R.id.follow_lv);
        // Won battles are finished: view type 1
        adapter = new GridTypeBattleListAdapter(getActivity(), battleZoneList, BattleListAdapter.SINGLE_BATTLE_MORE, 1);
        listView.setAdapter(adapter);
        getBattlezoneList();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.setFragmentDefaultBackground(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    private void setHeaderbar() {
        // Saved on every view creation and put back in onDestroy.
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        View view = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);

        String name = medal.name();
        ((TextView) view.findViewById(R.id.tvTitle)).setText(name.charAt(0) + name.substring(1).toLowerCase(Locale.US) + " Medals");

        view.findViewById(R.id.lnrBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStack is asynchronous: the pop happens on a later pass of the fragment
                // manager.
                getFragmentManager().popBackStack();
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(view);
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void getBattlezoneList() {
        // Dismissed in onFinish, which the handler calls after success and after failure alike.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
        // Sends the medal name lowercased, the shown user's id and the logged-in user's id.
        String url = "https://www.photoapp.example/web_services1/service.php?op=get_battlezones&type=medal"
                + "&medal=" + medal.name().toLowerCase(Locale.US)
                + "&user_id=" + user.getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId();
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optInt gives 0 for a missing flag, so a reply without success equal to 1, or
                // without a dictionary array, shows its message instead.
                if (response.optInt("success") == 1 && response.optJSONArray("dictionary") != null) {
                    battleZoneList.clear();
                    // The TypeToken carries the full generic type ArrayList<BattleZone>, which a
                    // plain class literal would lose to erasure.
                    battleZoneList.addAll(new Gson().<ArrayList<BattleZone>>fromJson(response.optJSONArray("dictionary").toString(),
                            new TypeToken<ArrayList<BattleZone>>() {
                            }.getType()));
                    adapter.notifyDataSetChanged();
                } else if (isAdded()) {
                    AlertUtil.showInfoDialog(getActivity(), "Alert", response.optString("message"));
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
