/*
 * Keeps an in-memory set of archived thread ids that mirrors the archive table behind
 * ArchiveDataHandler. init or initSynchronous must run first, because the handler is created
 * there. Writes go to the database first; the cache changes only when the handler reports success.
 * On each such change, sModified is set and every registered UpdateListener is called on the
 * caller's thread. Reads are answered from the cache alone, under a lock on sCache.
 */
package com.quadeno.callsmsblocker.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Archive {

    public static interface UpdateListener {
        public void onUpdate();
    }

    /**
     * Set by every successful insert or delete and cleared only through setModified, so callers
     * can poll for changes since they last reset it.
     */
    private static boolean sModified;
    /**
     * Every read and write of this set is guarded by synchronized (sCache), because init fills it
     * from a background thread.
     */
    private static Set<Long> sCache = new HashSet<Long>();
    private static Set<UpdateListener> sListeners = new HashSet<UpdateListener>();

    /**
     * Null until initCache runs. All insert, delete and clear calls go through it.
     */
    private static ArchiveDataHandler sDataHandler;

    private static void initCache(final Context context) {
        sDataHandler = new ArchiveDataHandler(context);
        synchronized (sCache) {
            sCache.addAll(sDataHandler.getAll());
        }
    }

    /**
     * Returns before loading finishes. Until the thread adds the stored ids, exists returns false
     * and getAll returns an empty list.
     */
    public static void init(final Context context) {
        Thread threadInit = new Thread(new Runnable() {

            @Override
            public void run() {
                initCache(context);

            }
        });
        threadInit.setPriority(Thread.MIN_PRIORITY);
        threadInit.start();
    }

    public static void initSynchronous(final Context context) {
        initCache(context);
    }

    public static void addListener(UpdateListener listener) {
        if (listener != null) {
            sListeners.add(listener);
        }
    }

    public static int clear() {
        int numOfRowsAffected = 0;
        // clear DB and update cache
        numOfRowsAffected = sDataHandler.deleteAll();
        if (numOfRowsAffected > 0) {
            sModified = true;
            synchronized (sCache) {
                sCache.clear();
            }

            notifyChanged();
        }
        return numOfRowsAffected;
    }

    public static int delete(long threadId) {
        int numOfRowsAffected = 0;
        // delete from db and update cache
        numOfRowsAffected = sDataHandler.delete(threadId);
        if (numOfRowsAffected > 0) {
            sModified = true;
            synchronized (sCache) {
                sCache.remove(threadId);
            }
            notifyChanged();
        }
        return numOfRowsAffected;
    }

    public static int delete(Set<Long> threadIds) {
        int numOfRowsAffected = 0;
        if (threadIds == null || threadIds.isEmpty()) {
            return numOfRowsAffected;
        }
        // The handler's bulk delete takes a List, so the set is copied. It builds one IN clause
        // from the copy.
        List<Long> lstThreadIds = new ArrayList<Long>(threadIds);
        numOfRowsAffected = sDataHandler.delete(lstThreadIds);
        if (numOfRowsAffected > 0) {
            sModified = true;
            synchronized (sCache) {
                sCache.removeAll(threadIds);
            }
            notifyChanged();
        }
        return numOfRowsAffected;
    }

    public static boolean exists(long threadId) {
        boolean exist = false;
        synchronized (sCache) {
            exist = sCache.contains(threadId);
        }

        return exist;
    }

    public static List<Long> getAll() {
        List<Long> ret = new ArrayList<Long>();
        synchronized (sCache) {
            ret.addAll(sCache);
        }
        return ret;
    }

    /**
     * Returns -1 without touching the database if the id is already cached. Otherwise it returns
     * the handler's row id, and the cache changes only for a positive id.
     */
    public static long insert(long threadId) {
        long rowId = -1;
        if (exists(threadId)) {
            return rowId;
        }
        rowId = sDataHandler.insert(threadId);

        if (rowId > 0) {
            sModified = true;
            synchronized (sCache) {
                sCache.add(threadId);
            }
            notifyChanged();
        }
        return rowId;
    }

    /**
     * Ids already in the cache are filtered out before the bulk insert. If all of them are cached,
     * the handler gets an empty list, returns false, and no listener is notified.
     */
    public static void insert(Set<Long> threadIds) {
        if (threadIds == null || threadIds.isEmpty()) {
            return;
        }
        List<Long> threadIdsForInsert = new ArrayList<Long>();
        for (Long threadId : threadIds) {
            long id = threadId;
            if (!exists(id)) {
                threadIdsForInsert.add(id);
            }
        }
        boolean inserted = sDataHandler.insert(threadIdsForInsert);
        if (inserted) {
            sModified = true;
            synchronized (sCache) {
                // Adds the whole input set, including ids skipped as existing. Set semantics make
                // those additions no-ops.
                sCache.addAll(threadIds);
            }
            notifyChanged();
        }
    }

    public static boolean isModified() {
        return sModified;
    }

    /**
     * Listeners run synchronously, in HashSet order, on whichever thread made the change.
     */
    public static void notifyChanged() {
        for (UpdateListener updateListener : sListeners) {
            updateListener.onUpdate();
        }
    }

    public static void removeListener(UpdateListener listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }

    public static void setModified(boolean modified) {
        sModified = modified;
    }

}
