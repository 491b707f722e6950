/*
 * Once a day deletes from SpamReportDb each report older than the cutoff of now minus 30 days; the
 * last run time is kept under its own preference key, and run returns true whatever the delete
 * did.
 */
package workers;

import android.content.Context;

import com.quadeno.callsmsblocker.ConditionalWorker;
import com.quadeno.callsmsblocker.backend.ServerConst;
import com.quadeno.callsmsblocker.backend.ws.autoreport.SpamReportDb;

/**
 * Once a day, drops the spam reports (reports.db) older than 30 days.
 */
public class CleanupWorker extends ConditionalWorker.TimeConditionalWorker {

    @Override
    protected String getLastRunPrefKey() {
        return "LAST_TIME_CLEANUP";
    }

    @Override
    protected long getFrequency() {
        return ServerConst.ScheduleTime.ONE_DAY;
    }

    @Override
    public boolean run(Context context) {
        SpamReportDb.getInstance(context).deleteOlder(System.currentTimeMillis() - ServerConst.ScheduleTime._30_DAYS);
        return true;
    }
}
