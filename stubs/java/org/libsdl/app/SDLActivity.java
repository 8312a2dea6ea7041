package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java activity together with the native game it starts (SDL and the game
 * runtime are the engine and are not rebuilt here). It lays out SDL's full-screen container and
 * "runs main" by logging, under the tag "SDL", the library and function SDL would call and the
 * arguments it would pass.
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
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        String[] libraries = getLibraries();
        Log.v("SDL", "Running main function " + getMainFunction() + " from library "
                + libraries[libraries.length - 1]);
        for (String arg : getArguments()) Log.v("SDL", "Argument: " + arg);
    }
}
