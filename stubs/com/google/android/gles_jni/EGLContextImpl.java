/*
 * Stand-in for the platform's EGLContextImpl, whose GLImpl needs the device's GL library.
 * EGL10 makes EGL_NO_CONTEXT with it. Robolectric loads it outside its sandbox, so it uses only
 * JDK and javax.microedition.khronos types.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Null here, where the platform's returns a GLImpl.
        return null;
    }
}
