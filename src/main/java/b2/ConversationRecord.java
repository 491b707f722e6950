package b2;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of the app's conversations table as the sync reads it: id, linked system thread,
 * participants and folder (1 archive, 2 promotion, 3 private).
 */
public class ConversationRecord {
    public static final String[] PROJECTION = {"_id", "sms_thread_id", "participants", "folder"};

    private final long id;
    private final long smsThreadId;
    private final String participants;
    private final int folder;

    public ConversationRecord(Cursor cursor) {
        id = cursor.getLong(0);
        smsThreadId = cursor.getLong(1);
        participants = cursor.getString(2);
        folder = cursor.getInt(3);
    }

    public long getId() {
        return id;
    }

    public long getSmsThreadId() {
        return smsThreadId;
    }

    /**
     * The participants sorted and joined with ';'; equals SmsThread.getKey for the system thread
     * with the same recipients.
     */
    public String getKey() {
        List<String> numbers = new ArrayList<>();
        if (participants != null) {
            for (String number : TextUtils.split(participants, ";")) {
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        }
        Collections.sort(numbers);
        return TextUtils.join(";", numbers);
    }

    public boolean isArchived() {
        return folder == 1;
    }

    public boolean isPromo() {
        return folder == 2;
    }

    public boolean isPrivate() {
        return folder == 3;
    }
}
