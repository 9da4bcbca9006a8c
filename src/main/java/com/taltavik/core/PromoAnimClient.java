/*
 * Drives a Spine promo animation tied to the current scene layer (a "spot") and, for native-ad
 * spots, places a native ad's views over an animated bone. init starts a background thread that
 * builds each spot's atlas on the render thread and its skeleton into spineCache and spriteCache,
 * keyed by spot id. render runs each frame. On a spot change it picks the cached animation and,
 * for native spots, rotates the ad lists and requests downloads; it then advances and draws the
 * skeleton and the ad image. onNativeAdDownloaded appends to the parallel lists adClients,
 * adImageTypes and adImages, whose index 0 is the ad in use. handleClick and the Spine callbacks
 * onUpdate and onMessage switch between animations.
 */
package com.taltavik.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.attachments.Attachment;
import com.taltavik.cache.PlatformService;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.levels.ScreenManager;
import com.taltavik.riextensions.admanager.AdBanner;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.admanager.promo.PromoAnimationManager;
import com.taltavik.riextensions.admanager.promo.PromoSpot;
import com.taltavik.riextensions.admanager.promo.PromoState;
import com.taltavik.riextensions.notification.PushNotificationManager;
import com.taltavik.riextensions.utilities.ConfigStore;
import com.taltavik.riextensions.utilities.Logger;
import com.taltavik.riextensions.utilities.NetworkUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static; the single instance serves as the SpineAnimation listener and as
 * PromoAnimationManager.listener.
 */
public final class PromoAnimClient extends PromoAnimationManager implements Callback, PromoAnimationManager.PromoListener{
/**
 * Set when a native spot has nothing to show, such as no ad ready, a finished ad or a close-button
 * hit; render then skips drawing that spot.
 */
public static boolean noAnimation = false;
private static Bone adImageBone;
/**
 * Timer started by startAnimation when adDuration is nonzero; when render sees it fire, the spot's
 * base animation is restored.
 */
private static FrameTimer pendingAnimation;
private static String currentImageName = null;
/**
 * Bone positions converted to screen pixels each frame and handed to the ad's setBounds on the UI
 * thread.
 */
private static float positionX=0f;
private static float positionY=0f;
private static float secondaryX=0f;
private static float secondaryY=0f;
private static float scaleY;
private static float scaleX;

/**
 * Index 0 is the active ad; render drops index 0 once two ads are queued, so the three lists
 * advance together.
 */
public static ArrayList<AdBanner> adClients;
/**
 * Cleared on each spot change, so an impressionURL event is reported at most once per spot.
 */
private static boolean impressionSent = false;
/**
 * True from startAnimation until the return to the idle animation; while true the ad view follows
 * the bones and the ad image is not drawn.
 */
private static boolean animationActive = false;
/**
 * handleClick treats native clicks as hits only while render drew the native spot.
 */
private static boolean isDrawingAd = false;
/** Spine animations by spot id */
public static ConfigStore spineCache;

/** Skeleton trackers by spot id */
public static ConfigStore spriteCache;

/** For playing spine animation */
public static SpineAnimation currentSpine;

/** Tracks the skeleton bounds of the current spot for click detection */
public static SkeletonTracker currentSprite;

/** Background thread that loads the spine animations */
public static Thread initThread;

/** Ensure atlas was loaded successfully before proceeding further */
static boolean atlasLoaded;
/**
 * Set by the loader once spineCache holds at least one animation; cleared by resetInitialized and
 * by an IllegalArgumentException during spot setup.
 */
private static boolean animationsLoaded;
private static PromoAnimClient instance;
private static SpriteTexture tempAdImage;
private static ArrayList<SpriteTexture> adImages;
private static ArrayList<String> adImageTypes;
/**
 * primaryBone anchors the ad view (adBone) and secondaryBone the call-to-action button
 * (buttonBone).
 */
private static Bone primaryBone;
private static Bone secondaryBone;

/**
 * Only init creates the instance, and it is kept across later init calls.
 */
private PromoAnimClient(){
}

/**
 * Resets per-spot state and replaces the ad lists and both caches, then starts the background
 * loader. The caches are replaced even when a loader is already running and the method returns
 * early; that loader then loads them again.
 */
public static void init()
{
	logClient("init()");
	if(instance == null) instance = new PromoAnimClient();
	isDrawingAd = false;
	noAnimation = false;
	positionX=0f;
	positionY=0f;
	// The native ad's views are placed in screen pixels, the animation in the game's units.
	scaleX = NetworkUtils.getScreenWidth() / (float) Game.width;
	// For example, a 1920 pixel tall screen with Game.height 960 gives scaleY 2.0, so a game y of
	// 100 becomes pixel 200.
	scaleY = NetworkUtils.getScreenHeight() / (float) Game.height;
	primaryBone = null;
	adImageBone = null;
	currentImageName = null;
	// The fresh lists discard any previously downloaded ads; loadAnimations fills the new caches
	// under spot ids.
	adImages = new ArrayList<>();
	adImageTypes = new ArrayList<>();
	adClients = new ArrayList<>();
	spineCache = new ConfigStore();
	spriteCache = new ConfigStore();

	// Ignore if we are already initializing the spine; the running loader fills the new caches
	if (initThread != null && initThread.isAlive()){
		logClient("Initialization already in progress");
		// Clearing the flag keeps the running loader's retry loop going, and loadAnimations only
		// loads while the flag is false, so it refills the new caches.
		resetInitialized();
		return;
	}
	PromoAnimationManager.listener = instance;
	/** Initiate a new thread to load the spot animations, retrying until they are loaded */
	initThread = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			resetInitialized();
			loadAnimations();

			// The first attempt runs at once; up to 12 more follow, each after
			// NetworkUtils.sleep(5 * 1000), until isInitialized reports success.
			int retry = 0;
			while(!isInitialized() && retry < 12){
				loadAnimations();
				retry++;

				logClient("Failed to initialize PromoAnim. trying again " + retry);

				NetworkUtils.sleep(5 * 1000);
			}
		}
	});

	initThread.start();
}

