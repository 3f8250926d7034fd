/*
 * Keeps the battle type and the chosen media paths as fragment state. setType resets both, onClick
 * starts the camera, gallery or video recorder, and onActivityResult passes captures and gallery
 * picks through a crop before filling mediaPaths. The header's right button validates the form,
 * then posts it. saveBattlezone builds the URL with the title, the caption and the mentions and
 * hashtags taken from them; comment battles are sent without files, while photo and video battles
 * upload mediaPaths under part names that match their order. The fragment replaces the action
 * bar's custom view and restores the previous one in onDestroy.
 */
package com.tordenor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;
import com.tordenor.app.Share;
import com.tordenor.app.TordenorApp;
import com.tordenor.jsonparser.LoginJsonParser;
import com.tordenor.pojo.User;
import com.tordenor.utility.AlertUtil;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.CropActivity_new;
import com.tordenor.utility.UiUtils;
import com.tordenor.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Starts a battle against one user: a title, the type (photo, comment or video) and the
 * challenger's side, posted with save_battlezone. On success it sets Share.isBattleInvitationSent,
 * goes back and brings ProfileActivity to the front, which shows the message.
 */
public class BattlePostFragment extends Fragment implements View.OnClickListener {

    /**
     * Used both as the selected mode and as the battle_type value that saveBattlezone puts in the
     * URL.
     */
    private static final int TYPE_PHOTO = 1, TYPE_COMMENT = 2, TYPE_VIDEO = 3;
    /**
     * Request codes that tell results apart in onActivityResult; each differs from the others.
     */
    private static final int ACTION_REQUEST_GALLERY = 99;
    private static final int CAPTURE_IMAGE_REQUEST = 11111;
    private static final int CAPTURE_VIDEO_REQUEST = 22222;
    private static final int CROP_IMAGE_REQUEST = 33333;

    /**
     * The opponent, set only by getInstance; setViewState and saveBattlezone read it.
     */
    private User user;
    private int battleType = TYPE_PHOTO;
    // photo: {image}; video: {thumbnail, video}; null while nothing is chosen
    private String[] mediaPaths;
    /**
     * Files the camera and the recorder write to; onActivityResult reads them back after the
     * started activity returns.
     */
    private File captureFile, videoFile;

    /**
     * The custom view that was in the action bar before this fragment replaced it; onDestroy puts
     * it back.
     */
    View rootView, originalActionBar;
    private EditText etBattleTitle, etCaption, etComment;
    private View lnrPhotoVideo;
    private ImageView ivPhoto;
    private TextView tvPhoto;

    public static Fragment getInstance(User user) {
        BattlePostFragment f = new BattlePostFragment();
        f.user = user;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_battle_post, container, false);
        setHeaderbar();
        // Views must be looked up before setViewState, which wires listeners on them and calls
        // setType.
        findViewById();
        setViewState();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UiUtils.setFragmentDefaultBackground(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(originalActionBar);
    }

