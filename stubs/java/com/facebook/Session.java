/*
 * Stand-in for the Facebook SDK 3 session, whose sign-in needs Facebook's service or app, which
 * can't be had here. A session opens for the stand-in account whose Facebook id the system
 * property "facebook.account" names; without it, sign-in fails as it does without the service.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    String accountId;

    public static Session getActiveSession() {
        return activeSession;
    }

    static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            final StatusCallback callback) {
        final Session session = new Session();
        activeSession = session;
        session.accountId = System.getProperty("facebook.account");
        final Exception exception;
        if (session.accountId != null && !session.accountId.isEmpty()) {
            session.state = SessionState.OPENED;
            exception = null;
        } else {
            session.state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new Exception("Facebook sign-in is not available");
        }
        // the real sign-in answers later, on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.call(session, session.state, exception);
            }
        });
        return session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return isOpened() ? "stand-in-token-" + accountId : null;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // no sign-in activity is ever started, so no result belongs to the session
        return false;
    }
}
