/*
 * Keeps an in-memory copy of the blacklist table and keeps it in step with inserts and deletes
 * made through this class, so lookups read only the cache. init or initSynchronous must run first:
 * they create the data handler, the listener set and a fresh cache, then fill it through cacheAll,
 * either on a background thread or before returning. add and remove write the database first and
 * change the cache only when a row was affected, then raise the modified flag and notify
 * registered listeners. Type 1 items are matched as keywords and type 2 items as phone numbers.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.data.BlacklistItem;
import com.quadeno.callsmsblocker.db.BlacklistDataHandler;
import com.quadeno.callsmsblocker.db.SQLiteQuery;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static class store data about blacklist loaded from database
 */

public class Blacklist {
    private static final String TAG = "Blacklist";

    private Blacklist() { }

    /**
     * Cache of all rows, in descending _id order after a load; every read and write of its
     * contents locks on the list object itself.
     */
    private static List<BlacklistItem> sCache = new ArrayList<>();
    /**
     * Either init method sets this, and later init calls then return at once; init sets it right
     * after starting the background load, so the cache can still be empty while this is true.
     */
    private static boolean sInitialized = false;
    private static Set<UpdateListener> sListeners;

    /**
     * Raised by each add or remove notification; callers read and reset it through the
     * synchronized isModified and setModified.
     */
    private static boolean sModified = false;
    private static BlacklistDataHandler sDataHandler;

