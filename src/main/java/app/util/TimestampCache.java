package app.util;

import java.util.HashMap;

/**
 * Holds timestamps keyed by an arbitrary object
 */
public class TimestampCache {
	/**
	 * Shared by the whole process; every access locks on the class.
	 */
	private final static HashMap<Object, Long> timestamps = new HashMap<Object, Long>();

    /**
     * Get the timestamp stored for a key
     * @param key the key
     * @return timestamp, -1 in case there is no timestamp for the specified key
     */
	public synchronized static long getTimestamp(Object key) {
		Long timestamp = timestamps.get(key);
        // -1 stands for no entry, so a stored -1 cannot be told apart from a missing key.
        return timestamp == null ? -1 : timestamp;
	}

    /**
     * Remove the timestamp stored for a key
     * @param key the key
     */
	public synchronized static void removeTimestamp(Object key) {
		timestamps.remove(key);
	}
}
