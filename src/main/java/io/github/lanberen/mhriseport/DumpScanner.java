package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the game's dump inside the game folder, a few levels deep: the folder that holds
 * re_chunk_000.pak (the RomFS) and the one that holds the main executable, "main" beside
 * "main.npdm" (the exefs). The result is saved in the game folder as dump_scan.txt, which later
 * loads read; they scan again when a saved folder is gone or was not found.
 */
final class DumpScanner {
    private static final String SAVED = "dump_scan.txt";
    /** Folders up to this many levels below the game folder are looked at. */
    private static final int DEPTH = 3;

    static final class Result { String exefs; String romfs; }

    private DumpScanner() {}

    /** The saved scan, or a new one when there is none or a saved folder is gone or unset; null
        when the scan finds neither folder. */
    static synchronized Result load(File ref) {
        File saved = new File(ref, SAVED);
        try {
            Result r = new Result();
            for (String line : Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("exefs=")) r.exefs = line.substring(6);
                if (line.startsWith("romfs=")) r.romfs = line.substring(6);
            }
            if (present(r.exefs) && present(r.romfs)) return r;
        } catch (IOException none) { /* no saved scan yet: scan */ }
        Result r = scan(ref);
        if (r.exefs == null && r.romfs == null) return null;
        String text = (r.exefs != null ? "exefs=" + r.exefs + "\n" : "")
                + (r.romfs != null ? "romfs=" + r.romfs + "\n" : "");
        try {
            Files.write(saved.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) { /* not saved: the next load scans again */ }
        return r;
    }

    /** A saved folder that the scan found and that is still there. */
    private static boolean present(String dir) {
        return dir != null && new File(dir).isDirectory();
    }

    /** Breadth first, in name order, so the shallowest match wins; mods/ is left out. */
    private static Result scan(File ref) {
        Result r = new Result();
        List<File> level = List.of(ref);
        for (int depth = 0; depth <= DEPTH && (r.exefs == null || r.romfs == null); depth++) {
            List<File> next = new ArrayList<>();
            for (File dir : level) {
                if (r.romfs == null && new File(dir, "re_chunk_000.pak").isFile()) r.romfs = dir.getPath();
                if (r.exefs == null && new File(dir, "main").isFile()
                        && new File(dir, "main.npdm").isFile()) r.exefs = dir.getPath();
                File[] children = dir.listFiles(File::isDirectory);
                if (children == null) continue;
                Arrays.sort(children);
                for (File child : children) if (!child.equals(ModFiles.modsDir(ref))) next.add(child);
            }
            level = next;
        }
        return r;
    }
}
