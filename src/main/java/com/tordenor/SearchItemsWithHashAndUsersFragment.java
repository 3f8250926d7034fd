/*
 * Lists the items posted by one user, or tagged with one hashtag, depending on which getInstance
 * overload built the fragment. The items come from a web service and can be shown as a list or as
 * a grid. onViewCreated builds the header, the "View Options" list header and both adapters, then
 * posts a runnable that waits for connectivity, clears itemList and starts the matching request.
 * Both adapters share itemList, so each response appends to it and notifies both. The header
 * button swaps which adapter the ListView uses, and the previous action-bar custom view is saved
 * during setup and restored in onDestroy.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.tordenor.adapter.GridTypeListAdapter;
import com.tordenor.adapter.ItemsListAdapter;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.HashTag;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.User;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class SearchItemsWithHashAndUsersFragment extends ListFragment {
    View rootView;
    int type;
    User user;
    String backName;
    private GridTypeListAdapter gridListAdapter;
    private ItemsListAdapter listAdapter;
    ArrayList<Item> itemList = new ArrayList<>();
    HashTag hashtag;
    View originalActionBar;
    String userName;
    int screenHeight, screenWidth;

    /**
     * Only user is set here. The runnable checks user first, so this overload leads to
     * getUserPostedItems.
     */
    public static SearchItemsWithHashAndUsersFragment getInstance(User user) {
        SearchItemsWithHashAndUsersFragment instance = new SearchItemsWithHashAndUsersFragment();
        instance.user = user;
        return instance;
    }

    /**
     * user stays null, so the runnable falls through to getHashtaggedItems for this tag.
     */
    public static SearchItemsWithHashAndUsersFragment getInstance(HashTag hashtag) {
        SearchItemsWithHashAndUsersFragment instance = new SearchItemsWithHashAndUsersFragment();
        instance.hashtag = hashtag;
        return instance;
    }

    /**
     * The Handler is bound to the thread that constructs the fragment, and the runnable's view
     * updates run on that thread.
     */
    Handler handler = new Handler();
    // Loads the items once a connection is available, retrying every 500 ms otherwise
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(Utility.isConnected(getActivity())) {
                // Clearing first means a refresh does not duplicate items, because each response
                // appends to itemList instead of replacing it.
                itemList.clear();
                listAdapter.notifyDataSetChanged();
                gridListAdapter.notifyDataSetChanged();
                if(user!= null){
                    getUserPostedItems();
                }else{
                    getHashtaggedItems();
                }

            }else{
                // Re-posting this same runnable keeps the wait going until a connection appears or
                // onDestroyView removes it.
                handler.postDelayed(this, 500);
            }

        }
    };

    @Override
    public void onDestroyView() {
        // Pending retries are removed before the view is torn down, so the runnable cannot touch
        // the list or its adapters afterwards.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.setFragmentDefaultBackground(this);
        initUI();
        // The runnable is posted after initUI because it notifies listAdapter and gridListAdapter,
        // and setViewState is what creates them.
        handler.post(runnable);
        // Makes ListFragment show the list instead of its built-in progress indicator. Loading
        // progress comes from the dialog instead.
        setListShown(true);
    }

    private void getHashtaggedItems() {
        // The modal dialog stays up until onFinish, which the client calls after both success and
        // failure.
        final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "please wait...");

        AsyncHttpClient client = new AsyncHttpClient();
        // The tag is passed through Uri.encode, so spaces and '#' stay inside one query value:
        // "summer fun" becomes "summer%20fun". The logged-in user's id fills both user_id and
        // curr_user_id.
        String url = "https://www.photo-service.example/web_services1/service.php?op=search_by_hash&user_id="+LoginJsonParser.getUser().getUserId()+"&curr_user_id="+LoginJsonParser.getUser().getUserId()+"&hashtag="+Uri.encode(hashtag.getHashtag());
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                // optInt returns 0 when "success" is missing, so a missing or zero flag leaves the
                // list unchanged. Otherwise Gson turns the "dictionary" array into Items and
                // appends them.
                if (jsonObject.optInt("success") != 0) {
                    itemList.addAll(new Gson().fromJson(jsonObject.optJSONArray("dictionary").toString(), new TypeToken<ArrayList<Item>>() {
                    }.getType()));
                    // Both adapters are backed by itemList, so both are notified whichever one is
                    // on screen.
                    listAdapter.notifyDataSetChanged();
                    gridListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Dismissing in onFinish closes the dialog even when the request fails.
                progress.dismiss();
            }
        });
    }

  private void getUserPostedItems() {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "please wait...");

        AsyncHttpClient client = new AsyncHttpClient();
        // The viewed user's id goes in user_id and the logged-in user's id in curr_user_id.
        // from_profile=0 is sent as written.
        String url = "https://www.photo-service.example/web_services1/service.php?op=get_items&user_id="+user.getUserId()+"&from_profile=0&curr_user_id="+LoginJsonParser.getUser().getUserId();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                // The same success check and append-then-notify rule as the hashtag request apply
                // here.
                if (jsonObject.optInt("success") != 0) {
                    itemList.addAll(new Gson().fromJson(jsonObject.optJSONArray("dictionary").toString(), new TypeToken<ArrayList<Item>>() {
                    }.getType()));
                    listAdapter.notifyDataSetChanged();
                    gridListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }
        });
    }

    private void sendMessage() {
        Intent intent = new Intent("UpdateBottomBar");
        intent.putExtra("tab", "profile");
        getActivity().sendBroadcast(intent);
    }

    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    @Override
    public void onDestroy() {
        // The custom view saved in setHeaderbar is put back, and it may be null if the activity
        // had none.
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    private void setHeaderbar() {
        // The current custom view is captured before it is replaced, so onDestroy can restore it.
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

        View view = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        View lnrBack = view.findViewById(R.id.lnrBack);
        TextView btnBack = view.findViewById(R.id.btnBack);
        lnrBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the fragment underneath this one.
                getFragmentManager().popBackStack();
            }
        });

        tvTitle.setText("Hashtag list");
        // A pixel size read from a dimension resource keeps the back text consistent with the
        // other headers across densities.
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSize_common_medium));
        ImageView ivRight = view.findViewById(R.id.ivRight);
        ivRight.setImageResource(R.drawable.white_referesh32);

        // Refresh button reloads the list
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh goes through the same runnable, so it too waits for connectivity and
                // empties the list before fetching again.
                handler.post(runnable);
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(view);
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void setListHeader() {
        Button button = new Button(getActivity());
        // The header height is 90 raw pixels, because AbsListView.LayoutParams sizes are in px,
        // not dp.
        button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 90));
        // Resource id 0 removes the button's default background.
        button.setBackgroundResource(0);
        button.setText("View Options");
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSize_common_medium_x));
        // The header is added before setViewState calls setAdapter. Older Android versions reject
        // addHeaderView once an adapter is set.
        getListView().addHeaderView(button);
        // Toggles between list and grid presentation
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: the first tap finds the ItemsListAdapter set in setViewState and
                // switches to the grid; a second tap switches back to the list.
                if(isItemListAdapter()) {
                    getListView().setAdapter(gridListAdapter);
                }
                else {
                    getListView().setAdapter(listAdapter);
                }
            }
        });
    }

    private void setViewState() {
        setListHeader();
        // The arguments pause image loading only during a fling, not during a normal touch scroll.
        getListView().setOnScrollListener(new PauseOnScrollListener(TordenorApp.imageLoader, false, true));
        listAdapter = new ItemsListAdapter(((AppCompatActivity)getActivity()), itemList);

        gridListAdapter = new GridTypeListAdapter(getActivity(), itemList);

        // Because a header view exists, the ListView wraps this adapter in a
        // HeaderViewListAdapter.
        getListView().setAdapter(listAdapter);
    }

    // The list view wraps the adapter in a HeaderViewListAdapter, so the wrapped adapter is read via reflection
    private boolean isItemListAdapter() {
        Field field = null;
        try {
            // mAdapter is a private platform field holding whatever was passed to setAdapter. Any
            // caught exception ends in false, so the button then sets listAdapter.
            field = HeaderViewListAdapter.class.getDeclaredField("mAdapter");
            field.setAccessible(true);
            // getAdapter() returns the wrapper, so the check looks at the wrapped adapter rather
            // than at the HeaderViewListAdapter itself.
            if(field.get(getListView().getAdapter()) instanceof ItemsListAdapter) {
                return true;
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }


    private void findViewById() {



    }



    private void setActionListener() {

    }
}
