package com.elvodor.castlecrashers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(UiKit.body(this, getString(R.string.editor_help)));
        TextView restore = UiKit.secondaryButton(this, getString(R.string.restore_default));
        restore.setOnClickListener(v -> {
            cfg.layout = ControlsConfig.DEFAULT_LAYOUT.clone();
            view.invalidate();
        });
        bar.addView(restore, new LinearLayout.LayoutParams(-2, -2));
        TextView save = UiKit.primaryButton(this, getString(R.string.save));
        save.setOnClickListener(v -> {
            cfg.save(this);
            finish();
        });
        bar.addView(save, new LinearLayout.LayoutParams(-2, -2));
        root.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }
}
