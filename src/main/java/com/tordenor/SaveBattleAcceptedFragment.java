/*
 * Fills in the right-hand side of an existing battle with a photo, a video or a text reply, next
 * to the first user's entry, and submits it to the web service. The battle arrives as a
 * BattleZone, which is also kept as JSON in the arguments. setUi maps its numeric type to the Type
 * enum, and that enum decides which layout half is shown and which request is sent later. Media is
 * chosen through showChooserDialog and a camera, gallery or video activity, then onActivityResult
 * leaves the chosen file on ivRightPhoto's tag; static Constantdata fields carry the bitmap and
 * file from loading to the crop step. Caption edits drive a mention list through static view
 * fields and edt_temp, and the header's Battle button validates before calling
 * asyncAcceptBattlezone.
 */
package com.tordenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;
import com.rockerhieu.emojicon.EmojiconAutoCompleteEditText;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.crop.CropOption;
import com.tordenor.crop.CropOptionAdapter;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.BattleZone;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.BitmapUtils;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.CropActivity_new;
import com.tordenor.utility.KeyboardUtil;
import com.tordenor.utility.UiUtils;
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

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only to route taps on ivRightPhoto to the media chooser; every
 * other view gets its own anonymous listener.
 */
public class SaveBattleAcceptedFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes that onActivityResult compares against to tell which launched activity is
     * answering; each must differ from the others and from the 44444 code used by the crop helpers
     * further down.
     */
    private static final int ACTION_REQUEST_GALLERY = 99;
    private static final int CAPTURE_IMAGE_REQUEST = 11111;
    private static final int CAPTURE_VIDEO_REQUEST = 22222;
    private static final int CROP_IMAGE_REQUEST = 33333;
    public static final String TAG = "Crop_mainActivity";
    Bitmap bitmap;
    /**
     * The left and question fields show the first user's existing content and are disabled in
     * setUi. Only the two right-hand captions are edited: the Chat pair in Comment battles and the
     * other pair in Photo and Video battles.
     */
    private EmojiconAutoCompleteEditText etLeftCaption, etRightCaption, etChatLeftCaption, etChatRightCaption, etChatQuestion, etPostQuestion;
    private LinearLayout lnrPostPhotoVideo, lnrComment;
    private RelativeLayout rlvLeft, rlvRight;
    private TextView tvUser1, tvUser2, hints, hints1;
    private ImageView ivUser1, ivUser2;
    Button btnBack;
    private TextView tvLeftPhoto, tvRightPhoto;
    private ImageView ivLeftPhoto, ivRightPhoto;
    View originalActionBar;
    /**
     * Capture paths and URIs are set by createImageFile, createVideoFile and the video result
     * branch, then read back in onActivityResult; capturePhotoPath can also hold the video file
     * path, because createVideoFile writes it too.
     */
    private String capturePhotoPath = "";
    private Uri capturePhotoUri = null;
    private String capturedVideoPath = "";
    private Uri capturedVideoUri = null;
    /**
     * Starts as Photo but is overwritten by setUi from the battle's own type during onCreateView,
     * before any user action reaches it.
     */
    private SaveBattleAcceptedFragment.Type currentType = SaveBattleAcceptedFragment.Type.Photo;
    View rootView;
    /**
     * Filled once by the pre-draw listener in findViewById; finalWidth becomes the square height
     * of both photos.
     */
    int finalHeight, finalWidth;
    /**
     * A space character; the caption watchers compare the last typed character against it to
     * choose between filtering mentions and hiding the list.
     */
    Character W_S = ' ';
    /**
     * Static so the static ShowList and HideList can reach the list; they need findViewById to
     * have assigned it in onCreateView, and a newer instance of this fragment replaces the views
     * held here.
     */
    private static ListView lv_mention_list;
    AutoCompleteAdapter autoCompleteAdapter;
    private static LinearLayout lnr_content_view;
    /**
     * Points at whichever right-hand caption changed last, so tapping a mention suggestion
     * rewrites that same field.
     */
    private static EditText edt_temp;

    /**
     * Set directly by getInstance; after recreation the field is null and onCreateView rebuilds it
     * from the JSON copy in the arguments.
     */
    private BattleZone battleZone;

    /**
     * Stores the battle both as a field and as Gson JSON under the "battleZone" argument key; the
     * argument copy is what survives when the system recreates the fragment through its empty
     * constructor.
     */
    public static SaveBattleAcceptedFragment getInstance(BattleZone b) {
        SaveBattleAcceptedFragment f = new SaveBattleAcceptedFragment();
        f.battleZone = b;
        Bundle args = new Bundle();
        args.putString("battleZone", new Gson().toJson(b));
        f.setArguments(args);
        return f;
    }

    /**
     * Resolves a content URI to a file path by querying the MediaStore DATA column and reading the
     * first row; the finally block closes the cursor whether the read returns or throws.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return 	cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Does the same DATA-column lookup as getRealPathFromURI, then decodes the whole file at full
     * size with BitmapFactory; the cursor is closed before decoding.
     */
    public static Bitmap getBitmapFromGalleryData(
            Uri selectedImage, Context context) {
        String[] filePath = { MediaStore.Images.Media.DATA };
        Cursor c = context.getContentResolver().query(selectedImage,
                filePath, null, null, null);
        c.moveToFirst();
        int columnIndex = c.getColumnIndex(filePath[0]);
        String picturePath = c.getString(columnIndex);
        c.close();

        return BitmapFactory.decodeFile(picturePath);
    }

    void setCurrentType(SaveBattleAcceptedFragment.Type typeToSet) {
        currentType = typeToSet;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_save_battle_accepted, container, false);
        // Null after recreation, because only the arguments bundle is restored; Gson rebuilds the
        // BattleZone from the JSON that getInstance wrote.
        if (battleZone == null)
            battleZone = new Gson().fromJson(getArguments().getString("battleZone"), BattleZone.class);
        // Kept in a static field because the keyboard listener and its removal in onDestroyView
        // both use it.
        activity = getActivity();
        initUI();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Puts back the action bar custom view captured in setHeaderbar, undoing the header this
        // fragment installed.
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.setFragmentDefaultBackground(this);
    }

    /**
     * Order matters: the header is built first, views are looked up before setViewState fills
     * them, and setViewState creates autoCompleteAdapter before setActionListener attaches
     * watchers that call its filter.
     */
    private void initUI() {
        setHeaderbar();
        findViewById();
        setViewState();
        setActionListener();
        detectKeyboardEvent();
    }

    static Activity activity;

    /**
     * Hands the image URI to CropActivity_new. The result comes back as CROP_IMAGE_REQUEST, where
     * onActivityResult reads the file from Constantdata rather than from the returned intent.
     */
    private void startCrop(Uri imageUri) {
        Intent intent = new Intent(getActivity(), CropActivity_new.class);
        intent.setData(imageUri);
        startActivityForResult(intent, CROP_IMAGE_REQUEST);
    }

    // the image uri which will be cropped
    Uri mImageUri;
    // the MAX dimension which one side should be
    int imageWidth, imageHeight;

    /**
     * Called with a decoded gallery image. It stores the bitmap, and a file made from it, in
     * Constantdata, the shared state the crop result branch later shows and tags, then starts the
     * crop if a URI was given. A failure while writing the file is only logged, so the crop still
     * starts.
     */
    private void setImageURI(Uri uri, Bitmap bitmap) {
        Log.d(TAG, "image size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

        try {
            Constantdata.bitmapFile = bitmap;
            Constantdata.imagefile = Constantdata.bitmapConvertToFile(bitmap, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mImageUri = uri;
        if (mImageUri != null) {
            startCrop(mImageUri);
        }
    }

    /**
     * Decoding runs off the main thread in DownloadAsync; the result continues through setImageURI
     * and then the crop activity.
     */
    private void loadAsync(Uri imageUri) {
        Log.i(TAG, "loadAsync: " + imageUri);
        new DownloadAsync().execute(imageUri);
    }

    /**
     * Shows a cancellable progress dialog while decoding. Cancelling the dialog cancels the task,
     * and AsyncTask then calls onCancelled instead of onPostExecute, so no crop starts.
     */
    class DownloadAsync extends AsyncTask<Uri, Void, Bitmap>
            implements DialogInterface.OnCancelListener {

        ProgressDialog mProgress;
        private Uri mUri;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress = new ProgressDialog(getActivity());
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(true);
            mProgress.setMessage("Loading image...");
            mProgress.setOnCancelListener(this);
            mProgress.show();
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            // Kept so onPostExecute can pass the same URI to setImageURI or name it in the failure
            // toast.
            mUri = params[0];
            // loads the image and resize it
            return BitmapLoadUtils.decode(mUri.toString(), imageWidth, imageHeight, true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (mProgress.getWindow() != null) {
                mProgress.dismiss();
            }
            // A null bitmap means decoding failed; the user sees a toast naming the URI and
            // nothing is cropped.
            if (bitmap != null) {
                setImageURI(mUri, bitmap);
            } else {
                Toast.makeText(getActivity(), "Failed to load image " + mUri,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.i(TAG, "onProgressCancel");
            // cancel(true) also interrupts doInBackground if it is still decoding.
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.i(TAG, "onCancelled");
        }

    }

    /**
     * While the soft keyboard is up, the host's bottom bar is hidden and the fragment container
     * loses its bottom margin and padding, which gives the form the freed space. When the keyboard
     * closes, the bar returns with the margin from minus_margin_common_small and padding equal to
     * TabActivity.bottombarHeight. The visibility checks make repeated appear or disappear
     * callbacks do nothing, and the host must be a TabActivity or the cast throws.
     */
    void detectKeyboardEvent() {
        KeyboardUtil.setKeyBoardAppearListener((TabActivity) activity, new KeyboardUtil.OnKeyBoardAppearListener() {
            @Override
            public void onKeyBoardAppear() {
                if (activity.findViewById(R.id.bottombar).getVisibility() != View.GONE) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.fragmentContainer).getLayoutParams();
                    params.bottomMargin = 0;
                    activity.findViewById(R.id.fragmentContainer).setLayoutParams(params);
                    ((TabActivity) getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, 0);
                    activity.findViewById(R.id.bottombar).setVisibility(View.GONE);
                }
            }

            public void onKeyBoardDisappear() {
                if (activity.findViewById(R.id.bottombar).getVisibility() != View.VISIBLE) {
                    activity.findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.fragmentContainer).getLayoutParams();
                    params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.minus_margin_common_small);
                    activity.findViewById(R.id.fragmentContainer).setLayoutParams(params);
                    ((TabActivity) getActivity()).findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, TabActivity.bottombarHeight);
                }
            }
        });
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener registered in detectKeyboardEvent, so it stops touching the host's
        // views once this fragment's views are gone.
        KeyboardUtil.removeKeyBoardAppearListener((TabActivity) activity);
    }

    private void setHeaderbar() {
        // Saves the current custom action bar view for onDestroy to restore, then installs
        // headerbar with the logo shown, a back area and a right-hand Battle button.
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();

        // inflate your custom view
        View actionBarView = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        actionBarView.findViewById(R.id.ivLogo).setVisibility(View.VISIBLE);

        // back navigation
        View view = actionBarView.findViewById(R.id.lnrBack);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A first back tap only closes an open mention list; the next one hides the
                // keyboard and pops this fragment.
                if (lv_mention_list.isShown())
                    HideList();
                else {
                    Utility.hideKeyBoard(view, getActivity());
                    getFragmentManager().popBackStack();
                }
            }
        });
        //right button listener
        TextView tvRight = actionBarView.findViewById(R.id.tvRight);
        tvRight.setText("Battle");

        tvRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Utility.hideKeyBoard(view, getActivity());
                // Nothing is sent unless validation passes and Utility.isConnected reports a
                // connection; validateAcceptOp shows its own alert when it fails.
                if (validateAcceptOp() && Utility.isConnected(getActivity()))
                    asyncAcceptBattlezone();
            }
        });
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setCustomView(actionBarView);

    }

    /**
     * Comment battles need text in the right chat caption. Photo and Video battles need
     * ivRightPhoto's tag, which onActivityResult sets only after a crop or video capture finishes.
     * On failure an info dialog explains what is missing and false is returned.
     */
    boolean validateAcceptOp() {
        if (currentType == SaveBattleAcceptedFragment.Type.Comment) {
            if (TextUtils.isEmpty(etChatRightCaption.getText().toString())) {
                etChatRightCaption.setError("please enter your comment");
                AlertUtil.showInfoDialog(getActivity(), "Alert", "Please add a caption to the Battle.");
                return false;
            }
        } else if (ivRightPhoto.getTag() == null) {
            AlertUtil.showInfoDialog(getActivity(), "Alert", "Please add a image to the battle");
            return false;
        }
        return true;
    }

    /**
     * Builds one query for the save_battlezone_accept operation. It sends the query on its own for
     * Comment battles, or as a multipart upload carrying the chosen files, with one shared handler
     * for both.
     */
    void asyncAcceptBattlezone() {
        // Shown before the request and dismissed in the handler's onFinish, which runs after
        // success and failure alike.
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "",
                "please wait...");

        String url = null;
        try {
            // battle_type is the enum ordinal plus one, so Photo sends 1, Comment 2 and Video 3,
            // matching the reverse mapping in setUi. The caption is URL-encoded as UTF-8, and
            // usernames and hashtags come from getUsernames and getHashTags as comma-joined lists.
            url = "https://www.photobattle.example/web_services1/service.php?op=save_battlezone_accept&battle_type=" + (currentType.ordinal() + 1) + "&battle_id=" + battleZone.getBattleId() + "&user2_id=" + battleZone.getUser2().getUserId() + "&image2_title=" + URLEncoder.encode(currentType == SaveBattleAcceptedFragment.Type.Comment ? etChatRightCaption.getText().toString() : etRightCaption.getText().toString(), "UTF-8") + "&username=" + LoginJsonParser.getUser().getUsername() + "&user1_id=" + battleZone.getUser1().getUserId() + "&curr_user_id=" + LoginJsonParser.getUser().getUserId()+ "&usernames=" +getUsernames()+"&hashtags="+ getHashTags();
            Log.e("", "url : " + url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JsonHttpResponseHandler jsonHttpResponseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // After the battle is saved, a second request asks the service to notify the
                // battle's followers; its reply is only logged and does not affect the dialog
                // shown below.
                String url = "https://www.photobattle.example/web_services1/service.php?op=send_push_to_battle_followers&battle_id=" + battleZone.getBattleId();
                Log.e("", "send_push_to_battle_followers : " + url);

                Utility.asyncGetData(url, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Log.e("", "send_push_to_battle_followers : success");
                    }
                });

                String message = response.optString("message");

                // Any server message containing "successfully" is replaced with a fixed sentence;
                // other messages are shown exactly as the server sent them.
                if (message.contains("successfully")) {
                    message = "Battle Zone has started successfully";
                }

                AlertUtil.showInfoDialog(getActivity(), "Alert", message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Share.battle_zone_reload is set to true before BattleZoneActivity
                        // starts. REORDER_TO_FRONT brings an existing instance forward instead of
                        // stacking a new one, and popBackStackImmediate with id 0 and INCLUSIVE
                        // pops the fragment back stack down to and including the entry with id 0.
                        Share.battle_zone_reload = true;
                        Intent intent = new Intent(getActivity(), BattleZoneActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        getFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                });
            }

            @Override
            public void onFinish() {
                super.onFinish();
                pd.dismiss();
            }
        };
        // Comment battles carry everything in the query string, so a plain request without files
        // is enough.
        if (currentType == SaveBattleAcceptedFragment.Type.Comment) {
            Utility.asyncGetData(url, jsonHttpResponseHandler);
        } else {
            if (currentType == SaveBattleAcceptedFragment.Type.Photo) {
                try {
                    // For photos the tag is the cropped File, and toString yields its path for the
                    // image2 part.
                    Utility.uploadFiles(url, new String[]{"image2"}, new String[]{ivRightPhoto.getTag().toString()}, jsonHttpResponseHandler);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else if (currentType == SaveBattleAcceptedFragment.Type.Video) {
                // For videos the tag is a two-element array set in onActivityResult, thumbnail
                // path first and video path second, uploaded as thumb2 and video2.
                String path[] = (String[]) ivRightPhoto.getTag();
                try {
                    Utility.uploadFiles(url, new String[]{"thumb2", "video2"}, new String[]{path[0], path[1]}, jsonHttpResponseHandler);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads whichever right caption matches currentType, collects Share.patternHash matches
     * through getPatternedText and drops the trailing comma, so "a,b," becomes "a,b"; no matches
     * give an empty string.
     */
    private String getHashTags() {
        String patterned="";
        if (currentType == SaveBattleAcceptedFragment.Type.Comment)
            patterned += getPatternedText(etChatRightCaption.getText().toString(), Share.patternHash);
        else
            patterned += getPatternedText(etRightCaption.getText().toString(), Share.patternHash);

        if(patterned.length()>0)
            return patterned.substring(0, patterned.length()-1);
        else
            return "";
    }
    /**
     * Works like getHashTags but matches Share.patternUser, producing the usernames parameter.
     */
    private String getUsernames() {
        String patterned="";
        if (currentType == SaveBattleAcceptedFragment.Type.Comment)
            patterned += getPatternedText(etChatRightCaption.getText().toString(), Share.patternUser);
        else
            patterned += getPatternedText(etRightCaption.getText().toString(), Share.patternUser);

        if(patterned.length()>0)
            return patterned.substring(0, patterned.length()-1);
        else
            return "";
    }
    /**
     * Appends each match of pattern without its first character, followed by a comma; a match
     * spanning "#win" adds "win,". Every entry, including the last, ends in a comma, which the
     * callers trim.
     */
    String getPatternedText(String text, Pattern pattern)
    {
        String patterned = "";
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            patterned += text.subSequence(matcher.start() + 1, matcher.end()).toString() + ",";
        }
        return patterned;
    }
    /**
     * Wires the right photo to the chooser and gives each right caption a watcher that counts down
     * remaining characters and drives the mention suggestions.
     */
    private void setActionListener() {
        ivRightPhoto.setOnClickListener(this);
        etRightCaption.addTextChangedListener(new TextWatcher() {
            // The counter is taken to be child 1 of the caption's parent. Its initial text must be
            // a whole number, used as the character limit; otherwise parseInt throws when the
            // watcher is created.
            TextView tvCounter = (TextView) ((ViewGroup) etRightCaption.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down only while the text is within the limit: with limit 1500 and 20
                // characters it shows 1480. Past the limit the counter keeps its last value.
                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf(limit - s.length()));
                }
                // Typing that ends in anything but a space filters the suggestions with the whole
                // caption, while deletions (count 0) or a trailing space hide the list. count
                // greater than 0 also guarantees s is non-empty for charAt.
                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1)))
                    autoCompleteAdapter.getFilter().filter(s);
                else
                    HideList();

                // Recorded on every change so the suggestion click handler edits this field.
                edt_temp = etRightCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the cursor at the end after each change, including the rewrite done when a
                // suggestion is picked.
                etRightCaption.setSelection(etRightCaption.getText().length());
            }
        });
        // Same behaviour for the Comment battle's caption, with its own counter and limit.
        etChatRightCaption.addTextChangedListener(new TextWatcher() {
            TextView tvCounter = (TextView) ((ViewGroup) etChatRightCaption.getParent()).getChildAt(1);
            int limit = Integer.parseInt(tvCounter.getText().toString());

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (limit >= s.length()) {
                    tvCounter.setText(String.valueOf(limit - s.length()));
                }

                if (count > 0 && !W_S.equals(s.charAt(s.length() - 1)))
                    autoCompleteAdapter.getFilter().filter(s);
                else
                    HideList();

                edt_temp = etChatRightCaption;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                etChatRightCaption.setSelection(etChatRightCaption.getText().length());
            }
        });
    }

    private void setViewState() {
        // Sets up the type-specific layout, both avatars and usernames, and the mention list
        // adapter. Each avatar uses getProfilePic if non-empty, else getFbProfilePic, else the
        // no_avatar drawable.
        setUi(Integer.parseInt(battleZone.getBattleType()));
        if (!battleZone.getUser1().getProfilePic().equals(""))
            TordenorApp.imageLoader.displayImage(battleZone.getUser1().getProfilePic(), ivUser1);
        else if (!battleZone.getUser1().getFbProfilePic().equals(""))
            TordenorApp.imageLoader.displayImage(battleZone.getUser1().getFbProfilePic(), ivUser1);
        else
            ivUser1.setImageResource(R.drawable.no_avatar);
        // user 2 image
        if (!battleZone.getUser2().getProfilePic().equals(""))
            TordenorApp.imageLoader.displayImage(battleZone.getUser2().getProfilePic(), ivUser2);
        else if (!battleZone.getUser2().getFbProfilePic().equals(""))
            TordenorApp.imageLoader.displayImage(battleZone.getUser2().getFbProfilePic(), ivUser2);
        else
            ivUser2.setImageResource(R.drawable.no_avatar);
        tvUser1.setText(battleZone.getUser1().getUsername());
        tvUser2.setText(battleZone.getUser2().getUsername());
        // Created here, before setActionListener runs, because the caption watchers call this
        // adapter's filter.
        autoCompleteAdapter = new AutoCompleteAdapter(getActivity(), R.layout.autocomplete_view, lnr_content_view, lv_mention_list);
        lv_mention_list.setAdapter(autoCompleteAdapter);
        lv_mention_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SaveBattleAcceptedFragment.HideList();
                // Replaces everything after the last "@" with the picked name and a space, so "hi
                // @jo" becomes "hi @" plus the name. With no "@", index is -1 and the whole text
                // is replaced by the name.
                int index = edt_temp.getText().toString().lastIndexOf("@");
                String temp = edt_temp.getText().toString().substring(0, index + 1);
                edt_temp.setText(temp + ((TextView) view.findViewById(R.id.tvName)).getText() + " ");
                edt_temp.setSelection(edt_temp.getText().length());
                edt_temp.requestFocus();
            }
        });
    }

    private void setUi(int battleType) {
        // Battle types are 1-based: "1" maps to Photo, "2" to Comment and "3" to Video. Any other
        // number throws ArrayIndexOutOfBoundsException, and a non-numeric one throws
        // NumberFormatException in setViewState.
        currentType = SaveBattleAcceptedFragment.Type.values()[battleType - 1];
        switch (currentType) {
            case Photo:
                lnrPostPhotoVideo.setVisibility(View.VISIBLE);
                lnrComment.setVisibility(View.GONE);

                etLeftCaption.setText(battleZone.getImage1Title());
                // hints1 shows 1500 minus the first caption's length and hints shows 700 minus the
                // question's length; an existing 20-character caption shows 1480.
                int availableLength = 1500 - etLeftCaption.getText().toString().length();
                try {
                    hints1.setText("" + availableLength);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                etPostQuestion.setText(battleZone.getBattleTitle());
                int availableLength1 = 700 - etPostQuestion.getText().toString().length();
                try {
                    hints.setText("" + availableLength1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                tvRightPhoto.setText("Tap to capture image2");
                // The left photo already exists in Photo and Video battles, so its prompt is
                // hidden and only the right prompt asks for input.
                tvLeftPhoto.setVisibility(View.INVISIBLE);

                etPostQuestion.setEnabled(false);
                etLeftCaption.setEnabled(false);
                ivLeftPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivRightPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                TordenorApp.imageLoader.displayImage(battleZone.getImage1Url(), ivLeftPhoto);
                break;

            case Comment:
                // Only the chat layout is shown, and its question and left caption are read-only
                // copies of the battle.
                lnrPostPhotoVideo.setVisibility(View.GONE);
                lnrComment.setVisibility(View.VISIBLE);

                etChatLeftCaption.setText(battleZone.getImage1Title());
                etChatQuestion.setText(battleZone.getBattleTitle());

                etChatQuestion.setEnabled(false);
                etChatLeftCaption.setEnabled(false);
                break;

            case Video:

                // Video battles show the first user's thumbnail on the left, and no character
                // counters are set here.
                lnrPostPhotoVideo.setVisibility(View.VISIBLE);
                lnrComment.setVisibility(View.GONE);
                tvLeftPhoto.setVisibility(View.INVISIBLE);
                TordenorApp.imageLoader.displayImage(battleZone.getThumb1(), ivLeftPhoto);
                tvRightPhoto.setText("Tap to take video2");
                ivLeftPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivRightPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                etLeftCaption.setText(battleZone.getImage1Title());
                etPostQuestion.setText(battleZone.getBattleTitle());

                etPostQuestion.setEnabled(false);
                etLeftCaption.setEnabled(false);
                break;
        }

    }

    private void findViewById() {
        // Must run before setViewState and setActionListener, which use these views; it also
        // assigns the static mention fields used by ShowList and HideList.
        lnrPostPhotoVideo = rootView.findViewById(R.id.lnrPostPhotoVideo);
        lnrComment = rootView.findViewById(R.id.lnrComment);

        etPostQuestion = rootView.findViewById(R.id.etPostQuestion);
        etChatQuestion = rootView.findViewById(R.id.etChatQuestion);

        rlvLeft = rootView.findViewById(R.id.rlvLeft);
        tvLeftPhoto = rootView.findViewById(R.id.tvLeftPhoto);
        ivLeftPhoto = rootView.findViewById(R.id.ivLeftPhoto);

        rlvRight = rootView.findViewById(R.id.rlvRight);
        tvRightPhoto = rootView.findViewById(R.id.tvRightPhoto);
        ivRightPhoto = rootView.findViewById(R.id.ivRightPhoto);

        etLeftCaption = rootView.findViewById(R.id.etLeftCaption);
        etChatLeftCaption = rootView.findViewById(R.id.etChatLeftCaption);
        etRightCaption = rootView.findViewById(R.id.etRightCaption);
        etChatRightCaption = rootView.findViewById(R.id.etChatRightCaption);

        tvUser1 = rootView.findViewById(R.id.tvUser1);
        tvUser2 = rootView.findViewById(R.id.tvUser2);
        ivUser1 = rootView.findViewById(R.id.ivUser1);
        ivUser2 = rootView.findViewById(R.id.ivUser2);

        hints = rootView.findViewById(R.id.hints);
        hints1 = rootView.findViewById(R.id.hints1);

        lnr_content_view = rootView.findViewById(R.id.lnr_content_view);
        lv_mention_list = rootView.findViewById(R.id.lv_mention_list);

        // Waits for the first layout pass so the left photo's measured size can be read.
        ivLeftPhoto.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once, so the resizing below happens only on the first draw.
                ivLeftPhoto.getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight = ivLeftPhoto.getMeasuredHeight();
                finalWidth = ivLeftPhoto.getMeasuredWidth();
                Handler handler = new Handler();
                // Posted rather than applied inside onPreDraw, so the layout change runs after the
                // current draw pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // make both photos square, using the measured width as height
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivLeftPhoto.getLayoutParams();
                        params.height = finalWidth;
                        ivLeftPhoto.setLayoutParams(params);
                        // Both photos receive the same params object, so they share one square
                        // size.
                        ivRightPhoto.setLayoutParams(params);
                    }
                });
                return true;
            }
        });
    }

    /**
     * Builds a bottom-sheet-style dialog whose buttons depend on currentType: a title plus Camera
     * and Gallery for Photo, or a title plus Capture for Video. inflate with ll as root attaches
     * each more_button layout to ll and returns ll itself. As a result l2, l3 and l4 are all ll,
     * and getChildAt indexes the children gathered across inflations.
     */
    private void showChooserDialog() {
        final Dialog bottomSheetDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        bottomSheetDialog.getWindow().getAttributes().windowAnimations = R.style.slideToTopDialogAnimation;
        WindowManager.LayoutParams wlmp = bottomSheetDialog.getWindow().getAttributes();
        // A dim amount of 0.2 darkens the screen behind lightly; the FLAG_DIM_BEHIND added below
        // makes the dimming take effect.
        wlmp.dimAmount = 0.200f;
        bottomSheetDialog.getWindow().setAttributes(wlmp);
        bottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        bottomSheetDialog.setContentView(R.layout.dialog_more);

        LinearLayout ll = bottomSheetDialog.findViewById(R.id.linearLayout);
        // Starts from an empty container so the indexes used below count only the buttons inflated
        // here.
        ll.removeAllViews();


        LinearLayout l2 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.more_button, ll);
        Button btn = (Button) l2.getChildAt(0);
        btn.setTextColor(Color.parseColor("#A7A7A7"));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_common_small_xx));

        LinearLayout l3 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.more_button, ll);
        Button btn3 = (Button) l3.getChildAt(2);

        if (currentType == SaveBattleAcceptedFragment.Type.Photo) {
            btn.setText("Add Photo From");
            btn3.setText("Camera");
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to test.jpg in the external storage root through a
                    // FileProvider URI whose authority is the package name; onActivityResult later
                    // looks for that same name.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(),
                            new File(Environment.getExternalStorageDirectory(), "test.jpg")));
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
                }
            });
            // Button 3
            LinearLayout l4 = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.more_button, ll);
            Button btn4 = (Button) l4.getChildAt(4);
            btn4.setText("Gallery");
            btn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    // Gallery picks are answered with ACTION_REQUEST_GALLERY and continue through
                    // loadAsync.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, ACTION_REQUEST_GALLERY);
                }
            });
        } else {
            btn.setText("Select a Video");
            btn3.setText("Capture");
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    dispatchTakeVideoIntent();
                }
            });
        }
        // Drops the last child, whichever view the branch above inflated last.
        ll.removeViewAt(ll.getChildCount() - 1);

        Button btnCancel = bottomSheetDialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();

            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Reads the EXIF orientation of the file at path and rotates the bitmap by 90, 180 or 270
     * degrees to match. Mirrored orientations and other values, as well as unreadable EXIF, leave
     * the rotation at 0 and return b unchanged.
     */
    public static Bitmap resetBitmapOrientation(String path, Bitmap b) {
// First, get ExifInterface instance from the image
        int rotationTobeSet = 0;
        try {
            ExifInterface exif = new ExifInterface(path);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    rotationTobeSet = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    rotationTobeSet = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    rotationTobeSet = 270;
                    break;
                }
                default: {
                    rotationTobeSet = 0;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Rotate the bitmap
        Bitmap resultBitmap = b;
        if (rotationTobeSet != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationTobeSet);
            // createBitmap with the rotation matrix returns a new bitmap. For 90 or 270 degrees,
            // width and height swap, so 4000x3000 becomes 3000x4000; filter true smooths the
            // resampling.
            resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
        }

        return resultBitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are handled, and each OK branch is keyed on the
        // request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_REQUEST) // from Camera
            {
                Bitmap bmp = null;
                // Searches the external storage root for test.jpg, the name the camera button
                // wrote to. If it is not listed, tempFile1 stays the directory, decoding gives
                // null, and the exception at getWidth is caught by the outer catch, so no crop
                // starts.
                File tempFile1 = new File(android.os.Environment.getExternalStorageDirectory().toString());
                for (File file : tempFile1.listFiles()) {
                    if (file.getName().equals("test.jpg"))
                        tempFile1 = file;
                }
                try {
                    bmp = BitmapFactory.decodeFile(tempFile1.getAbsolutePath());

                    int width = bmp.getWidth();
                    int height = bmp.getHeight();


                    try {
                        // The bitmap is straightened from its EXIF orientation before it is saved
                        // and cropped; a failure here keeps the unrotated bitmap.
                        bmp = resetBitmapOrientation(tempFile1.getAbsolutePath(), bmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The image is saved again as temp.png, which becomes both the crop input and
                    // Constantdata.imagefile.
                    File myFilesDir = savebitmap(bmp);

                    Uri uri = Uri.fromFile(myFilesDir);
                    try {
                        Constantdata.bitmapFile = bmp;
                        Constantdata.imagefile = myFilesDir;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    startCrop(uri);
                } catch (Exception e) {
                    e.printStackTrace();

                }

            } else if (requestCode == CROP_IMAGE_REQUEST) {

                try {
                    // The crop result is read from Constantdata.imagefile, not from data. The File
                    // itself becomes the tag that validateAcceptOp checks and
                    // asyncAcceptBattlezone uploads.
                    TordenorApp.imageLoader.displayImage("file:///" + Constantdata.imagefile.getAbsoluteFile().toString(), ivRightPhoto);
                    ivRightPhoto.setTag(Constantdata.imagefile.getAbsoluteFile());
                    tvRightPhoto.setText("");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == ACTION_REQUEST_GALLERY) {
                // The picked content URI is turned into a path and parsed back into a URI.
                // DownloadAsync then decodes it, and its result starts the crop.
                Uri mImageCaptureUri = data.getData();
                try {
                    loadAsync(Uri.parse(BitmapLoadUtils.getPathFromUri(getActivity(), mImageCaptureUri)));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == CAPTURE_VIDEO_REQUEST) {//----from Camera video
                    // The thumbnail comes from the video path that createVideoFile set before
                    // recording.
                    Bitmap bitmap2 = ThumbnailUtils.createVideoThumbnail(
                            getCaptureVideoPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    File photoFile = null;
                    try {
                        // createImageFile replaces capturePhotoPath, so the tag's first entry
                        // becomes the new thumbnail file rather than the video path.
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Toast.makeText(getActivity(), "There was a problem saving the photo...", Toast.LENGTH_SHORT).show();
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        Uri fileUri = Uri.fromFile(photoFile);
                        setCapturedPhotoUri(fileUri);
                        setCapturedPhotoPath(fileUri.getPath());
                        // The thumbnail is written to disk only when its file was created.
                        BitmapUtils.savebitmap(bitmap2, fileUri.getPath());
                    }
                    ivRightPhoto.setImageBitmap(bitmap2);
                    // The tag holds the thumbnail path first and the video path second, the order
                    // asyncAcceptBattlezone reads them in.
                    ivRightPhoto.setTag(new String[]{getCapturedPhotoPath(), getCaptureVideoPath()});//----video
                    tvRightPhoto.setText("");
            }

        } else if (resultCode == Activity.RESULT_CANCELED) {
            // On cancel, the file at capturePhotoPath is deleted; after an abandoned video
            // recording this is the video temp file, since createVideoFile also writes that path.
            try {
                File file = new File(getCapturedPhotoPath());
                if (file.exists())
                    file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes bmp as PNG to a fixed temp.png in external storage, replacing any previous one, so
     * each call overwrites the last; it returns null if writing fails. The quality value 100 is
     * ignored for PNG, which is lossless.
     */
    public File savebitmap(Bitmap bmp) {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        OutputStream outStream = null;

        File file = new File(extStorageDirectory, "temp.png");
        if (file.exists()) {
            file.delete();
            file = new File(extStorageDirectory, "temp.png");

        }

        try {
            outStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Start the camera by dispatching a camera intent.
     */
    protected void dispatchTakePictureIntent() {
        // Checks for a camera and for a handler of ACTION_IMAGE_CAPTURE, then asks the camera to
        // write into a new file from createImageFile; if the file cannot be created, only a toast
        // is shown.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Device has no camera available
            Toast.makeText(getActivity(), "This device does not have a camera.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Verify that the intent will resolve to an activity
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go

            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getActivity(), "There was a problem saving the photo...", Toast.LENGTH_SHORT).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri fileUri = Uri.fromFile(photoFile);
                setCapturedPhotoUri(fileUri);
                setCapturedPhotoPath(fileUri.getPath());
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCapturedPhotoUri());
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_REQUEST);
            }
        }
    }

    /**
     * Start the video camera by dispatching a video intent.
     */
    protected void dispatchTakeVideoIntent() {
        // After the same camera checks, createVideoFile prepares a file, and its path is passed as
        // the "output" extra to VideoRecorder, answered as CAPTURE_VIDEO_REQUEST.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Device has no camera available
            Toast.makeText(getActivity(), "This device does not have a camera.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Verify that the intent will resolve to an activity
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the video should go
            File videoFile = null;
            try {
                videoFile = createVideoFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getActivity(), "There was a problem saving the photo...", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (videoFile != null) {
                Intent intent=new Intent(getActivity(), VideoRecorder.class);
                intent.putExtra("output",getCaptureVideoPath());
                startActivityForResult(intent, CAPTURE_VIDEO_REQUEST);
            }
        }
    }

    /**
     * Create a image File name and save path.
     *
     * @return File
     * @throws IOException
     */
    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // File.createTempFile inserts random characters between prefix and suffix, so names look
        // like JPEG_<yyyyMMdd_HHmmss>_<random>.jpg and do not collide with an existing file.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Save a file: path for use with ACTION_VIEW intents
        setCapturedPhotoPath(imageFile.getAbsolutePath());
        setCapturedPhotoUri(Uri.fromFile(imageFile));

        return imageFile;
    }

    protected File createVideoFile() throws IOException {
        // Create a video file name
        String videoStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Stored in the Pictures directory like images, with a VID_ prefix and an .mp4 suffix.
        String videoFileName = "VID_" + videoStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File videoFile = File.createTempFile(videoFileName, ".mp4", storageDir);

        // Save a file: path for use with ACTION_VIEW intents
        setCapturedPhotoPath(videoFile.getAbsolutePath());
        setCapturedVideoUri(Uri.fromFile(videoFile));
        setCapturedVideoPath(videoFile.getAbsolutePath());

        return videoFile;
    }

    /**
     * Add media files to gallery by scanning the gallery for media files.
     */
    protected void scanGallery() {
        // Asks the media scanner to index the file at capturePhotoPath so it appears in gallery
        // apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(getCapturedPhotoPath());
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    public String getCapturedPhotoPath() {
        return capturePhotoPath;
    }

    public void setCapturedPhotoPath(String capturePhotoPath) {
        this.capturePhotoPath = capturePhotoPath;
    }

    public Uri getCapturedPhotoUri() {
        return capturePhotoUri;
    }

    /**
     * Returns the same field as getCapturedPhotoUri.
     */
    public Uri getCapturedUri() {
        return capturePhotoUri;
    }

    public void setCapturedPhotoUri(Uri capturePhotoUri) {
        this.capturePhotoUri = capturePhotoUri;
    }

    public String getCaptureVideoPath() {
        return capturedVideoPath;
    }

    public void setCapturedVideoPath(String videoPath) {
        this.capturedVideoPath = videoPath;
    }

    public Uri getCapturedVideoUri() {
        return capturedVideoUri;
    }

    public void setCapturedVideoUri(Uri videoUri) {
        this.capturedVideoUri = videoUri;
    }

    @Override
    public void onClick(View view) {
        // Only ivRightPhoto is registered with this listener, in setActionListener.
        if (view == ivRightPhoto) {
            showChooserDialog();
        }
    }

    /**
     * Static, so it acts on the list stored by the most recently created view of this fragment.
     */
    public static void ShowList() {
        lv_mention_list.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the back handler, the caption watchers and the suggestion click; it needs
     * lv_mention_list to be assigned already.
     */
    public static void HideList() {
        lv_mention_list.setVisibility(View.GONE);
    }

    /**
     * Gives the same remaining-character countdown as the caption watchers, without mention
     * handling. The counter is child 1 of the field's parent, and its starting text is the limit.
     */
    private class CounterTextWatcher implements TextWatcher {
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
                tvCounter.setText(String.valueOf(limit - s.length()));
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
     * The order is part of the protocol: ordinal plus one is the battle_type sent to the server,
     * and setUi indexes values() with the battle type minus one, so reordering changes both.
     */
    private enum Type {
        Photo, Comment, Video
    }

    /**
     * Starts the bundled simple crop screen with the file path from getRealPathFromURI, a 1:1
     * aspect and a 300x300 output, asking for the data to be returned.
     */
    private void CropImage(Uri photoUri) {
        Intent intent = new Intent(getActivity(), CropImage.class);
        intent.putExtra("image-path", getRealPathFromURI(getActivity(), photoUri));
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 44444);
    }

    /**
     * Targets the system crop action, limited to the first handler whose package name contains
     * "gallery" if there is one. With no handler at all, startActivityForResult throws
     * ActivityNotFoundException and the bundled CropImage screen is used instead.
     */
    private void performCrop(Uri photoUri) {
        try {
            // call the standard crop action intent (the user device may not
            // support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // indicate image type and Uri
            cropIntent.setDataAndType(photoUri, "image/*");
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(cropIntent, 0);
            int size = list.size();
            //only use the gallery app for picking the image
            for (int i = 0; i < size; i++) {
                ResolveInfo res = list.get(i);
                String packageName = res.activityInfo.packageName;
                if (packageName.toLowerCase().contains("gallery")) {
                    cropIntent.setPackage(packageName);
                    break;
                }
            }
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 300);
            cropIntent.putExtra("outputY", 300);
            // retrieve data on return
            cropIntent.putExtra("return-data", true);
            // start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, 44444);
        }
        // respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            CropImage(photoUri);
        }

    }

    /**
     * Chooses a crop handler by count. With none it falls back to CropImage, exactly one is
     * started directly, and with several the first one whose package contains "gallery" is
     * started; if none matches, a dialog lists them all.
     */
    public void doCrop(final Uri photoUri) {
        final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        PackageManager packageManager = getActivity().getPackageManager();
        java.util.List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        int size = list.size();
        if (size == 0) {
            CropImage(photoUri);
            return;
        } else {
            intent.setData(photoUri);

            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);

            if (size == 1) {
                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);

                i.setComponent(new ComponentName(
                        res.activityInfo.packageName,
                        res.activityInfo.name));

                startActivityForResult(i, 44444);
            } else {
                boolean isGalleryPicked = false;
                for (ResolveInfo res : list) {
                    if (res.activityInfo.packageName.toLowerCase().contains("gallery")) {
                        Intent i = new Intent(intent);
                        i.setComponent(new ComponentName(
                                res.activityInfo.packageName,
                                res.activityInfo.name));
                        startActivityForResult(i, 44444);
                        isGalleryPicked = true;
                        break;
                    } else {
                        // Handlers seen before a gallery match are collected here. The list is
                        // only shown when no gallery handler turns up, so in that case it holds
                        // every handler.
                        final CropOption co = new CropOption();

                        co.title = getActivity().getPackageManager().getApplicationLabel(
                                res.activityInfo.applicationInfo);
                        co.icon = getActivity().getPackageManager().getApplicationIcon(
                                res.activityInfo.applicationInfo);
                        co.appIntent = new Intent(intent);

                        co.appIntent.setComponent(new ComponentName(
                                res.activityInfo.packageName,
                                res.activityInfo.name));

                        cropOptions.add(co);
                    }
                }
                if (!isGalleryPicked) {
                    CropOptionAdapter adapter = new CropOptionAdapter(getActivity()
                            .getApplicationContext(), cropOptions);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Choose Crop App");
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            startActivityForResult(
                                    cropOptions.get(item).appIntent,
                                    44444);
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the chooser deletes the image behind photoUri through the
                            // content resolver.
                            if (photoUri != null) {
                                getActivity().getContentResolver().delete(photoUri, null, null);
                            }
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
