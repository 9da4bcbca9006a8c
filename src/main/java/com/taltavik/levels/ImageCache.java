package com.taltavik.levels;

import com.taltavik.cache.SpriteTexture;

public final class ImageCache {
   public static SpriteTexture pauseImage;
   public static SpriteTexture zoomInImage;
   public static SpriteTexture zoomOutImage;
   public static SpriteTexture watchImage;
   public static SpriteTexture closeImage;
   public static SpriteTexture hintImage;
   public static SpriteTexture pressedImage;
   public static SpriteTexture selectedImage;
   public static SpriteTexture footerImage;
   public static SpriteTexture tooltipImage;
   public static SpriteTexture overlayImage;
   public static SpriteTexture iconImage;

   /**
    * Clears only the dialog and overlay images. The pause, zoom, watch, selected and icon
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
