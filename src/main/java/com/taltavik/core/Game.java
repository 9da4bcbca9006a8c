/*
 * A static hub between the platform and the current Scene. The constructor fixes an 800×480
 * logical screen, reads whether a UUID is already stored, and builds the camera and the font.
 * update, paint and the pointer methods go to currentScene's children whenever it has any, and to
 * the scene itself otherwise. update walks the children from last to first and updates the scene
 * only when there are none. paint draws the scene, then its children in list order, then the promo
 * overlay unless ads are disabled. Key and pointer presses also feed accumulateSeed, which builds
 * and stores a UUID once.
 */
package com.taltavik.core;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.cache.GameStorage;
import com.taltavik.cache.Logger;
import com.taltavik.cache.PlatformService;

import java.io.IOException;

public final class Game {
    public static Game instance;
    public static int width, height, maxLevel;
    public BitmapFont font;

    public int state;
    public static boolean isDesktop;
    public static int pendingCommand;
    /**
     * Starting at Long.MAX_VALUE makes the elapsed time negative until the first real paint, so
     * the 30-second fallback in paint cannot fire before then.
     */
    long lastPaintTime = Long.MAX_VALUE;

    public static CameraController display;
    public static Scene currentScene;

    public static boolean uuidReady;

    public static String uuidSeed;

    public static String uuid;

    public Game() {
        instance = this;

        width = 800;
        height = 480;
        this.maxLevel = 99;

        isDesktop = PlatformService.isEnabled();
        // When a UUID is already stored, uuidReady makes accumulateSeed a no-op.
        uuidReady = GameStorage.readValue("UUID", null)!=null;

        // create camera controller
        display = new CameraController(com.taltavik.cache.Game.instance.batch);

        try {
            // If loading fails, the stack trace is printed and font stays null.
            font = new BitmapFont("/images/fonts/font_gameplay");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // initialize game
        this.state = 0;
        Game.pendingCommand = -1;
    }

    public static void update() {
        if (currentScene != null) {
            // Walking from last to first means a child that removes itself shifts only the entries
            // already updated, so no child is skipped.
            for (int count = currentScene.getChildren().items.size()-1; count>=0; --count) {
                currentScene.getChildren().get(count).update();
            }
            // While any child is present the scene itself is not updated, so an open dialog
            // freezes the scene underneath.
            if(currentScene.getChildren().items.size() <= 0) {
                currentScene.update();
            }
        } else {
            Logger.log("Game.update:->currentCanvas null", (short) 1);
        }
    }

    public final void paint(PolygonSpriteBatch g) {
        if (currentScene != null) {
            lastPaintTime = PlatformService.getTimeMillis();
            currentScene.draw(g);
            // Children are drawn after the scene in list order, so the last added ends up on top.
            for (int i = 0; i < currentScene.getChildren().items.size(); i++) {
                currentScene.getChildren().get(i).draw(g);
            }
            if(!com.taltavik.levels.ScreenManager.adsDisabled)
                PromoAnimClient.render(g);
        } else {
            // Once painting has happened at least once, 30 seconds with no scene switches to
            // screen 501.
            if((PlatformService.getTimeMillis()-lastPaintTime) > 30000) {
                com.taltavik.levels.ScreenManager.switchScreen(501);
            }
            Logger.log("Game.paintGUI:->currentCanvas null", (short) 1);
        }
    }

    public static void pause() {
        if (currentScene != null) {
            currentScene.pause();
        } else {
            Logger.log("Game.pause:->currentCanvas null", (short) 1);
        }
    }

    public static void keyPressed(int keyCode) {
        if (currentScene != null) {
            currentScene.keyPressed(keyCode);
        } else {
            Logger.log("Game.keyPressed:->currentCanvas null", (short) 1);
        }

            // The key code is passed as both arguments, so it is appended to the seed twice.
            accumulateSeed(keyCode, keyCode);
    }

    public static void keyReleased(int keyCode) {
        if (currentScene != null) {
            currentScene.keyReleased(keyCode);
        } else {
            Logger.log("Game.keyReleased:->currentCanvas null", (short) 1);
        }
    }

    public static void pointerPressed(int id, int x, int y) {
        // The promo overlay gets the press first; when it consumes the press, the scene gets
        // nothing and no seed is added.
        boolean handled = PromoAnimClient.handleClick(x,y);
        if (handled) return;

        if (currentScene != null) {
            if (currentScene.getChildren().items.size() > 0) {
                // Every child receives the press, last added first, unlike submit, which reaches
                // only the topmost child.
                for (int i = currentScene.getChildren().items.size()-1; i >= 0; --i) {
                    currentScene.getChildren().get(i).onPointerPressed(id, x, y);
                }
            } else {
                currentScene.onPointerPressed(id, x, y);
            }
        } else {
            Logger.log("Game.pointerPressed:->currentCanvas null", (short) 1);
        }

            accumulateSeed(x, y);
    }

    public static void pointerReleased(int id, int x, int y) {
        if (currentScene != null) {
            if (currentScene.getChildren().items.size() > 0) {
                for (int i = currentScene.getChildren().items.size()-1; i >= 0; --i) {
                    currentScene.getChildren().get(i).onPointerReleased(id, x, y);
                }
            } else {
                currentScene.onPointerReleased(id, x, y);
            }
        } else {
            Logger.log("Game.pointerReleased:->currentCanvas null", (short) 1);
        }
    }

    /**
     * The back key: the topmost child takes it instead of the scene, while the pointer goes to every child.
     */
    public static void submit() {
        if (currentScene != null) {
            if (currentScene.getChildren().items.size() > 0) {
                currentScene.getChildren().get(currentScene.getChildren().items.size()-1).submit();
            } else {
                currentScene.submit();
            }
        } else {
            Logger.log("Game.submit:->currentCanvas null", (short) 1);
        }
    }

    public static void handleSwipe(int direction) {
        if (currentScene != null) {
            // Swipes go only to the scene, never to its children.
            currentScene.onSwipe(direction);
        } else {
            Logger.log("Game.handleSwipe:->currentCanvas null", (short) 1);
        }
    }

    public static void onBackKey(int key) {
        if (currentScene != null) {
            currentScene.onBackKey(key);
        } else {
            Logger.log("Game.onBackKey:->currentCanvas null", (short) 1);
        }
    }
    private static void accumulateSeed(int x, int y)
    {
        // The numbers are appended as text to a seed that starts as null, so presses at 12,34 then
        // 56,78 give "null1234" and then "null12345678" (12 chars); the next input pushes it past
        // 13.
        if(!uuidReady)
            uuidSeed = uuidSeed + x + y;

        if(!uuidReady && uuidSeed.length()>13){
            // The signature is made once, stored under "UUID" and marked ready, so later input no
            // longer changes the seed.
            uuid = PlatformService.generateSignature(uuidSeed);

            //Save the UUID for future
            uuidReady = true;
            GameStorage.writeValue("UUID", uuid);
        }
    }
}
