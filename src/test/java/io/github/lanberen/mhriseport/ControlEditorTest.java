package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.MenuControlsTest.click;
import static io.github.lanberen.mhriseport.MenuControlsTest.controls;
import static io.github.lanberen.mhriseport.MenuControlsTest.find;
import static io.github.lanberen.mhriseport.MenuControlsTest.latest;
import static io.github.lanberen.mhriseport.MenuControlsTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlEditorTest {
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Types text into a TextPrompt and taps OK. */
    private static void type(Dialog prompt, String text) {
        field(prompt.getWindow().getDecorView()).setText(text);
        click(prompt, "OK");
    }

    @Test
    public void editorStoresShapeColourAndCaptionAndOffersHoldToButtonsOnly() throws Exception {
        Game.folder();
        GameActivity activity = Game.start().get();
        Controls controls = controls(activity);
        SettingsMenu menu = new SettingsMenu(activity, controls);
        int a = Controls.Ctl.A.ordinal();
        menu.editControl(Controls.Ctl.A);
        Dialog editor = latest();
        assertNotNull(find(editor, "Hold"));
        click(editor, "Shape");
        click(latest(), "Circle");
        click(editor, "Colour");
        click(latest(), "Navy");
        assertNotNull(find(editor, "Navy"));
        Controls stored = new Controls(activity);
        assertEquals(1, stored.shape[a]);
        assertEquals(3, stored.color[a]);

        click(editor, "Caption");
        type(latest(), "Go");
        assertEquals("Go", new Controls(activity).label[a]);
        click(editor, "Caption");
        type(latest(), "");
        assertNull(new Controls(activity).label[a]);
        assertNotNull(find(editor, "Default"));

        menu.editControl(Controls.Ctl.LSTICK);
        assertNotNull(find(latest(), "Shape"));
        assertNull(find(latest(), "Hold"));
    }

    @Test
    public void addedButtonTakesItsButtonsChordAndKeyToTheEngineAndIsRemoved() throws Exception {
        Game.folder();
        GameActivity activity = Game.start().get();
        Controls controls = controls(activity);
        SettingsMenu menu = new SettingsMenu(activity, controls);
        menu.editCombo(1);
        Dialog pick = latest();
        click(pick, "OK");
        assertTrue(pick.isShowing());
        assertEquals(0, controls.combo[1]);
        click(pick, "X");
        click(pick, "Y");
        click(pick, "OK");
        assertEquals(Controls.X | Controls.Y, controls.combo[1]);
        assertEquals(Controls.X | Controls.Y, new Controls(activity).combo[1]);

        menu.editControl(Controls.Ctl.COMBO2);
        Dialog editor = latest();
        Game.clearLog();
        click(editor, "Controller chord");
        click(latest(), "L+R");
        click(editor, "Controller key");
        press(latest(), KeyEvent.KEYCODE_BUTTON_L1);
        // The chord L+R (c0) and the key BUTTON_L1 (0x66) both press X+Y (c).
        assertTrue(Game.engineLog(), Game.engineLog().contains("combos c0 c mapping 66 c\n"));

        click(editor, "Remove this button");
        assertFalse(editor.isShowing());
        Controls stored = new Controls(activity);
        assertEquals(0, stored.combo[1]);
        assertEquals(0, stored.comboPad[1]);
        assertEquals(0, stored.comboKey[1]);
    }

    @Test
    public void pickedImageIsStoredAndTheEditorReopens() throws Exception {
        Game.folder();
        GameActivity activity = Game.start().get();
        Controls controls = controls(activity);
        new SettingsMenu(activity, controls).editControl(Controls.Ctl.B);
        Dialog editor = latest();
        click(editor, "Image");
        assertFalse(editor.isShowing());
        File png = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        Game.idle(50);
        int b = Controls.Ctl.B.ordinal();
        assertTrue(controls.imageFile(Controls.Ctl.B).isFile());
        assertTrue(new Controls(activity).image[b]);
        Dialog again = latest();
        assertNotSame(editor, again);
        assertTrue(again.isShowing());
        click(again, "Remove the image");
        assertFalse(controls.image[b]);
        assertFalse(controls.imageFile(Controls.Ctl.B).exists());
    }
}
