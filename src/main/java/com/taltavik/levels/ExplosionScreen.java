/*
 * Plays a one-shot explosion animation whose frames are cut from one sheet image, using a text
 * description of sprite rectangles. The constructor parses each entry into a FrameData and hands
 * the array to the Animation2. update then advances it every frame, and draw places the current
 * frame around position. When the animation ends, the level is restarted through
 * GamePlayView.instance.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.FrameData;
import com.taltavik.cache.ResourceReader;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.Actor;
import com.taltavik.core.Animation2;
import com.taltavik.core.Vec3;

import java.io.IOException;

public final class ExplosionScreen extends Actor {
   public ExplosionScreen() {

      this.animation = new Animation2(this);

      try {
         String spriteData = ResourceReader.readText("/images/Explosion/explosion" + ".sprites");
         int pos = 0;
         int spriteCount = 0;
         FrameData[] frames;
         int frame;

         // count the <spr entries of the sprite sheet description
         while((pos = spriteData.indexOf("<spr", pos + 1)) != -1) {
            spriteCount++;
         }
         frames = new FrameData[spriteCount];
         SpriteTexture sheet = new SpriteTexture("/images/Explosion/explosion" + ".png");

         for(frame = 0; frame < frames.length; ++frame) {
            frames[frame] = new FrameData();
            // After counting, pos is -1, which indexOf treats as 0, so the first entry is found
            // from the start. Each attribute is searched from where the previous one ended, so
            // every entry must list x, y, w, h, fx, fy, fw and fh in that order.
            pos = spriteData.indexOf("<spr", pos);
            pos = spriteData.indexOf("x=\"", pos) + 3;
            int end = spriteData.indexOf("\"", pos);
            int srcX = Integer.parseInt(spriteData.substring(pos, end));
            pos = spriteData.indexOf("y=\"", pos) + 3;
            end = spriteData.indexOf("\"", pos);
            int srcY = Integer.parseInt(spriteData.substring(pos, end));
            pos = spriteData.indexOf("w=\"", pos) + 3;
            end = spriteData.indexOf("\"", pos);
            int srcWidth = Integer.parseInt(spriteData.substring(pos, end));
            pos = spriteData.indexOf("h=\"", pos) + 3;
            end = spriteData.indexOf("\"", pos);
            int srcHeight = Integer.parseInt(spriteData.substring(pos, end));
            pos = spriteData.indexOf("fx=\"", pos) + 4;
            end = spriteData.indexOf("\"", pos);
            frames[frame].left = Integer.parseInt(spriteData.substring(pos, end));
            pos = spriteData.indexOf("fy=\"", pos) + 4;
            end = spriteData.indexOf("\"", pos);
            frames[frame].top = Integer.parseInt(spriteData.substring(pos, end));
            pos = spriteData.indexOf("fw=\"", pos) + 4;
            end = spriteData.indexOf("\"", pos);
            frames[frame].width = Integer.parseInt(spriteData.substring(pos, end));
            pos = spriteData.indexOf("fh=\"", pos) + 4;
            end = spriteData.indexOf("\"", pos);
            frames[frame].height = Integer.parseInt(spriteData.substring(pos, end));
            // x, y, w and h choose the rectangle cut from the sheet; fx, fy, fw and fh are kept as
            // the frame's offset and size.
            frames[frame].image = SpriteTexture.subTexture(sheet, srcX, srcY, srcWidth, srcHeight);
            // Starts the next entry's search after this entry's last value.
            pos = end;
         }

         this.animation.addFrames(frames);
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.position = new Vec3();
   }

   @Override
   public final void onAnimationEnd() {
      GamePlayView.instance.restartLevel();
      // This is the core package's ScreenManager, not the one in this package.
      com.taltavik.core.ScreenManager.removeRequested = true;
   }

   @Override
   public final void update() {
      this.animation.advance();
   }

   @Override
   public final void draw(PolygonSpriteBatch batch) {
      FrameData frame = this.animation.frames[this.animation.sequence][this.animation.frameIndex];
      SpriteTexture image = frame.image;
      // position is the centre of the frame box, and left and top offset the cut image within it.
      // posX 100, a frame width of 64 and a left of 8 give x 76.
      int drawX = (int)(this.position.posX - this.animation.getFrameWidth() / 2 + frame.left);
      float baseY = this.position.posY - this.animation.getFrameHeight() / 2;
      SpriteTexture.draw(batch, image, drawX, (int)(frame.top + baseY));
   }
}
