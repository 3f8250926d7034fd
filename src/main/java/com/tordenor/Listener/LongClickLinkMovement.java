package com.tordenor.Listener;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LongClickLinkMovement extends LinkMovementMethod {

    private int lastX = 0;
    private int lastY = 0;
    private Long lastClickTime = 0L;

    private static LongClickLinkMovement sInstance;


    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
            return super.onTouchEvent(textView, spannable, event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        // distance moved since the previous touch event
        int finalDistanceX = Math.abs(x - lastX);
        int finalDistanceY = Math.abs(y - lastY);
        lastX = x;
        lastY = y;

        // Turn x,y coordinates into text offset
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();

        x += textView.getScrollX();
        y += textView.getScrollY();
        Layout layout = textView.getLayout();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);

        // Find the spans located at this text offset
        // Notes : We can have several ones since we can have spans which covers more than
        // 1 character
        LongClickableSpan[] clickableSpans = spannable.getSpans(offset, offset, LongClickableSpan.class);

        // If span(s) has been found at this position, send the appropriate event
        if (clickableSpans.length != 0) {
            if (action == MotionEvent.ACTION_UP) {
                // combined onClick with Long Touch simulation here
                if ((System.currentTimeMillis() - lastClickTime) < 400) {
                    clickableSpans[0].onClick(textView);
                } else if (finalDistanceX < 10 && finalDistanceY < 10) {
                    clickableSpans[0].onLongClick(textView);
                }
            } else if (action == MotionEvent.ACTION_DOWN) {
                // select the span for ACTION_DOWN to indicate activation...
                Selection.setSelection(spannable,
                        spannable.getSpanStart(clickableSpans[0]),
                        spannable.getSpanEnd(clickableSpans[0]));
                lastClickTime = System.currentTimeMillis();
            }
            return true;
        } else {
            // Nothing to do when there is no span on the given offset
            return super.onTouchEvent(textView, spannable, event);
        }
    }

    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new LongClickLinkMovement();

        return sInstance;
    }
}
