// Stand-in for com.rockerhieu.emojicon (Emojicon library), which is not served by Maven here:
// written from the app's calls, only the members that it uses. Emoji are drawn by the platform.
package com.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for text holding emoji.
 */
public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
