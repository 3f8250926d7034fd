/*
 * Collects a question and two captions for a two-sided post, shows the two picked media tiles, and
 * uploads the result. onCreate binds the views and copies the picked media list from
 * PostPhotoNewActivity; setListener then fills the tiles and wires the editors, counters, mention
 * list and post button. The three editors share one Timer, and every keystroke restarts it, so
 * MyTimerTask filters the mention adapter only after typing pauses, using the text of whichever
 * editor edt_temp last pointed to. Posting runs PostTextPhoto for text and photo posts, or
 * Utility.uploadFiles with onPostVideoListener for videos. On success both paths raise the stored
 * post count, set Share reload flags and return to HomeActivity.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordenor.app.Share;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.Bitmap_img;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDescription extends Activity{
    /**
     * Editor that received the latest keystroke. The mention click handler rewrites this field's
     * text, and it is static, so it is shared by every instance of this activity.
     */
    private static EditText edt_temp;
    private static final String TAG = PostDescription.class.getSimpleName();
    EditText etPostQuestion;
    EditText etLeftCaption;
    EditText etRightCaption;
    ImageView ivLeftPhoto;
    ImageView ivRightPhoto;
    LinearLayout imageLayout;
    TextView rightCnt;
    TextView leftCnt;
    TextView postDescCnt;
    ImageView leftVideo,rightVideo;
    ImageView txtBack;
    TextView icn_Post;
    /**
     * Filled in onCreate; setListener reads index 0 as the left tile and index 1 as the right
     * tile.
     */
    ArrayList<Bitmap_img> img_bitphoto = new ArrayList<Bitmap_img>();
    /**
     * Overwritten from the intent's "type" extra. Its ordinal plus one is sent as item_type, so
     * PHOTO sends 1, COMMENT sends 2 and VIDEO sends 3.
     */
    private Type currentType = Type.PHOTO;
    String SelectedType = "TEXT";
    private ListView lv_mention_list;
    AutoCompleteAdapter autoCompleteAdapter;
    /**
     * One timer shared by all three editors; each keystroke cancels it and schedules a new one.
     */
    Timer timer;
    MyTimerTask myTimerTask;
    /**
     * Text from the latest onTextChanged of any editor, read later by MyTimerTask.
     */
    CharSequence changedText;
    int count;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_description);

        setContent();
        try {
            // Any exception during the copy is only printed, so the screen still opens with an
            // empty list and the tile row keeps its layout visibility.
            img_bitphoto.addAll(PostPhotoNewActivity.img_bitphoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers this instance in Constantdata so other code can reach the open screen.
        Constantdata.postDescription = this;
        setListener();
    }

    private void setListener() {
        // Extras "PHOTO", "TEXT" and "VIDEO" are matched ignoring case; "TEXT" maps to COMMENT,
        // and any other value leaves currentType at its PHOTO default.
        SelectedType = getIntent().getStringExtra("type");
        if (SelectedType.equalsIgnoreCase("PHOTO")) {
            currentType = Type.PHOTO;
        }
        else if (SelectedType.equalsIgnoreCase("TEXT")) {
            currentType = Type.COMMENT;
        }else if (SelectedType.equalsIgnoreCase("VIDEO"))
        {
            currentType = Type.VIDEO;
        }
        // Tiles are filled only when media were picked; if the first entry has no bitmap, the
        // whole image row is hidden.
        if (img_bitphoto.size() != 0) {
            imageLayout.setVisibility(View.VISIBLE);
            if (img_bitphoto.get(0).getImgg() != null) {
                imageLayout.setVisibility(View.VISIBLE);
                ivLeftPhoto.setImageBitmap(img_bitphoto.get(0).getImgg());
                ivRightPhoto.setImageBitmap(img_bitphoto.get(1).getImgg());

                etLeftCaption.setText(img_bitphoto.get(0).getPostDes() + "");
                etRightCaption.setText(img_bitphoto.get(1).getPostDes() + "");

                // The tag holds the capture path, or {thumbnail path, video path} for a video
                if(!img_bitphoto.get(0).getVideoPath().equalsIgnoreCase(""))
                {
                    leftVideo.setVisibility(View.VISIBLE);
                    String s = img_bitphoto.get(0).getCapturepath();
                    ivLeftPhoto.setTag(new String[]{s,img_bitphoto.get(0).getVideoPath()});
                }else {
                    String s = img_bitphoto.get(0).getCapturepath();
                    ivLeftPhoto.setTag(s);
                }

                if(!img_bitphoto.get(1).getVideoPath().equalsIgnoreCase(""))
                {
                    rightVideo.setVisibility(View.VISIBLE);
                    String s = img_bitphoto.get(1).getCapturepath();
                    ivRightPhoto.setTag(new String[]{s,img_bitphoto.get(1).getVideoPath()});
                }else {
                    String s = img_bitphoto.get(1).getCapturepath();
                    ivRightPhoto.setTag(s);
                }
            } else {
                imageLayout.setVisibility(View.GONE);
            }
        }
        // The adapter receives the scroll view and the list it fills, so it can place suggestions
        // itself.
        autoCompleteAdapter = new AutoCompleteAdapter(this, R.layout.autocomplete_view, scrollView, lv_mention_list);
        lv_mention_list.setAdapter(autoCompleteAdapter);
        lv_mention_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replaces everything after the last '@' with the picked name plus a space. For
                // example, "hi @jo" with "john" picked becomes "hi @john ". With no '@',
                // lastIndexOf gives -1 and substring(0, 0) is empty, so the whole text becomes the
                // name.
                HideList();
                String s = edt_temp.getText().toString();
                int atIndex = s.lastIndexOf("@");
                s = s.substring(0, atIndex + 1);
                edt_temp.setText(s + ((TextView) view.findViewById(R.id.tvName)).getText() + " ");
                // Moves the caret past the inserted space so typing continues after the mention.
                edt_temp.setSelection(edt_temp.getText().length());
                edt_temp.requestFocus();
            }
        });
        ivLeftPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "result" carries the tile index as a string, "0" for left and "1" for right.
                Intent intent = new Intent(PostDescription.this,ZoomImageActivity.class);
                intent.putExtra("zoom","zoom");
                intent.putExtra("result","0");
                startActivity(intent);
            }
        });

        ivRightPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDescription.this,ZoomImageActivity.class);
                intent.putExtra("zoom","zoom");
                intent.putExtra("result","1");
                startActivity(intent);
            }
        });
        etPostQuestion.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter only shows how many characters remain out of 1150. Nothing here
                // trims the text, so the number can drop below zero.
                int limit = 1150;
                int left = limit - etPostQuestion.getText().toString().length();
                // Hides stale suggestions right away; they can only come back once the timer
                // fires.
                lv_mention_list.setVisibility(View.GONE);
                postDescCnt.setText(left + "");
                PostDescription.this.count = count;
                changedText = s;
                // Debounce: cancelling the pending task means that keys typed 200 ms apart trigger
                // a single filter, 500 ms after the last key.
                if (PostDescription.this.timer != null) {
                    PostDescription.this.timer.cancel();
                }
                PostDescription.this.timer = new Timer();
                myTimerTask = new MyTimerTask();
                PostDescription.this.timer.schedule(myTimerTask, 500);
                edt_temp = etPostQuestion;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The captions were pre-filled in setListener before any watcher was attached, so the
        // right counter starts from that text here.
        int limit = 1500;
        int left = limit - etRightCaption.getText().toString().length();
        rightCnt.setText(left + "");
        etRightCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int limit = 1500;
                int left = limit - etRightCaption.getText().toString().length();
                lv_mention_list.setVisibility(View.GONE);
                rightCnt.setText(left + "");
                PostDescription.this.count = count;
                changedText = s;
                if (PostDescription.this.timer != null) {
                    PostDescription.this.timer.cancel();
                }
                PostDescription.this.timer = new Timer();
                myTimerTask = new MyTimerTask();
                // The right caption waits 1000 ms before filtering, while the other two editors
                // wait 500 ms.
                PostDescription.this.timer.schedule(myTimerTask, 1000);
                edt_temp = etRightCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same as for the right caption: the left counter starts from the pre-filled left caption.
        int leftLimit = 1500;
        int leftRemaining = leftLimit - etLeftCaption.getText().toString().length();
        leftCnt.setText(leftRemaining + "");
        etLeftCaption.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int limit = 1500;
                int left = limit - etLeftCaption.getText().toString().length();
                leftCnt.setText(left + "");
                lv_mention_list.setVisibility(View.GONE);
                PostDescription.this.count = count;
                changedText = s;
                if (PostDescription.this.timer != null) {
                    PostDescription.this.timer.cancel();
                }
                PostDescription.this.timer = new Timer();
                myTimerTask = new MyTimerTask();
                PostDescription.this.timer.schedule(myTimerTask, 500);
                edt_temp = etLeftCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        txtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        icn_Post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no connection the click does nothing and shows no message.
                if (Utility.isConnected(PostDescription.this)) {
                    Utility.hideKeyBoard(PostDescription.this);
                    // Text posts need the question and both captions, each checked separately with
                    // its own alert.
                    if (currentType == PostDescription.Type.COMMENT) {
                        if (TextUtils.isEmpty(etPostQuestion.getText().toString())) {
                            AlertUtil.showInfoDialog(PostDescription.this, "Alert", "Please add the caption text to post");
                            return;
                        }
                        if (TextUtils.isEmpty(etLeftCaption.getText().toString()) || TextUtils.isEmpty(etRightCaption.getText().toString())) {
                            AlertUtil.showInfoDialog(PostDescription.this, "Alert", "Please add all Titles to Post");
                            return;
                        }
                        new PostTextPhoto().execute();
                    } else {
                        // Media posts need the question and both tile tags. Tags are set only in
                        // setListener when the first media entry has a bitmap.
                        if (TextUtils.isEmpty(etPostQuestion.getText().toString())) {
                            AlertUtil.showInfoDialog(PostDescription.this, "Please add the caption text to post");
                        } else if (ivLeftPhoto.getTag() == null || ivRightPhoto.getTag() == null) {
                            AlertUtil.showInfoDialog(PostDescription.this, "Alert", "Please select both images");
                        } else {
                            if (currentType == Type.PHOTO) {
                                new PostTextPhoto().execute();
                            } else {
                                // Video tags are {thumbnail path, video path} arrays. The upload
                                // starts only when both tiles carry a two-element array; otherwise
                                // the click ends silently.
                                String[] leftPaths = (String[]) ivLeftPhoto.getTag();
                                String[] rightPaths = (String[]) ivRightPhoto.getTag();
                                if (leftPaths.length == 2 && rightPaths.length == 2) {
                                    // Horizontal dialog from 0 to 100 that cannot be cancelled. It
                                    // is handed to uploadFiles, and this code dismisses it only
                                    // when a FileNotFoundException is caught.
                                    ProgressDialog progressDialog = new ProgressDialog(PostDescription.this);
                                    progressDialog.setMessage("Uploading ...");
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setProgress(0);
                                    progressDialog.setMax(100);

                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    try {
                                        // Only the question and the two captions go through
                                        // URLEncoder with UTF-8; the user fields, mentions and
                                        // hashtags are appended as they are returned.
                                        String url = "https://www.pollshare-service.example/web_services1/service.php?op=save_item" +
                                                "&user_id=" + LoginJsonParser.getUser().getUserId() +
                                                "&title=" + URLEncoder.encode(etPostQuestion.getText().toString(), "UTF-8") +
                                                "&image1_title=" + URLEncoder.encode(etLeftCaption.getText().toString(), "UTF-8") +
                                                "&image2_title=" + URLEncoder.encode(etRightCaption.getText().toString(), "UTF-8") +
                                                "&item_type=" + (currentType.ordinal() + 1) +
                                                "&username=" + LoginJsonParser.getUser().getUsername() +
                                                "&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
                                                "&usernames=" + getUsernames() +
                                                "&hashtags=" + getHashTags();
                                        Log.e(TAG,"Post video url :" + url);
                                        // Paths and part names pair by position: left thumbnail as
                                        // thumb1, right thumbnail as thumb2, left video as video1,
                                        // right video as video2.
                                        Utility.uploadFiles(url, new String[]{leftPaths[0], rightPaths[0], leftPaths[1], rightPaths[1]},new String[]{"thumb1","thumb2","video1","video2"}, progressDialog,onPostVideoListener);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        progressDialog.dismiss();
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Completion of the video upload. Only on true does it clear the fields and raise the post
     * count. On either outcome it reloads the search fragment's list and returns to HomeActivity.
     */
    OnAsyncTaskCompleteListener<Boolean> onPostVideoListener = new OnAsyncTaskCompleteListener<Boolean>() {

        @Override
        public void onAsyncTaskComplete(Boolean result) {
            if (result) {
                // Assigns currentType its own current value.
                setCurrentType(currentType);
                if (currentType == PostDescription.Type.COMMENT) {
                    etPostQuestion.setText("");
                    etLeftCaption.setText("");
                    etRightCaption.setText("");
                } else {
                    etLeftCaption.setText("");
                    etRightCaption.setText("");
                    etPostQuestion.setText("");
                    ivLeftPhoto.setImageDrawable(null);
                    ivRightPhoto.setImageDrawable(null);
                }
                User user = LoginJsonParser.getUserFromSharedPreference();
                // The post count is stored as a string, so it is parsed, incremented and turned
                // back into a string; "4" becomes "5".
                user.setNoOfPost((Integer.parseInt(user.getNoOfPost()) + 1) + "");
                LoginJsonParser.saveToUserSharedPreference(user);
                Share.home_reload = true;
                Share.profile_reload = true;
                Share.Scroll_up = true;
                // Exceptions from the fragment refresh are only printed, so the navigation below
                // still runs.
                try {
                    Constantdata.searchNewFragment.itemList = new ArrayList<>();
                    Constantdata.searchNewFragment.photosClicked();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking a
                // new one, and finish() then closes this screen.
                PostDescription.this.startActivity(new Intent(PostDescription.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                PostDescription.this.finish();
            } else {
                try {
                    Constantdata.searchNewFragment.itemList = new ArrayList<>();
                    Constantdata.searchNewFragment.photosClicked();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PostDescription.this.startActivity(new Intent(PostDescription.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                PostDescription.this.finish();
            }
        }
    };

    /**
     * Called by the mention click handler and by MyTimerTask when the text ends in a space or is
     * empty.
     */
    public void HideList(){
        lv_mention_list.setVisibility(View.GONE);
    }
    /**
     * Must run before setListener, which dereferences every field assigned here.
     */
    private void setContent() {
        etPostQuestion = findViewById(R.id.etPostQuestion);
        etLeftCaption = findViewById(R.id.etLeftCaption);
        etRightCaption = findViewById(R.id.etRightCaption);
        ivLeftPhoto = findViewById(R.id.ivLeftPhoto);
        ivRightPhoto = findViewById(R.id.ivRightPhoto);
        imageLayout = findViewById(R.id.imageLayout);
        rightCnt = findViewById(R.id.rightCnt);
        leftCnt = findViewById(R.id.leftCnt);
        postDescCnt = findViewById(R.id.postDescCnt);
        leftVideo = findViewById(R.id.leftVideo);
        rightVideo = findViewById(R.id.rightVideo);
        txtBack = findViewById(R.id.txtBack);
        icn_Post = findViewById(R.id.icn_Post);
        lv_mention_list = findViewById(R.id.lv_mention_list);
        scrollView = findViewById(R.id.scrollView);

    }

    /**
     * MyTimerTask compares the last typed character against this space to decide whether a word is
     * still being typed.
     */
    final Character W_S = ' ';

    /**
     * Scales the bitmap to exactly 200x200, ignoring its aspect ratio, and writes it as a JPEG at
     * quality 100 to a file in the app's files directory. The file name is built from a random
     * int. Returns the file's Uri, or null when any step throws.
     */
    public Uri bitmapToUriConverter(Bitmap bitmap) {
        Uri uri = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inJustDecodeBounds = false;

            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);

            Random generator = new Random();
            int n = generator.nextInt();
            String fname = "Image" + n + ".jpeg";
            File file = new File(this.getFilesDir(), fname);

            FileOutputStream out = openFileOutput(file.getName(), MODE_WORLD_READABLE);
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            String ImageUrl = file.getAbsolutePath();
            uri = Uri.fromFile(new File(ImageUrl));
        } catch (Exception e) {
            Log.e("Your Error Message", e.getMessage());
        }
        return uri;
    }

    /**
     * Order matters: item_type is sent as ordinal() + 1.
     */
    private enum Type {
        PHOTO, COMMENT,VIDEO;
    }

    /**
     * Posts a text or photo item. For COMMENT it fetches the save URL with Utility.getData; for
     * PHOTO it sends the two tag paths as image1 and image2 with
     * Utility.postDataWithParametersAndFiles. For any other type no request is made, so the
     * response stays null and the task returns false.
     */
    class PostTextPhoto extends AsyncTask<String, Void, Boolean> {
        private static final String URL = "https://www.pollshare-service.example/web_services1/service.php?op=save_item";
        ProgressDialog progressDialog;
        /**
         * True only when the JSON "success" field is non-zero; it starts false.
         */
        boolean success;
        String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Dialog errors are only printed, so the background work still runs.
                progressDialog = ProgressDialog.show(PostDescription.this, "", "please wait...");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(String... param) {
            Boolean result = false;
            String response = null;
            try {
                if (currentType == Type.COMMENT) {
                    String url = URL +
                            "&user_id=" + LoginJsonParser.getUser().getUserId() +
                            "&title=" + URLEncoder.encode(etPostQuestion.getText().toString(), "UTF-8") +
                            "&image1_title=" + URLEncoder.encode(etLeftCaption.getText().toString(), "UTF-8") +
                            "&image2_title=" + URLEncoder.encode(etRightCaption.getText().toString(), "UTF-8") +
                            "&item_type=" + (currentType.ordinal() + 1) +
                            "&username=" + LoginJsonParser.getUser().getUsername() +
                            "&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
                            "&usernames=" + getUsernames() +
                            "&hashtags=" + getHashTags();
                    Log.e(TAG,"post comment url : "+url);
                    response = Utility.getData(url);
                } else {
                    if (currentType == Type.PHOTO) {
                        String url = URL +
                                "&user_id=" + LoginJsonParser.getUser().getUserId() +
                                "&title=" + URLEncoder.encode(etPostQuestion.getText().toString(), "UTF-8") +
                                "&image1_title=" + URLEncoder.encode(etLeftCaption.getText().toString(), "UTF-8") +
                                "&image2_title=" + URLEncoder.encode(etRightCaption.getText().toString(), "UTF-8") +
                                "&item_type=" + (currentType.ordinal() + 1) +
                                "&username=" + LoginJsonParser.getUser().getUsername() +
                                "&curr_user_id=" + LoginJsonParser.getUser().getUserId() +
                                "&usernames=" + getUsernames() +
                                "&hashtags=" + getHashTags();
                        Log.e(TAG,"post Photo url : "+url);
                        // For photos the tags are single path strings, so toString() yields the
                        // file path. The decor view width is passed along with the files.
                        response = Utility.postDataWithParametersAndFiles(url, null, new String[]{ivLeftPhoto.getTag().toString(), ivRightPhoto.getTag().toString()}, new String[]{"image1", "image2"}, new String[]{"image/png", "image/png"}, getWindow().getDecorView().getWidth());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            try {
                // A null or unparseable response ends in one of the catch blocks, leaving success
                // false and msg null.
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("success") != 0) {
                    success = true;
                } else
                    success = false;
                msg = jsonObject.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // result only records that some response arrived; a server reply with "success" 0
            // gives result true but success false.
            if (response != null) {
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // On any failure the dialog is only dismissed and the user stays on this screen with
            // the entered text; msg is not shown.
            if (result && success) {
                setCurrentType(currentType);
                User user = LoginJsonParser.getUserFromSharedPreference();
                user.setNoOfPost((Integer.parseInt(user.getNoOfPost()) + 1) + "");
                LoginJsonParser.saveToUserSharedPreference(user);
                Share.profile_reload = true;
                Share.home_reload = true;
                Share.Scroll_up = true;
                // Set only on this path; the video listener leaves current_tab unchanged.
                Share.current_tab = 2;
                try {
                    Constantdata.searchNewFragment.itemList = new ArrayList<>();
                    Constantdata.searchNewFragment.photosClicked();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PostDescription.this.startActivity(new Intent(PostDescription.this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                PostDescription.this.finish();
            }
        }
    }

    void setCurrentType(Type type) {
        this.currentType = type;
    }

    /**
     * Joins the hashtags from the question, the left caption and the right caption in that order,
     * then drops the final comma. For example, "#a x" and "#b" give "a,b". Duplicates are kept,
     * and empty fields add nothing.
     */
    private String getHashTags() {
        String hashTags = "";
        hashTags = hashTags + getPatternedText(etPostQuestion.getText().toString(), Share.patternHash);
        hashTags = hashTags + getPatternedText(etLeftCaption.getText().toString(), Share.patternHash);
        hashTags = hashTags + getPatternedText(etRightCaption.getText().toString(), Share.patternHash);
        if (hashTags.length() > 0) {
            hashTags = hashTags.substring(0, hashTags.length() - 1);
        }
        return hashTags;
    }

    /**
     * Drops the first character of every match and appends a comma. If a match is "#cat", this
     * adds "cat,". No match returns an empty string.
     */
    String getPatternedText(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        String str = "";
        while (matcher.find()) {
            str += text.subSequence(matcher.start() + 1, matcher.end())
                    .toString() + ",";
        }
        return str;
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; PostPhotoNewActivity is then brought forward instead of
        // being created again on top.
        super.onBackPressed();
        startActivity(new Intent(this, PostPhotoNewActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * Same joining as getHashTags, using Share.patternUser, so mentions from all three fields
     * become one comma-separated list.
     */
    public String getUsernames() {

        String usernames = "";
            usernames = usernames + getPatternedText(etPostQuestion.getText().toString(), Share.patternUser);
            usernames = usernames + getPatternedText(etLeftCaption.getText().toString(), Share.patternUser);
            usernames = usernames + getPatternedText(etRightCaption.getText().toString(), Share.patternUser);
        if (usernames.length() > 0) {
            usernames = usernames.substring(0, usernames.length() - 1);
        }
        return usernames;
    }
    /**
     * Runs on the Timer's thread, so the work is posted to the UI thread, where the adapter filter
     * and the list visibility are changed.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Filters with the whole changed text while its last character is not a space.
                    // For example, "hey @jo" is filtered, but "hey @jo " or empty text hides the
                    // list.
                    if (changedText.length() > 0 && !W_S.equals(changedText.charAt(changedText.length() - 1))) {
                        autoCompleteAdapter.getFilter().filter(changedText);
                    } else {
                        HideList();
                    }
                }
            });

        }

    }
}
