package telephony;

import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Set;

/**
 * The system store's threads (content://mms-sms/conversations) and their lookup by recipients.
 */
public final class SmsThreadUris {

    /** content://mms-sms/conversations */
    public static final Uri THREAD_URI = Telephony.Threads.CONTENT_URI;

    private SmsThreadUris() {
    }

    /** The system thread id for one recipient, created if there is none yet. */
    public static long getOrCreateThreadId(Context context, String recipient) {
        return Telephony.Threads.getOrCreateThreadId(context, recipient);
    }

    /** The system thread id for a set of recipients, created if there is none yet. */
    public static long getOrCreateThreadId(Context context, Set<String> recipients) {
        return Telephony.Threads.getOrCreateThreadId(context, recipients);
    }
}
