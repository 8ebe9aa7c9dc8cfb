/*
 * Robolectric tests of the settings menu opened from the running game. The game-folder row changes
 * the folder only to one that exists, and shows it. The size row shows the size picked. Closing
 * the menu stores the control settings, and Restart now stores them too before starting a new
 * GameActivity and finishing this one.
 */
package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.Menus.controls;
import static io.github.lanberen.mhriseport.Menus.find;
import static io.github.lanberen.mhriseport.Menus.tap;
import static io.github.lanberen.mhriseport.Menus.type;
import static io.github.lanberen.mhriseport.Menus.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    /**
     * Answers the game-folder prompt through the visible menu: tap the row, type the path,
     * confirm.
     */
    private static void answerFolder(String path) {
        tap("Game folder");
        type(path);
        tap("OK");
    }

    @Test
    public void opensFromThePadAndItsTopRowsKeepOnlyAFolderAndShowTheSizePicked() throws Exception {
        File old = Game.folder();
        GameActivity game = Game.start().get();
        game.openMenu();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The folder row starts out showing the current folder's path.
        assertNotNull(find(menu.getWindow().getDecorView(), old.getPath()));

        answerFolder("");
        assertEquals(old, SettingsMenu.gameFolder(game));
        assertNotNull(find(menu.getWindow().getDecorView(), "No folder given: the old one stays."));

        // A path that doesn't exist is refused as well, and the old folder stays.
        answerFolder(new File(old, "missing").getPath());
        assertEquals(old, SettingsMenu.gameFolder(game));

        File other = new File(old, "other");
        // mkdir must succeed, so the folder is new and exists before it is offered.
        assertTrue(other.mkdir());
        answerFolder(other.getPath());
        assertEquals(other, SettingsMenu.gameFolder(game));
        assertNotNull(find(menu.getWindow().getDecorView(), other.getPath()));

        // The size row shows the size picked, though the open menu keeps its own.
        tap("Menu size");
        tap("120 %");
        assertEquals(1.2f, SettingsMenu.sizeFactor(game), 0);
        assertEquals("120 %", value("Menu size"));
    }

    @Test
    public void closingRefreshesAndRestartNowRelaunchesTheGame() throws Exception {
        Game.folder();
        GameActivity game = Game.start().get();
        game.openMenu();
        // Set straight on the controls object, so only the save run on closing can put 45 into the
        // preferences.
        controls(game).opacity = 45;
        tap("✕");
        // The dismiss message that runs refresh waits behind the new menu's first frame.
        Game.idle(100);
        assertEquals(45, game.getSharedPreferences("controles", Context.MODE_PRIVATE)
                .getInt("opacidad", 0));

        new SettingsMenu(game, controls(game)).askRestart();
        // A change made in the menu that restarts the game is stored before the process ends.
        controls(game).opacity = 60;
        tap("Restart now");
        assertEquals(60, game.getSharedPreferences("controles", Context.MODE_PRIVATE)
                .getInt("opacidad", 0));
        // Restart now must have started GameActivity again and left the current one finishing.
        Intent relaunch = shadowOf(game).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }
}
