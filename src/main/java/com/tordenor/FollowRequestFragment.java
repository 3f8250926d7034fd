/*
 * Shows the logged-in user's pending follow requests and lets each be accepted or rejected.
 * onViewCreated schedules a Runnable that checks connectivity every 500 ms and then calls getUsers
 * once, which refills userList from the service's "dictionary" array. The adapter holds the same
 * userList instance, so changing the list in place and calling notifyDataSetChanged updates the
 * rows. A successful accept or reject removes that user and notifies the optional listener passed
 * to getInstance.
 */
package com.tordenor;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.Friend;
import com.tordenor.pojo.User;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class FollowRequestFragment extends Fragment implements View.OnClickListener {

    View rootView;
    ListView follow_req_lv;
    FollowRequestListViewAdapter adapter;
    /**
     * Null when created through getInstanceRequest; asyncFollowAccept checks for null before
     * calling it.
     */
    ProfileFragment.OnUserDetailChangedListener onUserDetailChangedListener;
    /**
     * The adapter holds this same instance, so it must be changed in place and never reassigned.
     */
    List<User> userList = new ArrayList<>();
    View originalActionBar;
    /**
     * Kept so onDestroyView can remove the pending callback.
     */
    Runnable retry;

    public static FollowRequestFragment getInstance(ProfileFragment.OnUserDetailChangedListener listener) {
        FollowRequestFragment frag = new FollowRequestFragment();
        frag.onUserDetailChangedListener = listener;
        return frag;
    }
    public static FollowRequestFragment getInstanceRequest() {
        return new FollowRequestFragment();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.setFragmentDefaultBackground(this);
        view.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_left));
        // While offline, the Runnable reposts itself with the same 500 ms delay; with a connection
        // it calls getUsers and stops rescheduling.
        view.postDelayed(retry = new Runnable() {
            @Override
            public void run() {
                if (Utility.isConnected(getActivity())) {
                    getUsers();
                } else {
                    // retry until a connection is available
                    view.postDelayed(this, 500);
                }
            }
        }, 500);
    }

    private void getUsers() {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
        String url = "https://www.service-host.example/web_services1/service.php?"
                + "op=get_follow_requests" + "&"
                + "user_id=" + LoginJsonParser.getUser().getUserId() +
                "&curr_user_id=" + LoginJsonParser.getUser().getUserId()
                ;
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                // Cleared before the refill, so a reload replaces the rows instead of appending; a
                // response without "dictionary" leaves the list empty.
                userList.clear();
                if (jsonObject.optJSONArray("dictionary") != null) {
                    // The TypeToken supplies the generic ArrayList<User> type at runtime, so Gson
                    // builds User objects for each array element.
                    userList.addAll((new Gson().<ArrayList<User>>fromJson(jsonObject.optJSONArray("dictionary").toString(), new TypeToken<ArrayList<User>>() {
                    }.getType())));
                }
                // adapter already exists, because setViewState runs in onCreateView before
                // onViewCreated schedules this request.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Dismissed in onFinish, which runs after success or failure.
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_follow_req, container, false);
        // initUI order matters: setViewState uses follow_req_lv, which findViewById sets.
        initUI();
        return rootView;
    }

    private void initUI() {
        setHeaderbar();


        findViewById();
        setViewState();
        setActionListener();
    }

    private void setHeaderbar() {
        //Overwrite the action bar
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        View customActionBar = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        TextView tvTitle = customActionBar.findViewById(R.id.tvTitle);
        tvTitle.setText("Follow Requests");
        View btnBack = customActionBar.findViewById(R.id.lnrBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popBackStackImmediate removes this fragment synchronously.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(customActionBar);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is the view the retry was posted on, so removing the callback here stops the
        // connectivity polling once the view is destroyed.
        rootView.removeCallbacks(retry);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Reset the action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);

    }

    private void setViewState() {
        adapter = new FollowRequestListViewAdapter(getActivity());
        follow_req_lv.setAdapter(adapter);
    }

    private void findViewById() {
        follow_req_lv = rootView.findViewById(R.id.follow_req_lv);
    }

    private void setActionListener() {

    }

    @Override
    public void onClick(View v) {
    }


    /**
     * Reads userList through mDisplayedValues; getItem returns null and getItemId returns 0 for
     * every position, so rows take their data straight from the list.
     */
    private class FollowRequestListViewAdapter extends BaseAdapter {
        List<User> mDisplayedValues;

        LayoutInflater inflater;
        List<Friend> selectedFriendList = new ArrayList<>();

        public FollowRequestListViewAdapter(Context context) {
            mDisplayedValues = userList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mDisplayedValues.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View child, ViewGroup parent) {

            final View v;
            ViewHolder holder;
            // A row is inflated, with its children cached in a ViewHolder tag, only when no
            // recycled view is passed in.
            if (child == null) {
                v = inflater.inflate(R.layout.listrow_follow_request, null, true);
                holder = new ViewHolder();
                holder.ivUser = v.findViewById(R.id.ivUser);
                holder.tvUserName = v.findViewById(R.id.tvUserName);
                holder.tvAccept = v.findViewById(R.id.tvAccept);
                holder.tvReject = v.findViewById(R.id.tvReject);
                v.setTag(holder);
            } else {
                v = child;
                holder = (ViewHolder) v.getTag();
            }
            final User user = mDisplayedValues.get(position);
            // Picture order: profile picture if non-empty, else Facebook picture if non-empty,
            // else the placeholder. Any exception, such as equals called on a null picture field,
            // also falls back to the placeholder.
            try {
                if (!user.getProfilePic().equals("")) {
                    TordenorApp.imageLoader.displayImage(user.getProfilePic(),
                            holder.ivUser);
                } else if (!user.getFbProfilePic().equals("")) {
                    TordenorApp.imageLoader.displayImage(user.getFbProfilePic(),
                            holder.ivUser);
                } else {
                    holder.ivUser.setImageResource(R.drawable.no_avatar);
                }
            } catch (Exception e) {
                holder.ivUser.setImageResource(R.drawable.no_avatar);
            }
            holder.tvUserName.setText(user.getUsername());

            // Listeners are reset on every bind, so a recycled row acts on the user it currently
            // shows.
            holder.tvAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    asyncFollowAccept(user, true);
                }
            });
            holder.tvReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    asyncFollowAccept(user, false);
                }
            });
            // return layout
            return v;
        }
    }

    /**
     * Accept and reject send the same request and differ only in is_accept, "1" or "0"; is_private
     * is always 1.
     */
    void asyncFollowAccept(final User user, boolean isAccept) {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
        String url = "https://www.service-host.example/web_services1/service.php?op=follow_user&user_id="
                + LoginJsonParser.getUser().getUserId() +
                "&follow_user_id=" + user.getUserId() + "&is_private=1&is_accept=" + (isAccept ? "1" : "0") +
                "&curr_user_id=" + LoginJsonParser.getUser().getUserId();
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                if (jsonObject.optInt("success") == 1) {
                    // Removes the row's user from the shared list; notifyDataSetChanged then drops
                    // the row. Nothing changes when the service does not return success 1.
                    userList.remove(user);
                    adapter.notifyDataSetChanged();
                    if (onUserDetailChangedListener != null) {
                        onUserDetailChangedListener.onUserDetailChanged();
                    }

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
     * Holds a row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView ivUser;
        TextView tvUserName, tvAccept, tvReject;
    }
}
