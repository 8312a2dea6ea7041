package com.elvodor.castlecrashers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helpers: what a screen shows, taps by text, picked files, and packages as a console dumps them. */
final class Ui {
    private Ui() {}

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add((v.isEnabled() ? "" : "(disabled) ") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** Connects a physical gamepad. */
    static InputDevice gamepad(int id, String name) {
        InputDevice d = new InputDevice.Builder().setId(id).setName(name)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(d);
        return d;
    }

    static <T extends View> T find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view " + text + " in " + texts(a));
        v.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Taps the button that opens the picker, then answers it with the given files; the looper is not run. */
    static void pick(Activity a, String button, File... files) {
        click(a, button);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        if (files.length == 1) data.setData(Uri.fromFile(files[0]));
        for (File f : files) {
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            if (data.getClipData() == null) data.setClipData(new ClipData("picked", new String[] {"*/*"}, item));
            else data.getClipData().addItem(item);
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The latest dialog's title and message. */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    static String string(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    static File file(String name, byte[] data) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
        return f;
    }

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An XEX2 whose execution info names the title ID. */
    static byte[] xex(int titleId) {
        return ByteBuffer.allocate(0x38).putInt(0x58455832).putInt(0x14, 1).putInt(0x18, 0x00040006)
                .putInt(0x1C, 0x20).putInt(0x2C, titleId).array();
    }

    /**
     * A read-only STFS package; paths ending in "/" are folders, a file's parent must come before
     * it. Files sit in consecutive blocks after the one file table block.
     */
    static byte[] stfs(String magic, int type, int titleId, String title, Object... pathsAndData) {
        int n = pathsAndData.length / 2, blocks = 1;
        for (int i = 0; i < n; i++) blocks += data(pathsAndData[i * 2 + 1]).length / 0x1000 + 1;
        ByteBuffer b = ByteBuffer.allocate(0xA000 + (blocks + 1) * 0x1000);
        b.put(magic.getBytes(StandardCharsets.US_ASCII)).putInt(0x340, 0x971A).putInt(0x344, type)
                .putInt(0x360, titleId).put(0x37B, (byte) 1).put(0x37C, (byte) 1);
        put(b, 0x411, (title + " Pack").getBytes(StandardCharsets.UTF_16BE));
        put(b, 0x1691, title.getBytes(StandardCharsets.UTF_16BE));
        byte[] thumb = png(0xFF2040C0), titleThumb = png(0xFFC04020);
        b.putInt(0x1712, thumb.length).putInt(0x1716, titleThumb.length);
        put(b, 0x171A, thumb);
        put(b, 0x571A, titleThumb);
        List<String> paths = new ArrayList<>();
        int block = 1;
        for (int i = 0; i < n; i++) {
            String path = (String) pathsAndData[i * 2];
            byte[] data = data(pathsAndData[i * 2 + 1]);
            boolean dir = path.endsWith("/");
            String clean = dir ? path.substring(0, path.length() - 1) : path;
            int slash = clean.lastIndexOf('/');
            String name = clean.substring(slash + 1);
            int e = 0xB000 + i * 0x40;
            put(b, e, name.getBytes(StandardCharsets.US_ASCII));
            b.put(e + 0x28, (byte) (name.length() | 0x40 | (dir ? 0x80 : 0)));
            b.put(e + 0x2F, (byte) block).putShort(e + 0x32,
                    (short) (slash < 0 ? 0xFFFF : paths.indexOf(clean.substring(0, slash))));
            b.putInt(e + 0x34, data.length);
            put(b, 0xA000 + (block + 1) * 0x1000, data);
            block += data.length / 0x1000 + 1;
            paths.add(clean);
        }
        return b.array();
    }

    private static byte[] data(Object o) {
        return o instanceof byte[] ? (byte[]) o : ((String) o).getBytes(StandardCharsets.UTF_8);
    }

    private static void put(ByteBuffer b, int off, byte[] data) {
        for (int i = 0; i < data.length; i++) b.put(off + i, data[i]);
    }
}
