/*
 * Stores a chosen language code in the "l10n" preferences and applies it by wrapping each
 * activity's base context in a configuration with that locale; an empty code leaves the device's
 * language. set stores the code, then recreates the activity, so its attachBaseContext wraps again
 * with the new language.
 */
package com.elvodor.castlecrashers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** The app's display language, independent of the device's ("" follows the device). */
final class L10n {
    private L10n() {}

    static Context wrap(Context base) {
        String code = get(base);
        if (code.isEmpty()) return base;
        Configuration conf = new Configuration(base.getResources().getConfiguration());
        // e.g. "de" becomes new Locale("de"); every other configuration value is copied from base.
        conf.setLocale(new Locale(code));
        return base.createConfigurationContext(conf);
    }

    static String get(Context c) {
        return c.getSharedPreferences("l10n", Context.MODE_PRIVATE).getString("lang", "");
    }

    static void set(Activity a, String code) {
        // commit writes synchronously before recreate rebuilds the activity.
        a.getSharedPreferences("l10n", Context.MODE_PRIVATE).edit().putString("lang", code).commit();
        a.recreate();
    }
}
