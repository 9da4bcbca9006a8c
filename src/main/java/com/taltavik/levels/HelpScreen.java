/*
 * Shows help pages as full-screen images laid side by side, Game.width apart, and slides them one
 * screen width per swipe. A swipe first loads the next or previous page and snapshots the current
 * positions as targets. update then slides every page until the last one reaches its new target,
 * and after that every image except the visible page is dropped. A tap, a forward swipe on the
 * last page or a back swipe from the first page returns to screen 501. With pageCount at 1 only
 * one page exists, so those exits are the only reachable paths.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.PlatformService;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.Game;
import com.taltavik.core.GeometryUtils;
import com.taltavik.core.RgbColor;
import com.taltavik.core.Scene;
import com.taltavik.core.Vec3;

public final class HelpScreen extends Scene {
   private static int slideSpeed = 32;
   private static int pageCount = 1;
   /**
    * Counts from 1; the image for this page sits in slot currentPage - 1.
    */
   int currentPage = 1;
   private SpriteTexture[] pageImages;
   private Vec3[] pageX;
   private Vec3[] targetX;
   private boolean moving;
   private boolean movingBack;
   private int frameCounter;
   private boolean finished;

   public HelpScreen() {
      this.id = 504;
      this.pageImages = new SpriteTexture[pageCount];
      this.loadPage(this.currentPage);
      this.pageX = new Vec3[this.pageImages.length];
      this.targetX = new Vec3[this.pageImages.length];

      for(int page = 0; page < this.pageX.length; ++page) {
         // Page i starts at x = Game.width * i, so page 0 fills the screen and the rest wait to
         // its right.
         this.pageX[page] = new Vec3(Game.width * page, 0.0F);
         this.targetX[page] = new Vec3(Game.width * page, 0.0F);
      }

      // Paired with releaseSwipeDetector in dispose.
      PlatformService.createSwipeDetector();
   }

   @Override
   public final void update() {
      if (this.finished) {
         ScreenManager.requestScreen(501);
      } else {
         ++this.frameCounter;
         if (this.moving) {
            // Direction -1 moves the pages one width toward negative x, bringing the next page on;
            // 1 moves them back.
            this.slideTo(-1);
         } else if (this.movingBack) {
            this.slideTo(1);
         }

      }
   }

   @Override
   public final void drawBackground(PolygonSpriteBatch batch) {
      SpriteTexture.draw(batch, 0, 0, Game.width, Game.height, RgbColor.skyBlue.redChannel, RgbColor.skyBlue.greenChannel, RgbColor.skyBlue.blueChannel, RgbColor.skyBlue.alpha);
   }

   @Override
   public final void draw(PolygonSpriteBatch batch) {
      for(int page = 0; page < this.pageImages.length; ++page) {
         if (this.pageImages[page] != null) {
            SpriteTexture.draw(batch, this.pageImages[page], (int)this.pageX[page].posX, (int)this.pageX[page].posY);
         }
      }

   }

   @Override
   public final void keyPressed(int keyCode) {
   }

   @Override
   public final void keyReleased(int keyCode) {
   }

   @Override
   public final void onPointerPressed(int pointerId, int x, int y) {
      // Any tap leaves the help screen, whatever page is showing.
      this.submit();
   }

   @Override
   public final void onPointerReleased(int pointerId, int x, int y) {
   }

   @Override
   public final void onPointerMoved(int x, int y) {
   }

   @Override
   public final void submit() {
      ScreenManager.playClick();
      this.finished = true;
   }

   @Override
   public final void pause() {
   }

   @Override
   public final void resume() {
   }

   @Override
   public final void dispose() {
      PlatformService.releaseSwipeDetector();
      for(int page = 0; page < this.pageImages.length; ++page) {
         if (this.pageImages[page] != null) {
            this.pageImages[page].texture.dispose();
         }
      }

      this.pageImages = null;
      this.pageX = null;
      this.targetX = null;
   }

   @Override
   public final void onBackKey(int keyCode) {
   }

   @Override
   public final void onFling(int direction) {
   }

   @Override
   public final void onSwipe(int direction) {
      if (direction == 118) {
         if (!this.moving && !this.movingBack) {
            // With one page, currentPage 1 is not below 1, so a forward swipe takes the exit
            // branch.
            if (this.currentPage < this.pageImages.length) {
               ++this.currentPage;
               this.loadPage(this.currentPage);
               this.resetTargets();
               this.moving = true;
            } else {
               if (ScreenManager.soundEnabled) {
                  ScreenManager.playClick();
               }
               ScreenManager.requestScreen(501);
            }
         }
      } else if (direction == 119 && !this.moving && !this.movingBack) {
         // The page is decremented before the bounds check. loadPage ignores 0, and reaching 0
         // leaves the screen.
         --this.currentPage;
         this.loadPage(this.currentPage);
         if (this.currentPage <= 0) {
            ScreenManager.requestScreen(501);
         } else {
            this.resetTargets();
            this.movingBack = true;
         }
      }

   }

   /**
    * Copies the current positions into the targets, so a slide moves each page exactly one width
    * from where it stood when the swipe arrived.
    */
   private void resetTargets() {
      for(int page = 0; page < this.targetX.length; ++page) {
         this.targetX[page].posX = this.pageX[page].posX;
      }

   }

   private void loadPage(int page) {
      // Converts to a 0-based slot, and values below 1 load nothing. The HTML folder is used when
      // the device has no accelerometer.
      --page;
      if (page >= 0) {
         if (PlatformService.hasAccelerometer()) {
            this.pageImages[page] = new SpriteTexture("images/HelpView/" + (page + 1) + ".png");
         } else {
            this.pageImages[page] = new SpriteTexture("images/HelpView/HTML/" + (page + 1) + ".png");
         }
      }

   }

   private void slideTo(int direction) {
      for(int page = 0; page < this.pageX.length; ++page) {
         // Each page steps toward its target shifted by one width, with slideSpeed passed as the
         // step.
         this.pageX[page].posX = GeometryUtils.moveTowards(this.pageX[page].posX, this.targetX[page].posX + Game.width * direction, slideSpeed);
         // the slide ends once the last page has reached its target
         if (this.pageX[this.pageX.length - 1].posX == this.targetX[this.pageX.length - 1].posX + Game.width * direction) {
            this.moving = false;
            this.movingBack = false;
            int visiblePage = this.currentPage - 1;

            // Once the slide ends, only the visible page keeps its image. draw skips null slots,
            // and a later swipe reloads the page it needs.
            for(int other = 0; other < this.pageImages.length; ++other) {
               if (other != visiblePage) {
                  this.pageImages[other] = null;
               }
            }

            this.resetTargets();
         }
      }

   }
}
