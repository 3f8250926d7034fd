/*
 * Robolectric tests that drive the battle screens against the stub backend that Backend starts.
 * Each test first builds server state directly with Backend.op calls (invitations, acceptances,
 * likes, comments, a clock jump). It then logs a seed user in, starts real activities, clicks
 * views, and idles the main looper until lists or dialogs show what the server holds. The server
 * helpers return ids and JSON for assertions, and the screen helpers read text from view trees,
 * rows from list adapters and the message of the latest dialog. The backend keeps its state across
 * the tests of this class, so helpers read the newest entry, index 0, rather than counting all
 * entries.
 */
package com.tordenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.tordenor.utility.CropActivity_new;
import com.tordenor.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Battles: list, invite, create, review, reject, accept, the end with a medal, medal grids and one battle. */
@RunWith(RobolectricTestRunner.class)
public class BattleJobsTest {

    /**
     * Runs once for the class. It starts a fresh backend, then sends follow requests both ways
     * between user 1 and users 2 and 5, and between users 5 and 2, so these pairs can battle. The
     * user found by the search "car" gets no such set-up, and the invite test depends on that.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
        for (String other : new String[] {"2", "5"}) {
            // The empty is_accept value is sent exactly as written; both directions are requested
            // so that each pair follows the other.
            Backend.op("follow_user&user_id=1&follow_user_id=" + other + "&is_accept=");
            Backend.op("follow_user&user_id=" + other + "&follow_user_id=1&is_accept=");
        }
        Backend.op("follow_user&user_id=5&follow_user_id=2&is_accept=");
        Backend.op("follow_user&user_id=2&follow_user_id=5&is_accept=");
    }

    @Before
    public void startProcess() throws Exception {
        // Clearing the cache uses reflection because sCache is a private static field. If the
        // library renames it, getDeclaredField throws NoSuchFieldException and every test fails in
        // set-up.
        Backend.startProcess();
        // FileProvider keeps the storage root of the first test; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    // ---- server set-up ----

    /** A battle of the type ("1" photo, "2" comment; no files) from user1 to user2, who follow each other; returns its id. */
    static String invite(String user1, String user2, String type, String title) throws Exception {
        // Values are joined into the query without encoding, so a title containing a space, "&" or
        // "#" would change the request. The tests' titles use underscores for that reason.
        Backend.op("save_battlezone&user1_id=" + user1 + "&user2_id=" + user2 + "&battle_type=" + type
                + "&battle_title=" + title + "&image1_title=side1");
        // The new id is read back from the invited user's list, taking entry 0 as the battle just
        // made.
        return invited(user2).getJSONObject(0).getString("battle_id");
    }

    static JSONArray invited(String user) throws Exception {
        return Backend.op("get_battlezones&type=invited&user_id=" + user + "&curr_user_id=" + user).getJSONArray("dictionary");
    }

    /** A running comment battle with likes1 / likes2 likes (users 1..5 in turn); returns its id. */
    static String running(String user1, String user2, String title, int likes1, int likes2) throws Exception {
        String id = invite(user1, user2, "2", title);
        // Accepting starts the battle, status "1", and the day-long battle time counts from this
        // point.
        Backend.op("save_battlezone_accept&battle_id=" + id + "&user2_id=" + user2 + "&user1_id=" + user1 + "&image2_title=side2");
        for (int u = 1; u <= likes1 + likes2; u++) {
            // Likes come from user ids 1, 2, … in order: the first likes1 users like image 1 and
            // the rest like image 2. Example: likes1=2 and likes2=1 send users 1 and 2 to image 1
            // and user 3 to image 2. The item_id of 0 marks the like as being for a battle.
            Backend.op("like_unlike_image&type=like&item_id=0&battle_id=" + id + "&user_id=" + u + "&img_id=" + (u <= likes1 ? 1 : 2));
        }
        return id;
    }

    /** Moves the server's clock past the running battles' end. */
    static void dayPasses() {
        // This stub endpoint moves the server clock forward by 86400 seconds, one day, so every
        // battle accepted before the call has ended by the next read.
        Utility.getData("http://www.photoapp.example/__clock?add=86400");
    }

