/*
 * Shows one image full screen in a zoomable view, loaded from the "ImagePaths" intent extra, with
 * a back button that acts like the system back key.
 */
package com.tordenor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.kview.TouchImageView;
import com.tordenor.app.TordenorApp;

public class Full_ImageView_Activity extends Activity implements
		View.OnClickListener {
	private String imagePath = null;
	Button full_img_back_btn;
	
	RelativeLayout img_container_lnr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindowManager().getDefaultDisplay();
		setContentView(R.layout.activity_full_imgvw);

		img_container_lnr = findViewById(R.id.img_container_lnr);
		
		full_img_back_btn = findViewById(R.id.full_img_back_btn);
		full_img_back_btn.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		// Missing extras or a missing extra both leave imagePath null.
		imagePath = (extras == null) ? null : (String) extras.get("ImagePaths");
		//Call Java class that handle Zoom operation
		final TouchImageView imageView = findViewById(R.id.full_imgView);
		  // Lets the user zoom up to twelve times the fitted size.
		  imageView.setMaxZoom(12f);
		// With no path only a toast appears and the view stays empty.
		if (imagePath == null) {
			Toast.makeText(this, "Sorry, You don't have image.",
					Toast.LENGTH_SHORT).show();
			
		} else {
			TordenorApp.imageLoader.displayImage(imagePath, imageView);
			
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Reuses onBackPressed, so the button and the back key both finish the activity.
		if (v == full_img_back_btn) {
			onBackPressed();
		}
	}
}
