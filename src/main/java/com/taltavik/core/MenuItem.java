/*
 * A menu entry that pairs a label with a nine-patch background, its button data and a dialog
 * callback. The label is wrapped and centred to the button's width. activate plays the click
 * sound, marks the item selected and sets its scale to 1.2 with y negated. As a handler it only
 * resets the text scale when started or stopped.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.taltavik.levels.ScreenManager;

public final class MenuItem implements PromoAnimHandler {

    NinePatchDrawable background;
    DialogBox callback;

    int alpha;
    int type;
    int frame;

    float textScale;
    float scaleX;
    float scaleY;

    Color tint;
    public StyledText textBlock;
    public Button2 itemData;

    boolean selected;


    public MenuItem(int type, String label, Button2 itemData, NinePatchDrawable background, DialogBox callback) {
        this.scaleX = 0.0F;
        this.scaleY = 0.0F;
        this.selected = false;
        this.frame = 0;
        this.textScale = 1.0F;
        this.tint = new Color(Color.WHITE);
        this.type = type;
        this.itemData = itemData;
        this.background = background;
        // The button's width is the wrap width, so a label wider than it breaks onto extra lines.
        this.textBlock = new StyledText(Assets.font, itemData.width, label, 1.0F);
        this.callback = callback;
    }

    public final void activate() {
        ScreenManager.playClick();
        this.selected = true;
        this.scaleX = 1.2F;
        this.scaleY = -1.2F;
    }

    /**
     * start and stop both reset textScale to 1, so the stop-then-start in switchTo leaves it at
     * 1.
     */
    @Override
    public final void start() {
        this.textScale = 1.0F;
    }

    @Override
    public final void stop() {
        this.textScale = 1.0F;
    }
}
