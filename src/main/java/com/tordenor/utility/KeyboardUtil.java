/*
 * Static helpers for the soft keyboard: hide it for the focused view, show it for a given view,
 * and watch whether it is open. Detection is a global-layout listener on the content view that
 * compares its height with the root view's height on each layout pass. setKeyBoardAppearListener
 * stores that listener in the content view's tag, and removeKeyBoardAppearListener reads it back
 * from there. The two calls must therefore be paired, and nothing else may overwrite that tag
 * between them.
 */
package com.tordenor.utility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;

public class KeyboardUtil {

    /**
     * Only static helpers; no instances.
     */
    private KeyboardUtil(){}

    public static void hideKeyBoard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token, so the keyboard is left as it is.
        if (view == null) return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    public static void showSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the input method shows the keyboard for the focused
        // view.
        view.requestFocus();
        imm.showSoftInput(view, 0);

    }

    public interface OnKeyBoardAppearListener {
        void onKeyBoardAppear();

        void onKeyBoardDisappear();
    }

    public static void setKeyBoardAppearListener(final AppCompatActivity activity,
                                                 final OnKeyBoardAppearListener onKeyBoardAppearListener) {
        final View activityRootView =
                activity.findViewById(android.R.id.content);

        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Space the content view lost, minus the action bar, e.g. root 1920, content 1000,
                // bar 168 gives 752, which counts as an open keyboard. The activity must have a
                // support action bar.
                int heightDiff = activityRootView.getRootView().getHeight()
                        - activityRootView.getHeight()
                        - activity.getSupportActionBar().getHeight();

                // The threshold is 100 raw pixels, not dp, and one callback fires on every layout
                // pass, so the same state can be reported many times.
                if (heightDiff > 100) {
                    if (onKeyBoardAppearListener != null) {
                        onKeyBoardAppearListener.onKeyBoardAppear();
                    }
                } else {
                    if (onKeyBoardAppearListener != null) {
                        onKeyBoardAppearListener.onKeyBoardDisappear();
                    }
                }
            }
        };

        // Keep the listener on the root view so it can be removed later
        activityRootView.setTag(layoutListener);
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    public static void removeKeyBoardAppearListener(AppCompatActivity activity) {
        View view = activity.findViewById(android.R.id.content);
        // Removes whatever listener sits in the tag; it works only after setKeyBoardAppearListener
        // has run on this activity.
        view.getViewTreeObserver().removeGlobalOnLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) view.getTag());
    }
}
