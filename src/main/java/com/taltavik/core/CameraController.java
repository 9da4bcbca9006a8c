package com.taltavik.core;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.StretchViewport;

/**
 * World and UI cameras with stretch viewports; only the world camera follows zoom, rotation and
 * position.
 */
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
        // Refers to a shared static Vector2 rather than owning one.
        this.position = Vector2.c;
        this.worldCamera = new OrthographicCamera((byte)0);
        this.worldCamera.b();
        this.uiCamera = new OrthographicCamera((byte)0);
        this.uiCamera.b();
        this.worldViewport = new StretchViewport(this.worldCamera);
        this.uiViewport = new StretchViewport(this.uiCamera);
        this.applyCamera();
    }

    /**
     * Takes effect at once through applyCamera.
     */
    public final void setZoom(float zoom) {
        this.zoom = zoom;
        this.applyCamera();
    }

    private void applyCamera() {
        // zoom is inverted here, so it must be non-zero. For example, zoom 2 gives 0.5.
        this.worldCamera.m = 1.0F / this.zoom;
        this.worldCamera.a(position.d, position.e, 0.0F);
        this.worldCamera.a(this.worldCamera.b, this.rotation);
        this.worldCamera.a(false);
    }
}
