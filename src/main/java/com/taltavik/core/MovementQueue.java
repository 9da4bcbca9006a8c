/*
 * Holds the active Movement tweens in a raw list that ScreenManager.update steps and removes.
 */
package com.taltavik.core;

import com.taltavik.cache.ObjectList;

public final class MovementQueue
{
    public ObjectList movements;
    public BitmapFont font;

    public MovementQueue()
    {
        movements = new ObjectList<>();
    }
}
