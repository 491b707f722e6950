package app.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the given looper rather than the current thread's.
 */
public class LooperHandler extends Handler {

    public LooperHandler(Looper looper) {
        super(looper);
    }
}
