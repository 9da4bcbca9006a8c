/*
 * Holds a named group of children that starts hidden, together with the map it belongs to. Only
 * code in this package can create one.
 */
package com.taltavik.core;

import com.taltavik.cache.MapWrapper;
import com.taltavik.cache.ObjectList;

public final class NamedGroup {

    public ObjectList children;
    public boolean visible;
    public String name;
    public MapWrapper parent;

    NamedGroup(String groupName, MapWrapper parentMap) {
        this.children = new ObjectList();
        this.visible = false;
        this.name = groupName;
        this.parent = parentMap;
    }
}
