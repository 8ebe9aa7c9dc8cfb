package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuControlsTest {
    static Controls controls(GameActivity activity) throws Exception {
        Field f = GameActivity.class.getDeclaredField("controls");
        f.setAccessible(true);
        return (Controls) f.get(activity);
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first view in the dialog showing exactly text, or null. */
    static View find(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    /** Taps the row or button showing text. */
    static void click(Dialog dialog, String text) {
        View v = find(dialog, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Game.idle(50);
    }

    static void press(Dialog dialog, int key) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        Game.idle(50);
    }

    @Test
    public void touchPageStoresItsSettingsAndResetsTheLayoutToAPreset() throws Exception {
        Game.folder();
        GameActivity activity = Game.start().get();
        activity.openMenu();
        Dialog menu = latest();
        click(menu, "Touch controls");
        click(menu, "Opacity");
        click(latest(), "40 %");
        assertNotNull(find(menu, "40 %"));
        click(menu, "Reset the layout");
        click(latest(), "Gamepad");
        int a = Controls.Ctl.A.ordinal();
        assertArrayEquals(Controls.GAMEPAD[a], controls(activity).place[a], 0f);
        click(menu, "✕");

        Controls stored = new Controls(activity);
        assertEquals(40, stored.opacity);
        assertArrayEquals(Controls.GAMEPAD[a], stored.place[a], 0f);
    }

    @Test
    public void controllerPageMapsKeysForTheEngineAndSetsTheGameVibration() throws Exception {
        File dir = Game.folder();
        GameActivity activity = Game.start().get();
        activity.openMenu();
        Dialog menu = latest();
        click(menu, "Controller");
        click(menu, "A");
        press(latest(), KeyEvent.KEYCODE_BUTTON_A);
        click(menu, "B");
        press(latest(), KeyEvent.KEYCODE_BUTTON_B);
        Controls controls = controls(activity);
        assertEquals(KeyEvent.KEYCODE_BUTTON_B, controls.mapKey[1]);
        click(menu, "B");
        click(latest(), "Clear");
        assertEquals(0, controls.mapKey[1]);

        click(menu, "Game vibration");
        click(latest(), "Strong");
        assertEquals("3", new Ini(dir).get("game_vibration"));
        click(menu, "Game vibration");
        click(latest(), "Off");
        assertNull(new Ini(dir).get("game_vibration"));

        Game.clearLog();
        click(menu, "✕");
        // KEYCODE_BUTTON_A (0x60) presses A (1).
        assertTrue(Game.engineLog(), Game.engineLog().contains("mapping 60 1\n"));
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, new Controls(activity).mapKey[0]);
    }
}
