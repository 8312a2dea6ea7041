/*
 * Runs the game as an SDL activity: getArguments hands the native "main" entry the data and user
 * directories, a log file and optional GPU driver flags, and a touch-controls overlay plus an
 * optional FPS counter sit on SDL's layout. onCreate sets up the window and power settings first
 * and builds the overlay only when the native libraries loaded and mLayout exists. An input-device
 * listener keeps the overlay's visibility and the native virtual-pad connection in step through
 * updateTouchVisibility. The padAttached flag they share decides whether overlay state reaches the
 * game, and onDestroy stops the timer, monitor and listener it started.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.libsdl.app.SDLActivity;

/** The in-game activity (SDLActivity) with the touch-controls overlay on top. */
public class GameActivity extends SDLActivity {

    /**
     * Loaded in onCreate; its mode picks when the overlay shows. It stays null if onCreate
     * returned early, which is safe because updateTouchVisibility first checks touchView.
     */
    private ControlsConfig controls;
    /** Host state: the built-in virtual pad is connected to the game right now. */
    private boolean padAttached;
    private TouchControlsView touchView;
    private CpuMonitor cpuMonitor;
    private InputManager inputManager;

    /** Re-evaluates the overlay whenever an input device comes, goes or changes. */
    private final InputManager.InputDeviceListener deviceListener =
            new InputManager.InputDeviceListener() {
                @Override public void onInputDeviceAdded(int deviceId) {
                    updateTouchVisibility();
                }
                @Override public void onInputDeviceRemoved(int deviceId) {
                    updateTouchVisibility();
                }
                @Override public void onInputDeviceChanged(int deviceId) {
                    updateTouchVisibility();
                }
            };

    /**
     * Bound to the main looper, so fpsTick runs on the UI thread and may update the TextView.
     */
    private final Handler fpsHandler = new Handler(Looper.getMainLooper());
    private Runnable fpsTick;

