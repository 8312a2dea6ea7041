/*
 * Lets the user edit config.toml as raw monospace text and writes it back only after a line-shape
 * check. onCreate reads the whole file into the field once, falling back to an empty editor if it
 * can't be read. save() checks every line before handing the bytes to ConfigToml.write, so
 * rejected text never reaches the file. The first bad line is named in a dialog, and a write ends
 * in a success or failure toast.
 */
package com.elvodor.castlecrashers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** config.toml as text; save accepts only blank, comment, section and "key = value" lines. */
public class SettingsEditorActivity extends Activity {
    private EditText text;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(L10n.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = UiKit.cardLayout(this);
        text = new EditText(this);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(13);
        try {
            text.setText(new String(Files.readAllBytes(ConfigToml.file(this).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            text.setText("");
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        // Zero height with weight 1 gives the scroll view all the height left after the save
        // button.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        TextView save = UiKit.primaryButton(this, getString(R.string.save));
        save.setOnClickListener(v -> save());
        root.addView(save, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setContentView(root);
    }

    private void save() {
        String s = text.getText().toString();
        // Limit -1 keeps trailing empty strings, so the count covers every line; those empty lines
        // are blank and pass.
        String[] lines = s.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i].trim();
            if (!l.isEmpty() && !l.startsWith("#") && !l.matches("\\[.+\\]") && !l.matches("[\\w.-]+\\s*=\\s*\\S.*")) {
                new AlertDialog.Builder(this).setTitle(R.string.invalid_line_title)
                        .setMessage(getString(R.string.invalid_line_msg, i + 1))
                        .setPositiveButton(R.string.ok, null).show();
                return;
            }
        }
        try {
            ConfigToml.write(this, s.getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // The exception goes to the crash log under the tag config-save; the user sees only
            // the long toast.
            CrashLog.write(this, "config-save", e);
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_LONG).show();
        }
    }
}
