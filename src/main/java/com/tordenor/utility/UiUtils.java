package com.tordenor.utility;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/*
 *
 * helpers for the look of screens
 *
 * */
public class UiUtils {

    private UiUtils() {
    }

    /**
     * Gives the fragment's view the theme's background, so a fragment added over another hides it.
     */
    public static void setFragmentDefaultBackground(Fragment fragment) {
        View view = fragment.getView();
        if (view == null || fragment.getActivity() == null) {
            return;
        }
        TypedValue value = new TypedValue();
        fragment.getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        view.setBackgroundColor(value.data);
    }

    /**
     * Moves the view below an action bar that overlays the content.
     */
    public static void adjustMarginAccordingToActionBarSize(View view) {
        TypedValue value = new TypedValue();
        int height = 0;
        if (view.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, value, true)) {
            height = TypedValue.complexToDimensionPixelSize(value.data, view.getResources().getDisplayMetrics());
        }
        setTopMargin(view, height);
    }

    public static void clearAdjustmentActionBarOverlayMargin(View view) {
        setTopMargin(view, 0);
    }

    private static void setTopMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = margin;
        view.setLayoutParams(params);
    }
}
