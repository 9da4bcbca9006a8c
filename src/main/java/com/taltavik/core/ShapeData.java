package com.taltavik.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

/**
 * Plain holder for a shape's geometry, physics body and tint; every field is public, and only tint
 * is set here.
 */
public final class ShapeData {
    public String label;
    public float originX;
    public float originY;
    public float width;
    public float height;
    public float angle;
    public Body body;
    public Vector2 position;
    public Vector2[] vertices;
    public Object userData;
    public int index;
    public boolean enabled;
    public short[] indices;
    public Vector2[] points;
    public float[] weights;
    public Object owner;
    public Color tint;

    public ShapeData() {
        // Refers to a shared static Color, so changing its components affects every holder of it.
        this.tint = Color.c;
    }
}
