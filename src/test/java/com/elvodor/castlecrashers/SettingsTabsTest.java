package com.elvodor.castlecrashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static LauncherActivity open(String tab) {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Ui.click(a, tab);
        return a;
    }

    private static boolean selected(Activity a, String choice) {
        return Ui.find(a.getWindow().getDecorView(), choice).isSelected();
    }

    private String config() throws Exception {
        return Files.readString(ConfigToml.file(app).toPath());
    }

    @Test
    public void controlsTabListsGamepadsAndSavesCoopAndTouchSettings() throws Exception {
        assertTrue(Ui.texts(open("Controls")).contains("No gamepad connected."));
        Ui.gamepad(5, "Pad One");
        ConfigToml.set(app, "local_players", "7");
        LauncherActivity a = open("Controls");
        assertTrue(Ui.texts(a).contains("Player 1: Pad One"));
        assertTrue(selected(a, "4"));
        Ui.click(a, "2");
        Ui.click(a, "Always");
        List<SeekBar> sliders = Ui.all(a.getWindow().getDecorView(), SeekBar.class);
        shadowOf(sliders.get(0)).getOnSeekBarChangeListener().onProgressChanged(sliders.get(0), 35, true);
        shadowOf(sliders.get(1)).getOnSeekBarChangeListener().onProgressChanged(sliders.get(1), 140, true);
        Ui.<Switch>find(a.getWindow().getDecorView(), "Vibrate on press").performClick();

        assertTrue(config().contains("local_players = 2"));
        a = open("Controls");
        assertTrue(selected(a, "2") && selected(a, "Always") && !selected(a, "Auto"));
        sliders = Ui.all(a.getWindow().getDecorView(), SeekBar.class);
        assertEquals(35, sliders.get(0).getProgress());
        assertEquals(140, sliders.get(1).getProgress());
        assertFalse(Ui.<Switch>find(a.getWindow().getDecorView(), "Vibrate on press").isChecked());
    }

    @Test
    public void videoTabWritesConfigAndKeepsOtherLines() throws Exception {
        ConfigToml.file(app).getParentFile().mkdirs();
        Files.writeString(ConfigToml.file(app).toPath(), "# runtime\n[gpu]\nvsync = true\n");
        LauncherActivity a = open("Video");
        assertTrue(selected(a, "Original 16:9") && selected(a, "1x (720p)"));
        Ui.click(a, "Fill screen");
        Ui.click(a, "2x (1440p)");
        Ui.click(a, "Mute audio");
        assertEquals("# runtime\n[gpu]\nvsync = true\npresent_letterbox = false\nresolution_scale = 2\n"
                + "audio_mute = true\n", config());
        a = open("Video");
        assertTrue(selected(a, "Fill screen") && selected(a, "2x (1440p)"));
        assertTrue(Ui.<Switch>find(a.getWindow().getDecorView(), "Mute audio").isChecked());
    }

    @Test
    public void anUnwritableConfigShowsTheErrorDialog() {
        ConfigToml.file(app).mkdirs();
        Ui.click(open("Video"), "3x");
        assertTrue(Ui.dialog().startsWith("Error|"));
    }

    @Test
    public void powerSwitchesAreSaved() {
        LauncherActivity a = open("Video");
        for (String s : new String[] {"Show FPS", "Cap display at 60 Hz", "Sustained performance", "CPU diagnostics log"}) {
            Ui.click(a, s);
        }
        PowerSettings ps = PowerSettings.load(app);
        assertTrue(ps.showFps && ps.cap60Hz && ps.sustained && ps.cpuDiagnostics);
    }

    @Test
    public void aboutTabSwitchesTheLanguageAndShowsTheVersion() {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Ui.click(c.get(), "About");
        assertTrue(Ui.texts(c.get()).contains("Version 1.0"));
        Ui.click(c.get(), "Português");
        c.recreate();
        List<String> t = Ui.texts(c.get());
        assertTrue(t.toString(), t.contains("Créditos") && t.contains("(disabled) JOGAR"));
        Ui.click(c.get(), "English");
        c.recreate();
        assertTrue(Ui.texts(c.get()).contains("Credits"));
        Ui.click(c.get(), "Device");
        c.recreate();
        assertEquals("", L10n.get(app));
        assertTrue(Ui.texts(c.get()).contains("Credits"));
    }
}
