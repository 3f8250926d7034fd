/*
 * Stand-in for the helloyako ImageCropView library's crop view, which no registry serves.
 * Shows a bitmap under a centred crop frame of a set aspect ratio; the user drags and pinches the
 * image, and the part under the frame can be taken out of the original bitmap.
 */
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.naver.android.helloyako.imagecrop.util.BitmapLoadUtils;

public class ImageCropView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private final Matrix matrix = new Matrix();
    private final RectF frame = new RectF();
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private int aspectX = 1;
    private int aspectY = 1;
    private float minScale = 1f;
    private float lastX, lastY;
    private boolean changingScale;

    public ImageCropView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Unlike the library's view, which reads its own XML attributes such as outsideLayerColor and
     * the inner and outer grid modes and colours, this stub passes the attributes only to
     * ImageView and always draws a fixed dark shade and a plain white frame with no grid.
     */
    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        shadePaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                changingScale = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                float target = current * detector.getScaleFactor();
                target = Math.max(minScale, Math.min(minScale * MAX_ZOOM, target));
                matrix.postScale(target / current, target / current, detector.getFocusX(), detector.getFocusY());
                keepFrameCovered();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                changingScale = false;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        if (bm == null) {
            setImageDrawable(null);
        } else {
            super.setImageBitmap(bm);
        }
        resetImage();
    }

    /** Decodes the file, limited to the screen size and turned upright, and shows it. */
    public void setImageFilePath(String path) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int max = Math.max(dm.widthPixels, dm.heightPixels);
        setImageBitmap(BitmapLoadUtils.decode(path, max, max, true));
    }

    public void setAspectRatio(int aspectRatioWidth, int aspectRatioHeight) {
        if (aspectRatioWidth <= 0 || aspectRatioHeight <= 0) return;
        aspectX = aspectRatioWidth;
        aspectY = aspectRatioHeight;
        updateFrame();
        resetImage();
    }

    public boolean isChangingScale() {
        return changingScale;
    }

    /** The part of the original bitmap under the crop frame, or null when there is none. */
    public Bitmap getCroppedImage() {
        Drawable d = getDrawable();
        if (bitmap == null || d == null || frame.isEmpty()) return null;
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return null;
        RectF r = new RectF(frame);
        inverse.mapRect(r);
        // Drawable coordinates may differ from bitmap pixels when densities differ
        float sx = bitmap.getWidth() / (float) d.getIntrinsicWidth();
        float sy = bitmap.getHeight() / (float) d.getIntrinsicHeight();
        int left = Math.max(0, Math.round(r.left * sx));
        int top = Math.max(0, Math.round(r.top * sy));
        int right = Math.min(bitmap.getWidth(), Math.round(r.right * sx));
        int bottom = Math.min(bitmap.getHeight(), Math.round(r.bottom * sy));
        if (right <= left || bottom <= top) return null;
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    public Bitmap getViewBitmap() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrame();
        resetImage();
    }

    /** The largest rect of the aspect ratio that fits inside the view less a margin, centred. */
    private void updateFrame() {
        float margin = 16 * getResources().getDisplayMetrics().density;
        float availW = getWidth() - 2 * margin;
        float availH = getHeight() - 2 * margin;
        if (availW <= 0 || availH <= 0) {
            frame.setEmpty();
            return;
        }
        float fw = availW;
        float fh = fw * aspectY / aspectX;
        if (fh > availH) {
            fh = availH;
            fw = fh * aspectX / aspectY;
        }
        float left = (getWidth() - fw) / 2;
        float top = (getHeight() - fh) / 2;
        frame.set(left, top, left + fw, top + fh);
    }

    /** Scales the image so it just covers the frame and centres it on the frame. */
    private void resetImage() {
        matrix.reset();
        Drawable d = getDrawable();
        if (bitmap == null || d == null || frame.isEmpty()) {
            setImageMatrix(matrix);
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        minScale = Math.max(frame.width() / dw, frame.height() / dh);
        matrix.postScale(minScale, minScale);
        matrix.postTranslate(frame.centerX() - dw * minScale / 2, frame.centerY() - dh * minScale / 2);
        setImageMatrix(matrix);
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Keeps the scale at least minScale and moves the image so no part of the frame is empty. */
    private void keepFrameCovered() {
        Drawable d = getDrawable();
        if (d == null) return;
        float scale = currentScale();
        if (scale < minScale) {
            matrix.postScale(minScale / scale, minScale / scale, frame.centerX(), frame.centerY());
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float dx = 0, dy = 0;
        if (r.left > frame.left) dx = frame.left - r.left;
        else if (r.right < frame.right) dx = frame.right - r.right;
        if (r.top > frame.top) dy = frame.top - r.top;
        else if (r.bottom < frame.bottom) dy = frame.bottom - r.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || frame.isEmpty()) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Continue dragging with a finger that stays down
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!changingScale && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    keepFrameCovered();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                changingScale = false;
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame.isEmpty()) return;
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, frame.top, shadePaint);
        canvas.drawRect(0, frame.bottom, w, h, shadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }
}