    /**
     * Rejects null and any item equal to one already cached, normalizes the rule of a type 2 item,
     * then inserts it. Only on a positive row id does it store the id, cache the item and notify
     * listeners; a database exception is logged and yields false.
     */
    public static boolean add(Context context, BlacklistItem item) {
        if (null == item) {
            Log.w(TAG, "Null item");
            return false;
        }

        synchronized (sCache) {
            for (BlacklistItem i : sCache) {
                if (i.equals(item)) {
                    Log.w(TAG, "Blacklist rule: " + item.getRule() + " already existed");
                    return false;
                }
            }
        }

        try {
            // Number rules are stored normalized
            if (item.getType() == 2) {
                String rule = StringUtils.processVietnamesePhoneNumber(item.getRule());
                item.setRule(rule);
            }

            long itemId = sDataHandler.insert(item);
            if (itemId > 0) {
                item.setId(itemId);
                synchronized (sCache) {
                    sCache.add(item);
                }
                notifyAdded(item);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    /**
     * Returns an unblocked BlockedInfo for an empty keyword or no match. Otherwise the first type
     * 1 item whose whole rule equals the keyword, ignoring case, supplies the keyword blocked type
     * and its tag as the reason; for example, rule "Promo" matches "PROMO" but not "Promo code".
     */
    public static GenericBlocker.BlockedInfo blockKeyword(String keyword) {
        GenericBlocker.BlockedInfo blockedInfo = new GenericBlocker.BlockedInfo();

        if (TextUtils.isEmpty(keyword)) return blockedInfo;

        synchronized (sCache) {
            for (BlacklistItem item : sCache) {
                String rule = item.getRule();
                if (item.getType() == 1
                        && rule.equalsIgnoreCase(keyword)) {
                    blockedInfo.setBlockedType(Block.Consts.BLOCKED_HISTORY_BLACKLIST_KEYWORD);
                    blockedInfo.setBlockedReason(item.getTag());
                    return blockedInfo;
                }
            }
        }

        return blockedInfo;
    }

    /**
     * Scans type 2 items whose options equal the blocker type or 3, and returns the first whose
     * rule PhoneNumberUtils.compare treats as the same number, with the number blocked type and
     * the item's tag. The number is compared as given, without the normalization that find and
     * contains apply.
     */
    public static GenericBlocker.BlockedInfo blockNumber(String number, int blockerType) {
        GenericBlocker.BlockedInfo blockedInfo = new GenericBlocker.BlockedInfo();

        if (TextUtils.isEmpty(number)) return blockedInfo;

        synchronized (sCache) {
            for (BlacklistItem item : sCache) {
                // Options 3 applies the rule to every blocker type
                if ((item.getType() == 2)
                        && ((item.getOptions() == blockerType) || (item.getOptions() == 3))
                        && PhoneNumberUtils.compare(number, item.getRule())) {
                    blockedInfo.setBlockedType(Block.Consts.BLOCKED_HISTORY_BLACKLIST_NUMBER);
                    blockedInfo.setBlockedReason(item.getTag());
                    return blockedInfo;
                }
            }
        }

        return blockedInfo;
    }

    /**
     * The loaded list fills the cleared cache object rather than replacing it.
     */
    private static void cacheAll(Context context) {
        // Holding the lock across both the clear and the query makes lookups wait for the load to
        // end, so they never see a half-filled list.
        synchronized (sCache) {
            sCache.clear();
            // Loads every column in descending _id order, the same newest-first order COMP gives;
            // a null result leaves the cache empty.
            SQLiteQuery query = new SQLiteQuery.Builder().select(BlacklistDataHandler.Columns.ALL)
                    .from("BlacklistTable").orderBy("_id desc").build();

            List<BlacklistItem> loaded = sDataHandler.execute(query);
            if (loaded != null) {
                sCache.addAll(loaded);
            }
        }
    }

    /**
     * Matches by equals against the cache; null gives false.
     */
    public static boolean contains(BlacklistItem item) {
        if (item == null) {
            return false;
        } else {
            synchronized (sCache) {
                for (BlacklistItem i : sCache) {
                    if (i.equals(item))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Unlike blockKeyword, this compares case-sensitively, so rule "Promo" is not found for
     * "promo"; a null keyword matches only a type 1 item with a null rule.
     */
    public static boolean containsKeyword(String keyword) {
        synchronized (sCache) {
            for (BlacklistItem i : sCache) {
                if (i.getType() == 1 &&
                        TextUtils.equals(i.getRule(), keyword)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Find blacklist item with a specified phone number
     *
     * @param number The phone number
     * @return BlacklistItem contains this number or null
     */
    public static BlacklistItem find(String number) {
        // An input that normalizes to empty returns null without scanning; otherwise the first
        // type 2 item whose rule compares equal to the normalized number wins.
        String normalizedPhoneNumber = StringUtils.processVietnamesePhoneNumber(number);
        if (TextUtils.isEmpty(normalizedPhoneNumber))
            return null;

        synchronized (sCache) {
            for (BlacklistItem item : sCache) {
                if ((item.getType() == 2)
                        && PhoneNumberUtils.compare(item.getRule(), normalizedPhoneNumber))
                    return item;
            }
        }

        return null;
    }

    /**
     * Returns the cached instance equal to item, not item itself, so callers get the object that
     * the cache and listeners hold; returns null when none matches.
     */
    public static BlacklistItem find(BlacklistItem item) {
        synchronized (sCache) {
            for (BlacklistItem i : sCache) {
                if (i.equals(item)) {
                    return i;
                }
            }
        }

        return null;
    }

    public static List<BlacklistItem> getKeywordBlackListItems() {
        List<BlacklistItem> result = new ArrayList<>();
        synchronized (sCache) {
            for (BlacklistItem item : sCache) {
                if (item.getType() == 1) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new list holding the same item objects, so callers can iterate or sort it without
     * the cache lock; changes made to an item are still seen by the cache.
     */
    public static List<BlacklistItem> getList() {
        List<BlacklistItem> clone = new ArrayList<>();
        synchronized (sCache) {
            for (BlacklistItem i : sCache) {
                clone.add(i);
            }
        }

        return clone;
    }

    /**
     * Runs once: it resets the shared state and loads the cache on a minimum-priority thread,
     * returning before the load finishes. Because it is synchronized on the class, it cannot
     * interleave with initSynchronous, reLoad or setModified.
     */
    public static synchronized void init(Context context) {
        if (sInitialized) return;

        sCache = new ArrayList<>();
        sDataHandler = new BlacklistDataHandler(context);
        sListeners = new HashSet<>();
        sModified = false;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                cacheAll(context);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        sInitialized = true;
    }

    /**
     * Same setup as init, but the load runs on the calling thread, so the cache is filled by the
     * time it returns.
     */
    public static synchronized void initSynchronous(Context context) {
        if (sInitialized) return;

        sCache = new ArrayList<>();
        sDataHandler = new BlacklistDataHandler(context);
        sListeners = new HashSet<>();
        sModified = false;

        cacheAll(context);

        sInitialized = true;
    }

    public static boolean isEmpty() {
        return sCache == null || sCache.isEmpty();
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static synchronized boolean isModified() {
        return sModified;
    }

    /**
     * Sets the flag before calling listeners, so a listener that reads isModified sees true;
     * listeners run on the caller's thread while the set is locked.
     */
    private static void notifyAdded(BlacklistItem item) {
        setModified(true);
        synchronized (sListeners) {
            for (UpdateListener listener : sListeners) {
                listener.onAdded(item);
            }
        }
    }

    private static void notifyRemoved(BlacklistItem item) {
        setModified(true);
        synchronized (sListeners) {
            for (UpdateListener listener : sListeners) {
                listener.onRemoved(item);
            }
        }
    }

    /**
     * Refills the cache on the calling thread, then passes the live cache list, not a copy, to
     * each listener's onLoadedBlacklist.
     */
    public static synchronized void reLoad(Context context) {
        cacheAll(context);

        for (UpdateListener listener : sListeners) {
            listener.onLoadedBlacklist(sCache);
        }
    }

    public static boolean registerListener(UpdateListener listener) {
        if (listener == null) return false;

        synchronized (sListeners) {
            return sListeners.add(listener);
        }
    }

    /**
     * Resolves the number with find, so a number with no type 2 match reaches the other overload
     * as null and returns false.
     */
    public static boolean remove(Context context, String number) {
        BlacklistItem item = find(number);
        return remove(context, item);
    }

    /**
     * Deletes by _id when the item has any id other than -1 (id 12 gives "_id=12"); otherwise it
     * deletes by type and rule as bound arguments. Only when a row is deleted are the equal cached
     * item removed and listeners told.
     */
    public static boolean remove(Context context, BlacklistItem item) {
        if (item == null)
            return false;

        try {
            String where = null;
            String[] args = null;
            if (item.getId() != -1) {
                where = "_id=" + item.getId();
            } else {
                where = "type=? AND rule=?";
                args = new String[] { String.valueOf(item.getType()), item.getRule() };
            }

            int count = sDataHandler.delete(where, args);
            if (count > 0) {
                synchronized (sCache) {
                    sCache.remove(item);
                }
                notifyRemoved(item);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return false;
    }

    public static synchronized void setModified(boolean modified) {
        sModified = modified;
    }

    public static boolean unregisterListener(UpdateListener listener) {
        if (listener == null) return false;

        synchronized (sListeners) {
            return sListeners.remove(listener);
        }
    }

    public static boolean contains(String number) {
        String normalizedPhoneNumber = StringUtils.processVietnamesePhoneNumber(number);
        if (TextUtils.isEmpty(normalizedPhoneNumber))
            return false;

        synchronized (sCache) {
            for (BlacklistItem item : sCache) {
                if (item.getType() == 2
                        && (PhoneNumberUtils.compare(item.getRule(), normalizedPhoneNumber)
                        || item.getRule().equalsIgnoreCase(normalizedPhoneNumber)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Orders by descending id: for ids 5 and 9 it returns signum(9 - 5) = 1, so the item with id 9
     * comes first, matching the load order.
     */
    public static Comparator<BlacklistItem> COMP = new Comparator<BlacklistItem>() {
        @Override
        public int compare(BlacklistItem lhs, BlacklistItem rhs) {
            return Long.signum(rhs.getId() - lhs.getId());
        }
    };

    /**
     * Callbacks run on the thread that made the change or called reLoad.
     */
    public interface UpdateListener {
        void onAdded(BlacklistItem item);
        void onRemoved(BlacklistItem item);
        void onLoadedBlacklist(List<BlacklistItem> items);
    }

}