    static JSONObject battle(String id) throws Exception {
        // Always reads the battle as user 1, whoever is playing in it.
        return Backend.op("get_battlezone&user_id=1&curr_user_id=1&battle_id=" + id).getJSONObject("dictionary");
    }

    static String notifications(String user) {
        try {
            return Backend.op("get_notifications&user_id=" + user).getJSONArray("dictionary").toString();
        } catch (Exception e) {
            // Wrapping the exception in an unchecked one lets this helper be called inside the
            // lambdas given to waitFor.
            throw new IllegalStateException(e);
        }
    }

    // ---- screen helpers ----

    /** Idles the main looper, moving its clock, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the main looper's clock forward 100 ms so the app's posted delays run,
        // and Backend.idleUntil then sleeps 20 ms of real time so network threads can progress.
        // The 10 s limit is measured in real time.
        Backend.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static Activity next(Activity from) throws Exception {
        // Takes and removes the next started intent, then builds and fully sets up the activity it
        // names, because Robolectric does not start activities by itself. If nothing was started,
        // intent is null and this throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Fragment top(AppCompatActivity a) {
        // The fragment shown in the container right now; null until one has been added.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    static View header(AppCompatActivity a, int id) {
        // Header views live in the action bar's custom view, not in the activity's content view.
        return a.getSupportActionBar().getCustomView().findViewById(id);
    }

    static String texts(View v) {
        // Each TextView adds its text and then "|", so assertions match whole texts: "bob|" does
        // not match "bobby". An empty TextView adds just "|", which gives "bob||" for a row whose
        // second text is empty.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        // Each row is built fresh from the adapter with no recycled view, so it shows the current
        // data, including rows that are off screen.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) s.append(texts(list.getAdapter().getView(i, null, list))).append("\n");
        return s.toString();
    }

    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The click goes to a freshly built row view rather than through the ListView, so
                // only listeners set on the row itself run.
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in " + rows(list));
    }

    static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(R.id.tvMiddleText);
        // Returns empty when there is no dialog, when it has no tvMiddleText view, or when it has
        // been dismissed, so waiting on a message only matches a dialog that is still showing.
        return message == null || !d.isShowing() ? "" : message.getText().toString();
    }

    static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    static View withText(View v, String text) {
        // A depth-first search that returns the first view whose text equals the given text
        // exactly, or null if none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends Fragment> T waitForTop(AppCompatActivity a, Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(top(a)));
        return type.cast(top(a));
    }

    /** The system recreates the activity, as on rotation; returns the new one. */
    static AppCompatActivity recreated(AppCompatActivity a) throws Exception {
        // ShadowActivity keeps its ActivityController in a private field. Reflection reaches it so
        // that recreate runs the full destroy and create cycle with saved state.
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        ActivityController<?> c = (ActivityController<?>) controller.get(shadowOf(a));
        c.recreate();
        return (AppCompatActivity) c.get();
    }

