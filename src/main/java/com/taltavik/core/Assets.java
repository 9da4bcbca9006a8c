/*
 * Static slots for the shared sprite sheet, font and nine-patch drawables; DialogBox reads the
 * drawables and the font when it is built.
 */
package com.taltavik.core;

import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.taltavik.cache.SpriteTexture;

public final class Assets {
    public static SpriteTexture spriteSheet;
    public static BitmapFont font;
    public static NinePatchDrawable backgroundDrawable,
            buttonDrawable,
            selectedDrawable;
}
