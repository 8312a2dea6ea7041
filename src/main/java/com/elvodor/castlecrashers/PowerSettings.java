/*
 * Carries four on/off performance flags and copies them to and from the private preferences file
 * named power, under keys equal to the field names.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.content.SharedPreferences;

/** Performance options that GameActivity applies when the game starts. */
final class PowerSettings {
    public boolean showFps;
    public boolean cap60Hz;
    public boolean sustained;
    public boolean cpuDiagnostics;

    /**
     * Each call builds a new object, with every flag false unless stored, so a change reaches
     * other instances only through save and a later load.
     */
    static PowerSettings load(Context c) {
        SharedPreferences p = c.getSharedPreferences("power", Context.MODE_PRIVATE);
        PowerSettings s = new PowerSettings();
        s.showFps = p.getBoolean("showFps", false);
        s.cap60Hz = p.getBoolean("cap60Hz", false);
        s.sustained = p.getBoolean("sustained", false);
        s.cpuDiagnostics = p.getBoolean("cpuDiagnostics", false);
        return s;
    }

    void save(Context c) {
        c.getSharedPreferences("power", Context.MODE_PRIVATE).edit()
                .putBoolean("showFps", showFps)
                .putBoolean("cap60Hz", cap60Hz)
                .putBoolean("sustained", sustained)
                .putBoolean("cpuDiagnostics", cpuDiagnostics)
                .apply();
    }
}
