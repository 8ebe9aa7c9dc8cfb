/*
 * Checks how the game's dump is found under the chosen folder: a romfs with the base PAK next to
 * an exefs holding main, at any depth. DumpScanner.load, ModFiles.buildId and PcLooseMod.romfs
 * read the result. The helpers build dumps and PC mods from empty files, except main, whose eight
 * bytes at 0x40 the build id must show. The last test checks that starting the game renumbers PC
 * mods past the dump's own patches.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DumpScannerTest {
    /** A dump one folder down: x/romfs with the base PAK and these patches, x/exefs with main. */
    private static void dump(File game, int... patches) throws IOException {
        File romfs = new File(game, "x/romfs"), exefs = new File(game, "x/exefs");
        assertTrue(romfs.mkdirs() && exefs.mkdirs());
        Files.write(new File(romfs, "re_chunk_000.pak").toPath(), new byte[0]);
        for (int p : patches) Files.write(new File(romfs, PcLooseMod.name(p)).toPath(), new byte[0]);
        // main is 0x48 bytes long with bytes 0x40 to 0x47 set to F0 through F7, which buildId must
        // return as the hex string F0F1F2F3F4F5F6F7.
        byte[] main = new byte[0x48];
        for (int i = 0; i < 8; i++) main[0x40 + i] = (byte) (0xF0 + i);
        Files.write(new File(exefs, "main").toPath(), main);
        Files.write(new File(exefs, "main.npdm").toPath(), new byte[0]);
    }

    /** mods/NAME with the PC marker holding order and one converted PAK; its romfs folder. */
    static File pcMod(File game, String name, long order, int slot) throws IOException {
        File romfs = new File(game, "mods/" + name + "/romfs");
        assertTrue(romfs.mkdirs());
        // The marker file holds the mod's order as a decimal number.
        Files.write(new File(romfs.getParentFile(), PcLooseMod.MARKER).toPath(),
                Long.toString(order).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(romfs, PcLooseMod.name(slot)).toPath(), new byte[0]);
        return romfs;
    }

    @Test
    public void findsANestedDumpAndFindsItAgainAfterItMoves() throws IOException {
        File game = Files.createTempDirectory("game").toFile();
        // A dump inside mods/ belongs to a mod, so load must find nothing.
        dump(new File(game, "mods")); // a mod's files, not the game's
        assertNull(DumpScanner.load(game));
        dump(game);
        assertEquals("F0F1F2F3F4F5F6F7", ModFiles.buildId(game));
        // After x is renamed to y, the build id still resolves and romfs points into y, so the
        // dump is found again at its new place.
        assertTrue(new File(game, "x").renameTo(new File(game, "y")));
        assertEquals("F0F1F2F3F4F5F6F7", ModFiles.buildId(game));
        assertEquals(new File(game, "y/romfs"), PcLooseMod.romfs(game));
    }

    @Test
    public void aRomfsCopiedInAfterTheExefsIsFoundOnTheNextLoad() throws IOException {
        File game = Files.createTempDirectory("game").toFile();
        dump(game);
        File romfs = new File(game, "x/romfs"), away = new File(game.getPath() + "-romfs");
        // Moving romfs out of the game folder leaves only exefs, so load reports romfs as null;
        // once it is back, the next load gives its path.
        assertTrue(romfs.renameTo(away));
        assertNull(DumpScanner.load(game).romfs);
        assertTrue(away.renameTo(romfs));
        assertEquals(romfs.getPath(), DumpScanner.load(game).romfs);
    }

    @Test
    public void startingTheGameRenumbersTheEnabledPcModsAboveTheGamesPatches() throws IOException {
        File game = Game.folder();
        // The dump has patches 1 and 2, so the PC mods move to 3 and up in marker order. B (order
        // 1) goes from slot 7 to 3, and A (order 2) from slot 1 to 4.
        dump(game, 1, 2);
        File second = pcMod(game, "A", 2, 1);
        File first = pcMod(game, "B", 1, 7);
        Game.start();
        assertEquals(PcLooseMod.name(3), String.join(",", first.list()));
        assertEquals(PcLooseMod.name(4), String.join(",", second.list()));
    }
}
