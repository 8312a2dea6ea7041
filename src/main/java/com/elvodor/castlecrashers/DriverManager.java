/*
 * Installs, lists, removes and selects custom Vulkan driver packages stored under files/drivers.
 * install unzips into a scratch folder, checks meta.json and the named library, then renames the
 * scratch folder into place. installed reads every non-hidden folder back through the same
 * meta.json parser. The chosen driver is only an ID in the "drivers" preferences, and selected
 * resolves it against what is installed, so a deleted folder simply yields null.
 */
package com.elvodor.castlecrashers;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Custom Vulkan driver packages: a zip of meta.json and the library, kept in files/drivers/ID. */
final class DriverManager {
    private DriverManager() {}

    static final class Driver {
        /**
         * id is the folder name, not a field of meta.json.
         */
        final String id, name, version, description, libraryName;
        final File dir;

        Driver(File dir, JSONObject meta) throws JSONException {
            this.dir = dir;
            id = dir.getName();
            // name and libraryName are required, since getString throws JSONException when they
            // are absent; version and description are optional and are "" when absent.
            name = meta.getString("name");
            version = meta.optString("driverVersion");
            description = meta.optString("description");
            libraryName = meta.getString("libraryName");
        }
    }

    static Driver install(Context c, Uri uri) throws IOException {
        File root = root(c);
        // The dot prefix keeps installed() from ever listing a half-finished install.
        File tmp = new File(root, ".install");
        // Clears anything left by an earlier interrupted install.
        GameImporter.deleteRecursive(tmp);
        try {
            tmp.mkdirs();
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                ZipInputStream zip = new ZipInputStream(in);
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    File out = new File(tmp, e.getName());
                    // Folder entries are skipped; the parent folders of each file are created just
                    // below.
                    if (e.isDirectory()) continue;
                    out.getParentFile().mkdirs();
                    try (OutputStream o = new FileOutputStream(out)) {
                        zip.transferTo(o);
                    }
                }
            }
            // The checks run in order: missing meta.json, then unparsable or incomplete meta, then
            // missing library, each with its own message.
            if (!new File(tmp, "meta.json").isFile()) throw GameImporter.error(c, R.string.err_driver_no_meta);
            Driver d = driver(tmp);
            if (d == null) throw GameImporter.error(c, R.string.err_driver_bad_meta);
            if (!new File(tmp, d.libraryName).isFile()) throw GameImporter.error(c, R.string.err_driver_no_lib);
            // The folder name joins name and version and turns every character outside letters,
            // digits, '.', '_' and '-' into '_'; e.g. "Mesa Turnip" with "1.0/rc" gives
            // "Mesa_Turnip-1.0_rc", and a missing version gives "Mesa_Turnip-".
            File dir = new File(root, (d.name + "-" + d.version).replaceAll("[^A-Za-z0-9._-]", "_"));
            // A driver with the same name and version replaces the earlier install.
            GameImporter.deleteRecursive(dir);
            if (!tmp.renameTo(dir)) throw new IOException("cannot move " + tmp);
            // The driver is reread from its final folder, so dir and id describe where it now
            // lives.
            return driver(dir);
        } finally {
            // After a successful rename tmp no longer exists and this does nothing; on failure it
            // removes the partial extraction.
            GameImporter.deleteRecursive(tmp);
        }
    }

    static List<Driver> installed(Context c) {
        List<Driver> out = new ArrayList<>();
        // The hidden .install folder is skipped, and folders whose meta.json fails to parse are
        // left out below.
        File[] dirs = root(c).listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) return out;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            Driver d = driver(dir);
            if (d != null) out.add(d);
        }
        return out;
    }

    static void remove(Context c, Driver d) {
        GameImporter.deleteRecursive(d.dir);
        // Removing the selected driver also clears the selection, so selected() cannot point at
        // it.
        if (d.id.equals(selectedId(c))) select(c, null);
    }

    static void select(Context c, String id) {
        // Storing null clears the choice; selectedId then returns its null default.
        c.getSharedPreferences("drivers", Context.MODE_PRIVATE).edit().putString("selected", id).apply();
    }

    static String selectedId(Context c) {
        return c.getSharedPreferences("drivers", Context.MODE_PRIVATE).getString("selected", null);
    }

    static Driver selected(Context c) {
        String id = selectedId(c);
        // A null or stale id matches nothing, so the result is null.
        for (Driver d : installed(c)) if (d.id.equals(id)) return d;
        return null;
    }

    private static File root(Context c) {
        return new File(c.getFilesDir(), "drivers");
    }

    private static Driver driver(File dir) {
        try {
            return new Driver(dir, new JSONObject(new String(
                    Files.readAllBytes(new File(dir, "meta.json").toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            // Any read or JSON failure gives null, which install and installed treat as "not a
            // driver".
            return null;
        }
    }
}
