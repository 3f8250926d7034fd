/*
 * Robolectric tests that drive the logged-in user's profile tab through settings, logout, friend
 * invites, Facebook and Twitter friends, the policy pages, and a separate KButtonActivity. The
 * helpers share one static controller, which profile() replaces on every login. open() taps a view
 * and then idles until the fragment container holds the expected fragment class with its view
 * built, so later lookups never see a half-made screen. The Backend is started once per class and
 * a process is started before each test. Results are read back through the static helpers imported
 * from StartJobsTest.
 */
package com.tordenor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tordenor.app.Share;
import com.tordenor.kview.KButton;
import com.tordenor.utility.SharedPref;
import com.tordenor.utility.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.tordenor.StartJobsTest.dialog;
import static com.tordenor.StartJobsTest.infoDialog;
import static com.tordenor.StartJobsTest.next;
import static com.tordenor.StartJobsTest.screen;
import static com.tordenor.StartJobsTest.state;
import static com.tordenor.StartJobsTest.text;
import static com.tordenor.StartJobsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, inviting friends and the policy pages (issue 12): J-SETTINGS, J-INVITE-FRIENDS, J-FB-FRIENDS, J-TWITTER-LOGIN, J-TERMS, J-DOC, KButtonActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void startProcess() {
        Backend.startProcess();
    }

    /**
     * The property is JVM-wide, so a Facebook account set by one test would otherwise stay signed
     * in for the tests after it.
     */
    @After
    public void signOutOfFacebook() {
        System.clearProperty("facebook.account");
    }

    /** The phone's address book, as the contacts provider answers FriendListFragment's query. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The uri, selection and sort order are ignored, and every query gets the same two rows of
         * name then number. The row length has to match the projection, because
         * MatrixCursor.addRow rejects a row whose length differs from the column count, so the
         * query must ask for exactly two columns in that order.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Frank", "+4711111111"});
            cursor.addRow(new Object[]{"Gina", "+4722222222"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Insert, delete and update change nothing and report nothing, so the two rows stay the
         * same across calls.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Kept static so the static helpers can set it and so the terms test can later recreate the
     * very activity that profile() built.
     */
    private static ActivityController<ProfileActivity> controller;

    /** The logged-in user's own profile tab, loaded. */
    private static ProfileActivity profile(String name) throws Exception {
        Backend.login(name);
        controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        // The settings button only exists once the profile content has loaded, so waiting for it
        // keeps a test from tapping into an empty screen.
        Backend.idleUntil(() -> profile.findViewById(R.id.btnSettings) != null);
        return profile;
    }

    private static Fragment shown(ProfileActivity profile) {
        return profile.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Taps the view id on root and waits for a screen of that class to show; returns its view. */
    private static View open(ProfileActivity profile, View root, int id, Class<?> screen) throws InterruptedException {
        root.findViewById(id).performClick();
        // Both checks are needed because a fragment can already be in the container before
        // onCreateView has given it a view.
        Backend.idleUntil(() -> screen.isInstance(shown(profile)) && shown(profile).getView() != null);
        return shown(profile).getView();
    }

    private static View header(ProfileActivity profile) {
        // The profile header lives in the action bar's custom view. Its lnrBack control serves as
        // the back arrow on sub-screens and, on the profile tab itself, opens Invite Friends.
        return profile.getSupportActionBar().getCustomView();
    }

    private static View settings(ProfileActivity profile) throws InterruptedException {
        return open(profile, profile.getWindow().getDecorView(), R.id.btnSettings, SettingsFragment.class);
    }

    @Test
    public void settingsReloadTheProfileOnReturnAndLogOut() throws Exception { // J-SETTINGS
        ProfileActivity profile = profile("alice");
        settings(profile);
        assertEquals("Settings", title(profile));
        // User 2 follows user 1, who is alice according to the follows check in the Facebook test.
        // This happens while settings is showing, so a count of 1 on return proves that the
        // profile was reloaded and not just redisplayed.
        Backend.op("follow_user&user_id=2&follow_user_id=1&is_private=0&is_accept=&curr_user_id=2");
        header(profile).findViewById(R.id.lnrBack).performClick();
        Backend.idleUntil(() -> shown(profile) instanceof ProfileFragment && profile.findViewById(R.id.tvFollowers) != null
                && text(profile, R.id.tvFollowers).equals("1"));

        settings(profile).findViewById(R.id.tvLogout).performClick();
        Dialog confirm = dialog();
        assertEquals("Are you sure you want to logout?", text(confirm, R.id.tvMiddleText));
        confirm.findViewById(R.id.btnRight).performClick();
        Intent main = next(profile);
        assertEquals("MainActivity", screen(main));
        // The flag is checked as a bit in the mask, so other flags on the intent do not matter.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The read defaults to true, so false here means the logout actually wrote the flag and
        // did not just leave it unset.
        assertFalse(SharedPref.getBooleanFromPref(profile, Share.isLogin, true));

        // A fresh splash screen after logout, idled for its two-second delay, must route to
        // MainActivity rather than back into the profile.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get(); // starting again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("MainActivity", screen(shadowOf(splash).getNextStartedActivity()));
    }

    @Test
    public void inviteFriendsByMessengerOrText() throws Exception { // J-INVITE-FRIENDS
        ProfileActivity profile = profile("alice");
        View invite = open(profile, header(profile), R.id.lnrBack, InviteFriendsFragment.class);
        assertEquals("Invite Friends", title(profile));
        invite.findViewById(R.id.lnrFbFriends).performClick();
        // Robolectric's package manager has no Messenger installed, so the tap can only produce
        // the toast.
        assertEquals("Facebook Messenger app is not installed in your device.", ShadowToast.getTextOfLatestToast());

        // The provider and the permission must be in place before the contacts screen opens, since
        // that screen's query runs against this stub.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        View contacts = open(profile, invite, R.id.lnrPhoneContacts, FriendListFragment.class);
        assertEquals("Phone Contacts", title(profile));
        ListView list = contacts.findViewById(R.id.lvFriends);
        String[] names = {"Frank", "Gina"}, numbers = {"+4711111111", "+4722222222"};
        // Each pass checks row i, taps it and expects an SMS intent to that row's number; for i =
        // 1, for example, the row shows Gina and the data is "smsto:+4722222222".
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.tvName));
            shadowOf(list).performItemClick(i);
            Intent sms = next(profile);
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("smsto:" + numbers[i], sms.getDataString());
            assertTrue(sms.getStringExtra("sms_body").contains("I invite you"));
        }
    }

    private static ListView fbFriends(ProfileActivity profile, String message) throws InterruptedException {
        View fb = open(profile, settings(profile), R.id.tvFbFriends, FbFollowFragment.class);
        assertEquals("Facebook Friends", title(profile));
        ListView list = fb.findViewById(R.id.fbfrlist);
        // The adapter is only set once the friend lookup finishes, so the message and rows are
        // read after that.
        Backend.idleUntil(() -> list.getAdapter() != null);
        assertEquals(message, text(fb, R.id.desp));
        return list;
    }

    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The username and the button label are joined with a space, for example "bob Follow", so
        // a single string shows both who the row is and what the button offers.
        return text(row, R.id.username) + " " + text(row, R.id.bt_unblock);
    }

    @Test
    public void facebookFriendsOnTheAppCanAllBeFollowed() throws Exception { // J-FB-FRIENDS
        System.setProperty("facebook.account", "1001");
        ProfileActivity profile = profile("alice");
        ListView list = fbFriends(profile, "2 of your Facebook friends use Tordenor.");
        assertEquals("bob Follow", row(list, 0));
        assertEquals("carol Follow", row(list, 1));

        View fb = shown(profile).getView();
        fb.findViewById(R.id.follows_all).performClick();
        // One tap follows both rows, but the backend state shows they end differently: bob lands
        // in follows and carol in followRequests. That is why the rows then read Unfollow and
        // Requested.
        assertEquals("Message|Following: bob. Requested: carol.", infoDialog());
        assertTrue(state().getJSONArray("follows").toString().contains("{\"from\":\"1\",\"to\":\"2\"}"));
        assertTrue(state().getJSONArray("followRequests").toString().contains("{\"from\":\"1\",\"to\":\"3\"}"));
        Backend.idleUntil(() -> row(list, 0).equals("bob Unfollow") && row(list, 1).equals("carol Requested"));

        // With no row left offering Follow, the same button gives an alert instead of a summary.
        fb.findViewById(R.id.follows_all).performClick(); // nobody left to follow
        Dialog alert = dialog();
        assertEquals("Alert!", text(alert, R.id.tvTitleText));
        assertEquals("no user found for follow", text(alert, R.id.tvMiddleText));
        alert.dismiss();

        // Tapping bob's own row button on Unfollow takes him back to Follow without touching
        // carol's row.
        list.getAdapter().getView(0, null, list).findViewById(R.id.bt_unblock).performClick(); // a row's own button
        Backend.idleUntil(() -> row(list, 0).equals("bob Follow"));

        // bob on the same phone, with the Facebook sign-in kept from before: the account's friends but himself
        ListView bobsList = fbFriends(profile("bob"), "1 of your Facebook friends use Tordenor.");
        assertEquals("carol Follow", row(bobsList, 0));
    }

    @Test
    public void twitterSignInReturnsTheVerifier() throws Exception { // J-TWITTER-LOGIN
        ProfileActivity profile = profile("alice");
        open(profile, header(profile), R.id.lnrBack, InviteFriendsFragment.class);
        // The OK round walks through the sign-in page and expects a share chooser, while the
        // cancelled round passes no result intent and expects the failure alert.
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            profile.findViewById(R.id.lnrTwitterFriends).performClick();
            Intent started = next(profile);
            assertEquals("WebViewActivity", screen(started));
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
            WebView page = web.findViewById(R.id.webView);
            Intent result = null;
            if (resultCode == Activity.RESULT_OK) { // the user taps "Authorize app" on the sign-in page
                // The first href in the page the web view last loaded is taken as the link behind
                // the authorize button.
                Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(Utility.getData(shadowOf(page).getLastLoadedUrl()));
                assertTrue(link.find());
                // True means the client handled the callback URL itself; it then finishes the
                // activity with that URL's oauth_verifier as the result extra.
                assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
                assertTrue(web.isFinishing());
                result = shadowOf(web).getResultIntent();
                assertEquals(Uri.parse(link.group(1)).getQueryParameter("oauth_verifier"), result.getStringExtra("oauth_verifier"));
            }
            // The result is handed back to the profile as the answer to the intent it started,
            // which is what triggers the chooser or the alert.
            shadowOf(profile).receiveResult(started, resultCode, result);
            shadowOf(Looper.getMainLooper()).idle();
            if (resultCode == Activity.RESULT_OK) {
                Intent chooser = shadowOf(profile).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                assertEquals("Invite via Twitter", chooser.getStringExtra(Intent.EXTRA_TITLE));
            } else {
                assertTrue(infoDialog().endsWith("Alert|Twitter sign-in failed."));
            }
            // A back press and a main-looper idle end each round before the next tap on the
            // Twitter row.
            profile.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void settingsShowThePrivacyPolicyAndTheTerms() throws Exception { // J-TERMS
        ProfileActivity profile = profile("alice");
        View page = open(profile, settings(profile), R.id.tvPrivacy, PrivacyAndTermsConditionFragment.class);
        // The privacy fragment's root view is the WebView itself, so its last loaded URL shows
        // which asset was opened.
        assertEquals("file:///android_asset/Privacy Policy.htm", shadowOf((WebView) page).getLastLoadedUrl());
        profile.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After going back, settings is showing again, so the terms link is found through the
        // decor view rather than a stored view.
        page = open(profile, profile.getWindow().getDecorView(), R.id.tvTerms, PrivacyAndTermsConditionFragment.class);
        assertEquals("file:///android_asset/Terms and Conditions.html", shadowOf((WebView) page).getLastLoadedUrl());
        assertEquals("Terms & Conditions", title(profile));
        // The asset must really exist and have content, not just be named in the URL.
        assertTrue(profile.getAssets().open("Terms and Conditions.html").available() > 0);

        // Recreation runs through the controller saved by profile(), and the restored fragment has
        // to come back with the same URL and title.
        ProfileActivity turned = controller.recreate().get(); // the phone is turned: still the terms
        Backend.idleUntil(() -> shown(turned) instanceof PrivacyAndTermsConditionFragment && shown(turned).getView() != null);
        assertEquals("file:///android_asset/Terms and Conditions.html", shadowOf((WebView) shown(turned).getView()).getLastLoadedUrl());
        assertEquals("Terms & Conditions", title(turned));
    }

    @Test
    public void settingsShowThePlainTextPolicy() throws Exception { // J-DOC
        ProfileActivity profile = profile("alice");
        ScrollView doc = (ScrollView) open(profile, settings(profile), R.id.tvDoc, DocReaderFragment.class);
        // The doc screen is a ScrollView whose first child is the TextView that holds the policy
        // text.
        String shown = ((TextView) doc.getChildAt(0)).getText().toString();
        assertTrue(shown.startsWith("Privacy Policy\n\nThis is the privacy policy of the Tordenor app."));
    }

    @Test
    public void kButtonShowsAndTakesATap() { // KButtonActivity
        Activity activity = Robolectric.buildActivity(KButtonActivity.class).setup().get();
        View button = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // KButtonActivity's content is expected to be the button alone, as the first child of the
        // content frame.
        assertTrue(button instanceof KButton);
        assertTrue(button.isShown());
        // performClick returns true only when a click listener was called, so this checks that the
        // button takes the tap.
        assertTrue(button.performClick());
        // Drawing onto a 200 by 100 ARGB bitmap runs the button's drawing code and checks that it
        // completes without throwing.
        button.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }
}
