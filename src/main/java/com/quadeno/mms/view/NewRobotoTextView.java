package com.quadeno.mms.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's text view. getTypeface hands out the Roboto faces ("light", "normal", "medium") that
 * the screens set on their own views, each created once and shared.
 */
public class NewRobotoTextView extends TextView {

    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public NewRobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewRobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any style other than "light" or "medium" gives the regular face.
     */
    public static Typeface getTypeface(Context context, String style) {
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(style);
            if (typeface == null) {
                final String family;
                if ("light".equals(style)) {
                    family = "sans-serif-light";
                } else if ("medium".equals(style)) {
                    family = "sans-serif-medium";
                } else {
                    family = "sans-serif";
                }
                typeface = Typeface.create(family, Typeface.NORMAL);
                typefaces.put(style, typeface);
            }
            return typeface;
        }
    }
}
