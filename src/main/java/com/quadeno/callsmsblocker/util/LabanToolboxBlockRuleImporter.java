/*
 * Copies block rules and allowed numbers from two SQLite database files on external storage into
 * Blacklist and Whitelist. checkAndStartImportSynchronous imports on the caller's thread;
 * importSpamRule does the same on a low-priority background thread through startImport. Both first
 * pass two gates kept in default SharedPreferences: an attempt counter capped at
 * MAX_RETRY_IMPORT_TIME, and one timestamp per list that is written after that list is read.
 * Blacklist rows are filtered by type and then have their options remapped according to the
 * calling app's package name and the SDK level.
 */
package com.quadeno.callsmsblocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.Blacklist;
import com.quadeno.callsmsblocker.Whitelist;
import com.quadeno.callsmsblocker.WhitelistItem;
import com.quadeno.callsmsblocker.data.BlacklistItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LabanToolboxBlockRuleImporter {
    private static final String TAG = LabanToolboxBlockRuleImporter.class.getSimpleName();
    /**
     * Directory name under the external storage root that holds both database files.
     */
    private static final String LBT_PACKAGE_NAME = "com.quadeno.labansecurity";
    /**
     * Caller package names compared in convertItemOptionDependOnAndroidVersionAndAppPackage to
     * choose how item options are remapped.
     */
    private static final String LBT_PHONEKIT_PACKAGE_NAME = "com.quadeno.labanmobiletoolbox";
    private static final String LBT_LABAN_SMS_PACKAGE_NAME = "com.quadeno.mms";
    private static final String LBT_BLACKLIST_DB = "blacklist.db";
    private static final String LBT_WHITELIST_DB = "whitelist.db";
    /**
     * A nonzero value under either timestamp key marks that list as imported; 0, the default,
     * means not yet.
     */
    private static final String LAST_TIME_IMPORT_BLACKLIST_PREFS_KEY = "lbt_import_bl_time_stamp";
    private static final String LAST_TIME_INPORT_WHITELIST_PREFS_KEY = "lbt_import_wl_time_stamp";
    /**
     * Counts import attempts across both gated entry points, not successful imports.
     */
    private static final String IMPORT_SPAM_RULE_COUNT = "lbt_import_rule_count";
    private static final String BLACKLIST_ID = "_id";
    private static final String BLACKLIST_IDENTIFIER = "item_identifier";
    private static final String BLACKLIST_TYPE = "item_type";
    private static final String BLACKLIST_OPTIONS = "item_options";
    private static final String BLACKLIST_TAG = "item_tag";
    private static final String BLACKLIST_REPORTED = "item_reported";
    private static final String WHITELIST_ID = "_id";
    private static final String WHITELIST_IDENTIFIER = "item_identifier";

    /**
     * Indexes are positions in BLACKLIST_PROJECTIONS, not in the table, so they must change
     * whenever that array is reordered.
     */
    private static final int LBT_BLACKLIST_ID_COLUMN = 0;
    private static final int LBT_BLACKLIST_RULE_COLUMN = 1;
    private static final int LBT_BLACKLIST_TYPE_COLUMN = 2;
    private static final int LBT_BLACKLIST_OPTION_COLUMN = 3;
    private static final int LBT_BLACKLIST_TAG_COLUMN = 4;
    private static final int LBT_BLACKLIST_REPORT_STATUS_COLUMN = 5;

    /**
     * Position of WHITELIST_IDENTIFIER in WHITELIST_PROJECTIONS.
     */
    private static final int LBT_WHITELIST_NUMBER_COLUMN = 1;

    private static final String[] BLACKLIST_PROJECTIONS = new String[]{BLACKLIST_ID, BLACKLIST_IDENTIFIER, BLACKLIST_TYPE, BLACKLIST_OPTIONS, BLACKLIST_TAG, BLACKLIST_REPORTED};
    private static final String[] WHITELIST_PROJECTIONS = new String[]{WHITELIST_ID, WHITELIST_IDENTIFIER};

    private static final int MAX_RETRY_IMPORT_TIME = 3;

    /**
     * Any exception while checking is swallowed and reported as a missing file.
     */
    private boolean checkExist(String filePath) {
        File file;
        try {
            file = new File(filePath);
            return file.exists();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Other callers get the list back unchanged, as does an empty or null list. A null result from
     * an empty package name makes importBlacklist skip both adding and the timestamp.
     */
    private List<BlacklistItem> convertItemOptionDependOnAndroidVersionAndAppPackage(final Context context, final List<BlacklistItem> importData) {
        List<BlacklistItem> result = importData;
        if (importData != null && !importData.isEmpty()) {
            String packageName;
            packageName = context.getApplicationContext().getPackageName();
            if (TextUtils.isEmpty(packageName)) {
                error("Caller packageName is null or empty. Stop importing.");
                return null;
            }
            if (packageName.equals(LBT_PHONEKIT_PACKAGE_NAME)) {
                result = updateItemOptionForPhoneKit(importData);
            } else if (packageName.equals(LBT_LABAN_SMS_PACKAGE_NAME)) {
                result = updateItempOptionForSms(importData);
            }
        }
        return result;
    }

    /**
     * Yields "" when storage is not mounted, so opening that path fails and the caller's catch
     * leaves its result null.
     */
    private static String getExternalPath(final String fileName) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return "";
        }
        return String.valueOf(Environment.getExternalStorageDirectory()) + File.separator + LBT_PACKAGE_NAME + File.separator + fileName;
    }

    private List<BlacklistItem> getLbtBlacklistItems(final Context context) {
        final List<BlacklistItem> items;
        BlacklistItem item;
        List<BlacklistItem> result = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            // If opening or querying fails, the exception is caught, result stays null, no
            // timestamp is written, and a later attempt can try again.
            db = SQLiteDatabase.openDatabase(getExternalPath(LBT_BLACKLIST_DB), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            items = new ArrayList<BlacklistItem>();
            cursor = db.query("BlacklistTable", BLACKLIST_PROJECTIONS, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The constructor takes the tag before options and options before type, so the
                    // argument order differs from the column order.
                    item = new BlacklistItem(cursor.getLong(LBT_BLACKLIST_ID_COLUMN), cursor.getString(LBT_BLACKLIST_RULE_COLUMN), cursor.getString(LBT_BLACKLIST_TAG_COLUMN), cursor.getInt(LBT_BLACKLIST_OPTION_COLUMN), cursor.getInt(LBT_BLACKLIST_TYPE_COLUMN), cursor.getInt(LBT_BLACKLIST_REPORT_STATUS_COLUMN));
                    if (isValidItem(item)) {
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }
            // An empty table still produces an empty, non-null list, which counts as a successful
            // import.
            result = convertItemOptionDependOnAndroidVersionAndAppPackage(context, items);
        } catch (Exception ex) {
            error(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    private List<WhitelistItem> getLbtWhiteListItems() {
        final List<WhitelistItem> items;
        WhitelistItem item;
        List<WhitelistItem> result = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(getExternalPath(LBT_WHITELIST_DB), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            items = new ArrayList<WhitelistItem>();
            cursor = db.query("WhitelistTable", WHITELIST_PROJECTIONS, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Rows whose number is null or empty are dropped.
                    item = new WhitelistItem(cursor.getString(LBT_WHITELIST_NUMBER_COLUMN));
                    if (!TextUtils.isEmpty(item.getNumber())) {
                        items.add(item);
                    }
                } while (cursor.moveToNext());
            }
            result = items;
        } catch (Exception ex) {
            error(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    private static long getTimeStamp(final Context context, final String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(key, 0);
    }

    /**
     * Needs Blacklist initialized first. The timestamp is written whenever reading succeeded, even
     * for an empty list, so an empty database marks the blacklist as done.
     */
    private void importBlacklist(final Context context) {
        if (!Blacklist.isInitialized()) {
            error("Blacklist has not innitialized yet!!! -- Stop importing black list.");
            return;
        }
        final String filePath = getExternalPath(LBT_BLACKLIST_DB);
        if (isLbtDataBaseExist(filePath)) {
            final List<BlacklistItem> items = getLbtBlacklistItems(context);
            if (items != null && !items.isEmpty()) {
                for (final BlacklistItem item : items) {
                    Blacklist.add(context, item);
                }
            }
            if (items != null) {
                updateImportTimeStamp(context, LAST_TIME_IMPORT_BLACKLIST_PREFS_KEY);
            }
        } else {
            error(filePath + " does not exist.");
        }
    }

    /**
     * Same flow as importBlacklist, but the read does not depend on the caller package and only
     * the number column is used.
     */
    private void importWhitelist(final Context context) {
        if (!Whitelist.isInitialized()) {
            error("Whitelist has not innitialized yet!!! -- Stop importing whitelist.");
            return;
        }
        final String filePath = getExternalPath(LBT_WHITELIST_DB);
        if (isLbtDataBaseExist(filePath)) {
            final List<WhitelistItem> items = getLbtWhiteListItems();
            if (items != null && !items.isEmpty()) {
                for (final WhitelistItem item : items) {
                    Whitelist.add(item.getNumber());
                }
            }
            if (items != null) {
                updateImportTimeStamp(context, LAST_TIME_INPORT_WHITELIST_PREFS_KEY);
            }
        } else {
            error(filePath + " does not exist.");
        }
    }

    /**
     * Returns true while either timestamp is still 0. For example, if the blacklist was stamped
     * and the whitelist read failed, this returns true and both lists are imported again.
     */
    public static boolean isFirstTimeRunning(final Context context) {
        final long timeStampBlackList = getTimeStamp(context, LAST_TIME_IMPORT_BLACKLIST_PREFS_KEY);
        final long timeStampWhiteList = getTimeStamp(context, LAST_TIME_INPORT_WHITELIST_PREFS_KEY);
        if (timeStampBlackList > 0 && timeStampWhiteList > 0) {
            error("Black list and white list has been imported. Do not need to run again.");
            return false;
        }
        return true;
    }

    private boolean isLbtDataBaseExist(final String filePath) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        return checkExist(filePath);
    }

    /**
     * Accepts rule types 1 and 2, and rewrites type 4 to 2 on the item itself; type 3, for
     * example, is rejected. Items with an empty rule are always rejected.
     */
    private boolean isValidItem(final BlacklistItem item) {
        if (item == null || TextUtils.isEmpty(item.getRule())) {
            return false;
        }
        final int type = item.getType();
        switch (type) {
            case 1:
            case 2:
                return true;
            // type 4 is accepted and mapped onto type 2
            case 4:
                item.setType(2);
                return true;
            default:
                return false;
        }
    }

    /**
     * The counter is increased on every call that passes, before isFirstTimeRunning is checked, so
     * even attempts that stop early count. With a stored 2 it writes 3 and returns true; the next
     * call sees 3 and returns false. apply() writes the value asynchronously.
     */
    private boolean shouldTryImportOneMoreTime(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int retryTime = prefs.getInt(IMPORT_SPAM_RULE_COUNT, 0);
        if (retryTime >= MAX_RETRY_IMPORT_TIME) {
            return false;
        }
        retryTime++;
        prefs.edit().putInt(IMPORT_SPAM_RULE_COUNT, retryTime).apply();
        return true;
    }

    private void updateImportTimeStamp(final Context context, final String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * Only from KitKat on: rules with option 1 are removed, options 2 and 3 both become 2, and
     * other values are kept. Below KitKat the list is returned untouched.
     */
    private List<BlacklistItem> updateItemOptionForPhoneKit(final List<BlacklistItem> importData) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            final Iterator<BlacklistItem> iter = importData.iterator();
            BlacklistItem item;
            while (iter.hasNext()) {
                item = iter.next();
                switch (item.getOptions()) {
                    case 1:
                        // Removing through the iterator avoids ConcurrentModificationException
                        // during the loop.
                        iter.remove();
                        break;
                    case 2:
                    case 3:
                        item.setOptions(2);
                        break;
                    default:
                        break;

                }
            }
        }
        return importData;
    }

    /**
     * Options 1 and 3 become 1, rules with option 2 are removed, and any other value is left as it
     * is.
     */
    private List<BlacklistItem> updateItempOptionForSms(final List<BlacklistItem> importData) {
        if (importData != null) {
            final Iterator<BlacklistItem> iter = importData.iterator();
            BlacklistItem item;
            while (iter.hasNext()) {
                item = iter.next();
                switch (item.getOptions()) {
                    case 1:
                    case 3:
                        item.setOptions(1);
                        break;
                    case 2:
                        error("Remove rule '" + item.getRule() + "' from import data.");
                        iter.remove();
                        break;
                    default:
                        break;
                }
            }
        }
        return importData;
    }

    /**
     * Blocks on database and preference I/O, so the caller's thread waits until both imports
     * finish.
     */
    public void checkAndStartImportSynchronous(final Context context) {
        if (!shouldTryImportOneMoreTime(context)) {
            error("Waste resource. Should not try import any more.");
            return;
        }
        if (!isFirstTimeRunning(context)) {
            return;
        }
        // The blacklist goes before the whitelist. An exception escaping the blacklist step skips
        // the whitelist step for this attempt.
        try {
            importBlacklist(context);
            importWhitelist(context);
        } catch (Exception ex) {
            error(ex);
        }
    }

    /**
     * Runs the same two gates on the caller's thread, then hands the imports to startImport and
     * returns without waiting.
     */
    public void importSpamRule(final Context context) {
        if (!shouldTryImportOneMoreTime(context)) {
            error("Waste resource. Should not try import any more.");
            return;
        }
        if (!isFirstTimeRunning(context)) {
            return;
        }
        startImport(context);
    }

    /**
     * Has no gates of its own, so a direct call skips the attempt counter and the timestamp check.
     * Both imports run one after the other on a new thread.
     */
    public void startImport(final Context context) {
        final Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    importBlacklist(context);
                    importWhitelist(context);
                } catch (Exception ex) {
                    error(ex);
                }
            }

        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static void error(final String message) {

    }

    private static void error(final Exception ex) {

    }
}
