package com.elvodor.castlecrashers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launches LauncherActivity as Android does and prints the texts it shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowLauncher {
    @Test
    public void start() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(a.getWindow().getDecorView());
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v.isEnabled() ? "" : "(disabled) ") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
