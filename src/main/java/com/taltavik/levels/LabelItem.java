package com.taltavik.levels;

import com.taltavik.cache.Logger;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.Vec3;

/**
 * Level-select tile holding a number label and three markers. Positions come from
 * LevelSelectScreen's ratio-to-pixel helpers.
 */
final class LabelItem {
   public Vec3 origin;
   public byte value;
   public boolean locked;
   public String text;
   public Vec3[] starPositions;
   public Vec3 labelPos;
   public byte stars;
   private boolean finished;
   public static SpriteTexture lockedTileImage;
   public static SpriteTexture tileImage;
   public static SpriteTexture yellowStarImage;
   public static SpriteTexture lockImage;
   static SpriteTexture blackStarImage;
   public static BitmapFont labelFont;
   float xOffsetRatio = 1.3F;
   float spacingRatio = 0.15F;
   float yOffset = 10.25F;
   float lockOffsetX = 20.0F;
   float lockOffsetY = 11.0F;

   /**
    * tileImage and yellowStarImage must be loaded before construction. labelFont is created once and
    * shared by all instances.
    */
   public LabelItem(Vec3 origin, byte value, byte state) {
      this.value = value;
      this.origin = origin;
      this.text = String.valueOf(value);
      if (labelFont == null) {
         try {
            labelFont = new BitmapFont("/images/fonts/font_gameplay");
         } catch (Exception e) {
            Logger.log("exception" + e, Logger.LEVEL_INFO);
         }
      }

      // 0 locks. 1 to 3 set the finished flag with stars = state. 4 gives stars 0. 5 gives the
      // finished flag with stars 0. Other values keep the defaults.
      switch(state) {
      case 0:
         this.locked = true;
         break;
      case 1:
      case 2:
      case 3:
         this.locked = false;
         this.finished = true;
         this.stars = state;
         break;
      case 4:
         this.locked = false;
         this.stars = 0;
         break;
      case 5:
         this.locked = false;
         this.finished = true;
         this.stars = 0;
      }

      // Value 1 is never locked, whatever the state.
      if (this.value == 1) {
         this.locked = false;
      }

      this.layoutItems();
      this.labelPos = new Vec3(this.origin.posX, this.origin.posY);
      // Centres the text on tileImage. Width 100 and text width 30 give +35.
      this.labelPos.posX += tileImage.getWidth() / 2 - labelFont.measureWidth(this.text) / 2;
      this.labelPos.posY += tileImage.getHeight() / 2 - labelFont.glyphHeight;
   }

   /**
    * Moves the label and markers by dx without recomputing the layout.
    */
   public final void shift(float dx) {
      this.origin.posX += dx;
      this.labelPos.posX += dx;

      for(int item = 0; item < 3; ++item) {
         this.starPositions[item].posX += dx;
      }

   }

   private void layoutItems() {
      this.starPositions = new Vec3[3];
      float startX = this.origin.posX;
      startX += LevelSelectScreen.toPixelX(this.xOffsetRatio);
      int spacing = LevelSelectScreen.toPixelX(this.spacingRatio);
      float startY = this.origin.posY;
      startY += LevelSelectScreen.toPixelY(this.yOffset);

      for(int item = 0; item < 3; ++item) {
         this.starPositions[item] = new Vec3();
         // Stars are yellowStarImage width plus spacing apart. A star of 20 and spacing of 5 give
         // offsets 0, 25 and 50, truncated to whole pixels.
         this.starPositions[item].posX = (int)(startX + (yellowStarImage.getWidth() + spacing) * item);
         this.starPositions[item].posY = (int)startY;
      }

   }

   /**
    * Recomputes x only. y keeps the values from layoutItems.
    */
   public final void updateLayout() {
      this.labelPos.posX = this.origin.posX + tileImage.getWidth() / 2 - labelFont.measureWidth(this.text) / 2;
      float startX = this.origin.posX;
      startX += LevelSelectScreen.toPixelX(this.xOffsetRatio);
      int spacing = LevelSelectScreen.toPixelX(this.spacingRatio);

      for(int item = 0; item < 3; ++item) {
         this.starPositions[item].posX = (int)(startX + (yellowStarImage.getWidth() + spacing) * item);
      }

   }
}
