/*
 * Turns the player's Xbox 360 package into the files/game folder the runtime runs from, and
 * defines the files/user folder that other classes share. importPackage opens the package as Stfs,
 * checks header fields and extracts every file into files/game.import. It then checks
 * default.xex's title ID against the header, saves the banner and box-art images, and only then
 * swaps the new folder in for the old one. Stfs does all reading with positional reads on the
 * picked file and maps STFS block numbers to file offsets. DlcManager also uses Stfs, xexTitleId
 * and error.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Imports the game from the player's Xbox 360 package (STFS) into files/game. */
final class GameImporter {
    /**
     * Compared, ignoring case, with the title name in the package header.
     */
    static final String TITLE = "Castle Crashers";
    static final int TYPE_ARCADE = 0x000D0000;
    static final int TYPE_DLC = 0x00000002;

    private GameImporter() {}

    static final class Result {
        final String message;

        Result(String m) {
            message = m;
        }
    }

    /**
     * Called once per extracted file, with done running from 1 to total, on the thread that called
     * importPackage.
     */
    interface Progress {
        void onFile(int done, int total, String file);
    }

    static File gameDir(Context c) {
        return new File(c.getFilesDir(), "game");
    }

    static File userDir(Context c) {
        return new File(c.getFilesDir(), "user");
    }

    /**
     * Only default.xex is checked; the other game files are not.
     */
    static boolean isImported(Context c) {
        return new File(gameDir(c), "default.xex").isFile();
    }

    static Result importPackage(Context c, Uri uri, Progress progress) throws IOException {
        File tmp = new File(c.getFilesDir(), "game.import");
        // Clears anything left by an interrupted import.
        deleteRecursive(tmp);
        try (Stfs pkg = new Stfs(c, uri)) {
            // 0x80000000 bytes is 2 GiB.
            if (pkg.size > 0x80000000L) throw error(c, R.string.err_file_too_big);
            if (!pkg.isPackage() || pkg.u32(0x344) != TYPE_ARCADE) throw error(c, R.string.err_not_game_pkg);
            if (!pkg.utf16(0x1691).equalsIgnoreCase(TITLE)) throw error(c, R.string.err_not_cc);
            int files = pkg.extract(tmp, progress);
            File xex = new File(tmp, "default.xex");
            if (!xex.isFile()) throw error(c, R.string.err_core_missing);
            // Ties the extracted executable to the package: the XEX title ID must equal the header
            // word at 0x360. A file without execution info gives -1, which never matches.
            if (xexTitleId(xex) != pkg.u32(0x360)) throw error(c, R.string.err_core_mismatch);
            // Image lengths come from header words; saveImage skips lengths outside 1..0x4000,
            // which leaves that art file absent.
            pkg.saveImage(0x171A, pkg.u32(0x1712), new File(tmp, "banner.png"));
            pkg.saveImage(0x571A, pkg.u32(0x1716), new File(tmp, "boxart.png"));
            // The old game is deleted only after every check has passed.
            deleteRecursive(gameDir(c));
            if (!tmp.renameTo(gameDir(c))) throw new IOException("cannot move " + tmp);
            return new Result(c.getString(R.string.import_result, files));
        } finally {
            // After a successful rename tmp no longer exists; otherwise this removes the partial
            // extraction.
            deleteRecursive(tmp);
        }
    }

