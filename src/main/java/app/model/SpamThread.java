/*
 * Model of a conversation thread in the spam store, built from a cursor row, plus static helpers
 * that count, look up, mark and delete threads through SpamList and start an all-threads query on
 * an AsyncQueryHandler. markAllSeenAsync does its work on a new thread and refreshes the spam
 * notification when anything changed.
 */
package app.model;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.quadeno.callsmsblocker.SpamList;
import com.quadeno.callsmsblocker.providers.SpamMetadata;
import com.quadeno.mms.MmsApp;

import app.spam.SpamNotifier;

import java.util.Set;

public class SpamThread {
    private static final String TAG = "f";
    public static final Uri CONTENT_URI = SpamMetadata.Threads.CONTENT_URI;
    /**
     * fillFromCursor reads these columns by position, so any cursor passed in must use this order.
     */
    public static final String[] PROJECTION = {"_id", "address", "date", "snippet", "unread", "seen"};

    private long id;
    private long date;
    private String address;
    private String snippet;
    private int unreadCount;

    public SpamThread(Cursor cursor) {
        fillFromCursor(SpamThread.this, cursor);
    }

    private static void fillFromCursor(SpamThread thread, Cursor cursor) {
        // Any read error is logged and swallowed, so fields not yet read keep their defaults of 0
        // or null and the object is still built.
        try {
            thread.id = cursor.getLong(0);
            thread.address = cursor.getString(1);
            thread.date = cursor.getLong(2);
            thread.snippet = cursor.getString(3);
            thread.unreadCount = cursor.getInt(4);
            int seenCount = cursor.getInt(5);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public static SpamThread fromCursor(Cursor cursor) {
        return new SpamThread(cursor);
    }

    public static Cursor getAllThreadsCursor(Context context) {
        return SpamList.getAllSpamThread(context);
    }

    public static int getThreadCount(Context context) {
        return SpamList.getAllThreadCount(context);
    }

    public static String getAddressById(ContentResolver resolver, long threadId) {
        return SpamList.getThreadAddressById(resolver, threadId);
    }

    public static long getIdByAddress(ContentResolver resolver, String address) {
        return SpamList.getThreadIdByAddress(resolver, address);
    }

    /**
     * Synchronized on the class, so concurrent callers run this count one at a time.
     */
    public static synchronized int getUnreadCount(Context context) {
        return SpamList.getUnreadMessageCount(context);
    }

    public static void markAllSeenAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The application-wide instance supplies the resolver, so the thread holds no
                // caller's context.
                ContentResolver resolver = MmsApp.getInstance().getContentResolver();
                try {
                    int seenCount = SpamList.markAllThreadAsSeen(resolver);
                    // The notification is refreshed only when at least one thread changed; errors
                    // are logged and the thread simply ends.
                    if (seenCount > 0) {
                        SpamNotifier.update(MmsApp.getInstance(), -1L);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        });
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    public static void markAsRead(ContentResolver resolver, long threadId) {
        SpamList.markThreadAsRead(resolver, threadId);
    }

    public static void deleteThreads(AsyncQueryHandler handler, int token, Set<Long> threadSet) {
        SpamList.startDeleteThread(handler, token, threadSet);
    }

    public static void startAllThreadsQuery(AsyncQueryHandler handler, int token) {
        // Cancels a pending query with the same token first so stale results are dropped; rows
        // come newest first, with no cookie.
        handler.cancelOperation(token);
        handler.startQuery(token, null, CONTENT_URI, PROJECTION, null, null, "date DESC");
    }

    public String getAddress() {
        return address;
    }

    public long getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getUnread() {
        return unreadCount;
    }

    public boolean hasUnread() {
        // A thread counts as unread only when its unread column was positive; 0 or a failed read
        // gives false.
        return getUnread() > 0;
    }
}
