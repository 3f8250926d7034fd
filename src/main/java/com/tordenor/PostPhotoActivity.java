/*
 * Lets the user compose a two-choice post in one of three modes (two photos, two text options, or
 * two short videos), each with a question and captions, and sends it to the service. Tapping an
 * image slot records which side was tapped and opens a chooser, and onActivityResult sends camera,
 * gallery, crop and video results to that slot. It stores a File or a String[] in the slot's view
 * tag. The Post button reads those tags and the text fields, then runs PostTextPhoto or
 * Utility.uploadFiles. Either path, on success, resets the form, adds one to the stored post count
 * and returns to HomeActivity. Media in progress is passed between steps through the Constantdata
 * statics and the capture-path fields.
 */
package com.tordenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bugsense.trace.BugSenseHandler;
import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;
import com.rockerhieu.emojicon.EmojiconAutoCompleteEditText;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.async.OnAsyncTaskCompleteListener;
import com.tordenor.crop.CropOption;
import com.tordenor.crop.CropOptionAdapter;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.BitmapUtils;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.CropActivity_new;
import com.tordenor.utility.KeyboardUtil;
import com.tordenor.utility.Utility;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for the three mode buttons and both image slots; onClick tells
 * them apart by comparing the view reference.
 */
public class PostPhotoActivity extends TabActivity implements View.OnClickListener {

    /**
     * Log tag shared by every Log call in this class and its inner tasks.
     */
    public static final String TAG = "Crop_mainActivity";
    /**
     * Created in setViewState and filtered by every caption and question watcher; it backs
     * lv_mention_list, the list of @-mention suggestions.
     */
    AutoCompleteAdapter autoCompleteAdapter;
    private ImageView btnVideo, btnPhoto, btnChat;
    private LinearLayout lnrPostPhotoVideo, lnrChat;
    private EmojiconAutoCompleteEditText etPostQuestion, etChatQuestion;
    private ScrollView scrollView;
    private TextView tvLeftPhoto, tvRightPhoto;
    private ImageView ivLeftPhoto, ivRightPhoto;
    private View activityRootView;
    /**
     * The text field the user last typed into. Each TextWatcher sets it so the mention-list click
     * handler knows which field gets the chosen name. It is static, so it is shared by every
     * instance of this activity.
     */
    private static EditText edt_temp;
    private ListView lv_mention_list;
    private EmojiconAutoCompleteEditText etLeftCaption, etChatLeftCaption, etRightCaption, etChatRightCaption;
    /**
     * The ordinal plus one is sent as item_type: PHOTO gives 1, COMMENT gives 2 and VIDEO gives 3.
     * Reordering the constants changes what the server receives.
     */
    private enum Type {
        PHOTO, COMMENT, VIDEO
    }
    /**
     * Starts as PHOTO, but onCreate never calls setCurrentType, so the first screen shows whatever
     * the layout XML makes visible.
     */
    private Type currentType = Type.PHOTO;
    /**
     * Makes the six-second video hint appear only the first time video mode is chosen in this
     * activity instance.
     */
    boolean isVideoAlertShown = false;
    TextView btnBack;
    /**
     * A space character; the watchers compare the last typed character with it and close the
     * mention list when a space ends a word.
     */
    Character W_S = ' ';
    Uri mImageUri;
    private Uri mHighQualityImageUri = null;

