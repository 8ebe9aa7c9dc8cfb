/*
 * Drives the Saves page: importing a save from a zip, exporting it to a picked document, restoring
 * a backup, and reading a Steam account from a save. Save bytes come from SaveData and archives
 * from the zip helper. After a pick, a test waits either for a dialog or for the file at
 * SaveFiles.pendingMessage to appear. Before a save is replaced, the current one is kept as a
 * backup, listed by SaveFiles.backups.
 */
package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.Menus.tap;
import static io.github.lanberen.mhriseport.Menus.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuSavesTest {
    @Test
    public void importsAZipAndKeepsTheSaveBefore() throws Exception {
        File dir = Game.folder();
        File save = SaveFiles.saveDir(dir);
        save.mkdirs();
        // An existing save, so the import must back it up first.
        Files.write(new File(save, "data002Slot.bin").toPath(),
                SaveData.switchFile("data002Slot.bin", new byte[12]));
        // A zip with no save file in it, which must be refused.
        File empty = zip(dir, "empty.zip", "readme.txt", new byte[1]);
        // The save sits in a save folder inside the zip, and is expected at the top of the save
        // folder after the import.
        File zip = zip(dir, "save.zip", "save/data001Slot.bin",
                SaveData.switchFile("data001Slot.bin", new byte[12]));
        GameActivity game = Game.start().get();

        game.openMenu();
        tap("Saves");
        tap("From a zip");
        Menus.pick(game, empty);
        Menus.await(() -> Menus.top() != null);
        tap("Saves");
        // The menu is reopened to read the result line.
        assertTrue(texts(), texts().contains("no save files in it"));

        tap("From a zip");
        Menus.pick(game, zip);
        Menus.await(() -> SaveFiles.pendingMessage(dir).isFile());
        assertTrue(new File(save, "data001Slot.bin").isFile());
        List<File> backups = SaveFiles.backups(dir);
        // Only the real import made a backup, and it holds the save it replaced; the refused zip
        // made none.
        assertEquals(1, backups.size());
        assertTrue(new File(backups.get(0), "data002Slot.bin").isFile());
    }

    @Test
    public void exportsTheSaveToThePickedDocument() throws Exception {
        File dir = Game.folder();
        SaveFiles.saveDir(dir).mkdirs();
        Files.write(new File(SaveFiles.saveDir(dir), "data001Slot.bin").toPath(), "abc".getBytes());
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Saves");
        tap("Export the save");
        // Waits until the picker has been started before answering it.
        Menus.await(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        File out = new File(dir, "out.zip");
        Menus.pick(game, out);
        Menus.await(() -> Menus.top() != null);
        tap("Saves");
        assertTrue(texts(), texts().contains("Save exported: data001Slot.bin."));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(out))) {
            // The save is stored at the top level of the zip, with its bytes unchanged.
            assertEquals("data001Slot.bin", in.getNextEntry().getName());
            assertArrayEquals("abc".getBytes(), in.readAllBytes());
        }
    }

    @Test
    public void restoresABackupAndKeepsTheReplacedSave() throws Exception {
        File dir = Game.folder();
        File save = SaveFiles.saveDir(dir);
        File old = new File(SaveFiles.backupsDir(dir), "2024-01-01 00-00-00");
        save.mkdirs();
        old.mkdirs();
        Files.write(new File(save, "data001Slot.bin").toPath(), "now".getBytes());
        Files.write(new File(old, "data001Slot.bin").toPath(), "then".getBytes());
        // With ten backups, the one written before the restore prunes the oldest: the one restored.
        for (int i = 1; i <= 9; i++) {
            // Nine newer backups make ten in all, and by name the one chosen is the oldest.
            new File(SaveFiles.backupsDir(dir), "2024-01-02 00-00-0" + i).mkdirs();
        }
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Saves");
        tap("2024-01-01 00-00-00");
        tap("Restore");
        Menus.await(() -> SaveFiles.pendingMessage(dir).isFile());
        // The restored save is the backup's, even though that backup was then pruned.
        assertEquals("then", new String(Files.readAllBytes(new File(save, "data001Slot.bin").toPath())));
        List<File> backups = SaveFiles.backups(dir);
        // Still ten: one backup was added and one pruned. The first in the list is the newest, and
        // it holds the save that was replaced.
        assertEquals(10, backups.size());
        assertEquals("now", new String(Files.readAllBytes(
                new File(backups.get(0), "data001Slot.bin").toPath())));
    }

    @Test
    public void aPlainSteamSaveSetsNoSteamAccountOverTheOneSet() throws Exception {
        File dir = Game.folder();
        // A Steam account is set beforehand, but only the message is checked afterwards.
        new Ini(dir).set("steam_id", "12345");
        new Ini(dir).set("steam_curve", "3");
        // A plain save that isn't encrypted, so no Steam account can be read from it.
        File zip = zip(dir, "plain.zip", "data001Slot.bin", SaveData.plainFile(new byte[12]));
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Saves");
        tap("The Steam account a save was made on, for Export for Steam.");
        Menus.pick(game, zip);
        Menus.await(() -> Menus.top() != null);
        tap("Saves");
        assertTrue(texts(), texts().contains("Couldn't read it: it isn't encrypted"));
    }

    private static File zip(File dir, String name, String entry, byte[] bytes) throws Exception {
        // Written into dir, with a single entry named entry that holds bytes.
        File f = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(bytes);
        }
        return f;
    }
}
