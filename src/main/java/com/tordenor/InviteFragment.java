/*
 * Shows a searchable list of users from which the current user picks one to invite to a battle.
 * onCreateView inflates the layout and runs initUI, which swaps in a custom action bar header,
 * binds the views, attaches the list adapter and search listeners, and registers a keyboard
 * listener that hides the bottom bar while typing. Submitting non-empty text calls getUsers, whose
 * asynchronous response fills searched_userList or userList, depending on is_from_search, and
 * hands that list to the adapter. Clearing the field points the adapter back at userList.
 * onDestroyView restores the saved action bar view and removes the keyboard listener.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.CommonItem;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.KeyboardUtil;
import com.tordenor.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFragment extends Fragment implements View.OnClickListener {

    private TextView tvCancel;
    View rootView;
    private EditText etSearch;
    View originalActionBar;
    /**
     * Static, so every instance shares it; set in onCreate, which runs before onCreateView, so
     * initUI and the listeners can use it.
     */
    static Activity activity;
    private ListView listView;
    UserListViewAdapter adapter;
    CommonItem item;
    /**
     * userList receives getUsers results when is_from_search is false and is what the adapter
     * shows when the search text is emptied; temp_userList is rebuilt from it by Search_user.
     */
    List<User> userList = new ArrayList<>(), temp_userList = new ArrayList<>();

    /**
     * searched_userList receives getUsers results when is_from_search is true; this class sets
     * is_from_search to true on submit and never resets it.
     */
    List<User> searched_userList = new ArrayList<>();
    boolean is_from_search = false;

    public static InviteFragment getInstance() {
        return new InviteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because setHeaderbar, detectKeyboardEvent and the adapter all need the
        // activity during onCreateView.
        activity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_tags, container, false);
        initUI();
        return rootView;
    }

    /**
     * findViewById must run before setViewState and setActionListener, which dereference etSearch,
     * listView and tvCancel; setHeaderbar reads etSearch only later, inside its back click.
     */
    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
        detectKeyboardEvent();
    }

    /**
     * Casts the host to TabActivity, so this fragment must live in a TabActivity or the cast
     * throws. The two callbacks are mirror images: one restores the bottom bar and its spacing,
     * the other removes both.
     */
    void detectKeyboardEvent() {
        KeyboardUtil.setKeyBoardAppearListener((TabActivity) activity,
                new KeyboardUtil.OnKeyBoardAppearListener() {

                    @Override
                    public void onKeyBoardDisappear() {
                        // Acts only when the bar is not already visible, so repeated disappear
                        // events do not reapply the layout; it shows the bar, sets the container's
                        // bottom margin from minus_margin_common_small and pads its bottom by
                        // TabActivity.bottombarHeight so the list is not covered by the bar.
                        if (activity.findViewById(R.id.bottombar).getVisibility() != View.VISIBLE) {
                            activity.findViewById(R.id.bottombar).setVisibility(View.VISIBLE);

                            RelativeLayout.LayoutParams updated_lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.fragmentContainer).getLayoutParams();
                            updated_lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.minus_margin_common_small);
                            activity.findViewById(R.id.fragmentContainer).setLayoutParams(updated_lp);
                            ((TabActivity) getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, TabActivity.bottombarHeight);
                        }
                    }

                    @Override
                    public void onKeyBoardAppear() {
                        // Acts only when the bar is not already gone; zeroes the container's
                        // margin and padding, then hides the bar, so the list uses all the space
                        // above the keyboard.
                        if (activity.findViewById(R.id.bottombar).getVisibility() != View.GONE) {
                            RelativeLayout.LayoutParams updated_lp = (RelativeLayout.LayoutParams) activity.findViewById(R.id.fragmentContainer).getLayoutParams();
                            updated_lp.bottomMargin = 0;
                            activity.findViewById(R.id.fragmentContainer).setLayoutParams(updated_lp);
                            ((TabActivity) getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, 0);

                            activity.findViewById(R.id.bottombar).setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void setHeaderbar() {
        // The current custom view is kept so onDestroyView can put it back; getSupportActionBar is
        // expected to be non-null here.
        originalActionBar = ((AppCompatActivity) activity).getSupportActionBar().getCustomView();
        View headerbar = activity.getLayoutInflater().inflate(R.layout.headerbar, null);

        TextView tvTitle = headerbar.findViewById(R.id.tvTitle);
        tvTitle.setText("SEARCH");

        View lnrBack = headerbar.findViewById(R.id.lnrBack);
        TextView btnBack = headerbar.findViewById(R.id.btnBack);
        // COMPLEX_UNIT_PX matches getDimensionPixelSize, which already returns pixels; passing
        // that value as sp would scale it a second time.
        btnBack.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (getResources().getDimensionPixelSize(R.dimen.textSize_common_medium)));

        lnrBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utility.hideKeyBoard(etSearch, getActivity());
                // The keyboard is hidden first so it does not stay open over the previous screen
                // after the pop.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        ((AppCompatActivity) activity).getSupportActionBar().setCustomView(headerbar);
        // After setCustomView the header's parent is the Toolbar; zero content insets let the
        // header span its full width.
        Toolbar parent = (Toolbar) headerbar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
    }

    private void getUsers() {
        // Shows a modal progress dialog that stays up until onFinish, then issues a search_user
        // GET with the current user's id as both user_id and curr_user_id and the Uri-encoded
        // search text; for example "ann lee" is sent as "ann%20lee".
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "please wait...");
        AsyncHttpClient client = new AsyncHttpClient();
        // Stays empty when the field is not bound yet, so the request then carries an empty search
        // value.
        String search = "";
        if (etSearch != null)
            search = etSearch.getText().toString();
        String url = "https://www.photo-battle.example/web_services1/service.php?op=search_user&from_profile=0&user_id=" + LoginJsonParser.getUser().getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&search=" + Uri.encode(search);
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resp) {
                super.onSuccess(statusCode, headers, resp);
                // Without a "dictionary" array nothing changes and the list keeps its previous
                // rows. Each branch clears and refills the same list object rather than replacing
                // it, so the adapter, which holds the reference, sees the new rows.
                JSONArray array = resp.optJSONArray("dictionary");
                if (array != null) {
                    if (is_from_search) {
                        searched_userList.clear();
                        searched_userList.addAll(new Gson().fromJson(
                                resp.optJSONArray("dictionary").toString(),
                                new TypeToken<ArrayList<User>>() {
                                }.getType()));
                        adapter.setList(searched_userList);
                    } else {
                        userList.clear();

                        userList.addAll(new Gson().fromJson(
                                resp.optJSONArray("dictionary").toString(),
                                new TypeToken<ArrayList<User>>() {
                                }.getType()));
                        adapter.setList(userList);
                    }
                }
            }

            // onFinish runs after either success or failure, so the dialog is dismissed in both
            // cases.
            @Override
            public void onFinish() {
                super.onFinish();
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Undoes setHeaderbar and detectKeyboardEvent; both run again whenever the view is recreated,
     * for example when returning from the back stack.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((AppCompatActivity) activity).getSupportActionBar().setCustomView(originalActionBar);
        KeyboardUtil.removeKeyBoardAppearListener((TabActivity) activity);
    }

    private void setViewState() {
        // The adapter starts out showing userList through its field initializer.
        adapter = new UserListViewAdapter(activity);
        listView.setAdapter(adapter);
        etSearch.setHint("Search Tordenor members to start a battle");
        tvCancel.setVisibility(View.GONE);

        // Empty text is ignored; returning true in both cases consumes the action, so the IME does
        // not handle it further.
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!TextUtils.isEmpty(etSearch.getText().toString())) {
                    is_from_search = true;
                    getUsers();
                    Utility.hideKeyBoard(activity);

                }
                return true;
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // Fires when the text becomes empty, whether typed away or cleared by the cancel
                // view, and switches the adapter back to userList.
                if (s.length() == 0) {
                    Log.e("", "onTextChanged : " + count);
                    adapter.setList(userList);
                }
            }
        });
    }

    /**
     * Builds a fresh list of users from userList whose username starts with str, ignoring case,
     * and shows it; for example "An" keeps "anna" and "Andrew" but not "Joanna". Results keep
     * userList's order, and an empty str keeps everyone.
     */
    public void Search_user(String str) {
        int size = userList.size();
        temp_userList = new ArrayList<User>();
        for (int i = 0; i < size; i++) {
            User user = userList.get(i);
            if (user.getUsername().toLowerCase()
                    .startsWith(str.toString().toLowerCase())) {
                temp_userList.add(user);
            }
        }
        adapter.setList(temp_userList);
    }

    private void findViewById() {
        etSearch = rootView.findViewById(R.id.etSearch);
        tvCancel = rootView.findViewById(R.id.tvCancel);
        listView = rootView.findViewById(R.id.listView);
    }

    private void setActionListener() {
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Setting the text to "" triggers onTextChanged with length 0, which switches the list
        // back to userList.
        if (v == tvCancel) {
            etSearch.setText("");
            Utility.hideKeyBoard(activity);
        }
    }

    /**
     * Shows whichever list was last passed to setList; it keeps the caller's list reference rather
     * than a copy, so later changes to that list appear after notifyDataSetChanged.
     */
    private class UserListViewAdapter extends BaseAdapter {
        LayoutInflater inflater;
        /**
         * Initialised when the adapter is constructed in setViewState, so it starts as the
         * fragment's userList.
         */
        List<User> mDisplayedValues = userList;

        public UserListViewAdapter(Context context) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setList(List<User> list) {
            mDisplayedValues = list;
            notifyDataSetChanged();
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

        /**
         * Inflates listrow_tagged only when no recycled view is offered and caches its child views
         * in a ViewHolder stored as the row's tag, so recycled rows skip the findViewById lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.listrow_tagged, null,
                        true);
                rowView.setBackgroundColor(Color.WHITE);
                holder = new ViewHolder();

                holder.ivUser_tagged = rowView.
                        findViewById(R.id.ivUser_tagged);
                holder.tvUserName = rowView
                        .findViewById(R.id.tvUserName);
                holder.tvComment = rowView
                        .findViewById(R.id.tvComment);
                holder.loading = rowView
                        .findViewById(R.id.loading);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            final User user = mDisplayedValues.get(position);

            holder.tvUserName.setText(user.getUsername());
            // Every row shows an empty comment; setting it each time clears any text left on a
            // recycled view.
            holder.tvComment.setText("");

            // Picks the profile picture when it is non-empty, otherwise the Facebook picture when
            // that is non-empty, otherwise the no_avatar placeholder. If a getter returns null,
            // equals throws and the catch shows the placeholder instead.
            try {
                if (!user.getProfilePic().equals("")) {
                    final ViewHolder finalHolder = holder;
                    TordenorApp.imageLoader.displayImage(
                            user.getProfilePic(),
                            holder.ivUser_tagged,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri,
                                                             View view) {
                                    // The spinner is shown while loading and hidden on every
                                    // outcome; failure and cancellation also fall back to
                                    // no_avatar.
                                    finalHolder.loading.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {
                                    finalHolder.loading.setVisibility(View.GONE);
                                    finalHolder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                    finalHolder.loading.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                                               View view) {
                                    finalHolder.loading.setVisibility(View.GONE);
                                    finalHolder.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
                                }
                            });

                } else if (!user.getFbProfilePic().equals("")) {
                    final ViewHolder finalHolder1 = holder;

                    TordenorApp.imageLoader.displayImage(
                            user.getFbProfilePic(),
                            holder.ivUser_tagged,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri,
                                                             View view) {
                                    finalHolder1.loading.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {
                                    finalHolder1.loading.setVisibility(View.GONE);
                                    finalHolder1.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                    finalHolder1.loading.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                                               View view) {
                                    finalHolder1.loading.setVisibility(View.GONE);
                                    finalHolder1.ivUser_tagged.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
                                }
                            });
                } else {
                    holder.ivUser_tagged
                            .setImageResource(R.drawable.no_avatar);
                }
            } catch (Exception e) {
                holder.ivUser_tagged
                        .setImageResource(R.drawable.no_avatar);
            }

            // Rebound for each getView call so the click uses the user now in this row, not the
            // one the recycled view last showed.
            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utility.hideKeyBoard(etSearch, getActivity());
                    // Both flags must equal "1", meaning the users follow each other; then
                    // BattlePostFragment replaces the container and is added to the back stack, so
                    // going back returns to this list.
                    if (user
                            .getFollowedByCurrUser().equals("1") &&
                            user.getFollowingCurrUser().equals("1")) {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.fragmentContainer,
                                        BattlePostFragment.getInstance(user), "BattlePostFragment")
                                .addToBackStack("BattlePostFragment").commit();
                    } else {
                        AlertUtil.showInfoDialog(activity, "Only users who are following each other can invite to start a battle");
                    }
                }
            });
            return rowView;
        }

        class ViewHolder {
            ImageView ivUser_tagged;
            ProgressBar loading;
            TextView tvUserName, tvComment;
        }
    }
}
