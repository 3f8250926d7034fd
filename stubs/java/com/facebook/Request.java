/*
 * Stand-in for the Facebook SDK 3 Graph API request: /me answers the stand-in account of an
 * open Session.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * The SDK calls the Graph API and returns a RequestAsyncTask; this stub makes no network call
     * and returns nothing.
     */
    public void executeAsync() {
        final GraphUser user = session.isOpened() ? new GraphUser(session.accountId) : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(user, new Response());
            }
        });
    }
}
