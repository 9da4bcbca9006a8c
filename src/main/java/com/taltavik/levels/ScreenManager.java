/*
 * Central static switchboard for screens and ads. loadAssets prepares the shared dialog graphics,
 * the ads setting, ad scheduling and level data, then starts on SplashScreen. requestScreen
 * disposes the current scene, stores the target in lastScreen, and then either shows an ad or
 * calls switchScreen, which builds the scene for the numeric id. An instance is registered as the
 * AdManager listener: onAdDisplayed pauses the scene, and onAdUnavailable resumes it and finishes
 * the pending switch on a worker thread.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.taltavik.ads.AdScheduler;
import com.taltavik.cache.Logger;
import com.taltavik.cache.SoundEffect;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.Assets;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.Game;
import com.taltavik.core.PromoAnimClient;
import com.taltavik.core.Scene;
import com.taltavik.core.WorkerState;
import com.taltavik.core.ScreenSwitchTask;
import com.taltavik.riextensions.admanager.AdListener;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.io.IOException;

public final class ScreenManager implements AdListener {
   public static boolean dialogOpen = false;
   public static boolean ignoreTouch = false;
   /**
    * Target of the last requestScreen, which onAdUnavailable switches to after an ad.
    */
   private static int lastScreen;
   public static boolean adsDisabled;
   public static int shownAdCode;
   public static boolean soundEnabled = true;
   private static SoundEffect clickSound;

   public static void loadAssets() {
      Texture texture = new Texture("images/dialogBox/boxpatch_9v3.png");
      // The four numbers are the nine-patch's left, right, top and bottom split sizes in pixels.
      NinePatch boxPatch = new NinePatch(texture, 182, 203, 90, 105);
      texture = new Texture("images/dialogBox/buttonpatch.9.png");
      NinePatch buttonPatch = new NinePatch(texture, 23, 24, 20, 19);
      texture = new Texture("images/dialogBox/buttonpatchGreen.9.png");
      NinePatch greenButtonPatch = new NinePatch(texture, 23, 24, 20, 19);
      Assets.spriteSheet = new SpriteTexture("images/dialogBox/close.png");
      Assets.backgroundDrawable = new NinePatchDrawable(boxPatch);
      Assets.buttonDrawable = new NinePatchDrawable(buttonPatch);
      Assets.selectedDrawable = new NinePatchDrawable(greenButtonPatch);

      try {
         Assets.font = new BitmapFont("images/dialogBox/dialogueBoxFont/font");
      } catch (IOException e) {
         e.printStackTrace();
      }

      ignoreTouch = false;
      // The remote value defaults to "false", so ads stay on unless it parses as true.
      adsDisabled = Boolean.parseBoolean(NetworkUtils.getValue("DisableAdsRIExtension", "false"));
      // A fresh instance serves only as the listener, since all state is static.
      AdManager.setListener(new ScreenManager());
      // -1 means no screen has been requested yet.
      lastScreen = -1;
      AdManager.downloadAd("nativeAd1");
      AdScheduler.scheduleAd("start");
      AdScheduler.scheduleAd("video1");
      shownAdCode = 50;
      clickSound = null;
      LevelData.loadLevelData();
      Logger.enabledMask = 135;
      Game.currentScene = new SplashScreen();
   }

   @Override
   public final void onAdUnavailable() {
      // Resumes the scene that onAdDisplayed paused.
      if (Game.currentScene != null) {
         Game.currentScene.resume();
      }

      int screen = lastScreen;
      // switch to the requested screen on a worker thread, started only once
      if (!WorkerState.busy) {
         WorkerState.busy = true;
         (WorkerState.worker = new Thread(new ScreenSwitchTask(screen))).start();
      }
   }

   public static void onAdDownloadFailed() {
      Logger.log("Ad download failed ", Logger.LEVEL_INFO);
   }

   public static void onAdDownloadCompleted(String adId) {
      Logger.log("!!! game Download completed for ad " + adId, Logger.LEVEL_INFO);
   }

   public static void switchScreen(int screen) {
      Game.pendingCommand = screen;
      switch(screen) {
      case 501:
         Game.currentScene = new MenuScreen();
         return;
      case 502:
         // Entering gameplay releases the menu sounds. The shared click sound is kept unless the
         // sound is off.
         MenuScreen.stopMenuMusic();
         if (MenuScreen.menuMusic != null) {
            MenuScreen.menuMusic.release();
            MenuScreen.menuMusic = null;
         }

         if (MenuScreen.clickSound != null) {
            MenuScreen.clickSound.dispose();
            MenuScreen.clickSound = null;
         }

         if (MenuScreen.continueSound != null) {
            MenuScreen.continueSound.dispose();
            MenuScreen.continueSound = null;
         }

         if (MenuScreen.moreButtonSound != null) {
            MenuScreen.moreButtonSound.dispose();
            MenuScreen.moreButtonSound = null;
         }

         // Once disposed, playClick recreates the sound the next time it is called with sound on.
         if (!soundEnabled && clickSound != null) {
            clickSound.dispose();
            clickSound = null;
         }
         Game.currentScene = new GamePlayView();
         return;
      case 503:
         Game.currentScene = new CreditsScreen();
         return;
      case 504:
         Game.currentScene = new HelpScreen();
         return;
      // 505 and any unlisted id build no scene, so after requestScreen Game.currentScene stays
      // null.
      case 505:
      default:
         return;
      case 506:
         Game.currentScene = new LevelSelectScreen();
         return;
      case 507:
         // If the support screen fails to load, the menu, where it leads, is shown instead.
         try {
            Game.currentScene = new HtmlSupportScreen();
            return;
         } catch (IOException e) {
            e.printStackTrace();
            switchScreen(501);
            return;
         }
      }
   }

   /**
    * Creates the click sound on first use, then plays it. Does nothing while soundEnabled is
    * false.
    */
   public static void playClick() {
      while(soundEnabled) {
         if (clickSound != null) {
            clickSound.play();
            return;
         }

         // The loop runs again and plays the sound just created.
         clickSound = new SoundEffect("/audio/click.ogg", 1);
      }

   }

   public static void requestScreen(int screen) {
      // Only the first promo ad client is released, and only while ads are enabled.
      if (!adsDisabled && PromoAnimClient.adClients.size() > 0) {
         PromoAnimClient.adClients.get(0).release();
      }

      // Game.currentScene is cleared before the old scene is disposed. This requires a current
      // scene, because previous.dispose() is called unconditionally.
      Scene previous = Game.currentScene;
      Game.currentScene = null;
      previous.dispose();
      lastScreen = screen;
      switch(screen) {
      case 501:
         // Leaving gameplay (id 502) for the menu shows the "start" ad if ready, otherwise
         // "middle". When either is shown, no switch happens here, and lastScreen keeps the target
         // for onAdUnavailable.
         switch(previous.id) {
         case 502:
            if (AdManager.isAdReady("start")) {
               AdManager.showAd("start");
            } else if (AdManager.isAdReady("middle")) {
               AdManager.showAd("middle");
            } else {
               AdScheduler.showAllAds();
               switchScreen(screen);
            }

            return;
         }
      // Any other origin falls through to here and switches at once.
      default:
         switchScreen(screen);
         return;
      case 502:
         // Entering gameplay with "start" ready shows that ad and queues "middle" and "end"
         // without switching. Otherwise showAllAds runs and control drops to the switchScreen call
         // below.
         if (AdManager.isAdReady("start")) {
            AdManager.showAd("start");
            AdScheduler.scheduleAd("middle");
            AdScheduler.scheduleAd("end");
            return;
         }

         AdScheduler.showAllAds();
      }

      switchScreen(screen);
   }

   @Override
   public final void onAdLoadStarted() {
      // Skipped when ads are disabled, as is the hand-off in onNativeAdReady.
      if (!adsDisabled) {
         PromoAnimClient.finishAd();
      }

   }

   @Override
   public final void onNativeAdReady(ConfigStore config) {
      if (!adsDisabled) {
         try {
            PromoAnimClient.onNativeAdDownloaded(config);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public final void onAdDisplayed() {
      if (Game.currentScene != null) {
         Game.currentScene.pause();
      }

   }
}
