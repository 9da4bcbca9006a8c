/*
 * Thin wrapper over an ArrayList; remove drops the first element equal to the argument, and
 * iterator wraps the list's iterator in an IteratorCursor.
 */
package com.taltavik.cache;

import java.util.ArrayList;

public final class ObjectList<T> {
	public ArrayList<T> items = new ArrayList<T>();

	public ObjectList(){}

	public final void add(T object){
		items.add(object);
	}
	
	public final T get(int index){
		return items.get(index);
	}
	
	public final void remove(T object){
		items.remove(object);
	}
	
	public final String toString(){
		return items.toString();
	}
	
	public final IteratorCursor<T> iterator(){
		return new IteratorCursor<T>(items.iterator());
	}
}
