/*
 * Full-screen view of a single image search result. It reads an ImageResult passed as the "result"
 * serializable extra, loads its full-size URL into the image view with Picasso, shows its title,
 * and hides the action bar.
 */
package com.tordenor.image_search;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.tordenor.R;

public class ImageDisplayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        ImageView ivImage = findViewById(R.id.ivResult);
        TextView tvName = findViewById(R.id.tvImageName);
// get url and caption from extras
        ImageResult result = (ImageResult) getIntent().getSerializableExtra("result");
        String url = result.getFullUrl();
        // Picasso loads the image off the main thread and sets it into the view when it arrives.
        Picasso.with(this).load(url).into(ivImage);
        tvName.setText(result.getTitle());
        getSupportActionBar().hide();
    }
}
