/*
 * Imports a PC mod archive. select checks that the archive holds a single natives/stm tree and
 * keeps the files that can be converted, keyed by path; convert rebuilds them against the game's
 * own NSW PAK entries and writes them all as one patch PAK. Converted mods are marked by a MARKER
 * file whose number, or LUA_ORDER's, orders them against Lua mods. prepareSlots then renames each
 * enabled converted mod's single PAK so lower orders get lower patch numbers above the game's own
 * patches, skipping numbers that other enabled mods already use.
 */
package io.github.lanberen.mhriseport;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts PC loose files in one mod archive into a native PAK patch in that mod's RomFS. */
final class PcLooseMod {
    static final String MARKER = ".rise-pc-loose";
    static final String LUA_ORDER = ".rise-lua-order";
    /**
     * Prefixed to every output path and hashed to find the matching entry in the game's PAKs.
     */
    private static final String NSW = "natives/NSW/";
    /**
     * Case-insensitive; group 1 is the folder above natives/stm and group 2 the path under it,
     * e.g. "Mod/natives/STM/a.tex.28" gives "Mod" and "a.tex.28", while "natives/stm/a.tex.28"
     * gives an empty group 1.
     */
    private static final Pattern PC = Pattern.compile("^(.*?)(?:^|/)natives/stm/(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Names of numbered patch PAKs; group 1 is the three-digit patch number.
     */
    private static final Pattern PATCH = Pattern.compile(
            "re_chunk_000\\.pak\\.patch_([0-9]{3})\\.pak", Pattern.CASE_INSENSITIVE);
    /**
     * File types accepted by select besides textures; convert rebuilds the motfsm2 and bnk types
     * and copies the others unchanged.
     */
    private static final Pattern SHARED = Pattern.compile(".*\\.(?:user\\.2|pfb\\.17|rcol\\.20|" +
            "motlist\\.528|efx\\.2818730|mesh\\.2109148288|mdf2\\.23|chain\\.48|scn\\.20|clip\\.43|" +
            "uvs\\.7|jcns\\.21|motfsm2\\.43|bnk\\.2\\.x64)$");

    /** Collects the supported files of a single PC natives/STM tree, keyed by lower-case relative path. */
    static Map<String, File> select(Map<String, File> files) throws IOException {
        Map<String, File> out = new TreeMap<>();
        Map<String, String> backups = new LinkedHashMap<>();
        String variant = null;
        boolean switchResources = false;
        for (var entry : files.entrySet()) {
            String path = entry.getKey();
            // The leading slash lets "/natives/nsw/" match even at the start of a path.
            String normalized = "/" + path.toLowerCase(Locale.ROOT);
            if (normalized.contains("/natives/nsw/")) switchResources = true;
            Matcher match = PC.matcher(path);
            if (!match.matches()) continue;

            // Group 1 must agree, ignoring case, across all matching files, so two different
            // folders above natives/stm are rejected.
            if (variant != null && !variant.equalsIgnoreCase(match.group(1)))
                throw new IOException("Archive contains multiple PC variants. Import one natives/STM tree at a time.");
            variant = match.group(1);
            String relative = match.group(2).toLowerCase(Locale.ROOT);
            // Plain-text notes and macOS folder metadata are skipped.
            if (relative.endsWith(".txt") || relative.endsWith(".md")
                    || relative.endsWith("/.ds_store") || relative.equals(".ds_store")) continue;
            // Preserve known backup variants on a unique key, then require the user to pick one.
            String canonical = relative
                    .replaceFirst("(\\.(?:user\\.2|mdf2\\.23|chain\\.48))(?:-[^/]+|\\.bak)$", "$1")
                    .replaceFirst("(\\.(?:mdf2|chain)) ?- ?[^/]+(\\.(?:23|48))$", "$1$2")
                    .replaceFirst("(^|/)bak-([^/]+)$", "$1$2");
            // For example "a.user.2.bak" becomes "a.user.2", "a.mdf2 - old.23" becomes "a.mdf2.23"
            // and "d/bak-x.tex.28" becomes "d/x.tex.28"; such files are only recorded and never
            // imported.
            if (!canonical.equals(relative)) {
                backups.put(relative, canonical);
                continue;
            }
            if (!SHARED.matcher(relative).matches() && !relative.endsWith(".tex.28")
                    && !relative.endsWith(".dds"))
                throw new IOException("PC resource needs a separate converter: " + path);
            // Lower-casing can merge two archive paths into one key, so a second hit is an error
            // rather than an overwrite.
            if (out.put(relative, entry.getValue()) != null)
                throw new IOException("Duplicate PC resource: " + relative);
        }

        // A PC tree must yield resources and must not be mixed with a Switch tree.
        if (variant != null && (out.isEmpty() || switchResources))
            throw new IOException("Empty or mixed PC/Switch resource tree");
        // Every backup needs its canonical file among the kept resources, so the user must leave
        // exactly one active version in place.
        for (var backup : backups.entrySet())
            if (!out.containsKey(backup.getValue()))
                throw new IOException("Select the active version of " + backup.getValue()
                        + " (found " + backup.getKey() + ")");

        for (String relative : out.keySet()) {
            if (relative.endsWith(".dds")) {
                // For example "x.dds" needs "x.tex.28" among the kept resources.
                String tex = relative.substring(0, relative.length() - 4) + ".tex.28";
                if (!out.containsKey(tex))
                    throw new IOException("DDS source has no companion game TEX: " + relative);
            }
        }
        return out;
    }

    static int convert(Map<String, File> resources, File originalRomfs, File temp, File output)
            throws IOException {
        // All base entries are gathered first so the game's PAKs are searched once.
        Set<Long> hashes = new HashSet<>();
        for (String relative : resources.keySet())
            if (relative.endsWith(".tex.28")) {
                // substring(10) strips the ten-character "streaming/" prefix.
                hashes.add(RisePak.hash(NSW + relative));
                // Read the non-streamable base entry even when only the streamed companion changes.
                if (relative.startsWith("streaming/"))
                    hashes.add(RisePak.hash(NSW + relative.substring(10)));
            }
        // Sound banks are converted against their Switch base entry.
        for (var relative : resources.keySet())
            if (relative.endsWith(".bnk.2.x64"))
                hashes.add(RisePak.hash(NSW + switchBank(relative)));
        // Hashes with no match simply have no key here, and later lookups give null.
        Map<Long, RisePak.Entry> baseEntries = RisePak.find(originalRomfs, hashes);
        Map<String, File> converted = new TreeMap<>();
        // A single scratch file is reused for each base entry that a conversion reads.
        File entryScratch = new File(temp, "base-entry");

        for (var resource : resources.entrySet()) {
            String relative = resource.getKey();
            File source = resource.getValue();
            if (relative.endsWith(".motfsm2.43") || relative.endsWith(".bnk.2.x64")) {
                File out = File.createTempFile("converted-", ".bin", temp);
                try {
                    if (relative.endsWith(".motfsm2.43")) {
                        RiseMotionFsm.convert(source, out);
                    } else {
                        // Renamed to the .nsw form so the base lookup and output path both use the
                        // NSW name.
                        relative = switchBank(relative);
                        RisePak.Entry base = baseEntries.get(RisePak.hash(NSW + relative));
                        RiseSoundBank.convert(source, base, entryScratch, out);
                    }
                } catch (IOException failure) {
                    // Puts the resource path in front of the failure message.
                    throw new IOException(relative + ": " + failure.getMessage(), failure);
                }
                converted.put(NSW + relative, out);
                continue;
            }
            // All other resources, .dds files included, are copied unchanged under the NSW path.
            if (!relative.endsWith(".tex.28")) {
                converted.put(NSW + relative, source);
                continue;
            }

            boolean streaming = relative.startsWith("streaming/");
            RisePak.Entry baseEntry = baseEntries.get(RisePak.hash(NSW + relative));
            // A resident texture is converted even without a base entry, passing a null prefix; a
            // streamed one only when its NSW streaming entry exists.
            if (!streaming || baseEntry != null)
                texture(converted, relative, source, baseEntry, streaming, entryScratch, temp);

            // A streamed texture also replaces its resident copy unless the mod ships that copy itself.
            if (streaming) {
                String plain = relative.substring(10);
                RisePak.Entry baseCopy = baseEntries.get(RisePak.hash(NSW + plain));
                // Skipped when the mod ships the resident copy itself or the game has none; it
                // fails only when the game has neither the streaming nor the resident entry.
                if (resources.containsKey(plain) || baseCopy == null) {
                    if (baseEntry == null && baseCopy == null)
                        throw new IOException("No NS streaming or resident target for " + relative);
                    continue;
                }
                // The resident copy is built from the same streamed source with the streaming flag
                // set.
                texture(converted, plain, source, baseCopy, true, entryScratch, temp);
            }
        }
        if (converted.isEmpty()) throw new IOException("No installable PC resources");
        RisePak.write(output, converted);
        // Returns how many entries were written to the patch PAK.
        return converted.size();
    }

    private static String switchBank(String relative) {
        // Replaces the last three characters, e.g. "s/x.bnk.2.x64" becomes "s/x.bnk.2.nsw".
        return relative.substring(0, relative.length() - 3) + "nsw";
    }

    private static void texture(
            Map<String, File> converted, String relative, File source, RisePak.Entry baseEntry,
            boolean streaming, File entryScratch, File temp) throws IOException {
        File out = File.createTempFile("tex-", ".bin", temp);
        try {
            // Passes the base entry's prefix(40, ...) result, or null when the game has no base
            // entry.
            RiseTexture.convert(source, out,
                    baseEntry == null ? null : baseEntry.prefix(40, entryScratch), streaming);
        } catch (IOException failure) {
            // End-of-file failures are reported as a truncated texture; other messages keep their
            // text.
            throw new IOException(relative + ": " + (failure instanceof EOFException
                    ? "truncated texture" : failure.getMessage()), failure);
        }
        converted.put(NSW + relative, out);
    }

    /** The game's RomFS folder, from the saved dump scan or else the folder's "romfs" child. */
    static File romfs(File modsDir) throws IOException {
        DumpScanner.Result dump = DumpScanner.load(modsDir);
        // The saved scan wins; the "romfs" child is used only when no scan or scan path exists.
        File candidate = dump != null && dump.romfs != null ? new File(dump.romfs) : new File(modsDir, "romfs");
        if (new File(candidate, "re_chunk_000.pak").isFile()) return candidate;
        throw new IOException("Select the game's RomFS before importing PC mods");
    }

    private static void reserve(File dir, BitSet used) throws IOException {
        // A missing folder reserves nothing, but an existing folder that cannot be listed is an
        // error.
        if (!dir.exists()) return;
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("Cannot inspect patch numbers in " + dir);
        for (File child : children) {
            Matcher match = PATCH.matcher(child.getName());
            if (match.matches()) used.set(Integer.parseInt(match.group(1)));
        }
    }

    static String name(int slot) throws IOException {
        // Three digits limit slots to 999; e.g. 7 gives "re_chunk_000.pak.patch_007.pak".
        if (slot > 999) throw new IOException("No free patch numbers");
        return String.format(Locale.ROOT, "re_chunk_000.pak.patch_%03d.pak", slot);
    }

    /** First patch number above the active patches that no mod, enabled or disabled, uses. */
    static int nextSlot(File modsDir, File activePatch) throws IOException {
        BitSet used = new BitSet();
        reserve(activePatch, used);
        // length is the highest set bit plus one, e.g. active patches 001 to 003 give base 4; if
        // mods use 4 and 6 the result is 5.
        int base = Math.max(1, used.length());
        for (ModFiles.Mod mod : ModFiles.list(modsDir)) reserve(new File(mod.dir, "romfs"), used);
        return used.nextClearBit(base);
    }

    /** A PC mod's position relative to Lua mods, read from MARKER or else LUA_ORDER. */
    static long order(File dir) throws IOException {
        File marker = new File(dir, MARKER);
        if (!marker.isFile()) marker = new File(dir, LUA_ORDER);
        // The file must hold only the number; whitespace or a trailing newline makes parseLong
        // fail.
        String text = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException malformed) {
            throw new IOException("Invalid PC mod order: " + dir);
        }
    }

