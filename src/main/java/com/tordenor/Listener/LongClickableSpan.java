/*
 * Adds onLongClick to ClickableSpan, so one movement method can call either gesture on the same
 * span.
 */
package com.tordenor.Listener;

import android.text.style.ClickableSpan;
import android.view.View;

public abstract class LongClickableSpan extends ClickableSpan {
    @Override
    public abstract void onClick(View textView);

    public abstract void onLongClick(View textView);
}
