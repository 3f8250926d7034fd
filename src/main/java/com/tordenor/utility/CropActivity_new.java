package com.tordenor.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.naver.android.helloyako.imagecrop.view.ImageCropView;
import com.tordenor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CropActivity_new extends Activity {
private ImageCropView imageCropView;
public static final String TAG = "CropActivity_new";
FrameLayout frame;


@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crop_new);

    imageCropView = findViewById(R.id.image);

    // The data URI is required: every branch below dereferences it.
    final Uri uri = getIntent().getData();

    try {
        // Remote images are downloaded, anything else is treated as a local file path
        if(!uri.toString().contains("file://") && uri.toString().contains("http")){
            // Downloaded off the UI thread, where Android allows no network access. If the
            // download throws, bitmap stays null and is still handed to the view.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap=null;
                    try {
                        bitmap = getBitmapFromURL(uri.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The lambda-style inner class can capture only a final or effectively final
                    // local, and bitmap is reassigned above, so it is copied here.
                    final Bitmap loaded=bitmap;
                    // The view may be touched only from the UI thread, so the result is posted
                    // back there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageCropView.setImageBitmap(loaded);
                        }
                    });
                }
            }).start();
        }else{
            imageCropView.setImageFilePath(uri.toString().replace("file://",""));
        }
    } catch (Exception e) {
        e.printStackTrace();
    }

    findViewById(R.id.crop_btn).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A tap during a pinch-zoom is ignored and the screen stays open.
                if(!imageCropView.isChangingScale())
                {
                    Bitmap b=imageCropView.getCroppedImage();
                    if(b!=null){
                        bitmapConvertToFile(b);
                        // The bitmap reference is stored before the file, so a reader sees the
                        // bitmap even if the file is null.
                        Constantdata.bitmapFile=b;
                        // Holds null when saving failed.
                        Constantdata.imagefile = bitmapConvertToFile(b);
                        setResult(RESULT_OK);

                    }
                    else{

                        setResult(RESULT_OK);
                        Toast.makeText(getApplicationContext(),"Image not crop successfully",Toast.LENGTH_SHORT).show();
                    }

                    finish();
                }
            }
            catch (Exception e){
                e.printStackTrace();
                setResult(RESULT_OK);
                Toast.makeText(getApplicationContext(),"Image not crop successfully",Toast.LENGTH_SHORT).show();
            }
        }
    });


}

/**
 * Scales by screen density, e.g. 10 dp at density 2.0 gives 20 px.
 */
private int dpToPx(int dp) {
    return Math.round(dp *
            (getApplicationContext().getResources().getDisplayMetrics().density));
}

/**
 * Blocks the calling thread (so never the UI thread) until download and decode finish; returns
 * null on IOException or when the stream cannot be decoded as an image.
 */
public static Bitmap getBitmapFromURL(String src) {
    try {
        URL url = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) url
                .openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        return BitmapFactory.decodeStream(input);
    } catch (IOException e) {
        return null;
    }
}

/**
 * Writes the bitmap as a quality-100 JPEG named IMG_yyyyMMddHHmmss.jpg in the public
 * "image_crop_sample" folder, then asks the media scanner to index it. Two calls within the same
 * second produce the same name, so the second write replaces the first.
 */
public File bitmapConvertToFile(Bitmap bitmap) {
    File sd = null;
    File dest = null;
    FileOutputStream output = null;
    try {
        sd = new File(Environment.getExternalStoragePublicDirectory("image_crop_sample"), "");
        // mkdir creates only this last folder level.
        if (!sd.exists()) sd.mkdir();
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        dest = new File(sd, "IMG_" + fileName + ".jpg");
        output = new FileOutputStream(dest);
        // The finally block still closes the stream when compression fails.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) return null;

        // Indexing makes the file visible to gallery apps; both callbacks are empty, so nothing
        // waits for the scan.
        MediaScannerConnection.scanFile(this, new String[]{dest.getAbsolutePath()}, null, new
                MediaScannerConnection.MediaScannerConnectionClient() {
                    @Override
                    public void onMediaScannerConnected() {
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        CropActivity_new.this.runOnUiThread(new Runnable() {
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
        // Runs on every exit, including after return dest, so the stream is flushed and closed
        // before the caller gets the file.
        try {
            if (output != null) {
                output.flush();
                output.close();
            }
        } catch (Exception ignore) {

        }
    }
    // Reached only when writing failed: no file is returned.
    return null;
}


}
