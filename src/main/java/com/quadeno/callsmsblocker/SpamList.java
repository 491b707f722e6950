/*
 * Wraps queries and updates on the spam message and thread tables, reached through the content
 * provider URIs from SpamMetadata. Static helpers read threads and messages by id or address,
 * count threads and unread messages, mark messages read or threads seen, and start asynchronous
 * deletes on an AsyncQueryHandler. The helpers that change data raise a shared static modified
 * flag; isModified reads it, and setModified or a new SpamList instance sets it. Cursors are read
 * by position, so each projection array and its COLUMN_ constants must stay in the same order.
 */
package com.quadeno.callsmsblocker;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quadeno.callsmsblocker.providers.SpamMetadata;
import com.quadeno.callsmsblocker.util.StringUtils;

import java.util.Set;

public class SpamList {

  public static final String TAG = "SpamList";

  public static final Uri URI_MESSAGE_CONTENT = SpamMetadata.Messages.CONTENT_URI;
  public static final Uri URI_THREAD_CONTENT = SpamMetadata.Threads.CONTENT_URI;
  public static final Uri URI_THREAD_ADDRESSES = SpamMetadata.Threads.URI_THREAD_ADDRESSES;

  /**
   * The column order here defines the COLUMN_THREAD_ indexes below; reordering the array without
   * them makes cursor reads return the wrong columns.
   */
  public static final String[] ALL_THREADS_PROJECTION = {
      "_id",
      "address",
      "date",
      "snippet",
      "unread",
      "seen",
  };


  public static final String[] THREAD_ADDRESS_PROJECTION = {
      "_id",
      "address",
  };

  /**
   * getUnreadMessageCount reads this as column 0 of the first result row.
   */
  public static final String[] THREAD_UNREAD_PROJECTION = {
      "SUM(unread)"
  };

  public static final String THREAD_ID_SELECTION = "thread_id = ?";
  public static final String UNREAD_SELECTION = "read = 0";

  public static final String DEFAULT_SORT = "date DESC";
  public static final String DATE_ASC = "date asc";

  /**
   * Shared by all callers; reads and writes go through the synchronized isModified and
   * setModified.
   */
  private static boolean sModified = false;

  public static final int COLUMN_THREAD_ID = 0;
  public static final int COLUMN_THREAD_ADDRESS = 1;
  public static final int COLUMN_THREAD_DATE = 2;
  public static final int COLUMN_THREAD_SNIPPET = 3;
  public static final int COLUMN_THREAD_UNREAD = 4;
  public static final int COLUMN_THREAD_SEEN = 5;

  public static final Uri SPAM_MESSAGE_URI = URI_MESSAGE_CONTENT;
  /**
   * This order fixes the COLUMN_MES_ indexes below.
   */
  public static final String[] ALL_MESSAGES_PROJECTIONS = {
      "_id",
      "thread_id",
      "address",
      "body",
      "date",
      "sim_id",
      "imsi",
      "read",
  };

   public static final int COLUMN_MES_ID = 0;
  public static final int COLUMN_MES_THREAD_ID = 1;
  public static final int COLUMN_MES_ADDRESS = 2;
  public static final int COLUMN_MES_BODY = 3;
  public static final int COLUMN_MES_DATE = 4;
  public static final int COLUMN_MES_SIM_ID = 5;
  public static final int COLUMN_MES_IMSI = 6;
  public static final int COLUMN_MES_READ = 7;

  public SpamList() {
    // Creating any instance clears the static flag for every user of this class.
    sModified = false;
  }

  public static Cursor getAllSpamThread(Context context) {
    if (context == null) {
      return null;
    }
    return context.getContentResolver().query(URI_THREAD_CONTENT,
                                              ALL_THREADS_PROJECTION, null, null, null);
  }

  /**
   * The cursor is opened only to count its rows and is closed at once; a null context or a null
   * cursor yields 0.
   */
  public static int getAllThreadCount(Context context) {
    Cursor cursor = getAllSpamThread(context);
    if (cursor != null) {
      int count = cursor.getCount();
      cursor.close();
      return count;
    }
    return 0;
  }

