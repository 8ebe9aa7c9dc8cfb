/*
 * Robolectric tests of the Steam save path. A save encrypted for one SteamID64 installs only when
 * that id is given. After install, the id and curve entry are kept in the folder's Ini, and the
 * slot reads back as an unencrypted Switch save. An export encrypts again for the remembered id
 * and curve. steamId accepts only a SteamID64 or a short account number.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveDataTest {
    /**
     * A 17-digit SteamID64 starting 7656, so steamId takes it as it is; ID + 1 serves as the wrong
     * account.
     */
    private static final long ID = 76561198000000042L;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installsASteamSaveWithTheIdItWasWrittenForAndRemembersIt() throws IOException {
        File dir = Game.folder();
        SaveFiles.Incoming in = new SaveFiles.Incoming();
        // The body leaves 16 bytes for the header, since encrypted roots start at 16: hunter and
        // box make 16 + (4 + 6) + (4 + 3) = 33 bytes, encrypted for ID with curve entry 5.
        in.offer("win64_save/data001Slot.bin",
                SaveData.steamFile(SaveData.write(roots("hunter", "box"), 16), ID, SaveFiles.citrus(app), 5));

        // Install must fail with NeedId both with id 0 and with a different id, and leave no save
        // folder behind.
        assertThrows(SaveData.Citrus.NeedId.class, () -> SaveFiles.install(app, in, dir, 0));
        assertThrows(SaveData.Citrus.NeedId.class, () -> SaveFiles.install(app, in, dir, ID + 1));
        assertFalse(SaveFiles.saveDir(dir).exists());

        String message = SaveFiles.install(app, in, dir, ID);
        assertTrue(message, message.startsWith("Steam save converted and imported"));
        Ini ini = new Ini(dir);
        assertEquals(Long.toString(ID), ini.get("steam_id"));
        assertEquals("5", ini.get("steam_curve"));
        // Opening with no ids and no cipher succeeds only on an unencrypted file; steam false
        // means the Switch kind, so the save was converted on install.
        SaveData.Opened save = SaveData.open("data001Slot.bin", Files.readAllBytes(
                new File(SaveFiles.saveDir(dir), "data001Slot.bin").toPath()), new long[0], null, -1);
        assertFalse(save.steam || save.foreign);
        assertEquals("hunter,box", text(save.roots));
    }

    @Test
    public void exportsForSteamEncryptedForTheRememberedAccount() throws IOException {
        File dir = Game.folder();
        Ini ini = new Ini(dir);
        // The account and curve are set up front, so the export has to take them from the Ini
        // rather than from any imported file.
        ini.set("steam_id", Long.toString(ID));
        ini.set("steam_curve", "77");
        SaveFiles.Incoming in = new SaveFiles.Incoming();
        in.offer("data001Slot.bin", SaveData.switchFile("data001Slot.bin", SaveData.write(roots("hunter"), 12)));
        // A Switch save needs no id, so 0 is passed.
        SaveFiles.install(app, in, dir, 0);

        SaveFiles.Zip zip = SaveFiles.exportSteam(app, dir);
        assertTrue(zip.message, zip.message.contains("Encrypted for the Steam account"));
        byte[] out = null;
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            for (ZipEntry e; (e = entries.getNextEntry()) != null; ) {
                if (e.getName().equals("win64_save/data001Slot.bin")) {
                    out = entries.readAllBytes();
                }
            }
        }
        // Offset 8 holds the file's kind in SaveData's layout; 4 is the encrypted Steam kind.
        assertEquals(4, SaveData.le32(out, 8));
        // ID + 1 is tried first and fails on all 128 curve entries; ID is then tried from entry 0
        // upward and matches at entry 77, which the next assertions check.
        SaveData.Opened back = SaveData.open("data001Slot.bin", out, new long[] {ID + 1, ID},
                SaveFiles.citrus(app), -1);
        assertEquals(ID, back.steamId);
        assertEquals(77, back.curve);
        assertEquals("hunter", text(back.roots));
    }

    @Test
    public void takesASteamIdOrAnAccountNumberAndNothingElse() {
        assertEquals(ID, SaveData.steamId("76561198000000042"));
        // Ten digits, the largest 32-bit account number, added to the 76561197960265728 base.
        assertEquals(76561197960265728L + 4294967295L, SaveData.steamId("4294967295"));
        assertEquals(0L, SaveData.steamId(null));
        assertEquals(0L, SaveData.steamId("123abc"));
        // Eighteen digits: too long for a SteamID64 and too many for an account number, so 0.
        assertEquals(0L, SaveData.steamId("765611980000000420"));
    }

    /**
     * One root per string, holding its UTF-8 bytes.
     */
    private static List<SaveData.Root> roots(String... texts) {
        List<SaveData.Root> roots = new ArrayList<>();
        for (String text : texts) {
            roots.add(new SaveData.Root(text.getBytes(StandardCharsets.UTF_8)));
        }
        return roots;
    }

    private static String text(List<SaveData.Root> roots) {
        List<String> texts = new ArrayList<>();
        for (SaveData.Root root : roots) {
            texts.add(new String(root.bytes, StandardCharsets.UTF_8));
        }
        return String.join(",", texts);
    }
}
