/*
 * Static helpers that read and write strings, booleans, ints and string lists in one private
 * preference file named by TAG. Each write commits synchronously. Lists are stored as a count
 * under key_size plus one string per index under key_0, key_1 and so on.
 */
package com.tordenor.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class SharedPref {

    private static String TAG = "com.tordenor";

    /**
     * Each call re-fetches these from its Context and overwrites them, so they only hold whatever
     * the last call left.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static void saveStringToPref(Context context, String key, String value) {
        // Save value in preference
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String getStringFromPref(Context context, String key, String defaultValue) {
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void saveBooleanToPref(Context context, String key, Boolean value) {
        // Save value in preference
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * defaultValue is unboxed for getInt, so passing null throws a NullPointerException.
     */
    public static int getIntFromPref(Context context, String key, Integer defaultValue) {
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void saveIntToPref(Context context, String key, Integer value) {
        // Save value in preference
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static Boolean getBooleanFromPref(Context context, String key, Boolean defaultValue) {
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns the commit result. For example, saving ["a","b"] under "tags" writes tags_size=2,
     * tags_0="a" and tags_1="b". Shrinking a list leaves its old higher-index entries stored, but
     * reads ignore them because they stop at the new size.
     */
    public static boolean saveArrayToPref(Context context, String key, ArrayList<String> array) {

        int arraySize = array.size();

        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        editor.putInt(key + "_size", arraySize);

        for (int i = 0; i < arraySize; i++) {
            editor.remove(key + "_" + i);
            editor.putString(key + "_" + i, array.get(i));
        }

        return editor.commit();
    }


    /**
     * defaultValue is the size used when key_size is absent; passing 0 makes an unsaved list read
     * back empty.
     */
    public static ArrayList<String> getArrayFromPref(Context context, String key, int defaultValue) {

        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        ArrayList<String> array = new ArrayList<String>();

        String value = "";

        int size = sharedPreferences.getInt(key + "_size", defaultValue);

        for (int i = 0; i < size; i++) {
            value = sharedPreferences.getString(key + "_" + i, "");

            // Empty strings are dropped, so a saved ["a","","b"] reads back as ["a","b"].
            if (!value.equalsIgnoreCase(""))
                array.add(value);
        }

        Log.e("", "getArrayFromPreferences : " + array);

        return array;
    }


    /**
     * Removes only this exact key; for a list saved by saveArrayToPref, key_size and the indexed
     * entries remain.
     */
    public static void removePref(Context context, String key) {
        // Remove value from preference
        sharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

}
