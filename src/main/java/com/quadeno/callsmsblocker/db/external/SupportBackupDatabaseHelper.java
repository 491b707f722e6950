/*
 * Adds copying of a SQLite database file to and from a folder on external storage on top of
 * SQLiteOpenHelper. The constructor records the app's database directory and a default backup
 * directory named after the package. backup overwrites the backup file with the live database
 * file. restore copies the backup into place only when the live database cannot be opened.
 * Subclasses supply getDatabaseName, which names both files.
 */
package com.quadeno.callsmsblocker.db.external;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public abstract class SupportBackupDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so all helper instances share it and each construction overwrites it with the parent
     * directory of its own database path.
     */
    public static String mDatabaseDirectory;
    public String mBackupExternalDirectory;

    public SupportBackupDatabaseHelper(Context context, String name,
                                       SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        String packageName = context.getApplicationContext().getPackageName();

        String fileSeparator = File.separator;
        // Defaults to <external root>/<package>/; either setter below can replace it.
        mBackupExternalDirectory = Environment.getExternalStorageDirectory()
                + fileSeparator
                + packageName
                + fileSeparator;

        // Parent of getDatabasePath(name) plus a separator, so the database name can be appended
        // directly.
        mDatabaseDirectory = context.getDatabasePath(name).getParent()
                + fileSeparator;
    }

    /**
     * Treats the database as present only if it opens read-only; an SQLiteException counts as
     * absent.
     */
    private boolean checkExist() {
        boolean state = false;
        SQLiteDatabase checkDB = null;

        try {
            String myPath = mDatabaseDirectory + getDatabaseName();
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

            state = checkDB != null;
        } catch (SQLiteException e) {
            // database does't exist yet.
            state = false;
        } finally {
            if (checkDB != null) {
                checkDB.close();
            }
        }
        return state;
    }

    /**
     * Needs writable, mounted storage and otherwise throws an IOException that names the storage
     * state; mkdir creates only the last folder level.
     */
    public void backup() throws IOException {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File nfc = new File(mBackupExternalDirectory);

            if (!nfc.exists()) {
                nfc.mkdir();
            }

            File file = null;
            String fileName = getDatabaseName();

            file = new File(mBackupExternalDirectory, fileName);
            if (file != null && file.exists()) {
                // Any earlier backup is deleted first, so the copy always starts from a new empty
                // file.
                file.delete();
            }

            try {
                file.createNewFile();
                FileUtils.copy(new File(mDatabaseDirectory, fileName), file);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            throw new IOException("External storage is " + status);
        }
    }

    public String getBackupExternalDirectory() {
        return mBackupExternalDirectory;
    }

    @Override
    public abstract String getDatabaseName();

    /**
     * Read-only mounted storage is accepted here because restore only reads the backup. A missing
     * folder or an unreadable file ends the call silently, and copy errors are logged.
     */
    public void restore() {
        // Copy any usable database from the external storage if this database
        // is not exist
        if (checkExist()) {
            return;
        }

        SQLiteDatabase checkDB = null;

        try {
            // When the database file is absent, getReadableDatabase creates it through onCreate;
            // the backup is then copied over that newly created file.
            checkDB = getReadableDatabase();

            String status = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(status)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status)) {
                File checkFile = new File(mBackupExternalDirectory);
                if (!checkFile.exists()) {
                    return;
                }

                File file = null;
                String fileName = getDatabaseName();

                file = new File(mBackupExternalDirectory, fileName);
                if (file != null && file.exists() && file.canRead()) {
                    try {
                        FileUtils.copy(file, new File(mDatabaseDirectory, fileName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            if (checkDB != null && checkDB.isOpen()) {
                checkDB.close();
            }
        }
    }

    public void setBackupExternalDirectory(String backupExternalDirectory) {
        // Stored exactly as given, unlike setBackupFolderName, which builds a full path.
        this.mBackupExternalDirectory = backupExternalDirectory;
    }

    public void setBackupFolderName(String backupFolderName) {
        // A null or empty name keeps the current directory; "MyBackups" gives <external
        // root>/MyBackups/.
        if (!TextUtils.isEmpty(backupFolderName)) {
            mBackupExternalDirectory = String.valueOf(Environment.getExternalStorageDirectory())
                    + File.separator
                    + backupFolderName
                    + File.separator;
        }
    }
}
