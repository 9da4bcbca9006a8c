/*
 * Runs one level of a physics bike game in a Box2D world: it loads the level, steps the physics,
 * moves the camera after the bike, finds crashes and level clears through contact callbacks, and
 * draws the HUD, clear, pause, reset and victory screens. The integer state picks what update,
 * draw and each input handler do. From the code, 2 loads, 1 plays, 6 is the pause menu, 7 is the
 * reset screen, 4 is the clear screen and 8 is victory. The world, the map loader and the bike
 * bodies are shared by all the handlers. Each load follows the same order: createWorld, then a
 * MapLoader fills the world and BodyRegistry, then bindBodies looks up the bodies by key, then
 * resetCamera places the view.
 */
package com.taltavik.levels;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.taltavik.ads.AdScheduler;
import com.taltavik.cache.GameStorage;
import com.taltavik.cache.Logger;
import com.taltavik.cache.PlatformService;
import com.taltavik.cache.SoundEffect;
import com.taltavik.cache.SpineAnimation;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.BitmapFont;
import com.taltavik.core.BodyRegistry;
import com.taltavik.core.Game;
import com.taltavik.core.GeometryUtils;
import com.taltavik.core.MapLoader;
import com.taltavik.core.MeshData;
import com.taltavik.core.Movement;
import com.taltavik.core.MovementQueue;
import com.taltavik.core.NamedGroup;
import com.taltavik.core.RgbColor;
import com.taltavik.core.Scene;
import com.taltavik.core.SceneManager;
import com.taltavik.core.ScrollingBanner;
import com.taltavik.core.Vec3;
import com.taltavik.riextensions.admanager.AdManager;
import com.taltavik.riextensions.analytics.AnalyticsManager;
import com.taltavik.riextensions.utilities.ConfigStore;

/**
 * Each world made by createWorld registers this scene as its contact listener, so beginContact
 * sees every fixture contact while world.step runs.
 */
public final  class GamePlayView extends Scene implements ContactListener {

    /**
     * Static, so it outlives the scene instance. update scrolls it by a third of the bike's
     * horizontal pixel movement.
     */
    public static ScrollingBanner background;

    // Loading dots animation timing
    public static long lastTickTime;
    /**
     * Counts 0 to 3 in drawLoadingText and wraps back to 0; resetTimer sets it to 0.
     */
    public static int dotCount;
    /**
     * Set to the most recently built scene in the constructor.
     */
    public static GamePlayView instance;

    /**
     * Set by the rotate keys. While either is held, update applies a torque each frame; left wins
     * when both are held.
     */
    private boolean steerLeft = false;
    private boolean steerRight = false;


    /**
     * The rear wheel gets an angular impulse of minus this value on every update while forward is
     * held, so the impulses add up frame by frame.
     */
    public static int initialSpeed = 1;

    /**
     * Milliseconds between dot steps in drawLoadingText. At 70 the cycle of 1, 2, 3 and 0 dots
     * repeats about every 280 ms.
     */
    public static float dotIntervalMs = 70f;
    /**
     * The clear-screen positions are built in beginContact when a level is cleared and set to null
     * in clearAssets. helpPos is set by showHelp and cleared by hideHelp.
     */
    public static Vec3 clearBoxPos, middleStarPos, sideStarPos,
            nextButtonPos, exitButtonPos, replayButtonPos, helpPos;

    /**
     * Makes the asset loading in state 2 run once. Later levels and restarts rebuild only the
     * world and map.
     */
    boolean firstLoad;
    public int state;
    /**
     * drawLoadScreen adds 2 to loadProgress on each draw while it is below this target. The
     * constructor sets it to 0.
     */
    public int loadTarget;
    /**
     * The first state-2 update only starts the platform update thread and returns. Loading happens
     * on the next update.
     */
    boolean initialized;
    BitmapFont font;

    /**
     * Bound from the ">ground" key. The frame fixture touching any fixture of this body is a
     * crash.
     */
    public Body groundBody;
    /**
     * clearFixture is the finish fixture that ends the level. resetCamera also uses its body as
     * the first anchor for the camera.
     */
    Fixture frameFixture, clearFixture;
    Joint frontWheelJoint, rearWheelJoint;
    /**
     * lastFramePos holds the frame position from the previous step, and update takes the pixel
     * movement from it.
     */
    Vector2 lastFramePos, startPos;
    SoundEffect idleSound, runningSound, explosionSound, clearSound;

    /**
     * A new skeleton is built on each pause and dropped after a menu choice.
     */
    SpineAnimation pauseMenu;
    /**
     * One explosion actor is reused for every crash; onCrash rewinds its animation.
     */
    ExplosionScreen explosion;

    com.taltavik.core.ScreenManager sceneManager;

    SpriteTexture loadBackground;
    CreditsText tipView;
    /**
     * loadProgress is a percentage that sets the bar width at 6 px per point. elapsedTime is in
     * milliseconds, gains 17 on each update while running, and becomes the level time.
     */
    public int loadProgress, elapsedTime;
    /**
     * Rebuilt by draw in state 1 as mm:ss, then shown as the final time on the clear screen.
     */
    public String timeText;
    /**
     * Stays false until the first forward or brake input. It gates the timer and tilt steering,
     * and chooses between the zoom button and the pause button.
     */
    public boolean running;
    /**
     * Set by onCrash and read by update, which destroys the bike joints and frame before the next
     * step.
     */
    boolean jointsRemoved;
    /**
     * The pause button sits at the top right and the zoom button at the top left.
     */
    Vec3 pauseButtonPos, zoomButtonPos;

    World world;
    MapLoader level;

    public Body frameBody, rearWheelBody, frontWheelBody;

    /**
     * The result from 0 to 3 of the last clear, picked in beginContact and read by the
     * clear-screen draw.
     */
    int starCount;

    /**
     * The pointer ids let only the finger that started a hold end it, so a second finger lifting
     * elsewhere leaves the hold in place.
     */
    boolean forwardHeld, backHeld;
    int forwardPointer, backPointer;
    /**
     * crashed blocks all play input and the clear check until the level is reloaded. helpVisible
     * shows the help image until the first key or tap.
     */
    boolean crashed, helpVisible;

    boolean resetPending;

    /**
     * The overview mode: the camera zooms out to 0.15 and pans right, and play taps are ignored.
     */
    public boolean zoomed;
    /**
     * Set when the next level is loaded so that update rebuilds the running sound, because the
     * clear screen disposes it.
     */
    public boolean runningSoundPending;
    SpriteTexture victoryImage;

    public RgbColor levelColor;
    RgbColor goldColor = new RgbColor(252, 246, 3);
    RgbColor creamColor = new RgbColor(255, 250, 205);
    public RgbColor hintColor;
    /**
     * Set to minus or plus 0.25, which gives a torque of 5 or -5 on the frame.
     */
    float steerInput;

    /**
     * The stars chosen in the rating overlay, from 1 to 5; it stays 0 when none is tapped.
     */
    private int userRating;
    private boolean rateAppVisible;
    private SpriteTexture ratingBase, submitImage;
    /**
     * Top-left corners of the five rating stars and the submit button. The star positions are used
     * both to draw and to hit-test.
     */
    private Vec3 ratingStar1Pos, ratingStar2Pos, ratingStar3Pos, ratingStar4Pos, ratingStar5Pos, ratingCenter, submitPos;
    private SpriteTexture emptyStar1, emptyStar2, emptyStar3, emptyStar4, emptyStar5;
    private SpriteTexture fullStar1, fullStar2, fullStar3, fullStar4, fullStar5;



    /**
     * Builds the scene in loading state 2 with its font, loading backdrop and tip view. The tip
     * view is placed at 5% of the width and 80% of the height.
     */
    public GamePlayView() {
        Logger.log("GamePlay ViewConstructor....", Logger.LEVEL_INFO);
        id = 502;
        instance = this;
        firstLoad = true;
        state = 2;
        loadTarget = 0;
        initialized = false;
        // If any of these loads fails, the trace is printed and the remaining fields stay null.
        try {
            font = new BitmapFont("/images/fonts/font_gameplay");
            loadBackground = new SpriteTexture("/images/LoadScreen/loadBg.png");
            tipView = new CreditsText(font, (int) (Game.width * .05f), (int) (Game.height * .8f));
        } catch (Exception e) {
            e.printStackTrace();
        }
        PlatformService.onResume();
    }

    /**
     * Restarts the loading-dots animation from zero dots at the current time.
     */
    private static void resetTimer() {
        lastTickTime = PlatformService.getTimeMillis();
        dotCount = 0;
    }

