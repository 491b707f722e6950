/*
 * Runs database backups in the background. A caller starts this service with an int task code, and
 * onHandleIntent maps that code to one or more per-list backup methods, which run in a fixed
 * order. Each backup method skips its work when its list's modified flag is clear and a backup
 * file already exists. Otherwise it copies the database through its helper into the folder
 * DatabaseManager currently holds, then clears the flag. Intents are handled one at a time on the
 * IntentService worker thread.
 */
package com.quadeno.callsmsblocker.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.BlockedList;
import com.quadeno.callsmsblocker.GlobalTrustlist;
import com.quadeno.callsmsblocker.SpamList;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.db.Archive;
import com.quadeno.callsmsblocker.db.ArchiveDataHandler;
import com.quadeno.callsmsblocker.db.BlacklistDataHandler;
import com.quadeno.callsmsblocker.db.BlockedItemDataHandler;
import com.quadeno.callsmsblocker.db.GlobalWhiteListDataHandler;
import com.quadeno.callsmsblocker.db.WhitelistDataHandler;
import com.quadeno.callsmsblocker.db.external.FileUtils;
import com.quadeno.callsmsblocker.db.external.SupportBackupDatabaseHelper;
import com.quadeno.callsmsblocker.db.SpamDataHandler.SpamDatabaseHelper;

import java.io.IOException;

public class BackupDatabaseIntentService extends IntentService {
    /**
     * Extra key for the task code: DatabaseManager.backupDatabase writes it and onHandleIntent
     * reads it back.
     */
    public static final String TASK_ID = "taskId";
    static final boolean DEBUG = false;

    /**
     * The platform creates services through the no-argument constructor; it passes the class's
     * simple name, which IntentService uses to name its worker thread.
     */
    public BackupDatabaseIntentService() {
        this(BackupDatabaseIntentService.class.getSimpleName());
    }

    public BackupDatabaseIntentService(String name) {
        super(name);
    }

    private static final String TAG = BackupDatabaseIntentService.class
            .getSimpleName();

