/*
 * Holds the global trust list as a static, lock-guarded set of number strings mirrored from the
 * GlobalWhitelistTable database table. init loads the table on a low-priority background thread,
 * while initSynchronous loads on the caller's thread or waits for that background load. load also
 * creates the data handler that add and remove use, so one of the init methods must run first. add
 * and remove change the table and, on success, the set, and they raise the shared modified flag;
 * contains answers from the set alone.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.callsmsblocker.db.GlobalWhiteListDataHandler;
import com.quadeno.callsmsblocker.db.SQLiteQuery;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.HashSet;
import java.util.Iterator;

public class GlobalTrustlist {
    private static final String TAG = "GlobalTrustlist";

    private static GlobalWhiteListDataHandler sDataHandler;

    /**
     * Guarded by its own monitor. load holds that lock for the whole reload, so contains waits for
     * a load that already holds the lock instead of reading a half-filled set.
     */
    private static final HashSet<String> sTrustSet = new HashSet<String>();
    private static boolean sInitialized;
    private static Thread sLoadThread;

    private static boolean sModified;

    public static void add(final String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // The set keeps the number as passed in, while the table may hold a normalized form. After
        // the next load the set holds the table's form, which is why remove checks both.
        if (sDataHandler.insert(number) > 0) {
            setModified(true);
            synchronized (sTrustSet) {
                try {
                    sTrustSet.add(number);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
    }

    public static boolean contains(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        synchronized (sTrustSet) {
            // Tries an exact lookup first. Otherwise every entry is scanned with
            // PhoneNumberUtils.compare or a case-insensitive match, so the cost grows with the
            // size of the set.
            if (sTrustSet.contains(number)) {
                return true;
            }
            else {
                for (String item : sTrustSet) {
                    if (!TextUtils.isEmpty(item) &&
                            (PhoneNumberUtils.compare(item, number) || item.equalsIgnoreCase(number))) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    public static synchronized void init(final Context context) {
        if (sInitialized) {
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                load(context);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        sLoadThread = thread;
        // This is set before the loader finishes, so contains may answer from an empty or partial
        // set until load completes; initSynchronous joins this thread to get the full set.
        sInitialized = true;
    }


    /**
     * Loads on the calling thread, or waits for a load already started by init, so the set is
     * filled by the time this returns.
     */
    public static void initSynchronous(Context context) {
        if (sInitialized) {
            awaitLoad();
            return;
        }
        load(context);
        sInitialized = true;
    }

    private static void awaitLoad() {
        final Thread loader;
        synchronized (GlobalTrustlist.class) {
            loader = sLoadThread;
        }
        // Skips the join when called from the loader itself, because a thread joining itself would
        // wait forever. An interrupt ends the wait and restores the interrupt flag.
        if (loader != null && loader != Thread.currentThread()) {
            try {
                loader.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void load(Context context) {
        synchronized (sTrustSet) {
            try {
                sTrustSet.clear();
                sDataHandler = new GlobalWhiteListDataHandler(context);
                SQLiteQuery query =
                        new SQLiteQuery.Builder().select("number").from("GlobalWhitelistTable").build();
                for (String number : sDataHandler.execute(query)) {
                    if (!TextUtils.isEmpty(number)) {
                        sTrustSet.add(number);
                    }
                }
            } catch (Exception ex) {
                // Any failure is only logged, which leaves the set holding whatever rows were
                // added before it.
                Log.e(TAG, ex.toString());
            }
        }
    }

    public static void remove(String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }

        // The table holds the number as GlobalWhiteListDataHandler.insert normalized it.
        final String normalized = StringUtils.processVietnamesePhoneNumber(number);
        int count =
                sDataHandler.delete("number=?", new String[] { normalized });
        if (count > 0) {
            setModified(true);
            synchronized (sTrustSet) {
                for (Iterator<String> iter = sTrustSet.iterator(); iter.hasNext(); ) {
                    try {
                        String item = iter.next();
                        // Removes the first entry equal to the number as given or as stored.
                        if (item.equalsIgnoreCase(number) || item.equals(normalized)) {
                            iter.remove();
                            // Only the first match is removed, so a set holding both the raw and
                            // the stored form of the number keeps the other one.
                            break;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
            }
        }
    }

    public static synchronized boolean isModified() {
        return sModified;
    }

    public static synchronized void setModified(boolean modified) {
        sModified = modified;
    }
}
