/*
 * Robolectric tests drive the comment screen of a two-image post from the home feed, against the
 * Backend helper started once for the class with its process started again before each test. Each
 * test sets up server state directly through Backend.op, via comment() and NotificationJobsTest.
 * It then reaches a ChatFragment through openComments, which replaces the shared home activity
 * each time. Rendered rows are compared with what comments() returns from the server. Row views
 * are always built fresh from the list adapter, and the tests wait on Backend.idleUntil or
 * main-looper idling because loads finish asynchronously.
 */
package com.tordenor;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URLEncoder;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments on the two images of a post: read, post, delete, and their name and tag links. */
@RunWith(RobolectricTestRunner.class)
public class CommentJobsTest {

    /**
     * The activity built by the latest openComments call; current(), back() and the action-bar
     * lookups read it, so openComments must run before them.
     */
    private HomeActivity home;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void startProcess() {
        Backend.startProcess();
    }

    /** A comment of user id on image img of the post (of alice), made through the server. */
    private static void comment(String userId, String itemId, int img, String text, String hashtags) throws Exception {
        // Only the comment text is URL-encoded; hashtags go in as given and item_user_id is fixed
        // at 1. For example, comment("2", id, 1, "Cats", "") sends user_id=2, img_id=1 and
        // comment_detail=Cats.
        Backend.op("save_comment&user_id=" + userId + "&item_id=" + itemId + "&battle_id=0&img_id=" + img
                + "&comment_detail=" + URLEncoder.encode(text, "UTF-8") + "&item_user_id=1&usernames=&hashtags=" + hashtags);
    }

    private static JSONArray comments(String itemId) throws Exception {
        // Asked as user 1; the array's length is the comment count that openComments waits for.
        return Backend.op("get_comments&user_id=1&item_id=" + itemId + "&battle_id=0").getJSONArray("dictionary");
    }

    /** Home feed → the post's row → side (0 or 1) in the viewer → its comment icon: the ChatFragment. */
    private ChatFragment openComments(String itemId, int side) throws Exception {
        // A new HomeActivity on every call, so the feed is loaded again with the currently
        // logged-in user.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Home_fragment feed = (Home_fragment) current();
        // Waits until the feed's first item is this post, so the post asked for must be the newest
        // in that user's feed.
        Backend.idleUntil(() -> !feed.itemList.isEmpty() && feed.itemList.get(0).getItemId().equals(itemId));
        ListView list = feed.getView().findViewById(R.id.listView);
        // Row 0 is built from the adapter, not taken from the on-screen children, so it works
        // whatever has been laid out.
        View row = list.getAdapter().getView(0, null, list);
        // Side 0 taps lnrSide1 (image 1); any other value taps lnrSide2 (image 2).
        row.findViewById(side == 0 ? R.id.lnrSide1 : R.id.lnrSide2).performClick();
        // Lets the viewer fragment be placed before its tvChat is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        current().getView().findViewById(R.id.tvChat).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ChatFragment chat = (ChatFragment) current();
        int count = comments(itemId).length();
        // Waits for the empty view to be set and for exactly as many rows as the server holds, so
        // callers can read rows straight away; a post without comments waits for a count of 0.
        Backend.idleUntil(() -> chat.listView.getEmptyView() != null && chat.listView.getAdapter().getCount() == count);
        return chat;
    }

    // J-COMMENTS
    @Test
    public void commentsShowLeftForImage1AndRightForImage2WithTheirAge_orTheEmptyView() throws Exception {
        Backend.login("alice");
        ChatFragment chat = openComments(NotificationJobsTest.post("1", "Quiet", ""), 0);
        assertEquals("Post Comment", text(home.getSupportActionBar().getCustomView(), R.id.tvTitle));
        assertEquals(0, chat.listView.getAdapter().getCount());
        assertTrue(chat.getView().findViewById(R.id.tvEmptyView).isShown());

        String id = NotificationJobsTest.post("1", "Busy", "");
        comment("2", id, 1, "Cats", "");
        comment("3", id, 2, "Dogs", "");
        // Opened from image 2, yet the list holds both images' comments in the order they were
        // made.
        chat = openComments(id, 1);
        View first = row(chat, 0), second = row(chat, 1);
        assertEquals("bob", text(first, R.id.tvUserName));
        assertEquals("Cats", text(first, R.id.tvComment));
        assertTrue(left(first));
        assertEquals("carol", text(second, R.id.tvUserName));
        assertEquals("Dogs", text(second, R.id.tvComment));
        assertFalse(left(second));
        assertFalse(text(first, R.id.tvTime).isEmpty());

        comment("5", id, 1, "Birds", "");
        home.getSupportActionBar().getCustomView().findViewById(R.id.ivRight).performClick();
        // A copy that the lambda can capture, because chat was reassigned above and is not
        // effectively final.
        ChatFragment shown = chat;
        // The third comment was saved behind the screen's back; only the ivRight reload brings it
        // in.
        Backend.idleUntil(() -> shown.listView.getAdapter().getCount() == 3);
        assertEquals("Birds", text(row(chat, 2), R.id.tvComment));
    }

