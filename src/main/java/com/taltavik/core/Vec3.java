/*
 * Holds a position with a z value, plus a width, height and their halves taken from a sprite. Its
 * start and stop methods do nothing.
 */
package com.taltavik.core;

import com.taltavik.cache.SpriteTexture;

public final class Vec3 implements PromoAnimHandler {
    /**
     * All fields are public, so any code that writes to ZERO changes it for every other user of
     * this shared instance.
     */
    public static final Vec3 ZERO = new Vec3((byte) 0);
    public float width;
    public float height;
    public float halfWidth;
    public float halfHeight;
    public float posX;
    public float posY;
    public float z;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;


    public Vec3() {
        this.z = 0.0f;
        this.posY = 0.0f;
        this.posX = 0.0f;
    }

    /**
     * The byte parameter only tells this constructor apart from the public no-argument one; here
     * it is used only to build ZERO.
     */
    private Vec3(byte b) {
        this.posX = 0.0f;
        this.posY = 0.0f;
        this.z = 0.0f;
    }

    public Vec3(float x, float y) {
        this.posX = x;
        this.posY = y;
        this.z = 0.0f;
    }

    /**
     * The halves are worked out once at this point, so width and halfWidth stay 0 until this is
     * called and must be refreshed if the sprite changes size.
     */
    public final void setSize(SpriteTexture sprite) {
        this.width = sprite.getWidth();
        this.height = sprite.getHeight();
        this.halfWidth = this.width / 2.0f;
        this.halfHeight = this.height / 2.0f;
    }

    @Override  // PromoAnimHandler
    public final void start() {
    }

    @Override  // PromoAnimHandler
    public final void stop() {
    }

    @Override
    public final String toString() {
        // A point at x 1 and y 2 prints as "(1.0, 2.0, 0.0)".
        return "(" + this.posX + ", " + this.posY + ", " + this.z + ")";
    }
}
