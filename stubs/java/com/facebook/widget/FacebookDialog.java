/*
 * Stand-in for the Facebook SDK 3 share dialogs. The Messenger dialog needs Facebook's
 * Messenger app, which is never installed here, so the builder reports that it cannot present.
 */
package com.facebook.widget;

import android.app.Activity;
import android.os.Bundle;

public class FacebookDialog {

    public interface Callback {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall {
    }

    public static class MessageDialogBuilder {

        public MessageDialogBuilder(Activity activity) {
        }

        public MessageDialogBuilder setLink(String link) {
            return this;
        }

        public MessageDialogBuilder setName(String name) {
            return this;
        }

        public MessageDialogBuilder setCaption(String caption) {
            return this;
        }

        public MessageDialogBuilder setPicture(String picture) {
            return this;
        }

        public MessageDialogBuilder setDescription(String description) {
            return this;
        }

        public boolean canPresent() {
            return false;
        }

        public FacebookDialog build() {
            throw new IllegalStateException("The Messenger app is not installed");
        }
    }

    public PendingCall present() {
        throw new IllegalStateException("The Messenger app is not installed");
    }
}