    // J-COMMENT
    @Test
    public void postingClearsTheFieldReloadsTheListAndTellsTheMentionedUser() throws Exception {
        Backend.login("alice");
        String id = NotificationJobsTest.post("1", "Sunset", "");
        // Side 1 means that a comment posted here is saved with img_id 2, which is checked below.
        ChatFragment chat = openComments(id, 1);
        TextView field = chat.getView().findViewById(R.id.acComment);
        field.setText("Lovely @carol #golden");
        chat.getView().findViewById(R.id.btnPost).performClick();
        // The field is already empty right after the tap, before the list has reloaded.
        assertEquals("", field.getText().toString());
        Backend.idleUntil(() -> chat.listView.getAdapter().getCount() == 1);
        assertEquals("Lovely @carol #golden", text(row(chat, 0), R.id.tvComment));
        assertFalse(left(row(chat, 0)));
        JSONObject saved = comments(id).getJSONObject(0);
        assertEquals("2", saved.getString("img_id"));
        // User 3 is the one the @-mention names; their newest notification must point to this
        // post.
        JSONObject mention = Backend.op("get_notifications&user_id=3").getJSONArray("dictionary").getJSONObject(0);
        assertEquals("mention", mention.getString("type"));
        assertEquals("@alice has mentioned you in a comment.", mention.getString("msg"));
        assertEquals(id, mention.getString("item_id"));

        // A second post from the same field appends at index 1 rather than replacing the first.
        field.setText("Second thought");
        chat.getView().findViewById(R.id.btnPost).performClick();
        Backend.idleUntil(() -> chat.listView.getAdapter().getCount() == 2);
        assertEquals("Second thought", text(row(chat, 1), R.id.tvComment));
        assertEquals(2, comments(id).length());
    }

    // J-COMMENT check: an empty comment sends nothing; the post box shows only while the other image is neither liked nor commented
    @Test
    public void anEmptyCommentIsNotSent_andThePostBoxNeedsTheOtherImageUntouched() throws Exception {
        Backend.login("alice");
        String id = NotificationJobsTest.post("1", "Rules", "");
        ChatFragment chat = openComments(id, 0);
        assertTrue(chat.getView().findViewById(R.id.lnrPost).isShown());
        chat.getView().findViewById(R.id.btnPost).performClick();
        // One second of main-looper time gives any request started by the tap the chance to reach
        // the server; the server must still have no comments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, comments(id).length());

        comment("1", id, 1, "Mine", "");
        // The logged-in owner (user 1) has commented on image 1, so the box is hidden when image 2
        // is opened.
        assertEquals(View.GONE, openComments(id, 1).getView().findViewById(R.id.lnrPost).getVisibility());
        Backend.op("like_unlike_image&user_id=1&item_id=" + id + "&battle_id=0&img_id=2&type=like");
        // With image 2 now liked by user 1, opening image 1 hides the box as well.
        assertEquals(View.GONE, openComments(id, 0).getView().findViewById(R.id.lnrPost).getVisibility());
    }

