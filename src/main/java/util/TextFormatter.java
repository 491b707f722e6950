package util;

import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Formats message text for display: web addresses, e-mail addresses and phone numbers become
 * links.
 */
public final class TextFormatter {

    private static final TextFormatter INSTANCE = new TextFormatter();

    private TextFormatter() {
    }

    public static TextFormatter getInstance() {
        return INSTANCE;
    }

    /** A copy of text with link spans added; the text itself is unchanged. */
    public CharSequence format(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return spannable;
    }
}
