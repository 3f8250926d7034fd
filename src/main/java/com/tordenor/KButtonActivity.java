/*
 * Shows one KButton, created in code and given a click listener, as the activity's entire content
 * view.
 */
package com.tordenor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tordenor.kview.KButton;

public class KButtonActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		KButton btn = new KButton(this);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

            }
        });
		setContentView(btn);
	}
}
