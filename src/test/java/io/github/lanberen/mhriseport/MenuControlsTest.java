/*
 * Drives the Touch controls and Controller pages of the game menu through the Menus helpers, by
 * the text of each row. A setting acts on the game's live Controls while the menu is open, and is
 * found again in a new Controls or in the Ini once the menu closes with ✕. The controller test
 * also checks that key mappings reach the engine when the menu closes.
 */
package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.Menus.controls;
import static io.github.lanberen.mhriseport.Menus.find;
import static io.github.lanberen.mhriseport.Menus.press;
import static io.github.lanberen.mhriseport.Menus.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuControlsTest {
    @Test
    public void touchPageStoresItsSettingsAndResetsTheLayoutToAPreset() throws Exception {
        Game.folder();
        GameActivity activity = Game.start().get();
        activity.openMenu();
        // The top window's view tree, searched below for the opacity value it shows.
        View menu = Menus.top().getWindow().getDecorView();
        tap("Touch controls");
        tap("Opacity");
        tap("40 %");
        assertNotNull(find(menu, "40 %"));
        tap("Reset the layout");
        tap("Gamepad");
        int a = Controls.Ctl.A.ordinal();
        // The preset applies at once to the game's Controls, before the menu closes.
        assertArrayEquals(Controls.GAMEPAD[a], controls(activity).place[a], 0f);
        tap("✕");

        // Read from storage after ✕, which shows that both settings were written.
        Controls stored = new Controls(activity);
        assertEquals(40, stored.opacity);
        assertArrayEquals(Controls.GAMEPAD[a], stored.place[a], 0f);
    }

    @Test
    public void controllerPageMapsKeysForTheEngineAndSetsTheGameVibration() throws Exception {
        File dir = Game.folder();
        GameActivity activity = Game.start().get();
        activity.openMenu();
        tap("Controller");
        tap("A");
        // Tapping a row waits for a key, and the key pressed becomes that control's mapping.
        press(KeyEvent.KEYCODE_BUTTON_A);
        tap("B");
        press(KeyEvent.KEYCODE_BUTTON_B);
        Controls controls = controls(activity);
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, controls.mapKey[1]);
        tap("B");
        // Clear sets the mapping back to 0.
        tap("Clear");
        assertEquals(0, controls.mapKey[1]);

        tap("Game vibration");
        tap("Strong");
        // Strong is stored as 3, while Off removes the key instead of storing a value.
        assertEquals("3", new Ini(dir).get("game_vibration"));
        tap("Game vibration");
        tap("Off");
        assertNull(new Ini(dir).get("game_vibration"));

        // Cleared so that the log holds only what closing the menu sends.
        Game.clearLog();
        tap("✕");
        // KEYCODE_BUTTON_A (0x60) presses A (1).
        assertTrue(Game.engineLog(), Game.engineLog().contains("mapping 60 1\n"));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, new Controls(activity).mapKey[0]);
    }
}
