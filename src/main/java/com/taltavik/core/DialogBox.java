/*
 * A modal dialog scene with a title, a message and a row of buttons. The constructor sizes the box
 * from the message width and lays out the buttons. It saves SceneManager's queue, replaces it with
 * the dialog's MenuItems and selects the first one. update fades the dialog in and runs the
 * optional countdown, and draw paints the box, the texts, the animated buttons and the countdown
 * text. A pointer press or submit activates a button and restores the saved queue through
 * resetItems. close restores the queue first, then sends -111 to Game.onBackKey, then removes the
 * dialog from Game.currentScene's children, so the dialog must be one of those children.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.taltavik.cache.IteratorCursor;
import com.taltavik.cache.Logger;
import com.taltavik.cache.ObjectList;

public final class DialogBox extends Scene {
    // ── static layout constants ──────────────────────────────────────
    private static final int minWidth = (int) (Game.width * 0.6f);
    /**
     * These limits are read once when the class loads, so Game.width must already be set; at 800
     * they are 480 and 720.
     */
    private static final int maxWidth = (int) (Game.width * 0.9f);

    // ── state ────────────────────────────────────────────────────────
    FrameTimer countdown;

    // ── styled-text blocks ───────────────────────────────────────────
    private StyledText titleBlock;
    private StyledText messageBlock;

    // ── buttons ──────────────────────────────────────────────────────
    private MenuItem[] buttons;

    // ── 9-patch drawables ────────────────────────────────────────────
    private NinePatchDrawable backgroundDrawable,
            buttonDrawable,
            selectedDrawable;

    // ── dimensions ───────────────────────────────────────────────────
    int width, height;

    // ── animation ────────────────────────────────────────────────────
    protected float scale = 0f;
    /**
     * alpha rises by 15 per update from 0, so the fade-in takes 17 updates to reach 255; pointer
     * presses are ignored until then.
     */
    protected float alpha = 0f;
    Color tint;

    // ── saved refs for restoring previous UI ─────────────────────────
    private ObjectList<PromoAnimHandler> entries = new ObjectList<>();

    public DialogBox(int id, String title, String message, String[] buttonLabels) {
        Logger.log("DialogBoxView", (short) 1);
        this.id = id;
        tint = new Color(Color.WHITE);

        backgroundDrawable = Assets.backgroundDrawable;
        buttonDrawable = Assets.buttonDrawable;
        selectedDrawable = Assets.selectedDrawable;

        // The box width is the message's one-line width clamped to the limits, e.g. a 300 px
        // message gives 480.
        width = (int) GeometryUtils.clamp(Assets.font.measureWidth(message), minWidth, maxWidth);

        titleBlock = new StyledText(Assets.font, width, title, 1.3f);
        // The message wraps at 70% of the box width, so it sits inside the title's width.
        messageBlock = new StyledText(Assets.font, (int) (width * 0.7f), message, 1.0f);
        // Top padding, title, gap, message, gap, 50 px button row and bottom padding, e.g. title
        // 40 and message 100 give 360.
        height = 40 + titleBlock.totalHeight + 50 + messageBlock.totalHeight + 40 + 50 + 40;

        buttons = new MenuItem[buttonLabels.length];
        for (int i = 0; i < buttonLabels.length; i++) {
            String label = buttonLabels[i];
            int x,y;

                // Buttons are 100 wide with 30 px gaps, the row is centred, and the +50 turns each
                // left edge into a centre, e.g. two buttons on an 800 px screen are centred at 335
                // and 465.
                x = Game.width / 2 - (buttonLabels.length * 100 + (buttonLabels.length - 1) * 30) / 2 + i * 130 + 50;
                // This is the top of the button slot plus 25, half a button's height, so the 50 px
                // box fits the slot reserved in height.
                y = Game.height / 2 - height / 2 + 40 + titleBlock.totalHeight + 50 + messageBlock.totalHeight + 40 + 25;

            Button2 button = Button2.create(i, buttonLabels[i], x, y);
            buttons[i] = new MenuItem(i, label, button, buttonDrawable, this);
        }

        Logger.log(entries.items.size() + "" + "\t" + SceneManager.queue.items.size(), (short) 1);
        // keep the current entries so they can be restored when the dialog closes
        for (IteratorCursor<PromoAnimHandler> it = SceneManager.queue.iterator(); it.advance(); ) {
            PromoAnimHandler child = it.current;
            entries.add(child);
        }

        // The current selection is remembered so that resetItems can select it again after the
        // saved entries return.
        SceneManager.pending = SceneManager.current;
        Logger.log(entries.items.size() + "" + "\t" + SceneManager.queue.items.size(), (short) 1);
        // Only the dialog's buttons stay in the queue, and the first one is selected, so key
        // navigation stays inside the dialog.
        SceneManager.clearQueue();
        for (int i = 0; i < buttons.length; i++) {
            SceneManager.enqueue(buttons[i]);
            if (i == 0) {
                SceneManager.switchTo(buttons[i]);
            }
        }
    }

    private void resetItems() {
        // While SceneManager is busy, only flush runs, and the saved entries are not put back on
        // that path.
        if (SceneManager.busy) {
            SceneManager.flush();
        } else {
            Logger.log(entries.items.size() + "" + "\t" + SceneManager.queue.items.size(), (short) 1);
            SceneManager.clearQueue();
            for (IteratorCursor<PromoAnimHandler> it = entries.iterator(); it.advance(); ) {
                PromoAnimHandler child = it.current;
                SceneManager.queue.add(child);
            }
            for (IteratorCursor<PromoAnimHandler> it = SceneManager.queue.iterator(); it.advance(); ) {
                PromoAnimHandler child = it.current;
                if (child.toString().equals("boundingBoxResume")) {
                    Logger.log(child.toString(), (short) 1);
                    SceneManager.switchTo(child);
                }
                if (child.toString().equals("boundingBoxPlay")) {
                    Logger.log(child.toString(), (short) 1);
                    SceneManager.switchTo(child);
                }
            }
            // This switch runs last, so the remembered selection wins over the named entries
            // selected above.
            SceneManager.switchTo(SceneManager.pending);
            Logger.log(entries.items.size() + "" + "\t" + SceneManager.queue.items.size(), (short) 1);
        }
    }

    @Override
    public final void update() {
        // show : increase alpha until 255 and then stop
        if (scale < 1.0f) {
            scale += GeometryUtils.lerp(0, 0.95f, 0.09f);
        }
        if (alpha < 255) {
            alpha += 15;
        }
        // update countdown
        if (countdown != null && countdown.tick()) {
            countdown.reset();
            close();
        }
    }

    @Override
    public final void drawBackground(PolygonSpriteBatch g) {

    }

    @Override
    public final void draw(PolygonSpriteBatch g) {
        tint.a = alpha / 255f;
        // The box is centred on the screen; x and y are reused below for each button's corner.
        int x = Game.width / 2 - width / 2, y = Game.height / 2 - height / 2;

        /* background */
        NinePatchDrawable d = backgroundDrawable.tint(tint);
        float w = width;
        float h = height;
        NinePatch n = d.getPatch();
        n.draw(g, x, y, w, h);

        /* title */
        titleBlock.draw(g, Game.width / 2, y + 40 + (titleBlock.totalHeight) / 2, 1, 201, 14, (int) alpha);
        /* message */
        messageBlock.draw(g, Game.width / 2, y + 40 + (titleBlock.totalHeight) + 50 + (messageBlock.totalHeight) / 2, 1, 255, 255, (int) alpha);


        /* buttons */
        for (MenuItem buttonItem : buttons) {
            if (buttonItem.scaleX < 1.0f) {
                buttonItem.scaleX += GeometryUtils.lerp(0, 0.95f, 0.09f);
            }
            if (buttonItem.scaleY > -1.0f) {
                buttonItem.scaleY += GeometryUtils.lerp(0, -0.95f, 0.09f);
            }

            // The item's 0–255 alpha fades in while unselected and fades out by 15 per frame
            // while selected.
            if (buttonItem.alpha < 255 && !buttonItem.selected)
                buttonItem.alpha += 15;
            if (buttonItem.selected) {
                buttonItem.frame++;
                buttonItem.alpha -= 15;
            }
            // After 10 selected frames (alpha down by 150), the item's type goes to Game.onBackKey
            // and its callback is removed from the current scene's children.
            if (buttonItem.frame == 10) {
                buttonItem.frame = 0;
                Game.onBackKey(buttonItem.type);
                Game.currentScene.removeChild(buttonItem.callback);
            }
            buttonItem.tint.a = buttonItem.alpha / 255f;
            // corner position and half size of the button box
            NinePatchDrawable pd = buttonItem.background.tint(buttonItem.tint);
            x = (int) (buttonItem.itemData.getCenterX() - buttonItem.itemData.width / 2);
            y = (int) (buttonItem.itemData.getCenterY() - buttonItem.itemData.height / 2);
            w = buttonItem.itemData.width / 2;
            h = buttonItem.itemData.height / 2;
            float sx = buttonItem.itemData.width;
            float sy = buttonItem.itemData.height;
            n = pd.getPatch();
            // scale the patch around the button centre (w and h are its offset from x and y)
            n.draw(g, x, y, w, h, sx, sy, buttonItem.scaleX, buttonItem.scaleY, 0);
            buttonItem.textBlock.draw(g, buttonItem.itemData.getCenterX(), buttonItem.itemData.getCenterY(), buttonItem.textScale, 255, 255, 255);

        }

        if (countdown != null) {
            // Both countdown values are divided by 60 and the result is truncated, which gives the
            // whole seconds left.
            String msg = "Close in: " + (int) (countdown.duration / 60.0f - countdown.elapsed / 60) + " seconds";
            // The text is centred horizontally and placed 38% of the dialog height from the screen
            // centre.
            Assets.font.drawText(msg, g, (int) (Game.width * 0.5f - Assets.font.measureWidth(msg) / 2), (int) (0.5f * Game.height + 0.38f * height), 255, 255, 255, 255);
        }
    }

    @Override
    public final void keyPressed(int keyCode) {

    }

    @Override
    public final void keyReleased(int keyCode) {

    }

    @Override
    public final void onPointerPressed(int id, int x, int y) {
        // Presses are ignored until the fade-in has finished.
        if (alpha < 255) {
            return;
        }
        // Buttons are 30 px apart, so a point can hit at most one of them.
        for (MenuItem buttonItem : buttons) {
            if (buttonItem.itemData.contains(x, y)) {
                buttonItem.activate();
                resetItems();
            }
        }
    }

    @Override
    public final void onPointerReleased(int id, int x, int y) {

    }

    @Override
    public final void onPointerMoved(int x, int y) {

    }

    @Override
    public final void submit() {
        // Buttons are checked in order, and the first one labelled "no" or "ok" (any case) is
        // activated; with no such button the dialog just closes.
        for (MenuItem buttonItem : buttons) {
            switch (buttonItem.itemData.label.toLowerCase()) {
                case "no":
                case "ok":
                    buttonItem.activate();
                    resetItems();
                    return;
            }
        }
        close();
    }

    @Override
    public final void onBackKey(int keyCode) {

    }

    @Override
    public final void onFling(int direction) {

    }

    @Override
    public final void onSwipe(int direction) {

    }

    @Override
    public final void pause() {

    }

    @Override
    public final void resume() {

    }

    @Override
    public final void dispose() {

    }

    /**
     * The saved queue is restored before the back-key signal and the removal, so the scene gets
     * its entries back before it handles -111.
     */
    private void close() {
        // restore the saved entries
        resetItems();
        // game on back key
        Game.onBackKey(-111);
        // remove from here
        Game.currentScene.removeChild(this);
    }
}
