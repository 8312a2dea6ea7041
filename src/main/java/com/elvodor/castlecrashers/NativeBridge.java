/*
 * Static native entry points into the game runtime: reading the guest's frame count, plugging the
 * virtual pad in or out, pushing the pad's whole state on each call, and sending single overlay
 * key presses.
 */
package com.elvodor.castlecrashers;

/** JNI into the game runtime, which the last library of GameActivity.getLibraries() holds. */
public final class NativeBridge {
    private NativeBridge() {}

    /** Frames the guest has presented since it started. */
    static native long guestFramesPresented();

    static native void setVirtualPadConnected(boolean connected);

    /** XInput button bits, sticks in -1..1 (up positive), triggers in 0..1. */
    static native void setVirtualPadState(int buttons, float lx, float ly, float lt, float rt);

    static native void pressOverlayKey(int which);
}
