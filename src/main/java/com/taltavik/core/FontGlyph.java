package com.taltavik.core;

import com.taltavik.cache.SpriteTexture;

/**
 * One character's sprite region, advance width and vertical offset, as read from a .sprites file.
 */
final class FontGlyph {
    public SpriteTexture region;
    public int advanceWidth;
    public int offsetY;

    public static FontGlyph EMPTY = new FontGlyph();
}
