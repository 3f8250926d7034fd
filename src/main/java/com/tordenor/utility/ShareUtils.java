/*
 * Builds ACTION_SEND intents for sharing. One path looks up an installed activity by package-name
 * substring and sends text straight to that component; the other saves a bitmap to a file and
 * offers it as a PNG stream, captioned with the logged-in username.
 */
package com.tordenor.utility;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.tordenor.jsonparser.LoginJsonParser;

import java.util.List;

public class ShareUtils {
	/**
	 * Returns the first resolving activity whose package name contains the given text, or null
	 * when none matches; startAppInent dereferences its argument, so callers must check for null
	 * first.
	 */
	public static ResolveInfo getAppResolveInfo(Context mContext, Intent mIntent, String packageName){
		List<ResolveInfo> listAppInfo = mContext.getPackageManager().queryIntentActivities(mIntent, 0);
		for (int index = 0; index < listAppInfo.size(); index++) {
			ResolveInfo info = listAppInfo.get(index);
			if (info.activityInfo.packageName.contains(packageName)) {
				return info;
			}
		}
	return null;
	
	}
	public static void shareImageViaIntent(Activity act, Bitmap bitmap) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"Share Image by "
						+ LoginJsonParser.getUser().getUsername()
						+ "\nhttps://play.google.com/store/apps/details?id=com.tordenor");

		// BitmapUtils.savebitmap writes the image to a file first; the share carries a file Uri to
		// it.
		sharingIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(BitmapUtils.savebitmap(bitmap)));
		sharingIntent.setType("image/png");
		// The result comes back to the activity's onActivityResult under request code 55555.
		act.startActivityForResult(sharingIntent, 55555);

	}
	public static void startAppInent(Context context, ResolveInfo info,
			String[] to, String subject, String message) {

		Intent i = new Intent();
		i.setType("text/plain");
		// Targeting the component explicitly skips the system chooser.
		i.setComponent(new ComponentName(info.activityInfo.packageName,
				info.activityInfo.name));
		i.putExtra(Intent.EXTRA_EMAIL, to);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The link is appended with no separator, so callers should end message with a space or
		// newline.
		i.putExtra(Intent.EXTRA_TEXT,
				message + "https://play.google.com/store/apps/details?id=com.tordenor");
		i.setAction(Intent.ACTION_SEND);
		context.startActivity(i);
	}
	
}
