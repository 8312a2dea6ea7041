package com.elvodor.castlecrashers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    static final int TITLE = 0x58410A5C;
    private final Context app = RuntimeEnvironment.getApplication();
    private final LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    static byte[] game(Object... more) {
        List<Object> files = new ArrayList<>(List.of("default.xex", Ui.xex(TITLE)));
        files.addAll(List.of(more));
        return Ui.stfs("CON ", GameImporter.TYPE_ARCADE, TITLE, "CASTLE CRASHERS", files.toArray());
    }

    /** Picks the package and waits for the import to end; returns the status texts shown on the way. */
    private List<String> importFile(File f) throws Exception {
        Ui.pick(a, Ui.find(a.getWindow().getDecorView(), "Import game package") != null
                ? "Import game package" : "Import again", f);
        TextView status = Ui.find(a.getWindow().getDecorView(), "Reading the package…");
        ProgressBar bar = Ui.all(a.getWindow().getDecorView(), ProgressBar.class).get(0);
        List<String> seen = new ArrayList<>();
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            @Override public void onTextChanged(CharSequence s, int x, int y, int z) {}
            @Override public void afterTextChanged(Editable s) {
                seen.add(s + (bar.getVisibility() == View.VISIBLE ? "" : " (no bar)"));
            }
        });
        Ui.await(() -> !Ui.texts(a).contains("Reading the package…") && !Ui.texts(a).toString().contains("Extracting"));
        return seen;
    }

    @Test
    public void importExtractsWithProgressAndShowsTheVerifiedGame() throws Exception {
        byte[] level = new byte[5000];
        level[4999] = 7;
        List<String> seen = importFile(Ui.file("game.pkg", game("data/", "", "data/level.bin", level)));
        assertEquals(List.of("Extracting 1 of 2: default.xex", "Extracting 2 of 2: data/level.bin"), seen);
        List<String> t = Ui.texts(a);
        assertTrue(t.toString(), t.containsAll(List.of("Imported 2 files.", "Verified", "XBLA v1.03", "PLAY")));
        assertArrayEquals(level, Files.readAllBytes(new File(GameImporter.gameDir(app), "data/level.bin").toPath()));
        View root = a.getWindow().getDecorView();
        List<ImageView> images = Ui.all(root, ImageView.class);
        Bitmap backdrop = ((BitmapDrawable) images.get(0).getDrawable()).getBitmap();
        Bitmap cover = ((BitmapDrawable) images.get(1).getDrawable()).getBitmap();
        assertEquals(0xFFC04020, cover.getPixel(5, 5));
        assertEquals(0xFF0C194C, backdrop.getPixel(5, 5)); // the thumbnail, dimmed
    }

    @Test
    public void badPackagesAreRefusedAndTheOldGameStays() throws Exception {
        importFile(Ui.file("good.pkg", game()));
        File big = Ui.file("big.pkg", new byte[0]);
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            r.setLength(0x80000001L);
        }
        Object[][] cases = {
                {Ui.file("text.pkg", "not a package".getBytes()), R.string.err_not_game_pkg},
                {big, R.string.err_file_too_big},
                {Ui.file("dlc.pkg", Ui.stfs("LIVE", GameImporter.TYPE_DLC, TITLE, "Castle Crashers")), R.string.err_not_game_pkg},
                {Ui.file("other.pkg", Ui.stfs("CON ", GameImporter.TYPE_ARCADE, TITLE, "Other Game", "default.xex", Ui.xex(TITLE))), R.string.err_not_cc},
                {Ui.file("noxex.pkg", Ui.stfs("CON ", GameImporter.TYPE_ARCADE, TITLE, "Castle Crashers", "x.bin", "x")), R.string.err_core_missing},
                {Ui.file("mismatch.pkg", Ui.stfs("CON ", GameImporter.TYPE_ARCADE, TITLE, "Castle Crashers", "default.xex", Ui.xex(1))), R.string.err_core_mismatch},
                {new File(app.getCacheDir(), "gone.pkg"), R.string.err_open_file}};
        for (Object[] c : cases) {
            importFile((File) c[0]);
            assertEquals("Error|" + Ui.string((int) c[1]), Ui.dialog());
            assertTrue(GameImporter.isImported(app));
        }
        big.delete();
    }

    @Test
    public void reimportReplacesTheGameFolder() throws Exception {
        importFile(Ui.file("a.pkg", game("old.txt", "old")));
        importFile(Ui.file("b.pkg", game("new.txt", "new")));
        assertFalse(new File(GameImporter.gameDir(app), "old.txt").exists());
        assertTrue(new File(GameImporter.gameDir(app), "new.txt").exists());
    }

    @Test
    public void removeGameGoesBackToNotImported() throws Exception {
        importFile(Ui.file("a.pkg", game()));
        Ui.click(a, "Advanced");
        Ui.click(a, "Remove game");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle();
        assertTrue(Ui.texts(a).containsAll(List.of("Not imported", "(disabled) PLAY", "Remove game")));
    }

    @Test
    public void importSettingsReplacesConfigAndRefusesBigFiles() throws Exception {
        Ui.click(a, "Video");
        Ui.click(a, "Advanced");
        Ui.pick(a, "Import settings file", Ui.file("c.toml", "resolution_scale = 3\n".getBytes()));
        Ui.idle();
        assertEquals("resolution_scale = 3\n", Files.readString(ConfigToml.file(app).toPath()));
        Ui.pick(a, "Import settings file", Ui.file("big.toml", new byte[64 * 1024 + 1]));
        Ui.idle();
        assertEquals("Error|" + Ui.string(R.string.err_config_too_big), Ui.dialog());
        assertEquals(3, ConfigToml.getInt(app, "resolution_scale", 1));
    }
}
