/*
 * Drives the touch layout editor of GameActivity in landscape through its TouchPad. Each test
 * starts the game, enters editing, moves controls with Pad drags and presses edit-bar items at the
 * points bar works out, ends with DONE, then reads the layout back through a new Controls. The
 * checks expect places stored as fractions of the pad size, a size factor and a shown flag for
 * each control, and one grid switch.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class LayoutEditorTest {
    /**
     * Edit-bar items, counted from 0 at the left of the row of nine.
     */
    private static final int BIGGER = 1, HIDE = 5, GRID = 6, RESET = 7, DONE = 8;
    private static final Controls.Ctl A = Controls.Ctl.A;

    /** The middle of an item of the edit bar, a row of nine near the top. */
    static float[] bar(TouchPad pad, int item) {
        // The bar scales from the pad height unless width/1.75 is smaller. For an 800 by 360 pad,
        // h is 360, tall 30.6, wide 61.2 and gap 9.18, so the row is 624.2 wide and starts at
        // 87.9. Item 0's middle is then at x 118.5, y 64.8 + 15.3 = 80.1.
        float h = Math.min(pad.getHeight(), pad.getWidth() / 1.75f);
        float tall = h * .085f, wide = h * .17f, gap = tall * .3f;
        float left = (pad.getWidth() - (9 * wide + 8 * gap)) / 2 + item * (wide + gap);
        return new float[] {left + wide / 2, pad.getHeight() * .18f + tall / 2};
    }

    /**
     * Built anew on each call, so each check reads the layout as it was stored after DONE.
     */
    static Controls stored() {
        return new Controls(RuntimeEnvironment.getApplication());
    }

    @Test
    public void dragsAndTheBarChangeTheLayoutAndDoneStoresIt() {
        GameActivity game = Game.start().get();
        TouchPad pad = Pad.of();
        game.startEditing();
        float[] a = Pad.at(pad, A);
        // The drag selects A, so the BIGGER and HIDE that follow act on it. GRID is turned on only
        // after the drag, so this place stays unsnapped.
        Pad.drag(pad, a, new float[] {a[0] - 100, a[1] - 50});
        Pad.tap(pad, bar(pad, BIGGER));
        Pad.tap(pad, bar(pad, HIDE));
        Pad.tap(pad, bar(pad, GRID));
        Pad.tap(pad, bar(pad, DONE));
        assertFalse(pad.editing);
        Controls saved = stored();
        // A place is a fraction of the pad: here the x 100 px left of A's start, over the pad
        // width.
        assertEquals((a[0] - 100) / pad.getWidth(), saved.place[A.ordinal()][0], 1e-4);
        assertEquals((a[1] - 50) / pad.getHeight(), saved.place[A.ordinal()][1], 1e-4);
        // One BIGGER step takes the size factor from 1 to 1.1.
        assertEquals(1.1f, saved.place[A.ordinal()][2], 1e-4);
        assertFalse(saved.shown[A.ordinal()]);
        assertTrue(saved.grid);

        game.startEditing();
        // RESET brings A back to its HOME place, with factor 1 and shown again.
        Pad.tap(pad, bar(pad, RESET));
        Pad.tap(pad, bar(pad, DONE));
        saved = stored();
        assertEquals(Controls.HOME[A.ordinal()][0], saved.place[A.ordinal()][0], 0);
        assertEquals(1f, saved.place[A.ordinal()][2], 0);
        assertTrue(saved.shown[A.ordinal()]);
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-land")
    public void doneStaysOnANarrowerScreen() {
        GameActivity game = Game.start().get();
        TouchPad pad = Pad.of();
        game.startEditing();
        Pad.tap(pad, bar(pad, DONE));
        assertFalse(pad.editing);
    }

    @Test
    public void placesStayOnScreenOnTheGridAndTheBarKeepsItsLimits() {
        GameActivity game = Game.start().get();
        TouchPad pad = Pad.of();
        game.startEditing();
        // Past the edge a control stops 2% of the width in; on the grid it snaps to height/40.
        float[] a = Pad.at(pad, A);
        Pad.drag(pad, a, new float[] {pad.getWidth() + 50, a[1]});
        Pad.tap(pad, bar(pad, GRID));
        // B is moved by an uneven offset so that snapping shows. Both axes snap to the same step,
        // taken from the height.
        float[] b = Pad.at(pad, Controls.Ctl.B), to = {b[0] - 101, b[1] - 33};
        Pad.drag(pad, b, to);
        float step = pad.getHeight() / 40f;
        // Bigger stops at 2.5 times; MENU can't be hidden.
        for (int i = 0; i < 20; i++) Pad.tap(pad, bar(pad, BIGGER));
        // Tapping MENU selects it, so the HIDE that follows is aimed at MENU and must leave it
        // shown.
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.MENU));
        Pad.tap(pad, bar(pad, HIDE));
        Pad.tap(pad, bar(pad, DONE));
        Controls saved = stored();
        // A, pushed 50 px past the right edge, is kept at 0.98 of the width.
        assertEquals(.98f, saved.place[A.ordinal()][0], 0);
        // With a 360 px pad the step is 9, so an x of 400 snaps to round(44.4) * 9 = 396 before it
        // is divided by the width.
        assertEquals(Math.round(to[0] / step) * step / pad.getWidth(),
                saved.place[Controls.Ctl.B.ordinal()][0], 1e-4);
        assertEquals(Math.round(to[1] / step) * step / pad.getHeight(),
                saved.place[Controls.Ctl.B.ordinal()][1], 1e-4);
        // B is still selected from its drag, so all twenty BIGGER taps land on it and the factor
        // stops at 2.5.
        assertEquals(2.5f, saved.place[Controls.Ctl.B.ordinal()][2], 1e-4);
        assertTrue(saved.shown[Controls.Ctl.MENU.ordinal()]);
    }
}
