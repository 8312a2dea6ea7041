/*
 * Records exceptions in an append-only crash.log in the app's external files folder, or the
 * internal one if there is none. Entries come on demand through write, and for every uncaught
 * exception once install has chained a default handler. install may run many times: only the first
 * chains the handler, and later calls just update the context it writes through.
 */
package com.elvodor.castlecrashers;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/** Appends crashes to crash.log beside the game log. */
final class CrashLog {
    /** Where crashes go; set by each install, so the one handler writes for the running app. */
    private static Context app;

    private CrashLog() {}

    /** Chains a default handler that logs every uncaught exception, then hands it on. */
    static synchronized void install(Context c) {
        // first must be read before app is assigned on the next line.
        boolean first = app == null;
        app = c.getApplicationContext();
        if (!first) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // app is read at crash time rather than captured, so the handler uses the context from
            // the latest install.
            write(app, "uncaught " + thread.getName(), e);
            // Passing the exception on keeps whatever the earlier handler does with it.
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    static synchronized void write(Context c, String tag, Throwable t) {
        File dir = c.getExternalFilesDir(null);
        if (dir == null) dir = c.getFilesDir();
        // Append mode adds each entry after the earlier ones. The class lock keeps entries from
        // two threads from interleaving.
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, "crash.log"), true))) {
            w.println(new Date() + " [" + tag + "]");
            t.printStackTrace(w);
        } catch (IOException ignored) {
            // Nowhere left to report it.
        }
    }
}
