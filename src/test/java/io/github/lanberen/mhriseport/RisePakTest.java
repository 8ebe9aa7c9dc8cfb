/*
 * Round-trips RisePak. write packs a map of in-game path to source file into a PAK. find looks
 * hashes up across re_chunk_000.pak and the patch PAKs in the romfs folder. Entry.prefix reads an
 * entry's leading bytes with the help of a scratch file.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RisePakTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File file(byte[] bytes) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void writtenPaksAreFoundWithPatchesOverTheBase() throws IOException {
        File romfs = tmp.newFolder("romfs"), scratch = new File(romfs, "scratch");
        RisePak.write(new File(romfs, "re_chunk_000.pak"),
                Map.of("natives/NSW/a.user.2", file(text("first file")), "natives/NSW/b.user.2", file(text("second"))));
        File patch = new File(romfs, PcLooseMod.name(1));
        // The upper-case path hashes the same as the lower-case one, so this patch replaces b, and
        // find reports the patch PAK as b's source.
        RisePak.write(patch, Map.of("NATIVES/NSW/B.USER.2", file(text("patched second"))));
        long a = RisePak.hash("natives/NSW/a.user.2"), b = RisePak.hash("natives/NSW/b.user.2");
        // c is in no PAK, so it is left out of the map instead of raising an error.
        Map<Long, RisePak.Entry> found = RisePak.find(romfs, Set.of(a, b, RisePak.hash("natives/NSW/c.user.2")));
        assertEquals(Set.of(a, b), found.keySet());
        assertArrayEquals(text("first"), found.get(a).prefix(5, scratch));
        assertEquals(patch, found.get(b).pak);
        assertArrayEquals(text("patched second"), found.get(b).prefix(14, scratch));
        try {
            // "patched second" is 14 bytes, so asking for 15 runs past the entry and is refused.
            found.get(b).prefix(15, scratch);
            throw new AssertionError("prefix past the entry");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Unsupported base texture entry"));
        }
        try {
            // Paths that differ only in case share one hash and cannot both go into one PAK.
            RisePak.write(new File(romfs, "twice.pak"), Map.of("x/a", file(text("1")), "X/A", file(text("2"))));
            throw new AssertionError("two paths with one hash");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Conflicting PAK path"));
        }
        // With the base PAK renamed, find refuses even though the patch PAK is still present.
        assertTrue(new File(romfs, "re_chunk_000.pak").renameTo(new File(romfs, "base.pak")));
        try {
            RisePak.find(romfs, Set.of(a));
            throw new AssertionError("found without the base PAK");
        } catch (IOException e) {
            assertEquals("Cannot locate the game's RomFS PAKs", e.getMessage());
        }
    }

    @Test
    public void deflatedEntriesAreInflatedWhole() throws IOException {
        byte[] content = text("a deflated bank or texture, ".repeat(20));
        // This is raw deflate (nowrap) at level 9. The 560 repeated bytes pack far below their own
        // length, so a buffer of that length is enough, and copyOf trims it to the count deflate
        // returns.
        Deflater deflater = new Deflater(9, true);
        deflater.setInput(content);
        deflater.finish();
        byte[] packed = new byte[content.length];
        packed = Arrays.copyOf(packed, deflater.deflate(packed));
        deflater.end();
        File romfs = tmp.newFolder("romfs"), pak = new File(romfs, "re_chunk_000.pak");
        RisePak.write(pak, Map.of("natives/NSW/x.bnk.2.nsw", file(packed)));
        // The writer stores; the entry is marked deflated (method 1) with its unpacked size.
        try (RandomAccessFile f = new RandomAccessFile(pak, "rw")) {
            // After the 16-byte header, offset 24 of the first entry holds the unpacked size and
            // offset 32 the method, so 560 and 1 are written there.
            f.seek(16 + 24);
            f.write(RisePak.le(new byte[16]).putLong(content.length).putLong(1).array());
        }
        RisePak.Entry entry = RisePak.find(romfs, Set.of(RisePak.hash("natives/NSW/x.bnk.2.nsw")))
                .values().iterator().next();
        // Asking for all 560 bytes returns the whole inflated text.
        assertArrayEquals(content, entry.prefix(content.length, new File(romfs, "scratch")));
    }
}
