/*
 * Runs the main menu as a scene built around a Spine skeleton. A pointer press finds the skeleton
 * attachment under the finger. Hitting play, help or credits sets the state and starts that
 * animation. A later onFling event 5 then requests the matching screen. The music track and sound
 * effects are static and created lazily, so every menu instance shares them. The sound button
 * flips ScreenManager.soundEnabled, and the other sound calls check that flag. The back key first
 * clears AppFlags.active, then releases the music and either exits or shows an ad.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.AppFlags;
import com.taltavik.cache.Logger;
import com.taltavik.cache.MusicTrack;
import com.taltavik.cache.PlatformService;
import com.taltavik.cache.SoundEffect;
import com.taltavik.cache.SpineAnimation;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.Game;
import com.taltavik.core.GeometryUtils;
import com.taltavik.core.Scene;
import com.taltavik.core.Vec3;
import com.taltavik.riextensions.admanager.AdManager;

final class MenuScreen extends Scene {
	/**
	 * These are created only while null, so a new MenuScreen reuses existing audio objects instead
	 * of loading them again.
	 */
	static MusicTrack menuMusic;
	static SoundEffect clickSound;
	static SoundEffect moreButtonSound;
	static SoundEffect continueSound;

	SpineAnimation menuSkeleton;
	/**
	 * Holds the current menu phase. The names used are "continuePressedDefault1",
	 * "continuePressedDefault2", "play", "help", "credits" and "temp". update, onPointerPressed
	 * and onFling all branch on it.
	 */
	String state;

	public MenuScreen() {
		menuSkeleton = new SpineAnimation("menuview", "skeleton", 0.6f, this);
		// Advances the freshly loaded skeleton ten frames before the mixes and placement are
		// applied.
		for (int i = 0; i < 10; i++) {
			menuSkeleton.update();
		}
		// Sets blended transitions from the continue animation into each of the three button
		// animations.
		menuSkeleton.setMix("defaultAfterContinue1", "play");
		menuSkeleton.setMix("defaultAfterContinue1", "help");
		menuSkeleton.setMix("defaultAfterContinue1", "credits");
		menuSkeleton.skeleton.setX(Game.width * 0.53f);
		menuSkeleton.skeleton.setY(Game.height);
		playMenuMusic();
		if (clickSound == null)
			clickSound = new SoundEffect("/audio/MenuSounds/button.ogg", 1);
		if (moreButtonSound == null)
			moreButtonSound = new SoundEffect("/audio/MenuSounds/more_button.ogg", 1);
		if (continueSound == null)
			continueSound = new SoundEffect("/audio/MenuSounds/bike_fx.ogg", 1);

		background = new SpriteTexture("/images/Backgrounds/desert.png");
		soundOffButton = new SpriteTexture("images/MenuButtons/sound_off.png");
		soundOnButton = new SpriteTexture("images/MenuButtons/sound_on.png");
		soundButtonPosition = new Vec3(Game.width * 0.96f, Game.height * 0.06f);
		// Must run after menuSkeleton and continueSound exist. It also sets state, which update()
		// dereferences without a null check.
		resetContinueState();
	}

	SpriteTexture background;
	SpriteTexture soundOffButton;
	SpriteTexture soundOnButton;
	Vec3 soundButtonPosition;

	/**
	 * Creates the track only on the first call made while sound is enabled. When sound is off it
	 * does nothing.
	 */
	private static void playMenuMusic() {
		if (ScreenManager.soundEnabled) {
			if (menuMusic == null)
				menuMusic = new MusicTrack("/audio/menu.ogg");
			menuMusic.play();
		}
	}

	public static void stopMenuMusic() {
		if (menuMusic != null)
			menuMusic.pause();
	}

	/**
	 * Resumes the existing track, or creates it through playMenuMusic if it was released or never
	 * made. It is a no-op when sound is disabled.
	 */
	public static void startMenuMusic() {
		if (ScreenManager.soundEnabled) {
			if (menuMusic != null) {
				menuMusic.play();
			} else {
				playMenuMusic();
			}
		}
	}

	@Override
	public final void pause() {
		stopMenuMusic();
	}

	@Override
	public final void resume() {
		startMenuMusic();
	}

	@Override
	public final void update() {
		// The continue effect is stopped on any frame once state has left
		// "continuePressedDefault1", so it only sounds during that phase.
		if (!state.equals("continuePressedDefault1") && continueSound != null)
			continueSound.stop();
		menuSkeleton.update();

	}

	@Override
	public final void keyPressed(int keyCode) {

	}

	@Override
	public final void keyReleased(int keyCode) {

	}

	@Override
	public final void onPointerPressed(int pointerID, int pointerX, int pointerY) {
		// A value of -1 means no menu button was hit. It falls through the switch below untouched.
		int buttonClicked = -1;
		boolean soundOn = true;
		// collisionRect is null when the pointer hits no attachment. In that case only the sound
		// button check below runs.
		String collisionRect = GeometryUtils.attachmentAt(pointerX, pointerY, menuSkeleton);
		Logger.log("collision rect : " + collisionRect, Logger.LEVEL_INFO);
		if (collisionRect != null)
			switch (state) {
			case "play":
			case "help":
			case "credits":
				break;
			default:
				switch (collisionRect) {
				case "CollisionRectPlay":
					buttonClicked = 0;
					break;
				case "CollisionRectHelp":
					buttonClicked = 1;
					break;
				case "CollisionRectCredits":
					buttonClicked = 2;
					break;
				}
				// Each button plays clickSound only when sound is enabled, always calls
				// ScreenManager.playClick, and starts its animation without looping.
				switch (buttonClicked) {
				case 0: // Play
					state = "play";
					if (ScreenManager.soundEnabled)
						clickSound.play();
					ScreenManager.playClick();
					menuSkeleton.setAnimation("play", false);
					break;
				case 1: // Help
					if (ScreenManager.soundEnabled)
						clickSound.play();
					ScreenManager.playClick();
					state = "help";
					menuSkeleton.setAnimation("help", false);
					break;
				case 2: // Credits
					ScreenManager.playClick();
					menuSkeleton.setAnimation("credits", false);
					state = "credits";
					if (ScreenManager.soundEnabled)
						clickSound.play();
					break;
				}
				break;
			}
		// Sound toggle button
		if (pointerX > soundButtonPosition.posX - soundOffButton.getWidth() / 2
				&& pointerX < soundButtonPosition.posX + soundOffButton.getWidth() / 2 && pointerY > soundButtonPosition.posY - soundOffButton.getHeight() / 2
				&& pointerY < soundButtonPosition.posY + soundOffButton.getHeight() / 2) {
			// The hit area is a rectangle centred on soundButtonPosition with soundOffButton's
			// size, and its bounds are strict. For example, a 64-wide texture at posX 960 accepts
			// x from 929 to 991. This check runs even when a menu button was also hit.
			soundOn = !ScreenManager.soundEnabled;
			ScreenManager.soundEnabled = soundOn;
			if (soundOn)
				startMenuMusic();
			else
				stopMenuMusic();
			ScreenManager.playClick();
		}
	}

	@Override
	public final void onPointerReleased(int pointerID, int pointerX, int pointerY) {
	}

	@Override
	public final void onPointerMoved(int x, int y) {

	}

	@Override
	public final int getLayer() {
		// Reports layer 0 when the scene has no children.
		return getChildren().items.size() > 0 ? super.getLayer() : 0;
	}

	@Override
	public final void submit() {
		// Asks for confirmation through a platform dialog with "Yes" and "No" buttons.
		PlatformService.showDialogWithButtons(704, "Exit", "Are you sure you want to quit?", new String[] { "Yes", "No" });
	}

	@Override
	public final void onSwipe(int direction) {

	}

	@Override
	public final void dispose() {
		// Drops the scene's references, then shuts down the platform through the cache package's
		// Game instance.
		menuSkeleton = null;
		soundOffButton = null;
		soundOnButton = null;
		soundButtonPosition = null;
		background = null;
		com.taltavik.cache.Game.instance.platform.shutdown();
	}

	private void resetContinueState() {
		// Restarts the continue animation without looping and fast-forwards it 60 frames. It then
		// re-enters the first continue phase and plays the continue effect when sound is on.
		menuSkeleton.setAnimation("defaultAfterContinue1", false);
		for (int i = 0; i < 60; i++)
			menuSkeleton.update();
		state = "continuePressedDefault1";
		if (ScreenManager.soundEnabled)
			continueSound.play();
	}

	@Override
	public final void onFling(int event) {
		Logger.log("Event Occurred : " + event + "  currentState = " + state, Logger.LEVEL_INFO);

		// Event 1 restarts the continue phase. Events 0 and 4 loop "defaultAfterContinue2". Event
		// 5 ends a button animation by requesting the screen that matches the state.
		switch (event) {
		case 1:
			resetContinueState();
			break;
		case 0:
			menuSkeleton.setAnimation("defaultAfterContinue2", true);
			state = "continuePressedDefault2";
			break;
		case 4:
			menuSkeleton.setAnimation("defaultAfterContinue2", true);
			if (ScreenManager.soundEnabled)
				moreButtonSound.stop();
			state = "continuePressedDefault1";
			break;
		case 5:
			switch (state) {
			case "play":
				if (ScreenManager.soundEnabled)
					clickSound.stop();
				ScreenManager.requestScreen(506);
				// Moving to "temp" makes a repeated event 5 match no case, so the screen is
				// requested only once.
				state = "temp";
				break;
			case "help":
				if (ScreenManager.soundEnabled)
					clickSound.stop();
				ScreenManager.requestScreen(504);
				state = "temp";
				break;
			case "credits":
				if (ScreenManager.soundEnabled)
					clickSound.stop();
				ScreenManager.requestScreen(503);
				state = "temp";
				break;
			}
			break;
		}
	}

	@Override
	public final void draw(PolygonSpriteBatch spriteBatch) {
		// Centres the background using integer halves of screen and texture sizes.
		SpriteTexture.draw(spriteBatch, background, Game.width / 2 - background.getWidth() / 2, Game.height / 2 - background.getHeight() / 2);
		SpineAnimation.draw(spriteBatch, menuSkeleton.skeleton);
		if (ScreenManager.soundEnabled) {
			// The icon is chosen by soundEnabled, but both icons are placed with soundOffButton's
			// size, matching the hit test in onPointerPressed.
			SpriteTexture.draw(spriteBatch, soundOnButton, (int) soundButtonPosition.posX - soundOffButton.getWidth() / 2, (int) soundButtonPosition.posY
					- soundOffButton.getHeight() / 2, 255, 255, 255, 255);
		} else {
			SpriteTexture.draw(spriteBatch, soundOffButton, (int) soundButtonPosition.posX - soundOffButton.getWidth() / 2, (int) soundButtonPosition.posY
					- soundOffButton.getHeight() / 2, 255, 255, 255, 255);
		}
	}

	@Override
	public final void drawBackground(PolygonSpriteBatch spriteBatch) {

	}

	@Override
	public final void onBackKey(int backKeyCode) {
		switch (backKeyCode) {
		case 0:
			// The first back press only clears AppFlags.active. A later one releases the music,
			// then exits the game when ads are off, or shows the "end" ad if it is
			// ready.
			if (AppFlags.active) {
				AppFlags.active = false;
			} else {
				if (menuMusic != null)
					menuMusic.release();
				menuMusic = null;
				if (ScreenManager.adsDisabled)
					PlatformService.exitGame();
				else {
					// With ads enabled but the "end" ad not ready, this press only releases the
					// music, and a later press tries again.
					if (AdManager.isAdReady("end")) {
						ScreenManager.shownAdCode = 54;
						AdManager.showAd("end");
					}
				}
			}
			break;
		}

	}

}
