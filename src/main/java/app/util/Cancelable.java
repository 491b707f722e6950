/*
 * Handle for started work; calling cancel withdraws interest in its result.
 */
package app.util;

public interface Cancelable {
    void cancel();
}
