/*
 * Tests the profile screens under Robolectric against the Backend helper. The class setup seeds
 * posts and tags for five named users once, and each test starts a new app process whose
 * AsyncTasks wait on a paused executor. Tests log in, build ProfileActivity or stack a
 * ProfileFragment inside it, and call settle() so that each queued task runs and its result
 * reaches the main looper before any view is read. Helpers turn names into numeric ids by their
 * place in USERS, read text and rows from the fragment on screen, and fake clicks, flings and link
 * taps.
 */
package com.tordenor;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tordenor.adapter.GridTypeItemListAdapter;
import com.tordenor.adapter.ItemsListAdapter;
import com.tordenor.app.Share;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.SharedPref;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own and other users' profiles: header, posts, paging, views, tagged posts, avatar and bio links. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Executor that startApp() sends the app's AsyncTasks to. Nothing queued on it runs until
     * settle() calls runNext(), so the test decides when each background job goes ahead. A new one
     * is made for every test.
     */
    static PausedExecutorService tasks;

    /**
     * A user's numeric id is their index here, so alice is 1, bob 2 and so on up to erin 5. The
     * first slot keeps the first name off id 0, and a name not in the list maps to -1.
     */
    static final String[] USERS = {"", "alice", "bob", "carol", "dave", "erin"};

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once for the whole class, so the seeded posts and tags are made once for all the
        // tests rather than once per test.
        Backend.start();
        post("alice", "1", "alice_photo");
        post("alice", "2", "alice_text");
        // bob gets twelve posts, two more than the ten that fill his first page below, so paging
        // has a second page with two posts on it.
        for (int i = 1; i <= 12; i++) {
            post("bob", "2", "bob_" + i);
        }
        // bob's page 1 comes newest first (bob_12 down to bob_3), so index 9 is bob_3, and user 1,
        // alice, is tagged on it; the tagged test expects bob_3 for alice.
        tag("bob", 9, "1");
        post("carol", "2", "carol_text");
        post("erin", "1", "erin_photo");
        // Index 0 is erin's newest post, erin_photo, which tags both alice (1) and bob (2).
        tag("erin", 0, "1,2");
    }

    @Before
    public void startProcess() {
        // Each test gets its own process and executor, so work queued in one test is not run by
        // the next test's settle().
        startApp();
    }

    /** The app's process, its AsyncTasks held for settle(). */
    static void startApp() {
        Backend.startProcess();
        // The old executor is dropped, so tasks still queued on it are never run by this test's
        // settle().
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    static String id(String name) {
        // For example, id("carol") gives "3", and an unknown name gives "-1" because indexOf finds
        // no match.
        return String.valueOf(Arrays.asList(USERS).indexOf(name));
    }

    /** The Profile tab of the logged-in name, loaded. */
    static ProfileActivity profileTab(String name) throws Exception {
        // The login has to come before setup(), because the activity checks the login state while
        // it is created; the logged-out test relies on that.
        Backend.login(name);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // setup() only queues the profile's requests; settle() runs them so the header and posts
        // are filled before the caller reads them.
        settle();
        return a;
    }

    /** name's profile as the search list opens it, with the row's user (flags relative to me). */
    static void openProfile(AppCompatActivity a, String name) throws Exception {
        // Parses the server's own record of name, as seen by the logged-in user, into a User. The
        // fragment then gets the same follow and privacy flags that a search row would carry.
        User user = new Gson().fromJson(seenBy(LoginJsonParser.getUser().getUsername(), name).toString(), User.class);
        // Every call stacks a new profile on top of the current screen, so back returns to the
        // previous one and screen(a) finds the newest one.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer,
                ProfileFragment.getInstance(user, ProfileFragment.TYPE_OTHER_USER_PROFILE, "Search"), "ProfileFragment")
                .addToBackStack("ProfileFragment").commit();
        settle();
    }

    /** name as the server shows it to me (search_user by id). */
    static JSONObject seenBy(String me, String name) throws Exception {
        // For example, seenBy("alice", "bob") sends user_id=2 and curr_user_id=1 and returns the
        // first entry of the dictionary array.
        return Backend.op("search_user&from_profile=1&user_id=" + id(name) + "&curr_user_id=" + id(me))
                .getJSONArray("dictionary").getJSONObject(0);
    }

    /** Runs the app's AsyncTasks one at a time, each result handled on the main looper before the next starts. */
    static void settle() {
        // Idling first delivers results from tasks that are already done. Each runNext() then runs
        // one queued task and the next idle delivers its result. The loop stops after a final idle
        // once runNext() finds the queue empty, which also catches tasks that handlers queued
        // while idling.
        do {
            shadowOf(getMainLooper()).idle();
        } while (tasks.runNext());
    }

    /** Settles until the condition holds, for at most 10 s (replies of the app's other HTTP clients). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        Backend.idleUntil(() -> {
            // Each check settles first, so queued tasks and looper callbacks keep moving while the
            // replies of other clients arrive between checks.
            settle();
            return condition.getAsBoolean();
        });
    }

    static Fragment screen(AppCompatActivity a) {
        // Returns the fragment now in the container, which is the profile most recently stacked by
        // openProfile.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** A view of the current screen (the activity's own views, e.g. the header bar, when not there). */
    static View view(AppCompatActivity a, int id) {
        // Needs a fragment in the container. Looks inside its view first and falls back to the
        // activity when the fragment has no view with that id.
        View v = screen(a).getView().findViewById(id);
        return v != null ? v : a.findViewById(id);
    }

    static String text(AppCompatActivity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    static void click(AppCompatActivity a, int id) {
        view(a, id).performClick();
        // Only the main looper is idled, so a click that starts an AsyncTask leaves it queued;
        // tests that load data call settle() afterwards.
        shadowOf(getMainLooper()).idle();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d.findViewById(R.id.tvMiddleText);
        // Gives "" while the latest dialog is dismissed or has no middle text, so await() can poll
        // it until the expected message appears.
        return d.isShowing() && message != null ? message.getText().toString() : "";
    }

    static void post(String name, String type, String title) throws Exception {
        // The type string and title go into the query exactly as given; the seeds use "1" for
        // photo posts and "2" for text posts.
        Backend.op("save_item&item_type=" + type + "&title=" + title + "&user_id=" + id(name));
    }

    /** Tags the users (comma list of ids) on name's post number index, newest first. */
    static void tag(String name, int index, String userIds) throws Exception {
        // Reads only page 1 of name's own posts, so index has to point inside that first page.
        String itemId = Backend.op("get_items&from_profile=1&page=1&user_id=" + id(name))
                .getJSONArray("dictionary").getJSONObject(index).getString("item_id");
        // tagged_userids takes the comma list as given, so "1,2" tags alice and bob together.
        Backend.op("set_tagged_users&battle_id=0&item_id=" + itemId + "&tagged_userids=" + userIds);
    }

    static ListView list(AppCompatActivity a) {
        // profile_lv holds the profile header rows and the post rows in both the list and the grid
        // mode.
        return (ListView) view(a, R.id.profile_lv);
    }

    /** The rows of a list below its header rows: in the profile, list rows or grid rows of two posts. */
    static int rows(ListView lv) {
        // In grid mode one row holds two posts: bob's 10 posts make 5 rows, and alice's 2 posts
        // make 1 row.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount();
    }

    static int rows(AppCompatActivity a) {
        return rows(list(a));
    }

    static Object shownAdapter(AppCompatActivity a) {
        // ListView wraps its adapter in a HeaderViewListAdapter once it has header views, so the
        // adapter the profile set is found inside that wrapper.
        return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
    }

    /** The titles the post rows show, top down. */
    static List<String> titles(AppCompatActivity a) {
        ListView lv = list(a);
        List<String> titles = new ArrayList<>();
        // Each row is built fresh with getView and no recycled view, so the titles come from the
        // adapter's data and not from whatever is laid out; every row needs a tvTitle view.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            titles.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    /** A fling to the end of the list, and the 2 s the profile waits before it pages again. */
    static void fling(AppCompatActivity a) throws InterruptedException {
        ListView lv = list(a);
        // Calls the profile's own scroll listener directly rather than scrolling the list: fling
        // state, then a scroll whose first visible item is the last row, then idle.
        AbsListView.OnScrollListener listener = shadowOf(lv).getOnScrollListener();
        listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        listener.onScroll(lv, lv.getCount() - 1, 1, lv.getCount());
        listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // settle() runs the page request that the scroll to the end may have queued. The 2 s idle
        // then moves the looper clock past the wait, so a later fling can page again.
        settle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test // J-MY-PROFILE
    public void profileTabShowsOwnHeaderAndPosts() throws Exception {
        // alice has two posts, and titles come newest first, so her text post is listed before her
        // photo post.
        ProfileActivity a = profileTab("alice");
        assertEquals("Alice Anders", text(a, R.id.tvTitle));
        assertEquals("Photos of mountains.", text(a, R.id.tvBio));
        assertEquals("2", text(a, R.id.tvPost));
        assertEquals(Arrays.asList("alice_text", "alice_photo"), titles(a));

        // A second profileTab logs carol in and builds a new activity; on her own profile her post
        // is listed and the private notice stays hidden.
        a = profileTab("carol");
        assertEquals("Private account.", text(a, R.id.tvBio));
        assertEquals(Arrays.asList("carol_text"), titles(a));
        assertEquals(View.GONE, view(a, R.id.tvPrivate).getVisibility());
    }

    @Test // J-MY-PROFILE: not logged in
    public void profileTabWhenLoggedOutOpensMain() throws Exception {
        Backend.login("alice");
        // The user data stays in place but the login flag is cleared, so the activity sends the
        // user to MainActivity while it is being set up, and no settle() is needed.
        SharedPref.saveBooleanToPref(RuntimeEnvironment.getApplication(), Share.isLogin, false);
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // J-USER-PROFILE
    public void otherProfileShowsPostsOrPrivateNotice() throws Exception {
        ProfileActivity a = profileTab("alice");
        openProfile(a, "bob");
        assertEquals("bob", text(a, R.id.tvTitle));
        assertEquals("Follow", text(a, R.id.btnSettings1));
        // Only the first page of bob's twelve posts is shown, ten of them, newest first.
        assertEquals(10, titles(a).size());
        assertEquals("bob_12", titles(a).get(0));
        assertEquals(View.GONE, view(a, R.id.tvPrivate).getVisibility());

        // Seen by alice, carol's post count still shows, but her posts are hidden behind the
        // private notice.
        openProfile(a, "carol");
        assertEquals("carol", text(a, R.id.tvTitle));
        assertEquals("1", text(a, R.id.tvPost));
        assertEquals(View.VISIBLE, view(a, R.id.tvPrivate).getVisibility());
        assertEquals(0, rows(a));

        // dave has no posts of his own, so only his header is checked here.
        openProfile(a, "dave");
        assertEquals("Bio", text(a, R.id.tvBio));
    }

    @Test // J-USER-PROFILE by name, from a follow notification (S-9)
    public void profileOpenedByNameShowsOnlyThatUser() throws Exception {
        // A follow_user request with user_id 3 and follow_user_id 1 gives alice (id 1) a
        // notification that names carol.
        Backend.op("follow_user&is_accept=&user_id=3&follow_user_id=1");
        ProfileActivity a = profileTab("alice");
        click(a, R.id.lnrNotifications);
        settle();
        ListView notifications = (ListView) view(a, android.R.id.list);
        // The first notification row is built with getView and clicked, which opens carol's
        // profile by her name.
        notifications.getAdapter().getView(0, null, notifications).performClick();
        settle();
        assertEquals("carol", text(a, R.id.tvTitle));
        assertEquals(View.VISIBLE, view(a, R.id.tvPrivate).getVisibility());
        assertEquals(0, rows(a));
    }

    @Test // J-PROFILE-REFRESH
    public void refreshReloadsOwnPostsAtTheTop() throws Exception {
        ProfileActivity a = profileTab("erin");
        // The count is read rather than fixed, so the check holds no matter how many posts erin
        // already has.
        int before = rows(a);
        post("erin", "2", "erin_new");
        // ivRight is the refresh button, found in the activity's header bar through view()'s
        // fallback.
        click(a, R.id.ivRight);
        settle();
        assertEquals(before + 1, rows(a));
        assertEquals("erin_new", titles(a).get(0));
        assertEquals(String.valueOf(before + 1), text(a, R.id.tvPost));
        // A smooth-scroll position of 0 shows that the refresh also scrolled the list back to the
        // top.
        assertEquals(0, shadowOf(list(a)).getSmoothScrolledPosition());
    }

    @Test // J-PROFILE-REFRESH after a post opened from the grid (S-11)
    public void refreshWorksAfterBackFromAPostOfTheGrid() throws Exception {
        ProfileActivity a = profileTab("erin");
        click(a, R.id.btnViewOption1);
        // Grid mode: index 1 is the first row below the header, and imageView1 is its left cell,
        // which opens a single post.
        list(a).getAdapter().getView(1, null, list(a)).findViewById(R.id.imageView1).performClick();
        settle();
        assertTrue(screen(a) instanceof SinglePostWithCommentsFragment);
        // Back must return to the profile and leave refresh working, which the post count checks
        // after a new post.
        a.onBackPressed();
        settle();
        int before = Integer.parseInt(text(a, R.id.tvPost));
        post("erin", "2", "erin_after");
        click(a, R.id.ivRight);
        settle();
        assertEquals(String.valueOf(before + 1), text(a, R.id.tvPost));
    }

    @Test // J-PROFILE-MORE
    public void flingLoadsTheNextPageUntilNoneIsLeft() throws Exception {
        ProfileActivity a = profileTab("bob");
        assertEquals(10, rows(a));
        fling(a);
        // The fling fetched page 2: bob's last two posts, which brings the list to all twelve,
        // with bob_1 at the bottom.
        assertEquals(12, rows(a));
        assertEquals("bob_1", titles(a).get(11));
        // Two more flings find no further page and leave the twelve rows as they are.
        fling(a);
        fling(a);
        assertEquals(12, rows(a));

        a = profileTab("alice");
        // Viewing bob's profile as alice pages the same way.
        openProfile(a, "bob");
        fling(a);
        assertEquals(12, rows(a));
    }

    @Test // J-PROFILE-VIEW
    public void listAndGridButtonsSwitchTheAdapter() throws Exception {
        ProfileActivity a = profileTab("alice");
        click(a, R.id.btnViewOption1);
        assertTrue(shownAdapter(a) instanceof GridTypeItemListAdapter);
        // alice's two posts fill one grid row.
        assertEquals(1, rows(a));
        // The left cell is her newest post, the text post, and it shows ic_comm_select. The right
        // cell, her photo post, has no drawable or a different one.
        View row = list(a).getAdapter().getView(1, null, list(a));
        ImageView text = row.findViewById(R.id.imageView1), photo = row.findViewById(R.id.imageView3);
        assertEquals(R.drawable.ic_comm_select, shadowOf(text.getDrawable()).getCreatedFromResId());
        assertTrue(photo.getDrawable() == null
                || shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.ic_comm_select);
        click(a, R.id.btnViewOption);
        assertTrue(shownAdapter(a) instanceof ItemsListAdapter);
        // Back in list mode, each post is one row again.
        assertEquals(2, rows(a));

        openProfile(a, "bob");
        click(a, R.id.btnViewOption1);
        // bob's ten loaded posts make 5 grid rows.
        assertEquals(5, rows(a));
        click(a, R.id.btnViewOption);
        // settle() lets any loading that the switch back to the list starts finish before the rows
        // are counted.
        settle();
        assertEquals(10, rows(a));
    }

    @Test // J-TAGGED
    public void taggedButtonShowsPostsIAmTaggedIn() throws Exception {
        ProfileActivity bob = profileTab("bob");
        click(bob, R.id.btnTagged);
        // Tagged posts arrive through another HTTP client, so await() polls until they show; bob
        // is tagged only on erin_photo.
        await(() -> rows(bob) == 1);
        assertEquals(Arrays.asList("erin_photo"), titles(bob));

        ProfileActivity alice = profileTab("alice");
        click(alice, R.id.btnTagged);
        await(() -> titles(alice).size() == 2);
        // alice is tagged on erin_photo and on bob_3, and they are listed in that order.
        assertEquals(Arrays.asList("erin_photo", "bob_3"), titles(alice));

        ProfileActivity carol = profileTab("carol");
        click(carol, R.id.btnTagged);
        // carol is tagged on nothing, so an Alert dialog says so and her list stays empty.
        await(() -> dialogText().equals("No Tagged post found"));
        assertEquals("Alert", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitleText)).getText().toString());
        assertEquals(0, rows(carol));
    }

    @Test // J-TAGGED: a fling there pages nothing (S-10)
    public void flingInTaggedModeLeavesOwnPostPagingAlone() throws Exception {
        ProfileActivity a = profileTab("bob");
        click(a, R.id.btnTagged);
        await(() -> rows(a) == 1);
        // A fling in tagged mode leaves the tagged list unchanged.
        fling(a);
        assertEquals(Arrays.asList("erin_photo"), titles(a));
        click(a, R.id.btnViewOption1);
        fling(a);
        // 6 grid rows means all twelve of bob's own posts: the grid fling still fetched page 2, so
        // the earlier tagged-mode fling had not moved his paging.
        assertEquals(6, rows(a));
    }

    @Test // J-AVATAR
    public void avatarTapEnlargesAndTapCloses() throws Exception {
        ProfileActivity a = profileTab("alice");
        // The first pass tries alice's own profile, and the second pass tries dave's profile as
        // alice sees it.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                openProfile(a, "dave");
            }
            click(a, R.id.ivPic);
            assertEquals(View.VISIBLE, view(a, R.id.bigimg).getVisibility());
            click(a, R.id.bigview);
            assertEquals(View.GONE, view(a, R.id.bigimg).getVisibility());
        }
    }

    @Test // J-BIO-LINK
    public void bioLinksOpenTheBrowser() throws Exception {
        ProfileActivity a = profileTab("alice");
        openProfile(a, "bob");
        TextView bio = (TextView) view(a, R.id.tvBio);
        // The bio text carries URLSpans; the first one and the last one are each tapped.
        URLSpan[] links = ((Spanned) bio.getText()).getSpans(0, bio.length(), URLSpan.class);
        links[0].onClick(bio);
        Intent browser = shadowOf(a).getNextStartedActivity();
        // Tapping a span starts a VIEW intent whose data is that span's URL.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://bob.example/street", browser.getDataString());
        links[links.length - 1].onClick(bio);
        assertEquals("http://photos.example/bob", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