    static void importSettings(Context c, Uri uri) throws IOException {
        byte[] data;
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            // Reading one byte past the 64 KiB limit detects an oversized file without reading the
            // whole stream: 65,537 bytes are rejected, 65,536 are accepted.
            data = in.readNBytes(64 * 1024 + 1);
        }
        if (data.length > 64 * 1024) throw error(c, R.string.err_config_too_big);
        // Replaces config.toml as a whole, with no check of its contents.
        ConfigToml.write(c, data);
    }

    static void deleteRecursive(File f) {
        // Children are deleted first because a non-empty folder cannot be deleted. For a plain or
        // missing file, listFiles is null and only delete runs, which simply fails for a missing
        // file.
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteRecursive(child);
        f.delete();
    }

    /** The title ID of an XEX2's execution info, or -1 where it has none. */
    static long xexTitleId(File xex) {
        ByteBuffer b;
        try {
            b = ByteBuffer.wrap(Files.readAllBytes(xex.toPath()));
        } catch (IOException e) {
            return -1;
        }
        if (b.limit() < 0x18 || b.getInt(0) != 0x58455832) return -1; // "XEX2"
        // The pair count is at 0x14, followed by 8-byte key/value pairs from 0x18. The bound stops
        // at the last pair that fits in the file, so a corrupt count cannot read past the end.
        for (int i = 0; i < b.getInt(0x14) && 0x20 + i * 8 <= b.limit(); i++) {
            int value = b.getInt(0x1C + i * 8);
            // The value for key 0x00040006 is an offset. It must be non-negative and leave 16
            // bytes, because the title ID is read at offset + 12.
            if (b.getInt(0x18 + i * 8) == 0x00040006 && value >= 0 && value + 16 <= b.limit()) {
                // Masking to unsigned makes the result compare equal with Stfs.u32 values.
                return b.getInt(value + 12) & 0xFFFFFFFFL;
            }
        }
        return -1;
    }

    static IOException error(Context c, int res) {
        return new IOException(c.getString(res));
    }

    /** An STFS package read through positional reads of the picked file. */
    static final class Stfs implements Closeable {
        private final ParcelFileDescriptor pfd;
        private final FileChannel channel;
        final long size;

        Stfs(Context c, Uri uri) throws IOException {
            try {
                // Any failure to open the file gets the same message for the user.
                pfd = c.getContentResolver().openFileDescriptor(uri, "r");
            } catch (Exception e) {
                throw error(c, R.string.err_open_file);
            }
            if (pfd == null) throw error(c, R.string.err_open_file);
            channel = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            size = channel.size();
        }

        /** Past the end of the file, bytes read as zero. */
        byte[] read(long off, int len) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(len);
            // Loops until the buffer is full or a read returns 0 or -1 at the end of the file;
            // e.g. 4 bytes at size-2 give two file bytes, then two zeros. Positional reads leave
            // the channel's position unchanged.
            while (b.hasRemaining() && channel.read(b, off + b.position()) > 0) { }
            return b.array();
        }

        long u32(long off) throws IOException {
            // Big-endian, because ByteBuffer defaults to that, and masked to 0..0xFFFFFFFF.
            return ByteBuffer.wrap(read(off, 4)).getInt() & 0xFFFFFFFFL;
        }

        boolean isPackage() throws IOException {
            String magic = new String(read(0, 4), StandardCharsets.US_ASCII);
            // Only these three four-character magics are accepted.
            return magic.equals("CON ") || magic.equals("LIVE") || magic.equals("PIRS");
        }

        /** A NUL-padded UTF-16BE name of 0x80 bytes. */
        String utf16(long off) throws IOException {
            // The 0x80 bytes hold 64 UTF-16 units; everything from the first NUL on is dropped.
            return new String(read(off, 0x80), StandardCharsets.UTF_16BE).replaceAll("\0.*", "");
        }

        void saveImage(long off, long len, File to) throws IOException {
            // Lengths outside 1..0x4000 are skipped silently, so no file is written.
            if (len <= 0 || len > 0x4000) return;
            try (OutputStream o = new FileOutputStream(to)) {
                o.write(read(off, (int) len));
            }
        }

        /** Extracts every file, folders kept; returns how many files there were. */
        int extract(File to, Progress progress) throws IOException {
            // The header word at 0x340 is rounded up to the next 0x1000 boundary, e.g. 0xAD0E
            // becomes 0xB000; offset counts blocks from here.
            long dataStart = (u32(0x340) + 0xFFF) & ~0xFFFL;
            // shift is 0 when the low bit of byte 0x37B is set and 1 otherwise; offset counts
            // every skipped hash table as 1 << shift blocks, i.e. one block or two.
            int shift = (read(0x37B, 1)[0] & 1) != 0 ? 0 : 1;
            byte[] h = read(0x37C, 5);
            // The table-block count is a little-endian 16-bit number at 0x37C; the first table
            // block number follows as 24-bit little-endian at 0x37E.
            int tableBlocks = (h[0] & 0xFF) | (h[1] & 0xFF) << 8;
            int first = le24(h, 2);
            List<byte[]> entries = new ArrayList<>();
            table:
            for (int i = 0; i < tableBlocks; i++) {
                // Each table block holds 64 entries of 0x40 bytes.
                byte[] block = read(offset(dataStart, shift, first + i), 0x1000);
                for (int e = 0; e < 64; e++) {
                    // An entry whose first byte is zero ends the whole table, not just this block.
                    if (block[e * 0x40] == 0) break table;
                    byte[] entry = new byte[0x40];
                    System.arraycopy(block, e * 0x40, entry, 0, 0x40);
                    entries.add(entry);
                }
            }
            List<byte[]> files = new ArrayList<>();
            // Bit 0x80 of byte 0x28 marks a folder. Folders stay in entries so that parent indices
            // still resolve, but only files are extracted.
            for (byte[] e : entries) if ((e[0x28] & 0x80) == 0) files.add(e);
            to.mkdirs();
            for (int i = 0; i < files.size(); i++) {
                byte[] e = files.get(i);
                String path = path(entries, e);
                File out = new File(to, path);
                out.getParentFile().mkdirs();
                // The size is big-endian at 0x34; the start block is 24-bit little-endian at 0x2F.
                long left = ByteBuffer.wrap(e, 0x34, 4).getInt() & 0xFFFFFFFFL;
                try (OutputStream o = new FileOutputStream(out)) {
                    // Blocks are read as consecutive numbers from the start block, and the last
                    // chunk is shorter; e.g. 0x2800 bytes are read as 0x1000, 0x1000, then 0x800.
                    for (int n = le24(e, 0x2F); left > 0; n++) {
                        int len = (int) Math.min(0x1000, left);
                        o.write(read(offset(dataStart, shift, n), len));
                        left -= len;
                    }
                }
                progress.onFile(i + 1, files.size(), path);
            }
            return files.size();
        }

        private static String path(List<byte[]> entries, byte[] e) {
            // The name length is in the low 6 bits of byte 0x28, so at most 63 characters, and the
            // name bytes start at offset 0.
            String name = new String(e, 0, e[0x28] & 0x3F, StandardCharsets.US_ASCII);
            int parent = (e[0x32] & 0xFF) << 8 | (e[0x33] & 0xFF);
            // The parent index is big-endian at 0x32. 0xFFFF or an out-of-range index means top
            // level; otherwise the parent's path is built recursively as a prefix.
            return parent == 0xFFFF || parent >= entries.size()
                    ? name : path(entries, entries.get(parent)) + "/" + name;
        }

        private static int le24(byte[] b, int off) {
            return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16;
        }

        /** File offset of data block n, past the hash tables between data blocks. */
        private static long offset(long dataStart, int shift, long n) {
            // With shift 0: block 0 gives b = 1, because one table comes first. Block 0xA9 gives
            // 0xAA. Block 0xAA gives 0xAD, because the (n + 0xAA) / 0xAA term steps to 2 and the n
            // ≥ 0xAA term adds 1. With shift 1, block 0 gives b = 2.
            long b = n + (((n + 0xAA) / 0xAA) << shift);
            if (n >= 0xAA) b += ((n + 0x70E4) / 0x70E4) << shift;
            if (n >= 0x70E4) b += 1L << shift;
            // Blocks are 0x1000 bytes each.
            return dataStart + b * 0x1000;
        }

        @Override
        public void close() throws IOException {
            // The channel is closed before the descriptor it reads from.
            channel.close();
            pfd.close();
        }
    }
}
