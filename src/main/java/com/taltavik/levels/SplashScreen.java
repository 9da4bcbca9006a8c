/*
 * Shows a logo centred on a full-screen fill drawn in the background pass. Once more than three
 * seconds have passed since construction, each update asks ScreenManager for screen 501. The input
 * and lifecycle callbacks do nothing, so the splash cannot be skipped.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.PlatformService;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.Game;
import com.taltavik.core.Scene;

public final class SplashScreen extends Scene {
	SpriteTexture logo = new SpriteTexture("/images/company_logo.png");
	/**
	 * Captured when the object is created, so the delay counts from construction rather than the
	 * first frame.
	 */
	long startTime = PlatformService.getTimeMillis();

	@Override
	public final void update() {
		// The request repeats on every update after the timeout until this scene stops being
		// updated.
		if (PlatformService.getTimeMillis() - startTime > 3000)
			ScreenManager.requestScreen(501);
	}

	@Override
	public final void keyPressed(int keyCode) {}

	@Override
	public final void keyReleased(int keyCode) {}

	@Override
	public final void onPointerPressed(int x, int y, int pointerID) {
	}

	@Override
	public final void onPointerReleased(int x, int y, int pointerID) {}

	@Override
	public final void onPointerMoved(int x, int y) {
	}

	@Override
	public final void submit() {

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
		logo = null;
	}

	@Override
	public final void onFling(int event) {
	}

	@Override
	public final void draw(PolygonSpriteBatch spriteBatch) {
	}

	@Override
	public final void drawBackground(PolygonSpriteBatch spriteBatch) {
		// The overload without a texture fills the whole screen with all four components at 255
		// before the logo is drawn on top.
		SpriteTexture.draw(spriteBatch, 0, 0, Game.width, Game.height, 255, 255, 255, 255);
		SpriteTexture.draw(spriteBatch, logo, Game.width / 2 - logo.getWidth() / 2, Game.height / 2 - logo.getHeight() / 2);
	}

	@Override
	public final void onBackKey(int backKeyCode) {}
}
