package com.gardenia.Util;

import java.lang.ref.SoftReference;
import java.util.Map;

/**
 * A cache whose values are held through SoftReferences, so the garbage collector may clear them.
 */
public class SoftHashMap<K, V> {

	Map<K, SoftReference<V>> map;

	@SuppressWarnings("unchecked")
	public SoftHashMap(Map<K, ?> backing) {
		// the given map stores the entries, each value wrapped in a SoftReference
		map = (Map<K, SoftReference<V>>) backing;
	}

	/**
	 * The value, or null when absent or cleared.
	 */
	public V get(K key) {
		SoftReference<V> ref = map.get(key);
		return ref == null ? null : ref.get();
	}

	public void put(K key, V value) {
		map.put(key, new SoftReference<V>(value));
	}
}
