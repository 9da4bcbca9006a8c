/*
 * One tween: position moves by velocity on each update until remainingMs runs out, with the label
 * text carried along.
 */
package com.taltavik.core;

public final class Movement
{
    public Vec3 position;
    public int remainingMs;

    public Vec3 velocity;
    public String text;

    public long lastUpdateTime;
}
