/*
 * Draws one texture as a horizontally scrolling strip, scaled by the inverse of the camera zoom.
 * When the strip does not cover the screen, a second copy is drawn to the right of it (when its
 * unscaled right edge is on screen) or to the left (when the offset is positive). scrollOffset is
 * changed by callers, and draw only resets it to 0 once it has moved a full scaled width.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.SpriteTexture;

public final class ScrollingBanner {
    public int scrollOffset;
    public int textureWidth, textureHeight;
    public SpriteTexture texture;

    public ScrollingBanner(String src) {
        texture = new SpriteTexture(src);
        textureWidth = texture.getWidth();
        textureHeight = texture.getHeight();
        scrollOffset = 0;
    }

    public final void draw(PolygonSpriteBatch g) {
        // Zoom 0.5 gives scale 2; for a 400 px texture, the term (800 - 400) / 2 = 200 shifts it
        // left so that the scaled image stays centred where the unscaled one was.
        float scale = 1 / Game.display.zoom;
        SpriteTexture.draw(g, texture, scrollOffset - (int) (scale * textureWidth - textureWidth) / 2, 0, 0, texture.getHeight() / 2, 0, scale, scale);
        // When the right edge is inside the screen, a copy follows at one scaled width to the
        // right, and the offset wraps once the strip has moved a full scaled width left.
        if (scrollOffset + textureWidth < Game.width) {
            SpriteTexture.draw(g, texture, (int) (scale * textureWidth) + (scrollOffset - (int) (scale * textureWidth - textureWidth) / 2), 0, 0, texture.getHeight() / 2, 0, scale, scale);
            if (scrollOffset + textureWidth * scale <= 0) {
                scrollOffset = 0;
            }
        } else {
            // A positive offset leaves a gap on the left, so a copy is drawn one scaled width to
            // the left, and the offset wraps after a full scaled width.
            if (scrollOffset > 0) {
                SpriteTexture.draw(g, texture, scrollOffset - (int) (scale * textureWidth - textureWidth) / 2 - (int) (scale * textureWidth), 0, 0, texture.getHeight() / 2, 0, scale, scale);
                if (scrollOffset >= textureWidth * scale) {
                    scrollOffset = 0;
                }
            }
        }
    }
}
