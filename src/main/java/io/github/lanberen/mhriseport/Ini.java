/*
 * Keeps mhr.ini's settings in an insertion-ordered map that mirrors the file. The constructor
 * loads the file, then folds a legacy driver_env.txt into it. set and setEnv reload from disk
 * before editing, so changes written since construction are kept, then rewrite the whole file
 * through a temp file and an atomic move. Keys starting with "env." hold driver environment
 * variables, handed out as KEY=VALUE strings. With a null folder nothing is read or written.
 */
package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the mhr.ini in the folder: name = value per line,
// "on", "true", "yes" and anything non-zero read as on.
// a key with no line falls back to a plain flag file of that name.
final class Ini {
    static final String NAME = "mhr.ini";

    private static final String HEADER =
        "# MH Rise port settings, written by the settings menu."
        + " name = value; 1 is on.";

    private final File folder;

    /**
     * Insertion order means a save writes keys back in the order they were read, with new keys at
     * the end.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    Ini(File folder) {
        this.folder = folder;
        load();
        if (folder != null) {
            // Runs after load because the migration merges onto the env.* entries already loaded.
            migrateDriverEnv();
        }
    }

    private void load() {
        values.clear();
        if (folder == null) return;
        try {
            // Bytes that aren't UTF-8 (a hand edit) decode as U+FFFD rather than failing the read,
            // which would leave the settings empty for the next save() to write over.
            for (String line : new String(Files.readAllBytes(new File(folder, NAME).toPath()),
                    StandardCharsets.UTF_8).split("\\R")) {
                line = line.trim();
                int eq = line.indexOf('=');
                // eq <= 0 drops lines with no '=' and lines with an empty key; a repeated key
                // keeps its last value.
                if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")
                        || line.startsWith("[") || eq <= 0) {
                    continue;
                }
                // Splits at the first '=', so "env.X = a=b" stores key "env.X" with value "a=b".
                values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException ignored) {
        }
    }

    String get(String key) {
        return values.get(key);
    }

    /**
     * "on", "true", "yes" and any number other than zero read as on, so "0.0" and "off" are off
     * and "2" is on. A key with no line falls back to whether a file of that name exists.
     */
    boolean on(String key) {
        String v = values.get(key);
        if (v == null) {
            return folder != null && new File(folder, key).exists();
        }
        if (v.equals("on") || v.equals("true") || v.equals("yes")) {
            return true;
        }
        try {
            return Float.parseFloat(v) != 0.0f;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    void set(String key, String value) {
        load();
        // An empty or null value removes the line, which is how setOn(false) turns a setting off.
        if (value == null || value.isEmpty()) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // rewriting this setting: take its flag file away so the file and flag agree
        if (folder != null) {
            // Runs whether the key is added or removed, so once a key is written here only the ini
            // line decides on().
            new File(folder, key).delete();
        }
        save();
    }

    void setOn(String key, boolean on) {
        set(key, on ? "1" : null);
    }

    /**
     * Clears memory and deletes the ini and each listed flag file, but writes nothing; the next
     * set starts from an empty file.
     */
    void reset(String[] flags) {
        values.clear();
        if (folder == null) return;
        new File(folder, NAME).delete();
        for (String f : flags) {
            new File(folder, f).delete();
        }
    }

    // env.* lines, in the old driver_env.txt's "KEY=VALUE" shape
    List<String> env() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey().startsWith("env.")) {
                // Strips the four-character "env." prefix, so "env.TU_DEBUG = a" becomes
                // "TU_DEBUG=a".
                list.add(e.getKey().substring(4) + "=" + e.getValue());
            }
        }
        return list;
    }

    /**
     * Replaces every env.* key with the given entries. Entries with no '=' or a leading '=' are
     * dropped, keys and values are trimmed, and a later duplicate wins.
     */
    void setEnv(List<String> entries) {
        load();
        values.keySet().removeIf(k -> k.startsWith("env."));
        for (String e : entries) {
            int eq = e.indexOf('=');
            if (eq > 0) {
                values.put("env." + e.substring(0, eq).trim(), e.substring(eq + 1).trim());
            }
        }
        save();
    }

    /**
     * Takes "sysmem" out of TU_DEBUG's comma list, so "sysmem, nocache" becomes "nocache" and
     * "sysmem" alone removes the key. Returns true when there was nothing to remove or the reread
     * file matches, and false when the save did not stick.
     */
    boolean removeSystemMemoryOverride() {
        String original = get("env.TU_DEBUG");
        if (original == null) {
            return true;
        }
        List<String> flags = new ArrayList<>();
        boolean systemMemory = false;
        for (String flag : original.split(",")) {
            String trimmed = flag.trim();
            if (trimmed.equals("sysmem")) {
                systemMemory = true;
            } else if (!trimmed.isEmpty()) {
                flags.add(trimmed);
            }
        }
        if (!systemMemory) {
            return true;
        }
        String updated = String.join(",", flags);
        set("env.TU_DEBUG", updated);
        load(); // read back what was saved to confirm it
        // An empty list was stored as a removal, so success there means the key is now absent.
        return updated.isEmpty() ? get("env.TU_DEBUG") == null : updated.equals(get("env.TU_DEBUG"));
    }

    // fold the old driver_env.txt into mhr.ini, once (its file disappears)
    private void migrateDriverEnv() {
        File old = new File(folder, "driver_env.txt");
        if (!old.isFile()) return;
        try {
            // Starts from the current env.* entries and appends the old file's lines, so in setEnv
            // an old line overrides an existing key of the same name.
            List<String> entries = env();
            for (String line : Files.readAllLines(old.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#") && line.indexOf('=') > 0) {
                    entries.add(line);
                }
            }
            setEnv(entries);
            // Reached only after a successful read, so a read failure leaves the old file to be
            // tried again on the next construction.
            old.delete();
        } catch (IOException ignored) {
        }
    }

    private void save() {
        if (folder == null) return;
        // The header starts with '#', so load skips it when the file is read back.
        StringBuilder sb = new StringBuilder(HEADER + "\n");
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
        }
        // The temp file sits in the same folder so the move can replace mhr.ini atomically.
        File tmp = new File(folder, NAME + ".tmp");
        try {
            Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(folder, NAME).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // On failure the old mhr.ini stays as it was and only the half-written temp file is
            // removed.
            tmp.delete();
        }
    }
}