  public static Uri insertMessage(ContentResolver resolver, ContentValues values) {
    try {
      Uri uri = resolver.insert(SpamMetadata.Messages.CONTENT_URI, values);
      // The flag is raised whenever insert returns without throwing, even if it returns a null
      // uri; on an exception null is returned instead.
      setModified(true);
      return uri;
    } catch (Exception ex) {
      error(ex);
      return null;
    }
  }

  public static Cursor getMessagesByThreadId(ContentResolver contentResolver, long threadId) {
    try {
      // Messages come back oldest first, unlike DEFAULT_SORT.
      Cursor c = contentResolver.query(SPAM_MESSAGE_URI,
                                       ALL_MESSAGES_PROJECTIONS,
                                       THREAD_ID_SELECTION,
                                       new String[] { Long.toString(threadId) },
                                       DATE_ASC);
      return c;
    } catch (Exception ex) {
      error(ex);
      return null;
    }
  }

  public static synchronized boolean updateSeenStatus(ContentResolver resolver, long threadId, int status) {
    ContentValues values = new ContentValues();
    values.put("seen", status);
    // There is no try block here, so provider exceptions reach the caller; the flag is raised only
    // when a row changed.
    int affected = resolver.update(URI_THREAD_CONTENT, values, "_id =? ",
                                   new String[] { Long.toString(threadId) });

    if (affected > 0) {
      setModified(true);
      return true;
    }
    return false;
  }

  private static void error(Exception e) {
  }

  private static void error(String str) {
  }

  public static String getThreadAddressById(ContentResolver resolver, long threadId) {
    String threadAddress = "";
    // A negative id returns the empty string without querying. An id with no row also yields the
    // empty string, and a row whose address is null yields null.
    if (threadId < 0) {
      error("getThreadAddressById with invalid threadId [" + threadId + "]");
      return threadAddress;
    }

    Cursor cursor = null;
    try {
      cursor = resolver.query(URI_THREAD_ADDRESSES,
                              THREAD_ADDRESS_PROJECTION,
                              "_id=?",
                              new String[] { Long.toString(threadId) }, null);
      if ((cursor != null) && cursor.moveToFirst()) {
        threadAddress = cursor.getString(cursor.getColumnIndex("address"));
        if (TextUtils.isEmpty(threadAddress)) {
          error("getThreadAddressById can find threadId [" + threadId + "] address value");
        }
      }

    } catch (Exception ex) {
      error(ex);
    } finally {
      if (cursor != null) {
        cursor.close();
        cursor = null;
      }
    }

    return threadAddress;
  }

