/*
 * Thread factory that takes threads from the JDK default factory and names each one after the
 * given name with a running index. It wraps every task in PriorityRunnable, so the thread sets the
 * default Android priority before running the task.
 */
package app.thread;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.common.Preconditions;

public class NamedThreadFactory implements ThreadFactory
{
  private final AtomicInteger threadCount = new AtomicInteger();
  private final ThreadFactory defaultFactory;
  private final String name;


  public NamedThreadFactory(String name)
  {
    this(name, Process.THREAD_PRIORITY_DEFAULT);
  }


  private NamedThreadFactory(String name, int priority)
  {
    this.defaultFactory = Executors.defaultThreadFactory();
    this.name = Preconditions.checkNotNull(name, "Name must not be null");
  }


  @Override
  public Thread newThread(Runnable r)
  {
    Thread thread = defaultFactory.newThread(new PriorityRunnable(r, Process.THREAD_PRIORITY_DEFAULT));

    // getAndIncrement is atomic, so concurrent calls still get distinct indexes; for example, the
    // name "io" gives io[0], then io[1], and so on.
    thread.setName(name + "[" + threadCount.getAndIncrement() + "]");

    return thread;
  }
}
