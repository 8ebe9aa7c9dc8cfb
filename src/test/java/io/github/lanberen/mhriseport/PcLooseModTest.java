/*
 * Checks how PcLooseMod.select turns an archive's file list into resource paths relative to one
 * natives/STM folder, which files it drops silently and which lists it refuses. Also checks how
 * prepareSlots names the PAK in each PC mod folder so that it is numbered after the game's patch
 * PAKs and those of other mods.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PcLooseModTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each name maps to a File of the same path. The LinkedHashMap keeps the given order, and only
     * the keys of select's result are compared.
     */
    private static Set<String> select(String... names) throws IOException {
        Map<String, File> files = new LinkedHashMap<>();
        for (String n : names) files.put(n, new File(n));
        return PcLooseMod.select(files).keySet();
    }

    private static String refused(String... names) {
        try {
            select(names);
        } catch (IOException e) {
            return e.getMessage();
        }
        throw new AssertionError("accepted " + Arrays.toString(names));
    }

    @Test
    public void selectTakesOnePcVariant() throws IOException {
        // natives/STM is matched in any case, and the part below it comes back lowercased, so
        // "Mod/natives/STM/A/x.user.2" gives "a/x.user.2". The readme and notes are dropped
        // because real resources sit beside them.
        assertEquals(Set.of("a/x.user.2", "b.tex.28"), select("Mod/natives/STM/A/x.user.2",
                "mod/NATIVES/stm/b.tex.28", "Mod/natives/STM/readme.txt", "Mod/notes.md"));
        // An archive with only natives/NSW paths gives an empty set rather than a refusal.
        assertEquals(Set.of(), select("romfs/natives/NSW/x.user.2"));
        assertTrue(refused("A/natives/STM/x.user.2", "B/natives/STM/y.user.2")
                .startsWith("Archive contains multiple PC variants"));
        assertTrue(refused("natives/STM/x.user.2", "natives/NSW/y.user.2").startsWith("Empty or mixed"));
        assertTrue(refused("natives/STM/readme.txt").startsWith("Empty or mixed"));
        assertTrue(refused("natives/STM/x.exe").startsWith("PC resource needs a separate converter"));
        // X.user.2 and x.user.2 collide once lowercased.
        assertTrue(refused("natives/STM/X.user.2", "natives/STM/x.user.2").startsWith("Duplicate PC resource"));
    }

    @Test
    public void selectDropsBackupsOfActiveFilesOnly() throws IOException {
        // Each backup-style name here (a .bak suffix, a bak- prefix, an -old suffix, " - blue" or
        // -x before the number) is dropped because its active file is also present.
        assertEquals(Set.of("a.user.2", "b.mdf2.23", "c.chain.48"), select("natives/STM/a.user.2",
                "natives/STM/a.user.2.bak", "natives/STM/bak-a.user.2", "natives/STM/b.mdf2.23",
                "natives/STM/b.mdf2.23-old", "natives/STM/b.mdf2 - blue.23", "natives/STM/c.chain.48",
                "natives/STM/c.chain-x.48"));
        // Without the active a.user.2 beside it, the backup is refused instead of dropped.
        assertEquals("Select the active version of a.user.2 (found a.user.2.bak)",
                refused("natives/STM/b.user.2", "natives/STM/a.user.2.bak"));
    }

    @Test
    public void selectKeepsDdsSourcesOnlyBesideTheirTex() throws IOException {
        assertEquals(Set.of("t/a.dds", "t/a.tex.28"), select("natives/STM/t/a.dds", "natives/STM/t/a.tex.28"));
        assertEquals("DDS source has no companion game TEX: t/a.dds",
                refused("natives/STM/t/a.dds", "natives/STM/t/b.tex.28"));
    }

    @Test
    public void prepareSlotsOrdersEnabledPcModsAboveTheGameAndOtherModsPatches() throws IOException {
        File game = tmp.getRoot(), romfs = new File(game, "romfs"), other = new File(game, "mods/D/romfs");
        assertTrue(romfs.mkdirs() && other.mkdirs());
        for (String n : new String[] {"re_chunk_000.pak", PcLooseMod.name(1), PcLooseMod.name(2)})
            Files.write(new File(romfs, n).toPath(), new byte[0]);
        Files.write(new File(other, PcLooseMod.name(3)).toPath(), new byte[0]);
        // The game already has patch slots 1 and 2 in romfs and slot 3 in mod D, so the PC mods
        // get 4 to 6. B is numbered before A even though A sorts first by name, and #C is numbered
        // last but still gets a slot.
        File late = DumpScannerTest.pcMod(game, "A", 9, 1), early = DumpScannerTest.pcMod(game, "B", 3, 8),
                off = DumpScannerTest.pcMod(game, "#C", 1, 6);
        PcLooseMod.prepareSlots(game);
        assertEquals(PcLooseMod.name(4), String.join(",", early.list()));
        assertEquals(PcLooseMod.name(5), String.join(",", late.list()));
        assertEquals(PcLooseMod.name(6), String.join(",", off.list()));
        // A second PAK in one mod's folder makes the next run refuse, naming that folder.
        Files.write(new File(late, PcLooseMod.name(7)).toPath(), new byte[0]);
        try {
            PcLooseMod.prepareSlots(game);
            throw new AssertionError("two PAKs in one PC mod");
        } catch (IOException e) {
            assertEquals("Expected one converted PAK in " + late, e.getMessage());
        }
    }
}
