/*
 * App-wide static holder. It keeps request codes for the camera, file, gallery-video and video
 * intents, references to live activities and fragments, shared lists and flags, and helpers that
 * save bitmaps and persist two preference strings. Every field is static and shared across the
 * process, so a reference or flag set by one screen is seen by every reader until it is
 * reassigned. setUserData and getData copy the tagList and userList strings between userPrefrance
 * and the default SharedPreferences. getData has to run first, because setUserData does nothing
 * while userPrefrance is null.
 */
package com.tordenor.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.tordenor.BlockUsersFragment;
import com.tordenor.ChatFragment;
import com.tordenor.FbFollowFragment;
import com.tordenor.FullScreenImageFragment;
import com.tordenor.HomeActivity;
import com.tordenor.Home_fragment;
import com.tordenor.MainActivity;
import com.tordenor.PostDescription;
import com.tordenor.PostPhotoNewActivity;
import com.tordenor.ProfileActivity;
import com.tordenor.ProfileFragment;
import com.tordenor.SearchItemsWithHashtagFragment;
import com.tordenor.SearchNewActivity;
import com.tordenor.SearchNewFragment;
import com.tordenor.SinglePostWithCommentsFragment;
import com.tordenor.TabActivity;
import com.tordenor.ViewFoughtBattleFragment;
import com.tordenor.ZoomImageActivity;
import com.tordenor.pojo.HashTag;
import com.tordenor.pojo.User;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Constantdata {

	/**
	 * Null until getData creates it. It holds the strings stored under the keys "tagList" and
	 * "userList".
	 */
	public static UserPrefrance userPrefrance;
	/**
	 * These object lists are separate from the string copies held in userPrefrance; nothing in
	 * this class converts between the two.
	 */
	public static List<User> userList = new ArrayList<User>();
	public static List<HashTag> tagList = new ArrayList<HashTag>();
	public static MainActivity mainActivity;

	public static ZoomImageActivity zoomImageActivity;

	/**
	 * Request codes 1, 3, 4 and 5 are all different, so one result handler can tell the four kinds
	 * of request apart.
	 */
	public static final int PICK_FROM_CAMERA = 1;
	public static final int PICK_FROM_FILE = 3;
	public static Uri mImageCaptureUri;

	/**
	 * Things required for capturing video
	 */
	public static final int REQUEST_TAKE_GALLERY_VIDEO = 4;
	public static final int REQUEST_TAKE_VIDEO = 5;
	public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

	public static PostPhotoNewActivity POST_PHOTO_NEW_ACTIVITY;

	public static boolean calling_fb = false;
	public static File deletefile;

	public static SearchNewActivity searchNewActivity;

	public static ProfileFragment profragment;

	public static FbFollowFragment fbfollowfrag;
	public static FullScreenImageFragment fscreenimgfrag;

	public static HomeActivity homeactivity;

	public static Home_fragment home_fragment;
	public static boolean signupbool = false;

	public static ProfileActivity profileActivity;
	public static boolean dispalaybool = false;
	public static boolean submerchantbool = false;
	public static boolean myphotobool = false;
	public static BlockUsersFragment blockUsersFragment;
	public static boolean isBack = false;
	public static File imagefile;
	public static String hashTag = "";

	public static SearchItemsWithHashtagFragment SearchItemsWithHashtagFragment;
	public static Bitmap bitmapFile;

	public static List<HashTag> hashtagList = new ArrayList<HashTag>();

	public static TabActivity tabActivity;

	public static SearchNewFragment searchNewFragment;

	public static PostDescription postDescription;

	public static SinglePostWithCommentsFragment singleppostfrag;

	public static ViewFoughtBattleFragment ViewFoughtBattleFragment;

	public static ChatFragment chatFragment;

	public static File savebitmap(Bitmap bmp) {
		String extr = Environment.getExternalStorageDirectory().toString();

		// The name is "img" followed by System.currentTimeMillis() and ".png". If that file
		// already exists, it is deleted and the name is rebuilt from a fresh reading of the time.
		String s = "img" + System.currentTimeMillis() + ".png";
		File f = new File(extr, s);
		if (f.exists()) {
			f.delete();
			f = new File(extr, "img" + System.currentTimeMillis() + ".png");
		}

		try {
			FileOutputStream fos = new FileOutputStream(f);
			// Compresses as JPEG at top quality. If any step throws, the method returns null
			// instead of a File.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			return f;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * commit writes the two strings synchronously and replaces any values already stored under
	 * those keys.
	 */
	public static void setUserData(Context context) {
		if (userPrefrance == null)
			return;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("tagList", userPrefrance.tagList);
		editor.putString("userList", userPrefrance.userList);

		editor.commit();

	}

	public static void getData(Context context) {
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
		if (userPrefrance == null)
			userPrefrance = new UserPrefrance();

		// A key that has never been saved reads back as "", so after getData both strings are
		// non-null.
		userPrefrance.tagList = pre.getString("tagList", "");
		userPrefrance.userList = pre.getString("userList", "");
	}

	/**
	 * Saves into the public "image_crop_sample" directory under a name of the form IMG_ plus
	 * yyyyMMddHHmmss plus .jpg, so names only change once per second.
	 */
	public static File bitmapConvertToFile(Bitmap finalBitmap, Activity activity) {
		File file = null;
		FileOutputStream fos = null;
		try {
			File root = new File(Environment.getExternalStoragePublicDirectory("image_crop_sample"), "");
			if (!root.exists()) {
				// mkdir creates this single directory level only.
				root.mkdir();
			}
			String fname = "IMG_" + new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()) + ".jpg";
			// file is assigned before the stream opens, so if opening or compressing throws, the
			// File object is still returned.
			file = new File(root, fname);
			fos = new FileOutputStream(file);
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			MediaScannerConnection.scanFile(activity, new String[] { file.getAbsolutePath() }, null,
					new MediaScannerConnection.MediaScannerConnectionClient() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
						}

						@Override
						public void onMediaScannerConnected() {
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Flushes and closes the stream on both the success and the failure path, and ignores
			// any error raised while doing so.
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (Exception e) {
			}
		}
		return file;
	}
}
