/*
 * Stand-in for the device that runs the game: it creates the launcher Activity through
 * Robolectric, gives libGDX the no-GPU GL of NoGpu and media info for Robolectric's MediaPlayer,
 * then plays the part of the GL thread, calling the renderer once per frame at the game's own 16 ms
 * step. Touches and keys go through the Activity's real game view, so they pass AndroidInput and
 * cache.Game's touch scaling as on a device. An Activity of the app that the app starts (an ad)
 * is created and drawn once over the game and takes the touches and keys until it finishes; under
 * it, a Dialog that the app shows takes them while it shows, as its own window on top. A
 * started browser stays in Robolectric's list of started intents for tests to read, unless
 * takeBrowser is set.
 */
package com.taltavik.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.taltavik.app.LauncherActivity;
import com.taltavik.riextensions.ResourceIds;
import com.taltavik.riextensions.consent.ConsentDialog;
import com.taltavik.riextensions.consent.ConsentWebInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class GameHost {
    /** The game's fixed update step (cache.Game.frameStepMs). */
    public static final int FRAME_MS = 16;

    public final LauncherActivity activity;
    /** Runs after each frame, if set. */
    public Runnable afterFrame;
    /** The app's Activity shown over the game, or null while the game is in front. */
    public Activity front;
    /** Every intent the host has taken: the app's Activities and, with takeBrowser, browsers. */
    public final List<Intent> started = new ArrayList<>();
    /** Whether a started browser is taken (and printed) too, so Activities after it show. */
    public boolean takeBrowser;
    private ActivityController<? extends Activity> frontController;
    private boolean ended;
    private final AndroidGraphics graphics;
    private final GL10 gl10 = NoGpu.gl10();
    private long lastFrame;

    public GameHost() {
        ShadowLog.stream = System.out;
        // An hour per track: on Robolectric's MediaPlayer each restart of a looping track schedules
        // more playback events than the one before, which stalled the frames of long runs.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        graphics = (AndroidGraphics) activity.getGraphics();
        graphics.setGL20(NoGpu.gl20());
        // The EGLConfig argument is null here; on a device, GLSurfaceView passes the config it
        // chose.
        graphics.onSurfaceCreated(gl10, null);
        // The surface is the game's 800x480 logical screen; this runs create() and resize().
        graphics.onSurfaceChanged(gl10, 800, 480);
    }

    /**
     * One frame at the game's 16 ms step: waits out the rest of the step, runs posted runnables,
     * input and render, then lets the main thread's clock and queue follow by the same step.
     */
    public void frame() {
        long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        lastFrame = System.currentTimeMillis();
        // The renderer runs here on the calling thread, taking turns with the main looper. On a
        // device, GLSurfaceView calls onDrawFrame from its own GL thread while the main thread
        // runs at the same time.
        graphics.onDrawFrame(gl10);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
        showStartedActivity();
        if (afterFrame != null) afterFrame.run();
    }

    private void showStartedActivity() {
        if (activity.isFinishing() && !ended)
            System.out.println("[GameHost] LauncherActivity finishing: the game has ended");
        ended = activity.isFinishing();
        if (front != null && front.isFinishing()) {
            System.out.println("[GameHost] " + front.getClass().getSimpleName() + " closed");
            frontController.pause().stop().destroy();
            front = null;
        }
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (intent == null || intent.getComponent() == null && !takeBrowser) return;
        started.add(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        if (intent.getComponent() == null) {
            System.out.println("[GameHost] browser opens " + intent.getDataString());
            return;
        }
        try {
            frontController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        front = frontController.get();
        View window = front.getWindow().getDecorView();
        // The app's views draw on a virtual 800x480 screen at least.
        window.draw(new Canvas(Bitmap.createBitmap(Math.max(800, window.getWidth()), Math.max(480, window.getHeight()), Bitmap.Config.ARGB_8888)));
        System.out.println("[GameHost] " + front.getClass().getSimpleName() + " shown");
    }

    /** Frames for about the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) frame();
    }

    /** A press and a release at (x, y) of the 800x480 surface, each followed by a frame. */
    public void tap(int x, int y) {
        Dialog dialog = toDialog("tap " + x + "," + y);
        touch(dialog, MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(dialog, MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** A held touch: a press at (x, y), frames for about the given time, then the release. */
    public void hold(int x, int y, long millis) {
        Dialog dialog = toDialog("hold " + x + "," + y);
        touch(dialog, MotionEvent.ACTION_DOWN, x, y);
        run(millis);
        touch(dialog, MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** A key press and release, such as KeyEvent.KEYCODE_BACK, each followed by a frame. */
    public void key(int keyCode) {
        Dialog dialog = toDialog("key " + KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", ""));
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            if (front != null)
                front.dispatchKeyEvent(new KeyEvent(action, keyCode));
            else if (dialog != null)
                dialog.dispatchKeyEvent(new KeyEvent(action, keyCode));
            else
                view().dispatchKeyEvent(new KeyEvent(action, keyCode));
            frame();
        }
    }

    /**
     * Answers the library's consent page as its buttons do: the page's script calls the
     * "Android" interface, which the host's WebView cannot run, so it is called here.
     */
    public void consent(boolean yes) {
        WebView page = ConsentDialog.consentDialog.findViewById(ResourceIds.Id.dialogWebView);
        ((ConsentWebInterface) Shadows.shadowOf(page).getJavascriptInterface("Android")).getConsentFromWebView(yes);
        frame();
    }

    /**
     * Clicks the shown view whose text holds text, such as a native ad's call to action over the
     * game view, then a frame.
     */
    public void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                view.performClick();
                break;
            }
        }
        frame();
    }

    /** The app's dialog showing on top of the game, or null; the step that goes to it is printed. */
    private Dialog toDialog(String step) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0 && front == null; i--) {
            if (shown.get(i).isShowing()) {
                Dialog dialog = shown.get(i);
                System.out.println("[GameHost] " + step + " goes to the dialog on top: " + (dialog == ConsentDialog.consentDialog ? "the consent page"
                        : dialog instanceof AlertDialog ? "'" + Shadows.shadowOf((AlertDialog) dialog).getTitle() + "'" : dialog.getClass().getSimpleName()));
                return dialog;
            }
        }
        return null;
    }

    /** A touch event to the dialog that the gesture went down on, if any, else to the Activity in front or the game view. */
    private void touch(Dialog touched, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        if (touched != null || front != null) {
            // A window over the game: (x, y) of 800x480 is scaled to the display, then made
            // relative to the window, which sits on the display by its gravity (an Activity's
            // fills it).
            Window window = touched != null ? touched.getWindow() : front.getWindow();
            DisplayMetrics display = window.getContext().getResources().getDisplayMetrics();
            Rect frame = new Rect();
            Gravity.apply(window.getAttributes().gravity, window.getDecorView().getWidth(), window.getDecorView().getHeight(), new Rect(0, 0, display.widthPixels, display.heightPixels), frame);
            event.setLocation(x * display.widthPixels / 800f - frame.left, y * display.heightPixels / 480f - frame.top);
            if (touched != null)
                touched.dispatchTouchEvent(event);
            else
                window.getDecorView().dispatchTouchEvent(event);
        } else {
            view().dispatchTouchEvent(event);
        }
        event.recycle();
    }

    private View view() {
        return graphics.getView();
    }
}
