package app.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Executes an AsyncTask in the way the device supports
 */
public class AsyncTaskRunner<Params, Progress, Result> {
    /**
     * Run AsyncTask depend on Build.VERSION.SDK_INT
     * @param task the task to be run
     * @param params the input parameter
     */
    @SuppressLint("NewApi")
    public static <PARAM> void executeTask(AsyncTask<PARAM, ?, ?> task, PARAM... params) {
        // A null task is ignored rather than throwing.
        if (task == null) {
            return;
        }
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is named to
        // let tasks run in parallel.
        if (Build.VERSION.SDK_INT <  Build.VERSION_CODES.HONEYCOMB) {
            task.execute(params);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
}
