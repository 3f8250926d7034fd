/*
 * Refreshes the logged-in user's profile in the background. The current user's id is read from
 * LoginJsonParser and sent to a user-search web service. The first entry of the response's
 * "dictionary" array is mapped onto a User with Gson. Back on the UI thread, that user replaces
 * the stored one through LoginJsonParser.setUser, and the listener is told. The fields set in
 * doInBackground are read later in onPostExecute, so each instance serves one run.
 */
package com.tordenor.async;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * async to refresh logged in User data
 *
 * */

public class RefreshUser extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private OnAsyncTaskCompleteListener<Boolean> listener;
    private String msg;
    private boolean success;
    /**
     * Filled in doInBackground and read in onPostExecute; it stays null when the array is missing,
     * empty or unparsable.
     */
    private User user;

    public RefreshUser(Context context, OnAsyncTaskCompleteListener<Boolean> listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The same id goes into both the user and current-user parameters, so the service is asked
        // for the logged-in user's own profile.
        String url = "https://www.picture-battles.example/web_services1/service.php?op=search_user&user_id=" + LoginJsonParser.getUser().getUserId() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
                "&search=&from_profile=1";
        String jsonData = Utility.getData(url);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonData);
            // If "success" is missing, getInt throws after jsonObject is already set, so the task
            // still returns true with success false.
            success = jsonObject.getInt("success") == 1;
            msg = jsonObject.optString("message");
            // optJSONArray gives null when the key is absent or not an array, and then user is
            // left null.
            JSONArray array = jsonObject.optJSONArray("dictionary");
            if (array != null) {
                // On an empty array getJSONObject(0) throws a JSONException, which is caught
                // below, so user stays null.
                if (array.getJSONObject(0) != null) {
                    Gson gson = new Gson();
                    user = gson.fromJson(array.getJSONObject(0).toString(), new TypeToken<User>() {
                    }.getType());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // True means only that the body parsed as a JSON object; whether the server succeeded is
        // carried by success and user.
        return jsonObject != null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The stored user is replaced and the listener called only when both hold and a user came
        // back. Otherwise no callback is made.
        if (result) {
            if (success && user != null) {
                LoginJsonParser.setUser(user);
                if (listener != null)
                    listener.onAsyncTaskComplete(success);
            }
        }
    }
}