    /**
     * Logs only when DEBUG is true, so with the flag false these calls print nothing.
     */
    private static void error(String message) {
        if (DEBUG) {
            Log.e(TAG, message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // A missing extra yields -1, the value of DatabaseManager.NONE, which no case matches,
            // so nothing is backed up.
            int taskId = intent.getIntExtra(TASK_ID, -1);
            Context context = BackupDatabaseIntentService.this
                    .getApplicationContext();
            // Combined codes call the single-list methods in sequence; for example BL_WL_SP_AR (9)
            // backs up the blacklist, whitelist, spam and archive in that order, and ALL (100)
            // does blacklist, whitelist, global whitelist, then spam. ARCHIVE (10) on its own has
            // no case here and falls to default.
            switch (taskId) {
                case DatabaseManager.SPAM:
                    error("=== BackupDatabaseIntentService SP===");
                    backupSpam(context);
                    break;
                case DatabaseManager.BLACK_LIST:
                    error("=== BackupDatabaseIntentService BL===");
                    backupBlackList(context);
                    break;
                case DatabaseManager.WHITE_LIST:
                    error("=== BackupDatabaseIntentService WL===");
                    backupWhiteList(context);
                    break;
                case DatabaseManager.GLOBAL_WHITE_LIST:
                    Log.e(TAG, "=== BackupDatabaseIntentService GL===");
                    backupGlobalWhiteList(context);
                    break;
                case DatabaseManager.BL_AND_WL:
                    error("=== BackupDatabaseIntentService BL&WL===");
                    backupBlackList(context);
                    backupWhiteList(context);
                    break;
                case DatabaseManager.ALL:
                    error("=== BackupDatabaseIntentService ALL===");
                    backupBlackList(context);
                    backupWhiteList(context);
                    backupGlobalWhiteList(context);
                    backupSpam(context);
                    break;
                case DatabaseManager.BL_WL_SP:
                    error("=== BackupDatabaseIntentService BL&WL&SP===");
                    backupBlackList(context);
                    backupWhiteList(context);
                    backupSpam(context);
                    break;
                case DatabaseManager.BL_WL_SP_AR:
                    error("=== BackupDatabaseIntentService BL_WL_SP_AR===");
                    backupBlackList(context);
                    backupWhiteList(context);
                    backupSpam(context);
                    backupArchive(context);
                    break;
                case DatabaseManager.BLOCKED_LIST:
                    error("=== BackupDatabaseIntentService BLOCKED===");
                    backupBlockedSms(context);
                    break;
                case DatabaseManager.BL_WL_BLOCKED_LIST:
                    error("=== BackupDatabaseIntentService BL_WL_BLOCKED_LIST===");
                    backupBlackList(context);
                    backupWhiteList(context);
                    backupBlockedSms(context);
                    break;
                default:
                    // Do nothing
                    break;
            }
        } catch (Exception e) {
            // One try covers the whole switch, so an exception from one backup skips every backup
            // after it in the same task. That list's modified flag stays set, so a later run tries
            // it again.
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT asks the system to restart the service with the same intent if
        // the process dies before onHandleIntent finishes, so an interrupted backup task is
        // attempted again.
        return START_REDELIVER_INTENT;
    }

    /**
     * The skip needs both conditions: a modified list is always backed up, and an unmodified one
     * is still backed up when blocked.db is missing from external storage.
     */
    private void backupBlockedSms(Context context) throws IOException {
        if (!BlockedList.isModified() && FileUtils.checkExternalBackupFileExist(context, "blocked.db"))
            return;
        error("=======Backup blocked message=======");

        SupportBackupDatabaseHelper blockedHelper = new BlockedItemDataHandler.BlockedSmsDatabaseHelper(context);
        // The folder is read from DatabaseManager at run time, so it is whatever
        // setBackupFolderName last stored, not the value when the intent was sent.
        blockedHelper.setBackupFolderName(DatabaseManager.getExternalStorageDirectory());
        blockedHelper.backup();

        // Cleared only after backup() returns; a thrown IOException leaves the flag set for the
        // next attempt.
        BlockedList.setModified(false);
    }

    /**
     * Same skip-or-backup pattern as the other lists, keyed on GlobalTrustlist's flag and
     * server_whitelist.db.
     */
    private void backupGlobalWhiteList(Context context) throws IOException {
        if (!GlobalTrustlist.isModified() && FileUtils.checkExternalBackupFileExist(context, "server_whitelist.db"))
            return;
        error("=======Backup global white list=======");

        SupportBackupDatabaseHelper serverWhiteListHelper = new GlobalWhiteListDataHandler.GlobalWhitelistDatabaseHelper(context);
        serverWhiteListHelper.setBackupFolderName(DatabaseManager.getExternalStorageDirectory());
        serverWhiteListHelper.backup();

        GlobalTrustlist.setModified(false);
    }

    private void backupSpam(Context context) throws IOException {
        if (!SpamList.isModified() && FileUtils.checkExternalBackupFileExist(context, "spam.db"))
            return;

        error("=======Backup spam message=======");
        // Unlike the other lists, the spam helper comes from SpamDatabaseHelper.getInstance rather
        // than a newly constructed helper.
        SupportBackupDatabaseHelper spamHelper = SpamDatabaseHelper.getInstance(context);
        spamHelper.setBackupFolderName(DatabaseManager.getExternalStorageDirectory());
        spamHelper.backup();

        SpamList.setModified(false);
    }

    /**
     * Same pattern, keyed on Whitelist's flag and whitelist.db.
     */
    private void backupWhiteList(Context context) throws IOException {
        if (!Whitelist.isModified() && FileUtils.checkExternalBackupFileExist(context, "whitelist.db"))
            return;

        error("=======Backup white list=======");
        SupportBackupDatabaseHelper whitelistHelper = new WhitelistDataHandler.WhitelistDatabaseHelper(context);
        whitelistHelper.setBackupFolderName(DatabaseManager.getExternalStorageDirectory());
        whitelistHelper.backup();

        Whitelist.setModified(false);
    }

    /**
     * Same pattern, keyed on Blacklist's flag and blacklist.db.
     */
    private void backupBlackList(Context context) throws IOException {
        if (!Blacklist.isModified() && FileUtils.checkExternalBackupFileExist(context, "blacklist.db"))
            return;

        error("=======Backup black list=======");
        SupportBackupDatabaseHelper blacklistHelper = new BlacklistDataHandler.BlacklistDatabaseOpenHelper(context);
        blacklistHelper.setBackupFolderName(DatabaseManager.getExternalStorageDirectory());
        blacklistHelper.backup();

        Blacklist.setModified(false);
    }

    /**
     * Same pattern, keyed on Archive's flag and archive.db; only the BL_WL_SP_AR task reaches this
     * method.
     */
    private void backupArchive(Context context) throws IOException {
        if (!Archive.isModified() && FileUtils.checkExternalBackupFileExist(context, "archive.db"))
            return;

        error("=======Backup archive message=======");
        SupportBackupDatabaseHelper archiveHelper = new ArchiveDataHandler.ArchiveDbOpenHelper(context);
        archiveHelper.setBackupFolderName(DatabaseManager.getExternalStorageDirectory());
        archiveHelper.backup();

        Archive.setModified(false);
    }

}
