package com.tordenor;

import android.content.Context;

import com.tordenor.app.TordenorApp;

/**
 * The application context under the name CameraScreen uses.
 */
public class SET {

    public static Context getAppContext() {
        return TordenorApp.getAppContext();
    }
}
