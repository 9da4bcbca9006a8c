/*
 * Connects libGDX to the game's static core. create resets static state in this package and in
 * com.taltavik.core, sets up the batch, shared textures, font and preferences, then builds
 * core.Game and keeps its world and UI camera matrices. render advances core.Game in fixed 16 ms
 * steps and draws either the current scene with its HUD or a wait screen while loading. Key events
 * become numeric button codes, and touches go to core.Game and, when a SwipeDetector is set, into
 * its per-pointer history. While updateThreadRunning is true, UpdateThread runs the core updates
 * instead of render.
 */
package com.taltavik.cache;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.taltavik.core.PromoAnimClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Random;

/**
 * Entry point for the libGDX lifecycle and input callbacks, which it forwards to the static API of
 * com.taltavik.core.Game. Touch positions are rescaled to 800x480 before they are passed on.
 */
public final class Game extends ApplicationAdapter implements InputProcessor {
	/**
	 * Set in create to the id of the thread that ran create.
	 */
	public static long mainThreadId;
	/**
	 * Assigned by the constructor; create reads Game.instance.platform and hands the instance to
	 * SpriteTexture, so the constructor must run before create.
	 */
	public static Game instance;
    /**
     * While true and no update thread runs, render skips core updates and draws only the "Please
     * wait..." screen.
     */
    public static boolean loading = false;
    /**
     * Makes the core.Game.pause() at the start of loading happen once; create clears it and render
     * sets it.
     */
    public static boolean loadingInitialized = false;
    /**
     * Reused by every readAccelerometer call, so an array kept by a caller changes on the next
     * read.
     */
    static float[] accelBuffer = new float[3];
    /**
     * When null, touches reach only core.Game and no swipes are detected.
     */
    public SwipeDetector swipeDetector;

    /**
     * Last size passed to resize; the touch handlers divide by these to map screen pixels into
     * 800x480.
     */
    int windowWidth;
    int windowHeight;
    /**
     * Starts at 0, so the first render sees a huge elapsed time, which the clamp in render turns
     * into a single step.
     */
    long lastFrameTime;
    /**
     * Milliseconds not yet consumed by fixed steps; after each render loop it is below
     * frameStepMs.
     */
    long accumulator;
    
    /**
     * References to the cameras' combined matrices taken in create, not copies of them.
     */
    private Matrix4 projectionMatrix;
    private Matrix4 hudMatrix;
    //FPS counter
    private int fpsDisplay, frameCountAccum, frameCount;
    private long lastFrameMillis;

    public SkeletonRenderer skeletonRenderer;
    public PolygonSpriteBatch batch;
    public com.taltavik.core.Game gameCanvas;
    //config values
    private final int pollInterval = 6;
    private final int maxTouches = 10;
    /**
     * Codes passed to core.Game.keyPressed and keyReleased; keyDown and keyUp translate libGDX
     * keycodes into them.
     */
    public final int buttonSoftLeft = 101;
    public final int buttonSoftRight = 102;
    public final int buttonFire = 103;
    public final int buttonNum1 = 104;
    public final int buttonNum2 = 105;
    public final int buttonNum3 = 106;
    public final int buttonNum4 = 107;
    public final int buttonNum5 = 108;
    public final int buttonNum6 = 109;
    public final int buttonNum7 = 110;
    public final int buttonNum8 = 111;
    public final int buttonNum9 = 112;
    public final int buttonNum0 = 113;
    public final int buttonUp = 114;
    public final int buttonDown = 115;
    public final int buttonLeft = 116;
    public final int buttonRight = 117;
    public final int buttonKeyA = 150;
    public final int buttonKeyB = 151;
    public final int buttonKeyC = 152;
    public final int buttonKeyD = 153;
    public final int buttonKeyE = 154;
    public final int buttonKeyF = 155;
    public final int buttonKeyG = 156;
    private long lastFpsTime = 0;
    /**
     * Enables the fps and render-call lines drawn after the HUD in render.
     */
    public boolean showFps = false;
	boolean pendingExit = false;
	public boolean ready = false;
	public Random random = new Random();
	/**
	 * When true, render stops calling core.Game.update itself and keeps drawing the normal scene
	 * even while loading; UpdateThread loops while it stays true.
	 */
	public boolean updateThreadRunning = false;
    boolean paused = false;
    public boolean interrupted = false;

