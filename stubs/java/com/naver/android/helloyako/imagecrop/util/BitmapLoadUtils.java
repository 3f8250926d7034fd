/*
 * Stand-in for the helloyako ImageCropView library's bitmap loading helper, which no registry serves.
 * Resolves gallery uris to file paths and decodes image files sampled down to a requested size.
 */
package com.naver.android.helloyako.imagecrop.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class BitmapLoadUtils {

    /** "file" (or scheme-less) uris give their path, "content" uris the MediaStore DATA column. */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) return uri.getPath();
        if (!"content".equals(scheme)) return null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) return null;
        try {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index);
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Decodes the file so that it fits within reqWidth x reqHeight keeping its aspect ratio (a side
     * given as 0 or less is not limited). With useExif the EXIF orientation is applied, so the
     * result is upright. Returns null when the file cannot be decoded.
     */
    public static Bitmap decode(String path, int reqWidth, int reqHeight, boolean useExif) {
        if (path == null) return null;
        if (path.startsWith("file://")) path = path.substring(7);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

        int rotation = useExif ? getExifRotation(path) : 0;
        int w = opts.outWidth;
        int h = opts.outHeight;
        if (rotation == 90 || rotation == 270) {
            int t = w;
            w = h;
            h = t;
        }
        float scale = 1f;
        if (reqWidth > 0) scale = Math.min(scale, reqWidth / (float) w);
        if (reqHeight > 0) scale = Math.min(scale, reqHeight / (float) h);
        int sample = 1;
        while (sample * 2 * scale <= 1f) sample *= 2;

        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) return null;

        // What sampling left over: scale down to the box and rotate upright in one pass
        float rest = Math.min(1f, scale * sample);
        if (rest >= 1f && rotation == 0) return bitmap;
        Matrix m = new Matrix();
        m.postScale(rest, rest);
        m.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (result != bitmap) bitmap.recycle();
        return result;
    }

    private static int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
