package com.taltavik.levels;

import com.taltavik.cache.SpriteTexture;

public final class ImageCache {
   public static SpriteTexture titleImage;
   public static SpriteTexture logoImage;
   public static SpriteTexture panelImage;
   public static SpriteTexture cursorImage;
   public static SpriteTexture closeImage;
   public static SpriteTexture hintImage;
   public static SpriteTexture pressedImage;
   public static SpriteTexture selectedImage;
   public static SpriteTexture footerImage;
   public static SpriteTexture tooltipImage;
   public static SpriteTexture overlayImage;
   public static SpriteTexture iconImage;

   /**
    * Clears only the dialog and overlay images. The title, logo, panel, cursor, selected and icon
    * images stay referenced across calls.
    */
   public static void clearCache() {
      closeImage = null;
      hintImage = null;
      pressedImage = null;
      footerImage = null;
      tooltipImage = null;
      overlayImage = null;
   }
}
