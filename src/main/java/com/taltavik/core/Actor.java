package com.taltavik.core;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * Base for objects that ScreenManager updates. Animation2 calls onAnimationEnd when its last loop
 * finishes.
 */
public abstract class Actor
{
    // animation and transform fields
    public AnimationBase animation;
    public float angle = 0f, scale = 1f;

    // position fields
    public Vec3 position;

    // lifecycle methods
    public abstract void update();
    public abstract void draw(PolygonSpriteBatch g);

    // event methods
    public abstract void onAnimationEnd();

}
