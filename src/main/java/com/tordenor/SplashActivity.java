/*
 * Acts as the launch screen: it starts crash reporting, fixes orientation, makes sure a push token
 * is handled, and after SPLASH_DISPLAY_TIME opens HomeActivity or MainActivity depending on the
 * stored login flag. The token is cached in TordenorApp.tordenorPrefs together with the app
 * version and an expiry time, and isRegistrationValid checks all three. Depending on that check,
 * either a new token is requested from Firebase or the cached one is sent to the server for a
 * logged-in user. The token request is asynchronous and the routing timer runs on its own, so the
 * next screen can open before a token arrives.
 */
package com.tordenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.utility.SharedPref;
import com.tordenor.utility.Utility;

import org.apache.http.Header;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    // Splash screen timer
    private static final int SPLASH_DISPLAY_TIME = 2000;
    private static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * Seven days in milliseconds: 1000 × 3600 × 24 × 7 = 604,800,000.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000L * 3600 * 24 * 7;
    /**
     * Most recent token received from Firebase, static so other classes can read it.
     */
    public static String gcmRegistrationId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(SplashActivity.this, Share.Bugsense_key);
        setContentView(R.layout.splash);
        // Orientation is left unspecified only on API level 26; every other level is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Share.Launcher_context = SplashActivity.this;

        // A fresh token is only fetched and cached here; setDeviceTocken sends the cached token to
        // the server only on the else branch.
        if (!isRegistrationValid(SplashActivity.this)) {
            getFireBaseDeviceToken(SplashActivity.this);
        } else {
            setDeviceTocken();
        }

        // Routing runs on the main thread 2000 ms later, whether or not the token work has
        // finished.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {


                boolean isLogin = SharedPref.getBooleanFromPref(
                        SplashActivity.this, Share.isLogin, false);
                // Login state comes from SharedPref and defaults to false when absent.
                if (isLogin) {

                    startActivity(new Intent(SplashActivity.this,
                            HomeActivity.class));
                    SplashActivity.this.finish();

                } else {

                    Intent intent = new Intent(SplashActivity.this,
                            MainActivity.class);

                    startActivity(intent);

                    SplashActivity.this.finish();
                    // The fade transition is applied only on the path to MainActivity.
                    overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }
        }, SPLASH_DISPLAY_TIME);

    }

    private void setDeviceTocken() {
        // Runs only for a logged-in user; sends the user id, device_type=2 and the cached token
        // (empty if none) in a GET request, and only logs the response.
        if (SharedPref.getBooleanFromPref(SplashActivity.this, Share.isLogin, false)) {
            Log.e("set_device_token", "is login");
            Utility.asyncGetData("https://www.photoapp.example/web_services1/service.php?op=set_device_token&user_id=" + LoginJsonParser.getUser().getUserId() + "&device_type=2&device_token=" + TordenorApp.tordenorPrefs.getString("GCM_REG_ID", ""), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Log.e("set_device_token", "" + response.toString());
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    Log.e("set_device_token", "finish");
                }
            });
        }
    }

    /**
     * Check if the device has a FCM registration and if is valid.
     */
    private boolean isRegistrationValid(Context context) {
        // Checks if a registration is present.
        final SharedPreferences prefs = TordenorApp.tordenorPrefs;
        // An empty string as the default makes a missing entry fail the check below.
        String registrationId = prefs.getString("GCM_REG_ID", "");
        if (TextUtils.isEmpty(registrationId)) {
            Log.v("", "Registration not found.");
            return false;
        }
        // Checks if the app version changed or the registration expired.
        int registeredVersion = prefs.getInt("APP_VERSION", Integer.MIN_VALUE);
        // Integer.MIN_VALUE serves as the default, so a missing stored version counts as a version
        // change.
        int currentVersion = getAppVersion(getApplicationContext());
        // Short-circuits, so expiry is checked only when the stored version matches.
        boolean isExpired = registeredVersion != currentVersion || isRegistrationExpired();
        if (isExpired) {
            Log.v("", "App version changed or registration expired.");
            return false;
        }
        // It seems everything is OK
        return true;
    }

    public static void getFireBaseDeviceToken(final Activity activity) {
        // The listener is scoped to the given activity, so the callback is tied to that activity's
        // lifecycle.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Log.d("Registration id :", newToken);
                gcmRegistrationId = newToken;

                // Only a non-empty token is saved, together with the current app version and an
                // expiry seven days from now; commit writes synchronously.
                if (newToken != null && !newToken.equalsIgnoreCase("") && !TextUtils.isEmpty(gcmRegistrationId)) {
                    SharedPreferences.Editor editor = TordenorApp.tordenorPrefs.edit();
                    editor.putString("GCM_REG_ID", gcmRegistrationId);
                    editor.putInt("APP_VERSION", getAppVersion(activity));
                    editor.putLong("REGISTRATION_EXPIRATION_TIME", System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS);
                    editor.commit();
                }
            }
        });
    }

    /**
     * Gets the current app version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // versionCode is the number stored as APP_VERSION and compared on the next launch.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Checks if the registration has expired.
     */
    private boolean isRegistrationExpired() {
        final SharedPreferences prefs = TordenorApp.tordenorPrefs;
        // checks if the information is not stale
        long expirationTime = prefs.getLong("REGISTRATION_EXPIRATION_TIME", -1);
        return System.currentTimeMillis() > expirationTime;
    }
}
