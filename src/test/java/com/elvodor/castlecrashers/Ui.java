/*
 * Test helpers for Robolectric. They read and tap an activity's views by their text, run the main
 * looper so posted work completes, and answer file pickers with files written to the app cache.
 * They can also add a fake gamepad and build PNG, XEX and STFS byte images for tests to import.
 * click, confirm and await idle the main looper after acting, but pick leaves that to the caller.
 * game builds on stfs and xex, so one title ID is shared by the package header and its
 * default.xex.
 */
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
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a screen shows, taps by text, picked files, packages as a console dumps them. */
final class Ui {
    /**
     * Used by game as both the package's title ID and the one inside its default.xex, so the two
     * always agree.
     */
    static final int TITLE = 0x58410A5C;

    private Ui() {}

    static <T extends View> List<T> all(Activity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    /**
     * Walks the tree depth-first, adding a parent before its children, so results follow view-tree
     * order and find returns the first visible match in that order.
     */
    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    /** The visible texts, "(disabled) " before those of disabled views. */
    static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : all(a, TextView.class)) {
            if (t.isShown() && t.getText().length() > 0) out.add((t.isEnabled() ? "" : "(disabled) ") + t.getText());
        }
        return out;
    }

    /**
     * The whole text must match exactly, and hidden views are skipped; on failure the message
     * lists what texts does see.
     */
    static TextView find(Activity a, String text) {
        for (TextView t : all(a, TextView.class)) if (t.isShown() && t.getText().toString().equals(text)) return t;
        throw new AssertionError("no " + text + " in " + texts(a));
    }

    static void click(Activity a, String text) {
        find(a, text).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times, every 10 ms plus an idle pass, then returns without error on
     * timeout, so the caller must check the condition itself afterwards.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Answers the picker that the button opens; the looper is not run. */
    static void pick(Activity a, String button, File... files) {
        click(a, button);
        // The click must have started an activity for result; replying with that same request
        // intent lets the shadow pair the result with its request code.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent, data = new Intent();
        if (files.length == 1) data.setData(Uri.fromFile(files[0]));
        for (File f : files) {
            ClipData.Item item = new ClipData.Item(Uri.fromFile(f));
            if (data.getClipData() == null) data.setClipData(new ClipData("", new String[] {"*/*"}, item));
            else data.getClipData().addItem(item);
        }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** The latest dialog's title and message. */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Joined with "|", so a title "Error" and message "Bad" read "Error|Bad".
        return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String string(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    static File file(String name, byte[] data) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    static void gamepad(int id) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(
                new InputDevice.Builder().setId(id).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
    }

    static byte[] png(int color) {
        // A solid 32x32 image; PNG ignores the quality argument.
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** An XEX2 whose execution info names the title ID. */
    static byte[] xex(int titleId) {
        // A zeroed 0x30-byte buffer with a few ints at fixed offsets; the title ID is its last
        // int, at 0x2C.
        return ByteBuffer.allocate(0x30).putInt(0x58455832).putInt(0x14, 1).putInt(0x18, 0x00040006)
                .putInt(0x1C, 0x20).putInt(0x2C, titleId).array();
    }

    /** The game's package with default.xex and one more file. */
    static byte[] game(String file, String text) {
        return stfs("CON ", GameImporter.TYPE_ARCADE, TITLE, "CASTLE CRASHERS", "default.xex", xex(TITLE), file, text);
    }

    /**
     * A read-only STFS package of paths and contents; a path ending in "/" is a folder, which comes
     * before its files. One file table block, then each file in consecutive blocks.
     */
    static byte[] stfs(String magic, int type, int titleId, String title, Object... files) {
        // A fixed 1 MiB buffer; contents that reach past it throw BufferOverflowException, and
        // every field after the magic is written at an absolute offset.
        ByteBuffer b = ByteBuffer.allocate(0x100000);
        b.put(magic.getBytes()).putInt(0x340, 0x971A).putInt(0x344, type).putInt(0x360, titleId)
                .put(0x37B, (byte) 1).put(0x37C, (byte) 1);
        b.put(0x411, (title + " Pack").getBytes(StandardCharsets.UTF_16BE))
                .put(0x1691, title.getBytes(StandardCharsets.UTF_16BE));
        byte[] thumb = png(0xFF2040C0), titleThumb = png(0xFFC04020);
        // Each thumbnail must stay under 0x4000 bytes, or it runs into the next one at 0x571A.
        b.putInt(0x1712, thumb.length).putInt(0x1716, titleThumb.length).put(0x171A, thumb).put(0x571A, titleThumb);
        List<String> paths = new ArrayList<>();
        // files alternates path and content; block numbers data blocks from 1, and the table entry
        // for pair n sits at 0xB000 + n*0x40, so 64 entries fill the table before file data begins
        // at 0xC000.
        for (int i = 0, block = 1; i < files.length; i += 2) {
            String path = ((String) files[i]).replaceAll("/$", "");
            // String contents use the platform default charset; anything other than a String must
            // be a byte[], or the cast fails.
            byte[] data = files[i + 1] instanceof String ? ((String) files[i + 1]).getBytes() : (byte[]) files[i + 1];
            int e = 0xB000 + i * 0x20, slash = path.lastIndexOf('/');
            String name = path.substring(slash + 1);
            // The low bits hold the name length, so names must be under 64 characters; 0x80 marks
            // a folder, seen as a path that lost its trailing "/". The parent index is -1 at the
            // top level and otherwise the folder's earlier position in paths, which is why a
            // folder must precede its files. Block 1 data lands at 0xA000 + 2*0x1000 = 0xC000.
            b.put(e, name.getBytes()).put(e + 0x28, (byte) (name.length() | 0x40
                    | (path.equals(files[i]) ? 0 : 0x80))).put(e + 0x2F, (byte) block)
                    .putShort(e + 0x32, (short) (slash < 0 ? -1 : paths.indexOf(path.substring(0, slash))))
                    .putInt(e + 0x34, data.length).put(0xA000 + (block + 1) * 0x1000, data);
            // An empty file still takes one block, and an exact multiple also gets an extra one:
            // 0x1800 bytes take 2 blocks, 0x2000 take 3.
            block += data.length / 0x1000 + 1;
            paths.add(path);
        }
        return b.array();
    }
}
