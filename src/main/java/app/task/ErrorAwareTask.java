/*
 * Runs AsyncTask work and reports the outcome as either success or failure. Background code
 * records a failure with setError, and onPostExecute, on the main thread, calls onError if a
 * failure was recorded and onSuccess otherwise. The Callback interface offers the same two
 * outcomes to other code.
 */
package app.task;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class ErrorAwareTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	private Throwable error;

	@TargetApi(11)
	public void start(Params... params)
	{
		// From API 11, plain execute runs tasks one after another, so the thread pool is named
		// here to let tasks run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)  {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		}
		else {
			execute(params);
		}
	}


	/* Protected */

	protected void setError(Throwable thr)
	{
		error = thr;
	}


	/* AsyncTask overrides */

	@Override
	protected void onPostExecute(Result result)
	{
		if (error != null)
			onError(error);
		else
			onSuccess(result);
	}


	/* Abstract methods */

	public abstract void onSuccess(Result result);

	public abstract void onError(Throwable thr);


	/* Callback */

	public interface Callback<Result>
	{
		void onSuccess(Result result);
		void onError(Throwable ex);
	}
}
