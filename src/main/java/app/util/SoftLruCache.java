package app.util;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache implementation which uses {@link SoftReference} to store entries. When 
 * {@link #put} called, this cache might remove some LRU entries to make 
 * space for new entry. 
 * <p>
 * This implementation will use given capacity and load factor to create 
 * internal {@link LinkedHashMap}
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public class SoftLruCache<K, V> {
	private final StrongLruMap strongMap;
	private final SoftLruMap softMap;

	/**
	 * Create a new SoftLruCache, use given initial capacity, maxSize and loadFactor 
	 * to create internal {@link LinkedHashMap}
	 *
	 * @param initialCapacitySize the initial capacity of the underlying {@link LinkedHashMap}
	 * @param maxSize The maximum capacity of this cache
	 * @param loadFactor the load factor as used for the underlying {@link LinkedHashMap}.
	 * @param useStrongReferences whether values should be
	 * stored using strong references or soft references.
	 */
	public SoftLruCache(int initialCapacitySize, int maxSize, float loadFactor, boolean useStrongReferences) {
		// Exactly one of the two maps is non-null for the cache's lifetime; every method picks the
		// map by testing softMap.
		if (useStrongReferences) {
			softMap = null;
			strongMap = new StrongLruMap(initialCapacitySize, maxSize, loadFactor);
		} else {
			strongMap = null;
			softMap = new SoftLruMap(initialCapacitySize, maxSize, loadFactor);
		}
	}

	private static <V> V dereference(SoftReference<V> ref) {
		return ref != null ? ref.get() : null;
	}

	public void clear() {
		if(softMap != null) {
			softMap.clear();
		} else {
			strongMap.clear();
		}
	}

	public V get(Object key) {
		// In soft mode this returns null when the key is missing and also when the collector has
		// cleared the value while the key stays in the map.
		return (softMap != null)
				? dereference(softMap.get(key))
				: strongMap.get(key);
	}

	public V put(K key, V val) {
		// Returns the previous value, or null if there was none or it was already cleared.
		return (softMap != null) ? dereference(softMap.put(key, new SoftReference<V>(val)))
				: strongMap.put(key, val);
	}

	public V remove(K key) {
		return (softMap != null)
				? dereference(softMap.remove(key))
				: strongMap.remove(key);
	}

	private class StrongLruMap extends LinkedHashMap<K, V> {
		private final int maxSize;

		public StrongLruMap(int initialCapacity, int maxSize, float loadFactor) {
			// With access order, get() also counts as a use and moves the entry to the newest end.
			super(initialCapacity, loadFactor, true); // access order : using LRU
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			// Checked after each insert, so the least recently used entry is dropped once size
			// exceeds maxSize; with maxSize 2, a third put evicts one entry.
			return this.size() > this.maxSize;
		}
	}

	private class SoftLruMap extends LinkedHashMap<K, SoftReference<V>> {
		private final int maxSize;

		public SoftLruMap(int initialCapacity, int maxSize, float loadFactor) {
			super(initialCapacity, loadFactor, true); // access order : using LRU
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, SoftReference<V>> eldest) {
			return this.size() > this.maxSize;
		}
	}
}
