package com.quadeno.mms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's edit text, the input counterpart of NewRobotoTextView; ThemableActivity scales its text
 * size with the text size setting.
 */
public class NewRobotoEditText extends EditText {

    public NewRobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
