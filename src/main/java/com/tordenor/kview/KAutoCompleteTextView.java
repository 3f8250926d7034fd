/*
 * Autocomplete field in which picking a suggestion replaces only the text after the last '@'.
 */
package com.tordenor.kview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class KAutoCompleteTextView extends AutoCompleteTextView {

	public KAutoCompleteTextView(Context context) {
		super(context);
	}

	public KAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void replaceText(CharSequence text) {
		String oldText = getText().toString();
		// For "hi @jo" and the suggestion "john", lastIndexOf gives 3, so the field becomes "hi
		// @john ". With no '@' the index is -1 and the whole text is replaced.
		setText(oldText.substring(0, oldText.lastIndexOf('@') + 1) + text + " ");
		setSelection(getText().length());
	}
}
