/*
 * Starts the game on the Robolectric host (see GameHost) and prints its log. Not a test: run it
 * with the README's start command. System properties:
 *   seconds  how long the game runs (default 10)
 *   input    what to replay, separated by ';', e.g. "tap 400,300 at 5s; key BACK at 7s"
 *            (key names are Android's KEYCODE_ names without the prefix); "consent yes" or
 *            "consent no" answers the consent page as its buttons do; "hold 200,300 for 4s
 *            at 6s" holds a touch for 4 s
 * The studio's servers are played by StudioServer, started first.
 */
package com.taltavik.host;

import android.view.KeyEvent;

import com.taltavik.core.Game;
import com.taltavik.core.PromoAnimClient;
import com.taltavik.core.Scene;
import com.taltavik.levels.GamePlayView;
import com.taltavik.levels.LevelData;
import com.taltavik.levels.ScreenManager;
import com.taltavik.riextensions.ExtensionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void run() {
        long total = (long) (Double.parseDouble(System.getProperty("seconds", "10")) * 1000);
        TreeMap<Long, String> script = new TreeMap<>();
        for (String step : System.getProperty("input", "").split(";")) {
            String[] parts = step.trim().split("\\s+at\\s+");
            if (parts.length == 2)
                script.put((long) (Double.parseDouble(parts[1].replace("s", "")) * 1000), parts[0].trim());
        }
        StudioServer.start();
        GameHost host = new GameHost();
        host.takeBrowser = true;
        long start = System.currentTimeMillis();
        String[] shown = {"", ""};
        host.afterFrame = () -> {
            // What a player would see: the current screen, its dialogs, and the sound setting.
            Scene scene = Game.currentScene;
            String now = (scene == null ? "none" : scene.getClass().getSimpleName())
                    + (scene == null || scene.getChildren().items.isEmpty() ? "" : " + " + scene.getChildren().items.size() + " dialog(s)")
                    + ", sound " + (ScreenManager.clickLoopEnabled ? "on" : "off")
                    // The promo spot being drawn over it, and a native ad's views over the game.
                    + (PromoAnimClient.currentSpotIndex < 0 || PromoAnimClient.noAnimation || PromoAnimClient.currentSpot == null || PromoAnimClient.currentSpine == null ? ""
                            : ", promo spot " + PromoAnimClient.currentSpot.spotId + " drawing " + PromoAnimClient.currentSpine.animationName)
                    + (ExtensionManager.gameObject.getChildCount() > 1 ? ", native ad views shown" : "");
            if (!now.equals(shown[0]))
                System.out.println("[StartGame] " + (System.currentTimeMillis() - start) + " ms: screen " + now);
            shown[0] = now;
            // In gameplay: its state and level, a crash, and the time and stars of a clear.
            String ride = scene instanceof GamePlayView ? ride((GamePlayView) scene) : "";
            if (!ride.isEmpty() && !ride.equals(shown[1]))
                System.out.println("[StartGame] " + (System.currentTimeMillis() - start) + " ms: gameplay " + ride);
            shown[1] = ride;
        };
        for (Map.Entry<Long, String> step : script.entrySet()) {
            host.run(step.getKey() - (System.currentTimeMillis() - start));
            String[] words = step.getValue().split("[\\s,]+");
            System.out.println("[StartGame] " + step.getValue() + " at " + (System.currentTimeMillis() - start) + " ms");
            if (words[0].equals("tap"))
                host.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            else if (words[0].equals("hold"))
                host.hold(Integer.parseInt(words[1]), Integer.parseInt(words[2]), (long) (Double.parseDouble(words[4].replace("s", "")) * 1000));
            else if (words[0].equals("key"))
                host.key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]));
            else if (words[0].equals("consent"))
                host.consent(words[1].equals("yes"));
            // "click Play": the shown view whose text holds Play, such as a native ad's call to action.
            else if (words[0].equals("click"))
                host.click(words[1]);
        }
        host.run(total - (System.currentTimeMillis() - start));
        System.out.println("[StartGame] ran " + (System.currentTimeMillis() - start) + " ms");
    }

    private static String ride(GamePlayView play) {
        String ride = "state " + play.state + ", level " + LevelData.currentLevel;
        if ((Boolean) field(play, "crashed"))
            return ride + ", crashed at " + play.timeText;
        if (play.state == 4)
            return ride + ", clear in " + play.timeText + ", " + field(play, "starCount") + " star(s)";
        return ride;
    }

    /** A field the game keeps to its own package. */
    private static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
