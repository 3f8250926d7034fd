/*
 * Writes bitmaps to PNG files on external storage, and loads a gallery image as a Bitmap by
 * resolving its content Uri to a file path. Save failures are only logged, and a File is returned
 * anyway.
 */
package com.tordenor.utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

	/**
	 * Always writes to the one file temp.png in the external storage root, so each call replaces
	 * the previous result.
	 */
	public static File savebitmap(Bitmap bmp) {
		File f = Environment.getExternalStorageDirectory();

		File Imgfile = new File(f, "temp" + ".png");

		if (Imgfile.exists()) {
			Imgfile.delete();
			Imgfile = new File(f, "temp" + ".png");
			Log.e("file exist", "" + Imgfile + ",Bitmap= " + "temp");
		}

		try {
			FileOutputStream out = new FileOutputStream(Imgfile);
			// The quality value is ignored for PNG because PNG is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("exception", "" + e);
		}

		Log.e("file ", "" + Imgfile);
		return Imgfile;
	}

	/**
	 * Returns a File for the given path whether or not the write succeeded.
	 */
	public static File savebitmap(Bitmap bmp, String path) {

		try {
			FileOutputStream out = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("exception", "" + e);
		}

		Log.e("file ", "" + path);
		return new File(path);
	}

	/**
	 * Expects the query to return at least one row with the DATA column. The method reads the
	 * first row and decodes the file path stored there.
	 */
	public static Bitmap getBitmapFromGalleryData(Uri uri, Context context) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String picturePath = cursor.getString(columnIndex);
		cursor.close();
		return BitmapFactory.decodeFile(picturePath);
	}
}
