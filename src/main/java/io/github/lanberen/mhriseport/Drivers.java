package io.github.lanberen.mhriseport;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPU drivers added by the user, each in its own folder under files/drivers/ (meta.json beside
 * the .so library it names), the one chosen for the engine's next start, and the imported
 * Lossless.dll.
 */
final class Drivers {
    /** The chosen driver's folder name; no file means the system's. The engine reads it. */
    private static final String CHOSEN = "chosen.txt";
    /** Left by the engine when it could not draw with the chosen driver: the reason. */
    private static final String FAILURE = "failure.txt";
    private static final String META = "meta.json";

    private Drivers() {}

    static final class Driver {
        String name;
        String detail;
        File dir;
    }

    private static File driversDir(Context c) {
        return new File(c.getFilesDir(), "drivers");
    }

    /** The drivers added so far, sorted by name; a folder without a readable meta.json is left out. */
    static List<Driver> list(Context c) {
        List<Driver> list = new ArrayList<>();
        // Hidden folders are unpacks still in progress.
        File[] dirs = driversDir(c).listFiles(
                f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) {
            return list;
        }
        for (File dir : dirs) {
            JSONObject meta;
            try {
                meta = meta(dir);
            } catch (IOException e) {
                continue;
            }
            Driver d = new Driver();
            String name = meta.optString("name").trim();
            d.name = name.isEmpty() ? dir.getName() : name;
            List<String> parts = new ArrayList<>();
            for (String key : new String[] {"description", "driverVersion", "vendor"}) {
                String part = meta.optString(key).trim();
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
            d.detail = String.join(" · ", parts);
            d.dir = dir;
            list.add(d);
        }
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return list;
    }

    /**
     * Unpacks a picked driver zip into a hidden folder under files/drivers/ and, once it holds
     * meta.json and its library, moves it into a fresh folder named after the driver. Returns the
     * driver's name.
     */
    static String unpack(Context c, Uri u) throws IOException {
        File drivers = driversDir(c);
        Files.createDirectories(drivers.toPath());
        File staging = Files.createTempDirectory(drivers.toPath(), ".unpack-").toFile();
        try {
            String root = staging.getCanonicalPath() + File.separator;
            InputStream raw = c.getContentResolver().openInputStream(u);
            if (raw == null) {
                throw new IOException("can't open it");
            }
            try (ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File out = new File(staging, entry.getName());
                    if (!out.getCanonicalPath().startsWith(root)) {
                        throw new IOException("a path in it leaves its folder: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(out.toPath());
                    } else {
                        Files.createDirectories(out.getParentFile().toPath());
                        Files.copy(zip, out.toPath());
                    }
                }
            }
            if (!new File(staging, META).isFile()) {
                throw new IOException("there's no " + META + " in it");
            }
            JSONObject meta = meta(staging);
            String library = meta.optString("libraryName");
            if (library.isEmpty() || !new File(staging, library).isFile()) {
                throw new IOException("the library " + META + " names isn't in it: " + library);
            }
            String name = meta.optString("name").trim();
            // The folder name keeps no path characters and no leading dot (hidden).
            String base = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim().replaceFirst("^\\.+", "");
            if (base.isEmpty()) {
                base = "Driver";
            }
            File dst = new File(drivers, base);
            for (int n = 2; dst.exists(); n++) {
                dst = new File(drivers, base + " (" + n + ")");
            }
            Files.move(staging.toPath(), dst.toPath());
            return name.isEmpty() ? dst.getName() : name;
        } finally {
            // Gone already when the move went through.
            deleteTree(staging);
        }
    }

    private static JSONObject meta(File dir) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dir, META).toPath());
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("its " + META + " can't be read", e);
        }
    }

    /** The chosen driver's folder name, or null for the system's (also when that folder is gone). */
    static String chosen(Context c) {
        String name;
        try {
            name = new String(Files.readAllBytes(new File(driversDir(c), CHOSEN).toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
        return !name.isEmpty() && new File(driversDir(c), name).isDirectory() ? name : null;
    }

    /** Stores the driver the engine loads at its next start; null is the system's. */
    static void choose(Context c, File dir) throws IOException {
        File file = new File(driversDir(c), CHOSEN);
        if (dir == null) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        Files.createDirectories(driversDir(c).toPath());
        Files.write(file.toPath(), dir.getName().getBytes(StandardCharsets.UTF_8));
    }

    /** Deletes a driver; the system's is chosen again when it was the chosen one. */
    static void remove(Context c, File dir) throws IOException {
        if (dir.getName().equals(chosen(c))) {
            choose(c, null);
        }
        deleteTree(dir);
        if (dir.exists()) {
            throw new IOException("can't delete " + dir.getName());
        }
    }

    /**
     * The reason the engine left when it could not draw with the chosen driver, once: the note is
     * deleted and the system's driver chosen. Null when there is none.
     */
    static String takeFailure(Context c) {
        File note = new File(driversDir(c), FAILURE);
        String reason;
        try {
            reason = new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
        note.delete();
        try {
            choose(c, null);
        } catch (IOException ignored) {
        }
        return reason;
    }

    static File losslessDll(Context c) {
        return new File(c.getFilesDir(), "Lossless.dll");
    }

    /**
     * Copies a picked Lossless.dll into the app's files, turns lsfg on in the game folder when
     * there is one, and returns its size as "%.1f MB".
     */
    static String importDll(Context c, Uri u, File gameFolder) throws IOException {
        File dll = losslessDll(c);
        // Copied to a side file first, so the old one stays until the new one is whole.
        File tmp = new File(dll.getPath() + ".tmp");
        try {
            try (InputStream in = c.getContentResolver().openInputStream(u)) {
                if (in == null) {
                    throw new IOException("can't open it");
                }
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            byte[] head = new byte[2];
            try (InputStream in = Files.newInputStream(tmp.toPath())) {
                if (in.read(head) != 2 || head[0] != 'M' || head[1] != 'Z') {
                    throw new IOException("that's not a DLL");
                }
            }
            Files.move(tmp.toPath(), dll.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            tmp.delete();
        }
        if (gameFolder != null) {
            new Ini(gameFolder).setOn("lsfg", true);
        }
        return String.format(Locale.ROOT, "%.1f MB", dll.length() / 1048576.0);
    }

    /** Deletes a file, or a folder with all it holds. */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        f.delete();
    }
}
