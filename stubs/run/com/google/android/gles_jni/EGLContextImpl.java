/*
 * Stand-in for the device's EGL context, for running under Robolectric with no GPU. android-all's
 * class builds a native GLImpl that Robolectric cannot load; this one holds no GL of its own.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        // Returns null here, where the platform class returns the GLImpl it made.
        return null;
    }
}
