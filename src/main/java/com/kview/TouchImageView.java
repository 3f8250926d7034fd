/*
 * Keeps one Matrix as the image transform. fitImage resets it to a centred fit whenever the
 * drawable or the view size changes. Pinch and one-finger drag events post scale and translate
 * steps onto the same matrix. After every gesture step, applyMatrix maps the drawable bounds
 * through the matrix, posts the shift from correction() and pushes the matrix to the view. The
 * scale field tracks zoom relative to the fitted size, so 1 means fitted.
 */
package com.kview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose image fits the view and can be pinch-zoomed (between 1 and the max zoom)
 * and dragged; the image never leaves a gap at an edge it could cover.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Transform owned by this view and changed in place by every gesture; setImageMatrix is called
     * after each change so the view draws the new state.
     */
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted image, kept between 1 and maxZoom by onScale; fitImage sets it
     * back to 1.
     */
    private float scale = 1f;
    private float maxZoom = 3f;
    /**
     * Pointer position of the previous event, so each move translates by the delta only.
     */
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the matrix passed to setImageMatrix
        // instead of applying its own scaling.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the cumulative zoom: for example, scale 2.5 times a gesture factor of 1.6
                // gives 4.0, which is capped at 3 when maxZoom is 3.
                float newScale = Math.max(1f, Math.min(maxZoom, scale * detector.getScaleFactor()));
                // Only the ratio still allowed is applied: continuing the example, 3 / 2.5 = 1.2,
                // and once at the limit the factor is 1, so the matrix stops growing.
                float factor = newScale / scale;
                scale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Affects later pinches only; the current scale is not clamped again.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable may have another size, so the fit is recomputed and any zoom or pan is
        // dropped.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size, so a resize discards any zoom and pan.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first so it can track pinches; the switch below handles
        // only dragging.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with a single pointer and no pinch running, so a pinch's focus
                // movement is not also applied as a pan.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                // Updated even when no drag is applied, so the next move does not jump by the
                // distance covered during a pinch.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on dragging with the finger that stays down
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        return true;
    }

    /** Scales the image to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // With no view size, or with a drawable that has no intrinsic size (a colour drawable
        // reports -1), there is nothing to fit and the matrix keeps its last value.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        // Takes the smaller ratio so the whole image fits: a 2000x1000 image in a 1000x1000 view
        // gives min(0.5, 1) = 0.5, which is 1000x500.
        float fit = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.setScale(fit, fit);
        // Centres the scaled image: in that example the vertical offset is (1000 - 500) / 2 = 250
        // and the horizontal offset is 0.
        matrix.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /** Centres the image on an axis where it is smaller than the view, else closes any gap at the edges. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Maps the drawable bounds into view coordinates to find where the image edges are
            // after the last gesture step.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            matrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                    correction(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift along one axis. With viewSize 1000: an image 400 wide starting at 100
     * gives (1000 - 400) / 2 - 100 = 200, which centres it; an image 1500 wide starting at 50
     * gives -50, which closes the left gap; starting at -600 (end 900) gives 100, which closes the
     * right gap.
     */
    private static float correction(float start, float end, float viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