    private void setHeaderbar() {
        originalActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView();
        // Inflated with no parent because setCustomView attaches it to the action bar.
        View view = getActivity().getLayoutInflater().inflate(R.layout.headerbar, null);
        ((TextView) view.findViewById(R.id.tvTitle)).setText("New Battle");

        view.findViewById(R.id.lnrBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyBoard(v, getActivity());
                // Going back removes this form; onDestroy then restores the previous header.
                getFragmentManager().popBackStack();
            }
        });

        TextView tvRight = view.findViewById(R.id.tvRight);
        tvRight.setText("Battle");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.hideKeyBoard(v, getActivity());
                // Posts only when validate passes and a connection exists; validate shows its own
                // alert when it fails.
                if (validate() && Utility.isConnected(getActivity()))
                    saveBattlezone();
            }
        });
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(view);
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
    }

    private void findViewById() {
        etBattleTitle = rootView.findViewById(R.id.etBattleTitle);
        etCaption = rootView.findViewById(R.id.etCaption);
        etComment = rootView.findViewById(R.id.etComment);
        lnrPhotoVideo = rootView.findViewById(R.id.lnrPhotoVideo);
        ivPhoto = rootView.findViewById(R.id.ivPhoto);
        tvPhoto = rootView.findViewById(R.id.tvPhoto);
    }

    private void setViewState() {
        CircleImageView ivUser = rootView.findViewById(R.id.ivUser);
        // Prefers the app profile picture and falls back to getFbProfilePic; with neither, the
        // view keeps the image from its layout.
        if (!TextUtils.isEmpty(user.getProfilePic()))
            TordenorApp.imageLoader.displayImage(user.getProfilePic(), ivUser);
        else if (!TextUtils.isEmpty(user.getFbProfilePic()))
            TordenorApp.imageLoader.displayImage(user.getFbProfilePic(), ivUser);
        ((TextView) rootView.findViewById(R.id.tvUser)).setText("Battle against " + user.getUsername());

        ivPhoto.setOnClickListener(this);
        ((RadioGroup) rootView.findViewById(R.id.rgType)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the comment or video button counts as photo.
                setType(checkedId == R.id.rbComment ? TYPE_COMMENT : checkedId == R.id.rbVideo ? TYPE_VIDEO : TYPE_PHOTO);
            }
        });
        // Applies photo mode directly because the radio listener fires only when the checked
        // button changes.
        setType(TYPE_PHOTO);
    }

    private void setType(int type) {
        battleType = type;
        // Switching type drops any chosen media, so a photo path is never posted as a video battle
        // or the other way round.
        mediaPaths = null;
        ivPhoto.setImageDrawable(null);
        tvPhoto.setText(type == TYPE_VIDEO ? "Tap to take video1" : "Tap to capture image1");
        // Comment battles show the text field in place of the media picker.
        lnrPhotoVideo.setVisibility(type == TYPE_COMMENT ? View.GONE : View.VISIBLE);
        etComment.setVisibility(type == TYPE_COMMENT ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == ivPhoto) {
            if (battleType == TYPE_VIDEO) {
                // Fixed file name, so each recording overwrites the previous one.
                videoFile = new File(Environment.getExternalStorageDirectory(), "battle_video.mp4");
                Intent intent = new Intent(getActivity(), VideoRecorder.class);
                // VideoRecorder gets the path as a plain string extra, unlike the camera intent
                // below, which gets a content Uri.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, videoFile.getAbsolutePath());
                startActivityForResult(intent, CAPTURE_VIDEO_REQUEST);
            } else {
                AlertUtil.showConfirmDialog(getActivity(), "Add Photo From", "Take a photo or pick one from the gallery.",
                        "Camera", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                captureFile = new File(Environment.getExternalStorageDirectory(), "battle_photo.jpg");
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera app writes through a FileProvider content Uri whose
                                // authority is the package name; the write grant on the intent
                                // lets it do so.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
                                        getActivity().getPackageName(), captureFile));
                                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
                            }
                        }, "Gallery", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivityForResult(new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ACTION_REQUEST_GALLERY);
                            }
                        });
            }
        }
    }

    private void startCrop(Uri imageUri) {
        // CropActivity_new publishes the cropped file in Constantdata.imagefile
        Constantdata.imagefile = null;
        Intent intent = new Intent(getActivity(), CropActivity_new.class);
        intent.setData(imageUri);
        startActivityForResult(intent, CROP_IMAGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the form unchanged.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == CAPTURE_IMAGE_REQUEST) {
            // The camera output is in captureFile, not in data; it goes through the same crop step
            // as gallery picks.
            startCrop(Uri.fromFile(captureFile));
        } else if (requestCode == ACTION_REQUEST_GALLERY) {
            // Resolves the picked content Uri to a file path; a null path means the image cannot
            // be loaded as a file.
            String path = BitmapLoadUtils.getPathFromUri(getActivity(), data.getData());
            if (path != null)
                startCrop(Uri.fromFile(new File(path)));
            else
                Toast.makeText(getActivity(), "Failed to load image", Toast.LENGTH_SHORT).show();
        } else if (requestCode == CROP_IMAGE_REQUEST) {
            if (Constantdata.imagefile != null) {
                // A photo battle has one path, which matches the single part name image1 used in
                // saveBattlezone.
                mediaPaths = new String[]{Constantdata.imagefile.getAbsolutePath()};
                ivPhoto.setImageBitmap(Constantdata.bitmapFile);
                tvPhoto.setText("");
            }
        } else if (requestCode == CAPTURE_VIDEO_REQUEST) {
            // If no thumbnail can be made, the recording is treated as unreadable and mediaPaths
            // stays unset.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumb == null) {
                Toast.makeText(getActivity(), "There was a problem reading the video...", Toast.LENGTH_SHORT).show();
                return;
            }
            File thumbFile = new File(Environment.getExternalStorageDirectory(), "battle_thumb.jpg");
            Utility.saveCompressedBitmap(thumb, thumbFile.getAbsolutePath());
            // Order matters: the thumbnail comes first and the video second, matching the part
            // names thumb1 and video1.
            mediaPaths = new String[]{thumbFile.getAbsolutePath(), videoFile.getAbsolutePath()};
            ivPhoto.setImageBitmap(thumb);
            tvPhoto.setText("");
        }
    }

    /**
     * Checks the title, then either the comment text or that media was chosen; shows an alert for
     * the first failure and returns false.
     */
    boolean validate() {
        if (TextUtils.isEmpty(etBattleTitle.getText().toString().trim())) {
            AlertUtil.showInfoDialog(getActivity(), "Alert", "Please add a title to the Battle.");
            return false;
        }
        if (battleType == TYPE_COMMENT) {
            if (TextUtils.isEmpty(etComment.getText().toString().trim())) {
                AlertUtil.showInfoDialog(getActivity(), "Alert", "Please add a caption to the Battle.");
                return false;
            }
        } else if (mediaPaths == null) {
            AlertUtil.showInfoDialog(getActivity(), "Alert", "Please add a image to the battle");
            return false;
        }
        return true;
    }

    void saveBattlezone() {
        final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "please wait...");
        User me = LoginJsonParser.getUser();
        String title = etBattleTitle.getText().toString();
        // Comment battles send etComment's text as the caption; photo and video battles send
        // etCaption's.
        String caption = (battleType == TYPE_COMMENT ? etComment : etCaption).getText().toString();
        // Mentions and hashtags are gathered from the title and the caption together.
        String texts = title + " " + caption;
        String url = "https://www.photoapp.example/web_services1/service.php?op=save_battlezone"
                + "&user1_id=" + me.getUserId()
                + "&user2_id=" + user.getUserId()
                + "&battle_type=" + battleType
                + "&battle_title=" + Uri.encode(title)
                + "&image1_title=" + Uri.encode(caption)
                + "&username=" + me.getUsername()
                + "&curr_user_id=" + me.getUserId()
                + "&usernames=" + getPatternedText(texts, Share.patternUser)
                + "&hashtags=" + getPatternedText(texts, Share.patternHash);
        Log.e("", "save_battlezone : " + url);

        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The server reports success with success equal to 1; any other value shows the
                // server's message.
                if (response.optInt("success") == 1) {
                    Share.isBattleInvitationSent = true;
                    // Removes the form first, then raises ProfileActivity, reusing an existing
                    // instance in the task if there is one.
                    getFragmentManager().popBackStack();
                    // ProfileActivity.onResume shows the message for the flag
                    startActivity(new Intent(getActivity(), ProfileActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } else {
                    AlertUtil.showInfoDialog(getActivity(), "Alert", response.optString("message"));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the dialog is closed whatever
                // the request's outcome.
                pd.dismiss();
            }
        };
        if (battleType == TYPE_COMMENT) {
            Utility.asyncGetData(url, handler);
        } else {
            // Part names pair by index with mediaPaths: image1 with the image, or thumb1 with the
            // thumbnail and video1 with the video.
            String[] partNames = battleType == TYPE_PHOTO ? new String[]{"image1"} : new String[]{"thumb1", "video1"};
            try {
                Utility.uploadFiles(url, partNames, mediaPaths, handler);
            } catch (FileNotFoundException e) {
                Log.e("", "save_battlezone", e);
                // The dialog is closed here because the upload call failed with an exception.
                pd.dismiss();
                AlertUtil.showInfoDialog(getActivity(), "Alert", "Please add a image to the battle");
            }
        }
    }

    /** The distinct "@name" / "#tag" words of the text, without the first character, comma separated. */
    private String getPatternedText(String text, Pattern pattern) {
        // The LinkedHashSet drops repeats and keeps first-seen order: if the pattern matches
        // "@ann" and "@bob", the text "@ann @bob @ann" gives "ann,bob".
        Set<String> words = new LinkedHashSet<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            // substring(1) drops the leading marker character.
            words.add(matcher.group().substring(1));
        }
        // No matches give an empty string.
        return TextUtils.join(",", words);
    }
}
