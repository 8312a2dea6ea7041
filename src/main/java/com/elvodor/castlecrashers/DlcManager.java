/*
 * Checks that a picked STFS package is DLC for the imported game and copies it into user/dlc. It
 * also lists both those queued packages and the ones already installed under the content folder.
 * Both checks and the installed folder depend on the title ID read from the imported default.xex,
 * so the game must be imported first.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DLC packages: queued in user/dlc for the game runtime to install at its next start, and those
 * it has installed under user/content/TITLEID/00000002.
 */
final class DlcManager {
    private DlcManager() {}

    static final class Dlc {
        final String name;
        final boolean pending;

        Dlc(String name, boolean pending) {
            this.name = name;
            this.pending = pending;
        }
    }

    /** Checks a DLC package and queues it; returns its display name. */
    static String queue(Context c, Uri uri) throws IOException {
        // The header is read through Stfs, which is closed before copying; the copy then reopens
        // the URI as a stream.
        String name;
        try (GameImporter.Stfs pkg = new GameImporter.Stfs(c, uri)) {
            // The header word at 0x344 must equal TYPE_DLC.
            if (!pkg.isPackage() || pkg.u32(0x344) != GameImporter.TYPE_DLC) {
                throw GameImporter.error(c, R.string.err_not_dlc);
            }
            // With no imported game, gameTitleId is -1, which no unsigned u32 value can equal, so
            // every package fails here.
            if (pkg.u32(0x360) != gameTitleId(c)) throw GameImporter.error(c, R.string.err_dlc_not_cc);
            // 0x40000000 bytes is 1 GiB.
            if (pkg.size > 0x40000000L) throw GameImporter.error(c, R.string.err_dlc_too_big);
            name = pkg.utf16(0x411);
        }
        File dir = new File(GameImporter.userDir(c), "dlc");
        dir.mkdirs();
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(new File(dir, name.replace('/', '_')))) {
            in.transferTo(out);
        }
        return name;
    }

    static List<Dlc> list(Context c) {
        List<Dlc> out = new ArrayList<>();
        add(out, new File(GameImporter.userDir(c), "dlc"), true);
        // %08X pads the title ID to eight uppercase hex digits, e.g. 0x1A2B gives "00001A2B".
        add(out, new File(GameImporter.userDir(c), String.format("content/%08X/00000002", gameTitleId(c))), false);
        return out;
    }

    private static void add(List<Dlc> out, File dir, boolean pending) {
        // For a missing folder, list returns null and nothing is added. Names are sorted within
        // each group, and pending packages come first.
        String[] names = dir.list();
        if (names == null) return;
        Arrays.sort(names);
        for (String n : names) out.add(new Dlc(n, pending));
    }

    private static long gameTitleId(Context c) {
        return GameImporter.xexTitleId(new File(GameImporter.gameDir(c), "default.xex"));
    }
}
