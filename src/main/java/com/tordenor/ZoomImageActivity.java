/*
 * Shows one photo or video entry of the shared list
 * Constantdata.POST_PHOTO_NEW_ACTIVITY.img_bitphoto full screen and lets the user replace it. The
 * edit button opens a camera-or-gallery dialog that matches the entry's kind. Each pick comes back
 * through onActivityResult, keyed by request code: photos (1, 3) go to the crop screen and return
 * as 33333, and videos (4, 5) are thumbnailed at once. Every replacement is written into the list
 * at position and into the left (position 0) or right preview of Constantdata.postDescription. The
 * shared bitmapFile and imagefile fields carry the photo across the crop round trip.
 */
package com.tordenor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;
import com.tordenor.pojo.Bitmap_img;
import com.tordenor.utility.Constantdata;
import com.tordenor.utility.CropActivity_new;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.utils.FileUtils;

import org.apache.commons.io.IOUtils;

public class ZoomImageActivity extends Activity {
    ImageView imageLayout;
    VideoView videoLayout;
    Bitmap_img imageResult;
    /**
     * Index into the shared list, parsed from the "result" extra; 0 also selects the left preview
     * and any other value the right one.
     */
    int position;
    /**
     * Launch mode from the "zoom" extra; "post" makes the screen view-only by hiding the edit
     * button.
     */
    String zoom;
    ImageView txtEdit;
    File secondPath;
    String cmd;
    /**
     * Non-cancellable wait dialog, shown by compressVideo and cancelled by its callbacks and by
     * the recorded-video branch.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_image_activity);

        // setContent must run first, because setListener reads and hides the views it finds.
        setContent();
        setListener();
        // Registers this instance in a shared static field that other classes can read.
        Constantdata.zoomImageActivity = ZoomImageActivity.this;
    }

    private void setListener() {
        // The index arrives as a decimal string; a missing or non-numeric extra makes parseInt
        // throw, and creation fails.
        position = Integer.parseInt(getIntent().getStringExtra("result"));
        try {
            zoom = getIntent().getStringExtra("zoom");
        } catch (Exception e) {

            e.printStackTrace();
        }

        if (zoom.equalsIgnoreCase("post")) {
            txtEdit.setVisibility(View.GONE);
        }

        // The entry is read once here, so position must be a valid index of the shared list.
        imageResult = Constantdata.POST_PHOTO_NEW_ACTIVITY.img_bitphoto
                .get(position);

        // It is not cancellable, so the user cannot dismiss it while compression runs.
        mProgressDialog = new ProgressDialog(ZoomImageActivity.this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage("Please wait...");

        // An empty video path marks a still photo; any other value is treated as a playable video
        // URI and starts at once.
        if (imageResult.getVideoPath().equalsIgnoreCase("")) {
            videoLayout.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
            imageLayout.setImageBitmap(imageResult.getImgg());
        } else {
            videoLayout.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            Uri video = Uri.parse(imageResult.getVideoPath());
            videoLayout.setVideoURI(video);
            videoLayout.start();
        }


        // to close this screen back
        imageLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Tapping the playing video closes the screen too.
        videoLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog follows the entry's kind, so a photo is only replaced by a photo and
                // a video only by a video.
                if (imageResult.getVideoPath().equalsIgnoreCase("")) {
                    createdialogboxbottom();
                } else {
                    createVideodialogboxbottom();
                }

            }
        });
    }

    private void setContent() {
        imageLayout = findViewById(R.id.imageLayout);
        videoLayout = findViewById(R.id.videoLayout);
        txtEdit = findViewById(R.id.txtEdit);
    }

    /**
     * Offers the camera (request 1) or the gallery (request 3) as the source of a new photo, using
     * the same dialog layout as the video variant.
     */
    public void createdialogboxbottom() {

        final Dialog dialog = new Dialog(ZoomImageActivity.this);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Colour 0 is fully transparent, so only the layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.changeprofilepic_dialog);

        TextView toptitleis = dialog.findViewById(R.id.toptitleis);
        Button buttoncamera = dialog.findViewById(R.id.buttoncamera);
        Button buttongallery = dialog.findViewById(R.id.buttongallery);
        Button buttoncancel = dialog.findViewById(R.id.buttoncancel);

