/*
 * Cancelable for cases with nothing to cancel; cancel does nothing.
 */
package app.util;

public class NoOpCancelable implements Cancelable {
    @Override
    public void cancel() {
    }
}
