/*
 * Content provider exposing one scratch file in the app's external cache directory under
 * CONTENT_URI, plus static helpers that build paths there and rename the scratch file to a
 * per-item name. openFile serves only the scrapSpace path. It returns a read-write descriptor on
 * the default scratch file and creates the file and its directory as needed. publishTempFile then
 * moves that file to a name built from an id and an extension and returns a file Uri. Query,
 * insert, delete and update do nothing.
 */
package com.quadeno.mms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

public class TempFileProvider extends ContentProvider {
    private static String LOG_TAG = "TempFileProvider";
    /**
     * Authority and path must match the URI_MATCHER entry below, or openFile returns null for this
     * Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.quadeno.mms.mms_temp_file/scrapSpace");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SCRAP_SPACE = 1;

    static {
        URI_MATCHER.addURI("com.quadeno.mms.mms_temp_file", "scrapSpace", SCRAP_SPACE);
    }

    public static String getDefaultTempPath(final Context context) {
        return buildTempPath(context, "." + "temp" + "." + "jpg");
    }

    /**
     * Joins the cache path and the filename with a slash, e.g. ".temp.jpg" gives "<cache
     * path>/.temp.jpg".
     */
    public static String buildTempPath(final Context context, final String filename) {
        StringBuilder sbPath = new StringBuilder();

        // This needs external storage to be available, because getExternalCacheDir returns null
        // otherwise, in which case null is returned.
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir == null) {
            return null;
        }

        sbPath.append(externalCacheDir.getAbsolutePath());
        sbPath.append("/");
        sbPath.append(filename);

        return sbPath.toString();
    }

    private ParcelFileDescriptor openTempFileDescriptor() {
        // Without external storage the path is null; the File constructor then throws, and the
        // catch below turns that into a null return.
        String path = getDefaultTempPath(getContext());
        ParcelFileDescriptor pfd = null;
        try {
            File file = new File(path);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                // If the directory cannot be created, no descriptor is opened and callers get
                // null.
                if (!parentFile.mkdirs()) {
                    Log.e(LOG_TAG, "[TempFileProvider] tempStoreFd: " + parentFile.getPath() + "does not exist!");
                    return null;
                }
            }
            // MODE_CREATE makes the file when missing; without MODE_TRUNCATE, an existing file
            // keeps its old content.
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTempStoreFd: error creating pfd for " + path, e);
        }
        return pfd;
    }


    public static Uri publishTempFile(final String extension, final String id, final Context context) {
        final String oldPath = getDefaultTempPath(context);

        // A null id becomes empty so that the name can still be built.
        final String finalId = id == null ? "" : id;

        // Example: id "42" and extension ".jpg" give "<cache path>/.temp42.jpg".
        final String newPath = buildTempPath(context, "." + "temp" + finalId + extension);
        if (oldPath == null || newPath == null) {
            return null;
        }

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);

        // Removes any file already at the target name, so afterwards the target holds the scratch
        // file's content.
        newFile.delete();

        // Fails, returning null, when no scratch file exists yet or the rename is refused.
        if (oldFile.renameTo(newFile)) {
            return Uri.fromFile(newFile);
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        Log.e("DEVUSER", "DO SOME STUPID WORKS");
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // The mode is only logged; a matching Uri is always opened read-write with create.
        int match = URI_MATCHER.match(uri);
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.d(LOG_TAG, "openFile: uri=" + uri + ", mode=" + mode);
        }
        switch (match) {
            case SCRAP_SPACE:
                return openTempFileDescriptor();
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Same type for every Uri, matched or not.
        return "*/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
