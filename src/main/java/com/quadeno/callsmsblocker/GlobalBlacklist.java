/*
 * Keeps one in-memory copy of the global blacklist table and answers number lookups from it. The
 * instance loads every row once, when it is first created. add, update and remove write to the
 * database first, and change the cached list only when that write reports success. Numbers are
 * matched with PhoneNumberUtils.compare rather than string equality. isBlocked also reads a block
 * level from default shared preferences, which sets how many reports a number needs before it is
 * blocked.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import com.quadeno.callsmsblocker.data.GlobalBlacklistItem;
import com.quadeno.callsmsblocker.db.GlobalBlacklistDataHandler;

import java.util.Iterator;
import java.util.List;

public class GlobalBlacklist {
    public static final String SHARE_PREF_BLOCKED_LEVEL = "sharePrefBlockedLevel";
    public static final int DEFAULT_BLOCKED_LEVEL = 1;

    private static GlobalBlacklist sInstance;
    private List<GlobalBlacklistItem> mItems;
    private GlobalBlacklistDataHandler mDataHandler;

    public static synchronized GlobalBlacklist getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GlobalBlacklist(context);
        }
        return sInstance;
    }

    private GlobalBlacklist(Context context) {
        mDataHandler = new GlobalBlacklistDataHandler(context.getApplicationContext());
        mItems = mDataHandler.getAll();
    }

    /**
     * Uses a loose match through PhoneNumberUtils.compare, so a number written in a different
     * format can still be found; returns on the first hit.
     */
    public synchronized boolean exist(String number) {
        for (GlobalBlacklistItem item : mItems) {
            if (PhoneNumberUtils.compare(number, item.getPhoneNumber())) {
                return true;
            }
        }

        return false;
    }

    public synchronized boolean update(GlobalBlacklistItem item) {
        // The database row is matched by exact string equality on phone_number, but the cached
        // entry by loose comparison. true comes back only when a row changed and a cached entry
        // matched, and only that entry's report count and caller id are copied.
        int rowAffected = mDataHandler.update(item, "phone_number = ?",
                new String[] { item.getPhoneNumber() });
        if (rowAffected > 0) {
            for (GlobalBlacklistItem node : mItems) {
                if (PhoneNumberUtils.compare(node.getPhoneNumber(), item.getPhoneNumber())) {
                    node.setReportCount(item.getReportCount());
                    node.setCallerId(item.getCallerId());
                    return true;
                }
            }
        }

        return false;
    }

    public synchronized void add(String number) {
        GlobalBlacklistItem item = new GlobalBlacklistItem(number);
        add(item);
    }

    public synchronized void add(String number, int reportCount) {
        GlobalBlacklistItem item = new GlobalBlacklistItem(number, reportCount);
        add(item);
    }

    public synchronized void add(String number, String callerId) {
        GlobalBlacklistItem item = new GlobalBlacklistItem(number, callerId);
        add(item);
    }

    public synchronized void add(GlobalBlacklistItem item) {
        // No duplicate check happens here; the cache grows only when the insert returns a positive
        // result, so a failed write leaves it untouched.
        if (mDataHandler.insert(item) > 0) {
            mItems.add(item);
        }
    }

    public synchronized void remove(String number) {
        GlobalBlacklistItem item = new GlobalBlacklistItem(number);
        remove(item);
    }

    public synchronized void remove(GlobalBlacklistItem item) {
        if (!exist(item.getPhoneNumber())) {
            return;
        }

        // Delete from db
        int rowAffected = mDataHandler.delete("phone_number = ?",
                new String[] { item.getPhoneNumber() });
        // Rows are deleted by exact string match, while exist and the loop below match loosely. If
        // the cache matched but the stored string differs, no row is deleted and the cache keeps
        // the entry. Only the first matching cache entry is removed.
        if (rowAffected > 0) {
            Iterator<GlobalBlacklistItem> iterator = mItems.iterator();
            while (iterator.hasNext()) {
                GlobalBlacklistItem node = iterator.next();
                if (PhoneNumberUtils.compare(item.getPhoneNumber(), node.getPhoneNumber())) {
                    iterator.remove();
                    return;
                }
            }
        }
    }

    public synchronized GlobalBlacklistItem get(String number) {
        for (GlobalBlacklistItem item : mItems) {
            if (PhoneNumberUtils.compare(number, item.getPhoneNumber())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Each level pairs a stored preference value with a minimum report count: AGGRESSIVE is stored
     * as 0 and needs 5 reports, MODERATE is stored as 1 and needs 10, and OFF is stored as 2.
     */
    public enum BlockLevel {
        OFF(2, 0),
        MODERATE(1, 10),
        AGGRESSIVE(0, 5);

        private final int level;
        private final int count;

        BlockLevel(int level, int count) {
            this.level = level;
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public int getLevel() {
            return level;
        }
    }

    public synchronized boolean isBlocked(Context context, String number) {
        // Get blocked level
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int level = prefs.getInt(SHARE_PREF_BLOCKED_LEVEL, DEFAULT_BLOCKED_LEVEL);
        BlockLevel blockLevel;
        // With no saved value the default 1 selects MODERATE; OFF and any unrecognised value
        // return false before the list is scanned.
        if (level == BlockLevel.AGGRESSIVE.getLevel()) {
            blockLevel = BlockLevel.AGGRESSIVE;
        } else if (level == BlockLevel.MODERATE.getLevel()) {
            blockLevel = BlockLevel.MODERATE;
        } else {
            return false;
        }

        // Compare the number's report count with the level's threshold
        for (GlobalBlacklistItem item : mItems) {
            // For example, a number reported 7 times is blocked under AGGRESSIVE (7 >= 5) but not
            // under MODERATE (7 < 10).
            if (PhoneNumberUtils.compare(number, item.getPhoneNumber())
                    && item.getReportCount() >= blockLevel.getCount()) {
                return true;
            }
        }

        return false;
    }
}
