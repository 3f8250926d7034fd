/*
 * Keeps the logged-in user in a static field backed by the app's shared preferences. There the
 * user is stored as Gson JSON under "user". getUser loads it lazily from preferences the first
 * time. parseJson, parse_UpdateJson and setUser each replace it and write it back. Login status
 * and the last server message are kept in static fields for callers to read.
 */
package com.tordenor.jsonparser;

import com.google.gson.Gson;
import com.tordenor.app.TordenorApp;
import com.tordenor.pojo.User;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * login json parser
 *
 * */
public class LoginJsonParser {

    public static String msg = "";
    public static boolean isLogin;
    /**
     * Raw "success" code, kept because isLogin only covers 1; a response of 2 gives isLogin false
     * and status 2.
     */
    public static int status;
    public static String APIKEY = "";
    private static User user;

    private LoginJsonParser() {
    }

    public static User getUser() {
        if (user == null) {
            // Reads preferences only while the cached field is null, so later calls return the
            // same object.
            user = getUserFromSharedPreference();
        }
        return user;
    }

    public static void setUser(User user) {
        LoginJsonParser.user = user;
        saveToUserSharedPreference(user);
    }

    public static void parseJson(JSONObject jsonRootObject) {
        try {
            isLogin = jsonRootObject.getInt("success") == 1;
            status = jsonRootObject.getInt("success");
            msg = jsonRootObject.optString("message");
            if (isLogin) {
                JSONObject jsonObject = jsonRootObject.getJSONObject("dictionary");
                Gson gson = new Gson();
                // Gson maps the whole "dictionary" object onto User by field name.
                user = gson.fromJson(jsonObject.toString(), User.class);
                saveToUserSharedPreference(user);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void parse_UpdateJson(JSONObject jsonObject) {
        Gson gson = new Gson();
        user = gson.fromJson(jsonObject.toString(), User.class);
        saveToUserSharedPreference(user);
    }

    public static void saveToUserSharedPreference(User user) {
        LoginJsonParser.user = user;
        // commit writes synchronously, so the stored user is on disk before this returns.
        TordenorApp.tordenorPrefs.edit().putString("user", new Gson().toJson(user)).commit();
    }

    public static User getUserFromSharedPreference() {
        return new Gson().fromJson(TordenorApp.tordenorPrefs.getString("user", ""), User.class);
    }

    /**
     * Clears only the in-memory user and the "isLogin" flag; the "user" preference is left, so a
     * later getUser reloads it.
     */
    public static void discardLoginData() {
        isLogin = false;
        user = null;
        TordenorApp.tordenorPrefs.edit().putBoolean("isLogin", isLogin).commit();
    }
}
