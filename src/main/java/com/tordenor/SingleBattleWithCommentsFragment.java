/*
 * Shows one battle as the header of a child ChatFragment that lists its comments. A factory sets
 * the battle and, optionally, moreOption and viewType or a comment id to highlight; only
 * battleZone goes into the state bundle. On every resume it either refetches the battle by id,
 * when Share.reload is set, or rebuilds straight from the current battleZone. Rebuilding renders
 * the battle through BattleListAdapter into a detached view, replaces the child ChatFragment, and
 * waits for that fragment's callback before attaching the view as its list header. The action
 * bar's previous custom view is saved when the header is set and restored in onDestroy.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.adapter.BattleListAdapter;
import com.tordenor.app.Share;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class SingleBattleWithCommentsFragment extends Fragment {

    View rootView;
    BattleZone battleZone;
    private BattleListAdapter listAdapter;
    private ChatFragment chatFragment;
    private View battleView;
    /**
     * Defaults to SINGLE_BATTLE_MORE unless the three-argument factory overrides it.
     */
    int moreOption = BattleListAdapter.SINGLE_BATTLE_MORE;

    /**
     * 0 unless set by the factory; setViewState forces it to 1 when the battle's status is "2".
     */
    int viewType = 0;
    /**
     * When non-null, the comment with this id is highlighted once the chat view exists.
     */
    String commentId;

    /**
     * Values go straight into fields, not arguments. After recreation only battleZone is restored,
     * so moreOption, viewType and commentId fall back to their defaults.
     */
    public static SingleBattleWithCommentsFragment getInstance(BattleZone battleZone, int moreOption, int viewType) {
        SingleBattleWithCommentsFragment f = new SingleBattleWithCommentsFragment();
        f.battleZone = battleZone;
        f.moreOption = moreOption;
        f.viewType = viewType;
        return f;
    }

    public static SingleBattleWithCommentsFragment getInstance(BattleZone battleZone) {
        SingleBattleWithCommentsFragment f = new SingleBattleWithCommentsFragment();
        f.battleZone = battleZone;
        return f;
    }

    public static SingleBattleWithCommentsFragment getInstance(BattleZone battleZone, String commentId) {
        SingleBattleWithCommentsFragment f = new SingleBattleWithCommentsFragment();
        f.battleZone = battleZone;
        f.commentId = commentId;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            battleZone = new Gson().fromJson(savedInstanceState.getString("battleZone"), BattleZone.class);

        // Cleared here so the first onResume builds from the battleZone passed in. A refetch on
        // resume happens only if Share.reload is set to true after this.
        Share.reload = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("battleZone", new Gson().toJson(battleZone));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_single_post_with_comments, container, false);
        initUI();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Both branches end in setViewState, directly or after a successful fetch, so each such
        // resume replaces the ChatFragment.
        if (battleZone != null && Share.reload) {
            getBattlezone(battleZone.getBattleId());
        } else {
            setViewState();
        }
    }

    private void initUI() {
        setHeaderbar();
    }

    View originalActionBar;

    @Override
    public void onDestroy() {
        // Restores the action bar view saved in setHeaderbar.
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    private void setHeaderbar() {

        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

        View v = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);

        TextView tvTitle = v.findViewById(R.id.tvTitle);
        tvTitle.setText("Tordenor Post");
        View lnrBack = v.findViewById(R.id.lnrBack);
        TextView tvBack = v.findViewById(R.id.btnBack);

        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.textSize_common_medium));
        lnrBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves this fragment by popping the back stack; the pop runs asynchronously.
                getFragmentManager().popBackStack();
            }

        });

        ImageView ivRight = v.findViewById(R.id.ivRight);
        ivRight.setImageResource(R.drawable.white_referesh32);
        // Refresh refetches by battle id and, on success, rebuilds the header view and the chat.
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (battleZone != null)
                    getBattlezone(battleZone.getBattleId());
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(v);
    }

    private void setViewState() {

        // BattleListAdapter works on a list, so the single battle is wrapped in a one-element list
        // and row 0 is taken.
        ArrayList<BattleZone> lstBattle = new ArrayList<BattleZone>();
        lstBattle.add(battleZone);

        // Overrides any viewType from the factory; a status other than "2" keeps the current
        // value.
        if (battleZone.getStatus().equals("2")) {
            viewType = 1;
        }

        listAdapter = new BattleListAdapter((AppCompatActivity) getActivity(),
                lstBattle, moreOption, viewType);
        // Built with no convertView or parent, so it is a standalone view that ChatFragment later
        // takes as a list header.
        battleView = listAdapter.getView(0, null, null);


        // A new ChatFragment is created on every call and replaces any previous one in the child
        // container.
        chatFragment = ChatFragment.getInstance(lstBattle.get(0), "0", false, -1, false);
        // Set before commit, because the transaction runs later and the callback must be in place
        // when the chat view is built.
        chatFragment.setOnViewFullyCreatedListener(onViewFullyCreatedListener);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentSinglePostWithComments, chatFragment, "ChatFragment")
                .commit();
    }

    /**
     * Header and highlight wait for this callback because both need the ChatFragment's own view to
     * exist.
     */
    ChatFragment.OnViewFullyCreatedListener onViewFullyCreatedListener = new ChatFragment.OnViewFullyCreatedListener() {

        @Override
        public void onViewFullyCreated() {

            chatFragment.setListHeader(battleView);
            if (commentId != null) {
                chatFragment.setYellowBackgroundToComment(commentId);
            }
        }
    };

    /**
     * Sums the measured heights of every adapter row, each measured at most the list's width and
     * unbounded in height. It adds the first footer when the adapter is wrapped, then one divider
     * between each pair of rows. For example, three 100-pixel rows with a 2-pixel divider give 300
     * + 2 × 2 = 304 pixels, set as the list's fixed height.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }

        if (listAdapter instanceof HeaderViewListAdapter) {

            // The footer view is read through reflection from the private footer list
            ListView.FixedViewInfo info = null;
            try {
                // The footer list is private in HeaderViewListAdapter, hence reflection. Only the
                // first footer is read, and any of the caught reflection errors leaves info null,
                // so no footer height is added.
                Field field = HeaderViewListAdapter.class.getDeclaredField("mFooterViewInfos");
                field.setAccessible(true);
                info = ((ArrayList<ListView.FixedViewInfo>) field.get(listView.getAdapter())).get(0);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (info != null) {
                info.view
                        .measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += info.view.getMeasuredHeight();
            }

        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }



    /**
     * GETs the battle by id, with the logged-in user's id as both user_id and curr_user_id. The
     * progress dialog stays until onFinish, which runs after success or failure.
     */
    void getBattlezone(String battleId) {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), "", "please wait...");
        new AsyncHttpClient()
                .get("https://api.example/web_services1/service.php?op=get_battlezone&user_id="
                        + LoginJsonParser.getUser().getUserId() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId()
                        + "&battle_id=" + battleId, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // isAdded guards against a fragment detached while waiting, since
                        // setViewState needs its activity and child fragment manager.
                        if (response.optInt("success") == 1 && isAdded()) {
                            // The dictionary object replaces battleZone wholesale, which also
                            // changes what onSaveInstanceState writes.
                            battleZone = new Gson().fromJson(response.optJSONObject("dictionary").toString(), BattleZone.class);
                            setViewState();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dialog.dismiss();
                    }
                });

    }
}
