package com.elvodor.castlecrashers.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the device's GPU: GL_RENDERER answers the system property gpu.renderer
 * (unset: null, as an unknown GPU).
 */
@Implements(GLES20.class)
public class ShadowGpu extends ShadowGLES20 {
    @Implementation
    protected static String glGetString(int name) {
        // Every other name gives null, unlike real GL, which answers vendor and version too.
        return name == GLES20.GL_RENDERER ? System.getProperty("gpu.renderer") : null;
    }
}
