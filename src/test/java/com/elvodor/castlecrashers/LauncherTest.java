package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void startShowsTheNotImportedLauncherWithItsTabsAndHome() {
        List<String> t = Ui.texts(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        assertEquals(List.of("Castle Crashers", "Xbox 360 Arcade edition", "Not imported", "(disabled) PLAY",
                "Import your game to play.", "Home", "Controls", "Video", "Advanced", "About", "Your game",
                Ui.string(R.string.copy_missing), "Import game package", "Tips", Ui.string(R.string.tips_text)), t);
    }

    @Test
    public void eachTabOpensItsCardsAndTheOpenTabSurvivesARecreate() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        String[][] tabs = {{"Controls", "Gamepads"}, {"Video", "GPU driver"}, {"About", "Credits"},
                {"Advanced", "Settings file"}};
        for (String[] tab : tabs) {
            Ui.click(c.get(), tab[0]);
            assertTrue(tab[0], Ui.texts(c.get()).contains(tab[1]));
        }
        c.recreate();
        assertTrue(Ui.texts(c.get()).contains("Remove game"));
    }

    @Test
    public void playStartsTheGameFullScreenWithItsArguments() throws Exception {
        Context a = RuntimeEnvironment.getApplication();
        File game = GameImporter.gameDir(a);
        game.mkdirs();
        Files.write(new File(game, "default.xex").toPath(), Ui.xex(0x58410A5C));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Ui.click(launcher, "PLAY");
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());

        ShadowLog.clear();
        GameActivity g = Robolectric.buildActivity(GameActivity.class, started).setup().get();
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SDL")) log.add(i.msg);
        String files = a.getFilesDir().getPath();
        assertEquals(List.of("Running main function main from library main",
                "Argument: --game_data_root=" + files + "/game", "Argument: --user_data_root=" + files + "/user",
                "Argument: --gpu_plugin=xenos",
                "Argument: --log_file=" + a.getExternalFilesDir(null) + "/castle_crashers.log"), log);
        assertTrue((g.getWindow().getDecorView().getSystemUiVisibility() & 0x4) != 0); // SYSTEM_UI_FLAG_FULLSCREEN
    }

    @Test
    public void crashesLandInCrashLog() throws Exception {
        GameActivity g = Robolectric.buildActivity(GameActivity.class).setup().get();
        CrashLog.write(g, "test-tag", new IllegalStateException("written"));
        Thread t = new Thread(() -> {
            throw new IllegalArgumentException("uncaught");
        });
        t.setUncaughtExceptionHandler(null);
        t.start();
        t.join();
        String log = Files.readString(new File(g.getExternalFilesDir(null), "crash.log").toPath());
        assertTrue(log, log.contains("[test-tag]") && log.contains("IllegalStateException: written"));
        assertTrue(log, log.contains("IllegalArgumentException: uncaught"));
    }
}
