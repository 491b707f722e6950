package app.util.common;

/**
 * A source of the current time, so that callers can be given another clock.
 */
public interface TimeProvider {
    long currentMillis();
}