    /**
     * Runs one frame of logic for the current state. States 1 and 3 step the physics, state 2
     * loads, state 6 updates the pause skeleton and state 7 keeps the zoom at 1.
     */
    @Override
    public final void update() {
        switch (state) {
            case 1:
            case 3: {
                float dir, step = 0;
                // The running sound is made here only when sound is on. The pending flag is
                // cleared either way, so with sound off it is not tried again.
                if (runningSoundPending) {
                    if (ScreenManager.soundEnabled && runningSound == null) {
                        runningSound = new SoundEffect("audio/GameSounds/running.ogg", -1);
                    }
                    runningSoundPending = false;
                }
                resetPending = false;
                // onCrash can run from the contact handler beginContact, which runs while the world
                // is stepping, so it only sets this flag. The bike's wheel joints and frame body
                // are destroyed here, on the next frame and before world.step(), so the world is
                // never changed from inside its own step.
                if (jointsRemoved) {
                    jointsRemoved = false;
                    BodyRegistry.destroyJoint(world, "/bike.json>revJointFrontWheel");
                    BodyRegistry.destroyJoint(world, "/bike.json>revJointRearWheel");
                    BodyRegistry.destroyBody(world, "/bike.json>frameBody");
                }
                if (running) {
                    double tiltAngle = PlatformService.readAccelerometer()[1];
                    // Tilt steering applies only in state 1. Both branches pass the same value in
                    // effect, because when halfTilt is 0 either product is 0. A tilt of 0.3 gives
                    // halfTilt = 0.15 and an argument of -3.
                    if (state == 1) {
                        float halfTilt = (float) (tiltAngle / 2f);
                        if (Math.abs(halfTilt) > 0) {
                            frameBody.applyTorque(-halfTilt * 20, true);
                        } else {
                            frameBody.applyTorque(halfTilt * 20, true);
                        }
                    }
                }
                // A fixed step of 0.016 s with 8 velocity and 3 position iterations. Each update
                // advances the physics by the same time whatever the real frame time is.
                world.step(0.016f, 8, 3);
                // libGDX returns a vector from Body.getPosition that it reuses and updates, so it
                // is copied here to keep a fixed value for next frame's delta.
                Vector2 currentFramePos = new Vector2(frameBody.getPosition());

                // Physics positions are scaled by 100 to get pixels, and y is negated because
                // screen y grows downward. A frame move of 0.05 on x gives dir = 5 px. The same
                // factor is used in resetCamera and onCrash.
                dir = (currentFramePos.x - lastFramePos.x) * 100;
                step = (currentFramePos.y - lastFramePos.y) * -100;

                lastFramePos = currentFramePos;
                // Passes the frame's pixel movement to level.move so the view keeps up with the
                // bike.
                level.move(dir, step);
                // The cast applies to dir before the division, so a move of 5.9 px gives 5 / 3 = 1
                // px of scroll. Moves smaller than 3 px do not scroll the background.
                background.scrollOffset -= (int) dir / 3;
                // A crash is also set off when the frame falls more than half a screen below the
                // map's bottom bound. With bottomRight.posY at 2000 and a height of 720, it fires
                // once -y * 100 goes past 2360.
                if (((-currentFramePos.y * 100) > ((level.bottomRight.posY) + Game.height / 2))) {
                    onCrash();
                }
                if (!zoomed) {
                    // The target zoom falls as the frame speed (velocity length) rises. At 0 the
                    // target is 1, at 30 it is 0.5, and at 60 it is 0. A crash forces the target
                    // to 1. Each frame moves the zoom 3% of the way to the target.
                    float speed = (frameBody.getLinearVelocity().len() / 60);
                    float value = (1 - speed);
                    Game.display.setZoom(GeometryUtils.lerp(Game.display.zoom, (crashed) ? 1 : value, .03f));
                } else {
                    // Render mode 9 is used while zoomed; leaving zoom sets it back to 5.
                    BodyRegistry.renderMode = 9;
                    // The camera pans right 20 px a frame until its left edge is one screen width
                    // short of the map's right bound.
                    if (level.posX <= (level.bottomRight.posX - Game.width)) {
                        level.posX += 20;
                    }
                    Game.display.setZoom(GeometryUtils.lerp(Game.display.zoom, .15f, .03f));
                }
                com.taltavik.core.ScreenManager.update();
                // The idle sound is swapped for the running sound only when the running sound is
                // not already playing, so holding forward does not restart it every frame.
                if (forwardHeld) {
                    if (ScreenManager.soundEnabled && runningSound != null && !runningSound.playing) {
                        if (idleSound != null) {
                            idleSound.stop();
                        }
                        if (runningSound != null) {
                            runningSound.play();
                        }
                    }
                    rearWheelBody.applyAngularImpulse(-initialSpeed, true);
                    running = true;
                }
                // The brake stops the rear wheel dead on every frame it is held. Like forward, it
                // starts the run.
                if (backHeld) {
                    rearWheelBody.setAngularVelocity(0);
                    running = true;
                }
                // The timer counts updates, not wall time: 60 updates add 1020 ms.
                if (running) {
                    elapsedTime += 17;
                }

                if (steerLeft || steerRight) {
                    if (steerLeft) {
                        steerInput = -.25f;
                    } else {
                        steerInput = .25f;
                    }


                    // Either branch gives a torque of -steerInput * 20, so left gives +5 and right
                    // gives -5.
                    if (Math.abs(steerInput) > 0) {
                        frameBody.applyTorque(-steerInput * 20, true);
                    } else {
                        frameBody.applyTorque(steerInput * 20, true);
                    }
                }
                break;
            }
            case 2: {
                // Loads the level.
                if (!initialized) {
                    // This first pass only starts the update thread, and the loading below waits
                    // for the next update.
                    initialized = true;
                    PlatformService.startUpdateThread();
                    break;
                }
                if (firstLoad) {
                    firstLoad = false;

                    // The world must exist before MapLoader, which builds the level bodies into
                    // it.
                    createWorld();

                    loadProgress = 20;
                    idleSound = new SoundEffect("audio/GameSounds/idle.ogg", -1);
                    runningSound = new SoundEffect("audio/GameSounds/running.ogg", -1);
                    explosionSound = new SoundEffect("audio/GameSounds/explosion.ogg", 1);
                    clearSound = new SoundEffect("audio/GameSounds/clear.ogg", 1);

                    explosion = new ExplosionScreen();
                    sceneManager = new com.taltavik.core.ScreenManager();
                    // These sleeps spread the loading out, and loadProgress moves in steps of 20
                    // between them.
                    PlatformService.sleepThread(200);
                    loadProgress = 40;
                    background = new ScrollingBanner(LevelData.getBackgroundPath());
                    try {
                        level = new MapLoader("/maps/map" + LevelData.getCurrentLevel() + ".map", world);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sets the star time limits for the current level, which beginContact compares
                    // against when the level is cleared.
                    LevelData.setLevelThresholds();
                    // Bodies are looked up only after the map has registered them. resetCamera
                    // below reads them.
                    bindBodies();
                    loadProgress = 60;
                    lastFramePos = new Vector2();

                    BodyRegistry.renderMode = 5;
                    startPos = new Vector2(lastFramePos.x * 100, -lastFramePos.y * 100);
                    resetCamera();

                    PlatformService.sleepThread(200);

                    loadProgress = 80;
                    // The HUD images are loaded once here and cleared in dispose.
                    ImageCache.pauseImage = new SpriteTexture("/images/HUD/pause.png");
                    ImageCache.zoomInImage = new SpriteTexture("/images/HUD/zoomin.png");
                    ImageCache.zoomOutImage = new SpriteTexture("/images/HUD/zoomout.png");
                    ImageCache.watchImage = new SpriteTexture("/images/HUD/watch.png");

                    // The pause button's left edge is placed one image width from the right edge
                    // of the screen.
                    pauseButtonPos = new Vec3((Game.width - ImageCache.pauseImage.getWidth()), 0);
                    zoomButtonPos = new Vec3(0, 0);
                    loadProgress = 100;
                    // The idle engine sound starts here and plays until the first forward input.
                    if (ScreenManager.soundEnabled && idleSound != null) {
                        idleSound.play();
                    }
                }
                if (loadProgress >= 100) {
                    showHelp();
                    state = 1;
                }

                // Play begins here whatever loadProgress holds. The help was shown above, before
                // state 1 lets draw() read it.
                state = 1;


                // Dropping the tip view stops the tip rotation in drawLoadScreen for later loads.
                tipView = null;
                PlatformService.stopUpdateThread();
                break;
            }
            case 6: {// Pause menu
                pauseMenu.update();
                break;
            }
            case 7: {
                // The reset screen keeps the zoom at 1 so its backdrop is drawn at normal scale.
                Game.display.setZoom(1.0f);
                break;
            }
            default: {
                break;
            }

        }
    }


    /**
     * A help image is shown on levels up to 3. Which file is used depends on
     * PlatformService.hasAccelerometer().
     */
    private void showHelp() {
        // Only levels up to 3 show help. Later levels leave helpVisible as it is, which is false
        // after a hideHelp.
        if (LevelData.currentLevel <= 3) {
            helpVisible = true;
            if (PlatformService.hasAccelerometer()) {
                ImageCache.iconImage = new SpriteTexture("/images/HelpView/1.png");
            } else {
                ImageCache.iconImage = new SpriteTexture("/images/HelpView/HTML/1.png");
            }
            // The help image is drawn at the top left. The first key or tap in play removes it.
            helpPos = new Vec3(0, 0);
        }
    }


    /**
     * Draws the five given textures at the five rating star positions. The caller passes full or
     * empty textures to match the rating.
     */
    private void drawRatingStars(PolygonSpriteBatch spriteBatch, SpriteTexture star1, SpriteTexture star2, SpriteTexture star3, SpriteTexture star4, SpriteTexture star5) {
        SpriteTexture.draw(spriteBatch, star1, (int) ratingStar1Pos.posX, (int) ratingStar1Pos.posY);
        SpriteTexture.draw(spriteBatch, star2, (int) ratingStar2Pos.posX, (int) ratingStar2Pos.posY);
        SpriteTexture.draw(spriteBatch, star3, (int) ratingStar3Pos.posX, (int) ratingStar3Pos.posY);
        SpriteTexture.draw(spriteBatch, star4, (int) ratingStar4Pos.posX, (int) ratingStar4Pos.posY);
        SpriteTexture.draw(spriteBatch, star5, (int) ratingStar5Pos.posX, (int) ratingStar5Pos.posY);
    }

    // Draws the loading screen with its progress bar and rotating tips.
    private void drawLoadScreen(PolygonSpriteBatch spriteBatch) {
        // Moves the bar toward loadTarget by 2 points on each draw.
        if (loadProgress < loadTarget) {
            loadProgress += 2;
        }

        SpriteTexture.draw(spriteBatch, loadBackground, Game.width / 2 - loadBackground.getWidth() / 2, Game.height / 2 - loadBackground.getHeight() / 2);
        // A black bar 600 by 18 px is drawn at (110, 350), then the gold fill is inset 4 px inside
        // it. At loadProgress 60 the fill is 360 px wide.
        SpriteTexture.draw(spriteBatch, 110, 350, 600, 18, 0, 0, 0, 255);
        SpriteTexture.draw(spriteBatch, 114, 354, loadProgress * 600 / 100, 10, goldColor.redChannel, goldColor.greenChannel, goldColor.blueChannel, goldColor.alpha);
        if (tipView != null) {
            CreditsText tip = tipView;
            // tipTimer counts draws. After more than tipInterval / 16 draws a random tip is
            // picked, which may be the same tip again.
            tip.tipTimer++;
            if (tip.tipTimer > CreditsText.tipInterval / 16) {
                tip.currentTip = PlatformService.nextRandom(tip.tips.length);
                Logger.log("currentTipMessage " + tip.currentTip, Logger.LEVEL_INFO);
                tip.tipTimer = 0;
            }
            if (tip.font != null) {
                tip.font.drawTextScaled("", spriteBatch, (int) tip.position.posX, (int) tip.position.posY, tip.labelColor.redChannel, tip.labelColor.greenChannel, tip.labelColor.blueChannel, tip.labelColor.alpha, 1.5f);
                int textX = (int) (tip.position.posX + tip.font.measureWidth("") * 1.2f);
                for (int line = 0; line < tip.tips[tip.currentTip].length; line++) {
                    String lineText = tip.tips[tip.currentTip][line].toUpperCase();
                    // Lines are spaced 0.85 of the glyph height apart; with a 40 px glyph each
                    // line sits 34 px below the one before.
                    int lineY = (int) (tip.font.glyphHeight * 0.85f) * line + (int) tip.position.posY;
                    // A single-line tip is centred vertically a little.
                    int textY = tip.tips[tip.currentTip].length == 1 ? lineY + tip.font.glyphHeight / 4 : lineY;
                    tip.font.drawTextScaled(lineText, spriteBatch, textX, textY, tip.textColor.redChannel, tip.textColor.greenChannel, tip.textColor.blueChannel, tip.textColor.alpha, 0.6f);
                }
            }
        }
    }

    /**
     * Play keys are ignored after a crash, and the first one also hides the help. In state 3 any
     * key restarts the level.
     */
    @Override
    public final void keyPressed(int keyCode) {
        switch (state) {
            case 1: { //play
                if (!crashed) {
                    if (helpVisible) {
                        hideHelp();
                    }
                    if (keyCode == 114 || keyCode == 105) { // Accelerate
                        forwardHeld = true;
                    } else if (keyCode == 115 || keyCode == 111) { // Decelerate
                        backHeld = true;
                    } else if (keyCode == 116 || keyCode == 107) { // rotate left
                        steerLeft = true;
                    } else if (keyCode == 117 || keyCode == 109) { // rotate right
                        steerRight = true;
                    }
                }

            }
            break;
            case 3: {
                // Any key press in state 3 rebuilds the level.
                restartLevel();
                break;
            }
            default: {
                break;
            }

        }
    }

    private void hideHelp() {
        // Drops the help image from ImageCache so it is not drawn or kept in memory.
        helpVisible = false;
        ImageCache.iconImage = null;
        helpPos = null;
    }

    /**
     * Release events count only in play. Releasing forward brings the idle sound back when it is
     * not already playing.
     */
    @Override
    public final void keyReleased(int keyCode) {


        if (state == 1) {
            if (keyCode == 114 || keyCode == 105) { // Accelerate
                forwardHeld = false;
                if (ScreenManager.soundEnabled) {
                    runningSound.stop();
                    if (idleSound != null && !idleSound.playing) {
                        idleSound.play();
                    }
                }

            } else if (keyCode == 115 || keyCode == 111) { // Decelerate
                backHeld = false;
            } else if (keyCode == 116 || keyCode == 107) { // rotate left
                steerLeft = false;
            } else if (keyCode == 117 || keyCode == 109) { // rotate right
                steerRight = false;
            }
        }
    }

    // Clears the level clear screen assets
    private static void clearAssets() {
        // Clears the shared image cache as well as the clear-screen positions, so the clear-screen
        // buttons must be rebuilt by the next clear.
        ImageCache.clearCache();
        clearBoxPos = null;
        middleStarPos = null;
        sideStarPos = null;
        nextButtonPos = null;
        exitButtonPos = null;
        replayButtonPos = null;
    }

    private void createPauseMenu() {
        // The skeleton is placed at 53% of the width and 55% of the height.
        pauseMenu = new SpineAnimation("pausescreen", "skeleton", 1, this);
        pauseMenu.skeleton.setX((Game.width) * .53f);
        pauseMenu.skeleton.setY((Game.height) * .55f);
    }

    /**
     * Reloads the current level from scratch. Input, sounds, zoom and the timer are reset, then
     * the world, map, bodies and camera are rebuilt, and play resumes in state 1 waiting for the
     * first input.
     */
    public final void restartLevel() {
        elapsedTime = 0;
        ScreenManager.playClick();
        stopSounds();
        forwardHeld = false;
        backHeld = false;
        Game.display.setZoom(1.0f);
        resetTimer();
        resetPending = true;
        running = false;
        // State 7 shows the reset screen during the rebuild. If any step throws, the trace is
        // printed and the state stays 7.
        state = 7;

        try {
            // The registry entries are cleared before the new world is built, so the key lookups
            // in bindBodies get the new level's bodies.
            BodyRegistry.bodies.entries.clear();
            BodyRegistry.joints.entries.clear();
            BodyRegistry.fixtures.entries.clear();
            createWorld();
            try {
                level = new MapLoader("/maps/map" + LevelData.getCurrentLevel() + ".map", world);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bindBodies();
            resetCamera();
            // The clear screen sets runningSound to null when sound is on, so a restart from there
            // builds a new one here.
            if (ScreenManager.soundEnabled && runningSound == null) {
                runningSound = new SoundEffect("audio/GameSounds/running.ogg", -1);
            }
            crashed = false;
            // Recreates the idle sound
            if (idleSound != null) {
                // The idle sound is disposed and built again, then played after a 200 ms sleep.
                idleSound.stop();
                idleSound.dispose();
                idleSound = null;

            }
            idleSound = new SoundEffect("audio/GameSounds/idle.ogg", -1);
            PlatformService.sleepThread(200);
            idleSound.play();

            showHelp();

            state = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap for the current state. In play it toggles zoom, holds forward or brake by
     * screen half, or opens the pause menu. The clear screen uses its rating overlay or its
     * buttons, and the pause menu uses skeleton attachments.
     */
    @Override
    public final void onPointerPressed(int pointerID, int iX, int iY) {
        int optionNo = -1;
        switch (state) {
            case 1: { // gameplay
                if (!crashed) {
                    if (helpVisible) {
                        hideHelp();
                    }
                    // The hit box runs from one image width left of the zoom position to one width
                    // right of it, and two heights down. With a 64 px image at (0,0) it covers x
                    // from -64 to 64 and y from 0 to 128. It is active only before the run starts.
                    if (iX > ((zoomButtonPos.posX - ImageCache.zoomInImage.getWidth())) &&
                            iX < ((zoomButtonPos.posX - ImageCache.zoomInImage.getWidth()) + ImageCache.zoomInImage.getWidth() * 2) &&
                            iY > (zoomButtonPos.posY) &&
                            iY < (zoomButtonPos.posY + ImageCache.zoomInImage.getHeight() * 2) && !running) {
                        // Leaving zoom puts the camera back on the bike and restores render mode
                        // 5.
                        if (!zoomed) {
                            zoomed = true;
                        } else {
                            resetCamera();
                            BodyRegistry.renderMode = 5;
                            zoomed = false;
                        }
                        ScreenManager.playClick();
                    } else if (iX < (Game.width / 2) && !zoomed) {
                        // A tap on the left half holds forward and a tap on the right half holds
                        // the brake, each recording its pointer for the release.
                        forwardHeld = true;
                        forwardPointer = pointerID;
                    } else if (!zoomed) {
                        backHeld = true;
                        backPointer = pointerID;
                    }
                    // Tested after the hold branches, so a tap that pauses has already set a hold
                    // flag; Continue in the pause menu clears both. It is active only while
                    // running.
                    if (iX > (pauseButtonPos.posX - ImageCache.pauseImage.getWidth()) &&
                            iX < (pauseButtonPos.posX - ImageCache.pauseImage.getWidth()) + ImageCache.pauseImage.getWidth() * 2 &&
                            iY > (pauseButtonPos.posY) &&
                            iY < (pauseButtonPos.posY + ImageCache.pauseImage.getHeight() * 2) && running) {
                        ScreenManager.playClick();
                        createPauseMenu();

                        state = 6;
                        Game.display.setZoom(1.0f);

                        stopSounds();
                        // If paused while zoomed, the camera x is reset to 0 and zoom mode ends.
                        if (zoomed) {
                            level.posX = 0.0f;
                            zoomed = false;
                        }
                        running = false;
                    }
                }
                break;
            }

            case 3: {
                restartLevel();
                break;
            }
            case 4: {
                if (rateAppVisible) {
                    // The stars and submit button are hit-tested from their top-left corners by
                    // isTouchInside, unlike the clear-screen buttons, which are centred.
                    if (isTouchInside(iX, iY, ratingStar1Pos, emptyStar1)) {
                        setUserRating(1);
                    } else if (isTouchInside(iX, iY, ratingStar2Pos, emptyStar2)) {
                        setUserRating(2);
                    } else if (isTouchInside(iX, iY, ratingStar3Pos, emptyStar3)) {
                        setUserRating(3);
                    } else if (isTouchInside(iX, iY, ratingStar4Pos, emptyStar4)) {
                        setUserRating(4);
                    } else if (isTouchInside(iX, iY, ratingStar5Pos, emptyStar5)) {
                        setUserRating(5);
                    } else if (isTouchInside(iX, iY, submitPos, submitImage)) {
                        // The analytics event carries the rating as text. Any exception while
                        // logging it is caught and written to the log, and the code goes on.
                        ScreenManager.playClick();
                        try {
                            ConfigStore params = new ConfigStore();
                            params.put("UserRating", "" + userRating);
                            AnalyticsManager.logEvent("RateApp", params);
                        } catch (Exception e) {
                            Logger.log("Error while logging event", Logger.LEVEL_INFO);
                        }
                        // Only ratings 0 and 5 store an outcome and hide the overlay. Ratings 1 to
                        // 4 show a thank-you message and leave the overlay up.
                        switch (userRating) {
                            case 0:
                                logRateResult("appRated");
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                PlatformService.showMessage("Highway Racing 3D", "Thank you for rating.");

                                break;
                            case 5:
                                com.taltavik.cache.Game.instance.platform.rate();
                                logRateResult("appRated");
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Without the overlay, the exit, replay and next buttons are tested against
                    // boxes centred on their positions.
                    if (iX > (exitButtonPos.posX - ImageCache.tooltipImage.getWidth() / 2) &&
                            iX < (exitButtonPos.posX + ImageCache.tooltipImage.getWidth() / 2) &&
                            iY > (exitButtonPos.posY - ImageCache.tooltipImage.getWidth() / 2) &&
                            iY < (exitButtonPos.posY + ImageCache.tooltipImage.getHeight() / 2)
                    ) {
                        // Exit returns to screen 501 after clearing the clear-screen assets and
                        // stopping the sounds.
                        elapsedTime = 0;
                        ScreenManager.playClick();
                        Game.display.setZoom(1.0f);
                        clearAssets();
                        ScreenManager.requestScreen(501);
                        stopSounds();
                        running = false;
                    } else if (iX > (replayButtonPos.posX - ImageCache.overlayImage.getWidth() / 2) &&
                            iX < (replayButtonPos.posX + ImageCache.overlayImage.getWidth() / 2) &&
                            iY > (replayButtonPos.posY - ImageCache.overlayImage.getWidth() / 2) &&
                            iY < (replayButtonPos.posY + ImageCache.overlayImage.getHeight() / 2)
                    ) {
                        // The bike is taken out of the old world before restartLevel replaces it.
                        BodyRegistry.destroyJoint(world, "/bike.json>revJointFrontWheel");
                        BodyRegistry.destroyJoint(world, "/bike.json>revJointRearWheel");
                        BodyRegistry.destroyBody(world, "/bike.json>frameBody");
                        clearAssets();
                        restartLevel();

                    } else if (iX > (nextButtonPos.posX - ImageCache.footerImage.getWidth() / 2) &&
                            iX < (nextButtonPos.posX + ImageCache.footerImage.getWidth() / 2) &&
                            iY > (nextButtonPos.posY - ImageCache.footerImage.getWidth() / 2) &&
                            iY < (nextButtonPos.posY + ImageCache.footerImage.getHeight() / 2)) {
                        switch (LevelData.currentLevel) {
                            // Level 50 leads to the victory image in state 8 instead of loading
                            // another level.
                            case 50:

                                clearAssets();
                                victoryImage = new SpriteTexture("/images/Victory/victory.png");
                                ScreenManager.playClick();

                                state = 8;
                                Game.display.setZoom(1.0f);

                                break;

                            default:
                                // Loads the next level in the same order as restartLevel. The
                                // level number is raised after the world is created and before the
                                // map path is built, so the map, background and thresholds all
                                // belong to the new level.
                                elapsedTime = 0;
                                ScreenManager.playClick();
                                Game.display.setZoom(1.0f);
                                clearAssets();
                                resetTimer();
                                state = 7;

                                try {
                                    Logger.log("next level", Logger.LEVEL_INFO);
                                    BodyRegistry.bodies.entries.clear();
                                    BodyRegistry.joints.entries.clear();
                                    BodyRegistry.fixtures.entries.clear();
                                    createWorld();
                                    LevelData.currentLevel = LevelData.currentLevel + 1;
                                    try {
                                        level = new MapLoader("/maps/map" + LevelData.getCurrentLevel() + ".map", world);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    background = new ScrollingBanner(LevelData.getBackgroundPath());

                                    LevelData.setLevelThresholds();
                                    bindBodies();
                                    resetCamera();
                                    crashed = false;
                                    // The rear wheel is stopped and the holds are cleared so the
                                    // bike starts at rest.
                                    rearWheelBody.setAngularVelocity(0);
                                    forwardHeld = false;
                                    backHeld = false;
                                    // The running sound was disposed by the clear screen, so
                                    // update rebuilds it on the next play frame.
                                    runningSoundPending = true;
                                    // Recreates the idle sound
                                    if (idleSound != null) {
                                        idleSound.stop();
                                        idleSound.dispose();
                                        idleSound = null;
                                    }
                                    idleSound = new SoundEffect("audio/GameSounds/idle.ogg", -1);
                                    PlatformService.sleepThread(200);
                                    Logger.log("playsoundrestartnext", Logger.LEVEL_INFO);
                                    idleSound.play();
                                    // The new background starts from offset 0.
                                    background.scrollOffset = 0;
                                    showHelp();
                                    state = 1;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Set after the try, so the run waits for input whether or not the
                                // load succeeded.
                                running = false;
                                break;
                        }
                    }
                }
                break;
            }
            case 6: { // pause
                // attachmentAt gives the name of the skeleton attachment under the tap, or null on
                // a miss, and then the menu stays open.
                String attachmentName = GeometryUtils.attachmentAt(iX, iY, pauseMenu);
                // The loading dots are reset on every pause tap, so a Retry shows them from zero.
                resetTimer();
                if (attachmentName != null) {
                    switch (attachmentName) {
                        case "CollisionRectContinue":
                            optionNo = 0;
                            break;
                        case "CollisionRectRetry":
                            optionNo = 1;
                            break;
                        case "CollisionRectQuit":
                            optionNo = 2;
                            break;
                    }
                    switch (optionNo) {
                        case 0: //Continue
                            ScreenManager.playClick();
                            state = 1;
                            forwardHeld = false;
                            backHeld = false;
                            // running is set true at once, so the timer resumes and the pause
                            // button shows without a new input.
                            running = true;
                            if (ScreenManager.soundEnabled && idleSound != null && !idleSound.playing) {
                                idleSound.play();
                            }
                            break;

                        case 1: //Retry
                            Game.display.setZoom(1.0f);
                            // Retry destroys the bike in the old world before restartLevel builds
                            // a new one.
                            BodyRegistry.destroyJoint(world, "/bike.json>revJointFrontWheel");
                            BodyRegistry.destroyJoint(world, "/bike.json>revJointRearWheel");
                            BodyRegistry.destroyBody(world, "/bike.json>frameBody");
                            restartLevel();

                            break;

                        case 2: //Quit
                            elapsedTime = 0;
                            ScreenManager.playClick();
                            running = false;
                            Game.display.setZoom(1.0f);
                            ScreenManager.requestScreen(501);
                            stopSounds();
                            break;

                    }
                    // After any named attachment is hit, the menu is dropped; the next pause
                    // builds a new one.
                    pauseMenu = null;
                }
                break;
            }


            case 8: {
                // Any tap on the victory image goes to screen 503 and stops the sounds.
                elapsedTime = 0;
                ScreenManager.playClick();
                running = false;
                Game.display.setZoom(1.0f);
                victoryImage = null;
                ScreenManager.requestScreen(503);
                stopSounds();
                break;
            }


            default: {
                break;
            }
        }
    }

    /**
     * The bounds are strict, so edge pixels miss: an image 50 px wide at x 100 accepts x from 101
     * to 149.
     */
    private static boolean isTouchInside(int iX, int iY, Vec3 imagePos, SpriteTexture image) {
        return iX > (imagePos.posX) &&
                iX < (imagePos.posX + image.getWidth()) &&
                iY > (imagePos.posY) &&
                iY < (imagePos.posY + image.getHeight());
    }

    private void setUserRating(int value) {
        // Only stores the choice and clicks; draw shows it through the full and empty stars.
        userRating = value;
        ScreenManager.playClick();
    }

    private void logRateResult(String result) {
        // Hides the overlay and stores the outcome under "rateApp", which decides whether the
        // overlay appears on a later level 10 clear.
        rateAppVisible = false;
        GameStorage.writeValue("rateApp", result);
    }

    /**
     * A release ends a hold only when it comes from the pointer that started it. pause() sends
     * pointer -1 here to end a brake that its own press set.
     */
    @Override
    public final void onPointerReleased(int pointerID, int iX, int iY) {
        switch (state) {
            case 1: {
                // The forward release also swaps the running sound back to idle when sound is on.
                if (forwardHeld && pointerID == forwardPointer) {
                    forwardHeld = false;
                    if (ScreenManager.soundEnabled) {
                        runningSound.stop();
                        if (idleSound != null && !idleSound.playing) {
                            idleSound.play();
                        }
                    }
                }
                if (backHeld && pointerID == backPointer) {
                    backHeld = false;
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public final void onPointerMoved(int x, int y) {
    }

    /**
     * The submit or back action. In play it leaves zoom, or opens the pause menu if not zoomed. On
     * the clear and state-3 screens it goes to screen 506, and from the pause menu it goes back to
     * play.
     */
    @Override
    public final void submit() {
        switch (state) {
            case 1: {
                //Cancels zoom mode.
                if (zoomed) {
                    BodyRegistry.renderMode = 5;
                    resetCamera();

                    zoomed = false;
                } else {
                    // Only the idle sound is stopped here, and running is left as it is, unlike a
                    // tap on the pause button.
                    if (idleSound != null && idleSound.playing) {
                        idleSound.stop();
                    }
                    createPauseMenu();
                    state = 6;
                }

                break;
            }
            case 3: {
                Game.display.setZoom(1.0f);
                ScreenManager.requestScreen(506);
                break;
            }
            case 4: {
                if (rateAppVisible) {
                    // With the overlay up, this action dismisses it and stores a cancelled outcome
                    // instead of leaving the screen.
                    logRateResult("appCancelled");
                } else {
                    Game.display.setZoom(1.0f);
                    ScreenManager.requestScreen(506);
                }
                break;
            }
            case 6: { //pause state
                // Returns to play without resetting holds, running or sounds, unlike the menu's
                // Continue.
                state = 1;

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void onSwipe(int i) {
    }

    @Override
    public final void pause() {
        switch (state) {
            case 1: {//level play state
                // This sends a tap 2 px inside the pause button with pointer -1, so it pauses
                // only when a real tap would: while running and not crashed. The release ends the
                // brake that the press sets when it does not pause.
                onPointerPressed(-1, (int) pauseButtonPos.posX + 2, (int) pauseButtonPos.posY + 2);
                onPointerReleased(-1, (int) pauseButtonPos.posX + 2, (int) pauseButtonPos.posY + 2);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public final void resume() {
    }

    /**
     * Releases what the scene holds: the registry entries, the cached and HUD images, the level,
     * background and explosion, and every sound. The sounds are stopped before they are disposed.
     */
    @Override
    public final void dispose() {
        BodyRegistry.bodies.entries.clear();
        BodyRegistry.joints.entries.clear();
        BodyRegistry.fixtures.entries.clear();

        ImageCache.pauseImage = null;
        ImageCache.watchImage = null;
        ImageCache.zoomInImage = null;
        ImageCache.zoomOutImage = null;
        ImageCache.clearCache();
        ImageCache.iconImage = null;
        font = null;
        background = null;
        level = null;
        explosion = null;
        loadBackground = null;

        clearAssets();

        pauseMenu = null;
        pauseButtonPos = null;
        zoomButtonPos = null;

        // idleSound is set to null after the check, whether or not it existed.
        if (idleSound != null) {
            idleSound.stop();
            idleSound.dispose();
        }
        idleSound = null;
        if (runningSound != null) {
            runningSound.stop();
            runningSound.dispose();
            runningSound = null;
        }
        if (explosionSound != null) {
            explosionSound.dispose();
        }
        explosionSound = null;
        if (clearSound != null) {
            clearSound.dispose();
        }
        clearSound = null;
    }

    private void drawLoadingText(PolygonSpriteBatch polygonSpriteBatch) {

        // The word is placed so that it ends at the horizontal centre of the screen: x = width / 2
        // - text width.
        int x = (int) ((Game.width * .5f)) - (font.measureWidth("LOADING"));

        int y = (int) ((Game.height * .5f));
        // A black backdrop with alpha 100 reaches 60 px beyond the text on the left and top; it is
        // 185 px wider and 120 px taller than the text.
        SpriteTexture.draw(polygonSpriteBatch, (x - 60), y - 60, font.measureWidth("LOADING") + 185, font.glyphHeight + 120, 0, 0, 0, 100);
        font.drawTextScaled("LOADING", polygonSpriteBatch, x, y, 255, 255, 255, 255, 1.3f);
        // The dots start 20 px after the word, and each dot is drawn 10 px further right, so the
        // first sits 30 px past the word.
        x = (x + font.measureWidth("LOADING")) + 20;
        // The dot count goes up when more than dotIntervalMs has passed since the last step, then
        // the clock is reset.
        if (PlatformService.getTimeMillis() - lastTickTime > dotIntervalMs) {
            if (++dotCount > 3) {
                dotCount = 0;
            }
            lastTickTime = PlatformService.getTimeMillis();
        }

        for (int i = 0; i < dotCount; i++) {
            x = (x + 10);
            font.drawText(".", polygonSpriteBatch, x, y, 255, 255, 255, 255);
        }
    }

    /**
     * The crashed flag makes this run once per life. The explosion actor is placed at the frame's
     * screen position, which is the physics position × 100 minus the camera: 12.5 on x with posX
     * 1000 gives 250.
     */
    private void onCrash() {
        // The crashed flag makes the body of this method run once per life, even though contacts
        // and the fall check can fire it many times.
        if (!crashed) {
            Logger.log("remove joints", Logger.LEVEL_INFO);
            jointsRemoved = true;
            // The explosion animation is rewound to its first sequence and frame before it starts.
            explosion.animation.sequence = 0;
            explosion.animation.frameIndex = 0;
            explosion.position.posX = (int) ((frameBody.getPosition().x * 100 - level.posX));
            explosion.position.posY = (int) ((-frameBody.getPosition().y * 100 - level.posY));
            explosion.animation.start();
            // Added to the shared actor list, which drawBackground draws over the world.
            com.taltavik.core.ScreenManager.actors.add(explosion);

            crashed = true;
            forwardHeld = false;
            backHeld = false;
            // When sound is on, the engine sounds stop. The explosion sound is made here if it was
            // not loaded yet.
            if (ScreenManager.soundEnabled) {
                if (idleSound != null) {
                    idleSound.stop();
                }
                if (runningSound != null) {
                    runningSound.stop();
                }
                if (explosionSound != null) {
                    explosionSound.play();
                } else {
                    explosionSound = new SoundEffect("audio/GameSounds/explosion.ogg", 1);
                    explosionSound.play();
                }
            }
        }
    }

    /**
     * Stops the sounds without disposing them, so they can be played again after a restart or
     * resume.
     */
    private void stopSounds() {
        if (idleSound != null) {
            idleSound.stop();
        }
        if (runningSound != null) {
            runningSound.stop();
        }
        if (explosionSound != null) {
            explosionSound.stop();
        }
    }

    private void createWorld() {

        // Gravity is 50 units downward on y. The second argument lets bodies sleep.
        world = new World(new Vector2(0, -50), true);
        // Registering the listener on every new world is what sends crashes and clears to
        // beginContact.
        world.setContactListener(this);
    }

    /**
     * Puts the view on the bike and pulls the zoom far out; update then eases the zoom back toward
     * its speed-based target.
     */
    private void resetCamera() {
        // First sets the camera to the clear fixture's body position in pixels, then moves it by
        // the gap to the desired spot.
        level.posX = clearFixture.getBody().getPosition().x * 100;
        level.posY = -clearFixture.getBody().getPosition().y * 100;
        // The desired view puts the frame a fifth of the screen from the left and at the vertical
        // centre. A frame at (12, -3) on an 800 by 480 screen gives 1200 - 160 = 1040 and 300 -
        // 240 = 60.
        float desiredX = frameBody.getPosition().x * 100 - Game.width / 5;
        float desiredY = -frameBody.getPosition().y * 100 - Game.height / 2;
        float dirX = desiredX - level.posX;
        float dirY = desiredY - level.posY;
        level.move(dirX, dirY);
        Game.display.setZoom(0.27f);
        // The next update measures its first delta from this position.
        lastFramePos = frameBody.getPosition();
    }

    /**
     * Looks up the bike, finish and ground by their registry keys, so these keys must match the
     * names the map and bike files register. It must run after every map load, because each load
     * makes new bodies.
     */
    private void bindBodies() {
        frameBody = BodyRegistry.bodies.get("/bike.json>frameBody");
        rearWheelBody = BodyRegistry.bodies.get("/bike.json>rearWheelBody");
        frontWheelBody = BodyRegistry.bodies.get("/bike.json>frontWheelBody");
        frameFixture = BodyRegistry.fixtures.get("/bike.json>frameBody>frameFixture");
        // The finish fixture key has an empty first part, unlike the bike keys, which start with
        // the bike file path.
        clearFixture = BodyRegistry.fixtures.get(">clear>clear");
        frontWheelJoint = BodyRegistry.joints.get("/bike.json>revJointFrontWheel");
        rearWheelJoint = BodyRegistry.joints.get("/bike.json>revJointRearWheel");
        groundBody = BodyRegistry.bodies.get(">ground");
    }

    @Override
    public final void onFling(int i) {
    }

    /**
     * In the pause state with no child nodes the scene reports layer 4; in every other case it
     * uses the base layer.
     */
    @Override
    public final int getLayer() {
        switch (state) {
            case 6:
                //pause
                if (getChildren().items.size() > 0) {
                    return super.getLayer();
                } else {
                    return 4;
                }
            default:
                 return super.getLayer();
        }
    }

    /**
     * Draws the world layer, and only in play. It draws the background, the map tiles near the
     * camera, the physics bodies, the actors and the floating tween text.
     */
    @Override
    public final void drawBackground(PolygonSpriteBatch polygonSpriteBatch) {
        switch (state) {
            case 1:
                background.draw(polygonSpriteBatch);
                MapLoader map = level;
                // Only draws the tiles near the camera.
                for (int i = 0; i < map.tiles.items.size(); i++) {
                    // A tile is drawn when its box overlaps a window from 1000 px before the
                    // camera to 1800 px after it on x, and 1480 px after it on y. With posX 500, a
                    // 200 px tile centred at 2400 has its left edge at 2300, which is not below
                    // 2300, so it is skipped.
                    MeshData tile = (MeshData) map.tiles.get(i);
                    if (tile.position[0] + tile.size[0] / 2.0f > map.posX + -1000.0f && tile.position[0] - tile.size[0] / 2.0f < map.posX + 1800.0f
                            && tile.position[1] + tile.size[1] / 2.0f > map.posY + -1000.0f
                            && tile.position[1] - tile.size[1] / 2.0f < map.posY + 1480.0f) {
                        int offsetX = (int) -map.posX;
                        int offsetY = (int) -map.posY;
                        SpriteTexture.drawPolygon(polygonSpriteBatch, tile.vertices, offsetX + tile.position[0], offsetY + tile.position[1], 0.0f, tile.indices, tile.texture);
                    }
                }
                // The physics bodies are drawn with the same camera offset as the tiles.
                BodyRegistry.drawWorld(polygonSpriteBatch, world, level.posX, level.posY, Game.width);
                // The actors include the crash explosion added by onCrash.
                for (int i = 0; i < com.taltavik.core.ScreenManager.actors.items.size(); i++) {
                    com.taltavik.core.ScreenManager.actors.get(i).draw(polygonSpriteBatch);
                }

                MovementQueue queue = com.taltavik.core.ScreenManager.tweens;
                for (int i = 0; i < queue.movements.items.size(); i++) {
                    Movement message = (Movement) queue.movements.get(i);
                    if (queue.font == null) {
                        Logger.log("Warning!!! MessageFont is not set in MessageQueue.cs", Logger.LEVEL_WARNING);
                        break;
                    }
                    // Tween positions are kept scaled by 1000, so a stored x of 250000 draws at
                    // 250 px. If the queue has no font, a warning is logged and no tween text is
                    // drawn.
                    queue.font.drawText(message.text, polygonSpriteBatch, (int) (message.position.posX / 1000.0f), (int) (message.position.posY / 1000.0f), 255, 255, 255, 255);
                }
                break;
        }
    }

    /**
     * Draws the foreground for each state. Play shows the HUD, loading shows the bar and tips, and
     * the clear screen shows stars, times, buttons and the rating overlay. Pause, reset and
     * victory draw their own screens.
     */
    @Override
    public final void draw(PolygonSpriteBatch polygonSpriteBatch) {
        switch (state) {

            case 1: { //gameplay
                // Before the run the zoom button shows, with the image switched by the zoom mode;
                // after the run starts, the pause button shows in its place.
                if (!running) {
                    if (zoomed) {
                        SpriteTexture.draw(polygonSpriteBatch, ImageCache.zoomInImage, (int) zoomButtonPos.posX, (int) zoomButtonPos.posY);
                    } else {
                        SpriteTexture.draw(polygonSpriteBatch, ImageCache.zoomOutImage, (int) zoomButtonPos.posX, (int) zoomButtonPos.posY);
                    }
                } else {
                    SpriteTexture.draw(polygonSpriteBatch, ImageCache.pauseImage, (int) pauseButtonPos.posX, (int) pauseButtonPos.posY);
                }
                // Help takes the place of the start prompt. The best time is shown only when
                // LevelData has one.
                if (helpVisible) {
                    SpriteTexture.draw(polygonSpriteBatch, ImageCache.iconImage, (int) helpPos.posX, (int) helpPos.posY);
                } else if (!running && !zoomed) {
                    String bestTimeText = LevelData.getBestTimeText();
                    font.drawTextScaled("TOUCH TO START", polygonSpriteBatch, Game.width / 4, (Game.height / 2.5f), hintColor.redChannel, hintColor.greenChannel, hintColor.blueChannel, hintColor.alpha, 1.4f);
                    if (bestTimeText != null) {
                        font.drawTextScaled("BEST TIME : " + bestTimeText, polygonSpriteBatch, (Game.width / 3), (Game.height / 2f), hintColor.redChannel, hintColor.greenChannel, hintColor.blueChannel, hintColor.alpha, 0.8f);
                    }

                }
                // The HUD text uses levelColor, which has no value in this class, so it must be
                // set before play is drawn.
                font.drawText("LEVEL : " + LevelData.currentLevel, polygonSpriteBatch, 300, 15, levelColor.redChannel, levelColor.greenChannel, levelColor.blueChannel, levelColor.alpha);
                SpriteTexture.draw(polygonSpriteBatch, ImageCache.watchImage, 95, 12);
                // Formats the elapsed time as mm:ss
                int totalSeconds = elapsedTime / 1000;
                // 75300 ms gives 75 s, which is 1 minute and 15 seconds and shows as "01:15".
                // Minutes above 99 show with three digits.
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                String secondsText;
                if (seconds < 10) {
                    secondsText = "0" + seconds;
                } else {
                    secondsText = String.valueOf(seconds);
                }
                String minutesText;
                if (minutes < 10) {
                    minutesText = "0" + minutes;
                } else {
                    minutesText = String.valueOf(minutes);
                }
                // Stored so the clear screen can show the time from the last play frame.
                timeText = minutesText + ":" + secondsText;
                font.drawText("  " + timeText, polygonSpriteBatch, 90, 15, levelColor.redChannel, levelColor.greenChannel, levelColor.blueChannel, levelColor.alpha);
            }
            break;
            case 2: { //loading
                drawLoadScreen(polygonSpriteBatch);
            }
            break;
            case 3: {
                // State 3 shows only the background, and a key, tap or submit takes it on.
                background.draw(polygonSpriteBatch);
                break;
            }
            case 4: {
                background.draw(polygonSpriteBatch);
                // Each clear-screen image is drawn only if it is loaded, because clearAssets may
                // have emptied the cache.
                if (ImageCache.closeImage != null) {
                    SpriteTexture.draw(polygonSpriteBatch, ImageCache.closeImage, (int) clearBoxPos.posX, (int) clearBoxPos.posY);
                }

                switch (starCount) {
                    // Stars are placed at side - 65, middle - 40 and side + 65. Side and black
                    // images mark earned and missing stars. The text names the time limit for the
                    // next star: one star shows the 2-star limit, maxStarLimit.
                    case 1: {
                        if (ImageCache.pressedImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.pressedImage, (int) sideStarPos.posX - 65, (int) sideStarPos.posY);
                        }
                        if (ImageCache.selectedImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.selectedImage, (int) middleStarPos.posX - 40, (int) middleStarPos.posY);
                        }
                        if (ImageCache.selectedImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.selectedImage, (int) sideStarPos.posX + 65, (int) sideStarPos.posY);
                        }
                        font.drawTextScaled(" TIME FOR 2 STARS : " + LevelData.maxStarLimit + " SEC", polygonSpriteBatch, (int) sideStarPos.posX - (205), (int) sideStarPos.posY + 90, creamColor.redChannel, creamColor.greenChannel, creamColor.blueChannel, creamColor.alpha, 0.8f);
                        break;
                    }
                    // Two stars show the middle star as earned as well, and give the 3-star limit,
                    // minStarLimit.
                    case 2: {
                        if (ImageCache.pressedImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.pressedImage, (int) sideStarPos.posX - 65, (int) sideStarPos.posY);
                        }
                        if (ImageCache.hintImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.hintImage, (int) middleStarPos.posX - 40, (int) middleStarPos.posY);
                        }
                        if (ImageCache.selectedImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.selectedImage, (int) sideStarPos.posX + 65, (int) sideStarPos.posY);
                        }
                        font.drawTextScaled(" TIME FOR 3 STARS : " + LevelData.minStarLimit + " SEC", polygonSpriteBatch, (int) sideStarPos.posX - (205), (int) sideStarPos.posY + 90, creamColor.redChannel, creamColor.greenChannel, creamColor.blueChannel, creamColor.alpha, 0.8f);
                        break;
                    }
                    case 3: {
                        if (ImageCache.pressedImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.pressedImage, (int) sideStarPos.posX - 65, (int) sideStarPos.posY);
                        }
                        if (ImageCache.hintImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.hintImage, (int) middleStarPos.posX - 40, (int) middleStarPos.posY);
                        }
                        if (ImageCache.pressedImage != null) {
                            SpriteTexture.draw(polygonSpriteBatch, ImageCache.pressedImage, (int) sideStarPos.posX + 65, (int) sideStarPos.posY);
                        }
                        font.drawTextScaled("     WELL DONE  !!!!!!!!!!!", polygonSpriteBatch, (int) sideStarPos.posX - (205), (int) sideStarPos.posY + 90, creamColor.redChannel, creamColor.greenChannel, creamColor.blueChannel, creamColor.alpha, 0.8f);
                       break;
                    }

                }
                // With no stars all three are black, and the text shows the 1-star limit,
                // midStarLimit; all of this is drawn only when the black star image is loaded.
                if (starCount <= 0) {
                    if (ImageCache.selectedImage != null) {
                        SpriteTexture.draw(polygonSpriteBatch, ImageCache.selectedImage, (int) sideStarPos.posX - 65, (int) sideStarPos.posY);
                        SpriteTexture.draw(polygonSpriteBatch, ImageCache.selectedImage, (int) middleStarPos.posX - 40, (int) middleStarPos.posY);
                        SpriteTexture.draw(polygonSpriteBatch, ImageCache.selectedImage, (int) sideStarPos.posX + 65, (int) sideStarPos.posY);
                        font.drawTextScaled(" TIME FOR 1 STAR : " + LevelData.midStarLimit + " SEC", polygonSpriteBatch, (int) sideStarPos.posX - (205), (int) sideStarPos.posY + 90, creamColor.redChannel, creamColor.greenChannel, creamColor.blueChannel, creamColor.alpha, 0.8f);
                     }
                }

                // The left number is this run's time; the right one is the stored best time, or
                // this time again when there is no best yet.
                font.drawTextScaled("" + timeText, polygonSpriteBatch, (int) sideStarPos.posX - (180), (int) sideStarPos.posY + 170, creamColor.redChannel, creamColor.greenChannel, creamColor.blueChannel, creamColor.alpha, 1.2f);

                String bestTimeText = LevelData.getBestTimeText();
                if (bestTimeText == null) {
                    bestTimeText = timeText;
                }

                font.drawTextScaled(bestTimeText, polygonSpriteBatch, (int) sideStarPos.posX + 90, (int) sideStarPos.posY + 170, creamColor.redChannel, creamColor.greenChannel, creamColor.blueChannel, creamColor.alpha, 1.2f);
                if (ImageCache.tooltipImage != null) {
                    // The button images are centred on their positions, to match the centred hit
                    // boxes in onPointerPressed.
                    SpriteTexture.draw(polygonSpriteBatch, ImageCache.tooltipImage, (int) exitButtonPos.posX - ImageCache.tooltipImage.getWidth() / 2, (int) exitButtonPos.posY - ImageCache.tooltipImage.getHeight() / 2, 255, 255, 255, 255);
                }
                if (ImageCache.footerImage != null) {
                    SpriteTexture.draw(polygonSpriteBatch, ImageCache.footerImage, (int) nextButtonPos.posX - ImageCache.footerImage.getWidth() / 2, (int) nextButtonPos.posY - ImageCache.footerImage.getHeight() / 2, 255, 255, 255, 255);
                }
                if (ImageCache.overlayImage != null) {
                    SpriteTexture.draw(polygonSpriteBatch, ImageCache.overlayImage, (int) replayButtonPos.posX - ImageCache.footerImage.getWidth() / 2, (int) nextButtonPos.posY - ImageCache.footerImage.getHeight() / 2, 255, 255, 255, 255);
                }
                if (rateAppVisible) {

                    int halfWidth = ratingBase.getWidth() / 2;
                    int halfHeight = ratingBase.getHeight() / 2;
                    // The rating base is centred on ratingCenter and drawn over the clear screen.
                    SpriteTexture.draw(polygonSpriteBatch, ratingBase, (int) ratingCenter.posX - halfWidth, (int) ratingCenter.posY - halfHeight, halfWidth, halfHeight, 0, 1, 1);

                    // Ratings 1 to 5 fill that many stars from the left; 0 shows them all empty.
                    switch (userRating) {
                        case 0:
                            drawRatingStars(polygonSpriteBatch, emptyStar1, emptyStar2, emptyStar3, emptyStar4, emptyStar5);
                            break;
                        case 1:
                            drawRatingStars(polygonSpriteBatch, fullStar1, emptyStar2, emptyStar3, emptyStar4, emptyStar5);
                            break;
                        case 2:
                            drawRatingStars(polygonSpriteBatch, fullStar1, fullStar2, emptyStar3, emptyStar4, emptyStar5);
                            break;
                        case 3:
                            drawRatingStars(polygonSpriteBatch, fullStar1, fullStar2, fullStar3, emptyStar4, emptyStar5);
                            break;
                        case 4:
                            drawRatingStars(polygonSpriteBatch, fullStar1, fullStar2, fullStar3, fullStar4, emptyStar5);

                            break;
                        case 5:
                            drawRatingStars(polygonSpriteBatch, fullStar1, fullStar2, fullStar3, fullStar4, fullStar5);
                            break;
                        default:
                            break;
                    }

                    SpriteTexture.draw(polygonSpriteBatch, submitImage, (int) submitPos.posX, (int) submitPos.posY);
                }
            } break;
            case 6: { // pause
                background.draw(polygonSpriteBatch);
                // The pause skeleton is drawn over the background; the world layer is not drawn
                // outside play.
                SpineAnimation.draw(polygonSpriteBatch, pauseMenu.skeleton);
                break;
            }
            case 7: { // level reset
                // The reset screen centres the loading backdrop and adds the animated loading
                // text.
                SpriteTexture.draw(polygonSpriteBatch, loadBackground, Game.width / 2 - loadBackground.getWidth() / 2, Game.height / 2 - loadBackground.getHeight() / 2);
                drawLoadingText(polygonSpriteBatch);
                break;
            }
            case 8: { // Victory
                // The victory image is centred and stays until any tap.
                SpriteTexture.draw(polygonSpriteBatch, victoryImage, Game.width / 2 - victoryImage.getWidth()/2, Game.height / 2 - victoryImage.getHeight()/2);
                break;
            }
            default:
                break;

        }

    }

    /**
     * Back key code 0 stores "appRated" and hides the rating overlay, whatever the state.
     */
    @Override
    public final void onBackKey(int keyCode) {
        switch (keyCode) {
            case 0:
                logRateResult("appRated");
                break;
        }
    }

    /**
     * Runs inside world.step for each new contact, and acts only in play. A crash contact calls
     * onCrash, which defers the world changes. A finish contact builds the clear screen, scores
     * the time, saves the stars and enters state 4, and then either the rating overlay or an ad is
     * shown.
     */
    @Override
    public final void beginContact(Contact contact) {
        // Crash cases are the frame touching the ground body, any contact where either fixture's
        // group name contains "blade", and the frame touching a fixture whose name contains "rod".
        // The user data casts run for every contact that is not frame on ground, so every fixture
        // needs NamedGroup user data.
        if (state == 1 ) {//gameplay
            //Game Over conditions on collision
            if ((
                    (contact.getFixtureA() == frameFixture && contact.getFixtureB().getBody() == groundBody)
                            || (contact.getFixtureB() == frameFixture && contact.getFixtureA().getBody() == groundBody)
                            || (((NamedGroup) contact.getFixtureA().getUserData()).name.contains("blade"))
                            || ((NamedGroup) contact.getFixtureB().getUserData()).name.contains("blade")
                            || (((NamedGroup) contact.getFixtureB().getUserData()).name.contains("rod") && contact.getFixtureA() == frameFixture)
                            || (((NamedGroup) contact.getFixtureA().getUserData()).name.contains("rod") && contact.getFixtureB() == frameFixture)
            )) {
                onCrash();

                //Clear condition
            } else if ((
                    (contact.getFixtureA() == frameFixture && contact.getFixtureB() == clearFixture)
                            || (contact.getFixtureB() == frameFixture && contact.getFixtureA() == clearFixture)
                            || (contact.getFixtureA().getBody() == frontWheelBody && contact.getFixtureB() == clearFixture)
                            || (contact.getFixtureB().getBody() == frontWheelBody && contact.getFixtureA() == clearFixture)
                            || (contact.getFixtureA().getBody() == rearWheelBody && contact.getFixtureB() == clearFixture)
                            || (contact.getFixtureB().getBody() == rearWheelBody && contact.getFixtureA() == clearFixture)

            ) && !crashed) {
                // The finish counts when the frame or either wheel touches the clear fixture, and
                // not after a crash. Only images and screen positions are set up here; the world
                // is not changed during its step.
                ImageCache.closeImage = new SpriteTexture("/images/ClearScreen/clearBox.png");
                ImageCache.hintImage = new SpriteTexture("/images/ClearScreen/clearStarMiddle.png");
                ImageCache.pressedImage = new SpriteTexture("/images/ClearScreen/clearStarSide.png");
                ImageCache.selectedImage = new SpriteTexture("/images/ClearScreen/clearStarBlack.png");
                ImageCache.footerImage = new SpriteTexture("/images/ClearScreen/next.png");
                ImageCache.tooltipImage = new SpriteTexture("/images/ClearScreen/exit.png");
                ImageCache.overlayImage = new SpriteTexture("/images/ClearScreen/replay.png");

                // The clear box is centred at 45% of the screen height, and both star rows sit at
                // 41%.
                clearBoxPos = new Vec3();
                middleStarPos = new Vec3();
                sideStarPos = new Vec3();
                clearBoxPos.posX = Game.width / 2 - ImageCache.closeImage.getWidth() / 2;
                clearBoxPos.posY = Game.height * .45f - ImageCache.closeImage.getHeight() / 2;
                middleStarPos.posX = Game.width / 2;
                middleStarPos.posY = Game.height * .41f - ImageCache.hintImage.getHeight() / 2;
                sideStarPos.posX = Game.width / 2;
                sideStarPos.posY = Game.height * .41f - ImageCache.pressedImage.getHeight() / 2;

                // The next, replay and exit buttons sit at 70%, 50% and 30% of the width, at 92%
                // of the height.
                nextButtonPos = new Vec3(Game.width * .7f, Game.height * 0.92f);
                replayButtonPos = new Vec3(Game.width * .5f, Game.height * 0.92f);
                exitButtonPos = new Vec3(Game.width * .3f, Game.height * 0.92f);


                // Whole seconds, truncated: 45999 ms counts as 45. With limits of 30 for min, 45
                // for max and 60 for mid, a run of 50 s earns 1 star and 61 s earns none.
                int timeInSeconds = elapsedTime / 1000;

                if (timeInSeconds <= LevelData.minStarLimit) {
                    starCount = 3;
                } else if (timeInSeconds <= LevelData.maxStarLimit) {
                    starCount = 2;
                } else if (timeInSeconds <= LevelData.midStarLimit) {
                    starCount = 1;
                } else {
                    starCount = 0;
                }

                // The stars and the full time in milliseconds are saved before the screen changes.
                LevelData.saveLevelStars(starCount, elapsedTime);
                Game.display.setZoom(1f);
                if (ScreenManager.soundEnabled) {
                    // Stops the engine sounds and plays the clear sound
                    if (idleSound != null) {
                        // When sound is on, both engine sounds are disposed and set to null.
                        // restartLevel or runningSoundPending builds them again for the next play.
                        idleSound.stop();
                        idleSound.dispose();
                        idleSound = null;
                    }
                    if (runningSound != null) {
                        runningSound.stop();
                        runningSound.dispose();
                        runningSound = null;
                    }
                    if (clearSound != null) {
                        clearSound.play();
                    }
                }
                // After this, beginContact ignores contacts, and update has no case 4, so the
                // world is no longer stepped.
                state = 4;
                // The rating overlay appears only on level 10, and only while no outcome is stored. When it is
                // shown, no ad is shown.
                rateAppVisible =  (LevelData.currentLevel == 10) && PlatformService.isRateAppUnset();
                // Each rating image is loaded on its own, one texture per star slot.
                if (rateAppVisible) {
                    fullStar1 = new SpriteTexture("images/rateApp/reviewFull.png");
                    fullStar2 = new SpriteTexture("images/rateApp/reviewFull.png");
                    fullStar3 = new SpriteTexture("images/rateApp/reviewFull.png");
                    fullStar4 = new SpriteTexture("images/rateApp/reviewFull.png");
                    fullStar5 = new SpriteTexture("images/rateApp/reviewFull.png");
                    emptyStar1 = new SpriteTexture("images/rateApp/reviewEmpty.png");
                    emptyStar2 = new SpriteTexture("images/rateApp/reviewEmpty.png");
                    emptyStar3 = new SpriteTexture("images/rateApp/reviewEmpty.png");
                    emptyStar4 = new SpriteTexture("images/rateApp/reviewEmpty.png");
                    emptyStar5 = new SpriteTexture("images/rateApp/reviewEmpty.png");
                    ratingBase = new SpriteTexture("images/rateApp/base.png");
                    submitImage = new SpriteTexture("images/rateApp/submit.png");
                    ratingCenter =  new Vec3(Game.width / 2, (Game.height * 0.40f));

                    // The star row is 15% of the base height below its centre (20% down, then 5%
                    // back up). The submit button sits one star height below that 20% mark.
                    float spaceY = (ratingCenter.posY + (ratingBase.getHeight() * 0.20f));
                    //Submit button
                    submitPos =  new Vec3(ratingCenter.posX - submitImage.getWidth() / 2, fullStar1.getHeight() + spaceY);

                    //Stars
                    float halfW =(emptyStar1.getWidth() / 2);
                    float halfH =(emptyStar1.getHeight() / 2);

                    spaceY = (spaceY - (ratingBase.getHeight() * 0.05f));

                    // Stars are spaced 1.125 star widths apart around the centre. With 80 px
                    // stars, the first star's left edge is 180 + 40 = 220 px left of the centre.
                    ratingStar1Pos =  new Vec3((ratingCenter.posX - (emptyStar1.getWidth() * 2.25f) - halfW), spaceY - halfH);
                    ratingStar2Pos =  new Vec3((ratingCenter.posX - (emptyStar1.getWidth() * 1.125f) - halfW), spaceY - halfH);
                    ratingStar3Pos =  new Vec3((ratingCenter.posX - halfW), spaceY - halfH);
                    ratingStar4Pos =  new Vec3((ratingCenter.posX + (emptyStar1.getWidth() * 1.125f) - halfW), spaceY - halfH);
                    ratingStar5Pos =  new Vec3((ratingCenter.posX + (emptyStar1.getWidth() * 2.25f) - halfW), spaceY - halfH);

                    SceneManager.clearQueue();
                    SceneManager.unlock();

                    // Each position is sized to its image and queued with SceneManager in order,
                    // and the first star is selected.
                    ratingStar1Pos.setSize(emptyStar1);
                    ratingStar2Pos.setSize(emptyStar2);
                    ratingStar3Pos.setSize(emptyStar3);
                    ratingStar4Pos.setSize(emptyStar4);
                    ratingStar5Pos.setSize(emptyStar5);
                    submitPos.setSize(submitImage);

                    SceneManager.enqueueItem(ratingStar1Pos);
                    SceneManager.enqueueItem(ratingStar2Pos);
                    SceneManager.enqueueItem(ratingStar3Pos);
                    SceneManager.enqueueItem(ratingStar4Pos);
                    SceneManager.enqueueItem(ratingStar5Pos);
                    SceneManager.enqueueItem(submitPos);

                    SceneManager.switchTo(ratingStar1Pos);

                } else {
                    if (!ScreenManager.adsDisabled) {
                        // If the "start" ad is ready it is shown and AdScheduler.showAllAds runs
                        // after it. If only "middle" is ready it is shown and the method returns,
                        // skipping showAllAds. Nothing runs when ads are disabled.
                        if (AdManager.isAdReady("start")) {
                            ScreenManager.shownAdCode = 53;
                            AdManager.showAd("start");
                        } else if (AdManager.isAdReady("middle")) {
                            ScreenManager.shownAdCode = 53;
                            AdManager.showAd("middle");
                            return;
                        }
                        AdScheduler.showAllAds();
                    }
                }
            }
        }
    }

    @Override
    public final void endContact(Contact contact) {
    }

    @Override
    public final void preSolve(Contact contact, Manifold oldManifold) {
    }

    @Override
    public final void postSolve(Contact contact, ContactImpulse impulse) {
    }
}
