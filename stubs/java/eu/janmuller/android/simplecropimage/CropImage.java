/*
 * Stand-in for the simple-crop-image library's crop activity, which no registry serves.
 * Shows the image at "image-path" under a crop frame; Save writes the crop back to that file as a
 * JPEG (and returns it as "data" when "return-data" is set), Cancel returns without a change.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    private ImageCropView cropView;
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        imagePath = intent.getStringExtra("image-path");

        cropView = new ImageCropView(this);
        cropView.setImageFilePath(imagePath);
        // Only image-path, aspectX, aspectY, outputX, outputY, scale and return-data are read in
        // this stub; the library's crop activity also honours other extras such as circleCrop,
        // which are ignored here.
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        if (aspectX > 0 && aspectY > 0) cropView.setAspectRatio(aspectX, aspectY);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cropView.isChangingScale()) save();
            }
        });

        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void save() {
        Intent intent = getIntent();
        Bitmap crop = cropView.getCroppedImage();
        if (crop == null) {
            Toast.makeText(this, "Image could not be cropped", Toast.LENGTH_SHORT).show();
            return;
        }
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        if (outputX > 0 && outputY > 0 && intent.getBooleanExtra("scale", true)) {
            crop = Bitmap.createScaledBitmap(crop, outputX, outputY, true);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imagePath);
            crop.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Toast.makeText(this, "Image could not be saved", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignore) {
            }
        }
        Intent result = new Intent();
        if (intent.getBooleanExtra("return-data", false)) result.putExtra("data", crop);
        setResult(RESULT_OK, result);
        finish();
    }
}
