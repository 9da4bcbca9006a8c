/*
 * Declares an empty interface with no methods to implement.
 */
package com.taltavik.cache;

public interface GameCallback 
{
}
