/*
 * Stand-in for the device's EGL, for running the game under Robolectric on a machine with no GPU.
 * It replaces android-all's javax.microedition.khronos.egl.EGLContext, whose EGL implementation
 * needs native code that Robolectric does not load. getEGL() hands out an EGL10 that owns no
 * display: it reports one configuration with 8-bit colour channels and a 16-bit depth buffer, and
 * answers every other call with success.
 */
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return new EGLDisplay() { };
                    case "eglChooseConfig":
                        if (args[2] != null) ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
                        if (args[4] != null) ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglGetConfigAttrib":
                        int attribute = (Integer) args[2];
                        ((int[]) args[3])[0] = attribute == EGL10.EGL_DEPTH_SIZE ? 16
                                : attribute >= EGL10.EGL_BLUE_SIZE && attribute <= EGL10.EGL_RED_SIZE ? 8 : 0;
                        return true;
                    case "eglGetCurrentContext":
                        return EGL10.EGL_NO_CONTEXT;
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "EGL10 stand-in";
                    default:
                        // Calls that return an object, such as eglCreateContext or
                        // eglCreateWindowSurface, get null here, unlike Android's EGL, which hands
                        // back a new context or surface object, or EGL_NO_CONTEXT or
                        // EGL_NO_SURFACE on failure.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
