/*
 * Drives the Mods & cheats page. Mods are folders under mods in the game folder, and a leading #
 * marks one as off. Cheats are text files in a mod's cheats folder, named after the build ID that
 * ModFiles.buildId gives for exefs/main. Files come in through Menus.pick, with cheatFile faking
 * the display name the provider reports. Each test checks the folders, the Ini keys the rows set
 * and the messages shown.
 */
package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.Menus.find;
import static io.github.lanberen.mhriseport.Menus.tap;
import static io.github.lanberen.mhriseport.Menus.texts;
import static io.github.lanberen.mhriseport.Menus.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuModsTest {
    @Test
    public void listsTogglesAndDeletesMods() throws Exception {
        File dir = Game.folder();
        // Armor is an enabled mod; the # on Talisman marks it disabled.
        new File(dir, "mods/Armor/romfs").mkdirs();
        new File(dir, "mods/#Talisman/cheats").mkdirs();
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Mods & cheats");
        assertEquals("On", value("Armor"));
        assertEquals("Off", value("Talisman"));
        tap("Armor");
        // Turning a mod off renames its folder with a leading #.
        assertTrue(new File(dir, "mods/#Armor").isDirectory());
        assertTrue(texts().contains("Restart needed"));
        tap("Later");
        assertEquals("Off", value("Armor"));
        // The first Delete opens the confirmation, and the second confirms it.
        tap("Delete");
        tap("Delete");
        assertFalse(new File(dir, "mods/#Armor").exists());
        assertFalse(texts().contains("Armor"));
    }

    @Test
    public void addsAModThroughThePicker() throws Exception {
        File dir = Game.folder();
        File zip = new File(dir, "armor.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("romfs/a.txt"));
            out.write('a');
        }
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Mods & cheats");
        tap("Add a mod (.zip, .7z, .rar, .tar)");
        // The mod is installed into mods/Mod rather than under the zip's name, and keeps its inner
        // romfs path.
        Menus.pick(game, zip);
        // Waits until the menu shows a dialog again before checking the result.
        Menus.await(() -> Menus.top() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Mod added"));
        assertTrue(new File(dir, "mods/Mod/romfs/a.txt").isFile());
    }

    @Test
    public void addsCheatsOfThisBuildAndTogglesThem() throws Exception {
        File dir = Game.folder();
        byte[] main = new byte[0x48];
        // Fills bytes 0x40 to 0x47 of a 0x48-byte exefs/main. The ID is then taken from
        // ModFiles.buildId rather than written out here.
        for (int i = 0; i < 8; i++) main[0x40 + i] = (byte) (0x01 + i * 0x22);
        new File(dir, "exefs").mkdirs();
        Files.write(new File(dir, "exefs/main").toPath(), main);
        String build = ModFiles.buildId(dir);
        GameActivity game = Game.start().get();
        // ours is named after this build, and other after an ID that doesn't match it.
        File ours = cheatFile(game, build + ".txt");
        File other = cheatFile(game, "FEDCBA9876543210.txt");

        game.openMenu();
        tap("Mods & cheats");
        tap("Add cheats (.txt)");
        Menus.pick(game, ours);
        Menus.await(() -> Menus.top() != null);
        // Cheats are gathered into a mod named Cheats.
        assertTrue(new File(dir, "mods/Cheats/cheats/" + build + ".txt").isFile());
        tap("Mods & cheats");
        tap("Add cheats (.txt)");
        Menus.pick(game, other);
        Menus.await(() -> Menus.top() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().contains("another game version"));
        // The refused file adds no folder: only Cheats sits in mods, not counting hidden entries.
        assertEquals(1, new File(dir, "mods").list((d, n) -> !n.startsWith(".")).length);

        // Copied in directly, past the check, so that the page must report the mismatch itself.
        Files.copy(other.toPath(), new File(dir, "mods/Cheats/cheats/" + other.getName()).toPath());
        tap("Mods & cheats");
        assertTrue(texts().contains("1 cheat file(s) of Cheats are for other game versions."));
        // The {Master} block has no off switch: it shows as always on, and its row can't be
        // tapped.
        assertEquals("Always on", value("Master"));
        assertFalse(((View) find("Master").getParent().getParent()).hasOnClickListeners());
        tap("Infinite health");
        // A [ ] block is a switch, stored in the Ini under a key made from the mod name and the
        // cheat name.
        assertTrue(new Ini(dir).on(ModFiles.key("Cheats", "Infinite health")));
        assertEquals("On", value("Infinite health"));

        new File(dir, "exefs/main").delete();
        tap("◂  Back");
        tap("Mods & cheats");
        // Without exefs/main the page can no longer tell the build, and it says so.
        assertTrue(texts().contains("exefs/main can't be read"));
    }

    /** A cheat file whose picked name (the provider's display name) is name. */
    private static File cheatFile(GameActivity game, String name) throws Exception {
        // The file holds a {Master} block and an [Infinite health] block, each with one code line.
        File f = Files.createTempFile("cheats", ".txt").toFile();
        Files.write(f.toPath(), "{Master}\n04000000 0 0\n[Infinite health]\n04000000 1 1\n"
                .getBytes());
        // The cursor has one row and answers every column with name, so whichever column the game
        // asks the provider for, it reads this display name.
        shadowOf(game.getContentResolver()).setCursor(Uri.fromFile(f), new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return name; }
            @Override public void close() {}
        });
        return f;
    }

    @Test
    public void modUiRowsStoreWhatModUiReads() throws Exception {
        File dir = Game.folder();
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Mods & cheats");
        tap("Opacity");
        tap("50 %");
        // The row writes what ModUi.opacity reads.
        assertEquals(50, ModUi.opacity(new Ini(dir)));
        assertEquals("50 %", value("Opacity"));

        tap("Close hotkey");
        Dialog keys = Menus.top();
        int[] chord = {KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1};
        // Presses both buttons, then releases both, so the dialog sees one chord of two keys.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            for (int key : chord) keys.dispatchKeyEvent(new KeyEvent(action, key));
        tap("OK");
        assertArrayEquals(chord, ModUi.hotkey(new Ini(dir)));
        tap("Close hotkey");
        // Default brings back ModUi.DEFAULT_HOTKEY.
        tap("Default");
        assertArrayEquals(ModUi.DEFAULT_HOTKEY, ModUi.hotkey(new Ini(dir)));
    }
}
