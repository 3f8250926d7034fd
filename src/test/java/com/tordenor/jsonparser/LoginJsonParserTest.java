/*
 * Drives the log-in path end to end against the local Backend: a login_user URL carries the
 * credentials, Utility.getData fetches the reply text, and LoginJsonParser.parseJson reads it into
 * the parser's static isLogin, status and msg fields and its stored user. Backend.start runs once
 * for the class and Backend.startProcess before each test. The parser's fields are static and
 * shared, so each assertion reads them right after the login it checks.
 */
package com.tordenor.jsonparser;

import com.tordenor.Backend;
import com.tordenor.async.RefreshUser;
import com.tordenor.utility.Utility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** login_user through Utility.getData and LoginJsonParser, as LoginActivity joins them (J-LOGIN). */
@RunWith(RobolectricTestRunner.class)
public class LoginJsonParserTest {

    private static final String URL = "http://www.photoapp.example/web_services1/service.php?op=login_user";

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void startProcess() {
        Backend.startProcess();
    }

    private static void login(String username, String password) throws Exception {
        // parseJson gets the whole reply as a JSONObject, so a reply that is not a JSON object
        // throws here before any assertion runs.
        LoginJsonParser.parseJson(new JSONObject(Utility.getData(URL + "&email=" + username + "&password=" + password)));
    }

    @Test
    public void loginStoresTheUserAndReadsItBack() throws Exception {
        login("alice", "alice123");
        assertTrue(LoginJsonParser.isLogin);
        assertEquals(1, LoginJsonParser.status);
        // the cache is dropped; the user comes back from the preferences
        LoginJsonParser.discardLoginData();
        assertEquals("alice", LoginJsonParser.getUser().getUsername());
        assertEquals("1", LoginJsonParser.getUser().getUserId());
        assertEquals("0", LoginJsonParser.getUser().getIsPrivate());
    }

    @Test
    public void wrongPasswordAndUnverifiedAccountAreRefused() throws Exception {
        login("bob", "nope");
        assertFalse(LoginJsonParser.isLogin);
        assertEquals(0, LoginJsonParser.status);
        assertEquals("Invalid username or password.", LoginJsonParser.msg);

        // A correct password on an unverified account is still refused, but with status 2 and its
        // own message instead of the 0 of a wrong password.
        login("dave", "dave123");
        assertFalse(LoginJsonParser.isLogin);
        assertEquals(2, LoginJsonParser.status);
        assertEquals("Please verify your email address first.", LoginJsonParser.msg);
    }

    /** J-COUNTS: RefreshUser fetches me again over HTTPS (search_user by id) and stores the reply. */
    @Test
    public void refreshUserReplacesTheStoredUser() throws Exception {
        login("carol", "carol123");
        assertTrue(LoginJsonParser.isLogin);
        // The cached user is changed locally first, so the full name read back below can only
        // match if the refresh overwrote the stored user.
        LoginJsonParser.getUser().setFullName("changed here");
        AtomicBoolean done = new AtomicBoolean();
        new RefreshUser(RuntimeEnvironment.getApplication(), result -> done.set(result)).execute();
        // done turns true only when RefreshUser reports success, so idleUntil returns once the
        // refresh has succeeded and stored its reply.
        Backend.idleUntil(done::get);
        assertEquals("Carol Christensen", LoginJsonParser.getUserFromSharedPreference().getFullName());
        assertEquals("1", LoginJsonParser.getUser().getIsPrivate());
    }
}
