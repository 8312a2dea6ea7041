package com.elvodor.castlecrashers.stubs;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game runtime behind NativeBridge's natives (the engine is not rebuilt here):
 * it keeps what the app last gave it and presents 60 frames a second.
 */
@Implements(className = "com.elvodor.castlecrashers.NativeBridge")
public class ShadowNativeBridge {
    public static boolean padConnected;
    public static int buttons;
    public static float lx, ly, lt, rt;
    public static final List<Integer> overlayKeys = new ArrayList<>();

    @Implementation
    protected static long guestFramesPresented() {
        return SystemClock.uptimeMillis() * 60 / 1000;
    }

    @Implementation
    protected static void setVirtualPadConnected(boolean connected) {
        padConnected = connected;
    }

    @Implementation
    protected static void setVirtualPadState(int b, float x, float y, float l, float r) {
        buttons = b;
        lx = x;
        ly = y;
        lt = l;
        rt = r;
    }

    @Implementation
    protected static void pressOverlayKey(int which) {
        overlayKeys.add(which);
    }
}
