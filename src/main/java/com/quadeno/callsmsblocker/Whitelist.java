/*
 * Keeps an in-memory copy of whitelisted phone numbers, sorted by id, backed by
 * WhitelistDataHandler storage, and tells registered listeners about additions, removals and
 * reloads. init or initSynchronous must run first: they create the cache, the data handler and the
 * listener set, then fill the cache from storage (init does this on a background thread). add and
 * remove change storage first, then the cache, then set the modified flag and notify listeners.
 * Lookups normalise the number with StringUtils and compare it with each cached entry while
 * holding the cache's lock.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.db.WhitelistDataHandler;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Whitelist {

    /**
     * Every reader and writer below locks on this list object; init and initSynchronous replace it
     * with a fresh list before filling it.
     */
    private static List<WhitelistItem> sCache = new ArrayList<>();
    private static boolean sInitialized;
    private static WhitelistDataHandler sDataHandler;
    /**
     * Null until init or initSynchronous runs, so registerListener, unregisterListener and the
     * notify methods need one of them first; synchronizing on null throws NullPointerException.
     */
    private static Set<UpdateListener> sListeners;

    /**
     * Set to true by every add or remove notification and back to false only by initSynchronous or
     * a caller of setModified(false).
     */
    private static boolean sModified;

    /**
     * Sorts by descending id, so newer rows come first; with lhs id 3 and rhs id 7, signum(7 - 3)
     * = 1 puts 7 before 3. signum reduces the long difference to -1, 0 or 1 before the int cast.
     */
    public static Comparator<WhitelistItem> COMP = new Comparator<WhitelistItem>() {
        @Override
        public int compare(WhitelistItem lhs, WhitelistItem rhs) {
                return (int) Long.signum(rhs.getId() - lhs.getId());
        }
    };

    private Whitelist() { }

    /**
     * Returns 0 on success, -1 when the normalised number is empty or the insert yields an id of 0
     * or less, and -2 when the cache already holds a matching number. The duplicate check looks
     * only at the cache, so it depends on the cache having been loaded.
     */
    public static int add(String number) {
        number = StringUtils.processVietnamesePhoneNumber(number);
        if (TextUtils.isEmpty(number)) {
            return -1;  // wrong number
        }
        if (contains(number)) {
            return -2;  // already in list
        }
        // The item is inserted without an id; the id returned by storage is then used to build the
        // cached copy.
        long id = sDataHandler.insert(new WhitelistItem(number));
        if (id > 0) {
            final WhitelistItem item = new WhitelistItem(id, number);
            synchronized (sCache) {
                sCache.add(item);
                // Re-sorting after each add keeps the cache in COMP order, newest id first.
                Collections.sort(sCache, COMP);
            }

            // Listeners are called after the cache lock is released, so other threads are not
            // blocked on the cache while the callbacks run.
            notifyAdded(item);

            return 0;
        }
        return -1;  // failed to insert to database
    }

    private static void cacheAll(Context context) {
        synchronized (sCache) {
            // The cache is refilled in place from the list of the data handler.
            sCache.clear();
            // A reader that locks the cache sees either the old contents or the complete new list,
            // never a half-filled one.
            sCache.addAll(sDataHandler.getAll());
        }
    }

    /**
     * A number matches if PhoneNumberUtils.compare treats the two as the same phone number or if
     * they are equal ignoring case, so entries that are not phone numbers still match exactly.
     */
    public static boolean contains(String number) {
        number = StringUtils.processVietnamesePhoneNumber(number);
        synchronized (sCache) {
            for (WhitelistItem item : sCache) {
                if (PhoneNumberUtils.compare(number, item.getNumber())
                        || number.equalsIgnoreCase(item.getNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new list of the cached items in their current order, so callers can iterate or
     * change it without the lock; the items themselves are the cached objects.
     */
    public static List<WhitelistItem> getList() {
        List<WhitelistItem> list = new ArrayList<>();
        synchronized (sCache) {
            for (WhitelistItem item : sCache) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Only the first call does anything. It returns before the background thread has filled the
     * cache, so contains can report false for a stored number until loading finishes.
     */
    public synchronized static void init(final Context context) {
        if (!sInitialized) {
            sCache = new ArrayList<>();
            sDataHandler = new WhitelistDataHandler(context);
            sListeners = new HashSet<>();

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    cacheAll(context);
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

            // The flag is set right after the thread starts, not when loading ends, so
            // isInitialized does not mean the cache is full.
            sInitialized = true;
        }
    }

    /**
     * Same setup as init, but it loads the cache on the calling thread and clears the modified
     * flag, so the list is complete when it returns.
     */
    public synchronized static void initSynchronous(Context context) {
        if (!sInitialized) {
            sCache = new ArrayList<>();
            sDataHandler = new WhitelistDataHandler(context);
            sListeners = new HashSet<>();

            sModified = false;
            cacheAll(context);

            sInitialized = true;
        }
    }

    public static boolean isEmpty() {
        return sCache == null || sCache.isEmpty();
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public synchronized static boolean isModified() {
        return sModified;
    }

    /**
     * Copies the listener set under its lock and calls the copies outside it, so a listener can
     * register or unregister during its callback without a ConcurrentModificationException.
     */
    public static void notifyAdded(WhitelistItem item) {
        setModified(true);

        List<UpdateListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<>(sListeners);
        }
        for (UpdateListener listener : listeners) {
            listener.onAdded(item);
        }
    }

    public static void notifyRemoved(WhitelistItem item) {
        setModified(true);

        List<UpdateListener> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<>(sListeners);
        }
        for (UpdateListener listener : listeners) {
            listener.onRemoved(item);
        }
    }

    /**
     * Runs under the class monitor, iterates sListeners directly and passes the cache list itself
     * to each listener rather than a copy.
     */
    public synchronized static void reLoad(Context context) {
        cacheAll(context);
        for (UpdateListener listener : sListeners) {
            listener.onLoadedWhiteList(sCache);
        }
    }

    /**
     * Returns false for null or for a listener already registered, as reported by HashSet.add.
     */
    public static boolean registerListener(UpdateListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (sListeners) {
            return sListeners.add(listener);
        }
    }

    /**
     * Returns true only when storage deleted at least one row and a cached entry matching by
     * PhoneNumberUtils.compare was found. Only the first such entry leaves the cache, and
     * listeners are told about it.
     */
    public static boolean remove(String number) {
        number = StringUtils.processVietnamesePhoneNumber(number);
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // The storage delete matches the normalised number exactly, while the cache search below
        // uses PhoneNumberUtils.compare.
        if (sDataHandler.delete("number=?", new String[]{number}) > 0) {
            WhitelistItem removedItem = null;
            synchronized (sCache) {
                for (Iterator<WhitelistItem> i = sCache.iterator(); i.hasNext(); ) {
                    WhitelistItem item = i.next();
                    if (PhoneNumberUtils.compare(number, item.getNumber())) {
                        removedItem = item;
                        i.remove();
                        break;
                    }
                }
            }
            if (removedItem != null) {
                notifyRemoved(removedItem);
                return true;
            }
        }
        return false;
    }

    public synchronized static void setModified(boolean modified) {
        sModified = modified;
    }

    public static boolean unregisterListener(UpdateListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (sListeners) {
            return sListeners.remove(listener);
        }
    }

    /**
     * Callbacks run on whichever thread called add, remove or reLoad.
     */
    public static interface UpdateListener {

        void onLoadedWhiteList(List<WhitelistItem> whiteList);

        void onAdded(WhitelistItem item);

        void onRemoved(WhitelistItem item);
    }
}
