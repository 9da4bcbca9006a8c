/*
 * Lets game classes run under plain JUnit on a desktop JVM. of builds java.lang.reflect.Proxy
 * implementations of any interface from a function of method name and arguments. gdx loads
 * libGDX's and Box2D's native libraries and fills the Gdx statics with a no-GPU GL and proxies
 * whose only real work is resolving internal files. storage gives GameStorage empty in-memory
 * Preferences, and Recorder is a scene that writes down the input calls that reach it.
 */
package com.taltavik;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.taltavik.cache.Game;
import com.taltavik.cache.GameStorage;
import com.taltavik.cache.SpriteTexture;
import com.taltavik.core.Scene;
import com.taltavik.host.NoGpu;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import sun.misc.Unsafe;

/**
 * The device's part for plain JUnit: files from a folder, the no-GPU GL, an in-memory preferences
 * store. Textures still decode through libGDX's native Pixmap code.
 */
public final class StandIns {
    /** Where Gdx.files.internal looks; gdx() sets the game's own assets folder. */
    public static File assets;

    /** An interface whose calls answer what answer gives, else zero, false or null. */
    @SuppressWarnings("unchecked")
    public static <T> T of(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Every interface method, including equals, hashCode and toString, is offered to answer
        // first, and a non-null answer always wins.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object v = answer.apply(m.getName(), a);
            if (v != null) return v;
            // Without an answer, equals is identity and hashCode the identity hash, so a proxy
            // works as a map key or set element.
            if (m.getName().equals("equals")) return p == a[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            Class<?> r = m.getReturnType();
            // Any other unanswered method gives the zero of boolean, int, long or float, and null
            // for every other return type, which covers void methods and object results.
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : r == float.class ? (Object) 0f : null;
        });
    }

    /** An instance of type whose constructor has not run. */
    public static <T> T bare(Class<T> type) throws Exception {
        // theUnsafe is the JDK's private singleton field, reached through reflection.
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance skips constructors and field initializers, so every field holds its
        // default: 0, false or null.
        return type.cast(((Unsafe) unsafe.get(null)).allocateInstance(type));
    }

    public static void gdx() {
        // Relative to the working directory, so the tests must run from the folder that holds src.
        assets = new File("src/main/assets");
        // Loads libGDX's natives, which Pixmap decoding needs, and then Box2D's separately.
        GdxNativesLoader.load();
        Box2D.init();
        // SpriteTexture loads at once only on the thread that ran create().
        Game.mainThreadId = Thread.currentThread().getId();
        // gl and gl20 point to the same object, so code that reads either one sees it.
        Gdx.gl = Gdx.gl20 = NoGpu.gl20();
        // Graphics and Application answer only defaults; for example getWidth gives 0 and getType
        // null.
        Gdx.graphics = of(Graphics.class, (n, a) -> null);
        Gdx.app = of(Application.class, (n, a) -> null);
        // Only internal resolves: "ui/x.png" becomes a FileHandle for src/main/assets/ui/x.png.
        // Every other Files call gives null.
        Gdx.files = of(Files.class, (n, a) -> n.equals("internal") ? new FileHandle(new File(assets, (String) a[0])) : null);
        // A fresh copy, so a test that changes the tint does not change the shared Color.WHITE
        // object.
        SpriteTexture.tintColor = new Color(Color.WHITE);
    }

    /** Fresh, empty stores for GameStorage, as on a first start. */
    public static void storage() {
        // prefs and savedPrefs get separate maps, so a write to one is not visible in the other.
        GameStorage.prefs = prefs();
        GameStorage.savedPrefs = prefs();
        GameStorage.sharedKeys = new HashSet<>();
    }

    private static Preferences prefs() {
        // Each call gets its own HashMap, captured by the proxy, so two stores never share data.
        Map<String, Object> map = new HashMap<>();
        return of(Preferences.class, (n, a) -> {
            // Only putString and getString touch the map. Every other Preferences call, such as
            // getInteger or flush, gets of's defaults, so numbers read back as 0.
            if (n.equals("putString")) map.put((String) a[0], a[1]);
            else if (n.equals("getString")) return a.length > 1 ? map.getOrDefault(a[0], a[1]) : map.get(a[0]);
            return null;
        });
    }

    /** A scene that writes down the input that reaches it, e.g. "press 300 200". */
    public static class Recorder extends Scene {
        /**
         * Each entry is the method's label followed by its int arguments, in arrival order; tests
         * clear it between gestures.
         */
        public final List<String> calls = new ArrayList<>();

        public Recorder(int id) {
            this.id = id;
        }

        private void log(String what, int... values) {
            // With no values only the label is kept, so update records just "update".
            for (int v : values) what += " " + v;
            calls.add(what);
        }

        /**
         * Drawing, pause, resume, fling and dispose record nothing, so calls holds only input and
         * updates.
         */
        public void update() { log("update"); }
        public void drawBackground(PolygonSpriteBatch g) {}
        public void draw(PolygonSpriteBatch g) {}
        public void keyPressed(int keyCode) { log("key", keyCode); }
        public void keyReleased(int keyCode) { log("keyUp", keyCode); }
        /**
         * The pointer id is not recorded, only the coordinates.
         */
        public void onPointerPressed(int id, int x, int y) { log("press", x, y); }
        public void onPointerReleased(int id, int x, int y) { log("release", x, y); }
        public void onPointerMoved(int x, int y) { log("move", x, y); }
        public void pause() {}
        public void resume() {}
        public void submit() { log("submit"); }
        public void onSwipe(int direction) { log("swipe", direction); }
        public void onFling(int direction) {}
        public void onBackKey(int key) { log("back", key); }
        public void dispose() {}
    }
}
