/*
 * Shows a background image with a "TOUCH TO CONTINUE" prompt and returns to screen 501 on the
 * first tap. The tap only sets exitRequested; update clears it, logs, and makes the request, which
 * disposes this screen.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.Logger;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.Game;
import com.taltavik.core.Scene;

import java.io.IOException;

public final class HtmlSupportScreen extends Scene {
   private boolean exitRequested;
   BitmapFont font;
   SpriteTexture backgroundImage;

   /**
    * Throws if the font fails to load. switchScreen catches this and shows the menu instead.
    */
   public HtmlSupportScreen() throws IOException {
      // Matches the 507 case in ScreenManager.switchScreen.
      this.id = 507;
      this.font = new BitmapFont("/images/fonts/font_gameplay");
      this.backgroundImage = new SpriteTexture("/images/LoadScreen/loadBg.png");
   }

   @Override
   public final void update() {
      if (this.exitRequested) {
         this.exitRequested = false;
         Logger.log("in HtmlSupport View", Logger.LEVEL_INFO);
         ScreenManager.requestScreen(501);
      }
   }

   @Override
   public final void drawBackground(PolygonSpriteBatch polygonSpriteBatch) {
   }

   @Override
   public final void draw(PolygonSpriteBatch polygonSpriteBatch) {
      SpriteTexture.draw(polygonSpriteBatch, this.backgroundImage, 0, 0);
      // The prompt starts at 30% of the width and half the height; it is placed at that fixed
      // point, not measured and centred.
      this.font.drawTextScaled("TOUCH TO CONTINUE", polygonSpriteBatch, Game.width * 0.3F, Game.height / 2, 255, 255, 255, 255, 1.0F);
   }

   @Override
   public final void keyPressed(int keyCode) {
   }

   @Override
   public final void keyReleased(int keyCode) {
   }

   @Override
   public final void onPointerPressed(int pointerId, int x, int y) {
      if (ScreenManager.soundEnabled) {
         ScreenManager.playClick();
      }
      // The switch waits for update, since requestScreen disposes this screen.
      this.exitRequested = true;
   }

   @Override
   public final void onPointerReleased(int pointerId, int x, int y) {
   }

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
      // Frees the background's texture, not only the reference, so the image must not be drawn
      // after this.
      this.backgroundImage.texture.dispose();
      this.backgroundImage = null;
   }

   @Override
   public final void onBackKey(int keyCode) {
   }

   @Override
   public final void onFling(int direction) {
   }
}