    /**
     * Length of one fixed update step in milliseconds.
     */
    final int frameStepMs = 16;
    public boolean hasMouse = false;
    int activePointer = -1;

    public PlatformBridge platform;

    public Game(PlatformBridge platform) {
        instance = this;
        this.platform = platform;
    }

    /**
     * Runs core.Game.update() on an UpdateThread until updateThreadRunning turns false.
     */
    public final void startUpdateThread() {
        // updateThreadRunning must already be true, or the thread's loop ends before its first
        // update.
        new UpdateThread(this).start();
    }

    @Override
    public final void create() {
        Game.mainThreadId = Thread.currentThread().getId();
        // Routes every key and touch event to this object's InputProcessor methods.
        Gdx.input.setInputProcessor(this);
        // Catching BACK makes it arrive in keyDown, where it becomes core.Game.submit(), instead
        // of being handled by the system.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        this.batch = new PolygonSpriteBatch();
        this.skeletonRenderer = new SkeletonRenderer();
        skeletonRenderer.setPremultipliedAlpha(false);
        Game.loading = false;
        Game.loadingInitialized = false;
        // A copy, since SpriteTexture.draw overwrites the channels of tintColor on every call.
        SpriteTexture.tintColor = new Color(Color.WHITE);
        // An IOException is logged and reported and create carries on; any assignment after the
        // failing one in this block is then skipped.
        try {
            SpriteTexture.pixel = new SpriteTexture("donotdelete/pixel");
            SpriteTexture.textRenderer = new com.taltavik.core.BitmapFont("/donotdelete/font");
            SpriteTexture.game = Game.instance;
            SpriteTexture.sharedSprite = new Sprite();
        } catch (IOException e) {
            Logger.logException("Bitmap->static initializer", e);
            PlatformService.reportError("Bitmap->static initializer", e);
        }
        // Counters are reset so a second create in the same process starts counting from zero.
        MusicTrack.activeCount = 0;
        SoundEffect.instanceCount = 0;
        Logger.enabledMask = 255;
        // Both preference stores are opened below from the platform label.
        GameStorage.sharedKeys = new HashSet<>();
        // Spaces in the label become underscores. A label "My App" gives the stores
        // "com.taltavik.My_App" and "com.taltavik.My_App_local".
        String appName = Game.instance.platform.getLabel().replace(" ", "_");
        GameStorage.prefs = Gdx.app.getPreferences("com.taltavik." + appName);
        GameStorage.savedPrefs = Gdx.app.getPreferences("com.taltavik." + appName + "_local");
        com.taltavik.core.BodyRegistry.init();

        //com.taltavik.core.Game static variable reset
            com.taltavik.core.Game.instance = null;
            // These resets run before core.Game is constructed below, so its constructor starts
            // from maxLevel 1, empty uuid strings and null scene and display.
            com.taltavik.core.Game.height = 0;
            com.taltavik.core.Game.width = 0;
            com.taltavik.core.Game.isDesktop = false;
            com.taltavik.core.Game.maxLevel = 1;
            com.taltavik.core.Game.display = null;
            com.taltavik.core.Game.currentScene = null;
            com.taltavik.core.Game.uuidReady = false;
            com.taltavik.core.Game.uuidSeed = "";
            com.taltavik.core.Game.uuid = "";
        //com.taltavik.core.ScreenManager static variable reset
            com.taltavik.core.ScreenManager.actors = null;
            com.taltavik.core.ScreenManager.tweens = null;
            com.taltavik.core.ScreenManager.removeRequested = false;
        //com.taltavik.core.WorkerState static variable reset
            com.taltavik.core.WorkerState.worker = null;
            com.taltavik.core.WorkerState.busy = false;
        // display was set to null above, so the camera reads that follow rely on this constructor
        // assigning it.
        gameCanvas = new com.taltavik.core.Game();
        com.taltavik.riextensions.analytics.AnalyticsManager.startSession();
        projectionMatrix = com.taltavik.core.Game.display.worldCamera.combined;
        hudMatrix = com.taltavik.core.Game.display.uiCamera.combined;
        //Promo Animations
        if (!com.taltavik.levels.ScreenManager.adsDisabled) {
            PromoAnimClient.release();
            PromoAnimClient.init();
        }
        // Asset loading comes last, after core.Game and its display exist.
        com.taltavik.levels.ScreenManager.loadAssets();
    }

