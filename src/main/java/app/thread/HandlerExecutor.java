/*
 * Executor that posts each command to the given Looper's queue, so commands run one at a time, in
 * the order they were submitted, on that Looper's thread.
 */
package app.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import app.handler.LooperHandler;

public class HandlerExecutor implements Executor
{
	private final Handler handler;


	public HandlerExecutor(Looper looper)
	{
		handler = new LooperHandler(looper);
	}


	@Override
	public void execute(Runnable command)
	{
		handler.post(command);
	}
}
