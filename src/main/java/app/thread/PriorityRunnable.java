/*
 * Wraps a Runnable so the thread running it first sets its own Android priority to the given
 * value; that priority stays set after the task returns.
 */
package app.thread;

import android.os.Process;

final class PriorityRunnable implements Runnable
{
  private final int priority;
  private final Runnable runnable;

  public PriorityRunnable(Runnable runnable, int priority)
  {
    this.runnable = runnable;
    this.priority = priority;
  }


  @Override
  public final void run()
  {
    Process.setThreadPriority(priority);

    runnable.run();
  }
}
