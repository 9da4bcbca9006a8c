/*
 * Thin wrapper over a synchronized HashMap that the library uses as its key-value store. Each
 * single call is atomic, but a sequence such as contains followed by put is not. Null keys and
 * values are allowed, as HashMap allows them.
 */
package com.taltavik.riextensions.utilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A string-keyed map of settings, request parameters and event data. Ad loader threads and the UI
 * thread share stores, so the map is synchronized.
 */
public final class ConfigStore {
	public final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(Object key) {
		return values.get(key);
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	public Object remove(String key) {
		return values.remove(key);
	}

	/**
	 * A snapshot of the keys; later changes to the store do not alter it.
	 */
	public Object[] getKeys() {
		return values.keySet().toArray();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
