/*
 * Draws eleven circular controls at positions stored as fractions of the view in the shared
 * config, and turns multi-touch into pad state. Each pointer is bound to the control it first
 * lands on and stays bound until it lifts. In play mode every handled event ends in report(),
 * which rebuilds the button mask from all bound pointers and passes it, the stick and both
 * triggers to the listener. In editing mode the same touches drag the bound control by rewriting
 * cfg.layout, and touches report nothing.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

/** The touch gamepad: a left stick, A B X Y, LB RB, LT RT, Back and Start, at the config's layout. */
class TouchControlsView extends View {
    interface Listener {
        void onOverlayKey(int which);

        void onState(int buttons, float lx, float ly, float lt, float rt);
    }

    /**
     * Control indices shared by every per-control array below, with A, B, X, Y, LB and RB at 1 to
     * 6; each array must keep eleven entries in this order.
     */
    private static final int STICK = 0, LT = 7, RT = 8, BACK = 9, START = 10;
    private static final String[] LABELS = {"", "A", "B", "X", "Y", "LB", "RB", "LT", "RT", "BACK", "START"};
    /** XInput bits; Back and Start go to the overlay as keys. */
    private static final int[] BITS = {0, 0x1000, 0x2000, 0x4000, 0x8000, 0x0100, 0x0200, 0, 0, 0x0020, 0x0010};
    /**
     * Base radii in dp, multiplied by cfg.scale for both drawing and hit tests; e.g. the stick's
     * 64 dp at scale 1.5 reaches 96 dp.
     */
    private static final int[] RADIUS_DP = {64, 30, 30, 30, 30, 30, 30, 26, 26, 22, 22};
    private static final int[] COLORS = {Color.GRAY, 0xFF3FAE49, 0xFFD8413A, 0xFF3E7BD9, 0xFFE8C22E,
            Color.GRAY, Color.GRAY, Color.GRAY, Color.GRAY, Color.DKGRAY, Color.DKGRAY};

    private final ControlsConfig cfg;
    private final boolean editing;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Pointer id to the control it holds. */
    private final SparseIntArray fingers = new SparseIntArray();
    private Listener listener;
    /**
     * Stick deflection per axis in -1..1, up positive; it persists between events and is zeroed
     * only when the stick's finger lifts or on releaseAll.
     */
    private float lx, ly;

    TouchControlsView(Context c, ControlsConfig cfg, boolean editing) {
        super(c);
        this.cfg = cfg;
        this.editing = editing;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(UiKit.display(c));
    }

    void setListener(Listener l) {
        listener = l;
    }

    /** Drops every finger and reports the zero state. */
    void releaseAll() {
        fingers.clear();
        lx = ly = 0;
        report();
        invalidate();
    }

    /**
     * Layout holds x,y pairs as fractions, so control i sits at layout[2i] times the width and
     * layout[2i+1] times the height; e.g. 0.5 on a 1000 px wide view gives x 500.
     */
    private float cx(int i) {
        return cfg.layout[i * 2] * getWidth();
    }

    private float cy(int i) {
        return cfg.layout[i * 2 + 1] * getHeight();
    }

    private float radius(int i) {
        return UiKit.dp(getContext(), RADIUS_DP[i]) * cfg.scale;
    }

    /**
     * A linear search over the bound pointers, true if any finger holds the control.
     */
    private boolean held(int control) {
        return fingers.indexOfValue(control) >= 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Held controls draw at full alpha and the rest at half; e.g. opacity 0.4 gives 102 held
        // and 51 idle, by integer halving.
        int alpha = Math.round(cfg.opacity * 255);
        paint.setTextSize(UiKit.dp(getContext(), 14) * cfg.scale);
        for (int i = 0; i < LABELS.length; i++) {
            paint.setColor(COLORS[i]);
            paint.setAlpha(held(i) ? alpha : alpha / 2);
            canvas.drawCircle(cx(i), cy(i), radius(i), paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(alpha);
            if (i == STICK) {
                // The knob is offset by the deflection times the radius; y is subtracted because
                // ly is up-positive while canvas y grows downward.
                canvas.drawCircle(cx(i) + lx * radius(i), cy(i) - ly * radius(i), radius(i) / 2.5f, paint);
            } else {
                // Moving the baseline by minus half of ascent plus descent centres the label
                // vertically on the circle.
                canvas.drawText(LABELS[i], cx(i), cy(i) - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int index = e.getActionIndex();
        int id = e.getPointerId(index);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                press(id, e.getX(index), e.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each one updates whatever control it
                // holds; move() ignores pointers bound to nothing.
                for (int p = 0; p < e.getPointerCount(); p++) move(e.getPointerId(p), e.getX(p), e.getY(p));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only the stick's finger resets the deflection; lifting a button leaves lx and ly
                // as they were.
                if (fingers.get(id, -1) == STICK) lx = ly = 0;
                fingers.delete(id);
                break;
            case MotionEvent.ACTION_CANCEL:
                // releaseAll reports and redraws by itself, so this returns before the shared
                // report below.
                releaseAll();
                return true;
            default:
                return true;
        }
        if (!editing) report();
        invalidate();
        return true;
    }

    private void press(int id, float x, float y) {
        // Controls are hit-tested in index order and the first circle containing the point wins,
        // so where circles overlap the lower index takes the touch; a press outside all of them
        // binds nothing.
        for (int i = 0; i < LABELS.length; i++) {
            if (Math.hypot(x - cx(i), y - cy(i)) > radius(i)) continue;
            fingers.put(id, i);
            // While editing, a press only binds the finger, so later moves drag that control.
            if (editing) return;
            if (cfg.haptics) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Back and Start fire once, on press, as overlay keys using their bit values; they
            // stay bound, so they draw as held, but report() leaves them out of the mask.
            if ((i == BACK || i == START) && listener != null) listener.onOverlayKey(BITS[i]);
            // Moving at once gives the stick its deflection from the first touch, without waiting
            // for a move event.
            move(id, x, y);
            return;
        }
    }

    private void move(int id, float x, float y) {
        int i = fingers.get(id, -1);
        if (i < 0) return;
        if (editing) {
            // Clamped to 0..1, so a dragged control's centre can't leave the view.
            cfg.layout[i * 2] = Math.max(0, Math.min(1, x / getWidth()));
            cfg.layout[i * 2 + 1] = Math.max(0, Math.min(1, y / getHeight()));
        } else if (i == STICK) {
            // Offsets are in radius units, and dividing by the larger of 1 and their length clamps
            // them to the unit circle while leaving smaller ones unchanged. E.g. a touch 80 dp
            // below a 96 dp stick gives ly -0.83, and one far above gives ly 1.
            float dx = (x - cx(i)) / radius(i), dy = (cy(i) - y) / radius(i);
            float len = Math.max(1f, (float) Math.hypot(dx, dy));
            lx = dx / len;
            ly = dy / len;
        }
    }

    private void report() {
        if (listener == null) return;
        int buttons = 0;
        for (int p = 0; p < fingers.size(); p++) {
            int i = fingers.valueAt(p);
            // The trigger entries have bit 0, so they add nothing here and go out as 1 or 0
            // trigger values instead.
            if (i != BACK && i != START) buttons |= BITS[i];
        }
        listener.onState(buttons, lx, ly, held(LT) ? 1 : 0, held(RT) ? 1 : 0);
    }
}
