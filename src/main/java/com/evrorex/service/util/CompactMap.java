package com.evrorex.service.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * An insertion-ordered map whose entries can also be read by position.
 */
public class CompactMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public void add(K key, V value) {
		put(key, value);
	}

	public K getKey(int index) {
		Iterator<K> it = keySet().iterator();
		for (int i = 0; i < index; i++)
			it.next();
		return it.next();
	}

	public V getValue(int index) {
		return get(getKey(index));
	}
}
