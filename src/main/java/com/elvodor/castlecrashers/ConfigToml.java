/*
 * Reads and writes the runtime's settings file as plain lines rather than through a TOML parser.
 * entries maps every "key = value" line outside comments and section headers, getInt and getBool
 * parse one value with fallbacks, and set rewrites the file line by line. Every call rereads the
 * file, so there is no cached state to go stale, and a missing or unreadable file reads as empty.
 */
package com.elvodor.castlecrashers;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The game runtime's settings file, config.toml in the user folder: one "key = value" a line. */
final class ConfigToml {
    private ConfigToml() {}

    static File file(Context c) {
        return new File(GameImporter.userDir(c), "config.toml");
    }

    /** Every "key = value" line, in file order. */
    static Map<String, String> entries(Context c) {
        // LinkedHashMap keeps first-seen order; a key repeated later keeps its first position but
        // takes the last value.
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : lines(c)) {
            int eq = line.indexOf('=');
            String t = line.trim();
            // eq > 0 rejects lines with no '=' and lines that start with '='. The comment and
            // header checks use the trimmed line, so indented ones are skipped too.
            if (eq > 0 && !t.startsWith("#") && !t.startsWith("[")) {
                out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return out;
    }

    static int getInt(Context c, String key, int def) {
        try {
            // A missing key passes null to Integer.parseInt, which throws NumberFormatException
            // just as a non-number does, so both fall back to def.
            return Integer.parseInt(entries(c).get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean getBool(Context c, String key, boolean def) {
        String v = entries(c).get(key);
        // "true" gives true and "false" gives false; anything else, including a missing key, gives
        // def.
        return "true".equals(v) || (!"false".equals(v) && def);
    }

    /** Replaces the key's line, else appends "key = literal". */
    static void set(Context c, String key, String literal) throws IOException {
        List<String> lines = lines(c);
        String line = key + " = " + literal;
        boolean found = false;
        // Every line with a matching key is replaced, not just the first, so duplicates all take
        // the new value; all other lines are kept unchanged.
        for (int i = 0; i < lines.size(); i++) {
            int eq = lines.get(i).indexOf('=');
            if (eq > 0 && lines.get(i).substring(0, eq).trim().equals(key)) {
                lines.set(i, line);
                found = true;
            }
        }
        if (!found) lines.add(line);
        // Lines are rejoined with "\n" plus a final newline, whatever line endings the file had
        // before.
        write(c, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces the whole file, creating the user folder. */
    static void write(Context c, byte[] data) throws IOException {
        File f = file(c);
        // mkdirs lets the first write succeed before the user folder exists.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * Returns a mutable copy so set can edit and append to it. On IOException, such as when there
     * is no file yet, it returns an empty list, so set then creates a one-line file.
     */
    private static List<String> lines(Context c) {
        try {
            return new ArrayList<>(Files.readAllLines(file(c).toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
