package app.resources;

import com.quadeno.mms.R;

/**
 * Theme attributes that DelegatedDialog resolves: DIALOG_THEME is appcompat's dialogTheme.
 */
public final class Attrs {
    public static final int DIALOG_THEME = R.attr.dialogTheme;

    private Attrs() {
    }
}