    private void addFpsCounter() {
        TextView fps = new TextView(this);
        fps.setTextColor(Color.WHITE);
        fps.setTextSize(16);
        fps.setTypeface(UiKit.display(this));
        fps.setShadowLayer(4, 0, 2, 0xCC000000);
        int pad = UiKit.dp(this, 10);
        fps.setPadding(pad, pad / 2, pad, pad);
        fps.setText("");
        mLayout.addView(fps, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // FPS = guest frames presented per wall-clock second, sampled every 500 ms.
        long[] last = { NativeBridge.guestFramesPresented(), SystemClock.elapsedRealtime() };
        // The last frame count and time live in an array so the anonymous Runnable can update
        // values captured from the enclosing method.
        fpsTick = new Runnable() {
            @Override public void run() {
                long frames = NativeBridge.guestFramesPresented();
                long now = SystemClock.elapsedRealtime();
                // Clamped to at least 1 ms so two samples in the same millisecond do not divide by
                // zero.
                long ms = Math.max(1, now - last[1]);
                long d = frames - last[0];
                // Frames over elapsed time scaled to one second, e.g. 30 frames in 500 ms gives 30
                // * 1000 / 500 = 60 FPS.
                fps.setText(Math.round(d * 1000.0 / ms) + " FPS");
                last[0] = frames;
                last[1] = now;
                // Reschedules itself, so the counter keeps ticking until onDestroy removes the
                // callback.
                fpsHandler.postDelayed(this, 500);
            }
        };
        fpsHandler.postDelayed(fpsTick, 500);
    }

    /** Power settings, applied once when the window exists. */
    private void applyPowerSettings() {
        PowerSettings ps = PowerSettings.load(this);
        if (ps.cap60Hz) {
            // Pick the lowest refresh rate of at least 59 Hz at the current resolution.
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            Display.Mode best = null;
            for (Display.Mode m : display.getSupportedModes()) {
                // Keeps modes with the current physical resolution and a rate of at least 59 Hz,
                // choosing the slowest. For modes of 60, 90 and 120 Hz this picks 60; if only 90
                // and 120 exist, it picks 90.
                if (m.getPhysicalWidth() == current.getPhysicalWidth()
                        && m.getPhysicalHeight() == current.getPhysicalHeight()
                        && !(m.getRefreshRate() < 59f)
                        && (best == null || m.getRefreshRate() < best.getRefreshRate())) {
                    best = m;
                }
            }
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            // With no matching mode, only the 60 Hz refresh-rate preference is set on the window.
            if (best != null) wlp.preferredDisplayModeId = best.getModeId();
            wlp.preferredRefreshRate = 60f;
            getWindow().setAttributes(wlp);
        }
        if (ps.sustained) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Sustained performance is requested only when the device reports support for it;
            // otherwise the setting has no effect.
            if (pm != null && pm.isSustainedPerformanceModeSupported())
                getWindow().setSustainedPerformanceMode(true);
        }
        // Kept in a field so onDestroy can interrupt the monitor; it stays null when diagnostics
        // are off.
        if (ps.cpuDiagnostics) {
            cpuMonitor = new CpuMonitor(this);
            cpuMonitor.start();
        }
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars() {
        // Deprecated flag-based immersive mode; focus changes can clear it, so
        // onWindowFocusChanged applies it again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** True if a non-virtual gamepad or joystick is connected. */
    private static boolean physicalGamepadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            // Virtual devices are skipped, so they never count as a physical pad and never hide
            // the overlay in auto mode.
            if (dev == null || dev.isVirtual()) continue;
            int s = dev.getSources();
            // Masks are compared against the whole constant because each source constant also
            // carries class bits, so a device must report every bit of gamepad or joystick to
            // match.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sync the overlay with the host reality:
     * - mode 1 always shows it, mode 2 never does, otherwise it shows only while no
     *   physical pad is connected;
     * - the virtual pad is attached to the game exactly while the overlay is shown.
     */
    private void updateTouchVisibility() {
        // The listener can fire before the overlay exists, or after onCreate returned early
        // without building it.
        if (touchView == null) return;
        boolean show;
        switch (controls.mode) {
            case 1:  show = true; break;
            case 2:  show = false; break;
            default: show = !physicalGamepadConnected(); break;
        }
        touchView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Acts only on a change, so repeated device events do not reconnect the pad. Held buttons
        // are released before detaching so the game is not left with stuck input.
        if (show != padAttached) {
            if (!show) touchView.releaseAll();
            padAttached = show;
            NativeBridge.setVirtualPadConnected(show);
        }
    }

    @Override
    protected String[] getArguments() {
        // The external files dir can be null when shared storage is unavailable, so logs fall back
        // to internal storage.
        File logDir = getExternalFilesDir(null);
        if (logDir == null) logDir = getFilesDir();
        List<String> args = new ArrayList<>(Arrays.asList(
                "--game_data_root=" + GameImporter.gameDir(this).getAbsolutePath(),
                "--user_data_root=" + GameImporter.userDir(this).getAbsolutePath(),
                "--gpu_plugin=xenos",
                "--log_file=" + new File(logDir, "castle_crashers.log").getAbsolutePath()));
        // Custom GPU driver: only on Adreno, and only when one is selected; otherwise no flags.
        DriverManager.Driver driver = GpuInfo.isAdreno(this) ? DriverManager.selected(this) : null;
        // All three driver flags are added together; the directory values get a trailing slash.
        if (driver != null) {
            args.add("--gpu_driver_dir=" + driver.dir.getAbsolutePath() + "/");
            args.add("--gpu_driver_lib=" + driver.libraryName);
            args.add("--gpu_hook_lib_dir=" + getApplicationInfo().nativeLibraryDir + "/");
        }
        return args.toArray(new String[0]);
    }

    @Override
    protected String[] getLibraries() {
        // Names are listed in load order, with the shared C++ runtime first.
        return new String[] { "c++_shared", "rexruntime", "main" };
    }

    @Override
    protected String getMainFunction() {
        return "main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, ahead of SDL's own setup.
        CrashLog.install(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Use the full screen, including the notch/cutout area.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
        hideSystemBars();
        applyPowerSettings();
        // When native libraries failed to load or there is no layout, the activity skips the
        // overlay, FPS counter and device listener, which is why onDestroy checks each of them for
        // null.
        if (mBrokenLibraries || mLayout == null) return;

        controls = ControlsConfig.load(this);
        touchView = new TouchControlsView(this, controls, false);
        touchView.setListener(new TouchControlsView.Listener() {
            @Override public void onOverlayKey(int which) {
                NativeBridge.pressOverlayKey(which);
            }
            @Override public void onState(int buttons, float lx, float ly, float lt, float rt) {
                // Overlay state is dropped while the pad is detached, so the game gets no input
                // from a hidden overlay.
                if (padAttached) NativeBridge.setVirtualPadState(buttons, lx, ly, lt, rt);
            }
        });
        // mLayout is SDLActivity's full-size view container; the overlay fills it.
        mLayout.addView(touchView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (PowerSettings.load(this).showFps) addFpsCounter();
        inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        inputManager.registerInputDeviceListener(deviceListener, null);
        // The listener reports only later changes, so the first sync with the devices already
        // connected happens here.
        updateTouchVisibility();
    }

    @Override
    protected void onDestroy() {
        // Each cleanup is guarded because the timer, monitor and input manager exist only when
        // their setup path ran.
        if (fpsTick != null) fpsHandler.removeCallbacks(fpsTick);
        if (cpuMonitor != null) cpuMonitor.interrupt();
        if (inputManager != null) inputManager.unregisterInputDeviceListener(deviceListener);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied whenever focus returns, since dialogs or system UI may have
        // shown the bars.
        if (hasFocus) hideSystemBars();
    }
}
