/*
 * Coordinates backup and restore of the app's list databases. The int constants are task codes
 * shared with BackupDatabaseIntentService. backupDatabase hands a code to that service to run
 * asynchronously, while restoreDatabase and restoreAllDatabases run on the caller's thread with
 * the matching helper. Both directions read the folder path last stored by setBackupFolderName.
 */
package com.quadeno.callsmsblocker.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quadeno.callsmsblocker.db.ArchiveDataHandler;
import com.quadeno.callsmsblocker.db.BlacklistDataHandler;
import com.quadeno.callsmsblocker.db.BlockedItemDataHandler;
import com.quadeno.callsmsblocker.db.GlobalWhiteListDataHandler;
import com.quadeno.callsmsblocker.db.WhitelistDataHandler;
import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;
import com.quadeno.callsmsblocker.db.SpamDataHandler.SpamDatabaseHelper;

public class DatabaseManager {
    /**
     * Codes are distinct values, not bit flags: BL_AND_WL is 5, not BLACK_LIST plus WHITE_LIST, so
     * combined tasks must be matched by their own constants.
     */
    public static final int NONE = -1;
    public static final int SPAM = 4;
    public static final int BLOCKED_LIST = 7;
    public static final int ARCHIVE = 10;
    public static final int BLACK_LIST = 1;
    public static final int BL_WL_BLOCKED_LIST = 8;
    public static final int WHITE_LIST = 2;
    public static final int GLOBAL_WHITE_LIST = 3;
    public static final int BL_AND_WL = 5;
    public static final int ALL = 100;
    public static final int BL_WL_SP = 6;
    public static final int BL_WL_SP_AR = 9;

    static final boolean DEBUG = false;
    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Static path shared by every backup and restore helper; getBackupFolderName and
     * getExternalStorageDirectory both return it.
     */
    private static String sExternalStorageDirectory = "";

    /**
     * Returns once the service is started; the backup runs later on the service's worker thread,
     * so the files may not be written yet when this returns.
     */
    public static void backupDatabase(Context context, int databaseType) {
        Intent startServiceIntent = new Intent(context, BackupDatabaseIntentService.class);
        startServiceIntent.putExtra(BackupDatabaseIntentService.TASK_ID, databaseType);

        context.startService(startServiceIntent);
    }

    public static String getBackupFolderName() {
        return sExternalStorageDirectory;
    }

    public static String getExternalStorageDirectory() {
        return sExternalStorageDirectory;
    }

    /**
     * Restores the six databases in turn; one try around all of them means an exception from one
     * restore skips those after it, and it is only logged.
     */
    public static void restoreAllDatabases(Context context) {
        try {
            restoreDatabase(context, DatabaseManager.BLACK_LIST);
            restoreDatabase(context, DatabaseManager.WHITE_LIST);
            restoreDatabase(context, DatabaseManager.GLOBAL_WHITE_LIST);
            restoreDatabase(context, DatabaseManager.SPAM);
            restoreDatabase(context, DatabaseManager.BLOCKED_LIST);
            restoreDatabase(context, DatabaseManager.ARCHIVE);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private static void error(String error) {
        if (DEBUG) {
            Log.e(TAG, error);
        }
    }

    /**
     * Only single-list codes select a helper; combined codes, ALL and NONE leave helper null, and
     * the call then does nothing.
     */
    public static void restoreDatabase(Context context, int databaseType) {
        SupportBackupDatabaseHelper helper = null;
        switch (databaseType) {
            case BLACK_LIST:
                error("=======Restore black list=======");
                helper = new BlacklistDataHandler.BlacklistDatabaseOpenHelper(context);
                break;
            case SPAM:
                error("=======Restore spam message=======");
                helper = SpamDatabaseHelper.getInstance(context);
                break;
            case WHITE_LIST:
                error("=======Restore white list=======");
                helper = new WhitelistDataHandler.WhitelistDatabaseHelper(context);
                break;
            case GLOBAL_WHITE_LIST:
                error("=======Restore global white list=======");
                helper = new GlobalWhiteListDataHandler.GlobalWhitelistDatabaseHelper(context);
                break;
            case BLOCKED_LIST:
                error("=======Restore blocked message=======");
                helper = new BlockedItemDataHandler.BlockedSmsDatabaseHelper(context);
                break;
            case ARCHIVE:
                helper = new ArchiveDataHandler.ArchiveDbOpenHelper(context);
                break;
        }

        if (helper != null) {
            // The folder is set on each helper just before restore(), so it reads from the path
            // stored here at that moment.
            helper.setBackupFolderName(sExternalStorageDirectory);
            helper.restore();
        }
    }

    /**
     * Takes effect for later restores and for queued backups, since the backup methods read the
     * path when they run.
     */
    public static void setBackupFolderName(String path) {
        DatabaseManager.sExternalStorageDirectory = path;
    }

}
