/*
 * Starts the game on the Robolectric host (see GameHost) and prints its log. Not a test: run it
 * with the README's start command. System properties:
 *   seconds  how long the game runs (default 10)
 *   input    what to replay, separated by ';', e.g. "tap 400,300 at 5s; key BACK at 7s"
 *            (key names are Android's KEYCODE_ names without the prefix); "consent yes" or
 *            "consent no" answers the consent page as its buttons do; "hold 200,300 for 4s
 *            at 6s" holds a touch for 4 s; "button Label" presses
 *            a button of the native dialog or screen on top; "web URL MS" and "video NAME" start
 *            a cinematic screen with the intent and extras a caller would use
 * The studio's servers are played by StudioServer, started first.
 */
package com.taltavik.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.taltavik.core.Game;
import com.taltavik.core.PromoAnimClient;
import com.taltavik.core.Scene;
import com.taltavik.levels.GamePlayView;
import com.taltavik.levels.LevelData;
import com.taltavik.levels.ScreenManager;
import com.taltavik.riextensions.ExtensionManager;
import com.taltavik.riextensions.ui.Video.CinematicVideoView;
import com.taltavik.riextensions.ui.Video.CinematicWebView;
import com.taltavik.riextensions.utilities.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
    /** The native dialog last printed. */
    private Dialog dialog;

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
                    + ", sound " + (ScreenManager.soundEnabled ? "on" : "off")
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
            showNative(start);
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
            else if (words[0].equals("button"))
                press(host, step.getValue().substring(7).trim());
            else if (words[0].equals("web") || words[0].equals("video"))
                open(host, words);
        }
        host.run(total - (System.currentTimeMillis() - start));
        System.out.println("[StartGame] ran " + (System.currentTimeMillis() - start) + " ms");
        System.out.println("[StartGame] stored server notification: " + NetworkUtils.getValue("notification", "none") + "; dialog: " + NetworkUtils.getValue("dialog", "none"));
    }

    /** Prints each native dialog as it shows. */
    private void showNative(long start) {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            String text = latest instanceof AlertDialog
                    ? " '" + Shadows.shadowOf((AlertDialog) latest).getTitle() + "': " + Shadows.shadowOf((AlertDialog) latest).getMessage()
                    : "";
            System.out.println("[StartGame] " + (System.currentTimeMillis() - start) + " ms: native dialog" + text + describe(latest.getWindow().getDecorView()));
        }
    }

    /** The web page, video and buttons a view shows. */
    private static String describe(View root) {
        List<String> parts = new ArrayList<>();
        for (View v : views(root, new ArrayList<>())) {
            if (v instanceof WebView)
                parts.add("page " + Shadows.shadowOf((WebView) v).getLastLoadedUrl());
            else if (v instanceof VideoView)
                parts.add("video " + Shadows.shadowOf((VideoView) v).getVideoURIString());
            else if (v instanceof Button && v.isShown() && ((Button) v).getText().length() > 0)
                parts.add("[" + ((Button) v).getText() + "]");
        }
        return " " + String.join(" ", parts);
    }

    private static List<View> views(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), all);
        return all;
    }

    /**
     * Clicks the button with this label on the Activity over the game, else on the showing dialog,
     * else the shown view over the game view whose text holds it (a native ad's call to action).
     */
    private void press(GameHost host, String label) {
        View root = host.front != null ? host.front.getWindow().getDecorView() : dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        for (View v : root == null ? new ArrayList<View>() : views(root, new ArrayList<>()))
            if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(label)) {
                v.performClick();
                return;
            }
        host.click(label);
    }

    /** Starts a cinematic screen as a caller would; the host shows it over the game. */
    private void open(GameHost host, String[] words) {
        Activity caller = host.activity;
        caller.startActivity(words[0].equals("web")
                ? new Intent(caller, CinematicWebView.class).putExtra("url", words[1]).putExtra("timer", Integer.parseInt(words[2]))
                : new Intent(caller, CinematicVideoView.CinematicFullVideoView.class).putExtra("videoName", words[1]).putExtra("showButton", true));
        host.frame();
        System.out.println("[StartGame] " + host.front.getClass().getSimpleName() + " opened with " + host.front.getIntent().getExtras() + ":" + describe(host.front.getWindow().getDecorView()));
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
