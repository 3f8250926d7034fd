/*
 * Stand-in for the BugSense crash reporting service's client library, which no registry serves.
 * The real one sends crash reports to the service; here a session is only logged.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
        Log.i("BugSenseHandler", "crash reporting session for " + context.getPackageName());
    }
}
