/*
 * Lists items fetched from the web service: either the items one user posted or the items tagged
 * with one hashtag, shown through a list or a grid adapter over a single shared itemList. One of
 * the two getInstance factories sets user or hashtag; both are saved as JSON in the state bundle
 * and restored in onCreate. onCreateView inflates the layout, installs the header bar, builds and
 * attaches the adapters, then posts a runnable that polls for connectivity, clears itemList and
 * starts the matching request. Each request appends the parsed items to itemList and notifies both
 * adapters, so whichever adapter is attached shows them. The action bar's previous custom view is
 * kept when the header is installed and put back in onDestroy.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tordenor.adapter.GridTypeItemListAdapter;
import com.tordenor.adapter.ItemsListAdapter;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.HashTag;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.Utility;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class SearchItemsWithHashtagFragment extends Fragment {

    View rootView;

    private Activity activity;

    private RelativeLayout btnViewOption;
    private ImageView line_menu;

    private RelativeLayout btnViewOption1;
    private ImageView line_group;

    ListView listView;
    /**
     * Shared by both adapters, so one addAll and a notify on each refreshes whichever one is on
     * the list. The runnable clears it before every load, including refreshes from the header
     * icon, so results are not appended twice.
     */
    public ArrayList<Item> itemList = new ArrayList<>();
    ItemsListAdapter listAdapter;
    private GridTypeItemListAdapter gridListAdapter;
    /**
     * Static, so one value is shared by every instance. onCreate resets it to true, and
     * setViewState reads it to choose the first adapter and to decide whether the list button
     * reattaches the list adapter.
     */
    private static boolean is_list = true;

    /**
     * Exactly one of user and hashtag is set by the factory used. When user is non-null, the
     * runnable loads that user's items and ignores hashtag.
     */
    private User user;
    private HashTag hashtag;
    String userName, backName;
    int screenWidth, screenHeight, type;

    @Override
    public void onDestroyView() {
        // Drops any queued connectivity retry so the runnable cannot run against a destroyed view
        // after this point.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. It both starts the load and
     * schedules the 500 ms retries.
     */
    Handler handler = new Handler();
    // Loads the items once a connection is available, retrying every 500 ms
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (Utility.isConnected(getActivity())) {
                // Clearing and notifying first makes the list go empty while the new request is in
                // flight. The adapters must already exist, which initUI ensures before the
                // runnable is first posted.
                itemList.clear();
                listAdapter.notifyDataSetChanged();
                gridListAdapter.notifyDataSetChanged();
                if (user != null) {
                    getUserPostedItems();
                } else {
                    try {
                        getHashtaggedItems();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else {
                // Re-posts itself with no retry limit, so polling continues until a connection
                // appears or onDestroyView removes it.
                handler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Holds the action bar's custom view from before setHeaderbar replaced it, so onDestroy can
     * restore it.
     */
    View originalActionBar;

    /**
     * Fields are set directly rather than through fragment arguments, so after recreation user and
     * hashtag come back only through onSaveInstanceState and onCreate.
     */
    public static SearchItemsWithHashtagFragment getInstance(User user) {
        SearchItemsWithHashtagFragment instance = new SearchItemsWithHashtagFragment();
        instance.user = user;
        return instance;
    }

    public static SearchItemsWithHashtagFragment getInstance(HashTag hashTag) {
        SearchItemsWithHashtagFragment instance = new SearchItemsWithHashtagFragment();
        instance.hashtag = hashTag;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onSaveInstanceState writes both keys every time, the unused one as JSON null. Gson reads
        // that back as null, so the null check on user in the runnable still selects the right
        // request.
        if (savedInstanceState != null) {
            user = new Gson().fromJson(savedInstanceState.getString("user"), User.class);
            hashtag = new Gson().fromJson(savedInstanceState.getString("hashtag"), HashTag.class);
        }
        is_list = true;
        // Publishes this instance through a static field for other code; each new instance
        // overwrites the previous one.
        Constantdata.SearchItemsWithHashtagFragment = this;
        activity = getActivity();
        try {
            getView().setBackgroundColor(Color.WHITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialised with Gson because User and HashTag go into the bundle as plain JSON strings.
        outState.putString("user", new Gson().toJson(user));
        outState.putString("hashtag", new Gson().toJson(hashtag));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.hashtag_list_view_option,
                container, false);
        btnViewOption = rootView
                .findViewById(R.id.btnViewOption);
        line_menu = rootView.findViewById(R.id.line_menu);

        btnViewOption1 = rootView
                .findViewById(R.id.btnViewOption1);
        line_group = rootView.findViewById(R.id.line_group);


        listView = rootView.findViewById(R.id.listView);

        rootView.setBackgroundResource(0);
        // Must run before the runnable is posted, because the runnable notifies the adapters that
        // setViewState creates.
        initUI();
        handler.post(runnable);
        return rootView;
    }

    /**
     * Sends a GET with the logged-in user's id as both user_id and curr_user_id, and the hashtag
     * URL-encoded as UTF-8. A progress dialog shows until onFinish, which the client calls after
     * success or failure alike. Only a response whose success field is 1 changes the list; its
     * dictionary array is parsed by Gson into Item objects and appended. The outer catch covers
     * the checked exception that URLEncoder.encode declares.
     */
    public void getHashtaggedItems() {

        try {
            final ProgressDialog dialog = ProgressDialog.show(
                    getActivity(), "",
                    "please wait...");

            AsyncHttpClient client = new AsyncHttpClient();
            client.get("https://api.example/web_services1/service.php?op=search_by_hash&user_id="
                    + LoginJsonParser.getUser().getUserId() + "&curr_user_id="
                    + LoginJsonParser.getUser().getUserId() + "&hashtag="
                    + URLEncoder.encode(hashtag.getHashtag(), "UTF-8"), new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            // optInt yields 0 when success is absent, so a missing field is
                            // handled like a failure and the list stays as it is.
                            if (response.optInt("success") == 1) {
                                // Appends rather than replaces; emptying the list is the
                                // runnable's job. For example, a dictionary of three objects adds
                                // three Items after whatever is already in itemList.
                                itemList.addAll(new Gson()
                                        .fromJson(
                                                response.optJSONArray(
                                                        "dictionary")
                                                        .toString(),
                                                new TypeToken<ArrayList<Item>>() {
                                                }.getType()));
                                // Each notify has its own try, so a failure in one adapter does
                                // not stop the other from refreshing.
                                try {
                                    listAdapter.notifyDataSetChanged();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                try {
                                    gridListAdapter.notifyDataSetChanged();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            dialog.dismiss();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like getHashtaggedItems, but user_id is the viewed user while curr_user_id is the
     * logged-in user, with from_profile fixed at 0. Here the adapter notifies are not wrapped in
     * try blocks.
     */
    private void getUserPostedItems() {

        final ProgressDialog dialog = ProgressDialog.show(
                getActivity(), "",
                "please wait...");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://api.example/web_services1/service.php?op=get_items&user_id="
                + user.getUserId() + "&from_profile=0&curr_user_id="
                + LoginJsonParser.getUser().getUserId(),
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response.optInt("success") == 1) {
                            itemList.addAll(new Gson()
                                    .fromJson(
                                            response.optJSONArray(
                                                    "dictionary")
                                                    .toString(),
                                            new TypeToken<ArrayList<Item>>() {
                                            }.getType()));

                            listAdapter.notifyDataSetChanged();
                            gridListAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Broadcasts an UpdateBottomBar intent with extra tab=profile to any receiver registered for
     * that action.
     */
    private void sendMessage() {
        Intent intent = new Intent("UpdateBottomBar");
        // add data
        intent.putExtra("tab", "profile");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Order matters: setHeaderbar saves the old action bar view before replacing it, and
     * setViewState creates the adapters that the runnable posted afterwards will notify.
     */
    private void initUI() {

        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    @Override
    public void onDestroy() {
          // Puts back the custom view saved in setHeaderbar, undoing the header this fragment
          // installed.
          super.onDestroy();
          ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    private void setHeaderbar() {

          // Captured before setCustomView below replaces it.
          originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

        // Inflated without a parent because the action bar attaches it when it becomes the custom
        // view.
        View v =  getActivity().getLayoutInflater().inflate(
                R.layout.headerbar, null);

        TextView tvTitle = v.findViewById(R.id.tvTitle);
        View lnrBack = v.findViewById(R.id.lnrBack);
        TextView tvBack = v.findViewById(R.id.btnBack);

        lnrBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops the back stack synchronously, leaving this fragment.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        tvTitle.setText("Hashtag list");
        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                .getDimensionPixelSize(R.dimen.textSize_common_medium));

        ImageView ivRight = v.findViewById(R.id.ivRight);
        ivRight.setImageResource(R.drawable.white_referesh32);
        // The refresh icon reposts the runnable, which clears itemList and reloads from scratch
        // once connected.
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(runnable);
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(v);
        ((Toolbar)v.getParent()).setContentInsetsAbsolute(0, 0);
    }

    /**
     * Inflates a second copy of the fragment layout, points rootView and the view fields at that
     * copy, and adds it as a header of the list found inside it. A list with a header reports its
     * adapter wrapped in a HeaderViewListAdapter.
     */
    private void setListHeader() {
        View header = activity.getLayoutInflater().inflate(
                R.layout.hashtag_list_view_option, null);
        rootView = header;
        btnViewOption = header
                .findViewById(R.id.btnViewOption);
        line_menu = header.findViewById(R.id.line_menu);

        btnViewOption1 = header
                .findViewById(R.id.btnViewOption1);
        line_group = header.findViewById(R.id.line_group);


        listView = header.findViewById(R.id.listView);

        header.setBackgroundResource(0);
        listView.addHeaderView(header);
    }

    private void setViewState() {
        // Universal Image Loader's listener, set here to keep loading images while scrolling but
        // pause them during a fling.
        listView.setOnScrollListener(new PauseOnScrollListener(
                TordenorApp.imageLoader, false, true));
        // Both adapters wrap the same itemList instance, so switching between them needs no
        // reload.
        listAdapter = new ItemsListAdapter(
                (AppCompatActivity) getActivity(), itemList);
        gridListAdapter = new GridTypeItemListAdapter(
                getActivity(), itemList);

        // List button: marks line_menu, hides line_group, and reattaches the list adapter only
        // while is_list is true.
        btnViewOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                line_menu.setVisibility(View.VISIBLE);
                line_group.setVisibility(View.GONE);

                if (is_list) {
                    listView.setAdapter(listAdapter);
                }
            }
        });

        // Grid button: marks line_group and always attaches the grid adapter.
        btnViewOption1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                line_group.setVisibility(View.VISIBLE);
                line_menu.setVisibility(View.GONE);
                listView.setAdapter(gridListAdapter);
            }
        });

        // Initial adapter choice. Since onCreate resets is_list to true, the list adapter is
        // attached first.
        if (is_list) {
            listView.setAdapter(listAdapter);
        } else {
            listView.setAdapter(gridListAdapter);
        }


    }

    // Checks via reflection whether the adapter wrapped by the list's HeaderViewListAdapter is an ItemsListAdapter
    private boolean isItemListAdapter() {
        try {
            // Reads HeaderViewListAdapter's private mAdapter field. If the list's adapter is not a
            // HeaderViewListAdapter, field.get throws IllegalArgumentException; if the field does
            // not exist, NoSuchFieldException is thrown. Both are caught and the method returns
            // false.
            Field field = HeaderViewListAdapter.class.getDeclaredField("mAdapter");
            field.setAccessible(true);
            if (field.get(listView.getAdapter()) instanceof ItemsListAdapter) {
                return true;
            }

        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Runs after setViewState and sets the same two listeners again, so these instances are the
     * ones the buttons keep.
     */
    private void setActionListener() {
        btnViewOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                line_menu.setVisibility(View.VISIBLE);
                line_group.setVisibility(View.GONE);

                if (is_list) {
                    listView.setAdapter(listAdapter);
                }
            }
        });

        btnViewOption1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                line_group.setVisibility(View.VISIBLE);
                line_menu.setVisibility(View.GONE);
                listView.setAdapter(gridListAdapter);
            }
        });

    }

    private void findViewById() {

    }
}