/**
 * Clears the caches and the manager's initialized flag but not animationsLoaded. The null check on
 * spineCache in render keeps the update step off after this.
 */
public static void release()
{
	currentSpine = null;
	currentSprite = null;
	spriteCache = null;
	spineCache = null;
	// initialized belongs to PromoAnimationManager; loadAnimations loads nothing until
	// PromoAnimationManager.initialize sets it again.
	initialized = false;
}

/**
 * Clears only the loaded flag; the caches keep their contents.
 */
public static void resetInitialized(){
	animationsLoaded = false;
}

/**
 * True once the loader has cached at least one animation since the last reset.
 */
public static boolean isInitialized(){
	return animationsLoaded;
}
/**
 * Updates and draws the promo animation of the current spot
 * 
 * @param g
 *            Batch to be used for rendering the images
 */
public static void render(PolygonSpriteBatch g)
{
	// Disabled ads turn off both the update and the drawing.
	if(ScreenManager.adsDisabled){ return; }
	// Skip the update if the controller has been disabled or there was an issue while loading its data resources
	try {
		// break update skips the rest of the setup and the per-frame update, but control still
		// reaches the draw check below.
		update:
		if (!(!animationsLoaded && !PromoState.enabled) && spineCache != null) {
			try {
				// The spot follows the scene's layer; -1 means the scene has no spot.
				if(Game.currentScene != null) lastSpotIndex = Game.currentScene.getLayer();

				// With no spot, the active ad's show() is called and all per-spot placement state
				// is cleared, so the next spot starts fresh.
				if (lastSpotIndex == -1) {
					currentSpotIndex = lastSpotIndex;

					if(adClients.size() > 0){
						adClients.get(0).show();
					}

					animationActive = false;
					noAnimation = false;
					positionX=0f;
					positionY=0f;
					primaryBone = null;
					adImageBone = null;
					currentImageName = null;
					isDrawingAd = false;
				} else {
					// Setup runs once per spot change, because currentSpotIndex is updated right
					// away; a spot whose animation is not cached yet is set up again next frame.
					if (lastSpotIndex != currentSpotIndex) {

						if(adClients.size() > 0){
							adClients.get(0).show();
						}

						int spotIndex = lastSpotIndex;
						log("onSpotChanged(" + spotIndex + ")");

						// An index outside spots throws here and the outer catch skips the frame;
						// currentSpotIndex is not yet updated, so setup is tried again next frame.
						currentSpot = spots[spotIndex];
						log("selected spot : " + currentSpot);
						currentSpotIndex = spotIndex;
						// Check for invalid spot
						if (currentSpot.animation == null) {
							lastSpotIndex = -1;
							currentSpot = null;
						}

						// A spot without an animation leaves currentSpot null, so the draw check
						// below skips it as well.
						if (lastSpotIndex == -1) break update;
							try {
								impressionSent = false;
								noAnimation = false;
								animationActive = false;
								currentSpine = (SpineAnimation)spineCache.get(currentSpot.spotId);
								currentSprite = (SkeletonTracker)spriteCache.get(currentSpot.spotId);
								if (currentSpine == null || currentSprite == null) {currentSpotIndex = -1; break update;}

								// Plain promo spots just loop their animation; native spots first
								// need a downloaded ad.
								if (!currentSpot.nativeAd)
									currentSpine.setAnimation(currentSpot.animation, true);
								else {
									// With no downloaded ad the lists are reset together and a
									// download is requested; because currentSpotIndex was already
									// updated, this spot is not set up again until the layer
									// changes.
									if (adImages.size() <= 0 || adImageTypes.size() <= 0 || adClients.size() <= 0) {
										adImages = new ArrayList<>();
										adImageTypes = new ArrayList<>();
										adClients = new ArrayList<>();
										AdManager.downloadAd("nativeAd1");
										break update;
									}else if (adImages.size() > 1 && adImageTypes.size() > 1 && adClients.size() > 1) {
										Logger.log("<<Native ad >> will remove 0th index of all lists");
										adImages.remove(0).texture.dispose();
										adImageTypes.remove(0);
										adClients.remove(0);
										Logger.log("<<Native ad >> bitmap list size = " + adImages.size());
										Logger.log("<<Native ad >> bitmapType list size = " + adImageTypes.size());
										Logger.log("<<Native ad >> nativeAd list size = " + adClients.size());
									}

									// A zero button size removes any stored size from buttonStyle;
									// otherwise the size is stored in pixels, e.g. buttonWidth 100
									// with scaleX 2.0 stores 200.
									if (currentSpot.buttonHeight == 0 && currentSpot.buttonWidth == 0) {
										if(currentSpot.buttonStyle.contains("buttonHeight") && currentSpot.buttonStyle.contains("buttonWidth")) {
											currentSpot.buttonStyle.remove("buttonHeight");
											currentSpot.buttonStyle.remove("buttonWidth");
										}

									}else{
										currentSpot.buttonStyle.put("buttonHeight", currentSpot.buttonHeight * scaleY);
										currentSpot.buttonStyle.put("buttonWidth", currentSpot.buttonWidth * scaleX);
									}

									// Two ad slots alternate: when nativeAd1 is ready it is shown
									// and nativeAd2 is fetched, and the reverse, so the other slot
									// is prepared while one is shown.
									if (AdManager.isAdReady("nativeAd1")) {
										Logger.log("<<Native ad >> native ad 1 donwloaded ");
										// When both trigger animations are set, the spot idles on
										// one chosen by the image type: icon or logo gets the
										// small one, any other type the large one. Otherwise the
										// ad animation starts at once.
										if (currentSpot.triggerAnimationLarge != null && currentSpot.triggerAnimationSmall != null) {
											if (adImageTypes.get(0).equalsIgnoreCase("icon") || adImageTypes.get(0).equalsIgnoreCase("logo")) {
												currentImageName = currentSpot.triggerAnimationSmall;
												currentSpine = (SpineAnimation)spineCache.get(currentSpot.spotId);
												currentSpine.setAnimation(currentImageName, true);
												currentSprite = (SkeletonTracker)spriteCache.get(currentSpot.spotId);
											} else {
												currentImageName = currentSpot.triggerAnimationLarge;
												currentSpine = (SpineAnimation)spineCache.get(currentSpot.spotId);
												currentSpine.setAnimation(currentImageName, true);
												currentSprite = (SkeletonTracker)spriteCache.get(currentSpot.spotId);
											}
										}else {
											startAnimation();
										}

										// findBone returns null for an unknown name, which turns
										// off ad placement or image drawing for this spot.
										primaryBone = currentSpine.skeleton.findBone(currentSpot.adBone);
										adImageBone = currentSpine.skeleton.findBone(currentSpot.drawableBone);

										Logger.log("<<Native ad >> downloading native ad 2");
										AdManager.downloadAd("nativeAd2");
										AdManager.showAd("nativeAd1");


									} else if (AdManager.isAdReady("nativeAd2")) {
										Logger.log("<<Native ad >> native ad 2 donwloaded ");
										if (currentSpot.triggerAnimationLarge != null && currentSpot.triggerAnimationSmall != null) {
											if (adImageTypes.get(0).equalsIgnoreCase("icon") || adImageTypes.get(0).equalsIgnoreCase("logo")) {
												currentImageName = currentSpot.triggerAnimationSmall;
												currentSpine = (SpineAnimation)spineCache.get(currentSpot.spotId);
												currentSpine.setAnimation(currentImageName, true);
												currentSprite = (SkeletonTracker)spriteCache.get(currentSpot.spotId);
											} else {
												currentImageName = currentSpot.triggerAnimationLarge;
												currentSpine = (SpineAnimation)spineCache.get(currentSpot.spotId);
												currentSpine.setAnimation(currentImageName, true);
												currentSprite = (SkeletonTracker)spriteCache.get(currentSpot.spotId);
											}
										}else {
											startAnimation();
										}

										primaryBone = currentSpine.skeleton.findBone(currentSpot.adBone);
										adImageBone = currentSpine.skeleton.findBone(currentSpot.drawableBone);

										Logger.log("<<Native ad >> Re-download native ad 1 ");
										AdManager.downloadAd("nativeAd1");
										AdManager.showAd("nativeAd2");


									}else if (!AdManager.isDownloading("nativeAd1") && !AdManager.isDownloading("nativeAd2")) {
										AdManager.downloadAd("nativeAd1");
										Logger.log("No animation Downloading ad");
										noAnimation = true;
									}else {
										AdManager.downloadAd("nativeAd1");
										noAnimation = true;
									}
								}
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								animationsLoaded = false;
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
					if (currentSpot != null) {

							// Animations are matched by comparing animationId with
							// PlatformService.hashString of a name. While the transition plays,
							// the skeleton is not repositioned, so a position set by handleClick
							// stays; otherwise the spot's position, scale and rotation are
							// reapplied every frame.
							if (currentSpot.transitionAnimation != null && currentSpine.animationId == PlatformService.hashString(currentSpot.transitionAnimation)) {
							}else {
								currentSpine.skeleton.setPosition(currentSpot.positionX, currentSpot.positionY);
								Bone root = currentSpine.skeleton.getRootBone();
								root.setScaleX(currentSpot.scaleX);
								root.setScaleY(currentSpot.scaleY);
								currentSpine.skeleton.getRootBone().setRotation(currentSpot.rotation);
							}

						// tick() runs before running is checked, so the timer advances every frame
						// while it exists; once it fires, the spot returns to its base animation
						// and leaves the active state.
						if (pendingAnimation != null && pendingAnimation.tick() && pendingAnimation.running) {
							pendingAnimation.reset();
							currentSpine.setAnimation(currentSpot.animation, true);
							adClients.get(0).show();
							animationActive = false;
						}

						if (primaryBone != null) {
							// The spot offset is added to the bone's world position before
							// scaling, e.g. bone x 50, spot x 100 and scaleX 2.0 give pixel x 300.
							positionX = (primaryBone.getWorldX() + currentSpot.positionX) * scaleX;
							positionY = (primaryBone.getWorldY() + currentSpot.positionY) * scaleY;
						}

						if (secondaryBone != null) {
							// Half the button size is subtracted so the bone marks the button's
							// center, e.g. bone x 200, spot x 0, buttonWidth 80 and scaleX 2.0
							// give (200 - 40) * 2 = 320.
							secondaryX = (secondaryBone.getWorldX() + currentSpot.positionX - currentSpot.buttonWidth / 2) * scaleX;
							secondaryY = (secondaryBone.getWorldY() + currentSpot.positionY - currentSpot.buttonHeight / 2) * scaleY;
						}

						// Final copies let the UI-thread runnable use this frame's values even if
						// the fields change before it runs.
						final float posX = positionX;
						final float posY = positionY;
						final float secX = secondaryX;
						final float secY = secondaryY;

						// The ad view follows the bones only while the ad animation is active.
						if (animationActive && primaryBone != null) {
							NetworkUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (adClients.size() > 0 && adClients.get(0) != null) {
										adClients.get(0).setBounds(posX, posY, secX, secY);
									}
								}
							});
						}

						//Update animations
						SpineAnimation spine = currentSpine;
						spine.skeleton.updateWorldTransform();
						// Advance by one 60 fps frame scaled by the animation's time scale
						spine.state.update(0.016666668F * spine.timeScale);
						spine.state.apply(spine.skeleton);
						spine.bounds.update(spine.skeleton, true);
						// The flag is cleared before the listener runs, so each completion reaches
						// onUpdate once.
						if (spine.animationCompleted) {
							spine.animationCompleted = false;
							if (spine.listener != null) {
								spine.listener.onUpdate();
							}
						}
						currentSprite.update();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Drawing needs a set-up spot with a cached skeleton; this also covers every path that
		// broke out of the update block.
		if((!animationsLoaded && !PromoState.enabled) || currentSpot == null || currentSpotIndex == -1 || currentSpine == null) return;

		if (currentSpot.nativeAd) {
			// A native spot is drawn only once its image bone is known and no stop was requested;
			// otherwise it is flagged hidden, which also stops handleClick from counting native
			// hits.
			if (adImageBone != null && !noAnimation) {
				SpineAnimation.draw(g, currentSpine.skeleton);
				isDrawingAd = true;
				// The ad image is sized to the spot's drawable size and drawn only while the ad
				// animation is inactive, centered on the image bone and rotated by the parent
				// bone's rotation minus adBoneRotation.
				adImages.get(0).sprite.setSize(currentSpot.drawableWidth, currentSpot.drawableHeight);
				if(!animationActive) SpriteTexture.draw(g, adImages.get(0), (int) ((currentSpot.positionX + adImageBone.getWorldX() - adImages.get(0).getWidth() / 2)), (int) ((currentSpot.positionY + adImageBone.getWorldY() - adImages.get(0).getHeight() / 2)), adImages.get(0).getWidth() / 2, adImages.get(0).getHeight() / 2, adImageBone.getParent().getRotation() - currentSpot.adBoneRotation, adImageBone.getScaleX(), adImageBone.getScaleY());
			} else {
				isDrawingAd = false;
				noAnimation = true;
			}
		} else {
			SpineAnimation.draw(g, currentSpine.skeleton);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Called from render when an animation completes. After the pop-up with nonzero adLoops, the spot
 * returns to its chosen trigger animation, or the small one if none was chosen; after the
 * transition, the ad animation starts.
 */
@Override
public void onUpdate() {
	if (currentSpine.animationId == PlatformService.hashString(currentSpot.popUpAnimation) && currentSpot.adLoops != 0) {
		if (currentImageName != null) {
			currentSpine.setAnimation(currentImageName, true);
		}else
			currentSpine.setAnimation(currentSpot.triggerAnimationSmall, true);
		adClients.get(0).show();
		animationActive = false;
	}

	if (currentSpot.transitionAnimation != null && currentSpine.animationId == PlatformService.hashString(currentSpot.transitionAnimation)) {
		startAnimation();
	}
}

/**
 * With adDuration set, the ad animation plays once and a FrameTimer later restores the base
 * animation; with only adLoops set, it loops unless adLoops is 1. The video animation is used when
 * the ad is visible and one is configured, the text "null" counting as none.
 */
private static void startAnimation() {
	if(adClients != null && adClients.size() > 0 && adClients.get(0) != null && currentSpot != null) {
		if (currentSpot.adDuration != 0) {
			if (adClients.get(0).visible && currentSpot.videoAnimation != null && !currentSpot.videoAnimation.equalsIgnoreCase("null")) {
				currentSpine.setAnimation(currentSpot.videoAnimation, false);
			} else
				currentSpine.setAnimation(currentSpot.popUpAnimation, false);

			primaryBone = currentSpine.skeleton.findBone(currentSpot.adBone);

			if(currentSpot.buttonBone != null) secondaryBone = currentSpine.skeleton.findBone(currentSpot.buttonBone);

			// elapsed starts at 0, so the full adDuration counts from now; render polls tick()
			// every frame.
			pendingAnimation = new FrameTimer(currentSpot.adDuration);
			pendingAnimation.running = true;
			pendingAnimation.elapsed = 0;
		} else if (currentSpot.adLoops != 0) {
			if (adClients.get(0).visible && currentSpot.videoAnimation != null && !currentSpot.videoAnimation.equalsIgnoreCase("null")) {
				currentSpine.setAnimation(currentSpot.videoAnimation, currentSpot.adLoops != 1);
			} else
				currentSpine.setAnimation(currentSpot.popUpAnimation, currentSpot.adLoops != 1);

			primaryBone = currentSpine.skeleton.findBone(currentSpot.adBone);

			if(currentSpot.buttonBone != null) secondaryBone = currentSpine.skeleton.findBone(currentSpot.buttonBone);
		}

		// Placement happens later through runOnUiThread, and only if the ad bone was found. The native
		// load state is set to BUSY before placing.
		NetworkUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (primaryBone != null) {
					AdBanner adClient = adClients.get(0);
					float height = currentSpot.adHeight * scaleY;
					float width = currentSpot.adWidth * scaleX;
					ConfigStore buttonStyle = currentSpot.buttonStyle;
					boolean hasButton = secondaryBone != null;
					AdManager.setNativeLoadState(AdManager.LoadState.BUSY);
					adClient.placeAt(height, width, buttonStyle, hasButton);
				}
			}
		});
	} else {
		isDrawingAd = false;
		noAnimation = true;
	}

	animationActive = true;
	// The slot name is built from the spot id, e.g. spot id "1" shows "nativeAd1".
	AdManager.showAd("nativeAd" + currentSpot.spotId);
}

/**
 * Looks up the Spine event's actions in animationEvents. change_animation loops a new animation,
 * sound is ignored while sound is off, and impressionURL is reported once per spot on a new
 * thread; other actions do nothing here.
 */
@Override
public void onMessage(String key) {
	logClient("Animation Event : " + key);
	try {
		JSONArray actions = animationEvents.get(key);
		if (actions != null) {
			for (int i = 0; i < actions.length(); i++) {
				final JSONObject event = actions.getJSONObject(i);
				String action = event.getString("type");
				if (action.equals("change_animation")) {
					String animation = event.getString("animation");
					currentSpine.setAnimation(animation, true);
				} else if (action.equals("sound") && !ScreenManager.soundEnabled) {
					// Ignore
				} else {
					if(action.equalsIgnoreCase("impressionURL") && !impressionSent){
						impressionSent = true;
						new Thread(new Runnable() {
							public void run() {
								// currentSpot is read on the new thread, so these defaults keep
								// the report going if the spot was cleared meanwhile.
								String fileId = "unknown";
								String animation = "unknown";
								String spotId = "unknown";

								if(currentSpot != null) {
									fileId = currentSpot.fileId;
									animation = currentSpot.animation;
									spotId = currentSpot.spotId;
								}

								PushNotificationManager.sendAnimationImpression(event, animation, fileId, spotId);
							}
						}).start();
					}
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Checks whether a click belongs to the promo animation and handles it.
 * 
 * @param x
 *            X-Coordinate of the MotionEvent
 * @param y
 *            Y-Coordinate of the MotionEvent
 * @return Returns true if the click was consumed by the promo animation else false
 */
public static boolean handleClick(int x, int y)
{
	// Since && binds tighter than ||, this reads (not loaded and promo disabled) or no spot.
	if(!animationsLoaded && !PromoState.enabled || lastSpotIndex == -1 || currentSpot == null)
		return false;

	if (currentSprite == null)
		return false;

	//Ensure the click is within the animation bounds and hits an attachment
	if (!currentSprite.bounds.aabbContainsPoint(x, y) || currentSprite.bounds.containsPoint(x, y) == null)
		return false;

	// Native clicks count only while the spot is drawn and has an ad bone; any such click is
	// consumed even if it changes nothing.
	if (currentSpot.nativeAd && primaryBone != null && isDrawingAd) {
		ScreenManager.playClick();
		// Clicking the idle trigger animation plays the transition when there is one, moving the
		// skeleton to the click point unless its root sits at world x 0; otherwise the ad
		// animation starts directly.
		if (currentImageName != null && currentSpine.animationId == PlatformService.hashString(currentImageName)) {

			if (currentSpot.transitionAnimation != null){
				currentSpine.setAnimation(currentSpot.transitionAnimation, currentSpot.adLoops != 1);
				if(currentSpine.skeleton.getRootBone().getWorldX() != 0) {
					currentSpine.skeleton.setPosition(x, y);
				}
			}else{
				startAnimation();
			}

		} else if (currentSpine.animationId == PlatformService.hashString(currentSpot.popUpAnimation) ||
				(currentSpot.videoAnimation != null && currentSpine.animationId == PlatformService.hashString(currentSpot.videoAnimation))) {

			if (currentSpot.triggerAnimationLarge != null && currentSpot.triggerAnimationSmall != null) {
				currentSpine.setAnimation(currentSpot.triggerAnimationSmall, true);
				adClients.get(0).show();
				animationActive = false;
			}else if(currentSprite != null) {
				String attachmentName = "";
				if (currentSprite.bounds.aabbContainsPoint(x, y)) {
					Attachment attachment = currentSprite.bounds.containsPoint(x, y);
					if (attachment != null) attachmentName = attachment.getName();
				}
				if (attachmentName.contains(currentSpot.closeButton)) {
					noAnimation = true;
					adClients.get(0).show();
				}

			}
		}
		return true;
	} else if (!currentSpot.nativeAd) {
		// A plain promo click runs the spot's event actions with its ids.
		logClient("Promo anim clicked");
		String fileId = "unknown";
		String animation = "unknown";
		String spotId = "unknown";

		if(currentSpot != null) {
			fileId = currentSpot.fileId;
			animation = currentSpot.animation;
			spotId = currentSpot.spotId;
		}

		runEventActions(animation, fileId, spotId);
		return true;
	}
	return false;
}

/**
 * Logs a message with the promo animation client prefix
 */
public static void logClient(String message)
{
	Logger.log("PromoAnimationClient >>> " + message);
}

	/**
	 * Appends one downloaded ad: its AdBanner from "AdClass" and one image, picked in the order
	 * icon, logo, image, with a bundled logo as the fallback. The type is recorded now, but a file
	 * image joins adImages later on the render thread, so the lists can briefly differ in size.
	 */
	public static void onNativeAdDownloaded(ConfigStore config){
		logClient( "native ad download Event called");

		Object[] keys = config.getKeys();
		for (Object key : keys) {
			config.get(key);
		}

		adClients.add((AdBanner)config.get("AdClass"));
		logClient( "<<Native ad >> AD name" + config.get("headline"));


		if(config.get("icon") != null){
			adImageTypes.add("icon");
			loadImage((File) config.get("icon"));
		}else if(config.get("logo") != null){
			adImageTypes.add("logo");
			loadImage((File) config.get("logo"));
		}else if(config.get("image") != null){
			adImageTypes.add("image");
			loadImage((File) config.get("image"));
		}else{
			adImageTypes.add("image");
			tempAdImage = new SpriteTexture();
			tempAdImage.texture = new Texture("images/company_logo.png");
			tempAdImage.sprite = new Sprite(tempAdImage.texture,0,0,tempAdImage.texture.getWidth(),tempAdImage.texture.getHeight());
			// Every ad image is flipped on y, the same as in loadImage.
			tempAdImage.sprite.flip(false,true);
			adImages.add(tempAdImage);
		}
	}

	private static void loadImage(final File file){
		// libGDX textures must be created on the render thread, so the file is loaded inside
		// postRunnable.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				tempAdImage = new SpriteTexture();
				tempAdImage.texture = new Texture(new FileHandle(file));
				tempAdImage.sprite = new Sprite(tempAdImage.texture,0,0,tempAdImage.texture.getWidth(),tempAdImage.texture.getHeight());
				tempAdImage.sprite.flip(false,true);
				final SpriteTexture image = tempAdImage;
				// The texture filter has to be applied on the render thread
				if (Thread.currentThread().getId() != com.taltavik.cache.Game.mainThreadId) {
					SpriteTexture.filterApplied = false;
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							image.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
							SpriteTexture.filterApplied = true;
						}
					});
					// Waits for the posted filter step through the shared flag
					// SpriteTexture.filterApplied.
					while (!SpriteTexture.filterApplied) {
						PlatformService.sleepThread(5);
					}
				} else {
					image.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				}
				// The image is added only after its filter is set.
				adImages.add(tempAdImage);
			}
		});
	}

	/**
	 * Calls show() on the active ad and hides the native spot, so render stops drawing it.
	 */
	public static void finishAd(){
		adClients.get(0).show();
		noAnimation = true;
	}

	/** Loads the atlas and skeleton of every spot that has an animation */
	private static void loadAnimations(){
		if(!animationsLoaded){
			// initialize prepares spots and sets initialized; when it fails, nothing is loaded.
			PromoAnimationManager.initialize();

			try{
				if (initialized) {
					// Atlases are indexed like spots; entries for spots without an animation stay
					// null.
					final TextureAtlas[] atlases = new TextureAtlas[spots.length];
					atlasLoaded = false;

					// Building a TextureAtlas loads textures, so it runs on the render thread; the
					// finally block lets the waiting loader continue even when loading throws.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							try {
								for (int i = 0; i < spots.length; i++) {
									PromoSpot spot = spots[i];
									if (spot.animation != null) {
										atlases[i] = new TextureAtlas(new FileHandle(spot.atlasFile));
									}
								}
							} finally {
								atlasLoaded = true;
							}
						}
					});

					// Polls with NetworkUtils.sleep(500) until the render thread has run the atlas
					// step.
					while (!atlasLoaded) {
						NetworkUtils.sleep(500);
					}

					for (int i = 0; i < spots.length; i++) {
						PromoSpot spot = spots[i];
						if (spot.animation != null) {
							SkeletonJson json = new SkeletonJson(atlases[i]);
							json.setScale(spot.importScale);
							SkeletonData data = json.readSkeletonData(new FileHandle(spot.jsonFile));

							SpineAnimation spineAnimation = new SpineAnimation(instance, atlases[i], data);

							spineCache.put(spot.spotId, spineAnimation);
							spriteCache.put(spot.spotId, new SkeletonTracker(spineAnimation.skeleton));
							// Set per spot, so the flag turns true once the first spot is cached
							// while later spots still load; render retries a spot that is not
							// cached yet.
							animationsLoaded =  !spineCache.values.isEmpty();
							logClient("Spine animation initialized " + animationsLoaded);

						}
					}
				} else {
					logClient("SuperInitialization failed");
				}
			} catch (Exception e) {
				// If no spot was cached yet, animationsLoaded stays false and init's retry loop
				// calls this again.
				atlasLoaded = false;
				e.printStackTrace();
			}
		}
	}

}
