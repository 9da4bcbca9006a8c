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
   public boolean highlighted;
   public String text;
   public Vec3[] itemPositions;
   public Vec3 labelPos;
   public byte mode;
   private boolean useAlternate;
   public static SpriteTexture cornerImage;
   public static SpriteTexture edgeImage;
   public static SpriteTexture barImage;
   public static SpriteTexture markerImage;
   static SpriteTexture highlightImage;
   public static BitmapFont labelFont;
   float xOffsetRatio = 1.3F;
   float spacingRatio = 0.15F;
   float yOffset = 10.25F;
   float markerOffset = 20.0F;
   float labelOffset = 11.0F;

   /**
    * edgeImage and barImage must be loaded before construction. labelFont is created once and
    * shared by all instances.
    */
   public LabelItem(Vec3 origin, byte value, byte state) {
      this.value = value;
      this.origin = origin;
      this.text = String.valueOf((int)value);
      if (labelFont == null) {
         try {
            labelFont = new BitmapFont("/images/fonts/font_gameplay");
         } catch (Exception e) {
            Logger.log("exception" + e, (short)1);
         }
      }

      // 0 highlights. 1 to 3 set the alternate flag with mode = state. 4 gives mode 0. 5 gives the
      // alternate flag with mode 0. Other values keep the defaults.
      switch(state) {
      case 0:
         this.highlighted = true;
         break;
      case 1:
      case 2:
      case 3:
         this.highlighted = false;
         this.useAlternate = true;
         this.mode = state;
         break;
      case 4:
         this.highlighted = false;
         this.mode = 0;
         break;
      case 5:
         this.highlighted = false;
         this.useAlternate = true;
         this.mode = 0;
      }

      // Value 1 is never highlighted, whatever the state.
      if (this.value == 1) {
         this.highlighted = false;
      }

      this.layoutItems();
      this.labelPos = new Vec3(this.origin.posX, this.origin.posY);
      // Centres the text on edgeImage. Width 100 and text width 30 give +35.
      this.labelPos.posX += (float)(edgeImage.getWidth() / 2 - labelFont.measureWidth(this.text) / 2);
      this.labelPos.posY += (float)(edgeImage.getHeight() / 2 - labelFont.glyphHeight);
   }

   /**
    * Moves the label and markers by dx without recomputing the layout.
    */
   public final void shift(float dx) {
      this.origin.posX += dx;
      this.labelPos.posX += dx;

      for(int item = 0; item < 3; ++item) {
         this.itemPositions[item].posX += dx;
      }

   }

   private void layoutItems() {
      this.itemPositions = new Vec3[3];
      float startX = this.origin.posX;
      startX += LevelSelectScreen.toPixelX(this.xOffsetRatio);
      int spacing = LevelSelectScreen.toPixelX(this.spacingRatio);
      float startY = this.origin.posY;
      startY += LevelSelectScreen.toPixelY(this.yOffset);

      for(int item = 0; item < 3; ++item) {
         this.itemPositions[item] = new Vec3();
         // Markers are barImage width plus spacing apart. A bar of 20 and spacing of 5 give
         // offsets 0, 25 and 50, truncated to whole pixels.
         this.itemPositions[item].posX = (float)((int)(startX + (float)((barImage.getWidth() + spacing) * item)));
         this.itemPositions[item].posY = (float)((int)startY);
      }

   }

   /**
    * Recomputes x only. y keeps the values from layoutItems.
    */
   public final void updateLayout() {
      this.labelPos.posX = this.origin.posX + edgeImage.getWidth() / 2 - labelFont.measureWidth(this.text) / 2;
      float startX = this.origin.posX;
      startX += LevelSelectScreen.toPixelX(this.xOffsetRatio);
      int spacing = LevelSelectScreen.toPixelX(this.spacingRatio);

      for(int item = 0; item < 3; ++item) {
         this.itemPositions[item].posX = (float)((int)(startX + (float)((barImage.getWidth() + spacing) * item)));
      }

   }
}