    @Override
    public final void resize(int width, int height) {
        // Viewports exist only once create has built core.Game; the window size is stored either
        // way for touch scaling.
        if (gameCanvas != null) {
            com.taltavik.core.Game.display.worldViewport.update(width, height);
            com.taltavik.core.Game.display.uiViewport.update(width, height);
        }
        this.windowWidth = width;
        this.windowHeight = height;
    }

    @Override
    public final void render() {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastFrameTime;
        this.lastFrameTime = now;
        
        // A gap over 80 ms counts as one step, so a stall never triggers a burst of catch-up
        // updates. Example: elapsed 40 gives two updates with 8 ms carried over; elapsed 500 gives
        // one update.
        this.accumulator += (elapsed > 80) ? frameStepMs : elapsed;
        while (this.accumulator >= frameStepMs)
        {
            // Each step either updates the game or, while loading on the render thread, pauses it
            // once and then idles.
            if (!Game.loading || this.updateThreadRunning)
            {
                // With the update thread running, core updates come from that thread, but swipe
                // detection still runs here on the render thread.
                if (!this.updateThreadRunning) {
                	com.taltavik.core.Game.update();
                }
                if (this.swipeDetector != null) {
					this.swipeDetector.update();
                }
            }
            else if (!Game.loadingInitialized)
            {
            	// Pauses the core once when loading begins; later steps skip this because
            	// loadingInitialized stays true until create clears it.
            	com.taltavik.core.Game.pause();
                Game.loadingInitialized = true;
            }
            this.accumulator -= frameStepMs;
        }
        // This condition matches the one in the step loop, so the scene is drawn whenever it is
        // being updated.
        if (!Game.loading || this.updateThreadRunning) 
        {
        	this.batch.begin();
            // The world pass uses the world camera; the HUD pass below switches to the UI camera.
            this.batch.setProjectionMatrix(projectionMatrix);
            com.taltavik.core.Game canvas = this.gameCanvas;
            // Covers the full core.Game width and height before the scene background is drawn.
            SpriteTexture.draw(this.batch, 0, 0, com.taltavik.core.Game.width, com.taltavik.core.Game.height, 0, 0, 0, 255);
            if (com.taltavik.core.Game.currentScene != null) {
            	com.taltavik.core.Game.currentScene.drawBackground(this.batch);
            } else {
                Logger.log("Game.paint:->currentCanvas null", Logger.LEVEL_INFO);
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
                // Animated "PLEASE WAIT" with up to three dots
                canvas.state++;
                if (canvas.state / 30 > 3) {
                    canvas.state = 0;
                }
                String dots = "";
                for (int i = 0; i < canvas.state / 30; i++) {
                    dots = dots + ".";
                }
                // Centering uses the width of "PLEASE WAIT" without dots, so the text does not
                // shift as dots are added.
                canvas.font.drawText("PLEASE WAIT" + dots, this.batch, com.taltavik.core.Game.width / 2 - canvas.font.measureWidth("PLEASE WAIT") / 2,
                        com.taltavik.core.Game.height / 2, 255, 255, 255, 255);
            }
            this.batch.setProjectionMatrix(hudMatrix);
            this.gameCanvas.paint(this.batch);
            
            if (this.showFps) {
                long nowMillis = System.currentTimeMillis();
                // Each frame adds its instantaneous rate, 1000 divided by the milliseconds since
                // the previous frame; frames 20 ms apart add 50 each.
                float localFrameTime = 1000f / (nowMillis - this.lastFrameMillis);
                this.frameCountAccum = (int) (this.frameCountAccum + localFrameTime);
                this.frameCount += 1;
                this.lastFrameMillis = nowMillis;
                if (nowMillis - this.lastFpsTime > 1000) {
                    // After more than one second the shown value is the mean of those rates, for
                    // example 2500 summed over 50 frames gives 50, and the sums restart.
                    this.fpsDisplay = this.frameCountAccum / this.frameCount;
                    this.frameCountAccum = 0;
                    this.frameCount = 0;
                    this.lastFpsTime = nowMillis;
                }
                SpriteTexture.drawText(this.batch, "fps: " + this.fpsDisplay, 0, 0, 0, 0);
                SpriteTexture.drawText(this.batch, "rc: " + this.batch.renderCalls, 0, SpriteTexture.textRenderer.glyphHeight, 0, 0);
            }
        } else {
        	// The loading screen uses fixed 800x480 coordinates, centering its text on 400,240.
        	this.batch.begin();
            SpriteTexture.draw(this.batch, 0, 0, 800, 480, 0, 0, 0, 255);
            String text = "Please wait...";
            SpriteTexture.drawText(this.batch, text, 400 - SpriteTexture.textRenderer.measureWidth(text) / 2, 240 - SpriteTexture.textRenderer.glyphHeight / 2, 255, 255);
        }
        // One end call closes the batch opened in either branch.
        this.batch.end();
    }

