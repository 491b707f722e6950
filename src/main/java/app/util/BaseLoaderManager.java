package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the background loaders (PDUs, thumbnails): the uris being loaded, the callbacks
 * waiting for each uri, a shared pool of low-priority loader threads, and a main-thread handler
 * that delivers the results.
 */
public abstract class BaseLoaderManager {
    private static final int MAX_THREADS = 2;

    private static ExecutorService sExecutor;

    /** Uris whose load task is queued or running. */
    protected final Set<Uri> pending = new HashSet<Uri>();
    /** The callbacks waiting for each uri; touched on the main thread only. */
    protected final Map<Uri, Set<ResultCallback>> callbacks = new HashMap<Uri, Set<ResultCallback>>();
    protected final ExecutorService executor;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public BaseLoaderManager(Context context) {
        initialize(context);
        executor = sExecutor;
    }

    /** Starts the shared loader threads' pool, once; later calls do nothing. */
    public static synchronized void initialize(Context context) {
        if (sExecutor == null) {
            sExecutor = Executors.newFixedThreadPool(MAX_THREADS, new ThreadFactory() {
                private int count;

                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "BaseLoaderManager-" + (++count));
                    thread.setPriority(Thread.MIN_PRIORITY);
                    return thread;
                }
            });
        }
    }

    /** Registers a callback for the load of uri. */
    public void addCallback(Uri uri, ResultCallback callback) {
        Set<ResultCallback> set = callbacks.get(uri);
        if (set == null) {
            set = new HashSet<ResultCallback>(4);
            callbacks.put(uri, set);
        }
        set.add(callback);
    }

    /** Removes the callback from every uri that it waits for. */
    public void cancelCallback(ResultCallback callback) {
        for (Set<ResultCallback> set : callbacks.values()) {
            set.remove(callback);
        }
    }

    /** A copy to iterate over while callbacks may change the original. */
    public static <T> Set<T> copySet(Set<T> set) {
        return new HashSet<T>(set);
    }

    /** Forgets the pending loads and their callbacks; subclasses also drop their caches. */
    public void clear() {
        pending.clear();
        callbacks.clear();
    }

    /** The name used in log messages. */
    public abstract String getTag();
}
