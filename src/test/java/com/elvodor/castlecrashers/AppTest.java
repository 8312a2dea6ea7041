/*
 * Robolectric tests that drive the real activities by their on-screen labels and check the files,
 * dialogs, toasts and native calls that result. Most tests open the launcher on one tab with
 * open() and reach other screens with start(), which checks the intent a tap produced before
 * building that activity. Results are read back from config.toml, the game and user directories,
 * and the static fields of ShadowNativeBridge. Those fields and the GPU renderer override outlive
 * a test, so reset() clears them after each one.
 */
package com.elvodor.castlecrashers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;

import com.elvodor.castlecrashers.stubs.ShadowNativeBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, from the launcher's start: its tabs, imports, DLC, drivers and the game screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Driver metadata: name and driverVersion form the label shown after install and the directory
     * name name-version, and libraryName must also be a zip entry or the install fails, as the
     * last bad-zip case checks.
     */
    private static final String META = "{\"name\":\"Turnip\",\"description\":\"Mesa\",\"driverVersion\":\"24.1\","
            + "\"libraryName\":\"vulkan.turnip.so\"}";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A fresh launcher per call shows only what was persisted, which is how several tests check
     * that a change was saved.
     */
    static LauncherActivity open(String tab) {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Ui.click(a, tab);
        return a;
    }

    /**
     * Reads config.toml as the app left it; throws if the file doesn't exist.
     */
    private String config() throws Exception {
        return Files.readString(ConfigToml.file(app).toPath());
    }

    private void writeConfig(String text) throws Exception {
        // Creates the parent directory first, so the write doesn't fail when it is missing.
        ConfigToml.file(app).getParentFile().mkdirs();
        Files.writeString(ConfigToml.file(app).toPath(), text);
    }

    private static boolean selected(Activity a, String... choices) {
        // True only if every named view is selected; with no names it is true.
        for (String c : choices) if (!Ui.find(a, c).isSelected()) return false;
        return true;
    }

    /** Taps the button, then starts the activity it asked for. */
    private static <T extends Activity> T start(Activity from, String button, Class<T> type) {
        Ui.click(from, button);
        // getNextStartedActivity removes the intent it returns, so a later start() on the same
        // activity sees the next intent, not this one.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building with the captured intent gives the new activity whatever extras the tap put in
        // it.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** The app's start (README): prints what the launcher shows. */
    @Test
    public void start() {
        List<String> shown = Ui.texts(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        shown.forEach(System.out::println);
        // Order matters: the list pins both which texts a fresh install shows and their order,
        // with no game and the play button disabled.
        assertEquals(List.of("Castle Crashers", "Xbox 360 Arcade edition", "Not imported", "(disabled) PLAY",
                "Import your game to play.", "Home", "Controls", "Video", "Advanced", "About", "Your game",
                Ui.string(R.string.copy_missing), "Import game package", "Tips", Ui.string(R.string.tips_text)), shown);
    }

    @Test
    public void playStartsTheGameFullScreenWithItsArguments() throws Exception {
        // A default.xex built for the expected title, placed in the game directory without any
        // import, is enough to enable PLAY.
        GameImporter.gameDir(app).mkdirs();
        Files.write(new File(GameImporter.gameDir(app), "default.xex").toPath(), Ui.xex(Ui.TITLE));
        GameActivity g = start(open("Home"), "PLAY", GameActivity.class);
        String files = app.getFilesDir().getPath();
        // The SDL log shows the runtime's entry point, then four arguments built from the files
        // directory and the external files directory, in this order.
        assertEquals(List.of("Running main function main from library main", "Argument: --game_data_root=" + files
                + "/game", "Argument: --user_data_root=" + files + "/user", "Argument: --gpu_plugin=xenos",
                "Argument: --log_file=" + app.getExternalFilesDir(null) + "/castle_crashers.log"),
                ShadowLog.getLogsForTag("SDL").stream().map(l -> l.msg).toList());
        assertTrue((g.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void crashesLandInCrashLog() throws Exception {
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        CrashLog.write(g, "tag", new IllegalStateException("written"));
        // A thread ending in an unhandled exception checks that the game screen's
        // uncaught-exception handling also writes to crash.log; join makes sure it ran before the
        // file is read.
        Thread t = new Thread(() -> {
            throw new IllegalArgumentException("uncaught");
        });
        t.start();
        t.join();
        String log = Files.readString(new File(g.getExternalFilesDir(null), "crash.log").toPath());
        assertTrue(log, log.contains("[tag]\njava.lang.IllegalStateException: written"));
        assertTrue(log, log.contains("IllegalArgumentException: uncaught"));
    }

    @Test
    public void controlsTabListsGamepadsAndSavesCoopAndTouchSettings() throws Exception {
        assertTrue(Ui.texts(open("Controls")).contains("No gamepad connected."));
        Ui.gamepad(5);
        // A stored count of 7 is shown with 4 selected; the later click on 2 replaces the line
        // rather than adding one.
        writeConfig("local_players = 7\n");
        LauncherActivity a = open("Controls");
        assertTrue(Ui.texts(a).contains("Player 1: Pad") && selected(a, "4"));
        Ui.click(a, "2");
        Ui.click(a, "Always");
        // Each slider is moved to 10 below its maximum through its own listener, as a user drag
        // would; the reopened tab shows 90 and 150, so their maximums are 100 and 160.
        for (SeekBar s : Ui.all(a, SeekBar.class)) {
            shadowOf(s).getOnSeekBarChangeListener().onProgressChanged(s, s.getMax() - 10, true);
        }
        // The vibrate switch starts on, so one tap turns it off, as the last check expects.
        Ui.click(a, "Vibrate on press");
        // Only the player count reaches config.toml; the mode, sliders and vibration are kept
        // elsewhere, since the file holds just this line.
        assertEquals("local_players = 2\n", config());
        a = open("Controls");
        assertTrue(selected(a, "2", "Always") && !selected(a, "Auto"));
        assertEquals(List.of(90, 150), Ui.all(a, SeekBar.class).stream().map(SeekBar::getProgress).toList());
        assertTrue(!((Switch) Ui.find(a, "Vibrate on press")).isChecked());
    }

    @Test
    public void videoTabWritesConfigAndKeepsOtherLinesOrShowsTheError() throws Exception {
        writeConfig("# runtime\n[gpu]\nvsync = true\n");
        LauncherActivity a = open("Video");
        // With none of its keys in the file, the tab selects the letterbox and 1x choices.
        assertTrue(selected(a, "Original 16:9", "1x (720p)"));
        Ui.click(a, "Fill screen");
        Ui.click(a, "2x (1440p)");
        Ui.click(a, "Mute audio");
        // The comment, section and existing key are kept, and each new key is appended at the end
        // in the order it was changed.
        assertEquals("# runtime\n[gpu]\nvsync = true\npresent_letterbox = false\nresolution_scale = 2\n"
                + "audio_mute = true\n", config());
        a = open("Video");
        assertTrue(selected(a, "Fill screen", "2x (1440p)") && ((Switch) Ui.find(a, "Mute audio")).isChecked());
        ConfigToml.file(app).delete();
        // Turning the path into a directory makes the next write fail, which must end in an error
        // dialog.
        ConfigToml.file(app).mkdirs(); // cannot be written
        Ui.click(a, "3x");
        assertTrue(Ui.dialog().startsWith("Error|"));
    }

    @Test
    public void aboutTabSwitchesTheLanguageAndShowsTheVersion() {
        // The controller is kept so recreate() can rebuild the same launcher after a language
        // change, as the system does on a configuration change.
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.click(c.get(), "About");
        assertTrue(Ui.texts(c.get()).contains("Version 1.0"));
        Ui.click(c.get(), "Português");
        // After the language choice the rebuilt launcher shows translated texts, the disabled play
        // button's label included.
        assertTrue(Ui.texts(c.recreate().get()).containsAll(List.of("Créditos", "(disabled) JOGAR")));
        Ui.click(c.get(), "English");
        assertTrue(Ui.texts(c.recreate().get()).contains("Credits"));
        Ui.click(c.get(), "Device");
        // Choosing Device keeps no language of its own, as the value read back from L10n shows.
        assertEquals("", L10n.get(app));
    }

    @Test
    public void allSettingsListsSearchesTogglesAndEdits() throws Exception {
        writeConfig("# runtime\n[gpu]\nvsync = true\ngpu_name = \"\"\n");
        // The Video tab's More options and the Advanced tab's Open both lead to the same activity;
        // start() checks each intent.
        start(open("Video"), "More options", AllSettingsActivity.class);
        AllSettingsActivity s = start(open("Advanced"), "Open", AllSettingsActivity.class);
        List<String> t = Ui.texts(s);
        // Only the last three texts are checked: the file's two keys and the second key's value,
        // in file order.
        assertEquals(List.of("vsync", "gpu_name", "\"\""), t.subList(t.size() - 3, t.size()));
        EditText search = Ui.all(s, EditText.class).get(0);
        search.setText("zzz");
        assertTrue(Ui.texts(s).contains("No setting matches."));
        // Search ignores case, so VS still finds vsync, and tapping it flips it to false, as the
        // final config shows.
        search.setText("VS");
        Ui.click(s, "vsync");
        search.setText("gpu");
        // Searching gpu hides vsync, so the filter matches on key names.
        assertTrue(!Ui.texts(s).contains("vsync"));
        ((View) Ui.find(s, "gpu_name").getParent()).performClick(); // its row
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("\"Adreno\"");
        Ui.confirm();
        // Both edits rewrite their own lines in place and keep the comment and the section.
        assertEquals("# runtime\n[gpu]\nvsync = false\ngpu_name = \"Adreno\"\n", config());
        assertTrue(Ui.texts(s).contains("\"Adreno\""));
    }

    @Test
    public void configEditorSavesValidTextAndRefusesABadLine() throws Exception {
        writeConfig("# runtime\n");
        SettingsEditorActivity e = start(open("Advanced"), "Text editor", SettingsEditorActivity.class);
        EditText text = Ui.all(e, EditText.class).get(0);
        assertEquals("# runtime\n", text.getText().toString());
        text.setText("[gpu]\nnot a setting\n");
        Ui.click(e, "Save");
        assertEquals("Invalid line|Line 2 is not a setting, section or comment.", Ui.dialog());
        // The rejected save left the file as it was.
        assertEquals("# runtime\n", config());
        String mine = "# mine\n\n[audio]\naudio_mute = true\n";
        text.setText(mine);
        Ui.click(e, "Save");
        assertEquals("Settings saved.", ShadowToast.getTextOfLatestToast());
        // The blank line and the comment survive byte for byte.
        assertEquals(mine, config());
    }

    /** Picks the package and waits for the import to end; returns the progress shown on the way. */
    private static List<String> importFile(LauncherActivity a, File f) throws Exception {
        // The button's label depends on whether a game is already imported, so the label is chosen
        // from that.
        Ui.pick(a, GameImporter.isImported(a) ? "Import again" : "Import game package", f);
        ProgressBar bar = Ui.all(a, ProgressBar.class).get(0);
        List<String> seen = new ArrayList<>();
        Ui.find(a, "Reading the package…").addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            @Override public void onTextChanged(CharSequence s, int x, int y, int z) {}
            @Override public void afterTextChanged(Editable s) {
                // Each status change is recorded with the bar's progress and maximum at that
                // moment, so the test sees both the message and the count.
                seen.add(s + " " + bar.getProgress() + "/" + bar.getMax());
            }
        });
        // The condition holds once no shown text mentions reading or extracting, which covers both
        // success and an error.
        Ui.await(() -> !Ui.texts(a).toString().matches(".*(Reading|Extracting).*"));
        return seen;
    }

    private static byte[] game(String title, Object... files) {
        return Ui.stfs("CON ", GameImporter.TYPE_ARCADE, Ui.TITLE, title, files);
    }

    private static File dlc(String name, int title) throws Exception {
        // Each DLC package holds one content.bin whose content is its name, so packages differ;
        // the title passed in decides whether it counts as this game's DLC.
        return Ui.file(name, Ui.stfs("LIVE", GameImporter.TYPE_DLC, title, name, "content.bin", name));
    }

    @Test
    public void importExtractsWithProgressAndShowsTheVerifiedGame() throws Exception {
        LauncherActivity a = open("Home");
        // A 5000-byte entry with only its last byte set shows the whole file was copied, not just
        // a leading part.
        byte[] level = new byte[5000];
        level[4999] = 7;
        List<String> seen = importFile(a, Ui.file("g.pkg", game("Castle Crashers", "data/", "", "data/level.bin", level,
                "default.xex", Ui.xex(Ui.TITLE))));
        // Each message counts entries from one, while the bar still shows the value from before
        // that entry was written.
        assertEquals(List.of("Extracting 1 of 2: data/level.bin 0/1", "Extracting 2 of 2: default.xex 1/2"), seen);
        assertTrue(Ui.texts(a).containsAll(List.of("Imported 2 files.", "Verified", "XBLA v1.03", "PLAY")));
        // The extracted level must match byte for byte, including the directory it was stored
        // under.
        assertArrayEquals(level, Files.readAllBytes(new File(GameImporter.gameDir(app), "data/level.bin").toPath()));
        List<ImageView> images = Ui.all(a, ImageView.class);
        assertEquals(0xFF0C194C, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getPixel(5, 5));
        assertEquals(0xFFC04020, ((BitmapDrawable) images.get(1).getDrawable()).getBitmap().getPixel(5, 5));
    }

    @Test
    public void badPackagesAreRefusedTheOldGameStaysUntilReplacedOrRemoved() throws Exception {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        // A bad file picked just before the launcher is destroyed must not show a dialog
        // afterwards.
        Ui.pick(c.get(), "Import game package", Ui.file("t.pkg", new byte[9]));
        c.destroy();
        Field f = LauncherActivity.class.getDeclaredField("worker");
        f.setAccessible(true);
        ((java.util.concurrent.ExecutorService) f.get(c.get())).awaitTermination(9, java.util.concurrent.TimeUnit.SECONDS);
        Ui.idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        LauncherActivity a = open("Home");
        importFile(a, Ui.file("good.pkg", Ui.game("old.txt", "old")));
        // Pairs of an input file and the error string expected for it; every case, a file that
        // doesn't exist included, must leave old.txt from the earlier good import in place.
        Object[] cases = {Ui.file("text.pkg", "not a package".getBytes()), R.string.err_not_game_pkg,
                Ui.file("dlc.pkg", Ui.stfs("LIVE", GameImporter.TYPE_DLC, Ui.TITLE, "Castle Crashers")), R.string.err_not_game_pkg,
                Ui.file("o.pkg", game("Other Game")), R.string.err_not_cc,
                Ui.file("x.pkg", game("Castle Crashers")), R.string.err_core_missing,
                Ui.file("m.pkg", game("Castle Crashers", "default.xex", Ui.xex(1))), R.string.err_core_mismatch,
                new File(app.getCacheDir(), "gone.pkg"), R.string.err_open_file};
        for (int i = 0; i < cases.length; i += 2) {
            importFile(a, (File) cases[i]);
            assertEquals("Error|" + Ui.string((int) cases[i + 1]), Ui.dialog());
            assertTrue(new File(GameImporter.gameDir(app), "old.txt").exists());
        }
        // A valid package replaces the whole game directory, so the old file is gone and only the
        // new one remains.
        importFile(a, Ui.file("new.pkg", Ui.game("new.txt", "new")));
        assertFalse(new File(GameImporter.gameDir(app), "old.txt").exists());
        assertTrue(new File(GameImporter.gameDir(app), "new.txt").exists());
        Ui.click(a, "Advanced");
        Ui.click(a, "Remove game");
        Ui.confirm();
        // After removal the home screen is back to no game with PLAY disabled.
        assertTrue(Ui.texts(a).containsAll(List.of("Not imported", "(disabled) PLAY", "Remove game")));
    }

    @Test
    public void importSettingsReplacesConfigAndRefusesBigFiles() throws Exception {
        LauncherActivity a = open("Advanced");
        Ui.pick(a, "Import settings file", Ui.file("c.toml", "resolution_scale = 3\n".getBytes()));
        Ui.idle();
        assertEquals("resolution_scale = 3\n", Files.readString(ConfigToml.file(app).toPath()));
        // One byte over 64 KiB is refused, and the value imported before stays, read back with a
        // default of 1.
        Ui.pick(a, "Import settings file", Ui.file("big.toml", new byte[64 * 1024 + 1]));
        Ui.idle();
        assertEquals("Error|" + Ui.string(R.string.err_config_too_big), Ui.dialog());
        assertEquals(3, ConfigToml.getInt(app, "resolution_scale", 1));
    }

    @Test
    public void dlcAreQueuedCheckedAndListedAndAchievementsShowOnlyWhenThereAreSome() throws Exception {
        LauncherActivity a = open("Home");
        importFile(a, Ui.file("a.pkg", Ui.game("a", "")));
        // An imported game without achievement images shows no Achievements section.
        assertFalse(Ui.texts(a).contains("Achievements"));
        Ui.pick(a, "Install DLC", dlc("Smith", Ui.TITLE), dlc("Necro", Ui.TITLE));
        Ui.idle();
        // Both packs are named with " Pack" added, in pick order, and each is queued as a file
        // under dlc in the user directory.
        assertEquals("DLC|" + Ui.string(R.string.dlc_ready) + "\n• Smith Pack\n• Necro Pack", Ui.dialog());
        assertTrue(new File(GameImporter.userDir(app), "dlc/Smith Pack").isFile());
        new File(GameImporter.userDir(app), "dlc/Smith Pack").delete(); // the runtime installs it
        // A folder under content in the user directory is what turns the pack's status to
        // Installed in the list below.
        new File(GameImporter.userDir(app), "content/58410A5C/00000002/Smith Pack").mkdirs();
        // The second batch mixes one good DLC, one for another title and a game package; the
        // dialog lists successes and failures in separate sections.
        Ui.pick(a, "Install DLC", dlc("Extra", Ui.TITLE), dlc("Other", 0x12345678), Ui.file("game.pkg", Ui.game("a", "")));
        Ui.idle();
        assertEquals("DLC|" + Ui.string(R.string.dlc_ready) + "\n• Extra Pack\n\n" + Ui.string(R.string.dlc_failed)
                + "\n• " + Ui.string(R.string.err_dlc_not_cc) + "\n• " + Ui.string(R.string.err_not_dlc), Ui.dialog());
        List<String> t = Ui.texts(a);
        // The list is sorted by name: queued packs show Pending and the pack with a content folder
        // shows Installed.
        assertEquals(List.of("Your DLC:", "Extra Pack", "Pending", "Necro Pack", "Pending", "Smith Pack", "Installed"),
                t.subList(t.indexOf("DLC") + 1, t.indexOf("Install DLC")));
        File dir = new File(GameImporter.userDir(app), "achievements");
        dir.mkdirs();
        Files.write(new File(dir, "01.png").toPath(), Ui.png(0xFF00FF00));
        Files.write(new File(dir, "02.png").toPath(), Ui.png(0xFFFF0000));
        Ui.click(a, "Home");
        assertTrue(Ui.texts(a).contains("Achievements"));
        assertEquals(4, Ui.all(a, ImageView.class).size()); // backdrop, cover, two icons
    }

    @After
    public void reset() {
        ShadowNativeBridge.padConnected = false;
        ShadowNativeBridge.buttons = 0;
        ShadowNativeBridge.overlayKeys.clear();
        // Both the property and the cached GpuInfo.renderer are cleared, since the cached value
        // would otherwise keep the last test's GPU.
        System.clearProperty("gpu.renderer");
        GpuInfo.renderer = null;
    }

    private static TouchControlsView overlay(Activity a) {
        return Ui.all(a, TouchControlsView.class).get(0);
    }

    /** Touches control i (0 stick, 1 A, ... 9 Back, 10 Start) of the layout, dy pixels below its centre. */
    private static void touch(View v, int action, float[] layout, int i, float dy) {
        // Coordinates are layout fractions times the view size, as the view computes centres, so
        // with dy 0 the touch lands on the control's centre.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, layout[i * 2] * v.getWidth(),
                layout[i * 2 + 1] * v.getHeight() + dy, 0));
    }

    private static File zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // Arguments alternate entry name and text, and entries are written in that order.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                z.putNextEntry(new ZipEntry(namesAndTexts[i]));
                z.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return Ui.file(namesAndTexts.length + namesAndTexts[0] + ".zip", b.toByteArray());
    }

    private static List<String> gpuArgs() {
        List<String> args = Arrays.asList(Robolectric.buildActivity(GameActivity.class).get().getArguments());
        // Built without setup; the first four arguments, which the play test shows are the two
        // data roots, the plugin and the log file, are dropped so only driver arguments remain.
        return args.subList(4, args.size());
    }

    @Test
    public void touchGamepadReachesTheRuntime() {
        ControlsConfig cfg = ControlsConfig.load(app);
        // Opacity and scale are saved before the game screen is built, since it loads the config
        // when created.
        cfg.opacity = 0.4f;
        cfg.scale = 1.5f;
        cfg.save(app);
        TouchControlsView v = overlay(Robolectric.buildActivity(GameActivity.class).setup().get());
        assertTrue(ShadowNativeBridge.padConnected);
        float[] l = cfg.layout;
        // Pressing A sends only its bit, 0x1000, and lifting it clears the mask.
        touch(v, MotionEvent.ACTION_DOWN, l, 1, 0);
        assertEquals(0x1000, ShadowNativeBridge.buttons);
        touch(v, MotionEvent.ACTION_UP, l, 1, 0);
        assertEquals(0, ShadowNativeBridge.buttons);
        touch(v, MotionEvent.ACTION_DOWN, l, 0, 0);
        touch(v, MotionEvent.ACTION_MOVE, l, 0, -1000); // far above the stick's centre
        // A move far above the centre clamps ly to exactly 1, and lifting the stick's finger
        // brings it back to 0.
        assertEquals(1, ShadowNativeBridge.ly, 0.01);
        touch(v, MotionEvent.ACTION_UP, l, 0, 0);
        assertEquals(0, ShadowNativeBridge.ly, 0.01);
        touch(v, MotionEvent.ACTION_DOWN, l, 0, UiKit.dp(app, 80)); // in reach at scale 1.5 only
        // 80 dp lies outside the stick's base 64 dp but inside 64 × 1.5 = 96 dp, so the first
        // touch already gives ly -80/96.
        assertEquals(-80 / 96f, ShadowNativeBridge.ly, 0.01);
        touch(v, MotionEvent.ACTION_UP, l, 0, 0);
        touch(v, MotionEvent.ACTION_DOWN, l, 10, 0);
        touch(v, MotionEvent.ACTION_UP, l, 10, 0);
        touch(v, MotionEvent.ACTION_DOWN, l, 9, 0);
        // Start then Back reach the overlay as keys 0x10 and 0x20 in press order and never enter
        // the button mask.
        assertEquals(List.of(0x10, 0x20), ShadowNativeBridge.overlayKeys);
        List<Integer> alphas = new ArrayList<>();
        v.onDraw(new Canvas() {
            @Override public void drawCircle(float x, float y, float r, Paint p) {
                alphas.add(p.getAlpha());
            }
        });
        // Circles arrive in draw order: the stick draws its base and knob first, so index 2 is A's
        // circle.
        assertEquals(51, (int) alphas.get(2)); // A, not held: half of 0.4 opacity
    }

    @Test
    public void overlayFollowsModeAndPhysicalPads() throws Exception {
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        TouchControlsView v = overlay(g);
        // A is held when the physical pad appears, so the check below shows the held button is
        // released as the overlay hides.
        touch(v, MotionEvent.ACTION_DOWN, ControlsConfig.load(app).layout, 1, 0);
        Ui.gamepad(7);
        Field f = GameActivity.class.getDeclaredField("deviceListener");
        f.setAccessible(true);
        // The listener is private, so it is read through reflection and called as the input
        // manager would call it.
        InputManager.InputDeviceListener listener = (InputManager.InputDeviceListener) f.get(g);
        listener.onInputDeviceAdded(7);
        // A physical pad hides the overlay, disconnects the virtual pad and zeroes its buttons.
        assertTrue(v.getVisibility() == View.GONE && !ShadowNativeBridge.padConnected);
        assertEquals(0, ShadowNativeBridge.buttons);
        // The device is removed from the input manager before the callback, so the activity finds
        // no pad left and brings the overlay back.
        shadowOf(app.getSystemService(InputManager.class)).removeInputDevice(7);
        listener.onInputDeviceRemoved(7);
        assertTrue(v.getVisibility() == View.VISIBLE && ShadowNativeBridge.padConnected);
        Ui.gamepad(7);
        for (int mode = 1; mode <= 2; mode++) {
            ControlsConfig cfg = ControlsConfig.load(app);
            cfg.mode = mode;
            cfg.save(app);
            ShadowNativeBridge.padConnected = false;
        ShadowNativeBridge.buttons = 0;
            v = overlay(Robolectric.buildActivity(GameActivity.class).setup().get());
            // With a pad present, mode 1 keeps the overlay shown and connected while mode 2 hides
            // it; the fields are cleared before each build so only that activity's calls count.
            assertEquals(mode == 1, v.getVisibility() == View.VISIBLE && ShadowNativeBridge.padConnected);
        }
    }

    @Test
    public void powerSettingsShowFpsPickTheModeAndLogTheCpuUntilClosed() throws Exception {
        LauncherActivity a = open("Video");
        // All four power switches are turned on from their default off state.
        for (String s : new String[] {"Show FPS", "Cap display at 60 Hz", "Sustained performance", "CPU diagnostics log"}) {
            Ui.click(a, s);
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 320, 470, 120),
                new Display.Mode(2, 320, 470, 60.0002f), new Display.Mode(3, 320, 470, 90),
                new Display.Mode(4, 320, 470, 48), new Display.Mode(5, 640, 940, 60)); // the screen is 320x470
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Ui.texts(c.get()).contains("60 FPS"));
        // Mode 2 is chosen over mode 5, which has exactly 60 Hz but a different size, so the size
        // must match and a rate a hair off 60 still counts.
        assertEquals(2, c.get().getWindow().getAttributes().preferredDisplayModeId);
        Thread monitor = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("CpuMonitor")).findFirst().get();
        // The CpuMonitor thread gets time to log one line per sample: every core's load and, where
        // known, its clock.
        Thread.sleep(2500);
        String log = ShadowLog.getLogsForTag("CpuMonitor").get(0).msg;
        assertTrue(log, log.matches("(cpu\\d+ \\d+%( \\d+ MHz)?; )+"));
        c.pause().stop().destroy();
        monitor.join(1000);
        // Destroying the game screen must end the monitor thread within a second.
        assertFalse(monitor.isAlive());
    }

    @Test
    public void layoutEditorMovesSavesAndRestores() {
        LayoutEditorActivity e = Robolectric.buildActivity(LayoutEditorActivity.class).setup().get();
        TouchControlsView v = overlay(e);
        float[] l = ControlsConfig.DEFAULT_LAYOUT;
        touch(v, MotionEvent.ACTION_DOWN, l, 1, 0);
        // Dragging A to the middle of the view stores 0.5, 0.5 in its slot, layout entries 2 and
        // 3.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        Ui.click(e, "Save");
        assertTrue(e.isFinishing());
        float[] saved = ControlsConfig.load(app).layout;
        assertArrayEquals(new float[] {0.5f, 0.5f}, Arrays.copyOfRange(saved, 2, 4), 0.01f);
        touch(overlay(Robolectric.buildActivity(GameActivity.class).setup().get()), MotionEvent.ACTION_DOWN, saved, 1, 0);
        // A new game screen finds A at the saved place.
        assertEquals(0x1000, ShadowNativeBridge.buttons);
        e = Robolectric.buildActivity(LayoutEditorActivity.class).setup().get();
        Ui.click(e, "Restore default");
        Ui.click(e, "Save");
        // Restore followed by save writes back the default layout exactly, with zero tolerance.
        assertArrayEquals(l, ControlsConfig.load(app).layout, 0);
    }

    @Test
    public void adrenoInstallsSelectsAndRemovesDriversOtherGpusGetNone() throws Exception {
        // The renderer name is taken from the gpu.renderer property here, set to a GPU that gets
        // driver support.
        System.setProperty("gpu.renderer", "Adreno (TM) 740");
        LauncherActivity a = open("Video");
        Ui.pick(a, "Install driver package", zip("meta.json", META, "vulkan.turnip.so", "elf"));
        Ui.idle();
        assertEquals("|Installed and selected: Turnip 24.1", Ui.dialog());
        assertTrue(Ui.texts(a).containsAll(List.of("○  System driver", "●  Turnip 24.1")));
        String dir = new File(app.getFilesDir(), "drivers/Turnip-24.1").getPath();
        // With the driver selected, the game gets three more arguments: the driver directory, its
        // library name and the app's native library directory.
        assertEquals(List.of("--gpu_driver_dir=" + dir + "/", "--gpu_driver_lib=vulkan.turnip.so",
                "--gpu_hook_lib_dir=" + app.getApplicationInfo().nativeLibraryDir + "/"), gpuArgs());
        for (String gpu : new String[] {"Mali-G78", null}) {
            // The cached renderer is cleared each time so the new property is read; both the other
            // GPU and no GPU show the not-supported text and get no driver arguments, though a
            // driver is installed.
            GpuInfo.renderer = null;
            if (gpu == null) System.clearProperty("gpu.renderer");
            else System.setProperty("gpu.renderer", gpu);
            assertTrue(Ui.texts(open("Video")).containsAll(List.of("GPU: " + (gpu == null ? "Unknown" : gpu),
                    Ui.string(R.string.driver_non_adreno))));
            assertEquals(List.of(), gpuArgs());
        }
        System.setProperty("gpu.renderer", "Adreno (TM) 740");
        GpuInfo.renderer = null;
        Ui.click(a, "○  System driver");
        // Choosing the system driver keeps the install but drops the driver arguments.
        assertTrue(Ui.texts(a).containsAll(List.of("●  System driver", "○  Turnip 24.1")) && gpuArgs().isEmpty());
        Ui.click(a, "○  Turnip 24.1");
        Ui.find(a, "●  Turnip 24.1").performLongClick();
        assertEquals("Remove Turnip?|Mesa", Ui.dialog());
        Ui.confirm();
        // Removing the selected driver deletes its directory and falls back to the system driver.
        assertTrue(Ui.texts(a).contains("●  System driver") && !new File(dir).exists() && gpuArgs().isEmpty());
        // Three broken zips: no meta.json, meta.json that doesn't parse, and meta.json without its
        // library; each must leave no driver installed.
        Object[] cases = {zip("vulkan.turnip.so", "elf"), R.string.err_driver_no_meta,
                zip("meta.json", "{name", "vulkan.turnip.so", "elf"), R.string.err_driver_bad_meta,
                zip("meta.json", META), R.string.err_driver_no_lib};
        for (int i = 0; i < cases.length; i += 2) {
            Ui.pick(a, "Install driver package", (File) cases[i]);
            Ui.idle();
            assertEquals("Error|" + Ui.string((int) cases[i + 1]), Ui.dialog());
            assertTrue(DriverManager.installed(app).isEmpty());
        }
    }
}
