package workers;

import android.content.Context;

import com.quadeno.callsmsblocker.ConditionalWorker;

import app.model.Conversation;

/**
 * Every twelve hours, looks the cached recipients up again in the contacts, so that changed names
 * and photos reach the app's lists.
 */
public class ContactSyncWorker extends ConditionalWorker.TimeConditionalWorker {

    @Override
    protected String getLastRunPrefKey() {
        return "LAST_TIME_SYNC_CONTACT";
    }

    @Override
    protected long getFrequency() {
        return TWELVE_HOURS_IN_MILISEC;
    }

    @Override
    public boolean run(Context context) {
        Conversation.refreshAll(context);
        return true;
    }
}