        View line = dialog.findViewById(R.id.line);
        line.setVisibility(View.VISIBLE);

        buttoncamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera writes to TORDENOR.jpg at the storage root, the same name the code 1
                // branch searches for.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Environment
                                .getExternalStorageDirectory(), "TORDENOR.jpg")));
                startActivityForResult(intent, 1);

            }
        });
        buttongallery.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent photoPickerIntent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                // Code 3 leads to the gallery branch, which passes the pick to the crop screen.
                startActivityForResult(photoPickerIntent, 3);
            }
        });
        buttoncancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Any exception from show is only logged, and the dialog then does not appear.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same layout as the photo dialog, retitled, and offers recording (request 5) or
     * picking an existing video (request 4).
     */
    public void createVideodialogboxbottom() {

        final Dialog dialog = new Dialog(ZoomImageActivity.this);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.changeprofilepic_dialog);

        TextView toptitleis = dialog.findViewById(R.id.toptitleis);
        Button buttoncamera = dialog.findViewById(R.id.buttoncamera);
        Button buttongallery = dialog.findViewById(R.id.buttongallery);
        Button buttoncancel = dialog.findViewById(R.id.buttoncancel);

        View line = dialog.findViewById(R.id.line);

        toptitleis.setText("Re-Record");
        line.setVisibility(View.VISIBLE);

        buttoncamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(
                        MediaStore.ACTION_VIDEO_CAPTURE);
                // The limit is in seconds and matches the 10-second cap that the code 4 branch
                // enforces on gallery videos.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                // The code 5 branch reads this fixed path back, so each new recording replaces the
                // previous one's file.
                intent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath()
                                + "/" + "upicitvideo" + ".mp4")));
                startActivityForResult(intent, 5);

            }
        });
        buttongallery.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // for video
                Intent intent = new Intent();
                intent.setType("video/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser lists the apps that handle the video content request, and the pick
                // returns as code 4.
                startActivityForResult(
                        Intent.createChooser(intent, "Select Video"), 4);
            }
        });
        buttoncancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The crop screen gets the image as its intent data and reports back as code 33333, whose
     * branch takes Constantdata.bitmapFile as the finished image.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent(this, CropActivity_new.class);

        intent.setData(uri);

        startActivityForResult(intent, 33333);

    }

    /**
     * Replaces the current entry with a gallery video: a MINI_KIND thumbnail is made from the path
     * and saved to a file, then paired with the video path in a new entry that also fills the
     * preview slot before the screen closes.
     */
    public void getGalleryVideo(Uri videoUri) {

        // The caller passes Uri.parse of a plain file path, so toString gives back that path for
        // thumbnailing.
        String uristring = videoUri.toString();
        String videoPath = videoUri.toString();

        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(uristring,
                MediaStore.Video.Thumbnails.MINI_KIND);

        String pathname = savebitmap(thumb).getAbsolutePath();
        Bitmap_img clonedTo = new Bitmap_img();
        clonedTo.setImgg(thumb);
        clonedTo.setCapturepath(pathname);
        clonedTo.setVideoPath(videoPath);
        if (position == 0) {
            Constantdata.postDescription.ivLeftPhoto.setImageBitmap(thumb);
        } else {
            Constantdata.postDescription.ivRightPhoto.setImageBitmap(thumb);

        }
        (position == 0 ? Constantdata.postDescription.ivLeftPhoto : Constantdata.postDescription.ivRightPhoto).setTag(new String[]{pathname, videoPath});
        Constantdata.POST_PHOTO_NEW_ACTIVITY.img_bitphoto.set(position,
                clonedTo);

        finish();
    }

    /**
     * Dispatches each camera, picker and crop result to its own branch by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        File file = new File(getFilesDir(), "gogo.jpg");

        if (resultCode != RESULT_OK) {
            return;

        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {

                Uri selectedImage = data.getData();
                try {
                    // The picked content URI is resolved to a file path. That path then serves
                    // both as a bare-path URI for cropping and, through FileProvider, as the
                    // source for decoding the full bitmap.
                    String pathe = BitmapLoadUtils.getPathFromUri(this, selectedImage);
                    Uri urii = Uri.parse(pathe);
                    // The authority given is the package name, so the manifest's provider must be
                    // declared under that same authority.
                    Uri fileprovider = FileProvider.getUriForFile(this, getPackageName(), new File(pathe));
                    Bitmap pickedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), fileprovider);
                    try {

                        // The uncropped pick and its file copy seed the shared fields before the
                        // crop screen opens; a failure here is only logged, and cropping still
                        // starts.
                        Constantdata.bitmapFile = pickedBitmap;
                        Constantdata.imagefile = Constantdata
                                .bitmapConvertToFile(pickedBitmap,
                                        ZoomImageActivity.this);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    startCrop(urii);
                } catch (Exception e) {

                    e.printStackTrace();
                }

            } else if (requestCode == 1) {

                // The camera's file is found by listing the storage root. If no entry matches, out
                // stays the directory itself, decoding yields null, and the outer catch ends the
                // branch without cropping.
                String fileName = "TORDENOR.jpg";
                File out = new File(Environment.getExternalStorageDirectory()
                        .toString());
                File files[] = out.listFiles();

                for (File file1 : files) {
                    if (file1.getName().equals(fileName)) {

                        try {
                            out = file1;

                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    Bitmap bm = BitmapFactory.decodeFile(out.getAbsolutePath());

                    int width = bm.getWidth(), height = bm.getHeight();

                    // The EXIF orientation is read from the camera's own file.
                    Bitmap retVal = null;
                    try {
                        retVal = resetBitmapOrientation(out.getAbsolutePath(), bm);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    // The upright copy is saved to a fresh file, and that file, not the camera's,
                    // is cropped and becomes the shared imagefile.
                    File ImgPath = savebitmap(retVal);
                    String ImgPathe = ImgPath.getAbsolutePath();

                    Uri selectedImage = Uri.fromFile(ImgPath);

                    try {
                        Constantdata.bitmapFile = retVal;
                        // Here imagefile is the saved upright copy, whereas the gallery branch
                        // converts the bitmap anew.
                        Constantdata.imagefile = ImgPath;
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    startCrop(selectedImage);
                } catch (Exception e) {

                    e.printStackTrace();
                }


            } else if (requestCode == 33333) {

                try {
                    // The cropped bitmap is saved to its own file and wrapped in a fresh entry
                    // that replaces the one at position.
                    String ImgPathe = savebitmap(Constantdata.bitmapFile).getAbsolutePath();

                    Bitmap_img clonedTo = new Bitmap_img();
                    clonedTo.setImgg(Constantdata.bitmapFile);
                    clonedTo.setCapturepath(ImgPathe);
                    // For example, position 1 gives "U11" and position 0 gives "U01".
                    clonedTo.setPos("U" + position + "1");

                    Constantdata.POST_PHOTO_NEW_ACTIVITY.img_bitphoto.set(
                            position, clonedTo);
                    if (position == 0)
                        Constantdata.postDescription.ivLeftPhoto
                                .setImageBitmap(Constantdata.bitmapFile);
                    else
                        Constantdata.postDescription.ivRightPhoto
                                .setImageBitmap(Constantdata.bitmapFile);
                    (position == 0 ? Constantdata.postDescription.ivLeftPhoto : Constantdata.postDescription.ivRightPhoto).setTag(ImgPathe);

                    // This branch refreshes the zoomed image and, unlike the video branches,
                    // leaves the screen open.
                    imageLayout.setImageBitmap(Constantdata.bitmapFile);

                } catch (Exception e) {

                    e.printStackTrace();
                }

            } else if (requestCode == 4) {
                Uri selectedImageUriVideo = data.getData();

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(this, selectedImageUriVideo);

                // The duration comes back as a string counting milliseconds.
                String time = retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                long timeInmillisec = Long.parseLong(time);
                // Integer division truncates, so 10999 ms gives 10 and is accepted, while 11000 ms
                // gives 11 and is refused.
                if ((int) (timeInmillisec / 1000) <= 10) {

                    // The content URI is converted to a file path before thumbnailing; a provider
                    // that has no path (a cloud drive) gets its video copied to a file first.
                    String videoPath = FileUtils.getPath(this, selectedImageUriVideo);
                    if (videoPath == null) {
                        // Each copy gets a millisecond-timestamped name in the storage root, so
                        // earlier copies are kept.
                        File copy = new File(Environment.getExternalStorageDirectory(),
                                "video" + System.currentTimeMillis() + ".mp4");
                        try (InputStream in = getContentResolver().openInputStream(selectedImageUriVideo);
                             OutputStream outStream = new FileOutputStream(copy)) {
                            IOUtils.copy(in, outStream);
                            videoPath = copy.getPath();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // When neither a path nor a copy is available, the pick is dropped with no
                    // message to the user.
                    if (videoPath != null) {
                        getGalleryVideo(Uri.parse(videoPath));
                    }
                } else {
                    Toast.makeText(
                            this,
                            "You cannot select video of more than 10 seconds.",
                            Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 5) {
                String videoPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/" + "upicitvideo" + ".mp4";

                // This branch takes a FULL_SCREEN_KIND thumbnail, larger than the MINI_KIND one
                // used for gallery videos.
                thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
                        MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

                String pathname = savebitmap(thumbnail).getAbsolutePath();
                Bitmap_img clonedTo = new Bitmap_img();
                clonedTo.setImgg(thumbnail);
                clonedTo.setCapturepath(pathname);
                // The zoomed view switches to the thumbnail before the entry is replaced and the
                // screen closes.
                videoLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                imageLayout.setImageBitmap(thumbnail);
                if (position == 0) {
                    Constantdata.postDescription.ivLeftPhoto
                            .setImageBitmap(clonedTo.getImgg());
                } else {
                    Constantdata.postDescription.ivRightPhoto
                            .setImageBitmap(clonedTo.getImgg());
                }
                mProgressDialog.cancel();
                clonedTo.setVideoPath(videoPath);
                (position == 0 ? Constantdata.postDescription.ivLeftPhoto : Constantdata.postDescription.ivRightPhoto).setTag(new String[]{pathname, videoPath});
                // As in getGalleryVideo, the slot is tagged with {thumbnail file, video path} and
                // the entry is replaced before closing.
                Constantdata.POST_PHOTO_NEW_ACTIVITY.img_bitphoto.set(position,
                        clonedTo);
                finish();


            }

        }

    }

    /**
     * thumbnail is set by the code 5 branch; compressor and furi by compressVideo.
     */
    Bitmap thumbnail;
    public Compressor compressor;
    Uri furi;

    /**
     * Re-encodes the video into a new timestamped file under FFMPEG_VIDEO; only on success does
     * that file become the entry's video path and the screen close. Load or run failures close the
     * dialog with a toast and the entry stays unchanged.
     */
    public void compressVideo(final Uri videoPath, final Bitmap_img clonedTo) {
        // The work is posted to the UI thread, so the dialog and views are touched there whatever
        // thread calls compressVideo.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.show();
                // furi keeps the source URI in a field so it outlives this call.
                furi = videoPath;
                String inputPath = videoPath.toString();
                final String outputPath = Environment
                        .getExternalStorageDirectory().toString() + "/FFMPEG_VIDEO";
                File file = new File(outputPath);
                file.mkdirs();
                File videoFile = new File(file, "VIDEO" + System.currentTimeMillis() + ".mp4");
                // A same-millisecond name clash deletes the existing file and takes a new
                // timestamp.
                if (videoFile.exists()) {
                    videoFile.delete();
                    videoFile = new File(file, "VIDEO" + System.currentTimeMillis() + ".mp4");
                }

                // Kept final so the success callback can record it as the entry's new video path.
                final String path2 = videoFile.getPath();

                List<String> cmd = new ArrayList<>();


                StringBuilder cmdStr = new StringBuilder();

                cmd.add("-y"); // Always overwrite any existing output
                cmd.add("-i"); // Input options start here
                cmd.add(inputPath);
                cmd.add("-strict");
                cmd.add("experimental");
                // The options scale to 300x240 at 25 frames per second with a 3:4 aspect flag and
                // encode MPEG-4 video at 2097152 bit/s (2 × 1024 × 1024). Audio is resampled to 2
                // channels at 22050 Hz and 48000 bit/s.
                cmd.add("-s");
                cmd.add("300x240");
                cmd.add("-r");
                cmd.add("25");
                cmd.add("-aspect");
                cmd.add("3:4");
                cmd.add("-vcodec");
                cmd.add("mpeg4");
                cmd.add("-b");
                cmd.add("2097152");
                cmd.add("-ab");
                cmd.add("48000");
                cmd.add("-ac");
                cmd.add("2");
                cmd.add("-ar");
                cmd.add("22050");

                cmd.add(path2);
                for (String s : cmd) {
                    cmdStr.append(s);
                    cmdStr.append(" ");
                }
                final String[] cme = cmd.toArray(new String[cmd.size()]);
                compressor = new Compressor(ZoomImageActivity.this);
                // execCommand is only issued once loadBinary reports success; a load failure skips
                // it and ends in the toast below.
                compressor.loadBinary(new InitListener() {
                    @Override
                    public void onLoadSuccess() {
                        compressor.execCommand(cme, new CompressListener() {
                            @Override
                            public void onExecSuccess(String message) {
                                Log.i("success", message);
                                // On success the preview gets the entry's existing image, since
                                // the thumbnail is unchanged; only the video path moves to the
                                // compressed file.
                                if (position == 0) {
                                    Constantdata.postDescription.ivLeftPhoto
                                            .setImageBitmap(clonedTo.getImgg());
                                } else {
                                    Constantdata.postDescription.ivRightPhoto
                                            .setImageBitmap(clonedTo.getImgg());
                                }
                                mProgressDialog.cancel();
                                Uri vidUri = Uri.parse(path2);
                                clonedTo.setVideoPath(path2);
                                Constantdata.POST_PHOTO_NEW_ACTIVITY.img_bitphoto.set(position,
                                        clonedTo);
                                finish();
                            }

                            @Override
                            public void onExecFail(String message) {
                                Log.i("fail", message);
                                mProgressDialog.cancel();
                                Toast.makeText(ZoomImageActivity.this, "Could not compress the video",
                                        Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onExecProgress(String message) {
                                // Progress lines are only logged, and the dialog text does not
                                // change.
                                Log.i("progress", message);
                            }
                        });
                    }

                    @Override
                    public void onLoadFail(String reason) {
                        Log.i("fail", reason);
                        mProgressDialog.cancel();
                        Toast.makeText(ZoomImageActivity.this, "Could not compress the video",
                                Toast.LENGTH_SHORT).show();
                    }
                });


            }
        });

    }

    /**
     * Returns retVal turned by the file's EXIF orientation (90, 180 or 270 degrees; any other value
     * leaves it as it is), leaving retVal untouched; the orientation defaults to 1 when the file
     * cannot be read.
     */
    public static Bitmap resetBitmapOrientation(String photoPath, Bitmap retVal){

        // 1 is the EXIF value for normal orientation, and also the fallback when the tag is
        // absent.
        int rotate = 1;
        try {
            ExifInterface exif = new ExifInterface(photoPath);
            rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e ) {
            e.printStackTrace();

        }

        Matrix matrix = new Matrix();
        // For example, a file tagged ORIENTATION_ROTATE_90 (value 6) gets a 90-degree turn.
        matrix.postRotate(rotate == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : rotate == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : rotate == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
        // With filtering on, a 90 or 270 degree turn swaps the sides, so a 4000x3000 bitmap comes
        // back as 3000x4000.
        return Bitmap.createBitmap(retVal, 0, 0, retVal.getWidth(), retVal.getHeight(), matrix, true);

    }

    /**
     * Writes bmp as JPEG at quality 100 to a timestamped file in the storage root; returns null if
     * writing fails.
     */
    protected static File savebitmap(Bitmap bmp) {
        // Files go directly into the storage root, which mkdirs creates if it is missing.
        String extStorageDirectory = Environment.getExternalStorageDirectory()
                .toString();
        OutputStream outStream = null;
        File file = new File(extStorageDirectory);


        file.mkdirs();
        File mFile1 = new File(file, "img" + System.currentTimeMillis()
                + ".png");

        // A same-millisecond name clash deletes the older file before a new timestamp is taken.
        if (mFile1.exists()) {
            mFile1.delete();
            mFile1 = new File(file, "img" + System.currentTimeMillis() + ".png");
        }
        try {
            outStream = new FileOutputStream(mFile1);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            return mFile1;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


}