    @Override
    public final void pause() {
        // paused is set even before create has built core.Game; the core is paused only once it
        // exists.
        this.paused = true;
        if (this.gameCanvas != null)
        {
        	com.taltavik.core.Game.pause();
        }
    }

    @Override
    public final void resume() {
        // Resume goes only to the current scene, not to core.Game as a whole.
        this.paused = false;
        if (this.gameCanvas != null) {
            if (com.taltavik.core.Game.currentScene != null) {
            	com.taltavik.core.Game.currentScene.resume();
            } else {
                Logger.log("Game.resume:->currentCanvas null", Logger.LEVEL_INFO);
            }
        }
    }

    public static void shutdown() {
    	// Ends the analytics session and waits 100 ms before asking libGDX to exit.
    	com.taltavik.riextensions.analytics.AnalyticsManager.endSession();
        PlatformService.sleepThread(100);
        Gdx.app.exit();
    }

    static boolean isAccelerometerPresent() {
        return Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer);
    }

    /**
     * Each axis is divided by 10, and x and y are negated when Gdx.input.getRotation() returns
     * 270. The returned array is the shared accelBuffer.
     */
    public static float[] readAccelerometer() {
        accelBuffer[0] = Gdx.input.getAccelerometerX() / 10.0F;
        accelBuffer[1] = Gdx.input.getAccelerometerY() / 10.0F;
        accelBuffer[2] = Gdx.input.getAccelerometerZ() / 10.0F;
        if (Gdx.input.getRotation() == 270) {
            accelBuffer[0] = -accelBuffer[0];
            accelBuffer[1] = -accelBuffer[1];
        }
        return accelBuffer;
    }

    static boolean isRateAppUnset() {
        // Passes "---" as the fallback, so true means the value read for rateApp equals that
        // fallback.
        return GameStorage.readValue("rateApp", "---").equals("---");
    }

    public final String getAppId() {
        return platform.getLabel();
    }

    public final String getAppVersion() {
        return platform.getAppVersion();
    }

    @Override
    public final boolean keyDown(int keycode)
    {
        // Each key is tested separately and the method returns true even for unmapped keys.
        // Letters map as A, S, D, W, J, K, L to buttonKeyA through buttonKeyG.
        if (keycode == Input.Keys.BACK) 
        {
        	com.taltavik.core.Game.submit();
        }
        if (keycode == Input.Keys.LEFT) 
        {
        	com.taltavik.core.Game.keyPressed(buttonLeft);
        }
        if (keycode == Input.Keys.RIGHT) 
        {
        	com.taltavik.core.Game.keyPressed(buttonRight);
        }
        if (keycode == Input.Keys.UP) 
        {
        	com.taltavik.core.Game.keyPressed(buttonUp);
        }
        if (keycode == Input.Keys.DOWN) 
        {
        	com.taltavik.core.Game.keyPressed(buttonDown);
        }
        if (keycode == Input.Keys.A) 
        {
        	com.taltavik.core.Game.keyPressed(buttonKeyA);
        }
        if (keycode == Input.Keys.S) 
        {
        	com.taltavik.core.Game.keyPressed(buttonKeyB);
        }
        if (keycode == Input.Keys.D) 
        {
        	com.taltavik.core.Game.keyPressed(buttonKeyC);
        }
        if (keycode == Input.Keys.W) 
        {
        	com.taltavik.core.Game.keyPressed(buttonKeyD);
        }
        if (keycode == Input.Keys.J) 
        {
        	com.taltavik.core.Game.keyPressed(buttonKeyE);
        }
        if (keycode == Input.Keys.K) 
        {
        	com.taltavik.core.Game.keyPressed(buttonKeyF);
        }
        if (keycode == Input.Keys.L) 
        {
        	com.taltavik.core.Game.keyPressed(buttonKeyG);
        }

        if (keycode == Input.Keys.NUM_0) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum0);
        }
        if (keycode == Input.Keys.NUM_1) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum1);
        }
        if (keycode == Input.Keys.NUM_2) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum2);
        }
        if (keycode == Input.Keys.NUM_3) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum3);
        }
        if (keycode == Input.Keys.NUM_4) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum4);
        }
        if (keycode == Input.Keys.NUM_5) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum5);
        }
        if (keycode == Input.Keys.NUM_6) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum6);
        }
        if (keycode == Input.Keys.NUM_7) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum7);
        }
        if (keycode == Input.Keys.NUM_8) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum8);
        }
        if (keycode == Input.Keys.NUM_9) 
        {
        	com.taltavik.core.Game.keyPressed(buttonNum9);
        }
        return true;
    }
    
    @Override
    public final boolean keyUp(int keycode) 
    {
        // Release mirrors keyDown's mapping, except that BACK has no release call.
        if (keycode == Input.Keys.LEFT) 
        {
        	com.taltavik.core.Game.keyReleased(buttonLeft);
        }

        if (keycode == Input.Keys.RIGHT) 
        {
        	com.taltavik.core.Game.keyReleased(buttonRight);
        }

        if (keycode == Input.Keys.UP) 
        {
        	com.taltavik.core.Game.keyReleased(buttonUp);
        }

        if (keycode == Input.Keys.DOWN) 
        {
        	com.taltavik.core.Game.keyReleased(buttonDown);
        }

        if (keycode == Input.Keys.A) 
        {
        	com.taltavik.core.Game.keyReleased(buttonKeyA);
        }

        if (keycode == Input.Keys.S) 
        {
        	com.taltavik.core.Game.keyReleased(buttonKeyB);
        }

        if (keycode == Input.Keys.D) 
        {
        	com.taltavik.core.Game.keyReleased(buttonKeyC);
        }

        if (keycode == Input.Keys.W) 
        {
        	com.taltavik.core.Game.keyReleased(buttonKeyD);
        }

        if (keycode == Input.Keys.J) 
        {
        	com.taltavik.core.Game.keyReleased(buttonKeyE);
        }

        if (keycode == Input.Keys.K) 
        {
        	com.taltavik.core.Game.keyReleased(buttonKeyF);
        }

        if (keycode == Input.Keys.L) 
        {
        	com.taltavik.core.Game.keyReleased(buttonKeyG);
        }

        if (keycode == Input.Keys.NUM_0) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum0);
        }

        if (keycode == Input.Keys.NUM_1) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum1);
        }

        if (keycode == Input.Keys.NUM_2) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum2);
        }

        if (keycode == Input.Keys.NUM_3) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum3);
        }

        if (keycode == Input.Keys.NUM_4) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum4);
        }

        if (keycode == Input.Keys.NUM_5) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum5);
        }

        if (keycode == Input.Keys.NUM_6) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum6);
        }

        if (keycode == Input.Keys.NUM_7) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum7);
        }

        if (keycode == Input.Keys.NUM_8) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum8);
        }

        if (keycode == Input.Keys.NUM_9) 
        {
        	com.taltavik.core.Game.keyReleased(buttonNum9);
        }
        return true;
    }
    
    @Override
    public final boolean keyTyped(char character) 
    {
        // Typed characters are not handled and are reported as unconsumed.
        return false;
    }

    @Override
	public final boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
    	//Scale user touch space (screen pixels) into 800x480 internal coordinate:
		int touchX = (int) ((float) (screenX * 800) / windowWidth);
        // The multiplication happens in int before the float division. Example: in a 1600x960
        // window, screen (400, 480) maps to (200, 240).
        int touchY = (int) ((float) (screenY * 480) / windowHeight);
        com.taltavik.core.Game.pointerPressed(pointer, touchX, touchY);
		// The detected flag is cleared first, so a swipe lock left from an earlier gesture in this
		// slot does not block the new one.
		if (this.swipeDetector != null) {
			SwipeDetector detector = this.swipeDetector;
			// findSlot also claims a free slot for a new pointer; -1 means all four are taken and
			// the sample is dropped.
			int slot = detector.findSlot(pointer);
			if (slot != -1) {
	            detector.swipeDetected[slot] = false;
			}
			this.swipeDetector.addSample(pointer, touchX, touchY);
		}
        return true;
    }
	
    @Override
	public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
    	int touchX = (int) ((float) (screenX * 800) / windowWidth);
        int touchY = (int) ((float) (screenY * 480) / windowHeight);
        com.taltavik.core.Game.pointerReleased(pointer, touchX, touchY);
        
        if (this.swipeDetector != null) 
        {
        	// The lift point is added as a final sample and update runs at once, so a swipe is
        	// judged at release before the slot is freed below.
        	this.swipeDetector.addSample(pointer, touchX, touchY);
            SwipeDetector detector = this.swipeDetector;
            detector.update();
            int slot = detector.findSlot(pointer);
            if (slot != -1) {
                detector.startIndex[slot] = 0;
                detector.lastIndex[slot] = -1;
                detector.lastSampleTime[slot] = 0;
                detector.pointerIds[slot] = -1;
            }
        }
        
        return true;
    }
	
    @Override
	public final boolean touchDragged(int screenX, int screenY, int pointer) {
    	int touchX = (int) ((float) (screenX * 800) / windowWidth);
        int touchY = (int) ((float) (screenY * 480) / windowHeight);
        // Drags go straight to the current scene with scaled coordinates only; the pointer id is
        // used just for swipe tracking.
        if (com.taltavik.core.Game.currentScene != null) {
        	com.taltavik.core.Game.currentScene.onPointerMoved(touchX, touchY);
        } else {
            Logger.log("Game.pointerDragged:->currentCanvas null", Logger.LEVEL_INFO);
        }
        
        if (this.swipeDetector != null) 
        {
			this.swipeDetector.addSample(pointer, touchX, touchY);
		}
        return true;
    }
	
    @Override
    public final boolean mouseMoved(int screenX, int screenY) {
        // Mouse movement and scrolling are reported as unconsumed.
        return false;
    }

    @Override
    public final boolean scrolled(float amountX, float amountY) {
        return false;
    }
}
