/*
 * IntentService that, for the scheduled-work action, runs a fixed list of conditional workers in
 * order on its background thread; null intents and other actions are ignored.
 */
package com.quadeno.mms.backend;

import android.app.IntentService;
import android.content.Intent;

import com.quadeno.callsmsblocker.ConditionalWorker;

import app.logging.ActionLogUploader;
import app.logging.StatLogUploader;

import java.util.ArrayList;
import java.util.List;

import workers.BlockListWorker;
import workers.CleanupWorker;
import workers.ContactSyncWorker;

public class WorkerService extends IntentService {
    public WorkerService() {
        super(WorkerService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }

        String action = workIntent.getAction();
        if ("WorkerService.ACTION_DO_SCHEDULED_WORK".equals(action)) {
            // A fresh set of workers is built for each intent, run in this order.
            List<ConditionalWorker> workers = new ArrayList<>();

            workers.add(new ContactSyncWorker());
            workers.add(new BlockListWorker());
            workers.add(new ActionLogUploader());
            workers.add(new StatLogUploader());
            workers.add(new CleanupWorker());

            // Each worker checks whether it should run; onDone is called only after a run that
            // returns true.
            for (ConditionalWorker worker : workers) {
                if (worker.shouldRun(this)) {
                    if (worker.run(this)) {
                        worker.onDone(this);
                    }
                }
            }
        }
    }
}
