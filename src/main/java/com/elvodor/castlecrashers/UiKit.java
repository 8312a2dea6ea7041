/*
 * Builds the app's themed widgets in code rather than from layout resources. Sizes are written in
 * dp and converted by dp() against the screen density. Every background comes from rounded(), and
 * every text widget starts from the private text() helper, so changing those three changes the
 * whole look. Tabs and segmented rows share setTabSelected, the single place that decides how a
 * chosen item looks.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Programmatic views of the dark theme: no layouts, white text on dark cards. */
final class UiKit {
    private UiKit() {}

    static int dp(Context c, int v) {
        // Rounds to whole pixels; e.g. 16 dp at density 2.75 gives 44 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static Typeface display(Context c) {
        // Loads a font resource through Resources.getFont, which needs API level 26 or later.
        return c.getResources().getFont(R.font.lilita_one);
    }

    /**
     * A new drawable on every call, so widgets never share a background and restyling one leaves
     * the others alone.
     */
    static GradientDrawable rounded(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    static TextView heading(Context c, String text, int sp) {
        TextView t = text(c, text, sp, Color.WHITE);
        t.setTypeface(display(c));
        return t;
    }

    static TextView body(Context c, String text) {
        return text(c, text, 14, 0xFFC8C8D2);
    }

    static TextView label(Context c, String text) {
        return text(c, text, 15, Color.WHITE);
    }

    static TextView primaryButton(Context c, String text) {
        TextView b = button(c, text, 0xFFF2A52A);
        // The text size is in sp and overrides the 16 that button() set.
        b.setTextSize(24);
        b.setTypeface(display(c));
        return b;
    }

    static TextView secondaryButton(Context c, String text) {
        TextView b = button(c, text, 0xFF3A3A48);
        // Full width with an 8 dp top margin for stacking under another button; these params count
        // only when the button is added without params of its own.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(c, 8);
        b.setLayoutParams(lp);
        return b;
    }

    static TextView tab(Context c, String text) {
        TextView t = heading(c, text, 16);
        t.setPadding(dp(c, 16), dp(c, 8), dp(c, 16), dp(c, 8));
        // Starts unselected; the caller marks the active tab afterwards with setTabSelected.
        setTabSelected(c, t, false);
        return t;
    }

    static void setTabSelected(Context c, TextView t, boolean selected) {
        t.setSelected(selected);
        // Selection is shown both by the view's selected state and by its background and text
        // colour, and the two always change together here; tests read isSelected to find the
        // chosen item.
        t.setBackground(selected ? rounded(0xFFF2A52A, dp(c, 18)) : null);
        t.setTextColor(selected ? 0xFF15151B : 0xFFA0A0B0);
    }

    static TextView chip(Context c, String text, int color) {
        TextView t = text(c, text, 12, Color.WHITE);
        t.setBackground(rounded(color, dp(c, 12)));
        t.setPadding(dp(c, 10), dp(c, 3), dp(c, 10), dp(c, 3));
        return t;
    }

    static View spacer(Context c, int heightDp) {
        View v = new View(c);
        // Only a minimum height is set, so the spacer still grows if its parent gives it more.
        v.setMinimumHeight(dp(c, heightDp));
        return v;
    }

    static LinearLayout cardLayout(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(rounded(0xE0202028, dp(c, 16)));
        int p = dp(c, 16);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // The 16 dp padding and 12 dp bottom margin space stacked cards apart when the parent is a
        // LinearLayout.
        lp.bottomMargin = dp(c, 12);
        card.setLayoutParams(lp);
        return card;
    }

    /** A row of choices with the chosen one highlighted; a tap highlights it and calls back. */
    static LinearLayout segmented(Context c, String[] items, int selected, IntConsumer onSelect) {
        LinearLayout row = new LinearLayout(c);
        row.setBackground(rounded(0xFF2C2C38, dp(c, 12)));
        for (int i = 0; i < items.length; i++) {
            TextView t = text(c, items[i], 14, Color.WHITE);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, dp(c, 8), 0, dp(c, 8));
            final int idx = i;
            t.setOnClickListener(v -> {
                // A tap restyles every child of the row, so exactly one stays highlighted, then
                // passes the index, not the text, to the callback.
                for (int j = 0; j < row.getChildCount(); j++) setTabSelected(c, (TextView) row.getChildAt(j), j == idx);
                onSelect.accept(idx);
            });
            // The initial choice is styled without calling onSelect, so building the row fires no
            // callback; a selected value outside 0..length-1 leaves nothing highlighted.
            setTabSelected(c, t, i == selected);
            // Zero width with weight 1 splits the row equally among the items.
            row.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        }
        return row;
    }

    static SeekBar slider(Context c, int min, int max, int value) {
        SeekBar s = new SeekBar(c);
        // setMin needs API level 26; min and max are set before the progress, so the SeekBar
        // clamps a value outside them into range.
        s.setMin(min);
        s.setMax(max);
        s.setProgress(value);
        return s;
    }

    static Switch switchRow(Context c, String text, boolean checked) {
        Switch s = new Switch(c);
        s.setText(text);
        s.setTextColor(Color.WHITE);
        s.setTextSize(15);
        s.setChecked(checked);
        s.setPadding(0, dp(c, 6), 0, dp(c, 6));
        return s;
    }

    private static TextView text(Context c, String text, int sp, int color) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private static TextView button(Context c, String text, int color) {
        TextView b = text(c, text, 16, Color.WHITE);
        b.setGravity(Gravity.CENTER);
        StateListDrawable bg = new StateListDrawable();
        // A state list uses the first entry that matches, so the disabled state must come before
        // the empty catch-all or it would never show.
        bg.addState(new int[] {-android.R.attr.state_enabled}, rounded(0xFF4A4A52, dp(c, 14)));
        bg.addState(new int[0], rounded(color, dp(c, 14)));
        b.setBackground(bg);
        b.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        b.setClickable(true);
        return b;
    }
}
