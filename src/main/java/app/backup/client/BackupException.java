package app.backup.client;

import android.content.Context;

/**
 * The failure of a backup store operation (unchecked).
 */
public class BackupException extends RuntimeException {

    /**
     * code is not kept; only message reaches the superclass.
     */
    public BackupException(short code, String message) {
        super(message);
    }

    /** Wraps the failure of a backup step. */
    public BackupException(Throwable cause) {
        super(cause);
    }

    /** The first cause in the chain that is not itself a BackupException. */
    public Throwable getOriginalCause() {
        Throwable cause = getCause();
        while (cause instanceof BackupException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    /** A store cannot work without a context. */
    public static void checkContext(Context context) {
        if (context == null) {
            throw new BackupException((short) 0, "No context");
        }
    }

    /** A store only handles the items that it created itself. */
    public static void checkType(Object item, Class<?> type) {
        if (!type.isInstance(item)) {
            throw new BackupException((short) 0, "Not a " + type.getSimpleName() + ": " + item);
        }
    }
}
