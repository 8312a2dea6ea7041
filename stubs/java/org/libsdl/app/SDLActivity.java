package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java activity with the native game it starts (the engine, not rebuilt): it lays
 * out SDL's container and "runs main" by logging (tag "SDL") what SDL would call, with its arguments.
 */
public class SDLActivity extends Activity {
    public static boolean mBrokenLibraries;
    protected static ViewGroup mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No native libraries to load here, so none can fail.
        mBrokenLibraries = false;
        // Unlike SDL, which adds its drawing surface to this layout and runs the main function on
        // a separate thread, this stub leaves the layout empty and only logs.
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        String[] libraries = getLibraries();
        Log.v("SDL", "Running main function " + getMainFunction() + " from library "
                + libraries[libraries.length - 1]);
        for (String arg : getArguments()) Log.v("SDL", "Argument: " + arg);
    }
}
