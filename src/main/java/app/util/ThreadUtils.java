package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.phone.PhoneNumbers;
import com.quadeno.callsmsblocker.util.StringUtils;
import model.SmsThread;

/**
 * Reads the threads of the system SMS store (content://mms-sms/conversations?simple=true) and
 * turns one into a row of the app's conversations table.
 */
public class ThreadUtils {
    private static final Uri THREADS_URI =
            Uri.parse("content://mms-sms/conversations?simple=true");

    /** The columns SmsThread reads, in its order. */
    static final String[] THREAD_PROJECTION = {"_id", "date", "recipient_ids"};

    /** Every system thread in the given order; an empty list when the query fails. */
    public static List<SmsThread> getThreads(Context context, String sortOrder) {
        List<SmsThread> threads = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(THREADS_URI, THREAD_PROJECTION, null, null,
                    sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    threads.add(new SmsThread(cursor));
                }
            }
        } catch (Exception e) {
            android.util.Log.e("ThreadUtils", "getThreads - " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threads;
    }

    /** The system thread with this id, or null when there is none. */
    public static SmsThread getThread(ContentResolver resolver, long threadId) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(THREADS_URI, THREAD_PROJECTION, "_id=?",
                    new String[] {String.valueOf(threadId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new SmsThread(cursor);
            }
        } catch (Exception e) {
            android.util.Log.e("ThreadUtils", "getThread - " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A conversations row for the thread: its normalized participants (as the provider's
     * getOrCreate stores them), the link to the system thread, and its date.
     */
    public static ContentValues toContentValues(SmsThread thread) {
        Set<String> addresses = RecipientUtils.getAddresses(thread.getRecipients());
        List<String> numbers = new ArrayList<>();
        for (String address : addresses) {
            numbers.add(StringUtils.processVietnamesePhoneNumber(address));
        }
        ContentValues values = new ContentValues();
        values.put("participants", PhoneNumbers.joinNumbers(numbers));
        values.put("type", numbers.size() > 1 ? 1 : 0);
        values.put("sms_thread_id", thread.getThreadId());
        values.put("sms_thread_date", thread.getDate());
        values.put("date", thread.getDate());
        return values;
    }
}
