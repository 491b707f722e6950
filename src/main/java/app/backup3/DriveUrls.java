package app.backup3;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import prefs.PrefUtils;

public final class DriveUrls {
    /**
     * Pattern for Drive's modifiedDate field. Locale.US keeps parsing independent of the device
     * locale.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static void clearMetadataFileId(Context context) {
        PrefUtils.remove(context, "KEY_METADATA_FILE_ID");
    }

    static String fileUrl(String fileId) {
        return "https://www.googleapis.com/drive/v2/files/" + fileId;
    }

    static String uploadUrl(String fileId) {
        return "https://www.googleapis.com/upload/drive/v2/files/" + fileId + "?uploadType=multipart";
    }

    /**
     * Null when no id has been stored yet.
     */
    static String getMetadataFileId(Context context) {
        return PrefUtils.getString(context, "KEY_METADATA_FILE_ID", null);
    }
}
