/*
 * Robolectric tests that drive ProfileActivity against the local Backend and check following,
 * follow requests, unfollowing, the follower and following lists, blocking and unblocking. Each
 * test sets up relations through Backend.op and then taps through the app. It reads the result
 * back with flag, which returns one field of another user's record as a given user sees it. The
 * backend starts once per class with one post each by carol and erin, and the app is restarted
 * before every test. After every test, clearRelations reads the server's /__state and undoes every
 * follow, request and block listed there, so tests do not depend on each other's order.
 */
package com.tordenor;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordenor.app.Share;
import com.tordenor.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.tordenor.ProfileJobsTest.await;
import static com.tordenor.ProfileJobsTest.click;
import static com.tordenor.ProfileJobsTest.dialogText;
import static com.tordenor.ProfileJobsTest.id;
import static com.tordenor.ProfileJobsTest.openProfile;
import static com.tordenor.ProfileJobsTest.post;
import static com.tordenor.ProfileJobsTest.profileTab;
import static com.tordenor.ProfileJobsTest.rows;
import static com.tordenor.ProfileJobsTest.screen;
import static com.tordenor.ProfileJobsTest.seenBy;
import static com.tordenor.ProfileJobsTest.settle;
import static com.tordenor.ProfileJobsTest.text;
import static com.tordenor.ProfileJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following, follow requests and blocking, from the profiles and lists the app opens them from. */
@RunWith(RobolectricTestRunner.class)
public class FollowJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // The backend has to be running before post can create anything through it.
        Backend.start();
        // These two posts are the rows that the unfollow and block tests count on carol's and
        // erin's profiles.
        post("carol", "2", "carol_post");
        post("erin", "2", "erin_post");
    }

    @Before
    public void startProcess() {
        // Every test gets a fresh app, so screens and fragments left by an earlier test are not
        // reused.
        ProfileJobsTest.startApp();
    }

    /** Each test starts with no follows, requests or blocks (undoes those /__state holds), and as the app starts. */
    @After
    public void clearRelations() throws Exception {
        // Share fields are static and outlive activities within the test JVM, so this flag is put
        // back to false by hand.
        Share.refresh_fol_unFol = false;
        JSONObject state = new JSONObject(Utility.getData("http://www.photoapp.example/__state"));
        // Each pair maps a list key in the state to the backend op that undoes one of its entries,
        // where "to" is the entry's target and "from" is the acting user.
        String[][] undo = {{"follows", "unfollow_user&unfollow_user_id="},
                {"followRequests", "delete_follow_request&follower_id="}, {"blocks", "unblock_user&unblock_user_id="}};
        for (String[] u : undo) {
            JSONArray pairs = state.getJSONArray(u[0]);
            for (int i = 0; i < pairs.length(); i++) {
                // For example, a follows entry {from:"1", to:"2"} sends
                // "unfollow_user&unfollow_user_id=2&user_id=1". An empty list sends nothing.
                Backend.op(u[1] + pairs.getJSONObject(i).getString("to") + "&user_id=" + pairs.getJSONObject(i).getString("from"));
            }
        }
    }

    /** me follows other (is_accept ""), or accepts other's request (is_accept "1"). */
    static void follow(String me, String other, String isAccept) throws Exception {
        // Names become backend ids through id() before the call.
        Backend.op("follow_user&is_accept=" + isAccept + "&user_id=" + id(me) + "&follow_user_id=" + id(other));
    }

    /**
     * Values come back as strings, so the tests compare them with "0" and "1".
     */
    static String flag(String me, String other, String key) throws Exception {
        return seenBy(me, other).getString(key);
    }

    /**
     * Taps the profile's main button and waits until its label becomes expected. The label
     * changing is the sign that the reply was handled, so flag reads made afterwards see the new
     * server state.
     */
    private static void clickAndWait(ProfileActivity a, String expected) throws Exception {
        click(a, R.id.btnSettings1);
        await(() -> text(a, R.id.btnSettings1).equals(expected));
    }

    /** Waits until the "please wait..." dialog of the last request closes (its reply handled). */
    static void awaitProgress() throws InterruptedException {
        // The dialog reference is taken before waiting, so this must be called right after the tap
        // that shows it, or it would wait on an older dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> !progress.isShowing());
    }

    /** Row i of the list on screen (below its header rows), as the user sees it. */
    static View row(ListView lv, int i) {
        // Idling the main looper first lets pending adapter and layout work run, because
        // getChildAt only returns children that have been laid out.
        shadowOf(getMainLooper()).idle();
        // Header rows come first among the children, so with one header, row 0 is child 1.
        return lv.getChildAt(lv.getHeaderViewsCount() + i);
    }

    static String rowText(ListView lv, int i, int id) {
        return ((TextView) row(lv, i).findViewById(id)).getText().toString();
    }

    @Test // J-FOLLOW
    public void followPublicFollowsAtOncePrivateMakesARequest() throws Exception {
        ProfileActivity a = profileTab("alice");
        openProfile(a, "bob");
        // Before the tap, bob's profile offers Follow.
        assertEquals("Follow", text(a, R.id.btnSettings1));
        clickAndWait(a, "Unfollow");
        assertEquals("1", flag("alice", "bob", "followed_by_curr_user"));

        openProfile(a, "carol");
        // carol's profile answers with a pending request, not a follow, so both flags are checked
        // below.
        clickAndWait(a, "Requested");
        assertEquals("1", flag("alice", "carol", "follow_requested_by_curr_user"));
        assertEquals("0", flag("alice", "carol", "followed_by_curr_user"));
        // The private notice stays because alice still does not follow carol.
        assertEquals(View.VISIBLE, view(a, R.id.tvPrivate).getVisibility());
    }

    @Test // J-CANCEL-REQUEST
    public void requestedWithdrawsTheRequest() throws Exception {
        // Sets up a pending request from erin to carol, so the button starts as Requested.
        follow("erin", "carol", "");
        ProfileActivity a = profileTab("erin");
        openProfile(a, "carol");
        assertEquals("Requested", text(a, R.id.btnSettings1));
        clickAndWait(a, "Follow");
        assertEquals("0", flag("erin", "carol", "follow_requested_by_curr_user"));

        clickAndWait(a, "Requested");
        clickAndWait(a, "Follow");
        // carol's own record counts her pending requests. It reads 0 only if the second request
        // was withdrawn too.
        assertEquals("0", flag("carol", "carol", "follow_request_cnt"));
    }

    @Test // J-UNFOLLOW
    public void unfollowEndsTheFollow() throws Exception {
        follow("bob", "erin", "");
        follow("bob", "carol", "");
        // With "1", carol accepts bob's pending request, so bob follows carol as well as erin.
        follow("carol", "bob", "1");
        ProfileActivity a = profileTab("bob");
        for (String name : new String[]{"erin", "carol"}) {
            openProfile(a, name);
            assertEquals("Unfollow", text(a, R.id.btnSettings1));
            // The single post counted here is visible while bob follows. After unfollowing, it is
            // expected to be gone.
            assertEquals(1, rows(a));
            clickAndWait(a, "Follow");
            assertEquals(0, rows(a));
            assertEquals("0", flag("bob", name, "followed_by_curr_user"));
        }
    }

    @Test // J-FOLLOW-LISTS
    public void followersAndFollowingListsFilterAndOpenProfiles() throws Exception {
        follow("bob", "alice", "");
        follow("erin", "alice", "");
        follow("alice", "dave", "");
        ProfileActivity a = profileTab("alice");
        // bob and erin follow alice, so the header reads 2.
        assertEquals("2", text(a, R.id.tvFollowers));
        click(a, R.id.lnrFollowers);
        // The 500 ms let delayed UI work run before the list is looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView lv = (ListView) view(a, R.id.follow_lv);
        await(() -> rows(lv) == 2);
        assertEquals("FOLLOWERS", text(a, R.id.tvTitle));
        assertEquals("bob", rowText(lv, 0, R.id.tvName));
        ((EditText) view(a, R.id.etSearch)).setText("ER");
        assertEquals(1, rows(lv));
        // The tap on the one remaining row opens erin's profile.
        row(lv, 0).performClick();
        settle();
        assertTrue(screen(a) instanceof ProfileFragment);
        assertEquals("erin", text(a, R.id.tvTitle));

        // Two back presses return from erin's profile to the list and then to alice's profile.
        a.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        a.onBackPressed();
        settle();
        click(a, R.id.lnrFollowing);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView following = (ListView) view(a, R.id.follow_lv);
        await(() -> rows(following) == 1);
        assertEquals("FOLLOWING", text(a, R.id.tvTitle));
        assertEquals("dave", rowText(following, 0, R.id.tvName));

        // erin has no followers, and the check below expects the followers link to stay on her
        // profile instead of opening an empty list.
        openProfile(a, "erin");
        assertEquals("0", text(a, R.id.tvFollowers));
        click(a, R.id.lnrFollowers);
        assertTrue(screen(a) instanceof ProfileFragment);
    }

    @Test // J-FOLLOW-LISTS, J-FOLLOW-REQUESTS opened offline and left: their wait for a connection ends with them
    public void listsLeftWhileOfflineStopWaiting() throws Exception {
        follow("erin", "carol", "");
        follow("carol", "erin", "1");
        follow("bob", "carol", "");
        ProfileActivity a = profileTab("carol");
        ConnectivityManager manager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored below.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // A null active network makes the app see itself as offline.
        connectivity.setActiveNetworkInfo(null);
        // Opens the followers list and then the requests list from the badge, leaving each with
        // back while still offline.
        for (int id : new int[]{R.id.lnrFollowers, R.id.tvFollowRequestCount}) {
            click(a, id);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            a.onBackPressed();
            settle();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Back online, the screen must still be the profile, so a list that was left does not come
        // back once the connection returns.
        connectivity.setActiveNetworkInfo(online);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(a) instanceof ProfileFragment);
    }

    @Test // J-FOLLOW-REQUESTS
    public void requestBadgeOpensRequestsToAcceptOrReject() throws Exception {
        follow("bob", "carol", "");
        follow("erin", "carol", "");
        ProfileActivity a = profileTab("carol");
        // The badge is shown through its parent's visibility.
        assertEquals(View.VISIBLE, ((View) view(a, R.id.tvFollowRequestCount).getParent()).getVisibility());
        assertEquals("2", text(a, R.id.tvFollowRequestCount));
        click(a, R.id.tvFollowRequestCount);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView lv = (ListView) view(a, R.id.follow_req_lv);
        await(() -> rows(lv) == 2);
        assertEquals("bob", rowText(lv, 0, R.id.tvUserName));
        // Accepting bob removes his row, and bob becomes a follower.
        row(lv, 0).findViewById(R.id.tvAccept).performClick();
        await(() -> rows(lv) == 1);
        assertEquals("1", flag("bob", "carol", "followed_by_curr_user"));
        assertEquals("erin", rowText(lv, 0, R.id.tvUserName));
        // Rejecting erin leaves no follow and no pending request.
        row(lv, 0).findViewById(R.id.tvReject).performClick();
        await(() -> rows(lv) == 0);
        assertEquals("0", flag("erin", "carol", "followed_by_curr_user"));
        assertEquals("0", flag("erin", "carol", "follow_requested_by_curr_user"));

        a.onBackPressed();
        settle();
        // After going back, the profile counts bob as its one follower.
        assertEquals("1", text(a, R.id.tvFollowers));
    }

    @Test // J-BLOCK
    public void blockFromTheMoreSheetEndsFollowsBothWays() throws Exception {
        // bob and alice follow each other, so the block has to end both directions. erin has no
        // relation with alice.
        follow("alice", "bob", "");
        follow("bob", "alice", "");
        ProfileActivity a = profileTab("alice");
        for (String name : new String[]{"bob", "erin"}) {
            openProfile(a, name);
            // ivRight opens the more sheet that holds the block button.
            click(a, R.id.ivRight);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnBlockPost).performClick();
            assertEquals("Are you sure you want to block " + name + " ?", dialogText());
            // Confirms the "Are you sure" dialog, and then waits for the result dialog that
            // replaces it.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
            await(() -> dialogText().startsWith(name + " has"));
            assertEquals(name + " has been blocked. You can unblock " + name
                    + " from the blocked members tab in the settings page.", dialogText());
            assertEquals("1", flag("alice", name, "blocked_by_curr_user"));
        }
        assertEquals("0", flag("alice", "bob", "followed_by_curr_user"));
        assertEquals("0", flag("alice", "bob", "following_curr_user"));
        openProfile(a, "erin");
        // erin's post is hidden from alice once erin is blocked.
        assertEquals(0, rows(a));
    }

    @Test // J-BLOCK (one tap), J-UNBLOCK
    public void taggedButtonBlocksAndUnblocks() throws Exception {
        // The loop below expects erin to be unblocked by the same button, so this block is alice's
        // on erin.
        Backend.op("block_user&user_id=1&block_user_id=5");
        ProfileActivity a = profileTab("alice");
        openProfile(a, "dave");
        // On dave, who is not blocked, one tap blocks.
        click(a, R.id.btnTagged);
        awaitProgress();
        assertEquals("1", flag("alice", "dave", "blocked_by_curr_user"));
        // A second tap on dave, and one on erin, unblock. Each profile then offers Follow again.
        for (String name : new String[]{"dave", "erin"}) {
            openProfile(a, name);
            click(a, R.id.btnTagged);
            awaitProgress();
            assertEquals("0", flag("alice", name, "blocked_by_curr_user"));
            assertEquals("Follow", text(a, R.id.btnSettings1));
            assertEquals(View.VISIBLE, view(a, R.id.btnSettings1).getVisibility());
        }
    }

    @Test // J-BLOCK (one tap and from the more sheet) when the backend can't be reached: "please wait..." closes
    public void failedBlockClosesTheProgressDialog() throws Exception {
        ProfileActivity a = profileTab("alice");
        openProfile(a, "dave");
        // With the backend stopped, both block requests fail. The test still expects each progress
        // dialog to close.
        Backend.stop();
        try {
            click(a, R.id.btnTagged);
            awaitProgress();
            click(a, R.id.ivRight);
            ShadowDialog.getLatestDialog().findViewById(R.id.btnBlockPost).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnRight).performClick();
            awaitProgress();
        } finally {
            // startBackend runs in finally, so later tests have a backend even if an assertion
            // fails. It posts again for carol and erin.
            startBackend();
        }
    }

    @Test // J-BLOCKED-LIST
    public void blockedMembersListUnblocksAndReloads() throws Exception {
        // Blocks ids 2 and 5. The rows expected below show these as bob and erin.
        Backend.op("block_user&user_id=1&block_user_id=2");
        Backend.op("block_user&user_id=1&block_user_id=5");
        ProfileActivity a = profileTab("alice");
        click(a, R.id.btnSettings);
        // Goes from the settings screen to the blocked members list.
        click(a, R.id.tvBlocked);
        settle();
        ListView lv = (ListView) view(a, R.id.blockuserlist);
        assertEquals("Blocked Members", text(a, R.id.tvTitle));
        assertEquals(2, rows(lv));
        // Rows show full names, in the order the blocks were made.
        assertEquals("Bob Berg", rowText(lv, 0, R.id.username));
        row(lv, 0).findViewById(R.id.bt_unblock).performClick();
        await(() -> rows(lv) == 1);
        assertEquals("Erin Eide", rowText(lv, 0, R.id.username));
        assertEquals("0", flag("alice", "bob", "blocked_by_curr_user"));
        row(lv, 0).findViewById(R.id.bt_unblock).performClick();
        // Unblocking the last entry hides the list instead of leaving it empty.
        await(() -> lv.getVisibility() == View.GONE);
        assertEquals("0", flag("alice", "erin", "blocked_by_curr_user"));
    }
}
