package telephony;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony;

/**
 * URIs of the system SMS store (content://sms and its folders) and inserts into it.
 */
public final class SmsContract {

    /** content://sms */
    public static final Uri CONTENT_URI = Telephony.Sms.CONTENT_URI;

    private SmsContract() {
    }

    /** content://sms/inbox */
    public static final class InboxUris {
        public static final Uri uri = Telephony.Sms.Inbox.CONTENT_URI;
    }

    /** content://sms/sent */
    public static final class SentUris {
        public static final Uri uri = Telephony.Sms.Sent.CONTENT_URI;
    }

    /** content://sms/draft */
    public static final class DraftUris {
        public static final Uri uri = Telephony.Sms.Draft.CONTENT_URI;
    }

    /** content://sms/outbox */
    public static final class OutboxUris {
        public static final Uri uri = Telephony.Sms.Outbox.CONTENT_URI;
    }

    /**
     * Adds a message to the given folder URI (the platform's Sms.addMessageToUri); a threadId of
     * -1 leaves the thread to the store.
     */
    public static Uri insertMessage(ContentResolver resolver, Uri uri, String address, String body,
            String subject, Long date, boolean read, boolean deliveryReport, long threadId) {
        return Telephony.Sms.addMessageToUri(resolver, uri, address, body, subject, date, read,
                deliveryReport, threadId);
    }

    /**
     * Like insertMessage, and also sets the seen flag.
     */
    public static Uri insert(ContentResolver resolver, Uri uri, String address, String body,
            String subject, Long date, boolean read, boolean seen, boolean deliveryReport, long threadId) {
        ContentValues values = new ContentValues(8);
        values.put(Telephony.Sms.ADDRESS, address);
        if (date != null) {
            values.put(Telephony.Sms.DATE, date);
        }
        values.put(Telephony.Sms.READ, read ? 1 : 0);
        values.put(Telephony.Sms.SEEN, seen ? 1 : 0);
        values.put(Telephony.Sms.SUBJECT, subject);
        values.put(Telephony.Sms.BODY, body);
        if (deliveryReport) {
            values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING);
        }
        if (threadId != -1L) {
            values.put(Telephony.Sms.THREAD_ID, threadId);
        }
        return resolver.insert(uri, values);
    }
}
