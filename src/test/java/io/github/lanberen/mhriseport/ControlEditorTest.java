/*
 * Exercises SettingsMenu's control editors against a started GameActivity, tapping each choice by
 * its label through the Menus helpers. Results are checked on the live Controls and on a fresh
 * Controls built from the activity, which reads back what was stored. The tests cover a built-in
 * control's shape, colour, size and caption; the chord-and-key button in combo slot 1 and the
 * engine commands it produces; and picking a picture file for a control, which closes the editor
 * and reopens it as a new dialog.
 */
package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.Menus.controls;
import static io.github.lanberen.mhriseport.Menus.find;
import static io.github.lanberen.mhriseport.Menus.press;
import static io.github.lanberen.mhriseport.Menus.tap;
import static io.github.lanberen.mhriseport.Menus.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlEditorTest {
    @Test
    public void editorStoresShapeColourAndCaptionAndOffersHoldToButtonsOnly() throws Exception {
        Game.folder();
        GameActivity activity = Game.start().get();
        Controls controls = controls(activity);
        SettingsMenu menu = new SettingsMenu(activity, controls);
        // Controls keeps its per-control values in arrays indexed by the Ctl ordinal.
        int a = Controls.Ctl.A.ordinal();
        menu.editControl(Controls.Ctl.A);
        View editor = Menus.top().getWindow().getDecorView();
        assertNotNull(find(editor, "Hold"));
        tap("Shape");
        tap("Circle");
        tap("Colour");
        tap("Navy");
        assertNotNull(find(editor, "Navy"));
        tap("Size");
        tap("150 %");
        assertNotNull(find(editor, "150 %"));
        Controls stored = new Controls(activity);
        // Circle must be stored as shape 1, Navy as colour 3, and 150 % as the scale 1.5 in the
        // third entry of the control's place row.
        assertEquals(1, stored.shape[a]);
        assertEquals(3, stored.color[a]);
        assertEquals(1.5f, stored.place[a][2], 0);

        tap("Caption");
        type("Go");
        tap("OK");
        assertEquals("Go", new Controls(activity).label[a]);
        tap("Caption");
        // An empty caption stores null rather than an empty string, and the Caption row then reads
        // Default.
        type("");
        tap("OK");
        assertNull(new Controls(activity).label[a]);
        assertNotNull(find(editor, "Default"));

        // A stick gets a Shape row but no Hold row, because Hold is offered to buttons only.
        menu.editControl(Controls.Ctl.LSTICK);
        assertNotNull(find("Shape"));
        assertNull(find("Hold"));
    }

    @Test
    public void addedButtonTakesItsButtonsChordAndKeyToTheEngineAndIsRemoved() throws Exception {
        Game.folder();
        GameActivity activity = Game.start().get();
        Controls controls = controls(activity);
        SettingsMenu menu = new SettingsMenu(activity, controls);
        menu.editCombo(1);
        Dialog pick = Menus.top();
        // OK with no button picked keeps the picker open and leaves combo[1] at 0, so an empty
        // combo is not stored.
        tap("OK");
        assertTrue(pick.isShowing());
        assertEquals(0, controls.combo[1]);
        tap("X");
        tap("Y");
        tap("OK");
        // The combo is a bit mask of the picked buttons, X and Y ORed together, and it must match
        // on the live Controls and in storage.
        assertEquals(Controls.X | Controls.Y, controls.combo[1]);
        assertEquals(Controls.X | Controls.Y, new Controls(activity).combo[1]);

        menu.editControl(Controls.Ctl.COMBO2);
        Dialog editor = Menus.top();
        // Clearing the log first leaves only the calls caused by the chord and key choices for the
        // check below.
        Game.clearLog();
        tap("Controller chord");
        tap("L+R");
        tap("Controller key");
        // The key pressed right after Controller key is taken as this button's controller key.
        press(KeyEvent.KEYCODE_BUTTON_L1);
        // The chord L+R (c0) and the key BUTTON_L1 (0x66) both press X+Y (c).
        assertTrue(Game.engineLog(), Game.engineLog().contains("combos c0 c mapping 66 c\n"));

        // Removing closes the editor and resets all three stored fields of slot 1: combo, pad
        // chord and key.
        tap("Remove this button");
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
        Dialog editor = Menus.top();
        // Image closes the editor while the file pick is pending; Menus.pick then answers it with
        // an 8x8 red PNG written to a temp file.
        tap("Image");
        assertFalse(editor.isShowing());
        File png = File.createTempFile("picture", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Menus.pick(activity, png);
        // 50 ms of idling lets the picked file be copied and the editor reopen as a new dialog.
        Game.idle(50);
        int b = Controls.Ctl.B.ordinal();
        assertTrue(controls.imageFile(Controls.Ctl.B).isFile());
        assertTrue(new Controls(activity).image[b]);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(editor, again);
        assertTrue(again.isShowing());
        // With its picture fitted, the control still presses B.
        tap("Fit image");
        // Even after the picture is fitted, a tap at B's place must still send nativeTouch with
        // B's code.
        TouchPad pad = Pad.of();
        Game.clearLog();
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.B));
        assertTrue(Game.engineLog(), Pad.sent("nativeTouch " + Controls.B + " "));
        // Removing the image clears the flag on the live Controls and deletes the copied file.
        tap("Remove the image");
        assertFalse(controls.image[b]);
        assertFalse(controls.imageFile(Controls.Ctl.B).exists());
    }
}
