/*
 * Holds the touch overlay's display mode, opacity, scale, haptics and control positions, and load
 * and save map them to the "controls" SharedPreferences. Fields start at their defaults, load
 * overwrites only what is stored, and save writes everything back.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.content.SharedPreferences;

/** Touch overlay settings and layout. */
final class ControlsConfig {
    /** Centre of each control (stick, A, B, X, Y, LB, RB, LT, RT, Back, Start) as x, y fractions. */
    static final float[] DEFAULT_LAYOUT = {
            0.15f, 0.70f, 0.85f, 0.82f, 0.93f, 0.66f, 0.77f, 0.66f, 0.85f, 0.50f,
            0.10f, 0.34f, 0.90f, 0.34f, 0.10f, 0.16f, 0.90f, 0.16f, 0.42f, 0.90f, 0.58f, 0.90f};

    /** 0 auto (only while no physical pad), 1 always, 2 never. */
    public int mode;
    public float opacity = 0.6f;
    public float scale = 1f;
    public boolean haptics = true;
    /**
     * Cloned so that moving a control never changes DEFAULT_LAYOUT itself.
     */
    public float[] layout = DEFAULT_LAYOUT.clone();

    static ControlsConfig load(Context c) {
        SharedPreferences p = c.getSharedPreferences("controls", Context.MODE_PRIVATE);
        ControlsConfig cfg = new ControlsConfig();
        cfg.mode = p.getInt("mode", cfg.mode);
        cfg.opacity = p.getFloat("opacity", cfg.opacity);
        cfg.scale = p.getFloat("scale", cfg.scale);
        cfg.haptics = p.getBoolean("haptics", cfg.haptics);
        // The layout is stored as comma-joined floats. With nothing stored, "" splits to [""],
        // whose length is 1 rather than 22, so the defaults stay. A stored list of any other
        // length is ignored as a whole.
        String[] xy = p.getString("layout", "").split(",");
        if (xy.length == cfg.layout.length) {
            for (int i = 0; i < xy.length; i++) cfg.layout[i] = Float.parseFloat(xy[i]);
        }
        return cfg;
    }

    void save(Context c) {
        StringBuilder xy = new StringBuilder();
        // Commas go between values only, never before the first; e.g. the first two defaults
        // become "0.15,0.7".
        for (float f : layout) xy.append(xy.length() == 0 ? "" : ",").append(f);
        // apply writes asynchronously, but a later load in the same process already sees the new
        // values.
        c.getSharedPreferences("controls", Context.MODE_PRIVATE).edit()
                .putInt("mode", mode)
                .putFloat("opacity", opacity)
                .putFloat("scale", scale)
                .putBoolean("haptics", haptics)
                .putString("layout", xy.toString())
                .apply();
    }
}
