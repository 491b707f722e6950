package app.backup3;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.prefs.PrefUtils;

public final class DriveUrls {
    /**
     * Pattern for Drive's modifiedDate field. Locale.US keeps parsing independent of the device
     * locale.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /** The setting that gives the Drive host's base address, e.g. "http://127.0.0.1:8080". */
    public static final String KEY_DRIVE_BASE_URL = "pref_key_drive_base_url";

    /** The Drive host: the setting's base address, or Google's when it is unset. */
    static String baseUrl(Context context) {
        return PrefUtils.getString(context, KEY_DRIVE_BASE_URL, "https://www.googleapis.com");
    }

    static void clearMetadataFileId(Context context) {
        PrefUtils.remove(context, "KEY_METADATA_FILE_ID");
    }

    static String fileUrl(Context context, String fileId) {
        return baseUrl(context) + "/drive/v2/files/" + fileId;
    }

    static String uploadUrl(Context context, String fileId) {
        return baseUrl(context) + "/upload/drive/v2/files/" + fileId + "?uploadType=multipart";
    }

    /**
     * Null when no id has been stored yet.
     */
    static String getMetadataFileId(Context context) {
        return PrefUtils.getString(context, "KEY_METADATA_FILE_ID", null);
    }
}
