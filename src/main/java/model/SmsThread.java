package model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.phone.PhoneNumbers;
import app.util.RecipientUtils;
import com.quadeno.callsmsblocker.util.StringUtils;

/**
 * One thread of the system SMS store (content://mms-sms/conversations?simple=true), read from
 * ThreadUtils.THREAD_PROJECTION: _id, date and the space-separated canonical recipient ids.
 */
public class SmsThread {
    private final long threadId;
    private final long date;
    private final String recipients;

    public SmsThread(Cursor cursor) {
        threadId = cursor.getLong(0);
        date = cursor.getLong(1);
        recipients = cursor.getString(2);
    }

    public long getThreadId() {
        return threadId;
    }

    public long getDate() {
        return date;
    }

    /** The space-separated canonical address ids of the thread's recipients. */
    public String getRecipients() {
        return recipients;
    }

    /**
     * The thread's recipients as normalized numbers, sorted and joined with ';'. Equals
     * ConversationRecord.getKey of the conversation holding the same recipients.
     */
    public String getKey() {
        Set<String> addresses = RecipientUtils.getAddresses(recipients);
        List<String> numbers = new ArrayList<>();
        for (String address : addresses) {
            // The same form ThreadUtils.toContentValues stores in the participants column.
            String number = PhoneNumbers.joinNumbers(Collections.singletonList(
                    StringUtils.processVietnamesePhoneNumber(address)));
            if (!TextUtils.isEmpty(number)) {
                numbers.add(number);
            }
        }
        Collections.sort(numbers);
        return TextUtils.join(";", numbers);
    }
}
