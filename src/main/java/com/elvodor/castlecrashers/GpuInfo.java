/*
 * Finds the GPU's name by creating a throwaway 1×1 off-screen OpenGL ES 2 context with EGL and
 * reading GL_RENDERER from it. The result is cached in a static field for the process. isAdreno
 * tests it for the substring "Adreno".
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

/** The device's GPU, as GL_RENDERER names it. */
final class GpuInfo {
    /** Read once per process. */
    static String renderer;

    private GpuInfo() {}

    static String renderer(Context c) {
        // Only a non-null result is kept, so a failed query is retried on the next call and the
        // localized fallback is never cached.
        if (renderer == null) renderer = queryRenderer();
        return renderer != null ? renderer : c.getString(R.string.gpu_unknown);
    }

    static boolean isAdreno(Context c) {
        return renderer(c).contains("Adreno");
    }

    /** GL_RENDERER from a 1x1 pbuffer context; null when there is no GL. */
    private static String queryRenderer() {
        EGLDisplay d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        try {
            // n receives the major and minor version from eglInitialize, and later the config
            // count from eglChooseConfig.
            int[] n = new int[2];
            EGL14.eglInitialize(d, n, 0, n, 1);
            EGLConfig[] cfg = new EGLConfig[1];
            EGL14.eglChooseConfig(d, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, cfg, 0, 1, n, 0);
            EGLContext ctx = EGL14.eglCreateContext(d, cfg[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface s = EGL14.eglCreatePbufferSurface(d, cfg[0],
                    new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // glGetString reads from the current context, so the context is bound to the pbuffer
            // first.
            EGL14.eglMakeCurrent(d, s, s, ctx);
            String r = GLES20.glGetString(GLES20.GL_RENDERER);
            // Unbinding before destroying leaves this thread with no current context.
            EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(d, s);
            EGL14.eglDestroyContext(d, ctx);
            return r;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // eglTerminate in finally releases the display on every path, including an exception.
            EGL14.eglTerminate(d);
        }
    }
}
