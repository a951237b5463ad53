/*
 * Stand-in for the device's EGL driver (the platform's EGLImpl, whose native library Robolectric
 * lacks). Robolectric loads it outside its sandbox, so it uses only JDK and
 * javax.microedition.khronos types. Only what ScreenCapture calls does anything: the default
 * display, the first config asked for, a window surface over a native window, the current context
 * and surfaces that eglMakeCurrent sets, and eglSwapBuffers posting the drawn frame to the window
 * (a window that is a Runnable, such as the encoder stand-in's input Surface, is run). The other
 * methods answer "not done".
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplay() {};
    private static final EGLConfig CONFIG = new EGLConfig() {};

    private static class WindowSurface extends EGLSurface {
        final Object window;

        WindowSurface(Object window) {
            this.window = window;
        }
    }

    private EGLContext currentContext = EGL_NO_CONTEXT;
    private EGLSurface currentDraw = EGL_NO_SURFACE;
    private EGLSurface currentRead = EGL_NO_SURFACE;

    @Override
    public EGLDisplay eglGetDisplay(Object display_id) {
        return display_id == EGL_DEFAULT_DISPLAY ? DISPLAY : EGL_NO_DISPLAY;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        if (display != DISPLAY) {
            return false;
        }
        if (configs != null && config_size > 0) {
            configs[0] = CONFIG;
        }
        // Reports one config whatever the attribute list asks for, even though eglInitialize never
        // succeeds here, where real EGL requires eglInitialize first.
        num_config[0] = 1;
        return true;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
        if (display != DISPLAY || config != CONFIG || native_window == null) {
            return EGL_NO_SURFACE;
        }
        return new WindowSurface(native_window);
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return display == DISPLAY && surface instanceof WindowSurface;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (display != DISPLAY) {
            return false;
        }
        currentDraw = draw;
        currentRead = read;
        // Any context is taken, even EGL_NO_CONTEXT, and this state is kept per instance rather
        // than per thread as in EGL.
        currentContext = context;
        return true;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL_READ ? currentRead : currentDraw;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        // Unlike EGL, no current context is needed and no pixels are posted; a window that is a
        // Runnable is only run.
        if (display != DISPLAY || !(surface instanceof WindowSurface)) {
            return false;
        }
        Object window = ((WindowSurface) surface).window;
        if (window instanceof Runnable) {
            ((Runnable) window).run();
        }
        return true;
    }

    @Override public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) { return false; }
    /**
     * Creating a context always fails here, unlike EGL.
     */
    @Override public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) { return EGL_NO_CONTEXT; }
    @Override public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) { return EGL_NO_SURFACE; }
    @Override public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) { return EGL_NO_SURFACE; }
    @Override public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return false; }
    @Override public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
    @Override public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) { return false; }
    @Override public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
    /**
     * Always EGL_BAD_ACCESS, even after a call that succeeded, where EGL reports EGL_SUCCESS.
     */
    @Override public int eglGetError() { return EGL_BAD_ACCESS; }
    @Override public boolean eglInitialize(EGLDisplay display, int[] major_minor) { return false; }
    @Override public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
    @Override public String eglQueryString(EGLDisplay display, int name) { return null; }
    @Override public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
    @Override public boolean eglReleaseThread() { return false; }
    @Override public boolean eglTerminate(EGLDisplay display) { return false; }
    @Override public boolean eglWaitGL() { return false; }
    @Override public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
}
