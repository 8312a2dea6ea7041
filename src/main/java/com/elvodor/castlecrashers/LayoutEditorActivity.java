/*
 * Shows the touch gamepad in editing mode over the whole screen, with a bar of help text, a
 * restore button and a save button centred at the top. The view drags controls by writing into
 * cfg.layout of the same ControlsConfig loaded here. Restore therefore only has to swap that array
 * and redraw, and save persists the object and closes the screen. Nothing is written on any other
 * way out, so leaving without save drops the edits.
 */
package com.elvodor.castlecrashers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Drag the touch controls into place; save keeps the layout for the game screen. */
public class LayoutEditorActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ControlsConfig cfg = ControlsConfig.load(this);
        FrameLayout root = new FrameLayout(this);
        TouchControlsView view = new TouchControlsView(this, cfg, true);
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(UiKit.body(this, getString(R.string.editor_help)));
        TextView restore = UiKit.secondaryButton(this, getString(R.string.restore_default));
        restore.setOnClickListener(v -> {
            // A clone, because the view writes dragged positions straight into cfg.layout; sharing
            // DEFAULT_LAYOUT would let the next drag change the defaults themselves.
            cfg.layout = ControlsConfig.DEFAULT_LAYOUT.clone();
            view.invalidate();
        });
        bar.addView(restore);
        TextView save = UiKit.primaryButton(this, getString(R.string.save));
        save.setOnClickListener(v -> {
            cfg.save(this);
            finish();
        });
        bar.addView(save);
        root.addView(bar, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }
}
