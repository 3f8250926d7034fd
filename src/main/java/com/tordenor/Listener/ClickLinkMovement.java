/*
 * A LinkMovementMethod that turns touches on ClickableText spans into clicks. It maps the touch
 * point to a character offset, selects the span on press and calls its onClick on release, and
 * leaves other touches to the base class. One shared instance is handed out by getInstance.
 */
package com.tordenor.Listener;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickLinkMovement extends LinkMovementMethod {
    private static ClickLinkMovement sInstance;

    @Override
    public boolean onTouchEvent(
            final TextView widget, final Spannable buffer, final MotionEvent event) {
        final int action = event.getAction();

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts the view-relative point into layout coordinates; for example, a touch at x=50
        // with 20 px left padding and 10 px horizontal scroll gives x=40.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // Looks only for ClickableText spans; when spans overlap, the first one returned is used.
        final ClickableText[] clickableText =
                buffer.getSpans(off, off, ClickableText.class);

        if (clickableText.length != 0) {
            if (action == MotionEvent.ACTION_UP) {
                clickableText[0].onClick(widget);
            } else if (action == MotionEvent.ACTION_DOWN) {
                Selection.setSelection(buffer,
                        buffer.getSpanStart(clickableText[0]),
                        buffer.getSpanEnd(clickableText[0]));
            }
            // Consuming every event over a span, moves included, keeps the base class from
            // handling it as well.
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Created on first call and shared by every TextView; it keeps no per-view state.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new ClickLinkMovement();
        }

        return sInstance;
    }
}
