/*
 * Stand-in for the emojicon library's auto-complete text box (com.rockerhieu.emojicon), which no registry serves.
 * A plain AutoCompleteTextView; the app uses only its AutoCompleteTextView and EditText members.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EmojiconAutoCompleteEditText extends AutoCompleteTextView {

    public EmojiconAutoCompleteEditText(Context context) {
        super(context);
    }

    public EmojiconAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconAutoCompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
