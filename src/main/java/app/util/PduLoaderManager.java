package app.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import model.CachedPdu;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.util.PduCacheEntry;
import com.google.android.mms.util.PduCache;

/**
 * Loads and caches PDUs.
 */
public class PduLoaderManager extends BaseLoaderManager {
    private static final String TAG = "Mms:PduLoaderManager";

	private final SoftLruCache<Uri, CachedPdu> pduCache = new SoftLruCache<>(8, 16, 0.75F, true);
	/**
	 * Static, so every instance shares one tracker; every access to it locks on the tracker
	 * itself.
	 */
	private static PduCache requestQueue;

    private final PduPersister persister;

    private final Context context;

    public PduLoaderManager(Context context) {
        super(context);
        requestQueue = PduCache.getInstance();
        persister = PduPersister.getPduPersister(context);
        this.context = context;
    }

    /**
     * Also empties the shared request tracker, which affects every instance.
     */
    @Override
    public void clear() {
        super.clear();
        synchronized (requestQueue) {
            requestQueue.purgeAll();
        }
        pduCache.clear();
    }

    /**
     * A wrapper object containing a PDU and its cached form.
     */
    public static class LoadResult {
        public final GenericPdu pdu;
        public final CachedPdu cachedPdu;

        public LoadResult(GenericPdu pdu, CachedPdu cachedPdu) {
            this.pdu = pdu;
            this.cachedPdu = cachedPdu;
        }
    }

    /**
     * Requests loading of the pdu, callback will be invoked immediately if a result is
     * already available. Otherwise a load that calls into the callback will be initiated.
     * @param uri Uri of the actual PDU to load
     * @param loadFromFile Whether the cached form of the PDU should be loaded as well.
     * @return A handle that unregisters the callback when cancelled
     */
    public Cancelable loadPdu(Uri uri, final boolean loadFromFile,
    		final ResultCallback<LoadResult> callback) {
        final PduCacheEntry pendingRequest;
        // Throws NullPointerException at once for a null uri.
        uri.getClass();
        synchronized (requestQueue) {
	        // A request that is being updated is treated as absent, so its PDU is not handed out.
	        if (!requestQueue.isUpdating(uri)) {
	            pendingRequest = requestQueue.get(uri);
	        } else {
	        	pendingRequest = null;
	        }
        }

        final CachedPdu result = loadFromFile ? pduCache.get(uri) : null;

        // Counts as a cache hit when no cached form is wanted or one is present
        final boolean resultCacheHit = !loadFromFile || result != null;
        final boolean resultPendingInQueue = pendingRequest != null && pendingRequest.getPdu() != null;
        final boolean taskPending = pending.contains(uri);

        // A fresh load is needed unless everything is available already or a load is
        // already running for this uri.
        boolean newTaskRequired = !resultPendingInQueue || !resultCacheHit;
        // Example: the PDU is queued but loadFromFile misses the cache, so a task is needed. If
        // one is already pending for this uri, the callback only joins that task.
        newTaskRequired = newTaskRequired && !taskPending;

        // If a result is available already, hand it over immediately
        if (resultPendingInQueue && resultCacheHit) {
            if (callback != null) {
                callback.onResult(new LoadResult(pendingRequest.getPdu(), result), null);
            }
            return new NoOpCancelable();
        }
        if (callback != null) {
            // Otherwise register the callback and wait for the result of the load.
            addCallback(uri, callback);
        }

        if (newTaskRequired)
        {
            // No pending requests, no cached result, we'll need to load from scratch
            pending.add(uri);
            LoadTask task = new LoadTask(uri, loadFromFile);
            executor.execute(task);
        }
        return new Cancelable() {
            @Override
            public void cancel() {
                cancelCallback(callback);
            }
        };
    }

    public void removePdu(Uri uri) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "removePdu: " + uri);
        }
        synchronized (requestQueue) {
            requestQueue.purge(uri);
        }
        // Drops both the queued request and the cached form, so the next loadPdu starts a fresh
        // load.
        pduCache.remove(uri);
    }

    public class LoadTask implements Runnable {
        private final Uri uri;
        private final boolean cacheResult;

        /**
         * Loads a PDU with PduPersister
         * @param uri The URI of the PDU
         * @param cacheResult Whether or not the cached form of the result should be created
         *                    and cached
         */
        public LoadTask(Uri uri, boolean cacheResult) {
        	// Throws NullPointerException at once for a null uri.
        	uri.getClass();
            this.uri = uri;
            this.cacheResult = cacheResult;
        }

        @Override
        public void run() {
            GenericPdu resultPdu = null;
            CachedPdu resultCached = null;
            Throwable error = null;
            try {
                // Runs on the executor thread; the results go back through the handler.
                resultPdu = persister.load(uri);
                if (resultPdu != null && cacheResult) {
                	// The cast relies on the persister returning a MultimediaMessagePdu here.
                	resultCached = CachedPdu.create(context, ((MultimediaMessagePdu) resultPdu).getBody());
                }
            } catch (final MmsException e) {
                Log.e(TAG, "MmsException loading uri: " + uri, e);
                error = e;
                // No cached form is delivered on failure; resultPdu keeps whatever was loaded
                // before the exception.
                resultCached = null;
            }
            // Final copies, so the posted runnable can capture them.
            final GenericPdu finalPdu = resultPdu;
            final CachedPdu finalCached = resultCached;
            final Throwable finalError = error;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    final Set<ResultCallback> callbacks = PduLoaderManager.this.callbacks.get(uri);
                    if (callbacks != null) {
                        for (ResultCallback callback : copySet(callbacks)) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "Invoking pdu callback " + callback);
                            }
                            // Each callback gets its own LoadResult; pdu may be null when error is
                            // set.
                            callback.onResult(new LoadResult(finalPdu, finalCached), finalError);
                        }
                    }

                    // Failed or uncached loads leave the cache untouched.
                    if (finalCached != null) {
                        pduCache.put(uri, finalCached);
                    }

                    // Always remove callbacks when done loading, even if no result came
                    // back.
                    PduLoaderManager.this.callbacks.remove(uri);
                    // Until this runs, loadPdu sees the uri as pending and starts no new task for
                    // it.
                    pending.remove(uri);

                    if (Log.isLoggable("Mms:pducache", Log.DEBUG)) {
                        Log.d(TAG, "Pdu task for " + uri + "exiting; "
                                + pending.size() + " remain");
                    }
                }
            });
        }
    }

    @Override
    public String getTag() {
        return "Mms:PduLoaderManager";
    }
}
