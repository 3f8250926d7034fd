package com.tordenor.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import com.naver.android.helloyako.imagecrop.view.ImageCropView;
import com.tordenor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CropActivity_new_one extends Activity {
    private ImageCropView imageCropView;
    /**
     * Uses the same tag text as CropActivity_new, so log lines from the two screens cannot be told
     * apart by tag.
     */
    public static final String TAG = "CropActivity_new";
    FrameLayout frame;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_new);

        imageCropView = findViewById(R.id.image);

        Uri uri = getIntent().getData();


        // Unlike the other crop screen, this one does no download, so the URI is expected to point
        // to a local file.
        imageCropView.setImageFilePath(uri.toString().replace("file://", ""));
        // Square crop
        imageCropView.setAspectRatio(1, 1);

        findViewById(R.id.crop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while the image is being zoomed are ignored.
                if(!imageCropView.isChangingScale())
                {
                    Bitmap b=imageCropView.getCroppedImage();
                    bitmapConvertToFile(b);
                    // The last write's file is kept; it is null if compression or the file write
                    // failed.
                    Constantdata.imagefile = bitmapConvertToFile(b);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });


    }

    /**
     * Multiplies by display density and rounds, e.g. 15 dp at density 1.5 gives 23 px (22.5
     * rounded).
     */
    private int dpToPx(int dp) {
        return Math.round(dp *
                (getApplicationContext().getResources().getDisplayMetrics().density));
    }


    /**
     * Returns true when the view's bitmap is large enough in either direction, e.g. 800x300 with
     * w=500 and h=500 is true because the width alone meets the limit.
     */
    private boolean isPossibleCrop(int w,int h){
        Bitmap b=imageCropView.getViewBitmap();
        int[] dimen=new int[2];
        dimen[0]=b.getWidth();
        dimen[1]=b.getHeight();
        if(dimen[0]>=w || dimen[1]>=h)
            return true;
        else
            return false;

    }


    /**
     * Same naming and scanning as the other crop screen; null is returned if writing failed.
     */
    public File bitmapConvertToFile(Bitmap bitmap) {
        File sd = null;
        File dest = null;
        FileOutputStream output = null;

        try {
            // The name comes from second-level time, so saves within one second share a file name.
            sd = new File(Environment.getExternalStoragePublicDirectory("image_crop_sample"), "");
            if (!sd.exists()) sd.mkdir();

            String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            dest = new File(sd, "IMG_" + fileName + ".jpg");

            output = new FileOutputStream(dest);
            // Returning here still runs the finally block, which closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) return null;

            // The scan makes the JPEG show up in media apps; the callbacks do no work.
            MediaScannerConnection.scanFile(this, new String[]{dest.getAbsolutePath()}, null, new
                    MediaScannerConnection.MediaScannerConnectionClient() {
                        @Override
                        public void onMediaScannerConnected() {
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            CropActivity_new_one.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                    });

            return dest;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Closing happens on every exit, so the returned file is complete on disk.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (Exception ignore) {

            }
        }
        return null;
    }
}
