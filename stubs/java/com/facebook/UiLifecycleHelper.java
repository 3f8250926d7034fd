/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: it keeps an active Session for the
 * activity, as the SDK does; no Facebook dialog is ever presented here (see FacebookDialog).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session());
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        // no sign-in activity or dialog is ever started, so no result is pending
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
    }
}
