/*
 * Lists every key/value pair from the runtime's config file as a filterable list, rebuilding it
 * from disk on each keystroke in the search box. Values written exactly "true" or "false" become
 * switches that save on each toggle. Every other value becomes a tappable row that opens an edit
 * dialog. All writes go through set, which turns a failure into a crash-log entry and an error
 * dialog instead of a crash.
 */
package com.elvodor.castlecrashers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import java.util.Locale;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/** Every "key = value" of config.toml, searchable by key; each change goes through ConfigToml.set. */
public class AllSettingsActivity extends Activity {
    private LinearLayout list;
    private EditText search;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping with L10n before any resources are used makes every getString below resolve in
        // the app's chosen language.
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = UiKit.cardLayout(this);
        search = new EditText(this);
        search.setHint(R.string.search_hint);
        search.setSingleLine();
        // The list is filtered again after every change to the query text.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                fill();
            }
        });
        root.addView(search);
        root.addView(UiKit.body(this, getString(R.string.all_settings_hint)));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view take whatever height the search box and hint
        // leave, so a long list scrolls instead of pushing the layout off screen.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        setContentView(root);
        // The first fill runs with an empty query, which matches every key because every string
        // contains "".
        fill();
    }

    /**
     * Clears and rebuilds every row by rereading the file through ConfigToml.entries, so rows
     * always show what is on disk. Query and keys are lowercased with Locale.ROOT so matching does
     * not depend on the device language; e.g. the query "VS" matches any key containing "vs" in
     * any case.
     */
    private void fill() {
        list.removeAllViews();
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : ConfigToml.entries(this).entrySet()) {
            String key = e.getKey(), value = e.getValue();
            if (!key.toLowerCase(Locale.ROOT).contains(q)) continue;
            // Only these exact lowercase literals count as booleans; "True" or "1" falls through
            // to an editable text row.
            if (value.equals("true") || value.equals("false")) {
                Switch s = UiKit.switchRow(this, key, value.equals("true"));
                // A toggle saves at once and needs no refill, because the switch already shows its
                // new state.
                s.setOnCheckedChangeListener((v, on) -> set(key, on ? "true" : "false"));
                list.addView(s);
                continue;
            }
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, UiKit.dp(this, 8), 0, UiKit.dp(this, 8));
            row.addView(UiKit.label(this, key));
            // The raw literal is shown as stored, quotes included; an empty value gets a
            // placeholder so the row still has visible text to tap.
            row.addView(UiKit.body(this, value.isEmpty() ? getString(R.string.empty_tap_edit) : value));
            // key and value are captured when the row is built; after a save, fill rebuilds the
            // rows so later taps get the new value.
            row.setOnClickListener(v -> edit(key, value));
            list.addView(row);
        }
        // A single message row appears when nothing matches, including when the file is missing or
        // empty.
        if (list.getChildCount() == 0) list.addView(UiKit.body(this, getString(R.string.no_options)));
    }

    private void edit(String key, String value) {
        EditText input = new EditText(this);
        input.setHint(R.string.edit_hint);
        // The stored literal is prefilled as it is and written back verbatim after trimming, so
        // any quotes stay exactly as the user leaves them.
        input.setText(value);
        new AlertDialog.Builder(this).setTitle(key).setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    set(key, input.getText().toString().trim());
                    // Refill so the row shows the value just written.
                    fill();
                }).show();
    }

    /**
     * Any exception from the write, I/O or otherwise, is logged under "config-set" and reported in
     * a dialog, so a failed save never closes the screen.
     */
    private void set(String key, String literal) {
        try {
            ConfigToml.set(this, key, literal);
        } catch (Exception e) {
            CrashLog.write(this, "config-set", e);
            new AlertDialog.Builder(this).setTitle(R.string.error_title).setMessage(R.string.save_failed)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }
}