    /**
     * The camera writes a JPEG where the intent asked (EXTRA_OUTPUT), landscape pixels tagged to be turned 90°
     * as a phone held upright writes them, and returns RESULT_OK; then the crop screen crops it. Returns the
     * picture the crop screen was given.
     */
    static Uri takePhoto(Activity host) throws Exception {
        ShadowActivity.IntentForResult camera = shadowOf(host).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // content://com.tordenor/external/… : FileProvider's root "external" (res/xml/file_paths.xml) is the external storage
        File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external/".length()));
        // Writes a black 64x32 landscape JPEG and tags it as rotated 90°, so handling the tag
        // correctly produces a 32x64 portrait image.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", file);
        PostJobsTest.orientation(file.getPath(), ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The app answers the camera result by starting the crop screen for a result, so the test
        // waits for that request.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        CropActivity_new cropper = Robolectric.buildActivity(CropActivity_new.class, crop.intent).setup().get();
        // The condition is true at once, but one pass of waitFor still idles the looper for 100
        // ms, which lets the crop screen lay out before its button is clicked.
        waitFor(() -> true); // lays out the crop frame
        cropper.findViewById(R.id.crop_btn).performClick();
        // The host is given RESULT_OK with no data. The picture location the test uses is the crop
        // intent's own data, which is returned below.
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // Empties the queue of plain started activities, so a later next() does not pick up an
        // intent left over from this flow.
        while (shadowOf(host).getNextStartedActivity() != null) {
            // the camera and crop screens were started too
        }
        return crop.intent.getData();
    }

    /** The user opens the notifications from the battle bubble; the list has loaded and its header has come (after 1 s). */
    static NotificationsFragment notificationsOf(String name) throws Exception {
        // Logging in first means the activities built next load this user's data.
        Backend.login(name);
        BattleZoneActivity zone = Robolectric.buildActivity(BattleZoneActivity.class).setup().get();
        // Tapping the battle notification count starts another activity; next builds it, and
        // waitForTop waits for NotificationsFragment inside it.
        zone.findViewById(R.id.tvBattleNotificationCount_rl).performClick();
        NotificationsFragment list = waitForTop((AppCompatActivity) next(zone), NotificationsFragment.class);
        // Waits until both the list of unanswered battle invitations and at least one row exist;
        // the 1 s idle that follows lets the delayed header arrive.
        waitFor(() -> list.stillNotRespondedBattleZoneList != null && list.getListAdapter().getCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list;
    }

    /** The battle row and comments on the one-battle screen, once they have loaded. */
    static String battleShown(AppCompatActivity a, String text) throws Exception {
        waitForTop(a, SingleBattleWithCommentsFragment.class);
        waitFor(() -> chat(a) != null && rows(chat(a).listView).contains(text));
        return rows(chat(a).listView);
    }

    /** The comments of the one-battle screen on top. */
    static ChatFragment chat(AppCompatActivity a) {
        // ChatFragment is a child of the battle fragment and is found by its tag; this is null
        // before it has been added.
        return (ChatFragment) top(a).getChildFragmentManager().findFragmentByTag("ChatFragment");
    }

    /** Bob taps his newest battle invitation from `from`. */
    static ProfileActivity openInvitation(String from) throws Exception {
        NotificationsFragment list = notificationsOf("bob");
        // Rows match by substring, so the first row containing "@<from> invited" is clicked, and
        // that is the newest invitation.
        clickRow(list.getListView(), "@" + from + " invited");
        return (ProfileActivity) list.getActivity();
    }

    // ---- jobs ----

    @Test // J-BATTLES
    public void battleTabListsMyBattlesAndRefreshReloadsThem() throws Exception {
        // The state is made before login, so the first load of the list already includes it.
        invite("1", "2", "2", "Sunsets");
        Backend.login("alice");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.lnrBattle).performClick();
        BattleZoneActivity zone = (BattleZoneActivity) next(home);
        ListView list = waitForTop(zone, BattleZone_Fragment.class).listView;
        waitFor(() -> rows(list).contains("Sunsets|"));
        assertTrue(rows(list).contains("alice|") && rows(list).contains("bob|"));

        // This invitation from user 5 is made after the list has loaded, so only the header's
        // refresh can show it; that proves the refresh reloads from the server.
        invite("5", "1", "2", "Rivers");
        header(zone, R.id.ivRight).performClick();
        waitFor(() -> rows(list).contains("Rivers|"));
        assertTrue(rows(list).contains("erin|"));
    }

    @Test // J-INVITE-SEARCH, J-BATTLE-CREATE
    public void inviteFindsMutualFollowersAndSendsABattle() throws Exception {
        Backend.login("alice");
        BattleZoneActivity zone = Robolectric.buildActivity(BattleZoneActivity.class).setup().get();
        header(zone, R.id.lnrBack).performClick();
        InviteFragment invite = waitForTop(zone, InviteFragment.class);
        EditText search = invite.getView().findViewById(R.id.etSearch);
        shadowOf(zone).setCurrentFocus(search);
        ListView list = invite.getView().findViewById(R.id.listView);
        search.setText("car");
        // The search runs on the keyboard's search action, not while the text is typed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> rows(list).contains("carol|"));
        clickRow(list, "carol|");
        // Clicking a user who is not a mutual follower shows the mutual-follow rule instead of
        // opening the battle form.
        assertEquals("Only users who are following each other can invite to start a battle", dialog());

        search.setText("bo");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exact match: a single row whose texts are "bob" followed by an empty text.
        waitFor(() -> rows(list).equals("bob||\n"));
        clickRow(list, "bob|");
        BattlePostFragment post = waitForTop(zone, BattlePostFragment.class);
        assertEquals("Battle against bob", ((TextView) post.getView().findViewById(R.id.tvUser)).getText().toString());
        ((EditText) post.getView().findViewById(R.id.etBattleTitle)).setText("Best_beach");
        header(zone, R.id.tvRight).performClick();
        // Sending without an image is refused with a dialog.
        assertEquals("Please add a image to the battle", dialog());

        // a photo battle
        post.getView().findViewById(R.id.ivPhoto).performClick();
        // The photo dialog's left button chooses the camera, and takePhoto then answers the camera
        // request.
        dialogButton(R.id.btnLeft);
        takePhoto(zone);
        header(zone, R.id.tvRight).performClick();
        // A successful send starts an activity. next builds it, and the success dialog is then
        // read.
        waitFor(() -> shadowOf(zone).peekNextStartedActivity() != null);
        next(zone);
        assertEquals("Your invitation to start a Battle has been sent successfully.", dialog());
        JSONObject sent = invited("2").getJSONObject(0);
        assertEquals("Best_beach", sent.getString("battle_title"));
        // The server stores the uploaded picture under a .jpg name.
        assertTrue(sent.getString("image1_url").endsWith(".jpg"));
        assertTrue(notifications("2").contains("@alice invited you to start a battle."));

        // a comment battle, back on the invite screen
        search = waitForTop(zone, InviteFragment.class).getView().findViewById(R.id.etSearch);
        shadowOf(zone).setCurrentFocus(search);
        search.setText("bob");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list view is looked up again from the invite fragment after the round trip through
        // the battle form.
        ListView list2 = invite.getView().findViewById(R.id.listView);
        waitFor(() -> rows(list2).contains("bob|"));
        clickRow(list2, "bob|");
        BattlePostFragment post2 = waitForTop(zone, BattlePostFragment.class);
        // Picking the comment type makes the comment text, instead of an image, the challenger's
        // side.
        post2.getView().findViewById(R.id.rbComment).performClick();
        ((EditText) post2.getView().findViewById(R.id.etBattleTitle)).setText("Best_joke");
        ((EditText) post2.getView().findViewById(R.id.etComment)).setText("Knock_knock");
        header(zone, R.id.tvRight).performClick();
        waitFor(() -> shadowOf(zone).peekNextStartedActivity() != null);
        next(zone);
        assertEquals("Your invitation to start a Battle has been sent successfully.", dialog());
        // The challenger's comment text is stored as image1_title.
        assertEquals("Knock_knock", invited("2").getJSONObject(0).getString("image1_title"));

        // the Battle tab again: its list, and its header's refresh shows a battle made meanwhile
        zone.findViewById(R.id.lnrBattle).performClick();
        ListView battles = waitForTop(zone, BattleZone_Fragment.class).listView;
        waitFor(() -> rows(battles).contains("Best_joke|"));
        invite("5", "1", "2", "Lakes");
        header(zone, R.id.ivRight).performClick();
        waitFor(() -> rows(battles).contains("Lakes|"));
    }

    @Test // J-BATTLE-REVIEW
    public void invitationShowsTheChallengersSideOnce() throws Exception {
        invite("1", "2", "2", "Review_me");
        ProfileActivity profile = openInvitation("alice");
        BattleAcceptFragment accept = waitForTop(profile, BattleAcceptFragment.class);
        View screen = accept.getView();
        // The challenger's name, the title and the side text all show; a comment battle shows the
        // comment area.
        assertTrue(texts(screen).contains("alice|") && texts(screen).contains("Review_me|side1|"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lnrComment).getVisibility());
        // the system recreates the screen: the same invitation shows
        assertEquals(texts(screen), texts(waitForTop(recreated(profile), BattleAcceptFragment.class).getView()));

        // A photo battle (type "1") from user 5 shows the photo area instead.
        invite("5", "2", "1", "Photo_review");
        View screen2 = waitForTop(openInvitation("erin"), BattleAcceptFragment.class).getView();
        assertTrue(texts(screen2).contains("erin|") && texts(screen2).contains("Photo_review|side1|"));
        assertEquals(View.VISIBLE, screen2.findViewById(R.id.lnrPostPhotoVideo).getVisibility());

        // answered meanwhile: the invitation no longer opens
        String id = invite("1", "2", "2", "Answered");
        // The battle is rejected directly on the server, so its notification now points to an
        // invitation that has already been answered.
        Backend.op("save_battlezone_reject&battle_id=" + id + "&user2_id=2&user1_id=1");
        clickRow(notificationsOf("bob").getListView(), "@alice invited");
        // The app's dialog text starts with a space, unlike the server's message checked in the
        // reject test.
        assertEquals(" You have already responded to this Battle invite.", dialog());
    }

    @Test // J-BATTLE-REJECT
    public void rejectingTellsTheChallengerAndGoesBack() throws Exception {
        String photo = invite("5", "2", "1", "Reject_photo");
        ProfileActivity profile = openInvitation("erin");
        waitForTop(profile, BattleAcceptFragment.class).getView().findViewById(R.id.tvRejectPhoto).performClick();
        waitFor(() -> dialog().equals("You have rejected the Battle invitation."));
        dialogButton(R.id.btnOk);
        waitForTop(profile, NotificationsFragment.class);
        // A rejected battle has status "3"; both reject paths check this.
        assertEquals("3", battle(photo).getString("status"));
        assertTrue(notifications("5").contains("@bob has rejected to Battle with you."));

        String comment = invite("1", "2", "2", "Reject_comment");
        ProfileActivity profile2 = openInvitation("alice");
        waitForTop(profile2, BattleAcceptFragment.class).getView().findViewById(R.id.tvRejectComment).performClick();
        waitFor(() -> dialog().equals("You have rejected the Battle invitation."));
        assertEquals("3", battle(comment).getString("status"));
        // A second reject of the same battle is refused by the server with this message.
        assertEquals("You have already responded to this Battle invite.",
                Backend.op("save_battlezone_reject&battle_id=" + comment + "&user2_id=2&user1_id=1").getString("message"));
    }

    /** Bob opens the newest invitation from `from` and taps the accept button. */
    static SaveBattleAcceptedFragment accepting(String from, int button) throws Exception {
        ProfileActivity profile = openInvitation(from);
        // The accept button passed in chooses whether the answer is a comment or a photo.
        waitForTop(profile, BattleAcceptFragment.class).getView().findViewById(button).performClick();
        return waitForTop(profile, SaveBattleAcceptedFragment.class);
    }

    @Test // J-BATTLE-ACCEPT
    public void acceptingWithACommentOrAPhotoStartsTheBattle() throws Exception {
        String comment = invite("1", "2", "2", "Accept_comment");
        // the system recreates the screen before the user answers
        AppCompatActivity profile = recreated((AppCompatActivity) accepting("alice", R.id.tvAcceptComment).getActivity());
        SaveBattleAcceptedFragment save = waitForTop(profile, SaveBattleAcceptedFragment.class);
        header(profile, R.id.tvRight).performClick();
        assertEquals("Please add a caption to the Battle.", dialog());
        EditText caption = save.getView().findViewById(R.id.etChatRightCaption);
        // An empty caption both shows a dialog and puts an error on the field.
        assertEquals("please enter your comment", caption.getError().toString());
        caption.setText("Mine_is_better");
        header(profile, R.id.tvRight).performClick();
        waitFor(() -> dialog().equals("Battle Zone has started successfully"));
        dialogButton(R.id.btnOk);
        // After OK, the app starts BattleZoneActivity.
        assertEquals(BattleZoneActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        JSONObject started = battle(comment);
        assertEquals("1", started.getString("status"));
        assertEquals("Mine_is_better", started.getString("image2_title"));
        assertTrue(notifications("1").contains("@bob has accepted a Battle with you."));
        // User 5 follows both players and is notified too. The check polls, so the notification
        // can arrive after the accept reply.
        waitFor(() -> notifications("5").contains("@bob has accepted a Battle with @alice."));

        String photo = invite("5", "2", "1", "Accept_photo");
        SaveBattleAcceptedFragment save2 = accepting("erin", R.id.tvAcceptPhoto);
        AppCompatActivity profile2 = (AppCompatActivity) save2.getActivity();
        header(profile2, R.id.tvRight).performClick();
        assertEquals("Please add a image to the battle", dialog());
        save2.getView().findViewById(R.id.ivRightPhoto).performClick();
        // In this dialog the camera choice is a view with the text "Camera", found by its text
        // rather than by an id.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Camera").performClick();
        Bitmap taken = BitmapFactory.decodeFile(takePhoto(profile2).getPath());
        // The 64x32 landscape image tagged as rotated 90° must come out taller than it is wide.
        assertTrue("turned upright", taken.getHeight() > taken.getWidth());
        header(profile2, R.id.tvRight).performClick();
        waitFor(() -> dialog().equals("Battle Zone has started successfully"));
        assertEquals("1", battle(photo).getString("status"));
        assertTrue(battle(photo).getString("image2_url").endsWith(".jpg"));
    }

    @Test // J-BATTLE-DETAIL
    public void aFinishedBattleOpensFromItsNotificationWithCommentsAndRefreshes() throws Exception {
        // User 2 gets one like and user 5 none, so after dayPasses user 2 holds every like and
        // wins gold.
        String id = running("2", "5", "Detail_x", 1, 0);
        // User 1, who is not a player, comments on image 1.
        Backend.op("save_comment&user_id=1&img_id=1&comment_detail=First_comment&item_id=0&battle_id=" + id + "&item_user_id=2");
        dayPasses();
        NotificationsFragment list = notificationsOf("bob");
        clickRow(list.getListView(), "won the Battle with @erin");
        ProfileActivity profile = (ProfileActivity) list.getActivity();
        String shown = battleShown(profile, "First_comment");
        assertTrue(shown.contains("Detail_x|") && shown.contains("Gold winner|"));
        Fragment chat = chat(profile);

        Backend.op("save_comment&user_id=5&img_id=2&comment_detail=Second_comment&item_id=0&battle_id=" + id + "&item_user_id=5");
        header(profile, R.id.ivRight).performClick();
        battleShown(profile, "Second_comment");
        // The refresh replaces the comments fragment with a new instance, and exactly one
        // ChatFragment remains afterwards.
        assertTrue(chat != chat(profile));
        long chats = top(profile).getChildFragmentManager().getFragments().stream().filter(f -> f instanceof ChatFragment).count();
        assertEquals(1, chats);

        // back while a refresh is still loading
        header(profile, R.id.ivRight).performClick();
        // Going back while the refresh is still loading must close the loading dialog and show the
        // notifications list again.
        profile.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(top(profile) instanceof NotificationsFragment);
        // the battle's comments went with it
        assertTrue(profile.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ChatFragment));
    }

    /** The user's own profile, once the gold medal count shows. */
    static ProfileFragment ownProfile(String name, String gold) throws Exception {
        Backend.login(name);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ProfileFragment fragment = waitForTop(profile, ProfileFragment.class);
        // Medal counts load after the screen appears, so waiting on the gold text also shows that
        // the profile data has arrived.
        waitFor(() -> fragment.tvGoldMedal1.getText().toString().equals(gold));
        return fragment;
    }

    @Test // J-BATTLE-GRID
    public void tappingABattleInTheMedalGridOpensIt() throws Exception {
        // Three battles that user 5 wins. The grid puts two battles in a row, so three battles
        // make two rows, newest first: row 0 holds Grid_c on the left and Grid_b on the right, and
        // row 1 holds only Grid_a.
        running("5", "2", "Grid_a", 1, 0);
        running("5", "2", "Grid_b", 1, 0);
        running("5", "2", "Grid_c", 1, 0);
        dayPasses();
        ProfileFragment fragment = ownProfile("erin", "3");
        fragment.gold.performClick();
        ListView grid = waitForTop((AppCompatActivity) fragment.getActivity(), ViewFoughtBattleFragment.class).listView;
        // Two adapter rows for three battles.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        View row = grid.getAdapter().getView(0, null, grid);
        AppCompatActivity profile = (AppCompatActivity) fragment.getActivity();
        row.findViewById(R.id.imageView1).performClick();
        assertTrue(battleShown(profile, "Grid_c|").contains("Gold winner|"));
        profile.getSupportFragmentManager().popBackStackImmediate();
        row.findViewById(R.id.imageView4).performClick();
        assertTrue(battleShown(profile, "Grid_b|").contains("erin|"));
        profile.getSupportFragmentManager().popBackStackImmediate();

        // the odd last row drawn in the recycled first row: its empty right half opens nothing
        View last = grid.getAdapter().getView(1, row, grid);
        last.findViewById(R.id.imageView4).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Clicking the empty right half opens nothing, so the grid is still on top after 100 ms.
        assertTrue(top(profile) instanceof ViewFoughtBattleFragment);
        last.findViewById(R.id.imageView1).performClick();
        assertTrue(battleShown(profile, "Grid_a|").contains("erin|"));
    }

    @Test // J-MEDALS; a battle ends a day after acceptance: more likes wins, medal from the winner's share
    public void finishedBattlesGiveMedalsByShareOfLikesAndTheProfileListsThem() throws Exception {
        // The winner's share of likes decides the medal: 1 of 1 gives gold, 2 of 3 gives silver, 3
        // of 5 gives bronze, and 1 against 1 is a draw with no medal.
        String gold = running("1", "2", "M_gold", 1, 0);
        String silver = running("1", "5", "M_silver", 2, 1);
        String bronze = running("1", "2", "M_bronze", 3, 2);
        String draw = running("1", "5", "M_draw", 1, 1);
        assertEquals("1", battle(gold).getString("status"));
        dayPasses();
        for (String[] end : new String[][] {{gold, "gold"}, {silver, "silver"}, {bronze, "bronze"}, {draw, ""}}) {
            // Status "2" after the day has passed. The draw has an empty medal and winner_id "0";
            // every other battle is won by user 1.
            assertEquals("2", battle(end[0]).getString("status"));
            assertEquals(end[1], battle(end[0]).getString("medal"));
            assertEquals(end[1].isEmpty() ? "0" : "1", battle(end[0]).getString("winner_id"));
        }
        assertTrue(notifications("1").contains("You have won the Battle with @bob and a bronze medal."));
        assertTrue(notifications("2").contains("@alice has won the Battle with you."));
        assertTrue(notifications("5").contains("Your Battle with @alice ended in a DRAW."));

        // The profile must show one medal of each kind from the battles above before the grids are
        // opened.
        ProfileFragment fragment = ownProfile("alice", "1");
        assertEquals("1", fragment.tvSilverMedal1.getText().toString());
        assertEquals("1", fragment.tvBronzeMedal1.getText().toString());
        AppCompatActivity profile = (AppCompatActivity) fragment.getActivity();
        fragment.silver.performClick();
        ListView grid = waitForTop(profile, ViewFoughtBattleFragment.class).listView;
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Silver Medals", ((TextView) header(profile, R.id.tvTitle)).getText().toString());
        profile.getSupportFragmentManager().popBackStackImmediate();
        waitForTop(profile, ProfileFragment.class).gold.performClick();
        ListView grid2 = waitForTop(profile, ViewFoughtBattleFragment.class).listView;
        waitFor(() -> grid2.getAdapter().getCount() == 1);
        assertEquals("Gold Medals", ((TextView) header(profile, R.id.tvTitle)).getText().toString());
        // The server's gold list for user 1 holds exactly one battle, matching the single row in
        // the grid.
        assertEquals(1, Backend.op("get_battlezones&type=medal&medal=gold&user_id=1&curr_user_id=1").getJSONArray("dictionary").length());
    }
}
