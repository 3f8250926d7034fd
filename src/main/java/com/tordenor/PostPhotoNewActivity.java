/*
 * Runs a camera screen where the user collects a first and a second photo or video for a post, or
 * jumps straight to a text-only post. Photos come from the camera, the gallery or a web image
 * search, pass through CropActivity_new and return through onActivityResult. Videos are recorded
 * with MediaRecorder, up to ten seconds, or picked from the gallery if ten seconds or shorter.
 * Each result becomes a Bitmap_img appended to the static img_bitphoto list, and storeValue
 * ("images" or "video") then locks the mode so the second item matches the first. One shared
 * camera field is opened and released by the surface callbacks, flipCamera and the recording code,
 * while the Next button first prepares for the second item and then hands off to PostDescription.
 */
package com.tordenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import androidx.core.content.FileProvider;

import com.bugsense.trace.BugSenseHandler;
import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;
import com.tordenor.app.Share;
import com.tordenor.pojo.Bitmap_img;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.CropActivity_new;
import com.tordenor.utility.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import life.knowledge4.videotrimmer.utils.FileUtils;

public class PostPhotoNewActivity extends Activity implements View.OnClickListener {
    private static final int ACTION_REQUEST_GALLERY = 99;
    public static final String TAG = "Crop_mainActivity";
    /**
     * Remembers that the user asked for the torch, so flipCamera can turn it back on when it
     * returns to the back camera. isFlashOn tracks whether the current camera object actually has
     * the torch lit.
     */
    boolean flashCLick = false;
    /**
     * Mode switch: true while in photo mode, false once videoIcon selects video mode. The gallery
     * and capture buttons branch on it, and only cameraIcon and videoIcon change it.
     */
    boolean cameraVideo = true;
    /**
     * The one open Camera, or null after releaseCamera or shutdown. Several paths open it again,
     * so each must release the previous instance first or the device refuses a second open.
     */
    Camera camera = null;
    /**
     * Display size in pixels, read once in onCreate. The local height inside setActionListener
     * shadows this field.
     */
    int width = 0;
    int height = 0;
    TextView addPhoto;
    private SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;
    private ProgressDialog mProgressDialog;
    ImageView txtFlash;
    ImageView txtRotate, centerVideoIcon;
    RelativeLayout frontLayout;
    RelativeLayout nextLayout, topLayout;
    TextView txtNext;
    TextView txtTimer, tvTitle;
    /**
     * Empty until the first item is added, then "images" (crop results, setValue) or "video"
     * (recordings, gallery videos). cameraIcon, videoIcon and the gallery button compare it so
     * that, once a first item exists, the other mode cannot be chosen.
     */
    String storeValue = "";
    Bitmap thumbnail;

    ScrollView scrollView;
    RelativeLayout bottomLayout;
    Camera caVideo = null;
    AutoCompleteAdapter autoCompleteAdapter;
    TextView btnBack;
    File secondPath;
    String fileName;
    String cmd;
    /**
     * Preview sizes that the camera accepted during the probe in the video-mode surfaceCreated
     * callback. Entries are appended on every probe, and nothing in this class removes them.
     */
    List<Camera.Size> finalPreviewSizes = new ArrayList<Camera.Size>();

    List<Camera.Size> mSupportedPreviewSizes;
    Camera.Size previewSize;
    EditText txtPost;
    // MediaRecorder variable declare
    private MediaRecorder mMediaRecorder;
    private boolean hasFlash;
    private Camera.Parameters params;
    /**
     * Items of the post in the order they were added: index 0 is the first photo or video, index 1
     * the second. setActionListener replaces it with an empty list each time the activity is
     * created, because the field is static and would otherwise keep items from an earlier visit.
     */
    public static ArrayList<Bitmap_img> img_bitphoto = new ArrayList<>();
    ImageView webIcon, captureIcon, cameraIcon, postIcon, icn_close, txtBack;
    ImageView galleryIcon;
    private final String VIDEO_PATH_NAME = "/mnt/sdcard/VGA_30fps_512vbrate.mp4";
    private boolean mInitSuccesful;
    /**
     * Storage root path with no trailing separator; jpegCallback appends the seconds value and
     * ".jpg" directly to it.
     */
    String path = Environment.getExternalStorageDirectory().getPath();
    ImageView videoIcon;
    ImageView thumbnail_image;
    /**
     * Display orientation in degrees as computed by setUpCamera; it is recomputed on every camera
     * setup.
     */
    private int rotation;
    OrientationEventListener myOrientationEventListener;
    private int cameraId;
    private int cameraIdvideo;
    Uri mImageUri;
    private ListView lv_mention_list;
    /**
     * Static reference to the post text box, set on each text change; the mention list click edits
     * the text through it.
     */
    private static EditText edt_temp;
    boolean mPreviewRunning;
    Uri furi;
    Bitmap bitmap;
    public Compressor compressor;
    int maxZoom;
    /**
     * Last value from the orientation listener: 0 to 359 degrees, or -1 when the device is flat
     * and the angle is unknown. getFrontRotatedBitmap reads it at capture time.
     */
    int deviceOrientation;
    int imageWidth;
    int imageHeight;
    /**
     * Latest text from the watcher, read later by MyTimerTask on the UI thread.
     */
    CharSequence changedText;
    MyTimerTask myTimerTask;
    Timer timer;
    String SelectedType;
    int final_height;
    Character W_S = ' ';

