/*
 * A mutable record of what is needed to draw one textured shape and tie it to a Box2D body. All
 * fields are public, and only the tint is set on construction, to the Color.WHITE instance itself
 * rather than a copy.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

public final class ShapeData {
    public String name;
    public float opacity;
    public float renderOrder;
    public float scale;
    public float aspectScale;
    public float angle;
    public Body body;
    public Vector2 center;
    public Vector2[] corners;
    public Object texture;
    public int filter;
    public boolean flip;
    public short[] indices;
    public Vector2[] texCoords;
    public float[] vertices;
    public Object customProperties;
    public Color colorTint;

    public ShapeData() {
        this.colorTint = Color.WHITE;
    }
}
