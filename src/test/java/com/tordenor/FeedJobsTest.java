/*
 * Robolectric tests cover the home feed and what its rows open: paging and refresh, the
 * full-screen viewer, likes and likers, tagging, sharing, the zoomable image, caption links and
 * the post detail reached from the Search tab. Static helpers create server state through
 * Backend.op or the app's own Utility network calls. Those helpers are package-visible, so other
 * tests can reuse them. home() stores the activity in the shared homeTab, which shown(Class),
 * tag() and later steps read, so home() has to run first in each test. Every asynchronous load is
 * awaited with Backend.idleUntil or by advancing the main looper.
 */
package com.tordenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.tordenor.Listener.ClickableText;
import com.tordenor.adapter.GridTypeListAdapter;
import com.tordenor.pojo.Item;
import com.tordenor.utility.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed and its post rows (issue 7). Users: 1 alice, 2 bob, 3 carol (private), 5 erin. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    /**
     * Indexed by user id, so index 0 is a placeholder and NAMES[id] gives the username sent for
     * ids 1 to 5.
     */
    static final String[] NAMES = {"", "alice", "bob", "carol", "dave", "erin"};

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void startProcess() {
        Backend.startProcess();
    }

    /** A post by user id, set up through the server: two photos (type "1", through the app's uploader) or text ("2"); returns its item_id. */
    static String post(int id, String title, String type) throws Exception {
        // Image titles are the post title with "_left" and "_right" added; only the post title is
        // URI-encoded.
        String url = Backend.SERVICE + "save_item&item_type=" + type + "&user_id=" + id + "&curr_user_id=" + id
                + "&username=" + NAMES[id] + "&title=" + Uri.encode(title) + "&image1_title=" + title + "_left&image2_title="
                + title + "_right&usernames=&hashtags=";
        // The temp file holds the title's bytes, which gives each upload some non-empty content.
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), title.getBytes());
        if (type.equals("1")) {
            // A photo post uploads the same file as both image1 and image2, labelled image/png.
            Utility.postDataWithParametersAndFiles(url, null, new String[]{photo.getPath(), photo.getPath()},
                    new String[]{"image1", "image2"}, new String[]{"image/png", "image/png"}, 0);
        } else {
            // Any type other than "1" is saved with a plain GET and no files.
            Utility.getData(url);
        }
        // The id comes from the first item of the user's own profile page 1, which must be the
        // post just made.
        return Backend.op("get_items&from_profile=1&page=1&user_id=" + id + "&curr_user_id=" + id)
                .getJSONArray("dictionary").getJSONObject(0).getString("item_id");
    }

    static String post(int id, String title) throws Exception {
        return post(id, title, "2");
    }

    static void follow(int from, int to) throws Exception {
        // The follow request is sent with is_private=0 and an empty is_accept.
        Backend.op("follow_user&user_id=" + from + "&follow_user_id=" + to + "&is_private=0&is_accept=&curr_user_id=" + from);
    }

    /** What the server says of a post for user me. */
    static JSONObject item(String id, int me) throws Exception {
        // Per-user fields in the reply, such as image1_liked_by_curr_user, depend on me.
        return Backend.op("get_item&battle_id=0&item_id=" + id + "&user_id=" + me + "&curr_user_id=" + me).getJSONObject("dictionary");
    }

    /**
     * Replaced on each home() call; tests also pause, restart and recreate it.
     */
    static ActivityController<HomeActivity> homeTab;

    /** The home tab as the logged-in user opens it, once its first page is shown. */
    static ListView home() throws Exception {
        homeTab = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView list = homeTab.get().findViewById(R.id.listView);
        // Returns once at least one row is listed, so the logged-in user's feed must contain at
        // least one post.
        Backend.idleUntil(() -> list.getCount() > 0);
        return list;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds every row from the adapter, so titles below the visible area are included
            // too.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    // J-FEED
    @Test
    public void feedShowsOwnAndFollowedPostsNewestFirst() throws Exception {
        // Only user 1 follows user 2; user 3 is private and unfollowed, so their post stays out of
        // user 1's feed.
        follow(1, 2);
        post(2, "bob_bridge");
        post(3, "carol_secret");
        post(1, "alice_lake");
        post(2, "bob_street");

        Backend.login("alice");
        List<String> titles = titles(home());
        // Posted in the order bridge, secret, lake, street, so newest first gives street, lake,
        // bridge; only the first three rows are checked.
        assertEquals(List.of("bob_street", "alice_lake", "bob_bridge"), titles.subList(0, 3));
        assertFalse(titles.contains("carol_secret"));

        Backend.login("carol");
        titles = titles(home());
        // User 3 still sees their own post first.
        assertEquals("carol_secret", titles.get(0));
        assertFalse(titles.contains("alice_lake"));
    }

    /** After the 2 s in which Home_fragment takes no new page, a fling down the list and its animation. */
    static void fling(ListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The fling must come after the 2 s idle; a fling inside that window would start no page
        // load.
        list.fling(20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // J-FEED-MORE, J-FEED-REFRESH
    @Test
    public void flingAppendsPagesUntilNoRecordsThenRefreshReturnsToTop() throws Exception {
        // Twelve posts by user 5 are one more than the first page of 10 can show.
        for (int i = 1; i <= 12; i++) post(5, "erin_" + i);
        Backend.login("erin");
        ListView list = home();
        assertEquals(10, list.getCount());
        fling(list);
        Backend.idleUntil(() -> list.getCount() > 10);
        // The second page holds the two oldest posts, so the first two posts end the list.
        assertEquals(List.of("erin_2", "erin_1"), titles(list).subList(10, 12));
        // "0 records found.": nothing more is added
        fling(list);
        // Waits one second of wall-clock time, since a page request that finds nothing adds no row
        // to wait for.
        long end = System.currentTimeMillis() + 1000;
        Backend.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(List.of("erin_2", "erin_1"), titles(list).subList(10, list.getCount()));

        post(5, "erin_13");
        // Scrolls down first so that the refresh has to bring the list back to position 0.
        list.setSelection(11);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The refresh cuts the list back to the first page of 10, with the newest post on top.
        Home_fragment.ivRight.performClick();
        Backend.idleUntil(() -> list.getCount() == 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("erin_13", titles(list).get(0));
        assertEquals(0, list.getFirstVisiblePosition());

        // back on the home tab after posting from the Post tab
        fling(list);
        // With 13 posts the second page adds 3, giving 13 rows before the tab is left.
        Backend.idleUntil(() -> list.getCount() == 13);
        homeTab.pause().stop();
        post(5, "erin_14");
        // Coming back to the tab after a new post reloads the first page and scrolls to the top,
        // as the refresh does.
        homeTab.restart().start().resume();
        Backend.idleUntil(() -> list.getCount() == 10);
        assertEquals("erin_14", titles(list).get(0));
        assertEquals(0, list.getFirstVisiblePosition());

        // a fling before the refresh's result: the result still replaces the list
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The refresh's background work now waits in the paused executor, so the fling below
        // starts before its result arrives.
        Home_fragment.ivRight.performClick();
        fling(list);
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The list ends with the 10 rows of the refresh, not those rows with another page
        // appended.
        assertEquals(10, list.getCount());
    }

    /** The row showing the post with that title, scrolled into view. */
    static View row(ListView list, String title) {
        int i = titles(list).indexOf(title);
        // Scrolls the row into view; after 100 ms of layout, the child index is the position minus
        // the first visible position.
        list.setSelection(i);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static <T extends Fragment> T shown(Class<T> type) throws Exception {
        return shown(homeTab.get(), type);
    }

    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) throws Exception {
        // Waits until the container holds a fragment of that type, then returns it already cast.
        Backend.idleUntil(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int icon(View view, int id) {
        // The resource id the ImageView's drawable was created from, for comparison with
        // R.drawable ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String lastWindowFlag() {
        // The "window_flag" extra of the newest broadcast; get() throws when nothing has been
        // broadcast yet.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getStringExtra("window_flag");
    }

    // J-VIEWER
    @Test
    public void sideOpensFullScreenViewerWithCountsPerPageAndTapGoesBack() throws Exception {
        // A mutual follow puts user 2's post in user 1's feed.
        follow(1, 2);
        follow(2, 1);
        String id = post(2, "bob_pair", "1");
        // User 5 likes only image 2, so the two pages show different counts.
        Backend.op("like_unlike_image&user_id=5&battle_id=0&img_id=2&type=like&item_id=" + id);
        Backend.login("alice");
        ListView list = home();
        HomeActivity home = homeTab.get();

        // Side 2 opens the viewer at page 1, which is image 2 with its single like.
        row(list, "bob_pair").findViewById(R.id.lnrSide2).performClick();
        View viewer = shown(FullScreenImageFragment.class).getView();
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("1", text(viewer, R.id.tvLike));
        assertFalse(home.getSupportActionBar().isShowing());
        assertEquals(View.GONE, home.findViewById(R.id.bottombar).getVisibility());
        // Entering the viewer hides the action bar and the bottom bar and broadcasts "fullscreen";
        // leaving restores both and broadcasts "not_fullscreen".
        assertEquals("fullscreen", lastWindowFlag());
        pager.setCurrentItem(0, false);
        assertEquals("0", text(viewer, R.id.tvLike));

        pager.findViewById(R.id.imageView).performClick();
        shown(Home_fragment.class);
        assertTrue(home.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottombar).getVisibility());
        assertEquals("not_fullscreen", lastWindowFlag());

        // turned while shown: the viewer keeps its post
        row(list, "bob_pair").findViewById(R.id.lnrSide1).performClick();
        shown(FullScreenImageFragment.class);
        // After the activity is recreated, the viewer comes back with the same post, still showing
        // image 1's count of 0.
        homeTab.recreate();
        View turned = shown(FullScreenImageFragment.class).getView();
        assertEquals("0", text(turned, R.id.tvLike));
        turned.findViewById(R.id.viewpager).findViewById(R.id.imageView).performClick();
        shown(Home_fragment.class);

        // a battle of words, from the Battle tab
        Backend.op("save_battlezone&battle_type=2&user1_id=2&user2_id=1&battle_title=words&image1_title=bob_says");
        BattleZoneActivity battles = Robolectric.buildActivity(BattleZoneActivity.class).setup().get();
        ListView battleList = battles.findViewById(R.id.listView);
        Backend.idleUntil(() -> battleList.getCount() > 0);
        battleList.getAdapter().getView(0, null, battleList).findViewById(R.id.side1).performClick();
        Backend.idleUntil(() -> battles.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FullScreenImageFragment);
        View words = battles.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertEquals("bob_says", text(words, R.id.textView));
        assertEquals(View.GONE, battles.findViewById(R.id.bottombar).getVisibility());
    }

    // J-LIKE
    @Test
    public void likeTurnsIconAndCountAndOnlyOneImageMayBeLiked() throws Exception {
        follow(1, 2);
        String id = post(2, "bob_likeme", "1");
        Backend.login("alice");
        ListView list = home();
        row(list, "bob_likeme").findViewById(R.id.lnrSide1).performClick();
        View viewer = shown(FullScreenImageFragment.class).getView();
        ViewPager pager = viewer.findViewById(R.id.viewpager);

        // Liking image 1 turns the icon to its selected drawable and raises both the shown and the
        // stored count to 1.
        viewer.findViewById(R.id.imgLike).performClick();
        Backend.idleUntil(() -> text(viewer, R.id.tvLike).equals("1"));
        assertEquals(R.drawable.like_new_selected, icon(viewer, R.id.imgLike));
        assertEquals("1", item(id, 1).getString("image1_liked_by_curr_user"));
        assertEquals("1", item(id, 1).getString("image1_no_of_like"));

        // image 2 while image 1 is liked: nothing is sent
        pager.setCurrentItem(1, false);
        // The newest dialog is recorded so that the test can prove no new progress dialog opens
        // for a like on image 2.
        Dialog progress = ShadowDialog.getLatestDialog();
        viewer.findViewById(R.id.imgLike).performClick();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals(R.drawable.like_new, icon(viewer, R.id.imgLike));
        assertEquals("0", text(viewer, R.id.tvLike));
        assertEquals("0", item(id, 1).getString("image2_no_of_like"));

        // Tapping the liked image again unlikes it, bringing the count, the icon and the server
        // flag back.
        pager.setCurrentItem(0, false);
        viewer.findViewById(R.id.imgLike).performClick();
        Backend.idleUntil(() -> text(viewer, R.id.tvLike).equals("0"));
        assertEquals(R.drawable.like_new, icon(viewer, R.id.imgLike));
        assertEquals("0", item(id, 1).getString("image1_liked_by_curr_user"));
    }

    // J-LIKERS
    @Test
    public void likesCountOpensLikersOfThatImageAndARowOpensTheProfile() throws Exception {
        follow(1, 2);
        String id = post(2, "bob_liked", "1");
        // Image 1 is liked by users 2 and 5 and image 2 by user 3, so each image has its own list
        // of likers.
        for (String liker : new String[]{"img_id=1&user_id=2", "img_id=1&user_id=5", "img_id=2&user_id=3"}) {
            Backend.op("like_unlike_image&battle_id=0&type=like&item_id=" + id + "&" + liker);
        }
        Backend.login("alice");
        ListView list = home();
        row(list, "bob_liked").findViewById(R.id.lnrSide1).performClick();
        shown(FullScreenImageFragment.class).getView().findViewById(R.id.tvLike).performClick();
        ListView likers = shown(LikersFragment.class).getView().findViewById(R.id.follow_lv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two likers for image 1, with the later liker (user 5) listed first.
        Backend.idleUntil(() -> likers.getCount() == 2);
        assertEquals("LIKES", text(homeTab.get().getSupportActionBar().getCustomView(), R.id.tvTitle));
        View first = likers.getAdapter().getView(0, null, likers);
        assertEquals("erin", text(first, R.id.tvName));
        assertFalse(text(first, R.id.tvInvite).isEmpty());
        assertEquals("bob", text(likers.getAdapter().getView(1, null, likers), R.id.tvName));
        // Tapping a liker row opens that user's profile.
        first.performClick();
        assertEquals("5", shown(ProfileFragment.class).user.getUserId());

        // A new home tab replaces homeTab for the image 2 case.
        list = home();
        row(list, "bob_liked").findViewById(R.id.lnrSide2).performClick();
        shown(FullScreenImageFragment.class).getView().findViewById(R.id.tvLike).performClick();
        ListView likers2 = shown(LikersFragment.class).getView().findViewById(R.id.follow_lv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Backend.idleUntil(() -> likers2.getCount() == 1);
        assertEquals("carol", text(likers2.getAdapter().getView(0, null, likers2), R.id.tvName));

        // back before the list's delayed load
        homeTab.get().onBackPressed();
        shown(FullScreenImageFragment.class).getView().findViewById(R.id.tvLike).performClick();
        shown(LikersFragment.class);
        homeTab.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown(FullScreenImageFragment.class);
    }

    /** The choice of the row's more sheet: 0 Tag, 2 Share. */
    static void more(View row, int choice) {
        row.findViewById(R.id.ivMore).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout)).getChildAt(choice).performClick();
    }

    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joins the newest dialog's title and middle text as "title: text" so a single assertion
        // checks both.
        return text(dialog.getWindow().getDecorView(), R.id.tvTitleText) + ": " + text(dialog.getWindow().getDecorView(), R.id.tvMiddleText);
    }

    /** Searches the tagging list for text and ticks its first row, then taps "Tag". */
    static void tag(View tags, String text) throws Exception {
        EditText search = tags.findViewById(R.id.etSearch);
        ListView rows = tags.findViewById(R.id.listView);
        // Makes the search field the activity's current focus before the search action is fired.
        shadowOf(homeTab.get()).setCurrentFocus(search);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The field is emptied once the search has run, which marks its results as ready.
        Backend.idleUntil(() -> search.getText().length() == 0);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkbox).performClick();
        homeTab.get().getSupportActionBar().getCustomView().findViewById(R.id.tvRight).performClick();
        // Waits for the confirmation dialog and for row 0 to be rendered without a checkbox.
        Backend.idleUntil(() -> ShadowDialog.getLatestDialog().isShowing() && rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkbox) == null);
    }

    // J-TAG
    @Test
    public void moreSheetTagsTickedUsersWhoThenShowAsTagged() throws Exception {
        String id = post(1, "alice_tagme");
        Backend.login("alice");
        more(row(home(), "alice_tagme"), 0);
        View tags = shown(TagsFragment.class).getView();

        // Tapping "Tag" with nothing ticked only shows an alert.
        homeTab.get().getSupportActionBar().getCustomView().findViewById(R.id.tvRight).performClick();
        assertEquals("Alert: You have not been taged.", dialog());

        tag(tags, "b");
        assertTrue(dialog().endsWith(": You have just successfully tagged bob"));
        // Each tag request adds to the stored ids in order: 2 after the first, then 2,5.
        assertEquals("2", item(id, 1).getString("tagged_user_ids"));
        tag(tags, "e");
        assertTrue(dialog().endsWith(": You have just successfully tagged erin"));
        assertEquals("2,5", item(id, 1).getString("tagged_user_ids"));

        // a tick kept while another name is searched, each name typed with the keyboard's trailing space
        EditText search = tags.findViewById(R.id.etSearch);
        ListView rows = tags.findViewById(R.id.listView);
        for (String name : new String[]{"carol ", "dave "}) {
            search.setText(name);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Backend.idleUntil(() -> search.getText().length() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Ticks the on-screen row rather than a freshly built adapter view; the tick on the
            // first name must survive the second search.
            rows.getChildAt(0).findViewById(R.id.checkbox).performClick();
        }
        homeTab.get().getSupportActionBar().getCustomView().findViewById(R.id.tvRight).performClick();
        Backend.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvMiddleText) != null);
        assertTrue(dialog().endsWith(": You have just successfully tagged carol,dave"));
        // Both users ticked across the two searches are tagged in a single request and appended
        // after the earlier ids.
        assertEquals("2,5,3,4", item(id, 1).getString("tagged_user_ids"));
    }

    // J-SHARE
    @Test
    public void shareSendsTheSidesAsOneImageAndTheTabConfirms() throws Exception {
        post(1, "alice_share", "1");
        Backend.login("alice");
        // Choice 2 is Share; it starts a chooser for a result rather than sending anything itself.
        more(row(home(), "alice_share"), 2);
        ShadowActivity home = shadowOf(homeTab.get());
        ShadowActivity.IntentForResult sent = home.getNextStartedActivityForResult();
        // The request code must match the one the activity expects back in its result handling.
        assertEquals(55555, sent.requestCode);
        assertEquals("image/png", sent.intent.getType());
        assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Share Image by alice"));
        // The shared stream points to a non-empty file holding the two sides as one image.
        assertTrue(new File(((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        // Returning RESULT_OK for that request is what brings up the success dialog.
        home.receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("Successfully Sent.: You have successful shared this posting", dialog());

        // a battle, from the Battle tab
        follow(1, 2);
        follow(2, 1);
        Backend.op("save_battlezone&battle_type=2&user1_id=1&user2_id=2&battle_title=shared&image1_title=alice_says");
        BattleZoneActivity battles = Robolectric.buildActivity(BattleZoneActivity.class).setup().get();
        ListView battleList = battles.findViewById(R.id.listView);
        // Waits for laid-out children because the row used next is taken from the screen, not from
        // the adapter.
        Backend.idleUntil(() -> battleList.getChildCount() > 0);
        more(battleList.getChildAt(0), 2);
        sent = shadowOf(battles).getNextStartedActivityForResult();
        assertEquals(55555, sent.requestCode);
        shadowOf(battles).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals("Successfully Sent.: You have successful shared this posting", dialog());
    }

    // J-FULL-IMAGE
    @Test
    public void longPressOpensTheZoomableImageAndATextPostHasNone() throws Exception {
        String id = post(1, "alice_zoom", "1");
        post(1, "alice_plain");
        Backend.login("alice");
        ListView list = home();
        for (int side = 1; side <= 2; side++) {
            // A long press on each side starts the image activity with that side's URL as stored
            // on the server.
            row(list, "alice_zoom").findViewById(side == 1 ? R.id.lnrSide1 : R.id.lnrSide2).performLongClick();
            Intent zoom = shadowOf(homeTab.get()).getNextStartedActivity();
            assertEquals(item(id, 1).getString("image" + side + "_url"), zoom.getStringExtra("ImagePaths"));
            Robolectric.buildActivity(Full_ImageView_Activity.class, zoom).setup();
            // No toast has been shown so far in this test, so a null latest toast means the image
            // was accepted.
            assertNull(ShadowToast.getLatestToast());
        }
        row(list, "alice_plain").findViewById(R.id.lnrSide1).performLongClick();
        Robolectric.buildActivity(Full_ImageView_Activity.class, shadowOf(homeTab.get()).getNextStartedActivity()).setup();
        // A text post has no image URL, so the activity only shows this toast.
        assertEquals("Sorry, You don't have image.", ShadowToast.getTextOfLatestToast());
    }

    /** A tap on a word of the text: the link there gets the click. */
    static void tap(TextView view, String word) {
        // The span is looked up at the word's first character; the word must occur in the text.
        int at = view.getText().toString().indexOf(word);
        ((Spanned) view.getText()).getSpans(at, at, ClickableText.class)[0].onClick(view);
    }

    // J-TEXT-LINKS
    @Test
    public void captionMentionOpensProfileAndHashtagOpensHashtagSearch() throws Exception {
        String title = "hi @bob at #sunset";
        // The post is saved directly, with usernames and hashtags lists that match the words in
        // the caption.
        Backend.op("save_item&item_type=2&user_id=1&curr_user_id=1&username=alice&image1_title=a&image2_title=b&usernames=bob"
                + "&hashtags=sunset&title=" + Uri.encode(title));
        Backend.login("alice");
        ListView list = home();
        tap(row(list, title).findViewById(R.id.tvTitle), "@bob");
        assertEquals("bob", shown(ProfileFragment.class).user.getUsername());

        homeTab.get().getSupportFragmentManager().popBackStackImmediate();
        tap(row(list, title).findViewById(R.id.tvTitle), "#sunset");
        ListView hashtags = shown(SearchNewFragment.class).getView().findViewById(R.id.listView);
        // Waits until the single row is the hashtag row (it has a tvComment) and its post count
        // reads "1 post".
        Backend.idleUntil(() -> hashtags.getCount() == 1 && hashtags.getAdapter().getView(0, null, hashtags).findViewById(R.id.tvComment) != null
                && text(hashtags.getAdapter().getView(0, null, hashtags), R.id.tvComment).equals("1 post"));
        assertEquals("sunset", text(hashtags.getAdapter().getView(0, null, hashtags), R.id.tvUserName));
    }

    static void comment(String item, int by, String img, String text) throws Exception {
        // The comment text goes in unencoded, so it must already be URL-safe; item_user_id is
        // fixed at 1.
        Backend.op("save_comment&hashtags=&usernames=&battle_id=0&item_user_id=1&user_id=" + by + "&curr_user_id=" + by
                + "&username=" + NAMES[by] + "&item_id=" + item + "&img_id=" + img + "&comment_detail=" + text);
    }

    /**
     * Set by gridRow() and read by detail(), so gridRow() must come first.
     */
    static SearchNewActivity searchTab;

    /** The first row of the Search tab's latest-posts grid. */
    static View gridRow() throws Exception {
        searchTab = Robolectric.buildActivity(SearchNewActivity.class).setup().get();
        ListView grid = searchTab.findViewById(R.id.listView);
        Backend.idleUntil(() -> grid.getCount() > 0);
        // The first grid row, built from the adapter; it holds the two newest posts.
        return grid.getAdapter().getView(0, null, grid);
    }

    /** The post detail a grid cell opens: its comments, below the post row as header. */
    static ListView detail(View cell) throws Exception {
        cell.performClick();
        Fragment post = shown(searchTab, SinglePostWithCommentsFragment.class);
        // The comments come from a child ChatFragment found by its tag, and its list carries the
        // post row as header.
        Backend.idleUntil(() -> post.getChildFragmentManager().findFragmentByTag("ChatFragment") != null);
        ListView comments = post.getChildFragmentManager().findFragmentByTag("ChatFragment").getView().findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Backend.idleUntil(() -> comments.getHeaderViewsCount() > 0);
        return comments;
    }

    // J-POST-DETAIL
    @Test
    public void gridCellOpensPostWithItsCommentsAndRecountedCounts() throws Exception {
        String photos = post(1, "alice_photos", "1");
        String words = post(1, "alice_words");
        comment(words, 2, "1", "bob_nice");
        comment(words, 1, "2", "alice_thanks");
        Backend.login("alice");

        View cells = gridRow();
        // The newest post sits in the first cell, and its icon shows that the current user has
        // commented on it.
        assertEquals(R.drawable.ic_comm_select, icon(cells, R.id.imageView1));
        // This comment is made after the grid has loaded, so the counts in the detail must come
        // from a fresh load.
        comment(words, 5, "1", "erin_late");
        ListView comments = detail(cells.findViewById(R.id.imageView1));
        View header = comments.getAdapter().getView(0, null, comments);
        assertEquals("alice_words", text(header, R.id.tvTitle));
        // Image 1 now has two comments and image 2 one; the icons show that user 1 commented only
        // on image 2.
        assertEquals("2", text(header, R.id.tvComment1));
        assertEquals("1", text(header, R.id.tvComment2));
        assertEquals(R.drawable.comment_new, icon(header, R.id.ivComment1));
        assertEquals(R.drawable.comment_new_selected, icon(header, R.id.ivComment2));
        assertEquals(5, comments.getCount());
        // The first comment sits at position 2 and the newest at position 4.
        assertEquals("bob_nice", text(comments.getAdapter().getView(2, null, comments), R.id.tvComment));
        assertEquals("erin_late", text(comments.getAdapter().getView(4, null, comments), R.id.tvComment));
        // back from the post: its comments go with it
        searchTab.getSupportFragmentManager().popBackStackImmediate();
        // Popping the post also removes its child ChatFragment from the activity.
        assertTrue(searchTab.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ChatFragment));

        // the odd last post, in the recycled row of the two before it (GridTypeListAdapter)
        List<Item> three = new ArrayList<>();
        // Three items as parsed from the server's JSON, so that the second grid row holds a single
        // post.
        for (String post : new String[]{photos, words, photos}) three.add(new Gson().fromJson(item(post, 1).toString(), Item.class));
        GridTypeListAdapter grid = new GridTypeListAdapter(searchTab, three);
        // Row 1 is built by recycling row 0's view; its empty second cell must lose row 0's click
        // listener and image.
        View last = grid.getView(1, grid.getView(0, null, null), null);
        assertFalse(last.findViewById(R.id.imageView3).hasOnClickListeners());
        assertNull(((ImageView) last.findViewById(R.id.imageView3)).getDrawable());

        comment(photos, 5, "2", "erin_wow");
        // imageView3 is the second cell of the first row, which now holds the photo post.
        comments = detail(gridRow().findViewById(R.id.imageView3));
        header = comments.getAdapter().getView(0, null, comments);
        assertEquals("alice_photos", text(header, R.id.tvTitle));
        assertEquals("1", text(header, R.id.tvComment2));
        // The comment by user 5 on image 2 sits at position 2, the first comment's place.
        assertEquals("erin", text(comments.getAdapter().getView(2, null, comments), R.id.tvUserName));
    }
}
