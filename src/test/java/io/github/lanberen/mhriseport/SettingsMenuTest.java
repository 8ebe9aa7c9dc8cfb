package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    /* The view showing text under root, or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /* Clicks the row or button showing text in the topmost open dialog that has it. */
    static void click(String text) {
        View v = null;
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; v == null && i >= 0; i--)
            if (shown.get(i).isShowing()) v = find(shown.get(i).getWindow().getDecorView(), text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Game.idle(100);
    }

    private static void answerFolder(String path) {
        click("Game folder");
        Dialog prompt = ShadowDialog.getLatestDialog();
        EditText edit = findEdit(prompt.getWindow().getDecorView());
        edit.setText(path);
        click("OK");
    }

    private static EditText findEdit(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = findEdit(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void opensFromThePadAndItsGameFolderRowKeepsOnlyAFolder() throws Exception {
        File old = Game.folder();
        GameActivity game = Game.start().get();
        game.openMenu();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertNotNull(find(menu.getWindow().getDecorView(), old.getPath()));

        answerFolder("");
        assertEquals(old, SettingsMenu.gameFolder(game));
        assertNotNull(find(menu.getWindow().getDecorView(), "No folder given: the old one stays."));

        answerFolder(new File(old, "missing").getPath());
        assertEquals(old, SettingsMenu.gameFolder(game));

        File other = new File(old, "other");
        assertTrue(other.mkdir());
        answerFolder(other.getPath());
        assertEquals(other, SettingsMenu.gameFolder(game));
        assertNotNull(find(menu.getWindow().getDecorView(), other.getPath()));
    }

    @Test
    public void closingRefreshesAndRestartNowRelaunchesTheGame() throws Exception {
        Game.folder();
        GameActivity game = Game.start().get();
        game.openMenu();
        Field field = GameActivity.class.getDeclaredField("controls");
        field.setAccessible(true);
        ((Controls) field.get(game)).opacity = 45;
        click("✕");
        assertEquals(45, game.getSharedPreferences("controles", Context.MODE_PRIVATE)
                .getInt("opacidad", 0));

        new SettingsMenu(game, (Controls) field.get(game)).askRestart();
        click("Restart now");
        Intent relaunch = shadowOf(game).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }
}
