/*
 * Routes inserts, deletes and clears of blocked-item rows to the database handler and tells
 * registered listeners about each successful change. init must run before any other method,
 * because it creates the handler and listener set they use; calling init again replaces both and
 * drops the registered listeners. Each change that succeeds raises the modified flag, which
 * callers read and reset through the synchronized accessors.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;

import com.quadeno.callsmsblocker.data.BlockedItem;
import com.quadeno.callsmsblocker.db.BlockedItemDataHandler;

import java.util.HashSet;

/**
 * Static class store data for blocked list from database
 */

public class BlockedList {
    private BlockedList() { }

    private static HashSet<UpdateListener> sListeners;
    private static BlockedItemDataHandler sDataHandler;
    private static boolean sModified = false;

    public static boolean add(Context context, BlockedItem item) {
        if (item == null) return false;

        try {
            long id = sDataHandler.insert(item);
            if (id > 0) {
                item.setId(id);
                notifyAdded(item);
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every row by passing no where clause, then notifies listeners and raises the flag
     * without checking how many rows were removed.
     */
    public static void clear(Context context) {
        sDataHandler.delete(null, null);
        for (UpdateListener listener : snapshotListeners()) {
            listener.onCleared();
        }
        setModified(true);
    }

    public static void init(Context context) {
        sDataHandler = new BlockedItemDataHandler(context);
        sListeners = new HashSet<>();
    }

    public static synchronized boolean isModified() {
        return sModified;
    }

    public static void markAllAsRead() {
        // The flag changes only when the handler reports success.
        if (sDataHandler.markAllAsRead()) {
            setModified(true);
        }
    }

    private static void notifyAdded(BlockedItem item) {
        setModified(true);
        for (UpdateListener listener : snapshotListeners()) {
            listener.onAdded(item);
        }
    }

    private static void notifyRemoved(BlockedItem item) {
        setModified(true);
        for (UpdateListener listener : snapshotListeners()) {
            listener.onRemoved(item);
        }
    }

    /**
     * Copies the listeners while holding the lock, so callbacks run without it and a listener may
     * register or unregister from inside its callback.
     */
    private static UpdateListener[] snapshotListeners() {
        synchronized (sListeners) {
            return sListeners.toArray(new UpdateListener[0]);
        }
    }

    public static boolean registerListener(UpdateListener listener) {
        if (listener == null) return false;

        synchronized (sListeners) {
            return sListeners.add(listener);
        }
    }

    /**
     * Deletes only by _id, so the item must carry the id set at insert; zero rows deleted or an
     * exception gives false.
     */
    public static boolean remove(Context context, BlockedItem item) {
        if (item == null) {
            return false;
        }

        try {
            String where = "_id=" + item.getId();
            int count = sDataHandler.delete(where, null);
            if (count > 0) {
                notifyRemoved(item);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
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

    public interface UpdateListener {
        public void onAdded(BlockedItem item);
        public void onRemoved(BlockedItem item);
        public void onCleared();
    }
}
