// Stand-in for com.rockerhieu.emojicon (Emojicon library), which is not served by Maven here:
// written from the app's calls, only the members that it uses. Emoji are drawn by the platform.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText for text holding emoji; EmojiconsFragment types into it.
 */
public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
