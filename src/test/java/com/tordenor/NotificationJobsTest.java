/*
 * Robolectric tests for notifications: the list loads and marks rows read, each kind of row opens
 * its screen, the @name opens a profile, and FCM pushes post a system notification and show
 * dialogs. Data is made through Backend.op, a user is chosen with Backend.login, and then
 * activities are built by hand, because Robolectric records started activities instead of
 * launching them. The field tab holds the ProfileActivity under test, and current and back read
 * its fragment container, so tab must be set before either is called. Pushes go straight into
 * MyFirebaseMessagingService, and the tests read its notification, the unread count in preferences
 * and the bubble.
 */
package com.tordenor;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.tordenor.FcmService.MyFirebaseMessagingService;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification list, opening a notification and its @names, and pushes with their dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * Set by openNotifications or by the push tests. It is not reset between tests, because JUnit
     * makes a new instance for each test.
     */
    private TabActivity tab;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void startProcess() {
        // A fresh app process for every test, as seen by the backend helper.
        Backend.startProcess();
    }

    /** Home → the red notification bubble → the profile tab showing NotificationsFragment with its rows loaded. */
    private NotificationsFragment openNotifications() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tvNotificationCount_rl).performClick();
        // The bubble only asks for ProfileActivity. The test takes the recorded intent and builds
        // that activity itself.
        Intent next = shadowOf(home).getNextStartedActivity();
        tab = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        // Idling commits the fragment, so current() sees NotificationsFragment. The cast fails if
        // another screen is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationsFragment) current();
    }

    /** As openNotifications, once the rows of all the user's notifications are there. */
    private NotificationsFragment openLoaded() throws Exception {
        NotificationsFragment list = openNotifications();
        // The expected row count comes from the server for the logged-in user, so the wait ends
        // once every row has been loaded.
        int count = notifications(LoginJsonParser.getUser().getUserId()).length();
        Backend.idleUntil(() -> list.getListAdapter().getCount() == count);
        return list;
    }

    // J-NOTIFICATIONS
    @Test
    public void theListShowsNewRowsThenMarksThemRead() throws Exception {
        // bob (2) follows erin (5), and alice (1) likes erin's post, which gives erin two new
        // notifications.
        follow("2", "5");
        Backend.op("like_unlike_image&user_id=1&item_id=" + post("5", "Tulips", "") + "&battle_id=0&img_id=1&type=like");
        Backend.login("erin");
        NotificationsFragment list = openLoaded();
        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(View.VISIBLE, row(list, "@alice Liked your posting.").findViewById(R.id.tvNew).getVisibility());
        assertEquals(View.VISIBLE, row(list, "@bob is now following you.").findViewById(R.id.tvNew).getVisibility());
        // Opening the list is expected to clear the bubble, the server's count and each row's
        // is_new flag.
        Backend.idleUntil(() -> tab.findViewById(R.id.tvNotificationCount_rl).getVisibility() == View.GONE);
        assertEquals("0", searchUser("5").getString("notification_cnt"));
        assertEquals("0", notifications("5").getJSONObject(0).getString("is_new"));

        // dave's new follow gives a third row. Only that row is new, because bob's was marked read
        // on the first visit.
        follow("4", "5");
        list = openLoaded();
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals(View.VISIBLE, row(list, "@dave is now following you.").findViewById(R.id.tvNew).getVisibility());
        assertEquals(View.GONE, row(list, "@bob is now following you.").findViewById(R.id.tvNew).getVisibility());
    }

    // J-NOTIFICATION-OPEN, and its check
    @Test
    public void aTapOpensTheScreenOfTheNotificationsType() throws Exception {
        // alice and bob follow each other.
        follow("2", "1");
        follow("1", "2");
        // erin likes alice's post "Mine".
        Backend.op("like_unlike_image&user_id=5&item_id=" + post("1", "Mine", "") + "&battle_id=0&img_id=2&type=like");
        String bobs = post("2", "Bobs", "");
        // erin comments on bob's post, mentioning alice.
        Backend.op("save_comment&user_id=5&item_id=" + bobs + "&battle_id=0&img_id=1&comment_detail=hi%20@alice&usernames=alice&hashtags=&item_user_id=2");
        // bob invites alice to a battle, and the invited list supplies its id.
        Backend.op("save_battlezone&user1_id=2&user2_id=1&battle_type=2&battle_title=Duel&image1_title=Hello");
        JSONObject battle = Backend.op("get_battlezones&type=invited&user_id=1&curr_user_id=1").getJSONArray("dictionary").getJSONObject(0);
        // erin comments on that battle, which belongs to alice.
        Backend.op("save_comment&user_id=5&item_id=0&battle_id=" + battle.getString("battle_id") + "&img_id=1&comment_detail=go&usernames=&hashtags=&item_user_id=1");
        // Index 2 is checked to be the mention before the test uses its comment_id.
        JSONObject mention = notifications("1").getJSONObject(2);
        assertEquals("mention", mention.getString("type"));
        // carol's post mentions alice. The check below expects it to be out of alice's view.
        post("3", "Secret", "alice");
        Backend.login("alice");
        NotificationsFragment list = openLoaded();

        row(list, "@bob is now following you.").performClick();
        // user is checked for null first, because the profile loads its user after the fragment
        // appears.
        Backend.idleUntil(() -> current() instanceof ProfileFragment && ((ProfileFragment) current()).user != null
                && "bob".equals(((ProfileFragment) current()).user.getUsername()));
        list = back();
        row(list, "@erin Liked your posting.").performClick();
        Backend.idleUntil(() -> current() instanceof SinglePostWithCommentsFragment);
        assertEquals("Mine", ((SinglePostWithCommentsFragment) current()).item.getTitle());
        list = back();
        row(list, "@erin has mentioned you in a comment.").performClick();
        Backend.idleUntil(() -> current() instanceof SinglePostWithCommentsFragment);
        assertEquals(bobs, ((SinglePostWithCommentsFragment) current()).item.getItemId());
        // The mention opens the post at the mentioned comment, not only at the post.
        assertEquals(mention.getString("comment_id"), ((SinglePostWithCommentsFragment) current()).commentId);
        list = back();
        row(list, "@bob invited you to start a battle.").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(battle.getString("battle_id"), ((BattleAcceptFragment) current()).battleZone.getBattleId());
        list = back();
        row(list, "@erin posted a comment to your photo.").performClick();
        Backend.idleUntil(() -> current() instanceof SingleBattleWithCommentsFragment);
        assertEquals(battle.getString("battle_id"), ((SingleBattleWithCommentsFragment) current()).battleZone.getBattleId());
        // check: a post I may not see (carol's, private)
        row(back(), "@carol has mentioned you in a post.").performClick();
        assertDialog(null, "Post is no longer available.");

        // alice asks to follow carol, so carol's list gets a request row that opens
        // FollowRequestFragment.
        follow("1", "3");
        Backend.login("carol");
        row(openLoaded(), "@alice wants to follow you.").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof FollowRequestFragment);
    }

    // J-NOTIFICATION-NAME
    @Test
    public void theNameInAMessageOpensThatProfile() throws Exception {
        // dave (4) and erin (5) follow bob.
        follow("4", "2");
        follow("5", "2");
        Backend.login("bob");
        NotificationsFragment list = openLoaded();
        tapName(row(list, "@dave is now following you."));
        Backend.idleUntil(() -> current() instanceof ProfileFragment && "4".equals(((ProfileFragment) current()).user.getUserId()));
        tapName(row(back(), "@erin is now following you."));
        Backend.idleUntil(() -> current() instanceof ProfileFragment && "5".equals(((ProfileFragment) current()).user.getUserId()));
    }

    // J-PUSH
    @Test
    public void aPushPostsNotification1AndCounts_andBumpsTheBubbleOfTheOpenTab() throws Exception {
        Backend.login("alice");
        // nid "f" marks a follow push. From a clean start, one push makes the unread count 1.
        push("@bob is now following you.", "f");
        assertEquals(1, unread());
        Intent open = opened();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        // The notification opens HomeActivity and carries the message and nid as extras.
        assertEquals("@bob is now following you.", open.getStringExtra("msg"));
        assertEquals("f", open.getStringExtra("nid"));

        tab = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        String unread = searchUser("1").getString("notification_cnt");
        // Waits until the logged-in user's count matches the server's, so the bubble's base value
        // is known.
        Backend.idleUntil(() -> unread.equals(LoginJsonParser.getUser().getNotificationCnt()));
        // With ProfileActivity on top, the service is expected to target that tab instead of
        // HomeActivity.
        onTop(ProfileActivity.class);
        int before = unread();
        push("@erin Liked your posting.", "l");
        assertEquals(before + 1, unread());
        assertEquals(ProfileActivity.class.getName(), opened().getComponent().getClassName());
        View bubble = tab.findViewById(R.id.bottombar).findViewById(R.id.tvNotificationCount_rl);
        // For example, a server count of "3" makes the bubble read "4" after one push.
        assertEquals(String.valueOf(Integer.parseInt(unread) + 1), ((TextView) bubble.findViewById(R.id.tvNotificationCount)).getText().toString());
        assertTrue(bubble.isShown());
    }

    // J-PUSH-DIALOG
    @Test
    public void theTabOpenedByAPushShowsItsDialog() throws Exception {
        Backend.login("alice");
        // Both pushes share one notification id, so opened() returns the second, the win.
        push("@bob has rejected to Battle with you", "r");
        push("You won the Duel", "w");
        Robolectric.buildActivity(HomeActivity.class, opened()).setup();
        assertDialog("Congratulations!", "You have just won the battle.");

        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        tab = profile.get();
        onTop(ProfileActivity.class);
        push("@bob has accepted a Battle with you", "a");
        // Hands the pushed intent to the running tab the way a re-launch would: pause, new intent,
        // resume.
        profile.pause().newIntent(opened()).resume();
        assertDialog("Notification", "@bob has accepted a Battle with you");
        // The confirm button leads to BattleZoneActivity.
        messageDialog().findViewById(R.id.btnRight).performClick();
        assertEquals(BattleZoneActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    // J-PUSH-DIALOG: "d" is an alert, a refusal is information, a follow or a like needs no dialog
    @Test
    public void pushDialogsByKind() throws Exception {
        Backend.login("alice");
        Backend.op("like_unlike_image&user_id=2&item_id=" + post("1", "Tulips", "") + "&battle_id=0&img_id=1&type=like");
        // Each row gives the nid, the message and the expected dialog title.
        String[][] kinds = {{"d", "It is a draw", "Alert"}, {"r", "@bob has rejected to Battle with you", "Notification"}};
        for (String[] kind : kinds) {
            Robolectric.buildActivity(HomeActivity.class, pushIntent(kind[1], kind[0])).setup();
            assertDialog(kind[2], kind[1]);
        }
        // The refusal's dialog. Follow and like pushes must leave it as the latest message dialog.
        Dialog last = messageDialog();
        // The second message is the like notification's text as the server wrote it.
        for (String msg : new String[]{"@bob is now following you.", notifications("1").getJSONObject(0).getString("msg")}) {
            Robolectric.buildActivity(HomeActivity.class, pushIntent(msg, "f")).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // msg labels the assertion, so a failure names the push that showed a dialog.
            assertEquals(msg, last, messageDialog());
        }
    }

    private NotificationsFragment back() {
        // Pops the opened screen synchronously and idles, so the list is back before rows are
        // read.
        tab.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationsFragment) current();
    }

    private static void tapName(View row) {
        TextView name = row.findViewById(R.id.tvName);
        ((Spanned) name.getText()).getSpans(0, name.length(), ClickableSpan.class)[0].onClick(name);
    }

    private static int unread() {
        // The count the service keeps in preferences, 0 if it has never been written.
        return TordenorApp.tordenorPrefs.getInt(Share.unread_message, 0);
    }

    private static JSONObject searchUser(String id) throws Exception {
        // An empty search from the profile returns the user's own record first, including
        // notification_cnt.
        return Backend.op("search_user&from_profile=1&search=&user_id=" + id + "&curr_user_id=" + id).getJSONArray("dictionary").getJSONObject(0);
    }

    /** FCM's part: hands the service a data message as the server sends it. */
    private static void push(String message, String nid) {
        // Builds a data message with "message" and "extra". For example, nid "f" gives extra
        // {"nid":"f"}.
        RemoteMessage m = new RemoteMessage.Builder("1001@fcm.googleapis.com")
                .addData("message", message).addData("extra", "{\"nid\":\"" + nid + "\"}").build();
        // Creates the service and calls onMessageReceived directly, then idles so posted work
        // runs.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(m);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen notification 1 opens. */
    private static Intent opened() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every push uses NOTIFICATION_ID, so this reads the most recent one.
        Notification n = shadowOf(manager).getNotification(MyFirebaseMessagingService.NOTIFICATION_ID);
        // The saved intent inside the notification's content PendingIntent is the one a tap would
        // start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static Intent pushIntent(String msg, String nid) {
        // The same extras that a notification's intent carries, used without a push.
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("msg", msg).putExtra("nid", nid);
    }

    /** The task list the service reads: activity on top of the app's task. */
    private static void onTop(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the running task list with a single task whose top is the given activity.
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    private Fragment current() {
        return tab.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** The row whose message is msg. */
    private static View row(NotificationsFragment list, String msg) {
        ListView listView = list.getListView();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // Passing a null convertView builds a new row for each index, so rows off screen can
            // be found too.
            View row = list.getListAdapter().getView(i, null, listView);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(msg)) {
                return row;
            }
        }
        // Fails the test when no row carries that message.
        throw new AssertionError("no row " + msg);
    }

    private static JSONArray notifications(String userId) throws Exception {
        return Backend.op("get_notifications&user_id=" + userId).getJSONArray("dictionary");
    }

    /** A text post of userId, mentioning the usernames, made through the server; returns its id. */
    static String post(String userId, String title, String usernames) throws Exception {
        // The title goes into the query unencoded, so the tests pass single words. The first item
        // of the user's items is read back as the new post's id.
        Backend.op("save_item&user_id=" + userId + "&item_type=2&title=" + title + "&image1_title=A&image2_title=B&usernames=" + usernames);
        return Backend.op("get_items&user_id=" + userId + "&from_profile=1&curr_user_id=" + userId)
                .getJSONArray("dictionary").getJSONObject(0).getString("item_id");
    }

    private static void follow(String from, String to) throws Exception {
        // An empty is_accept sends a plain follow, which becomes a request if the target is
        // private.
        Backend.op("follow_user&user_id=" + from + "&follow_user_id=" + to + "&is_accept=&curr_user_id=" + from);
    }

    /** The latest info or confirm dialog shown (progress dialogs left out), or null. */
    private static Dialog messageDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog. Only info and confirm dialogs have tvMiddleText, so
        // progress dialogs are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).findViewById(R.id.tvMiddleText) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    static void assertDialog(String title, String message) throws Exception {
        // Waits until a message dialog is showing. A null title skips the title check.
        Backend.idleUntil(() -> messageDialog() != null && messageDialog().isShowing());
        if (title != null) {
            assertEquals(title, ((TextView) messageDialog().findViewById(R.id.tvTitleText)).getText().toString());
        }
        assertEquals(message, ((TextView) messageDialog().findViewById(R.id.tvMiddleText)).getText().toString());
    }
}