    boolean isFlashOn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BugSenseHandler.initAndStartSession(this, Share.Bugsense_key);
        setContentView(R.layout.activity_post_photo_new);
        imageWidth = 1000;
        imageHeight = 1000;
        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();  // deprecated
        height = display.getHeight();
        storeValue = "";
        initUI();
    }

    /**
     * Order matters: views must be looked up before setActionListener attaches listeners to them.
     * The activity is also stored in Constantdata.POST_PHOTO_NEW_ACTIVITY, which the thumbnail
     * click uses to reach img_bitphoto.
     */
    private void initUI() {
        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        findViewById();
        setActionListener();
        Constantdata.POST_PHOTO_NEW_ACTIVITY = this;
    }

    /**
     * Request code 33333 marks a crop that began from the gallery or a web image. onActivityResult
     * restarts the camera preview only for this code. 55555, used by startCropCapture, marks a
     * crop of a photo just taken with the camera.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent(PostPhotoNewActivity.this, CropActivity_new.class);
        intent.setData(uri);
        startActivityForResult(intent, 33333);
    }

    private void startCropCapture(Uri uri) {
        Intent intent = new Intent(PostPhotoNewActivity.this, CropActivity_new.class);
        intent.setData(uri);
        startActivityForResult(intent, 55555);
    }

    /**
     * Worker that ticks the recording clock. It is started by the capture button in video mode and
     * interrupted by getVideoPath or by its own stop at the eleventh tick.
     */
    Thread timerThread = null;

    /**
     * Frees the recorder's resources by resetting and then releasing it. It leaves the
     * mMediaRecorder field as it was, unlike stopRecording and shutdown, which set it to null.
     */
    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
        }
    }

    /**
     * Works out the screen height left after the action bar and the status bar. For example, 1920
     * - 168 - 72 = 1680 px. It then wires every listener, the surface callbacks, the mention list
     * and the text watcher. It also resets img_bitphoto, so it must run once per activity creation
     * before any item is added.
     */
    private void setActionListener() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The status bar height is looked up by resource name; when the platform has no such
        // dimen, the id is 0 and no height is subtracted.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;

        if (resourceId > 0)
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);

        final int height = metrics.heightPixels - actionBarHeight - statusBarHeight;
        // Deferred by 500 ms because frontLayout reports a height of 0 until it has been laid out.
        // topLayout then gets the rest: with 1680 px usable and a 400 px frontLayout it becomes
        // 1280 px tall.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                final_height = height - frontLayout.getHeight();
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, final_height);
                topLayout.setLayoutParams(params);

            }
        }, 500);
        int normalHeight = height / 3;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Please wait...");
        img_bitphoto = new ArrayList<Bitmap_img>();
        surfaceHolder = surfaceView.getHolder();
        surfaceView.setVisibility(View.VISIBLE);
        // Opens the zoom screen on the last item: the index is passed as a string, so one item
        // gives "0" and two items give "1".
        thumbnail_image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostPhotoNewActivity.this,
                        ZoomImageActivity.class);
                intent.putExtra("zoom", "post");
                intent.putExtra(
                        "result",
                        "" + (Constantdata.POST_PHOTO_NEW_ACTIVITY.img_bitphoto
                                .size() - 1));
                startActivity(intent);
            }
        });
        // Tapping the preview asks for autofocus. When no camera is open, the call throws and the
        // exception is only logged, and the touch is still consumed.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    camera.autoFocus(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // surfaceCreated always reopens the back camera, whatever cameraId was before, so after
        // the surface comes back a front-camera session returns to the back camera. openCamera
        // reports failure through alertCameraDialog.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The screen is covered or left: other apps may take the camera; surfaceCreated
                // opens it again. While recording, shutdown() (video mode) lets go of the
                // recorder first and then of the camera.
                if (mMediaRecorder == null) {
                    releaseCamera();
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (!openCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                    alertCameraDialog();
                }

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                                       int width, int height) {

            }
        });
        // The adapter gets the scroll view and the list so it can show and position the
        // suggestions itself.
        autoCompleteAdapter = new AutoCompleteAdapter(PostPhotoNewActivity.this, R.layout.autocomplete_view, scrollView, lv_mention_list);
        lv_mention_list.setAdapter(autoCompleteAdapter);
        // Replaces everything after the last "@" with the chosen name plus a space. For example,
        // "hi @jo" becomes "hi @" + "John" + " ". With no "@", lastIndexOf gives -1, substring(0,
        // 0) is empty and the text becomes just the name. The trailing space makes the next
        // watcher pass hide the list.
        lv_mention_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HideList();
                int index = edt_temp.getText().toString().lastIndexOf("@");
                String expression = edt_temp.getText().toString().substring(0, index + 1);
                edt_temp.setText(expression + ((TextView) view.findViewById(R.id.tvName)).getText() + " ");
                edt_temp.setSelection(edt_temp.getText().length());
                edt_temp.requestFocus();
            }
        });
        icn_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();


            }
        });
        txtBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        galleryIcon.setOnClickListener(this);
        surfaceView.setKeepScreenOn(true);
        txtFlash.setOnClickListener(this);
        txtRotate.setOnClickListener(this);
        captureIcon.setOnClickListener(this);
        webIcon.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);
        postIcon.setOnClickListener(this);
        videoIcon.setOnClickListener(this);

        // Keeps deviceOrientation current for front-camera photos. The listener is enabled only if
        // the device has a sensor for it, and onDestroy disables it.
        myOrientationEventListener
                = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;

            }
        };
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        // Returning true consumes the touch, so the text box's own touch handling does not run.
        // The keyboard is shown by hand instead. The view is scrolled to the bottom at once, and
        // again by its bottom offset 200 ms later, after a further layout pass.
        txtPost.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Utility.showSoftKeyboard(txtPost);
                Handler handler = new Handler();
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(0, scrollView.getBottom());
                    }
                }, 200L);
                return true;
            }
        });
        // Same keyboard and scroll steps as the touch listener, for clicks that arrive without a
        // touch event.
        txtPost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utility.showSoftKeyboard(txtPost);
                Handler handler = new Handler();
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(0, scrollView.getBottom());
                    }
                }, 200L);
            }
        });
        txtNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getCurrentFocus can return null when no view has focus; the resulting exception
                // is caught so the Next logic still runs.
                try {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With one item, its description is stored and the screen resets for the second
                // capture: preview visible, thumbnail hidden, timer label back to "00:01", mention
                // state cleared. With two, the second description is stored and PostDescription
                // opens with SelectedType before this activity finishes. Any other count does
                // nothing.
                if (img_bitphoto.size() == 1) {
                    nextLayout.setVisibility(View.GONE);
                    frontLayout.setVisibility(View.VISIBLE);
                    centerVideoIcon.setVisibility(View.GONE);
                    surfaceView.setVisibility(View.VISIBLE);
                    thumbnail_image.setVisibility(View.GONE);
                    W_S = ' ';
                    changedText = "";
                    img_bitphoto.get(0).setPostDes(txtPost.getText().toString().trim());
                    txtPost.getText().clear();
                    captureIcon.setClickable(true);
                    txtRotate.setVisibility(View.VISIBLE);
                    txtFlash.setVisibility(View.VISIBLE);
                    txtTimer.setText("00:01");
                    if (storeValue.equalsIgnoreCase("images")) {

                        addPhoto.setText("Add The Second Photo");
                    } else {
                        addPhoto.setText("Add The Second Video");
                    }
                } else if (img_bitphoto.size() == 2) {
                    img_bitphoto.get(1).setPostDes(txtPost.getText().toString().trim());
                    Intent intent = new Intent(getApplicationContext(), PostDescription.class);
                    intent.putExtra("type", SelectedType);
                    startActivity(intent);
                    finish();
                }
            }
        });
        // Debounces mention lookups: each change cancels the pending Timer and schedules a new
        // task 500 ms out. Typing "@ja" quickly therefore filters once, on the whole text "@ja",
        // rather than three times.
        txtPost.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lv_mention_list.setVisibility(View.GONE);
                changedText = s;
                if (timer != null) {
                    timer.cancel();
                }
                // Each Timer owns a background thread; cancel on the previous one stops it, so
                // only one pending task exists at a time.
                timer = new Timer();
                myTimerTask = new MyTimerTask();
                timer.schedule(myTimerTask, 500);
                edt_temp = txtPost;


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void HideList() {
        lv_mention_list.setVisibility(View.GONE);
    }

    /**
     * Runs on the Timer's thread, so it moves to the UI thread before touching the adapter or the
     * list view.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // changedText is the latest text from the watcher. A trailing space (W_S) ends a
                        // mention and hides the list; any other last character filters the
                        // suggestions. Empty text makes charAt(-1) throw
                        // StringIndexOutOfBoundsException, which the IndexOutOfBoundsException
                        // catch absorbs.
                        if (!W_S.equals(changedText.charAt(changedText.length() - 1))) {
                            autoCompleteAdapter.getFilter().filter(changedText);
                        } else {
                            HideList();
                        }
                    } catch (IndexOutOfBoundsException exp) {
                        exp.printStackTrace();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows a dim translucent dialog with the given title and message. The left button is hidden,
     * leaving only OK, which dismisses it.
     */
    private void showDialog(String title, String msg) {
        final Dialog dialog = new Dialog(this,
                android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setContentView(R.layout.dialog_confirm);

        TextView tvTitle = dialog.findViewById(R.id.tvTitleText);
        tvTitle.setText(title);

        TextView tvBody = dialog.findViewById(R.id.tvMiddleText);
        tvBody.setText(msg);

        Button btnCancel = dialog.findViewById(R.id.btnLeft);
        btnCancel.setVisibility(View.GONE);
        Button btnOK = dialog.findViewById(R.id.btnRight);
        btnOK.setText("OK");
        btnOK.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.textSize_common_small_xx));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Binds every view field from the layout; all later code assumes these are non-null, so it
     * must run before setActionListener.
     */
    private void findViewById() {
        surfaceView = findViewById(R.id.surfaceView);
        scrollView = findViewById(R.id.scrollView);
        txtFlash = findViewById(R.id.txtFlash);
        txtRotate = findViewById(R.id.txtRotate);
        captureIcon = findViewById(R.id.captureIcon);
        webIcon = findViewById(R.id.webIcon);
        cameraIcon = findViewById(R.id.cameraIcon);
        postIcon = findViewById(R.id.postIcon);
        videoIcon = findViewById(R.id.videoIcon);
        galleryIcon = findViewById(R.id.galleryIcon);
        addPhoto = findViewById(R.id.addPhoto);
        frontLayout = findViewById(R.id.frontLayout);
        nextLayout = findViewById(R.id.nextLayout);
        txtPost = findViewById(R.id.txtPost);
        txtNext = findViewById(R.id.txtNext);
        txtTimer = findViewById(R.id.txtTimer);
        thumbnail_image = findViewById(R.id.thumbnail);
        centerVideoIcon = findViewById(R.id.centerVideoIcon);
        txtBack = findViewById(R.id.txtBack);
        icn_close = findViewById(R.id.icn_close);
        tvTitle = findViewById(R.id.tvTitle);
        bottomLayout = findViewById(R.id.bottomLayout);
        topLayout = findViewById(R.id.topLayout);
        lv_mention_list = findViewById(R.id.lv_mention_list);
        tvTitle.setText("PHOTOS");
    }

    /**
     * Toggles between the back and the front camera; openCamera releases the current one first.
     * When the back camera returns and the user had the torch on, isFlashOn is reset because the
     * new camera object starts unlit, which lets turnOnFlash pass its guard. The front camera
     * hides the flash icon but keeps flashCLick.
     */
    private void flipCamera() {
        int id =
                (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT
                        : Camera.CameraInfo.CAMERA_FACING_BACK);

        if (!openCamera(id)) {
            alertCameraDialog();
        }
        if (id == Camera.CameraInfo.CAMERA_FACING_BACK) {
            txtFlash.setVisibility(View.VISIBLE);
            if (flashCLick) {
                isFlashOn = false;
                turnOnFlash();
            }
        } else {
            txtFlash.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets torch mode and restarts the preview. isFlashOn becomes true only after both steps
     * succeed, so a null camera or an unsupported mode leaves it false.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
                isFlashOn = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when params is still null, which is the case until turnOnFlash has run at least
     * once.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            if (camera == null || params == null) {
                return;
            }

            try {
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                isFlashOn = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reports true only when FLASH_MODE_ON appears among the supported modes; a camera that lists
     * no flash modes returns false.
     */
    private boolean hasFlash() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null) {
            return false;
        }

        for (String flashMode : flashModes) {
            if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == txtFlash) {
            // Asks the package manager whether the device has a camera flash. Without one, an
            // alert is shown and its OK button finishes the activity.
            hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_FLASH);

            if (!hasFlash) {
                // device doesn't support flash
                // Show alert message and close the activity
                AlertDialog alert = new AlertDialog.Builder(this)
                        .create();
                alert.setTitle("Error");
                alert.setMessage("Sorry, your device doesn't support flash light!");
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.show();
                return;
            }
            try {
                hasFlash();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Toggles the torch, and flashCLick records the user's choice for flipCamera.
            if (isFlashOn) {
                turnOffFlash();
                flashCLick = false;
            } else {
                turnOnFlash();
                flashCLick = true;
            }
        } else if (v == txtRotate) {
            // A running recording is finished first. getVideoPath uses runOnUiThread, which runs
            // at once when called on the UI thread, so the recorder is stopped before flipCamera
            // touches the camera.
            if (mMediaRecorder != null) {
                getVideoPath();
            }
            flipCamera();
        } else if (v == galleryIcon) {
            // In video mode this opens a content chooser for videos (request 4). In photo mode it
            // opens the image picker (request 3), but only while no video has been added and fewer
            // than two items exist.
            if (mMediaRecorder == null) {
                if (!cameraVideo) {
                    SelectedType = "VIDEO";
                    Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Video"), 4);
                } else {
                    SelectedType = "PHOTO";
                    if (!(storeValue.equalsIgnoreCase("")) && !(storeValue
                            .equalsIgnoreCase("images"))) {

                    } else {
                        if (img_bitphoto.size() < 2) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, 3);
                        }
                    }
                }
            }
        } else if (v == captureIcon) {
            // Focus is requested on every capture tap. With no camera open, the exception is only
            // logged.
            try {
                camera.autoFocus(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!cameraVideo) {
                // The first tap starts a recording; while videoStart is true, a second tap
                // finishes it through getVideoPath. The camera is released and reopened with the
                // current cameraId before startRecording attaches it to the recorder.
                if (videoStart == false) {
                    videoStart = true;
                    SelectedType = "VIDEO";
                    if (camera == null) {
                        try {
                            camera = Camera.open(cameraId);
                            camera.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            camera.release();
                            camera = Camera.open(cameraId);
                            camera.startPreview();
                            camera.autoFocus(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        startRecording();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        // One-second ticker for the recording. recordedSeconds starts at 1, so the label reads
                        // 00:02 … 00:09, then 00:10. On the tick where recordedSeconds reaches 11 it stops. That
                        // is the same 10-second cap that onActivityResult applies to gallery
                        // videos.
                        timerThread = new Thread() {
                            public void run() {
                                // An interrupt from getVideoPath or from the stop at the eleventh
                                // tick either ends the loop condition or makes sleep throw
                                // InterruptedException; both end the thread.
                                try {
                                    while (!isInterrupted()) {
                                        sleep(1000);
                                        // recordedSeconds is a field written here on the worker thread and read
                                        // inside the runOnUiThread blocks. startRecording() resets
                                        // it to 1 before each recording.
                                        recordedSeconds++;
                                        if (recordedSeconds == 11) {
                                            // recording limit reached: stop and show the result
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    txtTimer.setVisibility(View.GONE);
                                                    // fileName begins with "/", so plain concatenation
                                                    // yields the same .../TORDENOR/VIDEO/rec....mp4 path
                                                    // that startRecording() wrote to.
                                                    String testPath = Environment.getExternalStorageDirectory() + "/TORDENOR/VIDEO"
                                                            + fileName;

                                                    thumbnail_image.setVisibility(View.VISIBLE);
                                                    centerVideoIcon.setVisibility(View.VISIBLE);
                                                    surfaceView.setVisibility(View.GONE);
                                                    stopRecording();
                                                    // This automatic stop asks for a full-screen
                                                    // thumbnail, while getVideoPath asks for the smaller
                                                    // MINI_KIND one.
                                                    thumbnail = ThumbnailUtils.createVideoThumbnail(testPath,
                                                            MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                                                    File file = savebitmap(thumbnail);

                                                    String capturepath = file == null ? "" : file.getAbsolutePath();

                                                    thumbnail_image.setImageBitmap(thumbnail);
                                                    nextLayout.setVisibility(View.VISIBLE);
                                                    frontLayout.setVisibility(View.GONE);
                                                    txtRotate.setVisibility(View.GONE);
                                                    txtFlash.setVisibility(View.GONE);
                                                    Bitmap_img bitA = new Bitmap_img();
                                                    bitA.setImgg(thumbnail);
                                                    bitA.setCapturepath(capturepath);
                                                    storeValue = "video";
                                                    bitA.setVideoPath(testPath);

                                                    // The finished recording becomes the next item;
                                                    // unlike photos, no position label is set on it.
                                                    img_bitphoto.add(bitA);


                                                    try {
                                                        timerThread.interrupt();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                public void run() {

                                                    // Pads one-digit seconds, e.g. recordedSeconds = 5 gives "00:05",
                                                    // while recordedSeconds = 10 gives "00:10".
                                                    if (recordedSeconds == 10) {
                                                        txtTimer.setText("00:" + recordedSeconds);
                                                    } else {
                                                        txtTimer.setText("00:" + 0 + recordedSeconds);
                                                    }

                                                }
                                            });
                                        }

                                    }
                                } catch (InterruptedException e) {
                                }
                            }

                        };
                        timerThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    getVideoPath();

                }


            } else {
                // Photo mode focuses and then shoots. The capture button stays disabled so a
                // second tap cannot start another capture before jpegCallback re-enables it.
                SelectedType = "PHOTO";
                takeFocusedPicture();
                captureIcon.setClickable(false);
            }
        } else if (v == webIcon) {
            // The web image search opens only while fewer than two items exist.
            if (!(img_bitphoto.size() < 2)) {

            } else {
                SelectedType = "PHOTO";
                Intent intent = new Intent(getApplicationContext(), GoogleImages.class);
                startActivity(intent);

            }
        } else if (v == cameraIcon) {
            // Switches to photo mode, unless recording. The label changes only when the list is
            // empty, and the mode itself changes only when storeValue is "" or "images". The new
            // surface callback reopens the back camera when the surface is next created, and the
            // icons are recolored to show the photo mode as selected.
            if (mMediaRecorder == null) {
                tvTitle.setText("PHOTOS");

                if (img_bitphoto.size() == 0) {
                    SelectedType = "PHOTO";
                    addPhoto.setText("Add The First Photo");
                }
                if (!(storeValue.equalsIgnoreCase("")) && !(storeValue
                        .equalsIgnoreCase("images"))) {
                } else {
                    SelectedType = "PHOTO";
                    webIcon.setVisibility(View.VISIBLE);
                    txtTimer.setVisibility(View.GONE);
                    surfaceView.setKeepScreenOn(true);
                    surfaceHolder = surfaceView.getHolder();
                    surfaceHolder.addCallback(new SurfaceHolder.Callback() {

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {

                        }

                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            if (!openCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
                                alertCameraDialog();
                            }
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format,
                                                   int width, int height) {

                        }
                    });
                    cameraVideo = true;
                    if (cameraVideo) {
                        cameraIcon.setBackgroundResource(R.drawable.image_click_back);

                        cameraIcon.setColorFilter(getResources().getColor(
                                R.color.white));
                        videoIcon.setBackgroundResource(R.drawable.image_click_back1);
                        videoIcon.setImageResource(R.drawable.ic_black_video);
                    }
                }
            }
        } else if (v == postIcon) {
            // Goes straight to a text-only post, but only when nothing is being recorded and no
            // photo or video has been added.
            if (!(mMediaRecorder == null)) {
            } else if (img_bitphoto.size() <= 0) {
                SelectedType = "TEXT";
                Intent intent = new Intent(getApplicationContext(), PostDescription.class);
                intent.putExtra("type", SelectedType);
                startActivity(intent);
                finish();
            }

        } else if (v == videoIcon) {
            // Switches to video mode under the same rules as the camera icon, but allowed only
            // when storeValue is "" or "video". The web icon is hidden because web images are
            // photos only.
            if (!(mMediaRecorder == null)) {
            } else {
                tvTitle.setText("VIDEOS");
                if (img_bitphoto.size() == 0) {
                    SelectedType = "VIDEO";
                    addPhoto.setText("Add The First Video");

                }
                if (!(storeValue.equalsIgnoreCase("")) && !(storeValue
                        .equalsIgnoreCase("video"))) {
                } else {
                    SelectedType = "VIDEO";
                    webIcon.setVisibility(View.INVISIBLE);
                    txtTimer.setVisibility(View.GONE);
                    surfaceView.setKeepScreenOn(true);
                    surfaceHolder = surfaceView.getHolder();
                    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                    surfaceHolder.addCallback(new SurfaceHolder.Callback() {

                        public void surfaceCreated(SurfaceHolder holder) {
                            // Attaches the preview to the camera that is already open. If there is
                            // none, the call throws and the callback returns without probing
                            // sizes.
                            try {
                                camera.setPreviewDisplay(holder);
                                camera.startPreview();
                                camera.autoFocus(null);
                            } catch (Exception e) {
                                return;
                            }
                            try {

                                if (camera != null) {

                                    Camera.Parameters parameters = camera.getParameters();

                                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);


                                    mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
                                    parameters.setVideoStabilization(false);
                                    int newWidth = width;
                                    int newheight = height;
                                    // keep only the picture sizes the camera accepts as preview sizes
                                    List<Camera.Size> photoSize = parameters.getSupportedPictureSizes();
                                    // Probes each supported picture size as a preview size.
                                    // setParameters throws for sizes the camera refuses, so only
                                    // accepted sizes reach finalPreviewSizes. Every accepted probe
                                    // stays applied, so the last accepted size is what the camera
                                    // keeps.
                                    for (Camera.Size size : photoSize) {
                                        Camera.Parameters parameters1 = camera.getParameters();
                                        if (size != null) {
                                            parameters1.setPreviewSize(size.width, size.height);
                                        }
                                        try {
                                            camera.setParameters(parameters1);
                                            finalPreviewSizes.add(size);

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    if (finalPreviewSizes.size() != 0) {
                                        previewSize = finalPreviewSizes.get(0);
                                        // Picks the widest accepted size, and among equal widths
                                        // the later entry wins. For example, widths 1920, 1280 and
                                        // 1920 leave the third entry in previewSize.
                                        for (int i = 0; i < finalPreviewSizes.size(); i++) {
                                            Camera.Size s = finalPreviewSizes.get(i);
                                            if (s.width >= previewSize.width) {
                                                previewSize = s;
                                            }
                                        }
                                    }
                                    camera.setPreviewDisplay(holder);
                                }
                            } catch (IOException ex) {
                            }
                        }


                        public void surfaceChanged(SurfaceHolder holder, int format,
                                                   int width, int height) {

                        }


                        // When the video surface goes away, shutdown releases both the recorder
                        // and the camera.
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            shutdown();

                        }

                    });
                    cameraVideo = false;
                    if (!cameraVideo) {
                        cameraIcon.setBackgroundResource(R.drawable.image_click_back1);
                        cameraIcon.setColorFilter(getResources().getColor(
                                R.color.blacks));
                        videoIcon.setBackgroundResource(R.drawable.image_click_back);
                        videoIcon.setImageResource(R.drawable.ic_white_video_new);
                    }

                }
            }

        }
    }

    /**
     * Resolves a content URI to a file path through the media DATA column, reading the first row.
     * Returns null when the resolver gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return null;
    }

    /**
     * Finalizes a recording on the UI thread, so both the timer thread and a click can call it. It
     * clears videoStart, stops the recorder (the file is playable only then), builds and saves a
     * thumbnail from the recorded file, adds the item, switches to the Next layout and ends the
     * timer thread.
     */
    public void getVideoPath() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing videoStart first means a later capture tap starts a new recording
                // rather than finishing this one.
                videoStart = false;
                txtTimer.setVisibility(View.GONE);

                String testPath = Environment.getExternalStorageDirectory() + "/TORDENOR/VIDEO"
                        + fileName;
                thumbnail_image.setVisibility(View.VISIBLE);
                centerVideoIcon.setVisibility(View.VISIBLE);

                surfaceView.setVisibility(View.GONE);
                stopRecording();

                // The thumbnail is read from the finished file, so stopRecording must come before
                // this call; otherwise the file is not yet complete.
                thumbnail = ThumbnailUtils.createVideoThumbnail(testPath,
                        MediaStore.Images.Thumbnails.MINI_KIND);
                File file = savebitmap(thumbnail);
                String capturepath = file == null ? "" : file.getAbsolutePath();
                thumbnail_image.setImageBitmap(thumbnail);
                nextLayout.setVisibility(View.VISIBLE);
                frontLayout.setVisibility(View.GONE);
                txtRotate.setVisibility(View.GONE);
                txtFlash.setVisibility(View.GONE);
                Bitmap_img bitA = new Bitmap_img();
                bitA.setImgg(thumbnail);
                bitA.setCapturepath(capturepath);
                storeValue = "video";
                bitA.setVideoPath(testPath);


                img_bitphoto.add(bitA);

                try {
                    timerThread.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Re-encodes a video through an ffmpeg command into /FFMPEG_VIDEO/VIDEO<millis>.mp4. The video
     * bit rate 2097152 is 2×1024×1024 b/s; audio is 48000 b/s at 22050 Hz, and the frame is
     * 300×240 at 25 fps, with two audio channels. The item is added only when the command succeeds;
     * the dialog closes either way.
     */
    public void compressVideo(final Uri uri, final Bitmap_img bitA) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog stays up until one of the callbacks cancels it: on success,
                // on command failure or on a binary load failure.
                mProgressDialog.show();
                furi = uri;
                final String videoName = "VIDEO";

                String folderName = Environment.getExternalStorageDirectory()
                        .toString() + "/FFMPEG_VIDEO";
                File file = new File(folderName);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // The output name carries the current time in milliseconds; if such a file already
                // exists, it is deleted and a new name is taken.
                File file1 = new File(file, "" + videoName + System.currentTimeMillis() + ".mp4");
                if (file1.exists()) {
                    file1.delete();
                    file1 = new File(file, "" + videoName + System.currentTimeMillis() + ".mp4");
                }


                final String outputFilePath = file1.getPath();

                String inputUri = uri.toString();


                List<String> cmdList = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                cmdList.add("-y");
                cmdList.add("-i");
                cmdList.add(inputUri);
                cmdList.add("-strict");
                cmdList.add("experimental");
                cmdList.add("-s");
                cmdList.add("300x240");
                cmdList.add("-r");
                cmdList.add("25");
                cmdList.add("-aspect");
                cmdList.add("3:4");
                cmdList.add("-vcodec");
                cmdList.add("mpeg4");
                cmdList.add("-b");
                cmdList.add("2097152");
                cmdList.add("-ab");
                cmdList.add("48000");
                cmdList.add("-ac");
                cmdList.add("2");
                cmdList.add("-ar");
                cmdList.add("22050");
                cmdList.add(outputFilePath);

                for (String s : cmdList) {
                    sb.append(s);
                    sb.append(" ");
                }

                // The argument list becomes an array in the same order: input, size 300x240, 25
                // fps, 3:4 aspect, mpeg4 video, bit rates, channels, sample rate and finally the
                // output path.
                final String[] cmd = cmdList.toArray(new String[cmdList.size()]);
                compressor = new Compressor(PostPhotoNewActivity.this);
                // The command runs only after the binary has loaded; both steps report back
                // through callbacks rather than return values.
                compressor.loadBinary(new InitListener() {

                    @Override
                    public void onLoadSuccess() {

                        compressor.execCommand(cmd, new CompressListener() {
                            @Override
                            public void onExecSuccess(String message) {
                                Log.i("success", message);
                                mProgressDialog.cancel();
                                bitA.setVideoPath(outputFilePath);
                                img_bitphoto.add(bitA);
                            }

                            @Override
                            public void onExecFail(String message) {
                                Log.i("fail", message);
                                mProgressDialog.cancel();
                            }

                            @Override
                            public void onExecProgress(String message) {
                                Log.i("progress", message);

                            }
                        });

                    }

                    @Override
                    public void onLoadFail(String message) {
                        Log.i("fail", message);
                        mProgressDialog.cancel();
                    }
                });
            }
        });
    }

    //-----> select video
    public void getGalleryVideo(Uri uri) {
        // The URI here is a plain file path parsed by onActivityResult, so toString gives that
        // path back. It serves both as the thumbnail source and as the stored video path.
        String videoPath = uri.toString();
        String testPath = uri.toString();
        txtTimer.setVisibility(View.GONE);

        thumbnail_image.setVisibility(View.VISIBLE);
        centerVideoIcon.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.GONE);
        thumbnail = ThumbnailUtils.createVideoThumbnail(testPath,
                MediaStore.Images.Thumbnails.MINI_KIND);
        File file = savebitmap(thumbnail);
        String capturepath = file == null ? "" : file.getAbsolutePath();
        thumbnail_image.setImageBitmap(thumbnail);
        nextLayout.setVisibility(View.VISIBLE);
        frontLayout.setVisibility(View.GONE);
        txtRotate.setVisibility(View.GONE);
        txtFlash.setVisibility(View.GONE);
        Bitmap_img bitA = new Bitmap_img();
        bitA.setImgg(thumbnail);
        bitA.setCapturepath(capturepath);
        bitA.setVideoPath(videoPath);
        storeValue = "video";

        img_bitphoto.add(bitA);
    }

    /**
     * True between the first capture tap in video mode and the moment the recording is finished by
     * getVideoPath or stopRecording.
     */
    boolean videoStart = false;

    /**
     * Focuses first; the focus callback then takes the picture whether focusing succeeded or not.
     */
    public void takeFocusedPicture() {
        try {
            camera.autoFocus(mAutoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {

        @Override
        public void onShutter() {

        }
    };
    /**
     * Shoots with the shutter callback and jpegCallback only; no raw callback is requested.
     */
    Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                camera.takePicture(mShutterCallback, null, jpegCallback);

            } catch (Exception e) {
            }
        }
    };
    /**
     * Writes the raw JPEG, then decodes a reduced copy, rotates it, saves it, and opens the crop
     * screen with request code 55555 if the copy was saved. The first file name is the storage
     * root path followed directly by the seconds field (0–59) and ".jpg".
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {


            Calendar calNow = Calendar.getInstance();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                // The untouched JPEG goes to the storage root, named by the seconds field of the
                // current time, so two shots taken at the same second of different minutes share a
                // name.
                FileOutputStream outStream = new FileOutputStream(path + calNow.getTime().getSeconds()
                        + ".jpg");
                outStream.write(data);
                outStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();

            // BitmapFactory rounds inSampleSize down to a power of two, so 5 acts as 4. A
            // 4000×3000 capture therefore decodes to about 1000×750.
            options.inSampleSize = 5;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap decodedByte = BitmapFactory.decodeByteArray(data, 0,
                    data.length, options);
            Bitmap decodedByteFinal = null;
            // The back camera always gets a 90° turn; the front camera's turn depends on the
            // device orientation at the moment of capture.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                decodedByteFinal = getRotatedBitmap(decodedByte);
            } else {
                decodedByteFinal = getFrontRotatedBitmap(decodedByte);
            }

            File imageCapFile = savebitmap(decodedByteFinal);
            try {
                // The rotated bitmap and its file are left in Constantdata, where the 55555 result
                // branch reads the bitmap back after cropping.
                Constantdata.bitmapFile = decodedByteFinal;
                Constantdata.imagefile = imageCapFile;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (imageCapFile != null) {
                startCropCapture(Uri.fromFile(imageCapFile));
            }
            captureIcon.setClickable(true);
        }
    };

    /**
     * Starts a recording into /TORDENOR/VIDEO/<fileName> and resets recordedSeconds to 1 for
     * the timer thread. The order is set by MediaRecorder: camera, sources, profile, output file,
     * preview surface, orientation hint, prepare(), start(). An IOException from prepare() goes to
     * the caller.
     */
    protected void startRecording() throws IOException {
        // Reset before the timer thread starts, so the first tick reads 2 and shows "00:02".
        recordedSeconds = 1;
        if (camera == null) {
            camera = Camera.open();
        }
        setUpCamera(camera);
        try {
            camera.autoFocus(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        File videopath = Environment.getExternalStorageDirectory();
        File file = new File(videopath.getAbsolutePath()
                + "/TORDENOR/VIDEO");
        if (!file.exists()) {
            file.mkdirs();
        }
        Date today = new Date();
        // Spaces and colons in the date text are replaced with underscores, so the file name holds
        // only characters that file paths accept.
        fileName = "/rec" + today.toString().replace(" ", "_").replace(":", "_") + ".mp4";
        File test = new File(file, fileName);

        mMediaRecorder = new MediaRecorder();
        // MediaRecorder can use the camera only after it is unlocked from this process, and the
        // preview is stopped before the recorder takes over.
        camera.lock();
        camera.unlock();
        camera.stopPreview();
        mMediaRecorder.setCamera(camera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // The profile sets output format, encoders, frame size and bit rates in one call;
        // MediaRecorder needs this after the sources and before the output file.
        mMediaRecorder.setProfile((CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH)));

        mMediaRecorder.setOutputFile(file + fileName);
        mMediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
        // The hint is stored in the file's metadata so players rotate the picture: 90° for the
        // back camera, 270° for the front.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            mMediaRecorder.setOrientationHint(90);
        } else {
            mMediaRecorder.setOrientationHint(270);
        }
        mMediaRecorder.prepare();
        mMediaRecorder.start();
        txtTimer.setVisibility(View.VISIBLE);

        try {
            camera.autoFocus(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tells the media scanner about the new file so galleries can list it; the broadcast is
        // sent while the recording is still running.
        refreshGallery(test);


    }

    private void refreshGallery(File videoFile) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(videoFile);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Seconds shown on the recording clock; written by the timer thread and read on the UI thread.
     */
    int recordedSeconds = 1;

    /**
     * The recorder is stopped, released and dropped, so the mMediaRecorder == null checks in
     * onClick see no recorder held.
     */
    protected void stopRecording() {
        videoStart = false;
        txtRotate.setClickable(true);
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Prepares a recorder with fixed settings: H.264 in MPEG-4, 640×480 at 30 fps and 512000 b/s,
     * writing to VIDEO_PATH_NAME. An existing recorder is reused, and a newly opened camera is
     * unlocked first so the recorder can take it. mInitSuccesful is set even when prepare throws
     * IllegalStateException.
     */
    private void initRecorder(Surface surface) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            camera.unlock();
        }
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        mMediaRecorder.setPreviewDisplay(surface);
        mMediaRecorder.setCamera(camera);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoEncodingBitRate(512000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(640, 480);
        mMediaRecorder.setOutputFile(VIDEO_PATH_NAME);
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        mInitSuccesful = true;
    }

    /**
     * Resets and releases the recorder, then releases the camera and clears both fields; any
     * exception stops the sequence part-way and is only logged.
     */
    private void shutdown() {
        try {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            camera.release();
            mMediaRecorder = null;
            camera = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves into the storage root as img<millis>.png, though the content is JPEG at quality 100.
     * Returns null if writing fails (or bmp is null, e.g. no thumbnail for a video); the callers
     * then keep "" as the path, and the photo-taken callback opens no crop screen.
     */
    protected static File savebitmap(Bitmap bmp) {
        String extStorageDirectory = Environment.getExternalStorageDirectory()
                .toString();
        OutputStream s = null;
        File file = new File(extStorageDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }

        File test = new File(file, "img" + System.currentTimeMillis() + ".png");
        if (test.exists()) {
            test.delete();
            test = new File(file, "img" + System.currentTimeMillis() + ".png");
        }
        try {
            s = new FileOutputStream(test);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, s);
            s.flush();
            s.close();
            return test;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Rotates 90° clockwise, which swaps the sides: a 1000×750 bitmap becomes 750×1000. The true
     * flag filters the result.
     */
    private Bitmap getRotatedBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                .getHeight(), matrix, true);

    }

    private Bitmap getFrontRotatedBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // rotation for the front camera depends on the device orientation at capture time
        if (deviceOrientation > 330 && deviceOrientation <= 360) {
            matrix.postRotate(270);
        } else if (deviceOrientation > 270 && deviceOrientation <= 330) {
            matrix.postRotate(90);
        } else if (deviceOrientation > 230 && deviceOrientation <= 270) {
            matrix.postRotate(270);
        } else if (deviceOrientation > 180 && deviceOrientation <= 230) {
            matrix.postRotate(270);
        } else if (deviceOrientation > 130 && deviceOrientation <= 180) {
            matrix.postRotate(270);
        } else if (deviceOrientation > 90 && deviceOrientation <= 130) {
            matrix.postRotate(90);
        } else if (deviceOrientation > 45 && deviceOrientation <= 90) {
            matrix.postRotate(90);
        } else if (deviceOrientation > 0 && deviceOrientation <= 45) {
            matrix.postRotate(90);
        } else {
            matrix.postRotate(270);

        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                .getHeight(), matrix, true);

    }

    /**
     * cameraId is updated before the open attempt, so it names the requested camera even when
     * opening fails. Returns false when Camera.open throws (camera stays null after the release)
     * or when attaching the preview throws, in which case the camera is released again.
     */
    private boolean openCamera(int id) {
        boolean result = false;
        cameraId = id;
        releaseCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera != null) {
            try {
                setUpCamera(camera);
                // The error callback does nothing; releaseCamera clears it again before the camera
                // is released.
                camera.setErrorCallback(new Camera.ErrorCallback() {

                    @Override
                    public void onError(int error, Camera camera) {

                    }
                });
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                releaseCamera();
            }
        }
        return result;
    }

    /**
     * Clears the callbacks and stops the preview before releasing, so no callback arrives after
     * release. camera is set to null even when one of these calls throws, so the next open starts
     * fresh.
     */
    private void releaseCamera() {
        try {

            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.setErrorCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("error", ex.toString());
            camera = null;
        }
    }

    private void setUpCamera(Camera c) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        rotation = getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        // Converts the display's rotation constant into degrees; an unknown value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;

                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        // Front cameras are mirrored, so the sum is taken and then inverted. A front sensor at
        // 270° with the display at 0 gives 270, then (360 - 270) % 360 = 90. A back sensor at 90°
        // with the display at 0 gives (90 - 0 + 360) % 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            rotation = (info.orientation - degrees + 360) % 360;
        }
        c.setDisplayOrientation(rotation);
        Camera.Parameters params = c.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes != null) {
            if (flashModes
                    .contains("continuous-picture")) {
                params.setFlashMode("continuous-picture");
            }
        }
        params.setRotation(rotation);
    }

    /**
     * Tells the user the camera could not be opened; the dialog cannot be dismissed except through
     * its OK button.
     */
    private void alertCameraDialog() {
        AlertDialog.Builder builder = createAlert(this,
                "Camera info", "error to open camera");
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private AlertDialog.Builder createAlert(Context context, String title,
                                            String message) {

        // Uses the Holo light dialog theme and is not cancelable. A null title falls back to
        // "Information".
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Light_Dialog));
        dialog.setIcon(R.drawable.com_facebook_close);
        if (title != null)
            dialog.setTitle(title);
        else
            dialog.setTitle("Information");
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;

    }



    /**
     * Downloads the image at the given URL on the calling thread and stores it, with a file made
     * from it, in Constantdata for the crop result. The crop then opens with request 33333. On an
     * IOException, including a malformed URL, the bitmap stays null and the crop still opens.
     */
    public void setCropValue(String st) {
        try {


            Uri uri = Uri.parse(st);
            try {

                Bitmap bitmap = null;
                try {
                    URL url = new URL(st);
                    bitmap = BitmapFactory.decodeStream(
                            url.openConnection().getInputStream());
                } catch (IOException e) {
                    System.out.println(e);
                }
                try {
                    Constantdata.bitmapFile = bitmap;
                    Constantdata.imagefile = Constantdata.bitmapConvertToFile(bitmap, PostPhotoNewActivity.this);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                startCrop(uri);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds an already loaded bitmap as the next photo and shows it as the thumbnail. The position
     * label is taken before the add, so the first photo gets "U0" and the second "U1".
     */
    public void setValue(final Bitmap bitmap) {
        captureIcon.setClickable(true);
        camera.startPreview();

        File misc = savebitmap(bitmap);
        String capturepath = misc == null ? "" : misc.getAbsolutePath();

        Bitmap_img bitA = new Bitmap_img();
        bitA.setImgg(bitmap);
        bitA.setCapturepath(capturepath);
        bitA.setPos("U" + img_bitphoto.size());
        storeValue = "images";
        img_bitphoto.add(bitA);

        thumbnail_image.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.GONE);
        txtRotate.setVisibility(View.GONE);
        txtFlash.setVisibility(View.GONE);
        thumbnail_image.setImageBitmap(bitmap);
        frontLayout.setVisibility(View.INVISIBLE);
        nextLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled picker or crop leaves the list and the
        // screen unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        final File file = new File(getFilesDir(), "gogo.jpg");

        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                // The picked image is located by file path. Its bitmap is loaded through a
                // FileProvider URI whose authority is the package name, and saved in Constantdata
                // for the crop result. The crop screen itself receives the raw path parsed as a
                // URI.
                Uri imageUri1 = data.getData();

                try {
                    String filePath = BitmapLoadUtils.getPathFromUri(PostPhotoNewActivity.this, imageUri1);
                    Uri original = Uri.parse(filePath);
                    File uriFile = new File(filePath);
                    Uri finalUri1 = FileProvider.getUriForFile(PostPhotoNewActivity.this, getPackageName(), uriFile);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), finalUri1);
                    try {
                        Constantdata.bitmapFile = bitmap;
                        Constantdata.imagefile = Constantdata.bitmapConvertToFile(bitmap, PostPhotoNewActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    startCrop(original);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            } else if (requestCode == 33333) {


                captureIcon.setClickable(true);
                // Only this path restarts the preview; the capture path (55555) leaves it as it
                // is. The camera is null while the preview surface is gone (e.g. the gallery
                // covered the screen).
                if (camera != null) {
                    camera.startPreview();
                }

                File misc = savebitmap(Constantdata.bitmapFile);
                String capturepath = misc == null ? "" : misc.getAbsolutePath();

                Bitmap_img bitA = new Bitmap_img();
                bitA.setImgg(Constantdata.bitmapFile);
                bitA.setCapturepath(capturepath);
                bitA.setPos("U" + img_bitphoto.size());
                storeValue = "images";
                img_bitphoto.add(bitA);

                thumbnail_image.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                txtRotate.setVisibility(View.GONE);
                txtFlash.setVisibility(View.GONE);
                thumbnail_image.setImageBitmap(Constantdata.bitmapFile);
                frontLayout.setVisibility(View.INVISIBLE);
                nextLayout.setVisibility(View.VISIBLE);
            } else if (requestCode == 55555) {
                // Same steps as the 33333 branch, apart from the preview restart.
                captureIcon.setClickable(true);
                File misc = savebitmap(Constantdata.bitmapFile);
                String capturepath = misc == null ? "" : misc.getAbsolutePath();

                Bitmap_img bitA = new Bitmap_img();
                bitA.setImgg(Constantdata.bitmapFile);
                bitA.setCapturepath(capturepath);
                bitA.setPos("U" + img_bitphoto.size());
                storeValue = "images";
                img_bitphoto.add(bitA);

                thumbnail_image.setVisibility(View.VISIBLE);
                surfaceView.setVisibility(View.GONE);
                txtRotate.setVisibility(View.GONE);
                txtFlash.setVisibility(View.GONE);
                thumbnail_image.setImageBitmap(Constantdata.bitmapFile);
                frontLayout.setVisibility(View.INVISIBLE);
                nextLayout.setVisibility(View.VISIBLE);
            } else if (requestCode == 4) {


                final Uri imageUri1 = data.getData();


                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(PostPhotoNewActivity.this, imageUri1);
                // The duration is in milliseconds, and integer division drops the remainder. 10999
                // ms gives 10 and is accepted, while 11000 ms gives 11 and is rejected with a
                // toast.
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long timeInmillisec = Long.parseLong(time);
                long duration = timeInmillisec / 1000;

                if ((int) duration <= 10) {
                    String filePath = FileUtils.getPath(PostPhotoNewActivity.this, imageUri1);
                    getGalleryVideo(Uri.parse(filePath));
                } else {
                    Toast.makeText(PostPhotoNewActivity.this, "You cannot select video of more than 10 seconds.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Loads the image off the UI thread; setValue then adds it, or a toast reports the failure.
     */
    private void loadAsync(Uri uri) {
        new DownloadAsync().execute(uri);
    }

    @Override
    public void onBackPressed() {
        // Only finishes. The camera is released by the surface callbacks when the surface goes
        // away, not here.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the enable call in setActionListener so the sensor listener does not outlive
        // the activity.
        myOrientationEventListener.disable();
        super.onDestroy();
    }

    /**
     * Decodes an image URI on a background thread behind a cancelable progress dialog. Cancelling
     * the dialog cancels the task, and AsyncTask then calls onCancelled instead of onPostExecute,
     * so nothing is added.
     */
    class DownloadAsync extends AsyncTask<Uri, Void, Bitmap> implements DialogInterface.OnCancelListener {
        ProgressDialog mProgress;
        private Uri mUri;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress = new ProgressDialog(PostPhotoNewActivity.this);
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(true);
            mProgress.setMessage("Loading image...");
            mProgress.setOnCancelListener(this);
            mProgress.show();
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            mUri = params[0];
            // Passes the URI's string form to BitmapLoadUtils.decode with the arguments 1000, 1000
            // and true.
            return BitmapLoadUtils.decode(mUri.toString(), 1000, 1000, true);
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            super.onPostExecute(result);
            // The dialog is dismissed only while it still has a window.
            if (mProgress.getWindow() != null) {
                mProgress.dismiss();
            }
            if (result != null) {
                try {
                    setValue(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                String msg = "Failed to load image " + mUri;
                Toast.makeText(PostPhotoNewActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

}
