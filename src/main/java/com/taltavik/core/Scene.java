/*
 * Base for screens and overlays. Every Scene owns an ordered list of child scenes, and Game sends
 * updates, drawing and most input to those children when there are any, instead of to the scene
 * itself. Children are kept in insertion order, and Game treats the last one added as the topmost,
 * drawing it last and offering it input first.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.ObjectList;

public abstract class Scene {
    /**
     * Kept in insertion order; removeChild takes out the given scene, as DialogBox.close does with
     * itself.
     */
    protected ObjectList<Scene> children = new ObjectList<>();
    public int id;

    public final void addChild(Scene child) {
        children.add(child);
    }

    public abstract void update();
    public abstract void drawBackground(PolygonSpriteBatch g);
    public abstract void draw(PolygonSpriteBatch g);
    public abstract void keyPressed(int keyCode);
    public abstract void keyReleased(int keyCode);
    public abstract void onPointerPressed(int id, int x, int y);
    public abstract void onPointerReleased(int id, int x, int y);
    public abstract void onPointerMoved(int x, int y);
    public abstract void pause();
    public abstract void resume();
    public abstract void submit();
    public abstract void onSwipe(int direction);
    public abstract void onFling(int direction);
    public abstract void onBackKey(int key);
    public abstract void dispose();

    public int getLayer() {
        return -1; // Default layer, can be overridden by subclasses
    }

    public final void removeChild(Scene scene) {
        children.remove(scene);
    }

    public final ObjectList<Scene> getChildren() {
        return children;
    }
}
