/*
 * Shows a scrolling credits roll over a centred background, with a back button in the bottom-left
 * corner. Each update moves the roll by scrollStep unless a pointer is down, and pointer moves
 * drag it instead; once the roll passes a set limit it restarts from Game.height. Title and body
 * arrays are drawn as two columns on one shared row grid, so row i of each lands at the same y. A
 * back tap only sets a flag in submit, and the next update switches to screen 501, which
 * switchScreen maps to MenuScreen.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.Logger;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.Game;
import com.taltavik.core.Scene;
import com.taltavik.core.Vec3;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.io.IOException;

public final class CreditsScreen extends Scene {
   int touchX;
   /**
    * Last pointer y, used as the reference point for the next drag delta in onPointerMoved.
    */
   int touchY;
   int scrollSpeed;
   int textY;
   /**
    * Screen y of row 0 for both text columns. update lowers it, drags move it, and every other row
    * is placed relative to it.
    */
   int scrollOffset;
   int scrollStep;
   /**
    * True while a pointer is down. update skips the automatic scroll so it does not fight the
    * drag.
    */
   boolean dragging;
   int idleFrames;
   SpriteTexture backButtonImage;
   SpriteTexture backgroundImage;
   Vec3 backButtonPos;
   BitmapFont titleFont;
   BitmapFont bodyFont;
   private String[][] bodyLines;
   private String[][] titleLines;
   /**
    * Set by submit and consumed by the next update, which makes the screen request.
    */
   private boolean backPending;

   public CreditsScreen() {
      this.scrollSpeed = 1;
      this.scrollOffset = 0;
      this.scrollStep = 1;
      this.dragging = false;
      this.idleFrames = 0;
      this.scrollSpeed = 2;
      this.scrollOffset = Game.height;
      this.backButtonImage = new SpriteTexture("images/LevelSelect/back-button.png");
      this.backgroundImage = new SpriteTexture("/images/Backgrounds/desert.png");
      this.backButtonPos = new Vec3(0.0F, Game.height - this.backButtonImage.getHeight());

      try {
         this.titleFont = new BitmapFont("/images/fonts/font_gameplay");
         this.bodyFont = new BitmapFont("/images/fonts/font_gameplay");
      } catch (IOException e) {
         e.printStackTrace();
      }

      String version = "1.0";

      try {
         // Any failure, errors included, keeps the "1.0" fallback that is shown in the roll.
         version = NetworkUtils.getVersion();
      } catch (Throwable e) {
      }

      // Body rows, one string per row. The empty rows line the text up with the matching headings
      // in titleLines, which are drawn at the same row positions.
      this.bodyLines = new String[][]{{""}, {""}, {"Version " + version}, {""}, {""}, {""}, {""}, {""}, {""},
            {"www.studio.example"}, {"support@studio.example"}, {""}, {""}, {"www.studio.example/privacy"},
            {""}, {""}, {"    This software is provided without"}, {"    warranty of any kind. Developer"},
            {"    will not be liable to any damages or"}, {"    loss relating to your use of this"},
            {"    software. Visit www.studio.example"}, {"     for more details."}, {""}, {""}, {""}, {""}, {""},
            {""}, {"Alex Morgan"}, {"Sam Carter"}, {""}, {""}, {""}, {"Alex Morgan"},
            {"Jordan Lee"}, {"Taylor Brooks"}, {""}, {""}, {""}, {"Casey Reed"}, {"Riley Hayes"}, {""},
            {""}, {"Drew Parker"}, {"Avery Blake"}, {""}, {""}, {"Jamie Quinn"},
            {"Jordan Lee"}, {""}, {""}, {"Robin Ellis"}, {""}, {""}, {"Sam Carter"}, {""},
            {""}, {"Alex Morgan"}, {"Sam Carter"},
            {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""},
            {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""},
            {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""}, {""},
            {""}, {""}, {""}, {""}, {""}, {""}};
      // Heading rows on the same grid as bodyLines. The empty entries keep each heading on the row
      // range of its body text.
      this.titleLines = new String[][]{{"  Bike Stunt"}, {""}, {""}, {""}, {" Copyright 2019"}, {" Example Studio"}, {""}, {""},
            {"Info and Support"}, {""}, {""}, {""}, {"Privacy Policy"}, {""}, {""}, {"Disclaimer"}, {""}, {""},
            {""}, {""}, {""}, {""}, {""}, {""}, {""}, {"Credits"}, {""}, {"Project Lead"}, {""}, {""}, {""}, {""},
            {"Programmer"}, {""}, {""}, {""}, {""}, {""}, {" Artist"}, {""}, {""}, {""}, {"Level Design"}, {""},
            {""}, {""}, {"Testing"}, {""}, {""}, {""}, {"Sound Design"}, {""}, {""}, {"Animation"}, {""}, {""},
            {"Quality Assurance"}, {""}, {""}, {""}, {"Like us on Facebook"}, {"facebook.com/ExampleStudio"}, {""},
            {""}, {"Thanks for playing!"}};
   }

   @Override
   public final void update() {
      if (this.backPending) {
         this.backPending = false;
         // requestScreen disposes this scene, so nothing in this screen may be used after this
         // call.
         ScreenManager.requestScreen(501);
      } else {
         if (!this.dragging) {
            this.scrollOffset -= this.scrollStep;
         }

         // wrap around once all lines have scrolled off the top
         if (this.scrollOffset <= -(this.bodyLines.length * this.titleFont.glyphHeight + Game.height)) {
            // With glyphHeight 20, Game.height 480 and 100 body rows, the reset happens once the
            // offset reaches -2480.
            this.scrollOffset = Game.height;
         }
      }

   }

   @Override
   public final void drawBackground(PolygonSpriteBatch batch) {
   }

   @Override
   public final void draw(PolygonSpriteBatch batch) {
      SpriteTexture.draw(batch, this.backgroundImage, Game.width / 2 - this.backgroundImage.getWidth() / 2, Game.height / 2 - this.backgroundImage.getHeight() / 2);

      int line;
      for(line = 0; line < this.titleLines.length; ++line) {
         if (this.titleLines == null) {
            return;
         }

         // Rows are (int)(glyphHeight * 1.9) apart: a glyphHeight of 20 gives 38, so row 3 sits at
         // scrollOffset + 114. Each heading is centred, then moved 20 px left.
         this.textY = (int)(this.titleFont.glyphHeight * 1.9F) * line + this.scrollOffset;
         this.titleFont.drawTextScaled(this.titleLines[line][0].toUpperCase(), batch, Game.width / 2 - this.titleFont.measureWidth(this.titleLines[line][0].toUpperCase()) / 2 - 20, this.textY, 225, 255, 0, 255, 1.0F);
      }

      for(line = 0; line < this.bodyLines.length; ++line) {
         if (this.bodyLines == null) {
            return;
         }

         // Uses titleFont's row spacing, not bodyFont's, so body row i lines up with heading row
         // i.
         int lineY = (int)(this.titleFont.glyphHeight * 1.9F) * line + this.scrollOffset;
         // Narrow screens centre the body on 55% of the width, wider ones on 52%, with different
         // colour values. Both draw at 0.8 scale.
         if (Game.width < 200) {
            this.bodyFont.drawTextScaled(this.bodyLines[line][0].toUpperCase(), batch, Game.width * 0.55F - this.bodyFont.measureWidth(this.bodyLines[line][0].toUpperCase()) / 2, lineY, 225, 255, 255, 255, 0.8F);
         } else {
            this.bodyFont.drawTextScaled(this.bodyLines[line][0].toUpperCase(), batch, Game.width * 0.52F - this.bodyFont.measureWidth(this.bodyLines[line][0].toUpperCase()) / 2, lineY, 255, 255, 255, 255, 0.8F);
         }
      }

      // Drawn last so it stays on top of the scrolling text.
      SpriteTexture.draw(batch, this.backButtonImage, 0, Game.height - this.backButtonImage.getHeight());
   }

   @Override
   public final void keyPressed(int keyCode) {
   }

   @Override
   public final void keyReleased(int keyCode) {
   }

   @Override
   public final void onPointerPressed(int pointerId, int x, int y) {
      Logger.log("x : " + x + " y : " + y, Logger.LEVEL_INFO);
      // The hit area is the button's width and rises from the bottom edge to 1.5 button heights. A
      // 60 px button on a 480 px screen accepts y from 391 to 479.
      if (x < this.backButtonImage.getWidth() && y > Game.height - (this.backButtonImage.getHeight() + this.backButtonImage.getHeight() * 50 / 100) && y < Game.height) {
         this.submit();
      }
      // A press also starts a drag, even on the back button, so touchY must be set here before any
      // move arrives.
      this.touchX = x;
      this.touchY = y;
      this.dragging = true;
      this.idleFrames = 0;
   }

   @Override
   public final void onPointerReleased(int pointerId, int x, int y) {
      this.dragging = false;
   }

   @Override
   public final void onPointerMoved(int x, int y) {
      // Moves the roll by half the pointer's travel, truncated toward zero, so a 7 px move shifts
      // it 3 px.
      this.scrollOffset += (y - this.touchY) / 2;
      this.touchX = x;
      this.touchY = y;
   }

   @Override
   public final void submit() {
      ScreenManager.playClick();
      this.backPending = true;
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
      this.backButtonImage = null;
      this.backgroundImage = null;
      this.titleLines = null;
      this.bodyLines = null;
      this.backButtonPos = null;
      this.bodyFont = null;
      this.titleFont = null;
   }

   @Override
   public final void onBackKey(int keyCode) {
   }

   @Override
   public final void onFling(int direction) {
   }
}
