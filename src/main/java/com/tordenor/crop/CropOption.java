/*
 * Plain holder pairing a label and icon with the intent of a crop-capable app.
 */
package com.tordenor.crop;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {

	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;

}