  public static long getThreadIdByAddress(ContentResolver resolver, String address) {
    long threadId = -1;
    if (!TextUtils.isEmpty(address)) {
      Cursor cursor = null;
      try {

        // The address is normalized with StringUtils.processVietnamesePhoneNumber before the exact
        // match, so rows stored in that form are found. -1 means an empty address, no match or a
        // failed query.
        cursor = resolver.query(URI_THREAD_ADDRESSES,
                                THREAD_ADDRESS_PROJECTION,
                                "address=?",
                                new String[] {
                                    StringUtils.processVietnamesePhoneNumber(address) }, null);

        if ((cursor != null) && cursor.moveToFirst()) {
          threadId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
      } catch (Exception e) {
        error(e.toString());
      } finally {
        if (cursor != null) {
          cursor.close();
          cursor = null;
        }
      }
    } else {
      error("getThreadIdByAddress with empty address");
    }
    return threadId;
  }

  public static synchronized int getUnreadMessageCount(Context context) {
    // -1 marks a null context, no result row or a failed query, which lets callers tell it apart
    // from a real count of 0.
    int unreadCount = -1;
    if (context == null) {
      return unreadCount;
    }

    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(URI_THREAD_ADDRESSES,
                                                  THREAD_UNREAD_PROJECTION, null, null, null);
      if ((cursor != null) && cursor.moveToFirst()) {
        unreadCount = cursor.getInt(0);
      }
    } catch (Exception ex) {
      error(ex);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return unreadCount;
  }

  public static int markAllThreadAsRead(ContentResolver resolver) {
    ContentValues values = new ContentValues();
    values.put("read", 1);
    int affectedRow = 0;
    try {
      // Only messages not already read are updated, so the returned count is the number that
      // changed, and a second call returns 0.
      affectedRow = resolver.update(URI_MESSAGE_CONTENT, values,
                                    "read!=?",
                                    new String[] { String.valueOf(1) });
      error("markAsRead: " + affectedRow + " row(s) affected");
      if (affectedRow > 0) {
        setModified(true);
      }
    } catch (Exception ie) {
      error(ie);
    }
    return affectedRow;
  }

  public static int markAllThreadAsSeen(ContentResolver resolver) {
    ContentValues values = new ContentValues();
    values.put("seen", 1);

    int affectedRow = 0;
    try {
      // Threads follow the same pattern: only unseen ones are counted, and the flag is left
      // unchanged when nothing was updated.
      affectedRow = resolver.update(URI_THREAD_CONTENT, values,
                                    "seen!=?",
                                    new String[] { String.valueOf(1) });
      error("markAsSeen: " + affectedRow + " row(s) affected");
      if (affectedRow > 0) {
        setModified(true);
      }
    } catch (Exception ie) {
      error(ie);
    }
    return affectedRow;
  }

  public static void markThreadAsRead(ContentResolver resolver, long threadId) {
    // Ids of 0 or less are rejected before any update, whereas getThreadAddressById accepts 0.
    if (threadId <= 0) {
      error("markAsRead with invalid threadId [" + threadId + "]");
      return;
    }

    ContentValues values = new ContentValues();
    values.put("read", 1);
    try {
      int affected = resolver.update(SPAM_MESSAGE_URI, values,
                                     "thread_id=? AND read!=?",
                                     new String[] { Long.toString(threadId), String.valueOf(1) });
      if (affected > 0) {
        setModified(true);
      }
    } catch (Exception ie) {
      error(ie);
    }
  }

  public static synchronized boolean isModified() {
    return sModified;
  }

  public static synchronized void setModified(boolean modified) {
    sModified = modified;
  }

  public static void startDeleteSingleMessage(AsyncQueryHandler handler, int token,
                                              long threadId) {
    // Cancelling first drops any still-pending operation with the same token, so repeated calls do
    // not stack deletes.
    handler.cancelOperation(token);

    // The id is appended to the message URI as a path segment, and it is also passed as the cookie
    // handed back when the delete completes.
    Uri uri = Uri.withAppendedPath(SPAM_MESSAGE_URI, "/" + threadId);
    handler.startDelete(token, threadId, uri, null, null);
    // The runnable is queued on the handler's looper; posting it does not wait for the delete to
    // finish.
    handler.post(new Runnable() {
      @Override public void run() {
        setModified(true);
      }
    });

  }


  public static void startDeleteThread(AsyncQueryHandler handler, int token, Set<Long> threadIds) {
    String selection = null;
    String[] selectionArgs = null;
    // For ids {3, 7} this builds "thread_id=? OR thread_id=?" with args ["3", "7"], and no OR
    // follows the last id. A null or empty set leaves both the selection and the args null.
    if ((threadIds != null) && (threadIds.size() > 0)) {

      int size = threadIds.size();
      int curIndex = 0;
      selectionArgs = new String[size];

      StringBuilder sb = new StringBuilder();
      for (long id : threadIds) {
        sb.append("thread_id").append("=?");
        if (curIndex < size - 1) {
          sb.append(" OR ");
        }
        selectionArgs[curIndex++] = Long.toString(id);
      }
      selection = sb.toString();
    }


    handler.cancelOperation(token);
    // The id set itself is the cookie returned to the handler's completion callback.
    handler.startDelete(token, threadIds, URI_THREAD_CONTENT, selection, selectionArgs);

    // Mark the list as modified once the delete has been queued.
    handler.post(new Runnable() {
      @Override public void run() {
        setModified(true);
      }
    });

  }
}
