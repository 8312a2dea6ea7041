package com.elvodor.castlecrashers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launches LauncherActivity as Android does and prints the texts it shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowLauncher {
    @Test
    public void start() {
        Ui.texts(Robolectric.buildActivity(LauncherActivity.class).setup().get()).forEach(System.out::println);
    }
}
