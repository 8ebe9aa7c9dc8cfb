/*
 * Builds mod archives in memory or in temporary files and passes them to ModFiles.importArchive
 * with the folder from Game.folder(), then checks the summary it returns and the file it unpacks
 * under mods/<name>. One test covers zip, 7z and gzipped tar. Another checks that an escaping
 * path, a zip flagged as encrypted and a folder-only zip are each refused with a fixed message and
 * leave the mods folder empty. The last test hand-builds a one-entry PAK holding zstd data and
 * reads a prefix of it through RisePak.find and Entry.prefix.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModArchiveTest {
    /** A zip of name, text pairs; a name ending in '/' is a folder and takes no text. */
    private static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Folder names ending in '/' take no text slot, so zip("a/", "a/b", "x") gives folder
            // a/ and file a/b holding "x". A file name must be followed by its text, because ++i
            // reads the next slot.
            for (int i = 0; i < entries.length; i++) {
                out.putNextEntry(new ZipEntry(entries[i]));
                if (!entries[i].endsWith("/")) out.write(entries[++i].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void installsZip7zAndTarGzMods() throws IOException {
        File ref = Game.folder();
        // The mod folder takes the archive's name, so "Hud.zip" gives mods/Hud. The count covers
        // only the one Lua file and not the two folder entries. The next check shows the archive's
        // own paths kept below that folder.
        assertEquals("\"Hud\": 1 Lua/data files", ModFiles.importArchive(new ByteArrayInputStream(
                zip("reframework/", "reframework/autorun/", "reframework/autorun/hud.lua", "hud()")),
                "Hud.zip", ref));
        assertEquals("hud()", text(new File(ref, "mods/Hud/reframework/autorun/hud.lua")));

        File sevenZ = File.createTempFile("mod", ".7z");
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ)) {
            SevenZArchiveEntry folder = new SevenZArchiveEntry();
            folder.setName("Pack");
            folder.setDirectory(true);
            out.putArchiveEntry(folder);
            out.closeArchiveEntry();
            SevenZArchiveEntry file = new SevenZArchiveEntry();
            file.setName("Pack/romfs/a.txt");
            out.putArchiveEntry(file);
            out.write("seven".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        try (InputStream in = new FileInputStream(sevenZ)) {
            // The archive's top folder Pack is not repeated: its file lands at
            // mods/Pack/romfs/a.txt, not mods/Pack/Pack/romfs/a.txt.
            assertEquals("\"Pack\": 1 file(s)", ModFiles.importArchive(in, "Pack.7z", ref));
        }
        assertEquals("seven", text(new File(ref, "mods/Pack/romfs/a.txt")));

        File tarGz = File.createTempFile("mod", ".tar.gz");
        byte[] data = "tarred".getBytes(StandardCharsets.UTF_8);
        // Closing the tar stream also closes the gzip stream, which writes the gzip trailer, so
        // the file is complete before it is read below.
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(
                new GZIPOutputStream(new FileOutputStream(tarGz)))) {
            out.putArchiveEntry(new TarArchiveEntry("Other/romfs/"));
            out.closeArchiveEntry();
            TarArchiveEntry file = new TarArchiveEntry("Other/romfs/b.txt");
            // TarArchiveOutputStream needs the entry size before the bytes go in, and it will not
            // take more bytes than that size.
            file.setSize(data.length);
            out.putArchiveEntry(file);
            out.write(data);
            out.closeArchiveEntry();
        }
        try (InputStream in = new FileInputStream(tarGz)) {
            assertEquals("\"Other\": 1 file(s)", ModFiles.importArchive(in, "Other.tar.gz", ref));
        }
        assertEquals("tarred", text(new File(ref, "mods/Other/romfs/b.txt")));
    }

    @Test
    public void refusesUnsafeEncryptedAndFolderOnlyArchivesLeavingNoMod() throws IOException {
        File ref = Game.folder();
        byte[] encrypted = zip("romfs/a.txt", "secret");
        // General-purpose bit 0 marks an entry encrypted, in its local (+6) and central (+8) header.
        for (int i = 0; i + 8 < encrypted.length; i++) {
            if (encrypted[i] == 'P' && encrypted[i + 1] == 'K') {
                if (encrypted[i + 2] == 3 && encrypted[i + 3] == 4) encrypted[i + 6] |= 1;
                if (encrypted[i + 2] == 1 && encrypted[i + 3] == 2) encrypted[i + 8] |= 1;
            }
        }
        // The messages pair by index with the archives on the next line: a path climbing out of
        // the mod, the encrypted zip, and a zip holding only folders.
        String[] refusals = {"Invalid archive path: ../romfs/a.txt",
            "Password-protected mod archive", "Empty or unsupported mod archive"};
        byte[][] archives = {zip("../romfs/a.txt", "x"), encrypted, zip("Mod/", "Mod/romfs/")};
        for (int i = 0; i < archives.length; i++) {
            InputStream in = new ByteArrayInputStream(archives[i]);
            IOException e = assertThrows(IOException.class,
                    () -> ModFiles.importArchive(in, "Bad.zip", ref));
            assertEquals(refusals[i], e.getMessage());
            // An empty listing shows that no partial mod is left. It also requires the mods folder
            // to exist, because list() on a missing folder returns null and the assertion would
            // fail.
            assertArrayEquals(new String[0], ModFiles.modsDir(ref).list());
        }
    }

    @Test
    public void readsThePrefixOfAZstdPakEntry() throws IOException {
        byte[] content = new byte[300];
        // Each byte is i * 7 kept to its low eight bits, for example content[40] = 280 - 256 = 24,
        // so a read from a wrong offset would not match.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        byte[] packed = Zstd.compress(content);
        File root = Files.createTempDirectory("romfs").toFile();
        long hash = RisePak.hash("natives/NSW/a.tex");
        // One entry, method 2 (zstd), whose declared size is 8 bytes more than its data holds.
        ByteBuffer pak = RisePak.le(new byte[64 + packed.length]);
        pak.putInt(RisePak.MAGIC).putInt(4).putInt(1).putInt(0);
        pak.putLong(hash).putLong(64).putLong(packed.length).putLong(content.length + 8)
                .putLong(2).putLong(0).put(packed);
        Files.write(new File(root, "re_chunk_000.pak").toPath(), pak.array());
        RisePak.Entry entry = RisePak.find(root, Set.of(hash)).get(hash);
        File temporary = new File(root, "packed");
        assertArrayEquals(Arrays.copyOf(content, 100), entry.prefix(100, temporary));
        // Byte 304 lies past the 300 bytes that actually decompress but within the declared 308,
        // and the read still fails with EOFException.
        assertThrows(EOFException.class, () -> entry.prefix(content.length + 4, temporary));
    }
}
