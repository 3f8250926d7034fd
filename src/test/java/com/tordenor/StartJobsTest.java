/*
 * Drives the start, login, remember-me, verification, password-reset, tab, counter and privacy
 * screens through their real UI and a local backend. Each test builds an activity, clicks its
 * views, and uses next to take the intent it started so the following screen can be built from it.
 * The static helpers wait through Backend.idleUntil for dialogs, intents and fragments that appear
 * after a network reply. They read texts by view id. state reads the backend's data so tests can
 * check what the app sent.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.SharedPref;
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
import org.robolectric.shadows.ShadowDialog;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login and tabs (issue 6): J-LOGIN, J-REMEMBER, J-RESEND-MAIL, J-FORGOT-PW, J-TABS, J-COUNTS, J-BUBBLE, J-PRIVACY. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void startProcess() {
        Backend.startProcess();
    }

    /** The stand-in server's data. */
    static JSONObject state() {
        try {
            // Utility.getData fetches the body as a string. A reply that is not a JSON object
            // becomes an unchecked exception, so callers inside lambdas need no try block.
            return new JSONObject(Utility.getData("http://www.photoapp.example/__state"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        // A dialog's views sit under its window's decor view, so the lookup by id works the same
        // as for an activity.
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String title(AppCompatActivity activity) {
        // The title is read from the custom view set on the support action bar, not from the
        // activity title.
        return text(activity.getSupportActionBar().getCustomView(), R.id.tvTitle);
    }

    /** Waits for an info or confirm dialog to show and returns it. */
    static Dialog dialog() throws InterruptedException {
        // A one-element array carries the result out of the lambda, because a captured local must
        // be effectively final.
        Dialog[] found = new Dialog[1];
        Backend.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Dialogs are recognised by having a tvMiddleText view. When several match, the
                // last showing one in the list wins.
                if (d.isShowing() && d.findViewById(R.id.tvMiddleText) != null) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** "title|message" of the info dialog shown next, which is then closed with OK. */
    static String infoDialog() throws InterruptedException {
        Dialog d = dialog();
        // A dialog with an empty title gives a string that starts with "|", as the empty-field
        // checks expect.
        String says = text(d, R.id.tvTitleText) + "|" + text(d, R.id.tvMiddleText);
        d.findViewById(R.id.btnOk).performClick();
        return says;
    }

    static Intent next(Activity activity) throws InterruptedException {
        // peek waits without consuming. get then removes the intent, so the next call sees only a
        // later start.
        Backend.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String screen(Intent intent) {
        // getShortClassName gives ".HomeActivity" for a class in the app's package, and removing
        // the dots leaves "HomeActivity".
        return intent.getComponent().getShortClassName().replace(".", "");
    }

    /** MainActivity's Login button opens the login screen. */
    private static LoginActivity loginScreen() throws InterruptedException {
        // A new MainActivity is built on each call, so each login screen starts from the state
        // kept in preferences.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnLogin).performClick();
        return Robolectric.buildActivity(LoginActivity.class, next(main)).setup().get();
    }

    private static void logIn(LoginActivity login, String name, String password) {
        ((TextView) login.findViewById(R.id.etUserName)).setText(name);
        ((TextView) login.findViewById(R.id.etPass)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    private static boolean loggedIn() {
        // The logged-in flag defaults to false when the preference was never written.
        return SharedPref.getBooleanFromPref(RuntimeEnvironment.getApplication(), Share.isLogin, false);
    }

    @Test
    public void logInOpensHomeAndSendsTheDeviceToken() throws Exception { // J-LOGIN
        // The device token is stored before the login screen exists, so the login sends this
        // value.
        TordenorApp.tordenorPrefs.edit().putString("GCM_REG_ID", "token-a").commit();
        LoginActivity login = loginScreen();
        List<URI> asked = new ArrayList<>(); // the URLs the app's requests go to
        // HttpURLConnection asks the default ResponseCache before each request. Recording the URI
        // and returning null logs every URL without serving any reply.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                asked.add(uri);
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            logIn(login, "alice", "alice123");
            assertEquals("HomeActivity", screen(next(login)));
        } finally {
            // Resetting the cache in finally keeps the recorder from leaking into later tests,
            // even when an assertion fails.
            ResponseCache.setDefault(null);
        }
        // The operation name is in the URL but the password is not, so the password must travel in
        // the request body.
        assertTrue(asked.toString().contains("op=login_user") && !asked.toString().contains("alice123")); // in the body
        assertTrue(asked.stream().allMatch(uri -> uri.getScheme().equals("https"))); // over TLS
        assertTrue(loggedIn());
        // The token upload finishes after the screen change, so the test polls the backend until
        // an entry exists for user id 1.
        Backend.idleUntil(() -> state().optJSONObject("deviceTokens").has("1"));
        assertEquals("token-a", state().getJSONObject("deviceTokens").getJSONObject("1").getString("device_token"));

        login = loginScreen();
        logIn(login, "bob@example.com", "bob123");
        assertEquals("HomeActivity", screen(next(login)));
        // The login used the e-mail address, yet the stored user has the account's username. This
        // shows the reply's user record is what gets saved.
        assertEquals("bob", LoginJsonParser.getUser().getUsername());
        Backend.idleUntil(() -> state().optJSONObject("deviceTokens").has("2"));

        login = loginScreen();
        // Back on the login screen starts MainActivity again rather than just finishing.
        login.onBackPressed();
        assertEquals("MainActivity", screen(next(login)));
    }

    @Test
    public void logInRefusesEmptyFieldsWrongPasswordsAndNoReply() throws Exception { // J-LOGIN checks
        LoginActivity login = loginScreen();
        logIn(login, "", "alice123");
        // Both empty-field cases show a dialog with no title.
        assertEquals("|Please enter a Username and Password to login", infoDialog());
        logIn(login, "alice", "");
        assertEquals("|Please enter a Username and Password to login", infoDialog());

        logIn(login, "alice", "wrong");
        assertEquals("Alert|Invalid username or password.", infoDialog());

        // HTTPS requests are routed through a local proxy address that the test expects nobody to
        // answer, so no reply comes back.
        System.setProperty("https.proxyHost", "127.0.0.1"); // the backend cannot be reached: no JSON comes back
        System.setProperty("https.proxyPort", "9");
        try {
            logIn(login, "alice", "alice123");
            assertTrue(infoDialog().endsWith("|Sorry, something went wrong.!"));
        } finally {
            // The proxy properties are JVM-wide, so they are cleared in finally to keep later
            // requests working.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // None of the four failures may set the logged-in flag or leave a screen started.
        assertTrue(!loggedIn() && shadowOf(login).peekNextStartedActivity() == null);
    }

    @Test
    public void rememberMeFillsInTheLastLogin() throws Exception { // J-REMEMBER
        LoginActivity login = loginScreen();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        logIn(login, "alice", "alice123");
        next(login);

        login = loginScreen();
        assertTrue(((CheckBox) login.findViewById(R.id.checkbox)).isChecked());
        assertEquals("alice", text(login, R.id.etUserName));
        // Only the username comes back: the password field is empty and no "Password" key exists
        // in the app preferences.
        assertEquals("", text(login, R.id.etPass)); // the password is not kept
        assertTrue(!TordenorApp.tordenorPrefs.contains("Password"));
        logIn(login, "bob", "bob123");
        next(login);

        login = loginScreen();
        assertEquals("bob", text(login, R.id.etUserName));
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(false); // unticked: the login is forgotten
        logIn(login, "bob", "bob123");
        next(login);

        login = loginScreen();
        assertTrue(!((CheckBox) login.findViewById(R.id.checkbox)).isChecked());
        assertEquals("", text(login, R.id.etUserName));
    }

    @Test
    public void unverifiedLoginOffersToSendTheMailAgain() throws Exception { // J-RESEND-MAIL
        // Both the username and the e-mail form of the same unverified account must produce the
        // same dialog.
        for (String name : new String[]{"dave", "dave@example.com"}) {
            LoginActivity login = loginScreen();
            logIn(login, name, "dave123");
            Dialog unverified = dialog();
            assertEquals("Alert!", text(unverified, R.id.tvTitleText));
            assertTrue(text(unverified, R.id.tvMiddleText).startsWith("You must verify your account first"));
            assertEquals("Send Email Again", text(unverified, R.id.btnRight));
            // The right-hand button of the confirm dialog triggers the resend. Its reply then
            // comes as an info dialog.
            unverified.findViewById(R.id.btnRight).performClick();
            assertTrue(infoDialog().endsWith("|Verification mail sent to dave@example.com."));
            assertTrue(!loggedIn());
        }
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception { // J-FORGOT-PW (S-1, S-2)
        LoginActivity login = loginScreen();
        // The header view is captured before the fragment opens, so the test can check later that
        // the same view object is restored.
        View header = login.getSupportActionBar().getCustomView();
        login.findViewById(R.id.tvForgotPw).performClick();
        Backend.idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment") != null);
        View screen = login.getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment").getView();
        assertEquals("Forgot Password", title(login));

        screen.findViewById(R.id.btnResetPw).performClick(); // empty e-mail: nothing is sent
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog stays null only if no dialog of any kind was shown so far in this test.
        assertNull(ShadowDialog.getLatestDialog());

        ((TextView) screen.findViewById(R.id.etEmail)).setText("alice@example.com");
        screen.findViewById(R.id.btnResetPw).performClick();
        assertTrue(infoDialog().endsWith("|Password reset link sent to alice@example.com."));
        ((TextView) screen.findViewById(R.id.etEmail)).setText("nobody@example.com");
        screen.findViewById(R.id.btnResetPw).performClick();
        assertTrue(infoDialog().endsWith("|No account found for this email."));

        login.getSupportActionBar().getCustomView().findViewById(R.id.lnrBack).performClick(); // the header back
        // The 400 ms idle moves the clock past any delayed removal of the fragment before its
        // absence is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(login.getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment"));
        assertTrue(login.getSupportActionBar().isShowing() && header == login.getSupportActionBar().getCustomView());

        // The second part reopens the fragment and checks that the system back only pops it. The
        // login activity stays and starts nothing.
        login.findViewById(R.id.tvForgotPw).performClick(); // the phone's back closes only the fragment
        Backend.idleUntil(() -> login.getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment") != null);
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(login.getSupportFragmentManager().findFragmentByTag("ForgotPasswordFragment"));
        assertTrue(shadowOf(login).peekNextStartedActivity() == null && header == login.getSupportActionBar().getCustomView());
    }

    private static int icon(Activity tab, int id) {
        // The shadow of the drawable tells which resource it was loaded from, so the tab's
        // selected state is checked by its icon resource.
        return shadowOf(((ImageView) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bottomBarSwitchesTabs() throws Exception { // J-TABS
        Backend.login("alice");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(R.drawable.ic_home_selected, icon(home, R.id.btnHome));
        assertEquals(R.drawable.ic_profile, icon(home, R.id.btnProfile));
        // tabs and screens are matched by index: tab i must start screens[i].
        int[] tabs = {R.id.lnrBattle, R.id.lnrPost, R.id.lnrSearch, R.id.lnrProfile};
        String[] screens = {"BattleZoneActivity", "PostPhotoNewActivity", "SearchNewActivity", "ProfileActivity"};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            // getNextStartedActivity consumes each intent, so every click is checked against the
            // activity it started itself.
            assertEquals(screens[i], screen(shadowOf(home).getNextStartedActivity()));
        }
        // The home tab on HomeActivity starts nothing, and the null proves that no intent is
        // queued.
        home.findViewById(R.id.lnrHome).performClick(); // the current tab starts nothing
        assertNull(shadowOf(home).getNextStartedActivity());

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(R.drawable.ic_profile_selected, icon(profile, R.id.btnProfile));
        profile.findViewById(R.id.lnrHome).performClick();
        assertEquals("HomeActivity", screen(shadowOf(profile).getNextStartedActivity()));
        // The second pass shows that the current tab pops back to ProfileFragment again after
        // Settings is reopened, not only the first time.
        for (int i = 0; i < 2; i++) { // the current tab pops to its root, each time
            // Settings is looked up by id each pass, since the profile fragment is shown again
            // after the previous pop.
            Backend.idleUntil(() -> profile.findViewById(R.id.btnSettings) != null);
            profile.findViewById(R.id.btnSettings).performClick();
            Backend.idleUntil(() -> profile.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettingsFragment);
            profile.findViewById(R.id.lnrProfile).performClick();
            assertTrue(profile.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof ProfileFragment);
        }
    }

    private static View bubble(Activity tab, int id) {
        // The count text sits inside a bubble container. Its parent's visibility decides whether
        // the bubble is shown.
        return (View) tab.findViewById(id).getParent();
    }

    /** The user logs in; then bob follows them and invites them to a battle: 2 unread notifications, 1 of a battle. */
    private static void loginWithNews(String name) throws Exception {
        // The resulting traffic is one follow from the user to account 2, one follow back and one
        // battle invitation from account 2.
        String id = Backend.login(name).getUserId();
        Backend.op("follow_user&user_id=" + id + "&follow_user_id=2&is_private=0&is_accept=&curr_user_id=" + id);
        Backend.op("follow_user&user_id=2&follow_user_id=" + id + "&is_private=0&is_accept=&curr_user_id=2");
        Backend.op("save_battlezone&user1_id=2&user2_id=" + id + "&battle_type=1&battle_title=Sea");
    }

    @Test
    public void countersShowUnreadNotificationsAndBattleRequests() throws Exception { // J-COUNTS
        loginWithNews("alice");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // The counts arrive after a network reply, so the test waits until the notification bubble
        // becomes visible.
        Backend.idleUntil(() -> bubble(home, R.id.tvNotificationCount).getVisibility() == View.VISIBLE);
        assertEquals("2", text(home, R.id.tvNotificationCount));
        assertEquals("1", text(home, R.id.tvBattleNotificationCount));
        assertEquals(View.VISIBLE, bubble(home, R.id.tvBattleNotificationCount).getVisibility());
        // The unread count is also stored in the app preferences.
        assertEquals(2, TordenorApp.tordenorPrefs.getInt(Share.unread_message, 0));

        // the app goes to the background, the notifications are read meanwhile, and it comes back
        ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the activity manager report no running app processes while
        // the app is in the background.
        shadowOf(am).setProcesses(new ArrayList<>());
        controller.pause().stop();
        // The notifications are marked read for user id 1 on the backend while the activity is
        // stopped.
        Backend.op("mark_read_notifications&user_id=1&curr_user_id=1");
        // restart and resume make the screen fetch the counts again. Both bubbles must then hide.
        controller.restart().resume();
        Backend.idleUntil(() -> bubble(home, R.id.tvNotificationCount).getVisibility() == View.GONE);
        assertEquals(View.GONE, bubble(home, R.id.tvBattleNotificationCount).getVisibility());
        // The default of -1 makes sure a 0 was actually written, not just left unset.
        assertEquals(0, TordenorApp.tordenorPrefs.getInt(Share.unread_message, -1));
    }

    @Test
    public void bubblesOpenTheNotifications() throws Exception { // J-BUBBLE
        loginWithNews("erin");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Both the battle bubble and the notification bubble are tapped. Each must open
        // ProfileActivity showing NotificationsFragment.
        for (int id : new int[]{R.id.tvBattleNotificationCount_rl, R.id.tvNotificationCount_rl}) {
            // The bubble wrapper is shown only once the counts have loaded, so each click waits
            // for it.
            Backend.idleUntil(() -> home.findViewById(id).isShown());
            home.findViewById(id).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals("ProfileActivity", screen(intent));
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
            Fragment shown = profile.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            assertTrue(shown instanceof NotificationsFragment);
        }
    }

    @Test
    public void privacyLinkShowsThePolicy() throws Exception { // J-PRIVACY
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvPrivacy).performClick();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, next(main)).setup().get();
        assertEquals("Privacy Policy", title(privacy));
        String url = shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl();
        // The policy is loaded from a local asset, and the next line checks that this asset is
        // packaged and not empty.
        assertEquals("file:///android_asset/Privacy Policy.htm", url);
        assertTrue(privacy.getAssets().open("Privacy Policy.htm").available() > 0);
    }
}
