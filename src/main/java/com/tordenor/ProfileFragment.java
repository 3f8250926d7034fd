/*
 * Shows a user's profile: a header row (avatar, cover, bio, counts, medals, follow and block
 * controls) added to a ListView, above that user's items in list or grid form, or the items they
 * are tagged in. onCreate starts the first item load, onViewCreated builds the header and
 * adapters, and onResume reloads the user through SearchUser and RefreshUser and then reloads
 * items. Every GetItems result comes back through onGetItemsListener, which reads the static
 * ItemJsonParser fields and swaps adapters. ListViewScrollListener asks for further pages when a
 * fling reaches the end, and retryGetItems replays the last request from the items* fields.
 * Callbacks check the static Share.current_tab so that results arriving after the tab is left do
 * not touch the UI.
 */
package com.tordenor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.Medal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tordenor.adapter.GridTypeItemListAdapter;
import com.tordenor.adapter.ItemsListAdapter;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.GetItems;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.async.RefreshUser;
import com.tordenor.jsonparser.FollowUnFollowJsonParser;
import com.tordenor.jsonparser.ItemJsonParser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.Tag;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener {
    /**
     * Static so the selected view mode survives across instances. 1 marks list, 2 grid and 3
     * tagged, and onResume redraws the underline and icons from it. Any other value leaves the
     * layout's defaults in place.
     */
    public static int groupclicked;
    /**
     * The signed-in user's own profile. The no-argument getInstance uses it together with
     * LoginJsonParser.getUser(), and it enables settings, notifications, the invite button and the
     * tagged tab.
     */
    public static final int TYPE_USER_PROFILE = 1;
    /**
     * Another user's profile. The notification row and settings are hidden, the header's right
     * icon becomes a tinted ellipsis that opens the block menu, and the follow button is shown.
     */
    public static final int TYPE_OTHER_USER_PROFILE = 3;
    /**
     * Read by onGetItemsListener. True makes the next result replace itemList; false makes it
     * append. Only the scroll listener sets it false, so only paged loads append.
     */
    public static boolean clearList = true;
    public TextView tvGoldMedal1, tvSilverMedal1, tvBronzeMedal1;
    public RelativeLayout silver, bronze, gold;
    public User user;
    /**
     * Static header view that is also published through Share.tv_notification_profile, so code
     * outside this fragment can update the badge.
     */
    static TextView tvNotifications;

    private Activity activity;
    private View rootView;
    private View originalActionBar;

    private RelativeLayout lnrNotifications;
    private View lnrFollowing, lnrFollowers, ntfline;

    private RelativeLayout profile, btnTagged;

    private ImageView ivPic, mainbg, line_menu, line_group, line_tag;

    private LinearLayout btnlayts;

    private Button btnSettings, groupbtn, tagbtn, menubtn, btnSettings1;

    private ImageView bigview;

    private TextView tvTitle, tvBio, tvPost, tvPrivate, tvFollowRequestCnt, tvNotificationCount;

    private RelativeLayout btnViewOption, btnViewOption1, bigimg;

    private RelativeLayout bglinear;

    private ProgressBar progressBar, loading;

    private GridTypeItemListAdapter gridListAdapter;

    private ItemsListAdapter listAdapter;

    private ListView profile_lv;

    /**
     * Filled only by getBattlezoneList. It is cleared on every successful response before
     * refilling.
     */
    private List<BattleZone> battleZoneList = new ArrayList<>();

    /**
     * Backing list for both listAdapter and gridListAdapter when tagged mode is off. Both adapters
     * are built on this same list in setViewState.
     */
    private ArrayList<Item> itemList = new ArrayList<>();

    /**
     * Attempt counter for the current item request. It is reset to 1 after any successful callback
     * and after the third failed try.
     */
    private int getItemsAttempt = 1;
    /**
     * Together with the next three fields, holds the arguments of the last GetItems request so
     * retryGetItems can send it again. A refresh stores "", "", the user id and "1"; a scroll page
     * stores "onScroll", the page number, the user id and "1".
     */
    private String itemsCaller = "";
    private String itemsPage = "";
    private String itemsUserId = "";
    private String itemsFromProfile = "1";
    /**
     * Progress-dialog flag that retries pass to GetItems. It stays false in this code, so retries
     * run without a dialog.
     */
    private boolean show_pd = false;

    private LinearLayout medalinfo;

    private GridTypeItemListAdapter tagged_gridListAdapter;

    /**
     * Shared completion handler for every GetItems started here. On success it merges
     * ItemJsonParser.itemList into itemList and shows the correct list for the current mode. On
     * failure it hands off to retryGetItems.
     */
    public OnAsyncTaskCompleteListener<Boolean> onGetItemsListener = new OnAsyncTaskCompleteListener<Boolean>() {

        @Override
        public void onAsyncTaskComplete(Boolean isOk) {
            if (isOk) {
                // onResume sets the tab to 4 and onPause sets it to 0. Results that arrive while
                // another tab is shown are dropped, but the attempt counter is still reset below.
                if (Share.current_tab == 4) {
                    // The parser reports an empty page with this exact message. In that case
                    // itemList is left untouched and paging is switched off, so further flings
                    // stop requesting pages.
                    if (!ItemJsonParser.msg.equals("0 records found.")) {
                        // A refresh or first page replaces the list. A scroll page (clearList
                        // false) is appended after the existing items.
                        if (clearList) {
                            itemList.clear();
                        }
                        itemList.addAll(ItemJsonParser.itemList);

                        // In tagged mode itemList is still updated, but the tagged list stays on
                        // screen. setAdapter runs only when the wrapped adapter is of the other
                        // kind, because isItemListAdapter tells list from grid.
                        if (isTaggedBtnActive) {
                            if (isListview) {
                                listAdapter.setList(taggedItemList);
                                if (!isItemListAdapter())
                                    profile_lv.setAdapter(listAdapter);
                            } else {
                                tagged_gridListAdapter.setList(taggedItemList);
                                if (isItemListAdapter())
                                    profile_lv.setAdapter(tagged_gridListAdapter);
                            }
                        } else {
                            if (isListview) {
                                listAdapter.setList(itemList);
                                if (!isItemListAdapter())
                                    profile_lv.setAdapter(listAdapter);
                            } else {
                                gridListAdapter.setList(itemList);
                                if (isItemListAdapter())
                                    profile_lv.setAdapter(gridListAdapter);
                            }
                        }
                        // Set by the header refresh button. The scroll listener is blocked before
                        // the smooth scroll to the top, so passing the list end during that scroll
                        // cannot trigger a page load.
                        if (Share.Scroll_up) {
                            listViewScrollListener.isPageLoading = true;
                            profile_lv.smoothScrollToPosition(0);
                            Share.Scroll_up = false;
                        }
                        // Paging is re-enabled 2000 ms later. This delay also lets the scroll
                        // listener's own page requests settle before another fling can start the
                        // next one.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                listViewScrollListener.isPageLoading = false;
                            }
                        }, 2000);

                    } else {
                        // This is the only place paging is switched off. The header refresh button
                        // switches it back on.
                        listViewScrollListener.hasMoreItemData = false;
                    }
                }
                // Resetting here gives the next failing request its full three tries.
                getItemsAttempt = 1;
            } else {
                // isOk false means the request failed. The stored arguments in the items* fields
                // are replayed.
                retryGetItems();
            }
        }

    };
    /**
     * Created when the fragment is constructed and used only to delay re-enabling paging.
     */
    Handler handler = new Handler();
    private ArrayList<Item> taggedItemList = new ArrayList<>();
    private Pattern hyperLinksPattern = Pattern.compile("(@)?(href=')?"
            + "(HREF=')?" + "(HREF=\")?" + "(href=\")?(http://)?[a-zA-Z_0-9\\-]+(\\.\\w[a-zA-Z_0-9\\-]+)+" + "(/[#&\\n\\-=?\\+\\%/\\.\\w]+)?");
    /**
     * Non-empty only when the fragment is created by name. onResume then looks the user up through
     * SearchUser with this name instead of by id.
     */
    private String userName = "";
    private int type = TYPE_USER_PROFILE;
    private String backName = "Back";
    /**
     * True while the tagged tab is selected. Adapters then show taggedItemList, and the scroll
     * listener stops paging.
     */
    private boolean isTaggedBtnActive = false;
    private boolean isbtnViewOption1 = false;
    /**
     * Chooses between listAdapter (true) and the grid adapters (false).
     */
    private boolean isListview = true;

    /**
     * Handed to the settings and follow-request screens. When they report a change, the user is
     * fetched again by id through SearchUser with an empty search string.
     */
    private OnUserDetailChangedListener onUserDetailChangedListener = new OnUserDetailChangedListener() {
        @Override
        public void onUserDetailChanged() {
            new SearchUser(false).execute("");
        }
    };
    private ListViewScrollListener listViewScrollListener = new ListViewScrollListener();
    /**
     * True when the viewed user is private and this is not the own profile. While it holds, items
     * load only if the viewer already follows the user. SearchUser.onPostExecute recomputes it
     * from fresh data.
     */
    private boolean isPrivate = false;
    /**
     * Scroll position saved in onPause and restored in onViewCreated. Because the instance is
     * retained, these values survive activity recreation.
     */
    int index = 0;
    int lastvisible = 0;
    int top = 0;
    int bottomHeight = 0;

    /**
     * For a profile reached from another screen. isPrivate becomes true only when the user's flag
     * is the string "1" and type is not the own profile. For example, "1" with type 3 gives true,
     * while "1" with type 1 gives false.
     */
    public static ProfileFragment getInstance(User user, int type,
                                              String backName) {
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.type = type;
        profileFragment.user = user;
        profileFragment.backName = backName;
        profileFragment.userName = "";
        if (user.getIsPrivate() != null
                && user.getIsPrivate().equals(String.valueOf(1))
                && type != TYPE_USER_PROFILE) {
            profileFragment.isPrivate = true;
        } else {
            profileFragment.isPrivate = false;
        }
        return profileFragment;
    }

    /**
     * Own profile of the signed-in user. isPrivate keeps its default of false, so items always
     * load for it.
     */
    public static ProfileFragment getInstance() {
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.type = TYPE_USER_PROFILE;
        profileFragment.user = LoginJsonParser.getUser();
        profileFragment.userName = "";
        return profileFragment;
    }

    /**
     * Profile looked up by name. user stays null until SearchUser fills it, so onCreate starts no
     * item load and leaves loading to onResume.
     */
    public static ProfileFragment getInstance(String userName, int type) {
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.userName = userName;
        profileFragment.type = type;
        return profileFragment;
    }

    /**
     * Retaining the instance means this runs once per fragment. onCreateView and onViewCreated run
     * again after activity recreation, while the lists and fields kept here remain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("", "ProfileFragment : onCreate : ");

        this.setRetainInstance(true);

        // Publishes this instance through Constantdata so other code can reach it.
        Constantdata.profragment = ProfileFragment.this;
        activity = getActivity();
        clearList = true;

        /* Populate Data */

        if (!isPrivate) {
            Log.e("onCreate", "!isPrivate : " + user);
            if (user != null) {
                // GetItems arguments are caller, page, user id and the from-profile flag. "", ""
                // asks for the first page, and true shows a progress dialog. The arguments are
                // copied into the items* fields for retries.
                new GetItems(activity, onGetItemsListener, true).execute("", "",
                        user.getUserId(), "1");
                Share.profile_reload = false;
                itemsCaller = "";
                itemsPage = "";
                itemsUserId = user.getUserId();
                itemsFromProfile = "1";
            } else {
                // With no user yet, loading waits for onResume.
                Share.profile_reload = true;
            }
        } else {
            // A private profile loads items only when the follow flag is the string "1". Otherwise
            // the list stays empty and the header shows the private notice.
            if (user != null && user.getFollowedByCurrUser() != null
                    && user.getFollowedByCurrUser().equals(String.valueOf(1))) {
                Log.e("onCreate", "!isPrivate : followedByCurrent : " + user);
                new GetItems(activity, onGetItemsListener, true).execute("", "",
                        user.getUserId(), "1");

                Share.profile_reload = false;
                itemsCaller = "";
                itemsPage = "";
                itemsUserId = user.getUserId();
                itemsFromProfile = "1";
            }
        }

    }

    /**
     * Runs every time the tab is shown. It redraws the mode tabs and badges, refreshes the user,
     * reloads items and marks the profile tab active.
     */
    @Override
    public void onResume() {
        super.onResume();
        // An empty search string makes SearchUser look up by id (the viewed user, or the signed-in
        // user if none) with from_profile=1. Its result reloads items and redraws the header.
        if (StringUtils.isEmpty(userName))
            new SearchUser(false).execute("");
        // Setting the flag here makes the reload branch below run on every resume.
        Share.profile_reload = true;
        // Restores which of the list, grid and tagged tabs is underlined and highlighted, from the
        // static groupclicked.
        if (ProfileFragment.groupclicked == 1) {
            line_menu.setVisibility(View.VISIBLE);
            line_group.setVisibility(View.GONE);
            line_tag.setVisibility(View.GONE);
            menubtn.setBackground(getResources().getDrawable(
                    R.drawable.menu_selected));
            groupbtn.setBackground(getResources()
                    .getDrawable(R.drawable.group));
            tagbtn.setBackground(getResources().getDrawable(R.drawable.tag));
        } else if (ProfileFragment.groupclicked == 2) {
            line_menu.setVisibility(View.GONE);
            line_group.setVisibility(View.VISIBLE);
            line_tag.setVisibility(View.GONE);
            groupbtn.setBackground(getResources().getDrawable(
                    R.drawable.group_selected));
            menubtn.setBackground(getResources().getDrawable(R.drawable.menu));
            tagbtn.setBackground(getResources().getDrawable(R.drawable.tag));

        } else if (ProfileFragment.groupclicked == 3) {
            line_menu.setVisibility(View.GONE);
            line_group.setVisibility(View.GONE);
            line_tag.setVisibility(View.VISIBLE);
            tagbtn.setBackground(getResources().getDrawable(
                    R.drawable.tag_selected));
            menubtn.setBackground(getResources().getDrawable(R.drawable.menu));
            groupbtn.setBackground(getResources().getDrawable(
                    R.drawable.group));
        }

        // Counts arrive as strings. A non-numeric value makes parseInt throw, and the catch leaves
        // the badge as it was. The badge is only ever shown here, never hidden.
        try {
            if (user.getNotificationCnt() != null && !StringUtils.isEmpty(user.getNotificationCnt())) {
                if (Integer.parseInt(user.getNotificationCnt()) > 0) {
                    ((ViewGroup) tvNotificationCount.getParent()).setVisibility(View.VISIBLE);
                    tvNotificationCount.setText(user.getNotificationCnt());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Follow-request badge, shown only for a positive count. Tapping it opens the request
            // list with the change listener, so approvals re-fetch this user.
            if (user.getFollowRequestCnt() != null && !StringUtils.isEmpty(user.getFollowRequestCnt())) {
                if (Integer.parseInt(user.getFollowRequestCnt()) > 0) {
                    ((ViewGroup) tvFollowRequestCnt.getParent()).setVisibility(View.VISIBLE);
                    tvFollowRequestCnt.setText(user.getFollowRequestCnt());
                    tvFollowRequestCnt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, FollowRequestFragment.getInstance(onUserDetailChangedListener), "FollowRequestFragment")
                                    .addToBackStack("FollowRequestFragment").commit();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.e("", "ProfileFragment : onResume : ");
        // Marks the profile tab active. Every async callback in this class checks this value
        // before touching views.
        Share.current_tab = 4;
        // For the own profile, the server copy of the signed-in user is refreshed. When it returns
        // while the tab is still active, the activity's counts, the title bar and the header are
        // redrawn. The activity is cast to TabActivity.
        if (type == TYPE_USER_PROFILE) {
            try {

                new RefreshUser(activity,
                        new OnAsyncTaskCompleteListener<Boolean>() {

                            @Override
                            public void onAsyncTaskComplete(Boolean isOk) {
                                if (Share.current_tab == 4) {
                                    ((TabActivity) activity)
                                            .setNofiticationCount();
                                    setHeaderbar();
                                    setProfileListHeaderViewState();
                                }
                            }

                        }).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Share.profile_reload) {
            clearList = true;
            // A name-based profile goes through SearchUser with the name (from_profile=0). Its
            // onPostExecute loads items once privacy is known.
            if (!StringUtils.isEmpty(userName)) {
                Log.e("", "onResume :SearchUser: userName : " + userName);
                new SearchUser(false).execute(userName);

            } else {
                if (!isPrivate) {
                    // The own profile always takes the latest signed-in user from LoginJsonParser
                    // before redrawing the header.
                    if (type == TYPE_USER_PROFILE) {
                        user = LoginJsonParser.getUser();
                        setProfileListHeaderViewState();
                    }
                    if (user != null) {
                        // Quiet reload without a dialog, replacing the list because clearList was
                        // just set.
                        new GetItems(activity, onGetItemsListener, false)
                                .execute("", "", user.getUserId(), "1");
                        itemsCaller = "";
                        itemsPage = "";
                        itemsUserId = user.getUserId();
                        itemsFromProfile = "1";
                    } else {
                        // Reached when the profile is not the own one but no user is set. It falls
                        // back to the signed-in user and rebuilds the title bar and header before
                        // loading with a dialog.
                        user = LoginJsonParser.getUser();
                        setHeaderbar();
                        setProfileListHeaderViewState();
                        new GetItems(activity, onGetItemsListener, true)
                                .execute("", "", user.getUserId(), "1");
                        itemsCaller = "";
                        itemsPage = "";
                        itemsUserId = user.getUserId();
                        itemsFromProfile = "1";
                    }
                } else {
                    // Private profile: items reload only for a follower. Otherwise nothing loads
                    // and only the log lines run.
                    if (user != null && user.getFollowedByCurrUser() != null
                            && user.getFollowedByCurrUser().equals(String.valueOf(1))) {
                        new GetItems(activity, onGetItemsListener, true).execute("", "",
                                user.getUserId(), "1");
                        itemsCaller = "";
                        itemsPage = "";
                        itemsUserId = user.getUserId();
                        itemsFromProfile = "1";
                        Log.e("onResume", "user.getFollowedByCurrUser() : ");
                    } else {
                        Log.e("onResume", "! user.getFollowedByCurrUser() : " + user.getFollowedByCurrUser());
                        Log.e("onResume", "! user : " + user);
                    }
                }
            }
        } else {
            // Reuses the already loaded lists without a network request, picking the list for the
            // current mode and view style.
            if (isTaggedBtnActive) {
                if (isListview) {
                    listAdapter.setList(taggedItemList);
                } else {
                    tagged_gridListAdapter.setList(taggedItemList);
                }
            } else {
                if (isListview) {
                    listAdapter.setList(itemList);
                } else {
                    gridListAdapter.setList(itemList);
                }
            }
        }
        // Tells this and other screens that the profile may need reloading next time. home_reload
        // is cleared so the home tab does not reload because of this visit.
        Share.profile_reload = true;
        Share.home_reload = false;
    }

    /**
     * Leaving the tab sets current_tab to 0, which makes pending callbacks drop their results. The
     * first visible position and its pixel offset are saved for onViewCreated.
     */
    @Override
    public void onPause() {
        Log.e("", "ProfileFragment : onPause : ");
        Share.current_tab = 0;
        Log.d("", "inside onPause");
        index = profile_lv.getFirstVisiblePosition();

        lastvisible = profile_lv.getLastVisiblePosition();

        View v = profile_lv.getChildAt(0);

        // Offset of the first visible row inside the list's top padding. For example, a child top
        // of 40 with a padding of 16 gives 24.
        top = (v == null) ? 0 : v.getTop() - profile_lv.getPaddingTop();

        // When the last row is visible, the first child's bottom padding is also subtracted. With
        // the numbers above and a bottom padding of 8, top becomes 16.
        if (lastvisible == profile_lv.getCount() - 1) {
            top = (v == null) ? 0 : v.getTop() - profile_lv.getPaddingTop() - v.getPaddingBottom();
        } else {
            top = (v == null) ? 0 : v.getTop() - profile_lv.getPaddingTop();
        }
        Log.e("", "top : " + top);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e("", "ProfileFragment : onCreateView : ");

        // rootView is kept because findViewById and findViewForProfileListHeader look up views in
        // it later.
        rootView = inflater.inflate(R.layout.fragment_profile_view, container,
                false);
        return rootView;
    }

    /**
     * Order matters. initUI builds the header and adapters, the header is filled, and then the
     * saved scroll position is restored. Before any onPause has run, index and top are both 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("", "ProfileFragment : onViewCreated : ");

        UiUtils.setFragmentDefaultBackground(ProfileFragment.this);

        initUI();

        setProfileListHeaderViewState();
        if (profile_lv != null)
            profile_lv.setSelectionFromTop(index, top);

    }

    /**
     * Loads posts the viewed user is tagged in, sending the viewed and signed-in user ids. On
     * success taggedItemList is replaced with the "dictionary" array parsed by Gson. Otherwise an
     * info dialog says none were found.
     */
    private void getTaggedItems() {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                "please wait...");
        Utility.asyncGetData("https://www.photoshare.example/web_services1/service.php"
                + "?op=get_tagged_items&user_id=" + user.getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // A missing "success" key reads as 0 and is treated as failure.
                        boolean success = response.optInt("success") == 1;
                        if (success) {
                            taggedItemList.clear();
                            taggedItemList.addAll(new Gson().fromJson(
                                    response.optJSONArray("dictionary")
                                            .toString(),
                                    new TypeToken<ArrayList<Item>>() {
                                    }.getType()));

                        } else {
                            AlertUtil.showInfoDialog(activity, "Alert",
                                    "No Tagged post found");
                        }

                        // The list view is refreshed only when the list-style adapter is showing.
                        // The grid adapter shares taggedItemList, but it is not notified here.
                        if (isItemListAdapter()) {
                            listAdapter.setList(taggedItemList);
                            profile_lv.setAdapter(listAdapter);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish runs after both success and failure, so the progress dialog
                        // closes either way.
                        progressDialog.dismiss();
                    }
                });
    }


    /**
     * Broadcasts "UpdateBottomBar" with tab=profile for any receiver that highlights the bottom
     * bar.
     */
    private void sendMessage() {
        Intent intent = new Intent("UpdateBottomBar");
        intent.putExtra("tab", "profile");
        activity.sendBroadcast(intent);
    }

    /**
     * findViewById must run before setViewState, because setViewState fills the header, which
     * writes to the medal and big-image views found there.
     */
    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
    }

    /**
     * Makes the activity's bottom bar visible again.
     */
    private void setBottombar() {
        activity.findViewById(R.id.bottombar).setVisibility(View.VISIBLE);

    }

    @Override
    public void onDestroyView() {
        Log.e("", "ProfileFragment : onDestroyView : ");
        super.onDestroyView();
    }

    /**
     * Puts back the action bar view that setHeaderbar saved before replacing it.
     */
    @Override
    public void onDestroy() {
        Log.e("", "ProfileFragment : onDestroy : ");
        super.onDestroy();
        ((AppCompatActivity) activity).getSupportActionBar().setCustomView(originalActionBar);
    }

    /**
     * Replaces the action bar's custom view with a new header bar: the title, a left button, and a
     * right refresh or menu button. The Toolbar parent exists only after setCustomView, so its
     * insets are cleared afterwards. Any exception, such as the activity not being an
     * AppCompatActivity, is caught and printed, leaving the header partly set.
     */
    private void setHeaderbar() {
        try {
            originalActionBar = ((AppCompatActivity) activity).getSupportActionBar().getCustomView();
            // Inflating the Layout headerbar
            View view = activity.getLayoutInflater().inflate(R.layout.headerbar,
                    null);

            tvTitle = view.findViewById(R.id.tvTitle);
            tvTitle.setTypeface(null, Typeface.BOLD);
            // Title rule: when both the Fb id and the full name are present, the full name is
            // shown. Otherwise the username is used, falling back to the full name when the
            // username is empty.
            if (user != null) {
                if (!TextUtils.isEmpty(user.getFbId()) && !TextUtils.isEmpty(user.getFullName())) {
                    tvTitle.setText(user.getFullName());
                } else {
                    if (!TextUtils.isEmpty(user.getUsername())) {
                        tvTitle.setText(user.getUsername());
                    } else {
                        tvTitle.setText(user.getFullName());
                    }
                }
            }

            View lnrBack = view.findViewById(R.id.lnrBack);
            TextView btnBack = view.findViewById(R.id.btnBack);
            // On the own profile the back slot becomes an add icon that opens the invite screen.
            // On other profiles it pops the back stack.
            if (type == TYPE_USER_PROFILE) {
                btnBack.setText("");
                btnBack.setVisibility(View.GONE);

                ImageView ivBack = view.findViewById(R.id.ivBack);
                ivBack.setImageResource(R.drawable.ic_header_add);

                // The add icon gets a left margin from a dimension resource, because it has no
                // back text beside it.
                int leftMargin = getResources().getDimensionPixelSize(
                        R.dimen.padding_common_medium_x);
                ((LinearLayout.LayoutParams) ivBack.getLayoutParams()).leftMargin = leftMargin;

                lnrBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.fragmentContainer, InviteFriendsFragment.getInstance(), "InviteFriendsFragment")
                                .addToBackStack("InviteFriendsFragment").commit();

                    }
                });
            } else {
                lnrBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }
                });
            }

            final ImageView ivRight = view.findViewById(R.id.ivRight);

            ivRight.setImageResource(R.drawable.white_referesh32);

            // The own profile shows a refresh icon. Another user's profile shows a white-tinted
            // ellipsis.
            if (type != TYPE_OTHER_USER_PROFILE) {
                ivRight.setImageResource(R.drawable.white_referesh32);
            } else {
                ivRight.setImageResource(R.drawable.ellipses);
                ivRight.setColorFilter(getResources().getColor(R.color.white));
            }
            ivRight.setEnabled(true);
            ivRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        // For a private user the viewer does not follow, and who is not the
                        // viewer, the right icon only opens the block menu.
                        if (isPrivate && (user.getFollowedByCurrUser() == null
                                || !user.getFollowedByCurrUser().equals(String.valueOf(1)))
                                && !user.getUserId().equals(LoginJsonParser.getUser().getUserId())) {
                            showMoreDialog();
                        } else {
                            // A refresh resets paging. Page 1 comes back with the reload, so the
                            // next scroll page is 2, and the list is scrolled to the top and
                            // replaced.
                            listViewScrollListener.hasMoreItemData = true;
                            listViewScrollListener.itemOffset = 2;
                            listViewScrollListener.taggedItemOffset = 2;
                            Share.Scroll_up = true;
                            clearList = true;
                            if (type == TYPE_USER_PROFILE) {
                                try {
                                    // The own profile refreshes the signed-in user and redraws the
                                    // header, then reloads page 1 of items with a dialog and
                                    // stores the arguments for retry.
                                    new RefreshUser(activity,
                                            new OnAsyncTaskCompleteListener<Boolean>() {

                                                @Override
                                                public void onAsyncTaskComplete(Boolean isOk) {
                                                    if (Share.current_tab == 4) {
                                                        user = LoginJsonParser.getUser();
                                                        ((TabActivity) activity)
                                                                .setNofiticationCount();
                                                        setHeaderbar();
                                                        setProfileListHeaderViewState();
                                                    }
                                                }

                                            }).execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                new GetItems(activity, onGetItemsListener, true)
                                        .execute("", "", user.getUserId(), "1");
                                itemsCaller = "";
                                itemsPage = "";
                                itemsUserId = user.getUserId();
                                itemsFromProfile = "1";
                            } else {
                                // On another user's profile the right icon opens the block menu
                                // instead of refreshing.
                                showMoreDialog();
                            }
                        }
                    }
                }
            });

            ((AppCompatActivity) activity).getSupportActionBar().setCustomView(view);
            ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bottom menu shown as a translucent, dimmed dialog (dim amount 0.2) that slides in. Block
     * leads to a confirmation, and Cancel just closes it.
     */
    private void showMoreDialog() {
        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.slideToTopDialogAnimation;

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_block);
        Button btnEditOrApprove = dialog
                .findViewById(R.id.btnDeleteOrReport);
        Button btnBlockPost = dialog.findViewById(R.id.btnBlockPost);
        View view = dialog.findViewById(R.id.view);

        btnBlockPost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the confirmation opens, so only one dialog shows
                // at a time.
                showConfirmDialogWithBLock(user.getUserId());
            }
        });

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Confirmation dialog for blocking the given user id. Confirming sends a block request from
     * the signed-in user. On success an info dialog explains how to unblock, using the default OK
     * handler.
     */
    private void showConfirmDialogWithBLock(final String userid) {
        final Dialog dialog = new Dialog(activity,
                android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.bounceDialogAnimation;

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setContentView(R.layout.dialog_confirm);
        TextView tvMiddleText = dialog
                .findViewById(R.id.tvMiddleText);
        tvMiddleText.setText("Are you sure you want to block "
                + user.getUsername() + " ?");

        Button btnRight = dialog.findViewById(R.id.btnRight);
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final ProgressDialog pdialog = ProgressDialog.show(activity, "",
                        "please wait...");
                String url = "https://www.photoshare.example/web_services1/service.php"
                        + "?op=block_user&user_id="
                        + LoginJsonParser.getUser().getUserId()
                        + "&block_user_id="
                        + userid
                        + "&curr_user_id="
                        + LoginJsonParser.getUser().getUserId();

                Utility.asyncGetData(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Only a "success" of 1 shows the info dialog. Otherwise the progress
                        // dialog just closes.
                        boolean success = response.optInt("success") == 1;
                        if (success) {
                            createInfoDialog(
                                    activity,
                                    "",
                                    user.getUsername()
                                            + " has been blocked. You can unblock "
                                            + user.getUsername()
                                            + " from the blocked members tab in the settings page.",
                                    null);
                        }
                        pdialog.dismiss();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish also closes the progress dialog, so it closes on failure as
                        // well.
                        pdialog.dismiss();
                    }
                });
            }
        });

        Button btnLeft = dialog.findViewById(R.id.btnLeft);
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Generic info dialog. A null title keeps the layout's own title text. With a null listener,
     * OK dismisses the dialog and, if Constantdata.singleppostfrag.flag is set, pops the back
     * stack, clears the flag and calls back(). Exceptions in that path are caught and printed. A
     * given listener is wrapped by AlertUtil.DialogDismisser instead.
     */
    private void createInfoDialog(Context context, String title, String msg,
                                  View.OnClickListener onClickListener) {
        final Dialog dialog = new Dialog(context,
                android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.bounceDialogAnimation;

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_info);
        if (title != null) {
            TextView tvTitleText = dialog
                    .findViewById(R.id.tvTitleText);
            tvTitleText.setText(title);
        }
        TextView tvMessage = dialog.findViewById(R.id.tvMiddleText);
        tvMessage.setText(msg);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        if (onClickListener == null) {
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    try {
                        if (Constantdata.singleppostfrag.flag == true) {
                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                            Constantdata.singleppostfrag.flag = false;
                            Constantdata.singleppostfrag.back();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            btnOk.setOnClickListener(new AlertUtil.DialogDismisser(dialog,
                    onClickListener));
        }
        dialog.show();
    }

    /**
     * Header views must exist before the header is filled. The header is filled only when a user
     * is known; name-based profiles fill it later from SearchUser.
     */
    private void setViewState() {
        findViewForProfileListHeader();
        if (user != null) {
            setProfileListHeaderViewState();
        }
        // The tagged grid adapter shares taggedItemList, and both normal adapters share itemList.
        // Changing a list and calling setList updates every adapter that holds it.
        tagged_gridListAdapter = new GridTypeItemListAdapter(activity,
                taggedItemList);

        listAdapter = new ItemsListAdapter((AppCompatActivity) activity, itemList);
        gridListAdapter = new GridTypeItemListAdapter(activity, itemList);
        // In list mode with tagged active, listAdapter is rebuilt over the tagged list. In grid
        // mode the matching grid adapter is set.
        if (isListview) {
            if (isTaggedBtnActive) {
                listAdapter = new ItemsListAdapter((AppCompatActivity) activity,
                        taggedItemList);
            }
            profile_lv.setAdapter(listAdapter);
        } else {
            if (isTaggedBtnActive) {
                profile_lv.setAdapter(tagged_gridListAdapter);
            } else {
                profile_lv.setAdapter(gridListAdapter);
            }
        }

        // The scroll listener is wrapped by the image loader's PauseOnScrollListener, which pauses
        // image loading during flings only and forwards every scroll event to
        // listViewScrollListener.
        profile_lv.setOnScrollListener(new PauseOnScrollListener(
                TordenorApp.imageLoader, false, true, listViewScrollListener));

    }

    /**
     * Medal and full-size image views live in rootView, not in the header, so they are looked up
     * here.
     */
    private void findViewById() {

        tvGoldMedal1 = rootView.findViewById(R.id.tvGoldMedal1);
        tvSilverMedal1 = rootView.findViewById(R.id.tvSilverMedal1);
        tvBronzeMedal1 = rootView.findViewById(R.id.tvBronzeMedal1);
        gold = rootView.findViewById(R.id.gold);
        silver = rootView.findViewById(R.id.silver);
        bronze = rootView.findViewById(R.id.bronze);

        bigimg = rootView.findViewById(R.id.bigimg);

        bigview = rootView.findViewById(R.id.bigview);


    }

    // Checks via reflection whether the list view's wrapped adapter is the list-style adapter
    private boolean isItemListAdapter() {
        // addHeaderView makes the ListView's adapter a HeaderViewListAdapter wrapper, so its
        // private mAdapter field is read to see what is wrapped. If the adapter is not that
        // wrapper, get throws IllegalArgumentException. Any reflection failure returns false,
        // which callers treat as grid.
        boolean result = false;
        try {
            Field f = HeaderViewListAdapter.class.getDeclaredField("mAdapter");
            f.setAccessible(true);
            if (f.get(profile_lv.getAdapter()) instanceof ItemsListAdapter) {
                result = true;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {

            e.printStackTrace();
        }
        return result;
    }

    /**
     * Loads every battlezone for the signed-in user into battleZoneList. The list is cleared
     * first, so a response without "dictionary" leaves it empty.
     */
    void getBattlezoneList() {
        ProgressDialog progressDialog = ProgressDialog.show(activity, "",
                "please wait...");
        Utility.asyncGetData("https://www.photoshare.example/web_services1/service.php"
                + "?op=get_battlezones&user_id="
                + LoginJsonParser.getUser().getUserId() + " &curr_user_id="
                + LoginJsonParser.getUser().getUserId() + "&type=all",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        battleZoneList.clear();
                        if (response.optJSONArray("dictionary") != null) {
                            battleZoneList.addAll(new Gson().fromJson(response
                                    .optJSONArray("dictionary").toString(),
                                    new TypeToken<ArrayList<BattleZone>>() {
                                    }.getType()));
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
     * Fills the header from user. The avatar and full-size image prefer the profile picture, then
     * the Fb picture, then a placeholder. Bio, medals, counts, cover and tab handlers follow. Any
     * exception, such as a null field or an unparsable count, is caught once at the end, skipping
     * all later steps.
     */
    private void setProfileListHeaderViewState() {
        // Hidden here and made visible again only by setProfileForOtherUser, so it shows for other
        // users only.
        btnSettings1.setVisibility(View.GONE);

        try {
            // An empty profile picture moves on to the Fb picture. The bio is written in the
            // loader callbacks and again further below.
            if (!user.getProfilePic().equals("")) {

                TordenorApp.imageLoader.displayImage(user.getProfilePic(), ivPic,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                                tvBio.setText(StringEscapeUtils.unescapeJson(user.getBio()));

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                // Placeholders are set only while the fragment is attached,
                                // because getResources throws when it is detached.
                                if (isAdded()) {
                                    try {
                                        ivPic.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));

                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        tvBio.setText("Bio");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap bitmap) {
                                // Shows the same picture again without a listener once the first
                                // load completes.
                                TordenorApp.imageLoader.displayImage(user.getProfilePic(), ivPic);
                                tvBio.setText(StringEscapeUtils
                                        .unescapeJson(user.getBio()));

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {
                                ivPic.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.no_avatar));
                                tvBio.setText("Bio");
                            }
                        });
            } else {
                // Second choice for the avatar. With neither picture set, the placeholder is shown
                // immediately.
                if (!user.getFbProfilePic().equals("")) {
                    TordenorApp.imageLoader.displayImage(
                            user.getFbProfilePic(), ivPic,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri,
                                                             View view) {
                                    tvBio.setText(StringEscapeUtils
                                            .unescapeJson(user.getBio()));

                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {
                                    try {
                                        ivPic.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.no_avatar));
                                        tvBio.setText("Bio");
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap bitmap) {
                                    tvBio.setText(StringEscapeUtils
                                            .unescapeJson(user.getBio()));

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                                               View view) {
                                    ivPic.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
                                    tvBio.setText("Bio");
                                }
                            });
                } else {
                    ivPic.setImageResource(R.drawable.no_avatar);
                }
            }

            // The full-size overlay image follows the same choice order as the avatar.
            if (!user.getProfilePic().equals("")) {
                TordenorApp.imageLoader.displayImage(user.getProfilePic(),
                        bigview, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                                        FailReason failReason) {
                                if (isAdded()) {
                                    try {
                                        bigview.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap bitmap) {
                                TordenorApp.imageLoader.displayImage(user.getProfilePic(), bigview);

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {
                                bigview.setImageDrawable(getResources()
                                        .getDrawable(R.drawable.no_avatar));
                            }
                        });
            } else {
                if (!user.getFbProfilePic().equals("")) {
                    TordenorApp.imageLoader.displayImage(
                            user.getFbProfilePic(), bigview,
                            new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri,
                                                             View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {
                                    try {
                                        bigview.setImageDrawable(getResources()
                                                .getDrawable(R.drawable.no_avatar));
                                    } catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap bitmap) {

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri,
                                                               View view) {
                                    bigview.setImageDrawable(getResources().getDrawable(R.drawable.no_avatar));
                                }
                            });
                } else {
                    bigview.setImageResource(R.drawable.no_avatar);
                }
            }
            Log.e("", "user.getProfilePic() : " + user.getProfilePic());
            Log.e("", "user.getFbProfilePic() : " + user.getFbProfilePic());
            // The bio is stored JSON-escaped, so sequences such as \n are unescaped first. An
            // empty bio shows the placeholder "Bio", and then link-like text becomes clickable.
            tvBio.setText(StringEscapeUtils.unescapeJson(user.getBio()));
            if (user.getBio().equalsIgnoreCase("")) {
                tvBio.setText("Bio");
            }
            setUrlLinkInText(tvBio);
            // Medal counts are strings shown as they are. onClick parses them before opening the
            // battle list.
            tvGoldMedal1.setText(user.getMedalGold());
            tvSilverMedal1.setText(user.getMedalSilver());
            tvBronzeMedal1.setText(user.getMedalBronze());

            // All these views route to this fragment's onClick, which tells them apart by identity
            // or id.
            bronze.setOnClickListener(this);
            silver.setOnClickListener(this);
            bigimg.setOnClickListener(this);

            gold.setOnClickListener(this);
            lnrFollowing.setOnClickListener(this);
            lnrFollowers.setOnClickListener(this);
            lnrNotifications.setOnClickListener(this);
            btnSettings.setOnClickListener(this);
            btnSettings1.setOnClickListener(this);
            ivPic.setOnClickListener(this);
            bigview.setOnClickListener(this);
            tvNotifications.setOnClickListener(this);
            groupbtn.setBackground(getResources().getDrawable(
                    R.drawable.group));

            ((TextView) lnrFollowing.findViewById(R.id.tvFollowing))
                    .setText(user.getNoOfFollowing());
            ((TextView) lnrFollowers.findViewById(R.id.tvFollowers))
                    .setText(user.getNoOfFollower());

            if (bglinear.equals("")) {
                bglinear.setBackground(getResources().getDrawable(
                        R.drawable.main_bg_image1));
            } else {
                // An empty cover picture uses a default background. Otherwise Picasso loads it
                // into a Target that shows a spinner and a placeholder until the bitmap is set as
                // the header background.
                if (user.getCover_pic().equalsIgnoreCase("")) {
                    bglinear.setBackground(getResources().getDrawable(
                            R.drawable.user_bg));
                } else {

                    Share.profile_reload = true;
                    user.getCover_pic().replace("upload", "upload/large");
                    String cover_pic = user.getCover_pic();
                    Target mTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap,
                                                   Picasso.LoadedFrom from) {
                            bglinear.setBackground(new BitmapDrawable(bitmap));
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            loading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            loading.setVisibility(View.VISIBLE);
                            bglinear.setBackground(getResources().getDrawable(
                                    R.drawable.main_bg_image1));
                        }
                    };
                    // The Target is held only by this local variable.
                    Picasso.with(activity).load(cover_pic).into(mTarget);


                    Share.profile_reload = true;
                    Log.e("", "user.getCover_pic() : " + user.getCover_pic());
                }
            }
            // The post count is shown as the raw string.
            tvPost.setText(user.getNoOfPost());

            // grid list clickable btns
            btnViewOption.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // List tab. Coming from the normal view, it just shows itemList in the list
                    // adapter. Leaving tagged mode also reloads page 1 of the user's items
                    // quietly, replacing the list.
                    groupclicked = 1;
                    line_menu.setVisibility(View.VISIBLE);
                    line_group.setVisibility(View.GONE);
                    line_tag.setVisibility(View.GONE);
                    menubtn.setBackground(getResources().getDrawable(
                            R.drawable.menu_selected));
                    groupbtn.setBackground(getResources().getDrawable(
                            R.drawable.group));
                    tagbtn.setBackground(getResources().getDrawable(
                            R.drawable.tag));
                    if (!isTaggedBtnActive) {
                        listAdapter.setList(itemList);
                        profile_lv.setAdapter(listAdapter);
                        isListview = true;
                    } else {
                        if (isListview) {
                            listAdapter.setList(itemList);
                            profile_lv.setAdapter(listAdapter);
                        }
                        if (user != null) {
                            clearList = true;
                            new GetItems(activity, onGetItemsListener, false)
                                    .execute("", "", user.getUserId(), "1");
                            itemsCaller = "";
                            itemsPage = "";
                            itemsUserId = user.getUserId();
                            itemsFromProfile = "1";

                        }
                    }
                    // Cleared after both branches, so scroll paging resumes.
                    isTaggedBtnActive = false;
                }
            });
            btnViewOption1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Grid tab. itemList is always shown in the grid adapter. isListview is
                    // switched off only when the list adapter was showing.
                    groupclicked = 2;
                    line_menu.setVisibility(View.GONE);
                    line_group.setVisibility(View.VISIBLE);
                    line_tag.setVisibility(View.GONE);
                    groupbtn.setBackground(getResources().getDrawable(
                            R.drawable.group_selected));
                    menubtn.setBackground(getResources().getDrawable(
                            R.drawable.menu));
                    tagbtn.setBackground(getResources().getDrawable(
                            R.drawable.tag));
                    if (isItemListAdapter()) {
                        gridListAdapter.setList(itemList);
                        profile_lv.setAdapter(gridListAdapter);
                        isListview = false;
                    } else {
                        gridListAdapter.setList(itemList);
                        profile_lv.setAdapter(gridListAdapter);

                    }
                    isTaggedBtnActive = false;
                }
            });

            // The own profile shows the battle notification count first, then overwrites it with
            // the general count when that count is present. A non-numeric count throws and ends
            // the method through the outer catch.
            if (type == TYPE_USER_PROFILE) {

                btnSettings1.setVisibility(View.GONE);
                String notificationCnt2 = LoginJsonParser.getUser()
                        .getBattleNotificationCnt();
                if (!TextUtils.isEmpty(notificationCnt2)) {

                    int cnt2 = Integer.parseInt(notificationCnt2);
                    tvNotifications.setText(cnt2 + "");
                }
                tvBio.setText(StringEscapeUtils.unescapeJson(user.getBio()));
                if (user.getBio().equalsIgnoreCase("")) {
                    tvBio.setText("Bio");
                }
                setUrlLinkInText(tvBio);
                String notificationCnt1 = LoginJsonParser.getUser()
                        .getNotificationCnt();
                if (!TextUtils.isEmpty(notificationCnt1)) {

                    int cnt1 = Integer.parseInt(notificationCnt1);
                    tvNotifications.setText(cnt1 + "");
                }
                btnTagged.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tagged tab. The list adapter takes the tagged list, list style is forced
                        // on the first switch, and the tagged items are fetched every time.
                        groupclicked = 3;
                        line_menu.setVisibility(View.GONE);
                        line_group.setVisibility(View.GONE);
                        line_tag.setVisibility(View.VISIBLE);
                        tagbtn.setBackground(getResources().getDrawable(
                                R.drawable.tag_selected));
                        menubtn.setBackground(getResources().getDrawable(
                                R.drawable.menu));
                        groupbtn.setBackground(getResources().getDrawable(
                                R.drawable.group));
                        if (!isTaggedBtnActive) {
                            listAdapter.setList(taggedItemList);
                            profile_lv.setAdapter(listAdapter);
                            isListview = true;
                            getTaggedItems();
                        } else {
                            if (isListview) {
                                listAdapter.setList(taggedItemList);
                                profile_lv.setAdapter(listAdapter);
                            }
                            getTaggedItems();
                        }
                        // Set after the fetch starts. The fetch callback does not read it.
                        isTaggedBtnActive = true;

                    }
                });
            } else {

                // Other users get the follow button, the privacy gate and the block or unblock
                // controls.
                setProfileForOtherUser();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets up the header for another user. The follow button's label is chosen from the flags, and
     * onClick later reads that label to choose the action. For a private user the viewer does not
     * follow, the counts and medals are disabled and a private notice is shown. btnTagged is
     * reused as a block or unblock button.
     */
    void setProfileForOtherUser() {
        try {
            btnSettings.setVisibility(View.INVISIBLE);
            btnTagged.setVisibility(View.GONE);
            btnSettings1.setVisibility(View.VISIBLE);
            // Label rule: a followed flag of "1" gives Unfollow. Otherwise a requested flag of "1"
            // gives Requested, and anything else gives Follow. Because the followed check comes
            // first, a follow that is accepted at once shows Unfollow.
            if (user.getFollowedByCurrUser() != null
                    && user.getFollowedByCurrUser().equals(String.valueOf(1))) {
                btnSettings1.setText("Unfollow");
                btnSettings1.setBackgroundResource(R.drawable.round_orange);
                btnSettings1.setTextColor(Color.WHITE);
            } else {
                if (user.getFollowRequestedByCurrUser() != null
                        && user.getFollowRequestedByCurrUser().equals(
                        String.valueOf(1))) {
                    btnSettings1.setText("Requested");
                    btnSettings1.setBackgroundResource(R.drawable.round_border_orange);
                    btnSettings1.setTextColor(Color.BLACK);

                } else {
                    btnSettings1.setText("Follow");
                    btnSettings1
                            .setBackgroundResource(R.drawable.round_border_orange);
                    btnSettings1.setTextColor(Color.BLACK);

                }
            }

            btnTagged.setVisibility(View.GONE);
            tvNotifications.setVisibility(View.GONE);
            // Disabled views ignore taps, so a non-follower cannot open follower lists or medal
            // battles of a private user.
            if (isPrivate) {
                if (user.getFollowedByCurrUser() != null
                        && user.getFollowedByCurrUser().equals(String.valueOf(1))) {
                    lnrFollowing.setEnabled(true);
                    lnrFollowers.setEnabled(true);
                    tvBronzeMedal1.setEnabled(true);
                    tvSilverMedal1.setEnabled(true);
                    tvGoldMedal1.setEnabled(true);
                    btnViewOption.setVisibility(View.VISIBLE);
                    tvPrivate.setVisibility(View.GONE);
                } else {
                    lnrFollowing.setEnabled(false);
                    lnrFollowers.setEnabled(false);
                    tvBronzeMedal1.setEnabled(false);
                    tvSilverMedal1.setEnabled(false);
                    tvGoldMedal1.setEnabled(false);
                    btnViewOption.setVisibility(View.VISIBLE);
                    tvPrivate.setVisibility(View.VISIBLE);
                }
            } else {
                tvPrivate.setVisibility(View.GONE);
            }
            // With neither a follow nor a pending request (both "0"), the tagged button turns into
            // a block button.
            if (user.getFollowedByCurrUser() != null
                    && user.getFollowedByCurrUser().equals(String.valueOf(0))
                    && user.getFollowRequestedByCurrUser().equals(
                    String.valueOf(0))) {
                btnTagged.setVisibility(View.VISIBLE);
                btnTagged.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ProgressDialog pdialog = ProgressDialog.show(
                                activity, "", "please wait...");
                        String url = "https://www.photoshare.example/web_services1/service.php"
                                + "?op=block_user&user_id="
                                + LoginJsonParser.getUser().getUserId()
                                + "&block_user_id="
                                + user.getUserId()
                                + "&curr_user_id="
                                + LoginJsonParser.getUser().getUserId();

                        Utility.asyncGetData(url,
                                new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode,
                                                          Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers,
                                                response);
                                        boolean success = response
                                                .optInt("success") == 1;
                                        if (success) {
                                            // On success the user is marked blocked locally and
                                            // the header is redrawn. It then takes the blocked
                                            // branch below and shows unblock.
                                            user.setBlockedByCurrUser("1");
                                            setProfileListHeaderViewState();
                                        }
                                        pdialog.dismiss();
                                    }

                                    @Override
                                    public void onFinish() {
                                        super.onFinish();
                                        pdialog.dismiss();
                                    }
                                });

                    }
                });
            }

            // A blocked user gets an unblock action on the same button, and settings are hidden.
            if (user.getBlockedByCurrUser() != null
                    && user.getBlockedByCurrUser().equals(String.valueOf(1))) {
                btnTagged.setVisibility(View.VISIBLE);
                btnSettings.setVisibility(View.GONE);
                btnTagged.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ProgressDialog pdialog = ProgressDialog.show(
                                activity, "", "please wait...");
                        String url = "https://www.photoshare.example/web_services1/service.php"
                                + "?op=unblock_user&user_id="
                                + LoginJsonParser.getUser().getUserId()
                                + "&unblock_user_id="
                                + user.getUserId()
                                + "&curr_user_id="
                                + LoginJsonParser.getUser().getUserId();

                        Utility.asyncGetData(url,
                                new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode,
                                                          Header[] headers, JSONObject response) {
                                        super.onSuccess(statusCode, headers,
                                                response);
                                        boolean success = response
                                                .optInt("success") == 1;
                                        // After unblocking, the follow button returns as Follow
                                        // and the header is redrawn with the blocked flag "0".
                                        if (success) {
                                            btnSettings1.setVisibility(View.VISIBLE);
                                            btnSettings1.setText("Follow");
                                            user.setBlockedByCurrUser("0");
                                            setProfileListHeaderViewState();
                                        }
                                        pdialog.dismiss();
                                    }

                                    @Override
                                    public void onFinish() {
                                        super.onFinish();
                                        pdialog.dismiss();
                                    }
                                });

                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the view's current text and wraps each pattern match in a ClickableUrlText span.
     * LinkMovementMethod is required for taps on spans to reach their onClick.
     */
    void setUrlLinkInText(TextView tv_description) {

        CharSequence text_description = tv_description.getText();
        SpannableStringBuilder ssb = new SpannableStringBuilder(
                text_description);
        Matcher matcher = hyperLinksPattern.matcher(text_description);
        while (matcher.find()) {
            int matchStart = matcher.start();
            int matchEnd = matcher.end();
            String url = text_description.subSequence(matchStart, matchEnd)
                    .toString();

            ClickableUrlText clickableUrlText = new ClickableUrlText(url);
            ssb.setSpan(clickableUrlText, matchStart, matchEnd, 0);

        }

        tv_description.setText(ssb);
        tv_description.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void findViewForProfileListHeader() {
        // The header is inflated without a parent and added to the list before setViewState sets
        // any adapter, an order that older ListView versions require.
        View header = activity.getLayoutInflater().inflate(
                R.layout.listrow_profile_header, null);
        ivPic = header.findViewById(R.id.ivPic);
        lnrFollowing = header.findViewById(R.id.lnrFollowing);
        lnrFollowers = header.findViewById(R.id.lnrFollowers);
        loading = header.findViewById(R.id.loading);
        lnrNotifications = header.findViewById(R.id.lnrNotifications);
        ntfline = header.findViewById(R.id.ntfline);
        mainbg = header.findViewById(R.id.mainbg);
        bglinear = header.findViewById(R.id.bglinear);
        profile = header.findViewById(R.id.profile);
        btnlayts = header.findViewById(R.id.btnlayts);
        tvNotifications = header.findViewById(R.id.tvNotifications);
        // Publishes the badge view so code outside this fragment can update it.
        Share.tv_notification_profile = tvNotifications;
        tvPost = header.findViewById(R.id.tvPost);
        tvBio = header.findViewById(R.id.tvBio);
        btnSettings = header.findViewById(R.id.btnSettings);
        btnSettings1 = header.findViewById(R.id.btnSettings1);
        btnSettings1.setVisibility(View.GONE);
        menubtn = header.findViewById(R.id.menubtn);
        // List mode is shown as selected by default. onResume corrects it from groupclicked.
        menubtn.setBackground(getResources().getDrawable(
                R.drawable.menu_selected));
        groupbtn = header.findViewById(R.id.groupbtn);
        tagbtn = header.findViewById(R.id.tagbtn);
        btnViewOption = header
                .findViewById(R.id.btnViewOption);
        btnViewOption1 = header
                .findViewById(R.id.btnViewOption1);
        line_menu = header.findViewById(R.id.line_menu);
        line_group = header.findViewById(R.id.line_group);
        line_tag = header.findViewById(R.id.line_tag);
        btnTagged = header.findViewById(R.id.btnTagged);
        tvPrivate = header.findViewById(R.id.tvPrivate);
        tvFollowRequestCnt = header.findViewById(R.id.tvFollowRequestCount);
        tvNotificationCount = header.findViewById(R.id.tvNotificationCount);

        medalinfo = header.findViewById(R.id.medalinfo);
        // Another user's profile hides the notifications row, its divider and the settings button.
        if (type == TYPE_OTHER_USER_PROFILE) {
            lnrNotifications.setVisibility(View.GONE);
            ntfline.setVisibility(View.GONE);
            btnSettings.setVisibility(View.GONE);
            if (bglinear.equals("")) {
                bglinear.setBackground(getResources().getDrawable(
                        R.drawable.main_bg_image1));
            }
        }
        profile_lv = rootView.findViewById(R.id.profile_lv);
        profile_lv.addHeaderView(header);
    }

    /**
     * Sends a follow request that includes the target's privacy flag. On success the user is
     * replaced by the parsed "dictionary" when present and marked as requested, then the header is
     * redrawn. The label becomes Requested, or Unfollow if the parsed user is already followed.
     */
    void followUser() {
        final ProgressDialog pdialog = ProgressDialog.show(activity, "",
                "please wait...");
        String url = "https://www.photoshare.example/web_services1/service.php"
                + "?op=follow_user&user_id="
                + LoginJsonParser.getUser().getUserId()
                + "&follow_user_id="
                + user.getUserId()
                + "&is_private="
                + user.getIsPrivate()
                + "&is_accept=&curr_user_id="
                + LoginJsonParser.getUser().getUserId();

        Utility.asyncGetData(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                boolean success = response.optInt("success") == 1;
                if (success) {
                    // The dialog is closed on success here and again in onFinish, which also
                    // covers failures.
                    pdialog.dismiss();
                    if (response.has("dictionary")) {
                        user = FollowUnFollowJsonParser.parseJson(response);
                    }
                    user.setFollowRequestedByCurrUser("1");
                    setProfileListHeaderViewState();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pdialog.dismiss();
            }
        });
    }

    /**
     * Withdraws a pending follow request. On success the requested flag becomes "0", the header is
     * redrawn and the item list is emptied.
     */
    void followRequestCancel() {
        final ProgressDialog pdialog = ProgressDialog.show(activity, "",
                "please wait...");
        String url = "https://www.photoshare.example/web_services1/service.php"
                + "?op=delete_follow_request&user_id="
                + LoginJsonParser.getUser().getUserId() + "&follower_id="
                + user.getUserId() + "&curr_user_id="
                + LoginJsonParser.getUser().getUserId();
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                boolean success = response.optInt("success") == 1;
                if (success) {
                    pdialog.dismiss();
                    if (response.has("dictionary")) {
                        user = FollowUnFollowJsonParser.parseJson(response);
                    }

                    user.setFollowRequestedByCurrUser("0");
                    setProfileListHeaderViewState();
                    itemList.clear();
                    listAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pdialog.dismiss();
            }
        });
    }

    /**
     * Unfollows the user. On success the user is always replaced by the parsed response, the
     * followed flag is set to "0", the header is redrawn, and the list is emptied with listAdapter
     * notified.
     */
    void unfollowUser() {
        final ProgressDialog pdialog = ProgressDialog.show(activity, "",
                "please wait...");
        String url = "https://www.photoshare.example/web_services1/service.php"
                + "?op=unfollow_user&user_id="
                + LoginJsonParser.getUser().getUserId() + "&unfollow_user_id="
                + user.getUserId();
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                boolean success = response.optInt("success") == 1;
                if (success) {
                    pdialog.dismiss();
                    user = FollowUnFollowJsonParser.parseJson(response);
                    user.setFollowedByCurrUser("0");
                    setProfileListHeaderViewState();
                    itemList.clear();
                    listAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pdialog.dismiss();
            }
        });
    }

    private void setActionListener() {

    }

    /**
     * Dispatches header taps. Follower and following lists and medal battles open only for a count
     * above 0. The follow button acts on its current label. The avatar and full-size image toggle
     * the overlay.
     */
    @Override
    public void onClick(View v) {

        if (v == lnrFollowing) {
            // The count is a string. An empty string skips navigation, and a non-numeric value
            // makes parseInt throw, with no catch in this method.
            if (!user.getNoOfFollowing().toString().equals("")
                    && Integer.parseInt(user.getNoOfFollowing()) > 0) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, FollowersFragment.getInstance(FollowersFragment.TYPE_FOLLOWING, user), "FollowersFragment")
                        .addToBackStack("FollowersFragment").commit();
            }
        } else if (v == lnrFollowers) {
            if (!user.getNoOfFollower().toString().equals("")
                    && Integer.parseInt(user.getNoOfFollower()) > 0) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, FollowersFragment.getInstance(FollowersFragment.TYPE_FOLLOWER, user), "FollowersFragment")
                        .addToBackStack("FollowersFragment").commit();
            }
        } else if (v == btnSettings) {

            if (type == TYPE_USER_PROFILE) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, SettingsFragment.getInstance(onUserDetailChangedListener), "SettingsFragment")
                        .addToBackStack("SettingsFragment").commit();
            }
        } else if (v == btnSettings1) {
            // Flags other screens to reload after a follow change, and empties any cached search
            // results before the request.
            Share.refresh_fol_unFol = true;
            Share.profile_reload = true;
            Share.home_reload = true;

            if (SearchFragment.userList != null)
                SearchFragment.userList.clear();
            // The button's text decides the action: "unfollow" and "Requested" are compared
            // ignoring case, and any other label sends a follow.
            if (btnSettings1.getText().toString()
                    .equalsIgnoreCase("unfollow")) {
                unfollowUser();
            } else if (btnSettings1.getText().toString()
                    .equalsIgnoreCase("Requested")) {
                followRequestCancel();
            } else {
                followUser();
            }
        } else if (v.getId() == R.id.tvNotifications) {
            // The badge is reset to "0" locally before opening notifications.
            tvNotifications.setText("0");

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, NotificationsFragment.getInstance(), "NotificationsFragment")
                    .addToBackStack("NotificationsFragment").commit();
        } else if (v.getId() == R.id.lnrNotifications) {


            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, NotificationsFragment.getInstance(), "NotificationsFragment")
                    .addToBackStack("NotificationsFragment").commit();
        } else if (v == gold) {
            // The medal count is parsed as an int. Only a positive count opens the battle list for
            // that medal and user.
            if (Integer.parseInt(user.getMedalGold()) > 0) {

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, ViewFoughtBattleFragment.getInstance(Medal.GOLD, user), "ViewFoughtBattleFragment")
                        .addToBackStack("ViewFoughtBattleFragment").commit();
            }
        } else if (v == silver) {
            if (Integer.parseInt(user.getMedalSilver()) > 0) {

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, ViewFoughtBattleFragment.getInstance(Medal.SILVER, user), "ViewFoughtBattleFragment")
                        .addToBackStack("ViewFoughtBattleFragment").commit();
            }
        } else if (v == bronze) {
            if (Integer.parseInt(user.getMedalBronze()) > 0) {

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, ViewFoughtBattleFragment.getInstance(Medal.BRONZE, user), "ViewFoughtBattleFragment")
                        .addToBackStack("ViewFoughtBattleFragment").commit();
            }
        } else if (v == ivPic) {

            // Tapping the avatar shows the full-size overlay, and tapping the overlay image hides
            // it again.
            bigimg.setVisibility(View.VISIBLE);

        } else if (v == bigview) {

            bigimg.setVisibility(View.GONE);

        }

    }

    // Retries the last item request, up to three attempts in total
    private void retryGetItems() {
        // For example, a first failure raises the counter to 2 and retries, and a second failure
        // raises it to 3 and retries. A third failure makes it 4, which resets it to 1 without
        // another request.
        getItemsAttempt += 1;
        if (getItemsAttempt <= 3) {
            new GetItems(activity, onGetItemsListener, show_pd).execute(itemsCaller,
                    itemsPage, itemsUserId, itemsFromProfile);
        } else {
            getItemsAttempt = 1;
        }
    }

    /**
     * Implemented by screens this fragment opens, so they can ask it to reload the user.
     */
    public interface OnUserDetailChangedListener {

        public void onUserDetailChanged();
    }

    /**
     * Link span created for each pattern match. It draws in the app's blue and opens the matched
     * text in a browser activity.
     */
    class ClickableUrlText extends URLSpan {

        String url;

        public ClickableUrlText(String url) {
            super(url);
            this.url = url;

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The link colour is set before the superclass applies it and underlines the text.
            ds.linkColor = activity.getResources().getColor(R.color.ui_blue);
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(View widget) {
            String target = url;
            if (!target.contains("http")) {
                target = "http://" + target;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(target));

            startActivity(intent);
        }
    }

    /**
     * Fetches one user from the search request. The result replaces the user field and also the
     * signed-in user when the ids match. onPostExecute recomputes privacy, loads items and redraws
     * the header.
     */
    class SearchUser extends AsyncTask<String, Void, Boolean> {

        /**
         * Base request. doInBackground appends the user ids, the URI-encoded search text and
         * from_profile.
         */
        private final String URL = "https://www.photoshare.example/web_services1/service.php?op=search_user";
        boolean success;
        String msg;
        List<Tag> tagList;
        ProgressDialog progressDialog;
        /**
         * Per-task dialog flag, separate from the fragment's own show_pd.
         */
        boolean show_pd;

        public SearchUser(boolean show_pd) {
            this.show_pd = show_pd;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (show_pd)
                progressDialog = ProgressDialog.show(activity, "",
                        "please wait...");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject root = null;
            final String httpUrl;
            // An empty parameter means lookup by id (from_profile=1). A name means a search
            // (from_profile=0). In both cases user_id is the viewed user, or the signed-in user
            // while none is set.
            if (StringUtils.isEmpty(params[0])) {
                httpUrl = URL + "&user_id="
                        + (user == null ? LoginJsonParser.getUser().getUserId()
                        : user.getUserId()) + "&curr_user_id="
                        + LoginJsonParser.getUser().getUserId()
                        + "&search=" + Uri.encode(params[0])
                        + "&from_profile=1";
            } else {
                httpUrl = URL + "&user_id="
                        + (user == null ? LoginJsonParser.getUser().getUserId()
                        : user.getUserId()) + "&curr_user_id="
                        + LoginJsonParser.getUser().getUserId()
                        + "&search=" + Uri.encode(params[0])
                        + "&from_profile=0";
            }


            final String jsonData = Utility.getData(httpUrl);
            Log.e("", "SearchUser url : " + httpUrl);
            Log.e("", "SearchUser response : " + jsonData);
            try {
                root = new JSONObject(jsonData);
                // root is assigned before getInt, so a reply that is JSON but has no "success" key
                // still returns true, with success left false.
                success = root.getInt("success") == 1;
                msg = root.optString("message");
                JSONArray jsonArray = root.optJSONArray("dictionary");
                // if success 1 then it contains array of dictionaries
                if (jsonArray != null
                        && jsonArray.getJSONObject(0) != null) {
                    user = new Gson().fromJson(jsonArray.getJSONObject(0)
                                    .toString(),
                            new TypeToken<User>() {
                            }.getType());
                    // When the fetched user is the signed-in one, the shared LoginJsonParser copy
                    // is updated too.
                    if (user.getUserId()
                            .equals(
                                    LoginJsonParser.getUser()
                                            .getUserId())) {
                        LoginJsonParser.setUser(user);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();

            }

            // True means the response parsed as JSON. Whether the server reported success is held
            // separately in success.
            return root != null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Applies the result only while the profile tab is active and the server reported
            // success.
            if (Share.current_tab == 4) {
                if (result && success) {
                    if (user != null) {
                        if (!TextUtils.isEmpty(user.getUsername())) {
                            tvTitle.setText(user.getUsername());
                        } else {
                            tvTitle.setText(user.getFullName());
                        }
                        // A follower always counts as not private. Otherwise privacy follows the
                        // user's "1" flag, and non-private users get page 1 of their items.
                        if (user.getFollowedByCurrUser() != null
                                && user.getFollowedByCurrUser().equals(String.valueOf(1))) {
                            isPrivate = false;
                        } else {
                            if (user.getIsPrivate().equals(String.valueOf(1))) {
                                isPrivate = true;
                            } else {
                                isPrivate = false;
                            }
                        }

                        if (!isPrivate) {
                            new GetItems(activity, onGetItemsListener, show_pd)
                                    .execute("", "", user.getUserId(), "1");
                            itemsCaller = "";
                            itemsPage = "";
                            itemsUserId = user.getUserId();
                            itemsFromProfile = "1";
                        }

                        setProfileListHeaderViewState();

                        ((TabActivity) activity).setNofiticationCount();

                    }
                }
            }
        }
    }

    /**
     * Loads further pages of the user's items when a fling reaches the list end. Paging is skipped
     * in tagged mode and after an empty page. isPageLoading blocks repeat requests until
     * onGetItemsListener clears it 2 s after a non-empty result.
     */
    class ListViewScrollListener implements AbsListView.OnScrollListener {
        /**
         * Last scroll state, kept so that only a fling can trigger a page load.
         */
        int scrollState;
        boolean isPageLoading = false;
        /**
         * The next page to request. Page 1 is loaded by the initial and refresh requests, so
         * paging starts at 2, and the header refresh resets it to 2.
         */
        int itemOffset = 2;
        int taggedItemOffset = 2;
        boolean hasMoreItemData = true;
        boolean hasMoreTaggedItemData = true;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Fires when the last row is visible. For example, with first 7, visible 3 and total
            // 10, 7 + 3 equals 10. Totals include the header row.
            if (((firstVisibleItem + visibleItemCount) == totalItemCount)
                    && scrollState == SCROLL_STATE_FLING && !isPageLoading) {

                if (!isTaggedBtnActive) {
                    if (hasMoreItemData) {
                        // The page request appends (clearList false) and stores its arguments for
                        // retry. The offset then advances, so a fling after a page-2 request next
                        // asks for page 3.
                        isPageLoading = true;
                        new GetItems(activity, onGetItemsListener, false)
                                .execute("onScroll", String.valueOf(itemOffset),
                                        user.getUserId(), "1");
                        itemsCaller = "onScroll";
                        itemsPage = String.valueOf(itemOffset);
                        itemsUserId = user.getUserId();
                        itemsFromProfile = "1";
                        itemOffset += 1;
                        clearList = false;
                    }
                }

            }
        }

    }
}
