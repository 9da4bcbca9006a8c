/*
 * Wraps an Iterator so each advance() moves the next element into current and returns true, or
 * returns false once exhausted, leaving current unchanged.
 */
package com.taltavik.cache;

import java.util.Iterator;

public final class IteratorCursor<E>
{
    public E current;
    boolean finished = false;
    private Iterator<E> source;

    public IteratorCursor(Iterator<E> iterator) 
    {
        this.source = iterator;
    }

    public final boolean advance() 
    {
        boolean result;
        if (this.source.hasNext()) 
        {
            this.current = this.source.next();
            result = true;
        } 
        else 
        {
            result = false;
        }
        return result;
    }
}
