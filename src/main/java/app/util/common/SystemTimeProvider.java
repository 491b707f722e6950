/*
 * Singleton TimeProvider backed by System.currentTimeMillis. getInstance always returns one
 * eagerly created instance, and the private constructor prevents others.
 */
package app.util.common;

public class SystemTimeProvider implements TimeProvider {

    private static final SystemTimeProvider instance = new SystemTimeProvider();

    private SystemTimeProvider() {
    }

    public static TimeProvider getInstance() {
        return instance;
    }

    @Override
    public long currentMillis() {
        return System.currentTimeMillis();
    }
}
