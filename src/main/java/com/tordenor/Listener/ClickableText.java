/*
 * A ClickableSpan for a word that begins with "@" or another marker character. When tapped, it
 * asks the web service for the matching user or hashtag and then replaces the activity's
 * fragmentContainer with a profile or search fragment, adding it to the back stack. A progress
 * dialog covers each request and is closed in onFinish. The text colour follows a pressed flag
 * that the caller sets.
 */
package com.tordenor.Listener;

import android.app.ProgressDialog;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tordenor.ProfileFragment;
import com.tordenor.R;
import com.tordenor.SearchNewFragment;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.HashTag;
import com.tordenor.pojo.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickableText extends ClickableSpan {

    /**
     * When false, onClick does nothing, but the span is still drawn in colour.
     */
    private final boolean isClickable;
    private final String mText;
    /**
     * Set only through setPressed and read only by updateDrawState to choose the colour.
     */
    private boolean mIsPressed = false;
    FragmentActivity activity;

    public ClickableText(FragmentActivity activity, String text, boolean isClickable) {
        mText = text;
        this.isClickable = isClickable;
        this.activity = activity;
    }

    public String getClickableText() {
        return mText;
    }

    public void setPressed(boolean isSelected) {
        mIsPressed = isSelected;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);

        if (mIsPressed) {
            ds.setColor(activity.getResources().getColor(R.color.ui_orange));
        } else {
            ds.setColor(activity.getResources().getColor(R.color.ui_light_purple));
        }
    }

    private void openUserProfile(String searchedText) {
        final ProgressDialog dialog = ProgressDialog.show(activity, "", "please wait...");
        // The query is built from the logged-in user's id and the URL-encoded search text, with
        // from_profile fixed at 0.
        new AsyncHttpClient().get("https://www.photo-app.example/web_services1/service.php?op=search_user&user_id="
                + LoginJsonParser.getUser().getUserId()
                + "&from_profile=" + 0 + "&search="
                + Uri.encode(searchedText), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("", "response : " + response);
                JSONArray dictionary = response.optJSONArray("dictionary");
                if (dictionary != null) {
                    User mUser;
                    try {
                        // Only the first match is used; an empty array makes getJSONObject throw a
                        // JSONException, which is caught below, so nothing opens.
                        if (dictionary.getJSONObject(0) != null) {
                            mUser = new Gson().fromJson(dictionary.getJSONObject(0).toString(), new TypeToken<User>() {
                            }.getType());

                            if (mUser != null && !TextUtils.isEmpty(mUser.getUserId())) {
                                // Mode 1 is used when the found user is the logged-in user and 3
                                // otherwise; for example, tapping your own @name opens mode 1.
                                activity.getSupportFragmentManager().beginTransaction().
                                        replace(R.id.fragmentContainer, ProfileFragment.getInstance(mUser, mUser.getUserId().equals(LoginJsonParser.getUser().getUserId()) ? 1 : 3, "Back"),
                                                "ProfileFragment").addToBackStack("ProfileFragment").commit();
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the dialog closes either way.
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Any text that does not start with "@" is treated as a hashtag, and substring(1) drops
        // the first character in both cases; for example, "#sunset" searches for "sunset".
        boolean isUsername = getClickableText().startsWith("@");
        String searchedText = getClickableText().substring(1);
        if (isClickable) {
            if (isUsername) {
                openUserProfile(searchedText);
            } else {
                openSearchHashScreen(searchedText);
            }
        }
    }

    private void openSearchHashScreen(String hashTag) {
        final ProgressDialog dialog = ProgressDialog.show(activity, "", "please wait...");
        new AsyncHttpClient().get("https://www.photo-app.example/web_services1/service.php?op=search_hash&curr_user_id="
                + LoginJsonParser.getUser().getUserId()
                + "&hashtag="
                + Uri.encode(hashTag), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("", "response : " + response);
                // A missing or zero "success" leaves the screen as it is; a missing "dictionary"
                // is parsed as an empty list.
                if (response.optInt("success") != 0) {
                    try {
                        List<HashTag> mHashTags = new Gson().fromJson(response.optString("dictionary", "[]"),
                                new TypeToken<ArrayList<HashTag>>() {
                                }.getType());
                        activity.getSupportFragmentManager().beginTransaction().
                                replace(R.id.fragmentContainer, SearchNewFragment.getInstance(mHashTags, hashTag, true),
                                        "SearchFragment").addToBackStack("SearchFragment").commit();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dialog.dismiss();
            }
        });
    }
}
