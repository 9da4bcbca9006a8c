/*
 * Thin wrapper over a HashMap whose keys method copies the current key set into an Object array,
 * in the map's unspecified iteration order.
 */
package com.taltavik.cache;

import java.util.HashMap;
import java.util.Iterator;

public final class MapWrapper<K,V> {
	public HashMap<K, V> entries;
	public MapWrapper(){
		entries = new HashMap<K, V>();
	}
	
	public final V get(K key){
		return entries.get(key);
	}
	
	public final void put(K key, V value){
		entries.put(key, value);
	}
	
	public final V remove(K key){
		return entries.remove(key);
	}
	
	public final Object[] keys(){
		Iterator<K> keys = entries.keySet().iterator();
		// The array is sized from size() before iterating, so the map must not change while keys
		// runs.
		Object[] objKeys = new Object[entries.size()];
		int index = 0;
		while (keys.hasNext()) 
			objKeys[index++] = keys.next();
		return objKeys;
	}
	
	public final String toString(){
		return entries.toString();
	}
}
