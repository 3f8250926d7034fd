/*
 * Tests the search screens under Robolectric against the Backend helper. Each test starts a new
 * process logged in as alice, seeds posts with save_item, opens SearchNewActivity from
 * HomeActivity or one of the older search activities, and waits for the lists to show what the
 * backend returns. AsyncTasks are not held here. waitFor() polls a condition while it advances the
 * main looper clock in 50 ms steps and sleeps in real time, so both the background replies and the
 * typing delay get through. Helpers read rows through the adapters, send touch and drag events,
 * find the message dialog, and keep the current tab's controller so tests can pause, restart,
 * recreate or destroy it.
 */
package com.tordenor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.tordenor.pojo.HashTag;
import com.tordenor.pojo.User;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Search tab (SearchNewActivity / SearchNewFragment) and the older search screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once for the class, so any post a test seeds goes to the same backend the later
        // tests read.
        Backend.start();
    }

    @Before
    public void startProcess() throws Exception {
        Backend.startProcess();
        // Every test begins logged in as alice before any activity is built.
        Backend.login("alice");
    }

    /** A post of a seed user (item_type 1 photos, 2 text), with hashtags (a comma list, may be empty). */
    private static void post(int userId, int type, String title, String hashtags) throws Exception {
        // The title and hashtags go into the query exactly as given, so callers escape characters
        // themselves; "Trip%20%23link" shows as "Trip #link".
        Backend.op("save_item&user_id=" + userId + "&curr_user_id=" + userId + "&item_type=" + type + "&title=" + title
                + "&image1_title=a&image2_title=b&usernames=&hashtags=" + hashtags);
    }

    /** How many posts alice's latest-posts grid may show. */
    private static int latestCount() throws Exception {
        int n = 0;
        // Asks for pages from 1 upwards and adds up their lengths until a page comes back empty;
        // for example, pages of 10, 10 and 5 followed by an empty page give 25.
        for (int page = 1; ; page++) {
            JSONArray a = Backend.op("get_latest_items&user_id=1&curr_user_id=1&page=" + page).getJSONArray("dictionary");
            if (a.length() == 0) return n;
            n += a.length();
        }
    }

    /** Idles the main looper, advancing its clock (typing waits 0.5 s), until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is measured in wall time. Each round runs what the 50 ms clock step brings
        // due, then sleeps 20 ms so background threads can deliver their replies.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once 10 s of real time have passed without the
            // condition holding.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Lets the pending requests and delays pass when nothing visible is expected to change. */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 1500;
        // Waits 1.5 s of real time. With the looper clock moving 50 ms for each 20 ms sleep, that
        // is at most 75 rounds, up to 3.75 s of looper time.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Sends only ACTION_DOWN at (1, 1), with no UP; the search field shows its tabs on that
        // down event alone.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** A finger drags the list upwards, as when scrolling towards its end. */
    private static void dragUp(ListView list) {
        long t = SystemClock.uptimeMillis();
        // The list must already be laid out, because its size sets where the finger starts: 10 px
        // above the bottom edge, in the middle.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 30 px up every 10 ms, 300 px in 120 ms, fast enough to end in a fling rather than
        // a slow drag.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    private static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A list with no adapter yet counts as 0 rows, so waitFor() can poll before the first
        // reply arrives.
        return a == null ? 0 : a.getCount() - list.getHeaderViewsCount();
    }

    /** The text of view id in each row of the list, or "" where the row has no such text. */
    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Each row is built fresh with getView and no recycled view, starting below the header
        // rows.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView tv = row.findViewById(id);
            out.add(tv == null ? "" : tv.getText().toString());
        }
        return out;
    }

    private static View row(ListView list, int i) {
        // i counts from the first row below the headers, so 0 is the first result.
        return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
    }

    /** The message of the "No Record Found." style dialog on screen, or "". */
    private static String dialogText() {
        // Checks every dialog shown so far, not just the latest, and returns the first one still
        // showing that has a middle text view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView tv = d.isShowing() ? d.findViewById(R.id.tvMiddleText) : null;
            if (tv != null) return tv.getText().toString();
        }
        return "";
    }

    private static void dismissDialogs() {
        // Clears every dialog shown so far, so a later dialogText() only sees a dialog that
        // appears afterwards.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
    }

    /**
     * Controller of the tab opened most recently by openSearchTab(); tests use it for lifecycle
     * steps, and each openSearchTab() call replaces it.
     */
    private static ActivityController<SearchNewActivity> tab;

    private static SearchNewActivity openSearchTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.lnrSearch).performClick();
        // Robolectric records the intent rather than starting the next activity, so the tab is
        // built from that same recorded intent.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchNewActivity.class.getName(), next.getComponent().getClassName());
        tab = Robolectric.buildActivity(SearchNewActivity.class, next).setup();
        return tab.get();
    }

    /** Opens the search tab and taps the search field: the Users / Hashtags tabs show. */
    private static SearchNewActivity openSearchMode() throws Exception {
        SearchNewActivity search = openSearchTab();
        // Lets the first explore load finish before the field is touched.
        settle();
        touch(search.findViewById(R.id.etSearch));
        assertEquals(View.VISIBLE, search.findViewById(R.id.tabs).getVisibility());
        return search;
    }

    private static void type(AppCompatActivity a, String text) {
        ((EditText) a.findViewById(R.id.etSearch)).setText(text);
    }

    /** Switches the search field to hashtags, types text and waits for exactly these hashtag rows. */
    private static ListView findTags(SearchNewActivity search, String text, String... tags) throws Exception {
        ListView list = search.findViewById(R.id.listView);
        // Switches to hashtags every time, so this also works after a users search. The wait needs
        // the rows to equal tags exactly and in order.
        search.findViewById(R.id.btnHashtag).performClick();
        type(search, text);
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of(tags)));
        return list;
    }

    private static int resOf(View cell) {
        ImageView iv = (ImageView) cell;
        // Gives 0 when the cell has no drawable, otherwise the resource it was created from; the
        // cell must be an ImageView.
        return iv.getDrawable() == null ? 0 : shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void exploreShowsLatestPostsTwoPerRow() throws Exception { // J-EXPLORE (and S-3)
        post(5, 2, "erinText", "");
        // n counts all of alice's latest posts after erin's new text post. The grid holds at most
        // 20 of them, two per row, so for example n = 25 gives (20 + 1) / 2 = 10 rows.
        int n = latestCount();
        SearchNewActivity search = openSearchTab();
        ListView list = search.findViewById(R.id.listView);
        waitFor(() -> rows(list) == (Math.min(n, 20) + 1) / 2);
        // The first cell is the newest post, erin's text post, so it shows ic_comm_select.
        assertEquals(R.drawable.ic_comm_select, resOf(row(list, 0).findViewById(R.id.imageView1)));

        post(2, 1, "bobPhotos", "");
        SearchNewActivity again = openSearchTab();
        ListView list2 = again.findViewById(R.id.listView);
        waitFor(() -> rows(list2) == (Math.min(n + 1, 20) + 1) / 2);
        // After bob's photo post, that photo takes the first cell and erin's text post moves over
        // to the second cell.
        assertNotEquals(R.drawable.ic_comm_select, resOf(row(list2, 0).findViewById(R.id.imageView1)));
        assertEquals(R.drawable.ic_comm_select, resOf(row(list2, 0).findViewById(R.id.imageView3)));

        // Tapping a grid cell opens the single post with its comments.
        row(list2, 0).findViewById(R.id.imageView1).performClick();
        waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("SinglePostWithCommentsFragment") != null);
    }

    @Test
    public void exploreMorePagesToTheEndAndRefreshStartsAgain() throws Exception { // J-EXPLORE-MORE (and S-20)
        int n = latestCount();
        // Tops alice's latest posts up to exactly 25 with bob's posts, and the assertion stops the
        // loop from going over.
        assertTrue(n <= 25);
        for (int i = n; i < 25; i++) post(2, 2, "p" + i, "");
        SearchNewActivity search = openSearchTab();
        ListView list = search.findViewById(R.id.listView);
        // 20 of the 25 posts show, in 10 rows.
        waitFor(() -> rows(list) == 10);
        dragUp(list);
        // The drag brings in the remaining 5, so 25 posts make (25 + 1) / 2 = 13 rows.
        waitFor(() -> rows(list) == 13);
        dragUp(list); // page 4: "0 records found."
        settle();
        // Ten new posts are added after paging has reached the end; the next drag does not bring
        // them in, so the list stays at 13 rows.
        for (int i = 0; i < 10; i++) post(2, 2, "q" + i, "");
        dragUp(list);
        settle();
        assertEquals(13, rows(list));

        search.findViewById(R.id.tvRefresh).performClick();
        // Refresh loads from the top again: 20 of the 35 posts, in 10 rows.
        waitFor(() -> rows(list) == 10);
        // pages 3 and 4 come in one drag or two, as the fling still moves when page 3 arrives or not
        for (int drags = 0; drags < 2 && rows(list) < 18; drags++) {
            // Stops early once all 35 posts show, in (35 + 1) / 2 = 18 rows.
            dragUp(list);
            settle();
        }
        assertEquals(18, rows(list)); // all 35

    }

    @Test
    public void findUsersListsMatchesAndOpensAProfile() throws Exception { // J-FIND-USERS
        SearchNewActivity search = openSearchMode();
        ListView list = search.findViewById(R.id.listView);
        type(search, "bo");
        // Each typed text replaces the one before, and each result replaces the rows.
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("bob")));
        type(search, "E");
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("erin")));
        // The server itself returns a single user for "E", so the one row is not the app dropping
        // other results.
        JSONArray found = Backend.op("search_user&from_profile=0&curr_user_id=1&search=E&page=1").getJSONArray("dictionary");
        assertEquals(1, found.length());
        // Stops and restarts the tab as when coming back from another screen; the last result must
        // still be listed afterwards.
        tab.pause().stop().restart().start().resume(); // back from another screen, e.g. sharing
        settle();
        assertEquals(List.of("erin"), texts(search.findViewById(R.id.listView), R.id.tvUserName));

        // Tapping a user row opens that user's profile fragment.
        row(list, 0).performClick();
        waitFor(() -> search.getSupportFragmentManager().findFragmentByTag("ProfileFragment") != null);
    }

    @Test
    public void findTagsListsHashtagsWithTheirPostCounts() throws Exception { // J-FIND-TAGS
        post(2, 2, "beach", "sea,sun");
        post(5, 2, "lake", "sea,sunset");
        SearchNewActivity search = openSearchMode();
        // sea is on two posts, so its row reads "2 post".
        ListView list = findTags(search, "se", "sea");
        assertEquals(List.of("2 post"), texts(list, R.id.tvComment));
        // "su" matches both sun and sunset, one post each.
        findTags(search, "su", "sun", "sunset");
        assertEquals(List.of("1 post", "1 post"), texts(list, R.id.tvComment));
    }

    @Test
    public void searchesWithoutResultSayNoRecordFound() throws Exception { // J-FIND-USERS, J-FIND-TAGS checks
        SearchNewActivity search = openSearchMode();
        ListView list = search.findViewById(R.id.listView);
        // An unmatched user search shows the dialog and an empty list, while the server sends its
        // own message for the same search.
        type(search, "zz");
        waitFor(() -> dialogText().equals("No Record Found."));
        assertEquals(0, rows(list));
        assertEquals("No users found.", Backend.op("search_user&from_profile=0&curr_user_id=1&search=zz&page=1").getString("message"));

        // The first dialog is dismissed so that the hashtag search's dialog is the one that gets
        // read.
        dismissDialogs();
        search.findViewById(R.id.btnHashtag).performClick();
        type(search, "zz");
        waitFor(() -> dialogText().equals("No Record Found."));
        assertEquals(0, rows(list));
        assertEquals(0, Backend.op("search_hash&curr_user_id=1&hashtag=zz").getInt("success"));

        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Records an uncaught exception from any thread while the tab goes away with a search
        // still waiting.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        type(search, "bo");
        tab.pause().stop().destroy(); // the user leaves before the 0.5 s the search waits for
        // Sleeps 800 ms of real time, longer than the 0.5 s wait, before the handler is reset and
        // the check is made.
        Thread.sleep(800);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(crash.get());
    }

    @Test
    public void recentSearchesAreListedAndRunAgain() throws Exception { // J-RECENT (and S-21)
        SearchNewActivity search = openSearchMode();
        ListView list = search.findViewById(R.id.listView);
        // Two user searches and one hashtag search with no result make up the recent history.
        type(search, "bo");
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("bob")));
        type(search, "ca");
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("carol")));
        search.findViewById(R.id.btnHashtag).performClick();
        type(search, "qq");
        waitFor(() -> dialogText().equals("No Record Found."));
        dismissDialogs();

        search.findViewById(R.id.btnUser).performClick();
        // The users tab lists its recent searches in the order they were typed, and the hashtag
        // search is not among them.
        assertEquals(List.of("bo", "ca"), texts(list, R.id.txtSearch));
        // Tapping a recent entry runs that search again.
        row(list, 0).performClick();
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("bob")));
        search.findViewById(R.id.btnHashtag).performClick();
        assertEquals(List.of("qq"), texts(list, R.id.txtSearch));

        // Cancel clears the field and hides the cancel control.
        search.findViewById(R.id.tvCancel).performClick();
        assertEquals("", ((EditText) search.findViewById(R.id.etSearch)).getText().toString());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.tvCancel).getVisibility());
    }

    private static List<String> postTitles(AppCompatActivity a) {
        // Reads the post list of the fragment under the tag SearchItemsWithHashAndUsersFragment.
        // It gives an empty list until that list and its adapter exist, so waitFor() can poll it.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("SearchItemsWithHashAndUsersFragment");
        ListView list = f == null ? null : ((SearchItemsWithHashtagFragment) f).listView;
        return list == null || list.getAdapter() == null ? List.of() : texts(list, R.id.tvTitle);
    }

    @Test
    public void aHashtagRowListsItsPostsAsListOrGrid() throws Exception { // J-TAG-POSTS
        post(2, 2, "fjordOne", "fjord");
        post(5, 1, "fjordTwo", "fjord,boat");
        SearchNewActivity search = openSearchMode();
        row(findTags(search, "fjo", "fjord"), 0).performClick();
        // Both fjord posts are listed, newest first.
        waitFor(() -> postTitles(search).equals(List.of("fjordTwo", "fjordOne")));
        TextView title = search.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        assertEquals("Hashtag list", title.getText().toString());
        // The server's search_by_hash gives the same two posts.
        assertEquals(2, Backend.op("search_by_hash&user_id=1&curr_user_id=1&hashtag=fjord").getJSONArray("dictionary").length());

        search.findViewById(R.id.btnViewOption1).performClick();
        ListView posts = ((SearchItemsWithHashtagFragment) search.getSupportFragmentManager()
                .findFragmentByTag("SearchItemsWithHashAndUsersFragment")).listView;
        // In grid mode both posts fit into one row.
        assertEquals(1, rows(posts));
        // recreate() builds a new activity, so the wait reads from tab.get() rather than the old
        // search.
        tab.recreate(); // e.g. the screen turns
        waitFor(() -> postTitles(tab.get()).equals(List.of("fjordTwo", "fjordOne")));

        SearchNewActivity again = openSearchMode();
        // boat is only on fjordTwo, so that one post is listed.
        row(findTags(again, "boa", "boat"), 0).performClick();
        waitFor(() -> postTitles(again).equals(List.of("fjordTwo")));
    }

    @Test
    public void aTagInAPostTitleOpensAHashtagSearchThatCanBeEdited() throws Exception { // S-22
        post(2, 2, "Trip%20%23link", "link");
        SearchNewActivity search = openSearchMode();
        row(findTags(search, "link", "link"), 0).performClick();
        waitFor(() -> postTitles(search).equals(List.of("Trip #link")));

        Fragment f = search.getSupportFragmentManager().findFragmentByTag("SearchItemsWithHashAndUsersFragment");
        TextView title = row(((SearchItemsWithHashtagFragment) f).listView, 0).findViewById(R.id.tvTitle);
        ((Spanned) title.getText()).getSpans(0, title.length(), ClickableSpan.class)[0].onClick(title);
        waitFor(() -> search.getSupportFragmentManager().findFragmentByTag("SearchFragment") != null);
        ListView list = ((SearchNewFragment) search.getSupportFragmentManager().findFragmentByTag("SearchFragment")).listView;
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("link")));
        // The back control shows while that search is open, and the search text can still be
        // changed.
        assertEquals(View.VISIBLE, search.findViewById(R.id.lnrBack).getVisibility());
        type(search, "zz");
        waitFor(() -> dialogText().equals("No Record Found."));
        dismissDialogs();
        // Back returns to the hashtag post list, and the header refresh, found through
        // BattleJobsTest.header, reloads it with the new post on top.
        search.findViewById(R.id.lnrBack).performClick();
        settle();
        post(5, 2, "More%20%23link", "link");
        BattleJobsTest.header(search, R.id.ivRight).performClick();
        waitFor(() -> postTitles(search).equals(List.of("More #link", "Trip #link")));
    }

    private static User user(int id) throws Exception {
        // Reads user id as alice sees them, so the User carries the same flags a search row would.
        String json = Backend.op("search_user&from_profile=1&search=&curr_user_id=1&user_id=" + id)
                .getJSONArray("dictionary").getJSONObject(0).toString();
        return new Gson().fromJson(json, User.class);
    }

    @Test
    public void aUsersPostsListOnlyThatUsersPosts() throws Exception { // J-USER-POSTS
        // bob follows erin before either of them posts.
        Backend.op("follow_user&user_id=2&follow_user_id=5&is_private=0&is_accept=&curr_user_id=2");
        post(5, 2, "erinOwn", "");
        post(2, 2, "bobOwn", "");
        SearchNewActivity search = openSearchTab();
        SearchItemsWithHashtagFragment bobs = SearchItemsWithHashtagFragment.getInstance(user(2));
        for (int id : new int[] {2, 5}) {
            // The server's own count of that user's posts sets how many rows are expected.
            JSONArray posts = Backend.op("get_items&from_profile=0&curr_user_id=1&user_id=" + id).getJSONArray("dictionary");
            // Fragments are added rather than replaced, so bobs stays alive under erin's list and
            // is checked again at the end.
            search.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer,
                    id == 2 ? bobs : SearchItemsWithHashtagFragment.getInstance(user(id)), "SearchItemsWithHashAndUsersFragment").commitNow();
            waitFor(() -> postTitles(search).size() == posts.length());
            assertEquals(id == 2 ? "bobOwn" : "erinOwn", postTitles(search).get(0));
            assertEquals(id == 5, postTitles(search).contains("erinOwn")); // bob follows erin: not his posts
        }
        assertEquals("bobOwn", texts(bobs.listView, R.id.tvTitle).get(0)); // the first list keeps bob's posts
    }

    @Test
    public void theOlderSearchScreensSearchAndListPosts() throws Exception { // J-OLD-SEARCH
        post(5, 2, "oldOne", "old");
        Backend.login("carol"); // private: her posts stay out of alice's latest posts
        // SearchActivity is built while carol is logged in, so her 21 new posts are more than the
        // 20 that fill 10 rows, and a drag still has more to load.
        for (int i = 0; i < 21; i++) post(3, 2, "c" + i, "");
        ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity old = c.get();
        waitFor(() -> rows((ListView) old.findViewById(R.id.listView)) > 0);
        // The older SearchActivity opens a SearchNewFragment in its container.
        assertTrue(old.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SearchNewFragment);

        old.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, SearchFragment.getInstance(false)).commitNow();
        ListView list = old.findViewById(R.id.listView);
        waitFor(() -> rows(list) == 10);
        dragUp(list);
        // The pause falls while the drag's page request is still on its way; after resume, the
        // second drag must still bring in rows beyond 10.
        c.pause(); // left before page 3 arrives
        settle();
        c.resume();
        list.setSelection(0); // the fling may have reached the end, where a drag scrolls no more
        shadowOf(Looper.getMainLooper()).idle();
        dragUp(list);
        waitFor(() -> rows(list) > 10);
        // alice is logged in again before the users tab reloads.
        Backend.login("alice");
        old.findViewById(R.id.btnUser).performClick();
        // The users tab lists all five users.
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("alice", "bob", "carol", "dave", "erin")));
        EditText et = old.findViewById(R.id.etSearch);
        et.setText("da");
        // The IME search action runs the search for "da".
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(list, R.id.tvUserName).equals(List.of("dave")));

        HashTag tag = new HashTag();
        tag.setHashtag("old");
        SearchItemsWithHashAndUsersFragment byTag = SearchItemsWithHashAndUsersFragment.getInstance(tag);
        old.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, byTag).commitNow();
        waitFor(() -> texts(byTag.getListView(), R.id.tvTitle).equals(List.of("oldOne")));
        // Pushing a blank fragment and popping it again makes byTag rebuild its view; the header
        // refresh must then still work on the new list.
        old.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new Fragment()).addToBackStack(null).commit();
        old.getSupportFragmentManager().popBackStackImmediate();
        settle();
        for (int i = 2; i <= 6; i++) post(5, 2, "old" + i, "old");
        BattleJobsTest.header(old, R.id.ivRight).performClick();
        // Five more posts tagged old make six rows in total after the refresh.
        waitFor(() -> texts(byTag.getListView(), R.id.tvTitle).size() == 6);
        dragUp(byTag.getListView()); // still moving when refresh is tapped
        // A refresh tapped while the drag is still moving must still leave exactly the six posts.
        BattleJobsTest.header(old, R.id.ivRight).performClick();
        settle();
        assertEquals(6, texts(byTag.getListView(), R.id.tvTitle).size());
        SearchItemsWithHashAndUsersFragment byUser = SearchItemsWithHashAndUsersFragment.getInstance(user(5));
        old.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, byUser).commitNow();
        // The server's count of erin's posts, as alice sees them, sets the rows expected in the
        // user list.
        int erinPosts = Backend.op("get_items&from_profile=0&curr_user_id=1&user_id=5").getJSONArray("dictionary").length();
        waitFor(() -> rows(byUser.getListView()) == erinPosts);
    }

    @Test
    public void theBottomBarHidesWhileTheKeyboardIsUp() throws Exception { // J-KEYBOARD-BAR
        SearchNewActivity search = openSearchTab();
        settle();
        View decor = search.getWindow().getDecorView();
        View bar = search.findViewById(R.id.bottombar), container = search.findViewById(R.id.fragmentContainer);
        // The bar hides while the decor view has bottom padding, and the container then loses its
        // own bottom padding.
        decor.setPadding(0, 0, 0, 200); // the host gives the keyboard the lower 200 px of the window
        waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals(0, container.getPaddingBottom());
        decor.setPadding(0, 0, 0, 0);
        // With the padding removed, the bar shows again and the container is padded by
        // TabActivity.bottombarHeight.
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(TabActivity.bottombarHeight, container.getPaddingBottom());
    }
}