    /** A new import goes above all existing mods, PC and Lua alike. */
    static long nextOrder(File modsDir) throws IOException {
        long last = 0;
        for (ModFiles.Mod mod : ModFiles.list(modsDir))
            if (new File(mod.dir, MARKER).isFile() || new File(mod.dir, LUA_ORDER).isFile())
                last = Math.max(last, order(mod.dir));
        // With no ordered mods the first import gets 1; addExact throws instead of wrapping at the
        // largest long.
        return Math.addExact(last, 1L);
    }

    /** Assigns each enabled PC mod a slot above the game's patches that no other enabled mod uses. */
    static void prepareSlots(File modsDir) throws IOException {
        List<File> pc = new ArrayList<>();
        BitSet used = new BitSet();
        for (ModFiles.Mod mod : ModFiles.list(modsDir)) {
            File romfs = new File(mod.dir, "romfs");
            if (new File(mod.dir, MARKER).isFile()) {
                // Disabled mods are ignored entirely, and enabled non-PC mods reserve every patch
                // number in their RomFS.
                if (mod.on) pc.add(romfs);
            } else if (mod.on) {
                reserve(romfs, used);
            }
        }
        if (pc.isEmpty()) return;

        BitSet gameSlots = new BitSet();
        // Fails when the game's RomFS cannot be found, since slots must sit above its patches.
        reserve(romfs(modsDir), gameSlots);
        int base = Math.max(1, gameSlots.length());
        // Lower stored orders get lower slots.
        Map<File, Long> orders = new HashMap<>();
        for (File romfs : pc) orders.put(romfs, order(romfs.getParentFile()));
        // Equal orders keep the list order, since List.sort is stable.
        pc.sort(Comparator.comparingLong(orders::get));

        for (File romfs : pc) {
            File[] generated = romfs.listFiles((directory, name) -> PATCH.matcher(name).matches());
            if (generated == null || generated.length != 1)
                throw new IOException("Expected one converted PAK in " + romfs);
            // Each slot lies after the previous one and skips reserved numbers, e.g. base 4 with 5
            // reserved gives 4, then 6.
            int slot = used.nextClearBit(base);
            base = slot + 1;
            File target = new File(romfs, name(slot));
            // Only one patch PAK exists in the folder, so a different target cannot already exist
            // there.
            if (!generated[0].equals(target)) Files.move(generated[0].toPath(), target.toPath());
        }
    }
}
