/*
 * A base activity that scales the text of common widgets according to the "pref_key_text_size"
 * preference. onCreate reads the setting, and onCreateView uses it during layout inflation to
 * build the listed widget types itself and multiply their text size. onResume relaunches the
 * activity when the stored setting no longer matches, so new inflation applies the new size. A
 * reflective helper can also clear the framework's permanent-menu-key flag.
 */
package com.quadeno.mms.ui.custom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.quadeno.mms.view.NewRobotoEditText;
import com.quadeno.mms.view.NewRobotoTextView;

import java.lang.reflect.Field;

import app.prefs.PrefUtils;

public class ThemableActivity extends AppCompatActivity {
    /**
     * Framework widgets are inflated under their simple names and custom views under fully
     * qualified names, so each kind is matched that way.
     */
    private static final String textViewName = TextView.class.getSimpleName();
    private static final String editTextName = EditText.class.getSimpleName();
    private static final String checkBoxName = CheckBox.class.getSimpleName();
    private static final String radioButtonName = RadioButton.class.getSimpleName();
    private static final String buttonName = Button.class.getSimpleName();
    private static final String robotoTextViewName = NewRobotoTextView.class.getName();
    private static final String robotoEditTextName = NewRobotoEditText.class.getName();
    private static final String emojiconTextViewName = EmojiconTextView.class.getName();
    private static final String emojiconEditTextName = EmojiconEditText.class.getName();

    private String textSizeSetting;

    /**
     * Writes a private static field of ViewConfiguration through reflection; any exception, such
     * as a missing field, is swallowed and nothing changes.
     */
    protected void disablePermanentMenuKey() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }
    }

    public ThemableActivity() {
        // "1", the unscaled setting, applies until onCreate reads the preference.
        textSizeSetting = "1";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read before layout inflation, because onCreateView decides scaling from this
        // field.
        textSizeSetting = PrefUtils.getString(this, "pref_key_text_size", "1");
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // "1" means normal size, so inflation is left to the default path.
        if ("1".equals(textSizeSetting))
            return super.onCreateView(name, context, attrs);

        TextView view = null;

        if (textViewName.equals(name))
            view = new TextView(context, attrs);

        else if (editTextName.equals(name)) {
            view = new AppCompatEditText(context, attrs);
        } else if (checkBoxName.equals(name)) {
            view = new AppCompatCheckBox(context, attrs);
        } else if (radioButtonName.equals(name)) {
            view = new AppCompatRadioButton(context, attrs);
        } else if (buttonName.equals(name)) {
            view = new AppCompatButton(context, attrs);
        } else if (robotoTextViewName.equals(name))
            view = new NewRobotoTextView(context, attrs);

        else if (robotoEditTextName.equals(name))
            view = new NewRobotoEditText(context, attrs);

        else
            if (emojiconTextViewName.equals(name))
            view = new EmojiconTextView(context, attrs);

        else
            if (emojiconEditTextName.equals(name))
            view = new EmojiconEditText(context, attrs);

        // Example: a 20px size becomes 25px under "2", and 17px under any other value except "1".
        // Applying it in pixels keeps the scaled value from being density-converted a second time.
        if (view != null) {
            float size = view.getTextSize();
            size *= "2".equals(textSizeSetting) ? 1.25f : 0.85f;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            return view;
        }

        // Names not in the list are inflated unscaled.
        return super.onCreateView(name, context, attrs);
    }


    @Override
    protected void onResume() {
        super.onResume();
        String setting = PrefUtils.getString(this, "pref_key_text_size", "1");
        if (setting != textSizeSetting) {
            // The activity finishes and restarts with its own intent, so its views inflate again
            // with the current size.
            finish();

            // Called around both the finish and the start to suppress the exit and enter
            // animations.
            overridePendingTransition(0, 0);
            startActivity(getIntent()
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
            overridePendingTransition(0, 0);
        }
    }
}
