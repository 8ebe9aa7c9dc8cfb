/*
 * Checks the Game and Debug pages of the game menu against the readers of the settings they write.
 * Rows change the Ini in the game folder, and the tests read the results back from it, from
 * GameActivity, from the pad window or from the engine log. Some tests seed the Ini or files in
 * the folder before the game starts. The Adreno test rewrites gpu.txt between two visits to the
 * page, which shows the page is rebuilt on each opening.
 */
package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.Menus.tap;
import static io.github.lanberen.mhriseport.Menus.texts;
import static io.github.lanberen.mhriseport.Menus.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MenuGameTest {
    @Test
    public void gameRowsWriteWhatTheirReadersRead() throws Exception {
        File dir = Game.folder();
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Game");
        tap("Frame rate");
        tap("45");
        Ini ini = new Ini(dir);
        // Choosing 45 turns on fps_45 and leaves 60fps off.
        assertTrue(ini.on("fps_45"));
        assertFalse(ini.on("60fps"));
        assertEquals("45 fps", value("Frame rate"));
        tap("Frame rate");
        tap("60");
        ini = new Ini(dir);
        assertFalse(ini.on("fps_45"));
        // Choosing 60 clears fps_45, and gameFps then reports 60.
        assertEquals(60, game.gameFps());

        // Off wins over the SoC's default, which is on for this one.
        assertTrue(value("Touch controls on the GPU").startsWith("Auto"));
        tap("Touch controls on the GPU");
        tap("Off");
        // The row stores an explicit off, which touchOnGpu reads as false despite the default.
        assertFalse(GameActivity.touchOnGpu(new Ini(dir)));
        assertEquals("Off", value("Touch controls on the GPU"));

        // The screenshot button and the turbo reach the game when the menu closes.
        tap("Screenshot button");
        tap("Adreno turbo");
        // Cleared so that only what the close sends is in the log checked below.
        Game.clearLog();
        tap("✕");
        // A window named with "capture" means the screenshot button is up after the close.
        assertTrue(String.join(",", WindowManagerGlobal.getInstance().getViewRootNames())
                .contains("capture"));
        assertTrue(Game.engineLog(), Game.engineLog().contains("nativeTurbo true"));
    }

    @Test
    public void touchControlsOnTheGpuDecideWhetherThePadWindowIsAccelerated() throws Exception {
        File dir = Game.folder();
        for (String gpu : new String[] {"0", "1"}) {
            // Set before each start; each run is destroyed, so the next start reads the new value.
            new Ini(dir).set("touch_gpu", gpu);
            ActivityController<GameActivity> run = Game.start();
            int flags = ((WindowManager.LayoutParams) Pad.of().getLayoutParams()).flags;
            assertEquals(gpu.equals("1"),
                    (flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
            run.pause().stop().destroy();
        }
    }

    @Test
    public void adrenoTurboIsOfferedOnlyOnAdreno() throws Exception {
        File dir = Game.folder();
        Files.write(new File(dir, "gpu.txt").toPath(), "vendor 0x13B5\n".getBytes());
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Game");
        assertFalse(texts().contains("Adreno turbo"));
        // Only the second vendor value brings the row. The page is left and opened again so that
        // gpu.txt is read again.
        Files.write(new File(dir, "gpu.txt").toPath(), "vendor 0x5143\n".getBytes());
        tap("◂  Back");
        tap("Game");
        assertTrue(texts().contains("Adreno turbo"));
    }

    @Test
    public void debugEditsTheDriverEnvironmentAndResetClearsTheRows() throws Exception {
        File dir = Game.folder();
        // The folder starting with # is not counted, so only one mod with scripts is reported.
        new File(dir, "mods/Scripts/reframework/autorun").mkdirs();
        new File(dir, "mods/#Off/reframework/autorun").mkdirs();
        GameActivity game = Game.start().get();
        game.openMenu();
        tap("Debug");
        assertEquals("1", value("Mods with scripts"));
        tap("Variables");
        // One variable per line; the Ini keeps each one under env.NAME.
        Menus.type("TU_DEBUG=sysmem,gmem\nMESA_DEBUG=1\n");
        tap("OK");
        assertEquals(Arrays.asList("TU_DEBUG=sysmem,gmem", "MESA_DEBUG=1"), new Ini(dir).env());
        assertEquals("2", value("Variables"));
        // Removes only sysmem from TU_DEBUG's comma list and keeps gmem. The row then goes, since
        // there is nothing left to remove.
        tap("Remove the system memory override");
        assertEquals("gmem", new Ini(dir).get("env.TU_DEBUG"));
        assertTrue(texts().contains("sysmem removed"));
        assertFalse(texts().contains("Remove the system memory override"));

        tap("Object Explorer");
        assertEquals("On", value("Object Explorer"));
        tap("Reset game settings");
        // The second tap confirms. The reset turns the explorer off and empties the variables, and
        // the rows show this without the page being reopened.
        tap("Reset");
        Ini ini = new Ini(dir);
        assertFalse(ini.on("object_explorer"));
        assertTrue(ini.env().isEmpty());
        assertEquals("Off", value("Object Explorer"));
        assertEquals("none", value("Variables"));
    }
}
