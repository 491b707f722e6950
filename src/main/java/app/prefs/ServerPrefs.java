package app.prefs;

import android.content.Context;
import android.text.TextUtils;

/**
 * The setting that gives the app's servers with a plain address in the code (log upload, app-version
 * file, PIN reset) their base address, e.g. "http://127.0.0.1:8080". Unset, each place keeps the
 * address that the code names.
 */
public final class ServerPrefs {

    public static final String KEY_SERVER_BASE_URL = "pref_key_server_base_url";

    private ServerPrefs() {
    }

    /** The url with its scheme and host replaced by the setting's base address, when it is set. */
    public static String rebase(Context context, String url) {
        String base = PrefUtils.getString(context, KEY_SERVER_BASE_URL, null);
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
