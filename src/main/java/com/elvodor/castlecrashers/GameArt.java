/*
 * Loads the imported game's banner and box-art PNGs and the runtime's achievement icons as
 * bitmaps. decode shrinks each one so its longer side fits the caller's pixel limit. softBackdrop
 * derives a blurred, dimmed background from any bitmap.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The imported package's images and the achievement icons that the game runtime writes. */
final class GameArt {
    private GameArt() {}

    static Bitmap boxart(Context c, int maxPx) {
        return decode(new File(GameImporter.gameDir(c), "boxart.png"), maxPx);
    }

    static Bitmap banner(Context c, int maxPx) {
        return decode(new File(GameImporter.gameDir(c), "banner.png"), maxPx);
    }

    /** A blurred, darkened copy: scaled down, scaled up filtered, dimmed. */
    static Bitmap softBackdrop(Bitmap b) {
        // Each side is shrunk to one eighth, but never below 1 pixel; e.g. 800×600 becomes 100×75,
        // and a 5-pixel-wide image still gets width 1.
        Bitmap small = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth() / 8),
                Math.max(1, b.getHeight() / 8), true);
        // Scaling back up with filtering spreads each small pixel over about an 8×8 area, which
        // gives the blur. The copy makes a mutable ARGB_8888 bitmap, which setPixels needs.
        Bitmap soft = Bitmap.createScaledBitmap(small, b.getWidth(), b.getHeight(), true)
                .copy(Bitmap.Config.ARGB_8888, true);
        int[] px = new int[soft.getWidth() * soft.getHeight()];
        soft.getPixels(px, 0, soft.getWidth(), 0, 0, soft.getWidth(), soft.getHeight());
        // Dimmed to 40%: each colour channel times 2/5, alpha kept.
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // e.g. a channel of 200 becomes 80 and 255 becomes 102; the integer division rounds
            // down.
            px[i] = p & 0xFF000000 | ((p >> 16 & 0xFF) * 2 / 5) << 16 | ((p >> 8 & 0xFF) * 2 / 5) << 8 | (p & 0xFF) * 2 / 5;
        }
        soft.setPixels(px, 0, soft.getWidth(), 0, 0, soft.getWidth(), soft.getHeight());
        return soft;
    }

    static List<Bitmap> achievements(Context c, int px) {
        List<Bitmap> out = new ArrayList<>();
        File[] files = new File(GameImporter.userDir(c), "achievements")
                .listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));
        if (files == null) return out;
        // Sorting by path gives the icons a stable order; files that fail to decode are skipped.
        Arrays.sort(files);
        for (File f : files) {
            Bitmap b = decode(f, px);
            if (b != null) out.add(b);
        }
        return out;
    }

    private static Bitmap decode(File f, int maxPx) {
        // A missing or undecodable file gives null.
        Bitmap b = f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
        if (b == null) return null;
        // k scales the longer side down to maxPx and is capped at 1, so images are never enlarged;
        // e.g. 1000×500 with maxPx 250 gives k 0.25 and 250×125, while 200×100 is returned as it
        // is.
        float k = Math.min(1f, maxPx / (float) Math.max(b.getWidth(), b.getHeight()));
        return k >= 1f ? b : Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * k)),
                Math.max(1, Math.round(b.getHeight() * k)), true);
    }
}
