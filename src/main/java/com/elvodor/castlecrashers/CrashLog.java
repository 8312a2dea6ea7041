package com.elvodor.castlecrashers;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/** Appends crashes to crash.log beside the game log. */
final class CrashLog {
    private static boolean installed;

    private CrashLog() {}

    /** Chains a default handler that logs every uncaught exception, then hands it on. */
    static synchronized void install(Context c) {
        if (installed) return;
        installed = true;
        Context app = c.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            write(app, "uncaught " + thread.getName(), e);
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    static synchronized void write(Context c, String tag, Throwable t) {
        File dir = c.getExternalFilesDir(null);
        if (dir == null) dir = c.getFilesDir();
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "crash.log"), true))) {
            w.println(new Date() + " [" + tag + "]");
            t.printStackTrace(w);
        } catch (IOException ignored) {
            // Nowhere left to report it.
        }
    }
}