    /**
     * Switches between the photo/video container and the chat container, and marks the chosen
     * mode's icon as selected. PHOTO and VIDEO also clear both image views and their tags, so
     * choosing either mode again, even the current one, throws away picked media. COMMENT leaves
     * the tags alone. The success handlers call this with the current type to reset the screen
     * after a post.
     */
    void setCurrentType(Type currentType) {
        this.currentType = currentType;
        switch (this.currentType) {
            case COMMENT:
                lnrPostPhotoVideo.setVisibility(View.GONE);
                lnrChat.setVisibility(View.VISIBLE);

                btnChat.setBackgroundResource(R.drawable.ic_chat_selected);
                btnPhoto.setBackgroundResource(R.drawable.ic_camera);
                btnVideo.setBackgroundResource(R.drawable.ic_cam);
                break;
            case PHOTO:
                lnrPostPhotoVideo.setVisibility(View.VISIBLE);
                lnrChat.setVisibility(View.GONE);

                ivLeftPhoto.setImageDrawable(null);
                ivRightPhoto.setImageDrawable(null);
                // The Post handler treats a non-null tag as meaning the slot is filled, so the
                // tags must be cleared here along with the images.
                ivLeftPhoto.setTag(null);
                ivRightPhoto.setTag(null);
                tvLeftPhoto.setText("Tap to capture image1");
                tvRightPhoto.setText("Tap to capture image2");
                ivLeftPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivRightPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

                btnChat.setBackgroundResource(R.drawable.ic_chat);
                btnPhoto.setBackgroundResource(R.drawable.ic_camera_selected);
                btnVideo.setBackgroundResource(R.drawable.ic_cam);
                break;
            case VIDEO:
                lnrPostPhotoVideo.setVisibility(View.VISIBLE);
                lnrChat.setVisibility(View.GONE);

                ivLeftPhoto.setImageDrawable(null);
                ivRightPhoto.setImageDrawable(null);
                ivLeftPhoto.setTag(null);
                ivRightPhoto.setTag(null);
                tvLeftPhoto.setText("Tap to take video1");
                tvRightPhoto.setText("Tap to take video2");
                ivLeftPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivRightPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

                btnChat.setBackgroundResource(R.drawable.ic_chat);
                btnPhoto.setBackgroundResource(R.drawable.ic_camera);
                btnVideo.setBackgroundResource(R.drawable.ic_cam_selected);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout has to be set before initUI, because every helper it calls looks views up in
        // it.
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(PostPhotoActivity.this, Share.Bugsense_key);
        setContentView(R.layout.activity_post_photo);

        // Upper bounds passed to BitmapLoadUtils.decode when a gallery image is loaded in
        // DownloadAsync.
        imageWidth = 1000;
        imageHeight = 1000;

        initUI();
    }

    /**
     * The order matters. setHeaderbar creates btnBack, which detectKeyboardEvent uses.
     * findViewById must run before setViewState and setActionListener, which use the bound fields.
     * setViewState creates autoCompleteAdapter, which the watchers added later filter through.
     */
    private void initUI() {
        setBottombar();
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
        detectKeyboardEvent();
    }

    /**
     * The crop screen gets only the URI. Its result branch reads the output back from
     * Constantdata.imagefile, not from the returned Intent.
     */
    private void startCrop(Uri uri) {
        Intent i = new Intent(this, CropActivity_new.class);
        i.setData(uri);
        startActivityForResult(i, REQUEST_CROP);
    }

    /**
     * Called when a gallery image has been decoded. It keeps the bitmap and a file made from it in
     * the Constantdata statics for the crop screen, then starts cropping. If the file conversion
     * throws, the error is only logged and the crop still starts with the URI.
     */
    private void setImageURI(Uri mImageUri, Bitmap bitmapFile) {
        Log.d(TAG, "image size: " + bitmapFile.getWidth() + "x" + bitmapFile.getHeight());
        try {
            Constantdata.bitmapFile = bitmapFile;
            Constantdata.imagefile = Constantdata.bitmapConvertToFile(bitmapFile, PostPhotoActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.mImageUri = mImageUri;
        if (mImageUri != null) {
            startCrop(mImageUri);
        }
    }

    /**
     * Decoding runs in DownloadAsync, which calls setImageURI on success.
     */
    private void loadAsync(Uri uri) {
        Log.i(TAG, "loadAsync: " + uri);
        new DownloadAsync().execute(uri);
    }

    /**
     * While the soft keyboard is up, the header's Cancel button is shown. When the keyboard goes
     * away, Cancel is hidden unless the mention list is still on screen, because Cancel is also
     * the way to close that list.
     */
    void detectKeyboardEvent() {
        KeyboardUtil.setKeyBoardAppearListener(PostPhotoActivity.this, new KeyboardUtil.OnKeyBoardAppearListener() {
            @Override
            public void onKeyBoardDisappear() {
                if ((btnBack.getVisibility() != View.GONE) && (lv_mention_list.isShown() != true)) {
                    btnBack.setVisibility(View.GONE);
                }
            }

            @Override
            public void onKeyBoardAppear() {
                if (btnBack.getVisibility() != View.VISIBLE) {
                    btnBack.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Replaces the action bar content with the headerbar layout: logo shown, back icon hidden, a
     * Cancel button that starts hidden, and a Post button on the right. The Post button holds all
     * the checks run before sending.
     */
    private void setHeaderbar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        View v = getLayoutInflater().inflate(R.layout.headerbar, null);
        v.findViewById(R.id.ivLogo).setVisibility(View.VISIBLE);
        v.findViewById(R.id.ivBack).setVisibility(View.GONE);
        btnBack = v.findViewById(R.id.btnBack);
        ((LinearLayout.LayoutParams) btnBack.getLayoutParams()).leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_common_medium);
        btnBack.setText("Cancel");
        btnBack.setVisibility(View.GONE);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel first closes an open mention list. Only when no list is showing does it
                // hide the keyboard.
                if (lv_mention_list.isShown() == true) {
                    HideList();
                } else {
                    Utility.hideKeyBoard(PostPhotoActivity.this);
                }
            }
        });
        TextView btnRight = v.findViewById(R.id.tvRight);
        btnRight.setText("Post");
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With no connection the tap does nothing and shows no message.
                if (Utility.isConnected(PostPhotoActivity.this)) {
                    if (currentType == Type.COMMENT) {
                        if (TextUtils.isEmpty(etChatQuestion.getText().toString())) {
                            AlertUtil.showInfoDialog(PostPhotoActivity.this, "Alert", "Please add Question to Post");
                        } else if (TextUtils.isEmpty(etChatLeftCaption.getText().toString()) || TextUtils.isEmpty(etChatRightCaption.getText().toString())) {
                            AlertUtil.showInfoDialog(PostPhotoActivity.this, "Alert", "Please add all Titles to Post");
                        } else {
                            new PostTextPhoto().execute();
                        }
                    } else {
                        if (TextUtils.isEmpty(etPostQuestion.getText().toString())) {
                            AlertUtil.showInfoDialog(PostPhotoActivity.this, "Please add Question to Post");
                        } else {
                            Object ivLeftPhoto_tag = ivLeftPhoto.getTag();
                            Object ivRightPhoto_tag = ivRightPhoto.getTag();
                            // Tags are set in onActivityResult. The crop branch stores a File for
                            // photos, and the video branch stores String[]{thumbnail path, video
                            // path}.
                            if (ivLeftPhoto_tag != null && ivRightPhoto_tag != null) {
                                // Photos go through PostTextPhoto; the remaining branch is video
                                // mode, whose tags are two-element string arrays.
                                if (currentType == Type.PHOTO) {
                                    new PostTextPhoto().execute();
                                } else {
                                    Object[] leftTag = (Object[]) ivLeftPhoto_tag;
                                    Object[] rightTag = (Object[]) ivRightPhoto_tag;
                                    // Video tags always hold two paths, so this length check
                                    // passes for any slot filled by the video branch.
                                    if (leftTag.length == 2 && rightTag.length == 2) {
                                        final ProgressDialog pdialog = new ProgressDialog(PostPhotoActivity.this);
                                        pdialog.setMessage("Uploading ...");
                                        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        pdialog.setProgress(0);
                                        pdialog.setMax(100);
                                        pdialog.setCancelable(false);
                                        pdialog.show();
                                        try {
                                            // Question and captions are URL-encoded as UTF-8, and
                                            // item_type here is VIDEO's ordinal 2 plus 1, so 3.
                                            // The username is added unencoded. The usernames and
                                            // hashtags values are the comma-joined lists from
                                            // getUsernames and getHashTags.
                                            String url = "https://www.pollservice.example/web_services1/service.php?op=save_item&user_id=" + LoginJsonParser.getUser().getUserId() + "&title="
                                                    + URLEncoder.encode(etPostQuestion.getText().toString(), "UTF-8") + "&image1_title="
                                                    + URLEncoder.encode(etLeftCaption.getText().toString(), "UTF-8") + "&image2_title="
                                                    + URLEncoder.encode(etRightCaption.getText().toString(), "UTF-8") + "&item_type="
                                                    + (currentType.ordinal() + 1) + "&username=" + LoginJsonParser.getUser().getUsername()
                                                    + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&usernames=" + getUsernames()
                                                    + "&hashtags=" + getHashTags();
                                            Log.e(TAG, "Post video url :" + url);
                                            // Paths and part names are paired by position: left
                                            // thumbnail to thumb1, right thumbnail to thumb2, left
                                            // video to video1, right video to video2. The progress
                                            // dialog is handed over for the upload to drive, and
                                            // onPostVideoListener receives the outcome.
                                            Utility.uploadFiles(url, new String[]{((String[]) ivLeftPhoto.getTag())[0], ((String[]) ivRightPhoto.getTag())[0],
                                                    ((String[]) ivLeftPhoto.getTag())[1], ((String[]) ivRightPhoto.getTag())[1]}, new String[]{"thumb1", "thumb2", "video1", "video2"}, pdialog, onPostVideoListener);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            pdialog.dismiss();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                AlertUtil.showInfoDialog(PostPhotoActivity.this, "Alert", "Please select both images");
                            }
                        }
                    }
                }
            }
        });
        getSupportActionBar().setCustomView(v);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);
    }

    /**
     * Receives the video upload outcome. On true it does the same reset and navigation as
     * PostTextPhoto.onPostExecute. On false nothing changes, so the form and chosen media stay in
     * place for another try.
     */
    OnAsyncTaskCompleteListener<Boolean> onPostVideoListener = new OnAsyncTaskCompleteListener<Boolean>() {
        @Override
        public void onAsyncTaskComplete(Boolean result) {
            if (result) {
                // Reapplying the current mode clears both image views and their tags, so the next
                // post has to pick new media.
                setCurrentType(currentType);

                if (currentType == Type.COMMENT) {
                    etChatLeftCaption.setText("");
                    etChatRightCaption.setText("");
                    etChatQuestion.setText("");
                } else {
                    etLeftCaption.setText("");
                    etRightCaption.setText("");
                    etPostQuestion.setText("");
                    ivLeftPhoto.setImageDrawable(null);
                    ivRightPhoto.setImageDrawable(null);
                }
                User user = LoginJsonParser.getUserFromSharedPreference();
                // The stored count is text and must parse as an integer: "4" becomes "5".
                user.setNoOfPost("" + (Integer.parseInt(user.getNoOfPost()) + 1));
                LoginJsonParser.saveToUserSharedPreference(user);
                // These shared flags ask the home and profile screens to reload and scroll to the
                // top the next time they are shown.
                Share.home_reload = true;
                Share.profile_reload = true;
                Share.Scroll_up = true;
                Intent intent = new Intent(PostPhotoActivity.this, HomeActivity.class);
                // REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking a
                // new one, and finish removes this screen from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Registers the click handler and one TextWatcher per text field. Every watcher keeps a live
     * character counter and drives the mention suggestions. The two question fields also get an
     * editor action listener that closes the keyboard.
     */
    private void setActionListener() {

        btnChat.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        btnVideo.setOnClickListener(this);
        ivRightPhoto.setOnClickListener(this);
        ivLeftPhoto.setOnClickListener(this);

        etLeftCaption.addTextChangedListener(new TextWatcher() {

            // The counter is the second child of the caption's parent. Its text at setup time must
            // be an integer, which becomes the limit. For example, with "40" in the layout, typing
            // 12 characters shows 28. Once the length passes the limit, the counter stops updating
            // and keeps its last value.
            TextView tvCounter = (TextView) ((ViewGroup) etLeftCaption.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf((limit - s.length())));
                }
                // The list is hidden before each filter pass, so a result from earlier text never
                // stays visible.
                lv_mention_list.setVisibility(View.GONE);
                // count is the number of characters just inserted. A deletion (count 0) or a
                // trailing space hides the list. Because count > 0 means the text is not empty,
                // s.length() - 1 is a valid index.
                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1))) {
                    autoCompleteAdapter.getFilter().filter(s);
                } else {
                    HideList();
                }
                // Records this field as the one a picked mention is written into.
                edt_temp = etLeftCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etRightCaption.addTextChangedListener(new TextWatcher() {

            TextView tvCounter = (TextView) ((ViewGroup) etRightCaption.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf((limit - s.length())));
                }
                lv_mention_list.setVisibility(View.GONE);
                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1))) {
                    autoCompleteAdapter.getFilter().filter(s);
                } else {
                    HideList();
                }
                edt_temp = etRightCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Unlike the photo-mode watchers, the chat-mode watchers do not hide lv_mention_list
        // before filtering.
        etChatRightCaption.addTextChangedListener(new TextWatcher() {

            TextView tvCounter = (TextView) ((ViewGroup) etChatRightCaption.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf((limit - s.length())));
                }
                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1))) {
                    autoCompleteAdapter.getFilter().filter(s);
                } else {
                    HideList();
                }
                edt_temp = etChatRightCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etChatLeftCaption.addTextChangedListener(new TextWatcher() {

            TextView tvCounter = (TextView) ((ViewGroup) etChatLeftCaption.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf((limit - s.length())));
                }
                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1))) {
                    autoCompleteAdapter.getFilter().filter(s);
                } else {
                    HideList();
                }
                edt_temp = etChatLeftCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPostQuestion.addTextChangedListener(new TextWatcher() {

            TextView tvCounter = (TextView) ((ViewGroup) etPostQuestion.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf((limit - s.length())));
                }
                lv_mention_list.setVisibility(View.GONE);
                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1))) {
                    autoCompleteAdapter.getFilter().filter(s);
                } else {
                    HideList();
                }
                edt_temp = etPostQuestion;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etChatQuestion.addTextChangedListener(new TextWatcher() {

            TextView tvCounter = (TextView) ((ViewGroup) etChatQuestion.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf((limit - s.length())));
                }
                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1))) {
                    autoCompleteAdapter.getFilter().filter(s);
                } else {
                    HideList();
                }
                edt_temp = etChatQuestion;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Both question fields share one listener type, so the keyboard action closes the keyboard
        // the same way in every mode.
        etChatQuestion.setOnEditorActionListener(new OnMyEditorActionListener());
        etPostQuestion.setOnEditorActionListener(new OnMyEditorActionListener());
    }

    /**
     * Handles the keyboard's action key. When there is no key event (a soft-keyboard action) or
     * Shift is not held, it hides the keyboard and consumes the action. With Shift held it returns
     * false, and the field's default handling runs.
     */
    private class OnMyEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (event == null || !event.isShiftPressed()) {
                Utility.hideKeyBoard(v, PostPhotoActivity.this);
                return true;
            }
            return false;
        }

    }

    /**
     * Wires touch handling so overflowing text fields can scroll inside the ScrollView, hides the
     * bottom bar while the keyboard is up, and builds the mention list. Each touch listener
     * returns false, so the EditText still gets the event for focus and cursor placement.
     */
    private void setViewState() {
        etLeftCaption.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setScrollableview(v);
                return false;
            }
        });
        etRightCaption.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setScrollableview(v);
                return false;
            }
        });
        etChatLeftCaption.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setScrollableview(v);
                return false;
            }
        });
        etChatRightCaption.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setScrollableview(v);
                return false;
            }
        });

        activityRootView = findViewById(R.id.screen);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The extra height is taken to be the keyboard: total root height minus content
                // height minus action bar. With a root of 1920, content of 1100 and an action bar
                // of 168, the difference is 652. That is over 100, so the bottom bar is hidden.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight() - (getSupportActionBar().getHeight());
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...

                    findViewById(R.id.bottombar).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
                }
            }
        });
        etPostQuestion.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setScrollableview(v);
                return false;
            }
        });
        etChatQuestion.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setScrollableview(v);
                return false;
            }
        });
        // The adapter is given the ScrollView and the list it fills, along with the row layout.
        autoCompleteAdapter = new AutoCompleteAdapter(PostPhotoActivity.this, R.layout.autocomplete_view, scrollView, lv_mention_list);
        lv_mention_list.setAdapter(autoCompleteAdapter);

        lv_mention_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                HideList();

                // Keeps the text up to and including the last '@' and appends the picked name plus
                // a space. So "hi @jo" with "john" picked becomes "hi @john ". Anything after the
                // last '@' is replaced. With no '@', lastIndexOf gives -1, substring(0, 0) is
                // empty, and the whole text becomes the name and a space.
                int Cursorpos = edt_temp.getText().toString().lastIndexOf("@");
                String selection = edt_temp.getText().toString().substring(0, Cursorpos + 1);
                edt_temp.setText(selection + ((TextView) view.findViewById(R.id.tvName)).getText() + " ");
                // The cursor goes to the end so the user goes on typing after the inserted
                // mention.
                edt_temp.setSelection(edt_temp.getText().length());
                edt_temp.requestFocus();

            }
        });
    }

    /**
     * Binds every view this class uses and enables vertical scroll bars on all six text fields. It
     * also sets up a one-time pre-draw step that makes both image slots square.
     */
    private void findViewById() {
        btnChat = findViewById(R.id.btnChat);
        btnPhoto = findViewById(R.id.btnPhoto);
        btnVideo = findViewById(R.id.btnVideo);
        lnrChat = findViewById(R.id.lnrChat);
        etPostQuestion = findViewById(R.id.etPostQuestion);
        etChatQuestion = findViewById(R.id.etChatQuestion);
        lnrPostPhotoVideo = findViewById(R.id.lnrPostPhotoVideo);
        tvLeftPhoto = findViewById(R.id.tvLeftPhoto);
        ivLeftPhoto = findViewById(R.id.ivLeftPhoto);
        tvRightPhoto = findViewById(R.id.tvRightPhoto);
        ivRightPhoto = findViewById(R.id.ivRightPhoto);
        etLeftCaption = findViewById(R.id.etLeftCaption);
        etChatLeftCaption = findViewById(R.id.etChatLeftCaption);
        etRightCaption = findViewById(R.id.etRightCaption);
        etChatRightCaption = findViewById(R.id.etChatRightCaption);
        scrollView = findViewById(R.id.scrollView);
        lv_mention_list = findViewById(R.id.lv_mention_list);
        etChatLeftCaption.setVerticalScrollBarEnabled(true);
        etChatRightCaption.setVerticalScrollBarEnabled(true);
        etLeftCaption.setVerticalScrollBarEnabled(true);
        etRightCaption.setVerticalScrollBarEnabled(true);
        etPostQuestion.setVerticalScrollBarEnabled(true);
        etChatQuestion.setVerticalScrollBarEnabled(true);
        // The listener removes itself on first use, so the measurement is taken only once.
        // Returning true lets that first frame draw.
        ivLeftPhoto.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {


            @Override
            public boolean onPreDraw() {
                ivLeftPhoto.getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight = ivLeftPhoto.getMeasuredHeight();
                finalWidth = ivLeftPhoto.getMeasuredWidth();
                // make both image views square, using the measured width as height
                Handler myHandler = new Handler();
                // The size change is posted instead of applied during pre-draw, so it runs after
                // the current draw pass.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivLeftPhoto.getLayoutParams();
                        // Height is set to the measured width: a measured width of 480 gives a 480
                        // by 480 slot. Both views get the same params object, so they share one
                        // size.
                        params.height = finalWidth;
                        ivLeftPhoto.setLayoutParams(params);
                        ivRightPhoto.setLayoutParams(params);
                    }
                });

                return true;
            }
        });

    }


    /**
     * Request code for the gallery picker, handled in onActivityResult.
     */
    private static final int ACTION_REQUEST_GALLERY = 99;
    /**
     * finalHeight and finalWidth come from the pre-draw measurement; imageWidth and imageHeight
     * are the decode bounds set in onCreate.
     */
    int finalHeight, finalWidth, imageWidth, imageHeight;
    /**
     * Set in onClick before the chooser opens. Every later result (crop, video) reads it to fill
     * the left or right slot, so only one pick can be in progress at a time.
     */
    boolean isLeftEvent;

    /**
     * Returns a folder named after the app under the public Pictures directory. It returns null
     * when external storage is not mounted, or when the folder is missing and cannot be created;
     * the second case also shows a toast.
     */
    private File getPhotoDirectory() {
        File photoDirectory = null;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File externalStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File photoDir = new File(externalStorageDir, getString(R.string.app_name));
            if ((photoDir.exists() || photoDir.mkdirs())) {
                photoDirectory = photoDir;
            } else {
                Toast.makeText(this, "Failed to create directory " + photoDir.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            }
        }
        return photoDirectory;
    }

    /**
     * The file name is the current milliseconds value plus ".jpg". The result is null whenever
     * getPhotoDirectory returns null.
     */
    private Uri generateTimeStampPhotoFileUri() {
        Uri photoFileUri = null;
        File outputDir = getPhotoDirectory();
        if (outputDir != null) {
            Time t = new Time();
            t.setToNow();
            File photoFile = new File(outputDir, System.currentTimeMillis() + ".jpg");
            photoFileUri = Uri.fromFile(photoFile);
        }
        return photoFileUri;
    }

    /**
     * Builds a bottom-sheet dialog from dialog_more. Photo mode offers Camera and Gallery; video
     * mode offers Capture. inflate with a parent attaches the new views and returns that parent,
     * so each getChildAt indexes into the growing lnr. The indices 0, 2 and 4 depend on how many
     * children each more_button inflation adds.
     */
    private void showChooserDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().getAttributes().windowAnimations = R.style.slideToTopDialogAnimation;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_more);
        LinearLayout lnr = dialog.findViewById(R.id.linearLayout);
        lnr.removeAllViews();

        Button tvTitle = (Button) ((LinearLayout) getLayoutInflater().inflate(R.layout.more_button, lnr)).getChildAt(0);
        tvTitle.setTextColor(Color.parseColor("#A7A7A7"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_common_small_xx));
        Button btnFirst = (Button) ((LinearLayout) getLayoutInflater().inflate(R.layout.more_button, lnr)).getChildAt(2);
        if (currentType == Type.PHOTO) {
            tvTitle.setText("Add Photo From");
            btnFirst.setText("Camera");
            btnFirst.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The camera writes to test.jpg at the external storage root. The 11111 result
                    // branch then finds the file by that name.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "test.jpg")));
                    startActivityForResult(intent, 11111);
                }
            });
            Button btnSecond = (Button) ((LinearLayout) getLayoutInflater().inflate(R.layout.more_button, lnr)).getChildAt(4);
            btnSecond.setText("Gallery");
            btnSecond.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // The picked image's content URI comes back in the result Intent's data under
                    // ACTION_REQUEST_GALLERY.
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, ACTION_REQUEST_GALLERY);

                }
            });

        } else {
            tvTitle.setText("Select a Video");
            btnFirst.setText("Capture");
            btnFirst.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Video capture goes through dispatchTakeVideoIntent, which reports its result
                    // under REQUEST_VIDEO_CAPTION.
                    dispatchTakeVideoIntent();
                }
            });
        }

        // Removes the last child added by the inflations above, whichever mode built them.
        lnr.removeViewAt(lnr.getChildCount() - 1);

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows a message in a dimmed, animated dialog; both buttons only close it.
     */
    private void showConfirmDialog(String message) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_confirm);

        TextView tvText = dialog.findViewById(R.id.tvMiddleText);
        tvText.setText(message);
        Button btnLeft = dialog.findViewById(R.id.btnLeft);
        btnLeft.setText("Dismiss");
        btnLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnRight = dialog.findViewById(R.id.btnRight);
        btnRight.setText("OK");
        btnRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        HideList();
    }

    @Override
    protected void onDestroy() {
        // The keyboard listener is removed before the activity is torn down, because it refers to
        // btnBack and lv_mention_list.
        KeyboardUtil.removeKeyBoardAppearListener(PostPhotoActivity.this);
        super.onDestroy();
    }

    /**
     * Writes the bitmap as JPEG at quality 60 into tordenor/images/img<millis>.png under external
     * storage. It returns null if writing throws.
     */
    protected static File savebitmapnew(Bitmap bmp) {
        String path = Environment.getExternalStorageDirectory()
                .toString();
        OutputStream fOut = null;
        File createFolder = new File(path + "/tordenor/images/");
        createFolder.mkdirs();
        File file = new File(createFolder, "img" + System.currentTimeMillis() + ".png");
        // If a file with that millisecond name already exists, it is deleted and a new name is
        // made from a fresh timestamp.
        if (file.exists()) {
            file.delete();
            file = new File(createFolder, "img" + System.currentTimeMillis() + ".png");
        }
        try {
            fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 60,
                    fOut);
            fOut.flush();
            fOut.close();
        } catch (final Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;

    }

    /**
     * Creates a uniquely named temp JPEG in Pictures and stores its path with a "file:" prefix in
     * mCurrentPhotoPath.
     */
    private File createImageFile3() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFile = "JPEG_" + timeStamp + "_";
        File photosDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFilePath = File.createTempFile(imageFile, ".jpg", photosDirectory);

        mCurrentPhotoPath = "file:" + imageFilePath.getAbsolutePath();
        return imageFilePath;
    }

    static final int CAMERA_IMAGE_REQUEST = 123;
    String mCurrentPhotoPath;
    /**
     * Launches the camera only when some app handles IMAGE_CAPTURE and the output file was
     * created. An IOException from createImageFile3 is swallowed, so then nothing is launched.
     */
    private void dispatchTakePictureIntent1() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try {
                file = createImageFile3();
            } catch (IOException e) {    }
            if (file != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent, CAMERA_IMAGE_REQUEST);
            }
        }
    }

    /**
     * Reads the EXIF orientation tag and rotates only for the 90, 180 and 270 cases. Any other
     * value, a missing tag (default 1) or an IOException leaves degree at 0, and the input bitmap
     * is returned unchanged. A 4000x3000 image tagged ROTATE_90 comes back as 3000x4000.
     */
    public static Bitmap resetBitmapOrientation(String imagePath, Bitmap bitmap) {
        ExifInterface exif;
        int degree = 0;
        try {
            exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } else {
            return bitmap;
        }

    }
    /**
     * Photo and video capture paths and URIs. createImageFile and createVideoFile fill them before
     * a capture starts, and onActivityResult reads them when the result arrives.
     */
    private String capturePhotoPath = "";
    private Uri capturePhotoUri = null;
    private String capturedVideoPath = "";
    private Uri capturedVideoUri = null;
    /**
     * The last video thumbnail; the video branch shows it in the chosen slot.
     */
    Bitmap bitmap;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 11111) {
                // camera result: find the captured test.jpg, fix its orientation and crop it
                Bitmap bm = null;
                Bitmap rotated = null;
                // Looks in the storage root for test.jpg. If it is missing, file stays the
                // directory, decodeFile returns null, and the NullPointerException from getWidth
                // is caught below, so nothing happens.
                File file = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : file.listFiles()) {
                    if (temp.getName().equals("test.jpg")) {
                        file = temp;
                        break;
                    }
                }
                try {
                    bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                    int width = bm.getWidth();
                    int heigth = bm.getHeight();

                    try {
                        // If rotation throws, rotated stays null. savebitmap then fails to
                        // compress, and the outer catch ends the branch.
                        rotated = resetBitmapOrientation(file.getAbsolutePath(), bm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The rotated image is written to temp.png and kept in Constantdata, which the
                    // crop screen and the REQUEST_CROP branch both read.
                    File savedFile2 = savebitmap(rotated);
                    savedFile2.getAbsolutePath();

                    Uri uri = Uri.fromFile(savedFile2);

                    try {
                        Constantdata.bitmapFile = rotated;
                        Constantdata.imagefile = savedFile2;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    startCrop(uri);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == REQUEST_CROP) {
                // Shows Constantdata.imagefile in the tapped slot and tags it with the File.
                // PostTextPhoto later turns that tag into a path with toString.
                try {
                    Uri mImageUri = Uri.fromFile(Constantdata.imagefile);
                    try {
                        TordenorApp.imageLoader.displayImage("file://" + Constantdata.imagefile.getAbsoluteFile().toString(), (isLeftEvent) ? ivLeftPhoto : ivRightPhoto);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    if (isLeftEvent) {
                        ivLeftPhoto.setTag(Constantdata.imagefile.getAbsoluteFile());
                        tvLeftPhoto.setText("");
                    } else {
                        ivRightPhoto.setTag(Constantdata.imagefile.getAbsoluteFile());
                        tvRightPhoto.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == ACTION_REQUEST_GALLERY) {
                // The content URI is resolved to a file path before decoding, since DownloadAsync
                // decodes from the URI's string form.
                Uri imageUri = data.getData();
                try {
                    loadAsync(Uri.parse(BitmapLoadUtils.getPathFromUri(PostPhotoActivity.this, imageUri)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == REQUEST_VIDEO_CAPTION) {
                // The thumbnail comes from the video path recorded by createVideoFile before the
                // recorder started. It is saved into a new JPEG temp file, and the slot is tagged
                // {thumbnail path, video path}, the order the upload reads.
                bitmap = ThumbnailUtils.createVideoThumbnail(getCaptureVideoPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                File f = null;
                try {
                    f = createImageFile();
                } catch (IOException e) {
                    Toast.makeText(this, "There was a problem saving the photo...", Toast.LENGTH_SHORT).show();
                }
                if (f != null) {
                    Uri uri = Uri.fromFile(f);
                    setCapturedPhotoUri(uri);
                    setCapturedPhotoPath(uri.getPath());
                    BitmapUtils.savebitmap(bitmap, uri.getPath());
                }
                // The slot is filled even if saving the thumbnail failed; getCapturedPhotoPath
                // then returns whatever path it last held.
                if (isLeftEvent) {
                    ivLeftPhoto.setImageBitmap(bitmap);
                    ivLeftPhoto.setTag(new String[]{getCapturedPhotoPath(), getCaptureVideoPath()});
                    tvLeftPhoto.setText("");
                } else {
                    ivRightPhoto.setImageBitmap(bitmap);
                    ivRightPhoto.setTag(new String[]{getCapturedPhotoPath(), getCaptureVideoPath()});
                    tvRightPhoto.setText("");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 11111) {
            // A cancelled camera capture deletes the file at the recorded photo path, if there is
            // one. An empty path names no existing file, so nothing is deleted.
            try {
                File file = new File(getCapturedPhotoPath());
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Checks for a camera and a capture app, creates the output file, records its path and URI,
     * and starts the capture under 11111. If the file cannot be made, a toast appears and nothing
     * is launched.
     */
    protected void dispatchTakePictureIntent() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "This device does not have a camera.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePicture.resolveActivity(getPackageManager()) != null) {
            File f = null;
            try {
                f = createImageFile();
            } catch (IOException e) {
                Toast.makeText(this, "There was a problem saving the photo...", Toast.LENGTH_SHORT).show();
            }
            if (f != null) {
                Uri uri = Uri.fromFile(f);
                setCapturedPhotoUri(uri);
                setCapturedPhotoPath(uri.getPath());
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, getCapturedPhotoUri());
                startActivityForResult(takePicture, 11111);
            }
        }
    }



    /**
     * Always writes to temp.png at the external storage root as lossless PNG, replacing the
     * previous file, and returns null on failure. So only the latest saved bitmap exists there.
     */
    public File savebitmap(Bitmap bmp) {
        String path = Environment.getExternalStorageDirectory().toString();
        OutputStream fOut = null;
        File file = new File(path, "temp.png");
        if (file.exists()) {
            file.delete();
            file = new File(path, "temp.png");
        }
        try {
            fOut = new FileOutputStream(file);

            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (final Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Result codes for the crop screen and the video recorder; onActivityResult matches on them.
     */
    private static final int REQUEST_CROP = 33333;
    private static final int REQUEST_VIDEO_CAPTION = 22222;

    /**
     * The checks use the system ACTION_VIDEO_CAPTURE, but the recording itself is done by
     * VideoRecorder, which gets the output path in EXTRA_OUTPUT. createVideoFile has to run first,
     * because it sets the path that is passed on here and read again when the result arrives.
     */
    protected void dispatchTakeVideoIntent() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "This device does not have a camera.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideo.resolveActivity(getPackageManager()) != null) {
            File f = null;
            try {
                f = createVideoFile();
            } catch (IOException e) {
                Toast.makeText(this, "There was a problem saving the photo...", Toast.LENGTH_SHORT).show();
            }
            if (f != null) {
                Intent intent = new Intent(this, VideoRecorder.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureVideoPath());
                startActivityForResult(intent, REQUEST_VIDEO_CAPTION);
            }
        }
    }

    /**
     * createTempFile adds random digits, giving a name like JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg in
     * public Pictures. The path and URI are recorded as a side effect.
     */
    protected File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        setCapturedPhotoPath(image.getAbsolutePath());
        setCapturedPhotoUri(Uri.fromFile(image));
        return image;
    }

    /**
     * Same naming scheme with a VID_ prefix and .mp4, also in the Pictures directory. The path and
     * URI are stored for the recorder and the thumbnail step.
     */
    protected File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "VID_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File video = File.createTempFile(videoFileName, ".mp4", storageDir);
        setCapturedVideoUri(Uri.fromFile(video));
        setCapturedVideoPath(video.getAbsolutePath());
        return video;
    }

    /**
     * Asks the media scanner to index the file at the recorded photo path.
     */
    protected void scanGallery() {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(getCapturedPhotoPath())));
        sendBroadcast(scanIntent);
    }

    public String getCapturedPhotoPath() {
        return capturePhotoPath;
    }

    public void setCapturedPhotoPath(String capturePhotopath) {
        this.capturePhotoPath = capturePhotopath;
    }

    public Uri getCapturedPhotoUri() {
        return capturePhotoUri;
    }

    public void setCapturedPhotoUri(Uri capturePhotoUri) {
        this.capturePhotoUri = capturePhotoUri;
    }

    public String getCaptureVideoPath() {
        return capturedVideoPath;
    }

    public void setCapturedVideoPath(String capturedVideoPath) {
        this.capturedVideoPath = capturedVideoPath;
    }

    public Uri getCapturedVideoUri() {
        return capturedVideoUri;
    }

    public void setCapturedVideoUri(Uri capturedVideoUri) {
        this.capturedVideoUri = capturedVideoUri;
    }

    @Override
    public void onClick(View v) {
        if (v == btnChat) {
            setCurrentType(Type.COMMENT);
        } else if (v == btnPhoto) {
            setCurrentType(Type.PHOTO);
        } else if (v == btnVideo) {
            // The hint appears once; later taps on video only switch the mode.
            if (!isVideoAlertShown) {
                AlertUtil.showInfoDialog(PostPhotoActivity.this, "Record a video for 6 seconds");
                isVideoAlertShown = true;
            }
            setCurrentType(Type.VIDEO);
        } else if (v == ivLeftPhoto) {
            // The side is recorded before the chooser opens, because the result arrives later in
            // onActivityResult.
            isLeftEvent = true;
            showChooserDialog();
        } else if (v == ivRightPhoto) {
            isLeftEvent = false;
            showChooserDialog();
        }
    }


    /**
     * Sends a chat-mode or photo-mode post off the main thread behind a modal progress dialog. It
     * reports whether the server answered at all, and keeps the server's success flag and message
     * in fields.
     */
    class PostTextPhoto extends AsyncTask<String, Void, Boolean> {

        String msg;
        boolean success;
        private static final String URL = "https://www.pollservice.example/web_services1/service.php?op=save_item";
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(PostPhotoActivity.this, "", "please wait...");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String result = null;

            try {
                String urls = "";
                // Chat mode sends only text, with item_type 2, as a plain request. Photo mode,
                // with item_type 1, uploads both tagged files as image1 and image2. Any other type
                // leaves result null.
                if (currentType == Type.COMMENT) {
                    urls = URL + "&user_id=" + LoginJsonParser.getUser().getUserId() + "&title=" + URLEncoder.encode(etChatQuestion.getText().toString(), "UTF-8") + "&image1_title="
                            + URLEncoder.encode(etChatLeftCaption.getText().toString(), "UTF-8") + "&image2_title=" + URLEncoder.encode(etChatRightCaption.getText().toString(), "UTF-8") + "&item_type="
                            + (currentType.ordinal() + 1) + "&username=" + LoginJsonParser.getUser().getUsername() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&usernames="
                            + getUsernames() + "&hashtags=" + getHashTags();
                    Log.e(TAG, "post comment url : " + urls);
                    result = Utility.getData(urls);
                } else if (currentType == Type.PHOTO) {
                    urls = URL + "&user_id=" + LoginJsonParser.getUser().getUserId() + "&title=" + URLEncoder.encode(etPostQuestion.getText().toString(), "UTF-8") + "&image1_title="
                            + URLEncoder.encode(etLeftCaption.getText().toString(), "UTF-8") + "&image2_title=" + URLEncoder.encode(etRightCaption.getText().toString(), "UTF-8") + "&item_type="
                            + (currentType.ordinal() + 1) + "&username=" + LoginJsonParser.getUser().getUsername() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId() + "&usernames="
                            + getUsernames() + "&hashtags=" + getHashTags();
                    Log.e(TAG, "post Photo url : " + urls);
                    // The tags hold Files here, so toString gives their paths. The window's width
                    // is passed along with the files.
                    result = Utility.postDataWithParametersAndFiles(urls, null, new String[]{ivLeftPhoto.getTag().toString(), ivRightPhoto.getTag().toString()}, new String[]{"image1", "image2"}, new String[]{"image/png", "image/png"}, getWindow().getDecorView().getWidth());
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = null;
            }
            try {
                // success is true when the server's "success" value is non-zero. A null result
                // makes the JSONObject constructor throw NullPointerException, which is caught,
                // and success stays false.
                JSONObject resultJson = new JSONObject(result);
                success = resultJson.getInt("success") != 0;
                msg = resultJson.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();

            }
            // Returns true whenever a response came back, even if it could not be parsed;
            // onPostExecute also needs success before resetting.
            return result == null ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // A failed or rejected post only closes the dialog, and the entered content stays.
            if (result && success) {
                setCurrentType(currentType);
                if (currentType == Type.COMMENT) {
                    etChatLeftCaption.setText("");
                    etChatRightCaption.setText("");
                    etChatQuestion.setText("");
                } else {
                    etLeftCaption.setText("");
                    etRightCaption.setText("");
                    etPostQuestion.setText("");
                    ivLeftPhoto.setImageDrawable(null);
                    ivRightPhoto.setImageDrawable(null);
                }
                User user = LoginJsonParser.getUserFromSharedPreference();
                user.setNoOfPost("" + (Integer.parseInt(user.getNoOfPost()) + 1));
                LoginJsonParser.saveToUserSharedPreference(user);
                Share.profile_reload = true;
                Share.home_reload = true;
                Share.Scroll_up = true;
                Intent intent = new Intent(PostPhotoActivity.this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * A stand-alone form of the counter logic in the inline watchers: the limit is read from the
     * second child of the field's parent, and the remaining count is shown until the limit is
     * passed.
     */
    class CounterTextWatcher implements TextWatcher {
        String[] strArray;
        String string;
        View view;
        TextView tvCounter;
        int limit;

        public CounterTextWatcher(View view) {
            this.view = view;
            tvCounter = (TextView) ((ViewGroup) view.getParent()).getChildAt(1);
            limit = Integer.parseInt(tvCounter.getText().toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (limit >= s.length()) {
                tvCounter.setText(String.valueOf((limit - s.length())));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Joins the hashtags from the question and both captions of the current mode. It drops the
     * final comma, so matches "sun", "sea" and "sky" give "sun,sea,sky", and no matches give "".
     */
    private String getHashTags() {
        String hashtags = "";

        if (currentType == Type.COMMENT) {
            hashtags += getPatternedText(etChatQuestion.getText().toString(), Share.patternHash);
            hashtags += getPatternedText(etChatLeftCaption.getText().toString(), Share.patternHash);
            hashtags += getPatternedText(etChatRightCaption.getText().toString(), Share.patternHash);
        } else {
            hashtags += getPatternedText(etPostQuestion.getText().toString(), Share.patternHash);
            hashtags += getPatternedText(etLeftCaption.getText().toString(), Share.patternHash);
            hashtags += getPatternedText(etRightCaption.getText().toString(), Share.patternHash);
        }

        if (hashtags.length() > 0) {
            hashtags = hashtags.substring(0, hashtags.length() - 1);
        }
        return hashtags;
    }

    /**
     * Same joining as getHashTags but with the user pattern, giving the comma-separated mentioned
     * usernames sent as "usernames".
     */
    private String getUsernames() {
        String usernames = "";
        if (currentType == Type.COMMENT) {
            usernames += getPatternedText(etChatQuestion.getText().toString(), Share.patternUser);
            usernames += getPatternedText(etChatLeftCaption.getText().toString(), Share.patternUser);
            usernames += getPatternedText(etChatRightCaption.getText().toString(), Share.patternUser);
        } else {
            usernames += getPatternedText(etPostQuestion.getText().toString(), Share.patternUser);
            usernames += getPatternedText(etLeftCaption.getText().toString(), Share.patternUser);
            usernames += getPatternedText(etRightCaption.getText().toString(), Share.patternUser);
        }
        if (usernames.length() > 0) {
            usernames = usernames.substring(0, usernames.length() - 1);
        }
        return usernames;
    }

    // collects every match without its leading marker character, each followed by a comma
    String getPatternedText(String txt, Pattern pattern) {
        // If the pattern matches "#sun" and "#sea", the result is "sun,sea,".
        String s = "";
        Matcher match = pattern.matcher(txt);
        while (match.find()) {
            s += txt.subSequence(match.start() + 1, (match.end())).toString() + ",";
        }
        return s;
    }

    /**
     * getLineTop of the line count is the full text height. If it is larger than the field's
     * height (300 in a 200-pixel field gives 100), the ScrollView is told not to intercept
     * touches, so the field scrolls its own text; otherwise the page scrolls.
     */
    void setScrollableview(View v) {
        EditText edttxt = ((EditText) v);
        if (edttxt.getLayout().getLineTop(edttxt.getLineCount()) - edttxt.getHeight() > 0) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        } else {
            scrollView.requestDisallowInterceptTouchEvent(false);
        }
    }


    /**
     * Decodes a gallery image off the main thread within imageWidth by imageHeight, behind a
     * cancellable progress dialog. Cancelling the dialog cancels the task, so onCancelled runs
     * instead of onPostExecute and no crop starts.
     */
    class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {
        private Uri mUri;
        ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mProgress = new ProgressDialog(PostPhotoActivity.this);
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(true);
            mProgress.setMessage("Loading image...");
            mProgress.setOnCancelListener(this);
            mProgress.show();
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            mUri = params[0];
            return BitmapLoadUtils.decode(mUri.toString(), imageWidth, imageHeight, true);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The dialog is dismissed only while it still has a window.
            if (mProgress.getWindow() != null) {
                mProgress.dismiss();
            }

            if (result != null) {
                setImageURI(mUri, result);
            } else {
                // A null decode shows the failing URI in a toast, and the slot stays unchanged.
                Toast.makeText(PostPhotoActivity.this, "Failed to load image " + mUri, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(TAG, "onProgressCancel");
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "onCancelled");
        }

    }

    public void ShowList() {
        lv_mention_list.setVisibility(View.VISIBLE);
    }

    /**
     * The list has just been hidden, so the second check always passes, and Cancel is hidden
     * whenever it is showing.
     */
    public void HideList() {
        lv_mention_list.setVisibility(View.GONE);
        if ((btnBack.getVisibility() != View.GONE) && (lv_mention_list.isShown() != true)) {
            btnBack.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open mention list first; only a second press leaves the screen.
        if (lv_mention_list.isShown() == true) {
            HideList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the library cropper on the URI's file path with a 1:1 aspect and a 300x300 output,
     * returned as data under request 44444.
     */
    private void CropImage(Uri uri) {
        Intent intent = new Intent(PostPhotoActivity.this, CropImage.class);
        intent.putExtra("image-path", SaveBattleAcceptedFragment.getRealPathFromURI(PostPhotoActivity.this, uri));
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 44444);
    }

    /**
     * Uses the system CROP action and picks the first handler whose package name contains
     * "gallery", if there is one. If no activity handles the intent, it falls back to the built-in
     * CropImage.
     */
    private void performCrop(Uri picUri) {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(picUri, "image/*");
            // prefer a gallery app for cropping when one is installed
            PackageManager mPM = getPackageManager();
            List<ResolveInfo> list = mPM.queryIntentActivities(cropIntent, 0);
            for (int i = 0; i < list.size(); i++) {
                String pname = list.get(i).activityInfo.packageName;
                if (pname.toLowerCase().contains("gallery")) {
                    cropIntent.setPackage(pname);
                    break;
                }
            }
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("outputY", 300);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, 44444);
        } catch (ActivityNotFoundException anfe) {
            CropImage(picUri);
        }
    }

    /**
     * Picks a crop handler by how many are installed. With none it uses the built-in cropper. With
     * one it starts that one directly. With several it starts the first whose package name
     * contains "gallery", or else lists them all in a chooser.
     */
    public void doCrop(final Uri photouri) {
        final ArrayList<CropOption> cropOptions = new ArrayList<>();
        boolean cropped = false;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        int size = list.size();
        // no crop app installed: use the built-in cropper
        if (size == 0) {
            CropImage(photouri);
            return;
        }
        intent.setData(photouri);

        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        if (size == 1) {
            Intent i = new Intent(intent);
            ResolveInfo res = list.get(0);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            startActivityForResult(i, 44444);
            return;
        }
        // several crop apps: a gallery app is used directly, the others are offered in a chooser
        for (ResolveInfo res : list) {
            if (res.activityInfo.packageName.toLowerCase().contains("gallery")) {
                Intent i = new Intent(intent);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, 44444);
                cropped = true;
                break;
            }
            CropOption option = new CropOption();
            option.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
            option.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
            option.appIntent = new Intent(intent);
            option.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            cropOptions.add(option);
        }
        if (!cropped) {
            CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose Crop App");

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    startActivityForResult(cropOptions.get(item).appIntent, 44444);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the chooser deletes the photo URI's content through the
                    // ContentResolver.
                    if (photouri != null) {
                        getContentResolver().delete(photouri, null, null);
                    }
                }
            });
            builder.create().show();
        }
    }

}
