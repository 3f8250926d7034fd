/*
 * Shows the signed-in user's notifications as a list and sends a tap on each row to the screen it
 * refers to. On resume, and when the header's refresh icon is tapped, it starts two loads side by
 * side. One is an HTTP request that caches the battles the user was invited to. The other is a
 * background task that fetches notifications, copies them into the list the adapter reads, and
 * then tells the server to mark them read. Row taps branch on the notification type: some open a
 * fragment directly, one reads the cached invite list, and others fetch a battle or post first.
 * The isCurrentScreen flag, set in onResume and cleared in onPause, stops several late network
 * replies from replacing the fragment once it is off screen.
 */
package com.tordenor;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.FcmService.MyFirebaseMessagingService;
import com.tordenor.adapter.BattleListAdapter;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.async.RefreshUser;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.jsonparser.NotificationJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.pojo.Item;
import com.tordenor.pojo.Notification;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.TimeUtils;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends ListFragment {

    /**
     * Filled by getInvitedBattlezone from the invited-battles reply and null until that reply
     * arrives. A battle_create tap looks its battle up here, so while this is unloaded every
     * invite is reported as already answered.
     */
    List<BattleZone> stillNotRespondedBattleZoneList;
    /**
     * The adapter's mDisplayedValues points at this same instance, so refreshes must clear and
     * refill it in place rather than assign a new list.
     */
    private List<Notification> notificationList = new ArrayList<Notification>();
    Calendar today = Calendar.getInstance();
    /**
     * Its time zone is set to UTC in onViewCreated, so server date strings are read as UTC before
     * relative times are computed.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Handler handler = new Handler();
    Activity activity;
    /**
     * Checked before most fragment replacements made from network callbacks, so a reply that
     * arrives after onPause does not navigate.
     */
    boolean isCurrentScreen = true;
    NotificationListViewAdapter adapter;
    View rootView;
    View originalActionBar;

    public static NotificationsFragment getInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for inflating the header and reaching the support action bar in setHeaderbar.
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creating this screen also removes any system notification shown with the id
        // MyFirebaseMessagingService.NOTIFICATION_ID.
        super.onCreate(savedInstanceState);

        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MyFirebaseMessagingService.NOTIFICATION_ID);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        UiUtils.setFragmentDefaultBackground(this);

        // Builds the header and installs the adapter. The adapter must exist before
        // GetNotifications finishes, because its onPostExecute calls notifyDataSetChanged on it.
        initUI();

        // Shows the list instead of the loading indicator a ListFragment displays by default.
        setListShown(true);

        // Rebuilds the header a second time, 1000 ms after the call made inside initUI.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                setHeaderbar();
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        isCurrentScreen = true;
        // Reloads when nothing is loaded yet or when the first row is flagged new ("1").
        // markReadNotification does not change the local items, so a list whose first row came
        // back with is_new "1" is fetched again on the next resume.
        if ((notificationList != null && notificationList.size() == 0)
                || notificationList.get(0).getIs_new().equals("1")) {
            // When offline, the previously shown list is left as it is.
            if (Utility.isConnected(getActivity())) {
                getInvitedBattlezone();
                new GetNotifications().execute();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isCurrentScreen = false;
    }

    private void initUI() {
        setHeaderbar();

        findViewById();

        setViewState();

        setActionListener();
    }

    /**
     * Inflates a custom action bar view with a back link that pops the back stack and a refresh
     * icon. The icon reloads invites and notifications without the is_new check used in onResume.
     * Any exception is printed and swallowed, which leaves the earlier action bar view in place.
     */
    private void setHeaderbar() {
        try {
            View headerView = activity.getLayoutInflater().inflate(R.layout.headerbar, null);

            TextView tvTitle = headerView.findViewById(R.id.tvTitle);
            View btnBack = headerView.findViewById(R.id.lnrBack);
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            tvTitle.setText("NOTIFICATIONS");

            // Set text size
            TextView txtBack = headerView.findViewById(R.id.btnBack);
            // getDimensionPixelSize already returns pixels, so the value is applied with
            // COMPLEX_UNIT_PX to avoid scaling it a second time.
            txtBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.textSize_common_medium));

            ImageView ivRight = headerView.findViewById(R.id.ivRight);
            ivRight.setImageResource(R.drawable.white_referesh32);
            ivRight.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Utility.isConnected(getActivity())) {
                        getInvitedBattlezone();
                        new GetNotifications().execute();
                    }
                }
            });

            ((AppCompatActivity) activity).getSupportActionBar().setCustomView(headerView);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void findViewById() {
    }

    private void setViewState() {
        adapter = new NotificationListViewAdapter(getActivity());
        setListAdapter(adapter);
    }

    private void setActionListener() {
    }

    /**
     * Requests the user's battles of type "invited". When the reply carries a "dictionary" JSON
     * array, the cached list is replaced with Gson's parse of it. Any other reply leaves the
     * previous list untouched. No progress dialog is shown for this request.
     */
    void getInvitedBattlezone() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://www.photobattle.example/web_services1/service.php?op=get_battlezones&user_id=" + LoginJsonParser.getUser().getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&type=invited", new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response != null) {
                    if (response.optJSONArray("dictionary") != null) {

                        Gson gson = new Gson();

                        // The anonymous TypeToken subclass keeps the generic type
                        // ArrayList<BattleZone>, so Gson builds BattleZone elements instead of
                        // generic maps.
                        Type listType = new TypeToken<ArrayList<BattleZone>>() {
                        }.getType();

                        stillNotRespondedBattleZoneList = gson.fromJson(response.optJSONArray("dictionary").toString(), listType);

                    }
                }

            }

        });
    }

    /**
     * Wraps every match of Share.patternUser in the view's current text with a ClickableText span.
     * It must run after the row text is set. SpannableStringBuilder copies the spans of a Spanned
     * source, so the bold span from Html.fromHtml survives.
     */
    public void setLinkInText(TextView txtView, String fromUserId) {
        CharSequence text = txtView.getText();

        // Create a texspanBuilder
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);

        Matcher matcher = Share.patternUser.matcher(text);

        while (matcher.find()) {

            int matchStart = matcher.start();
            int matchEnd = matcher.end();

            String names = text.subSequence(matchStart, matchEnd).toString();
            ClickableText clickableText = new ClickableText(fromUserId, names);
            // Flags of 0 apply the span's default inclusive and exclusive rules.
            spannableStringBuilder.setSpan(clickableText, matchStart, matchEnd, 0);

        }
        txtView.setText(spannableStringBuilder);
        // Finally we will set a MovementMethod to TextView so that our clickable
        // links becomes active
        txtView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * A link span for one matched name. Only a matched name that starts with "@" reacts to a
     * click, by searching for that user and opening their profile.
     */
    public class ClickableText extends ClickableSpan {

        private final String mText;
        private final String names;

        public ClickableText(String mText, String names) {

            this.mText = mText;
            this.names = names;

        }

        public String getClickableText() {
            return mText;
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            // Draws link text in the app's orange without an underline.
            ds.setUnderlineText(false);
            ds.setColor(getActivity().getResources().getColor(R.color.ui_orange));

        }

        /**
         * Shows a dialog and runs a search_user request with from_profile=0. It takes the first
         * user in "dictionary" and opens ProfileFragment in mode 1 when that user is the logged-in
         * one, and in mode 3 otherwise.
         */
        private void openUserProfile(String fromUserId, String searchName) {
            LoginJsonParser.getUser().getUserId();

            final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "please wait...");
            AsyncHttpClient client = new AsyncHttpClient();
            client.get("https://www.photobattle.example/web_services1/service.php?op=search_user&user_id=" + LoginJsonParser.getUser().getUserId()
                            + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&from_profile=0&search=" + searchName,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            Log.e("", "response : " + response);

                            JSONArray jsonArray = response.optJSONArray("dictionary");
                            if (jsonArray != null) {

                                try {
                                    // On an empty array, getJSONObject(0) throws JSONException,
                                    // which is caught below, so nothing opens.
                                    if (jsonArray.getJSONObject(0) != null) {

                                        Gson gson = new Gson();

                                        Type listType = new TypeToken<User>() {
                                        }.getType();

                                        User user = gson.fromJson(jsonArray.getJSONObject(0).toString(), listType);
                                        // A parsed user without an id is ignored rather than
                                        // opened.
                                        if (user != null && !TextUtils.isEmpty(user.getUserId())) {

                                            getActivity().getSupportFragmentManager()
                                                    .beginTransaction()
                                                    .replace(
                                                            R.id.fragmentContainer,
                                                            ProfileFragment.getInstance(user, user.getUserId().equals(LoginJsonParser.getUser().getUserId()) ? 1 : 3,
                                                                    "Back"), "ProfileFragment").addToBackStack("ProfileFragment")
                                                    .commit();

                                        }
                                    }
                                } catch (JsonSyntaxException e1) {
                                    e1.printStackTrace();
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }

                        }

                        // The library calls onFinish after both success and failure, so the dialog
                        // is closed either way.
                        public void onFinish() {
                            super.onFinish();
                            progress.dismiss();
                        }

                    });
            Log.d("not", "url : https://www.photobattle.example/web_services1/service.php?op=");

        }

        @Override
        public void onClick(View widget) {

            // Example: a match of "@player1" gives isUser true and searchName "player1". replace
            // removes every "@" in the match, not only the leading one.
            boolean isUser = names.startsWith("@");
            String searchName = names.replace("@", "");
            String clickableText = getClickableText();
            if (isUser) {
                openUserProfile(clickableText, searchName);
            }

        }
    }

    /**
     * Used for battle_lost and battle_won taps. When "success" is 1 it parses "dictionary" into a
     * BattleZone and, if still on screen, opens it with the given more_option and state. Otherwise
     * it shows the server message.
     */
    void getBattlezone(String battle_id, final int more_option, final int battleZoneState) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "please wait...");
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://www.photobattle.example/web_services1/service.php?op=get_battlezone&user_id=" + LoginJsonParser.getUser().getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&battle_id=" + battle_id, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response.optInt("success") == 1) {
                    Gson gson = new Gson();

                    BattleZone battleZone = gson.fromJson(response.optJSONObject("dictionary").toString(), BattleZone.class);
                    if (isCurrentScreen)
                        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                                SingleBattleWithCommentsFragment.getInstance(battleZone, more_option, battleZoneState), "SingleBattleWithCommentsFragment")
                                .addToBackStack("SingleBattleWithCommentsFragment").commit();
                } else {
                    String msg = response.optString("message");
                    // Example: "Battle not found" is shown as "Battle is no longer available.";
                    // any other message is shown unchanged.
                    if (msg.contains("not found"))
                        msg = "Battle is no longer available.";
                    AlertUtil.showInfoDialog(getActivity(), msg);
                }

            }

            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }

        });

    }

    /**
     * Linear search that returns the first cached battle with an equal id. It returns null when
     * the cache is unloaded or holds no match.
     */
    BattleZone getBattlezoneFromStillNotRespondedBattleZoneList(String battleId) {
        if (stillNotRespondedBattleZoneList != null) {
            for (BattleZone battle : stillNotRespondedBattleZoneList) {
                if (battle.getBattleId().equals(battleId)) {
                    return battle;
                }
            }
        }
        return null;
    }

    /**
     * Fetches a post by the notification's item id, with battle_id=0. A "mention" opens the post
     * with the notification's comment id; other types open it with 0. "success" 0 shows an alert.
     * Any other value neither navigates nor alerts, but onFinish still closes the dialog.
     */
    void getItemObject(final Notification notification) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "please wait...");
        String url = "https://www.photobattle.example/web_services1/service.php?op=get_item&user_id=" + LoginJsonParser.getUser().getUserId() + "&curr_user_id="
                + LoginJsonParser.getUser().getUserId() + "&battle_id=0&item_id=" + notification.getItemId();
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response.optInt("success") == 1) {
                    Gson gson = new Gson();

                    Item item = gson.fromJson(response.optJSONObject("dictionary").toString(), Item.class);
                    if (notification.getType().equalsIgnoreCase("mention")) {
                        if (isCurrentScreen)
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer,
                                            SinglePostWithCommentsFragment.getInstance(item, notification.getCommentId(), 0),
                                            "SinglePostWithCommentsFragment").addToBackStack("SinglePostWithCommentsFragment").commit();
                    } else {
                        if (isCurrentScreen)
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer,
                                            SinglePostWithCommentsFragment.getInstance(item, 0),
                                            "SinglePostWithCommentsFragment").addToBackStack("SinglePostWithCommentsFragment").commit();
                    }

                } else if (response.optInt("success") == 0) {
                    AlertUtil.showInfoDialog(getActivity(), "Post is no longer available.");
                }

            }

            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }

        });

    }

    /**
     * Mirrors getItemObject for battles, sending item_id=0 and the notification's battle id. A
     * "mention" also passes the comment id to SingleBattleWithCommentsFragment.
     */
    void getBattleZoneObject(final Notification notification) {
        final ProgressDialog progress = ProgressDialog.show(getActivity(), "", "please wait...");
        String url = "https://www.photobattle.example/web_services1/service.php?op=get_battlezone&user_id=" + LoginJsonParser.getUser().getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&item_id=0&battle_id=" + notification.getBattleId();
        Utility.asyncGetData(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response.optInt("success") == 1) {
                    Gson gson = new Gson();
                    if (notification.getType().equalsIgnoreCase("mention")) {
                        BattleZone battleZone = gson.fromJson(response.optJSONObject("dictionary").toString(), BattleZone.class);
                        if (isCurrentScreen)
                            getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer,
                                            SingleBattleWithCommentsFragment.getInstance(battleZone, notification.getCommentId()),
                                            "SinglePostWithCommentsFragment").addToBackStack("SinglePostWithCommentsFragment").commit();
                    } else {
                        BattleZone battleZone = gson.fromJson(response.optJSONObject("dictionary").toString(), BattleZone.class);
                        if (isCurrentScreen)
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, SingleBattleWithCommentsFragment.getInstance(battleZone), "SinglePostWithCommentsFragment")
                                    .addToBackStack("SinglePostWithCommentsFragment").commit();
                    }

                } else if (response.optInt("success") == 0) {
                    AlertUtil.showInfoDialog(getActivity(), "Battle is no longer available.");
                }

            }

            public void onFinish() {
                super.onFinish();
                progress.dismiss();
            }

        });

    }

    /**
     * Shows a dialog, fetches and parses notifications on a worker thread into
     * NotificationJsonParser's static fields, then updates the list back on the main thread.
     */
    class GetNotifications extends AsyncTask<String, Void, Boolean> {
        private static final String URL = "https://www.photobattle.example/web_services1/service.php?op=get_notifications";
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(getActivity(), "", "please wait...");
        };

        @Override
        protected Boolean doInBackground(String... val) {
            // doInBackground runs off the main thread, so this call, which returns the body
            // directly, does not stall the UI.
            String responce_json = Utility.getData(URL + "&user_id=" + LoginJsonParser.getUser().getUserId());
            JSONObject obj = null;
            try {
                // A body that is not a JSON object throws JSONException, leaving obj null so the
                // task reports false.
                obj = new JSONObject(responce_json);
                NotificationJsonParser.parseJson(obj);
            } catch (JSONException e) {

                e.printStackTrace();
            }

            // true only means the reply was a JSON object. Whether the parser accepted it is read
            // from NotificationJsonParser.flag in onPostExecute.
            if (obj != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (result) {
                if (NotificationJsonParser.flag) {
                    // Refilled in place because the adapter reads this same list instance.
                    notificationList.clear();
                    notificationList.addAll(NotificationJsonParser.notificationList);
                    adapter.notifyDataSetChanged();
                    // Runs only after the fetched rows are shown, so their is_new labels from this
                    // fetch still display.
                    markReadNotification();
                } else {
                    AlertUtil.showInfoDialog(getActivity(), "Alert", NotificationJsonParser.msg);
                }
            } else {
                AlertUtil.showInfoDialog(getActivity(), "Sorry, something went wrong.!");
            }
        }

    }

    /**
     * Tells the server all notifications are read. When "success" is 1 it clears launcher badges,
     * sets both counters on the cached user to "0", and stores the user back. It then runs
     * RefreshUser, whose callback updates the tab count. The activity is captured when the request
     * starts and is cast to TabActivity in that callback, so the host must be a TabActivity.
     */
    void markReadNotification() {
        final Activity context = getActivity();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://www.photobattle.example/web_services1/service.php?op=mark_read_notifications&user_id=" + LoginJsonParser.getUser().getUserId()
                + "&curr_user_id=" + LoginJsonParser.getUser().getUserId(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                if (response != null) {
                    if (response.optInt("success") == 1) {
                        if (Share.Launcher_context != null) {
                            TordenorApp.removeAllBadges(Share.Launcher_context);
                        }
                        User currentUser = LoginJsonParser.getUser();
                        currentUser.setBattleNotificationCnt("0");
                        currentUser.setNotificationCnt("0");
                        LoginJsonParser.setUser(currentUser);

                        try {
                            // Exceptions thrown while creating or starting RefreshUser are printed
                            // and ignored.
                            new RefreshUser(getActivity(), new OnAsyncTaskCompleteListener<Boolean>() {
                                @Override
                                public void onAsyncTaskComplete(Boolean result) {
                                    ((TabActivity) context).setNofiticationCount();
                                }
                            }).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        });
    }

    /**
     * Binds notification rows. getItem returns null and getItemId returns 0, so clicks are handled
     * by a listener set on each row rather than through the list's item callbacks.
     */
    private class NotificationListViewAdapter extends BaseAdapter {

        Date dateAdded = null;
        LayoutInflater inflater;
        /**
         * Aliases the fragment's list, so clearing and refilling it there changes what this
         * adapter shows.
         */
        List<Notification> mDisplayedValues = notificationList;

        public NotificationListViewAdapter(Context context) {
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

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the child views only for new rows; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.listrow_notification, null, true);

                holder = new ViewHolder();
                holder.ivUser = convertView.findViewById(R.id.ivUser);
                holder.tvName = convertView.findViewById(R.id.tvName);
                holder.tvTime = convertView.findViewById(R.id.tvTime);
                holder.tvNew = convertView.findViewById(R.id.tvNew);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Notification notification = mDisplayedValues.get(position);

            // Image priority: the item image, then the sender's avatar, then a default icon. Only
            // empty strings count as absent here.
            if (!(notification.getItemUrl().equals(""))) {
                TordenorApp.imageLoader.displayImage(notification.getItemUrl(), holder.ivUser);
            } else if (!(notification.getUserUrl().equals(""))) {
                TordenorApp.imageLoader.displayImage(notification.getUserUrl(), holder.ivUser);
            } else {
                holder.ivUser.setImageResource(R.drawable.ic_comm_select_notification);
            }

            // Show the first "DRAW" in bold
            if (notification.getMsg().contains("DRAW")) {
                String str = notification.getMsg();
                int start = str.indexOf("DRAW");
                // Example: "It's a DRAW" becomes "It's a <b> DRAW </b>"; start + 4 skips the four
                // letters of DRAW.
                String mainStr = str.substring(0, start) + "<b> DRAW </b>" + str.substring(start + 4, str.length());
                holder.tvName.setText(Html.fromHtml(mainStr));

            } else {
                holder.tvName.setText(notification.getMsg());
            }

            // The "new" label follows is_new "1" and is hidden otherwise, which also resets
            // recycled rows.
            if (notification.getIs_new().equals("1")) {
                holder.tvNew.setVisibility(View.VISIBLE);
            } else {
                holder.tvNew.setVisibility(View.GONE);
            }

            final String fromUserId = notification.getFromUserId();
            // Must follow setText, because setLinkInText reads the text currently in the view.
            setLinkInText(holder.tvName, fromUserId);

            try {
                // dateAdded is an adapter field, so when parsing fails the row shows the time of
                // the previously bound row, or uses null before any row has parsed.
                dateAdded = dateFormat.parse(notification.getDateAdded());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            today = Calendar.getInstance();
            holder.tvTime.setText(TimeUtils.getTimeString(dateAdded, today.getTime()));

            // A new listener is set on every bind so that a recycled row acts on its current
            // notification.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (notification.getType() != null) {
                        // Invites open BattleAcceptFragment only if the battle is still in the
                        // invited cache.
                        if (notification.getType().equalsIgnoreCase("battle_create")) {
                            BattleZone battleZone = getBattlezoneFromStillNotRespondedBattleZoneList(notification.getBattleId());
                            if (battleZone == null) {
                                AlertUtil.showInfoDialog(getActivity(), " You have already responded to this Battle invite.");
                            } else {
                                if (isCurrentScreen)
                                    getFragmentManager().beginTransaction()
                                            .replace(R.id.fragmentContainer, BattleAcceptFragment.getInstance(battleZone), "BattleAcceptFragment")
                                            .addToBackStack("BattleAcceptFragment").commit();
                            }
                        } else if (notification.getType().equalsIgnoreCase("battle_reject")) {
                            AlertUtil.showInfoDialog(getActivity(), "The Battle has already been Rejected.");
                        } else if (notification.getType().equalsIgnoreCase("battle_lost")) {
                            getBattlezone(notification.getBattleId(), BattleListAdapter.NOTIFICATION_LOST_MORE, 1);
                        } else if (notification.getType().equalsIgnoreCase("battle_won")) {
                            getBattlezone(notification.getBattleId(), BattleListAdapter.NOTIFICATION_WON_MORE, 1);
                        } else if (notification.getType().equalsIgnoreCase("follow_request")) {
                            // This branch navigates without checking isCurrentScreen.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.fragmentContainer, FollowRequestFragment.getInstanceRequest(), "FollowRequestFragment")
                                    .addToBackStack("FollowRequestFragment").commit();
                        } else if (notification.getType().equalsIgnoreCase("follow")) {
                            Matcher matcher = Share.patternUser.matcher(notification.getMsg());
                            if (matcher.find()) {
                                int matchStart = matcher.start();
                                int matchEnd = matcher.end();
                                // Skips the first matched character. Example: a match of
                                // "@player1" gives the username "player1".
                                String username = notification.getMsg().subSequence(matchStart + 1, matchEnd).toString();
                                Log.e("", "username : " + username);
                                if (isCurrentScreen)
                                    getFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.fragmentContainer, ProfileFragment.getInstance(username, 3),
                                                    "ProfileFragment").addToBackStack("ProfileFragment").commit();
                            }
                        } else {
                            // Any other type goes through the numeric item id: an id above 0 loads
                            // a post, while "0" loads the battle. A non-numeric id makes parseInt
                            // throw NumberFormatException.
                            if (Integer.parseInt(notification.getItemId()) > 0) {
                                getItemObject(notification);
                            } else {
                                getBattleZoneObject(notification);
                            }
                        }
                    }

                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            ImageView ivUser;
            TextView tvName, tvTime, tvNew;
        }

    }

}
