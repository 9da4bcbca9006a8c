/*
 * A rectangular hit box for a labelled button: create centres a fixed 100×50 box on the given
 * point and precomputes its edges, and contains tests a point against them.
 */
package com.taltavik.core;

import com.taltavik.cache.Marker;

public final class Button2 {

    protected float centerX, centerY;
    public int width, height;

    protected int left, right, top, bottom, id;
    protected Marker sprite;
    public float scale = 1f;

    public boolean enabled;
    public String label;
    private short type;

    private Button2(int id) {
        this.id = id;
        this.sprite = null;
    }

    public static Button2 create(int id, String label, int x, int y) {
        Button2 button = new Button2(id);
        button.width = 100;
        button.height = 50;

            button.centerX = x;
            button.centerY = y;

        // Centred at 400,240, the edges are left 350, right 450, top 215 and bottom 265.
        button.left = (int)(button.centerX - (button.width / 2));
        button.right = (int)(button.centerX + (button.width / 2));
        button.top = (int)(button.centerY - (button.height / 2));
        button.bottom = (int)(button.centerY + (button.height / 2));
        button.type = 3;
        button.enabled = true;
        button.label = label;
        return button;
    }

    public final boolean contains(int x, int y) {
        // The comparisons are strict, so a point exactly on an edge is a miss.
        return (x > left && x < right && y > top && y < bottom);
    }

    public final float getCenterX() {
        return centerX;
    }

    public final float getCenterY() {
        return centerY;
    }

    @Override
    public final String toString() {
        return super.toString() + " ID : " + this.id;
    }
}
