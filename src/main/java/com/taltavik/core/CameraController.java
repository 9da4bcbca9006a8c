/*
 * Sets up two y-down orthographic cameras over an 800 by 480 virtual area, one for the world and
 * one for the UI, each scaled to the screen by a stretch viewport. Only the world camera takes
 * zoom, position and rotation, and setZoom stores the new factor and reapplies them.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.StretchViewport;

public final class CameraController {
    public float zoom;
    public OrthographicCamera worldCamera;
    public OrthographicCamera uiCamera;
    public StretchViewport worldViewport;
    public StretchViewport uiViewport;

    private Batch batch;
    private float rotation;
    private Vector2 position;

    public CameraController(Batch batch) {
        this.batch = batch;
        this.zoom = 1.0F;
        this.rotation = 0.0F;
        this.position = Vector2.Zero;
        this.worldCamera = new OrthographicCamera();
        // Passing true makes y grow downward, with the origin at the top-left.
        this.worldCamera.setToOrtho(true, 800, 480);
        this.uiCamera = new OrthographicCamera();
        this.uiCamera.setToOrtho(true, 800, 480);
        this.worldViewport = new StretchViewport(800, 480, this.worldCamera);
        this.uiViewport = new StretchViewport(800, 480, this.uiCamera);
        this.applyCamera();
    }

    public final void setZoom(float zoom) {
        this.zoom = zoom;
        this.applyCamera();
    }

    private void applyCamera() {
        // zoom is kept as a magnification: setZoom(2) gives a camera zoom of 0.5, so the world
        // appears twice as large.
        this.worldCamera.zoom = 1.0F / this.zoom;
        this.worldCamera.translate(position.x, position.y, 0.0F);
        this.worldCamera.rotate(this.worldCamera.direction, this.rotation);
        this.worldCamera.update(false);
    }
}
