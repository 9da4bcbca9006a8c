/*
 * Empty interface with no members, usable only as a type tag.
 */
package com.taltavik.cache;

public interface Marker {
}