    // J-COMMENT-DELETE, and a refused delete keeps its row with the server's message (S-13)
    @Test
    public void thePostOwnerOrTheAuthorDeletesAComment() throws Exception {
        Backend.login("alice");
        String id = NotificationJobsTest.post("1", "Pets", "");
        comment("2", id, 1, "Mine", "");
        comment("3", id, 2, "Theirs", "");
        ChatFragment chat = openComments(id, 0);
        // Row 0 is the comment by user 2; the post owner may delete it.
        deleteButton(row(chat, 0)).performClick();
        NotificationJobsTest.assertDialog("Alert", "Comment deleted successfully.");
        assertEquals(1, chat.listView.getAdapter().getCount());
        assertEquals("Theirs", text(row(chat, 0), R.id.tvComment));
        assertEquals(1, comments(id).length());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // The remaining comment is deleted on the server by its author, so the row on screen now
        // points to a comment that no longer exists.
        Backend.op("delete_comment&user_id=3&comment_id=" + comments(id).getJSONObject(0).getString("comment_id"));
        deleteButton(row(chat, 0)).performClick();
        NotificationJobsTest.assertDialog("Alert", "Comment not found.");
        // The refused delete leaves its row in place.
        assertEquals(1, chat.listView.getAdapter().getCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        // User 2 must follow user 1 for the post to appear first in their feed, which openComments
        // relies on.
        Backend.op("follow_user&user_id=2&follow_user_id=1&is_accept=&curr_user_id=2");
        comment("3", id, 2, "Later", "");
        comment("2", id, 1, "Again", "");
        Backend.login("bob");
        ChatFragment bobs = openComments(id, 0);
        // Row 0 was written by user 3, so user 2 gets no delete button for it; row 1 is their own.
        assertNull(deleteButton(row(bobs, 0)));
        deleteButton(row(bobs, 1)).performClick();
        NotificationJobsTest.assertDialog("Alert", "Comment deleted successfully.");
        assertEquals(1, bobs.listView.getAdapter().getCount());
        assertEquals("Later", comments(id).getJSONObject(0).getString("comment_detail"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();

        // the list refreshed while the delete is on its way: the deleted comment's row goes, not the one now at its place
        Backend.login("alice");
        String toys = NotificationJobsTest.post("1", "Toys", "");
        comment("2", toys, 1, "First", "");
        comment("3", toys, 1, "Second", "");
        comment("5", toys, 1, "Third", "");
        ChatFragment chat3 = openComments(toys, 0);
        // The oldest comment ("First") is removed on the server before the reload.
        Backend.op("delete_comment&user_id=2&comment_id=" + comments(toys).getJSONObject(0).getString("comment_id"));
        PausedExecutorService tasks = new PausedExecutorService();
        // Background work of AsyncTasks now waits in the paused executor until runAll, so the
        // reload can be held back relative to the UI.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        home.getSupportActionBar().getCustomView().findViewById(R.id.ivRight).performClick();
        tasks.runAll();
        // Taps the delete button of the second row ("Second"); the list must end with only
        // "Third", so the removal follows the comment rather than its position.
        deleteButton(row(chat3, 1)).performClick();
        NotificationJobsTest.assertDialog("Alert", "Comment deleted successfully.");
        assertEquals(1, chat3.listView.getAdapter().getCount());
        assertEquals("Third", text(row(chat3, 0), R.id.tvComment));
    }

    // J-COMMENT-LINKS
    @Test
    public void theNameAMentionAndATagOpenTheirScreens() throws Exception {
        Backend.login("alice");
        String id = NotificationJobsTest.post("1", "Links", "");
        // The hashtags parameter registers "tulips" as a tag, and the text carries both a mention
        // and a tag.
        comment("2", id, 1, "Ask @erin about #tulips", "tulips");
        ChatFragment chat = openComments(id, 0);
        View r = row(chat, 0);
        r.findViewById(R.id.ivUser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The avatar opens the profile of the comment's author (user 2).
        assertEquals("bob", ((ProfileFragment) current()).user.getUsername());

        // The first span is the mention; its profile loads asynchronously, hence the wait for user
        // id 5.
        links(r)[0].onClick(r);
        Backend.idleUntil(() -> current() instanceof ProfileFragment && "5".equals(((ProfileFragment) current()).user.getUserId()));
        // Two backs leave both profiles and return to the comments.
        back();
        back();
        // The row is built again after returning; the second span is the tag.
        links(row(chat, 0))[1].onClick(r);
        Backend.idleUntil(() -> current() instanceof SearchNewFragment);
        SearchNewFragment search = (SearchNewFragment) current();
        assertEquals("tulips", search.hashTagList.get(0).getHashtag());
        // Waits until the search for the tag has loaded, so the back press below happens after
        // that load.
        Backend.idleUntil(() -> search.listView.getAdapter() == search.adapter); // its search for the tag is in
        back(); // the comments, then the viewer, with no crash
        assertTrue(current() instanceof ChatFragment);
        back();
        assertTrue(current() instanceof FullScreenImageFragment);
    }

    /**
     * Returns every ClickableSpan over the comment text; the test expects the mention first and
     * the tag second.
     */
    private static ClickableSpan[] links(View row) {
        TextView tv = row.findViewById(R.id.tvComment);
        return ((Spanned) tv.getText()).getSpans(0, tv.length(), ClickableSpan.class);
    }

    /**
     * Gives the back-stack change 500 ms of main-looper time before the next lookup.
     */
    private void back() {
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Whatever fragment currently fills the activity's container.
     */
    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * A fresh view for position i (no view to recycle), independent of scrolling or layout.
     */
    private static View row(ChatFragment chat, int i) {
        return chat.listView.getAdapter().getView(i, null, chat.listView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** True for a row on the left (image 1): the avatar comes first. */
    private static boolean left(View row) {
        View avatar = row.findViewById(R.id.ivUser);
        // A row is on the left when the avatar is the first child of its parent; right-side rows
        // place it later.
        return ((ViewGroup) avatar.getParent()).indexOfChild(avatar) == 0;
    }

    /** The swipe menu's "Delete" button of a row, or null. */
    private static View deleteButton(View view) {
        // A depth-first search that returns the first TextView whose text is exactly "Delete", or
        // null when no view in the row matches.
        if (view instanceof TextView && "Delete".contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = deleteButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
