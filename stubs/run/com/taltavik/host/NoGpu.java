/*
 * Stand-in for the device's GPU, for running the game under Robolectric: a GL20 that draws nothing
 * and a GL10 that only names its version. Object ids count up, shaders compile and programs link
 * (with no active attributes or uniforms to list), and every other call does nothing and answers
 * zero, false or an empty string. Textures still decode through libGDX's native Pixmap code.
 */
package com.taltavik.host;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class NoGpu {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private NoGpu() {
    }

    public static GL20 gl20() {
        return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("glCreate") || name.startsWith("glGen") && method.getReturnType() == int.class) {
                        return nextId.getAndIncrement();
                    }
                    if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
                        int pname = (Integer) args[1];
                        boolean listing = pname == GL20.GL_ACTIVE_UNIFORMS || pname == GL20.GL_ACTIVE_ATTRIBUTES;
                        ((IntBuffer) args[2]).put(0, listing ? 0 : 1);
                        return null;
                    }
                    return answer(proxy, method.getReturnType(), name, args);
                });
    }

    public static GL10 gl10() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> answer(proxy, method.getReturnType(), method.getName(), args));
    }

    private static Object answer(Object proxy, Class<?> type, String name, Object[] args) {
        switch (name) {
            case "glGetString":
                return (Integer) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0 stand-in" : "stand-in";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "GL stand-in";
            default:
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                if (type == long.class) return 0L;
                return type == String.class ? "" : null;
        }
    }
}
