/*
 * Robolectric tests that drive the touch pad with synthetic touches and read the engine calls it
 * made from the game's log. A press on A, a drag on the left stick and a swipe on empty space each
 * reach nativeTouch. The d-pad, the ZL toggle and a stick click follow their rules. A long press
 * on empty space hides the controls, and another shows them again.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed landscape screen, so the pad and its controls land at the same places on each run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class TouchPlayTest {
    /** The last nativeTouch the engine got: buttons, sticks, left x, y, right x, y. */
    private static String lastTouch() throws IOException {
        // substring(12) drops the 12 characters of "nativeTouch ", leaving its six fields.
        return Pad.last("nativeTouch ").substring(12);
    }

    @Test
    public void aPressAStickAndASwipeReachTheEngineAndThePadDrawsItsControls() throws IOException {
        Game.start();
        TouchPad pad = Pad.of();
        // empty is a point 45 % across and 25 % down, which the draw check below shows no control
        // covers.
        float[] a = Pad.at(pad, Controls.Ctl.A), empty = {pad.getWidth() * .45f, pad.getHeight() * .25f};
        Bitmap shot = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(shot));
        assertTrue(Color.alpha(shot.getPixel((int) a[0], (int) a[1])) > 0);
        assertEquals(0, Color.alpha(shot.getPixel((int) empty[0], (int) empty[1])));

        Game.clearLog();
        Pad.touch(pad, MotionEvent.ACTION_DOWN, a[0], a[1]);
        // Buttons 1 and sticks 0 while A is held; after release, buttons and sticks are 0 again.
        assertTrue(lastTouch().startsWith("1 0 0 "));
        Pad.touch(pad, MotionEvent.ACTION_UP, a[0], a[1]);
        assertTrue(lastTouch().startsWith("0 0 "));

        float[] stick = Pad.at(pad, Controls.Ctl.LSTICK);
        Pad.drag(pad, stick, new float[] {stick[0] + 60, stick[1]});
        // A 60 px drag right from the stick's centre gives sticks 1 and left x 1.
        assertTrue(Game.engineLog(), Pad.sent("nativeTouch 0 1 1 -0 0 -0"));

        Game.clearLog();
        Pad.drag(pad, empty, new float[] {empty[0] + 100, empty[1]});
        // A swipe from empty space sends a touch point and drives the right stick instead: sticks
        // 2, right x 0.6.
        assertTrue(Pad.sent("nativeTouchPoint 0 "));
        assertTrue(Game.engineLog(), Pad.sent("nativeTouch 0 2 0 -0 0.6 -0"));
        assertTrue(lastTouch().startsWith("0 0 "));
    }

    @Test
    public void theDpadTogglesStickClicksAndALongPressFollowTheirRules() throws IOException {
        Game.start();
        TouchPad pad = Pad.of();
        float[] dpad = Pad.at(pad, Controls.Ctl.DPAD);
        // An offset down and to the right of the d-pad's centre, scaled from the pad height, so
        // the tap lands on the diagonal and sends DOWN and RIGHT together.
        float r = pad.getHeight() * .72f * .13f * .6f;
        Game.clearLog();
        Pad.tap(pad, new float[] {dpad[0] + r, dpad[1] + r});
        assertTrue(Pad.sent("nativeTouch " + (Controls.DOWN | Controls.RIGHT) + " 0 "));

        // ZL is a toggle in the default layout: a quick tap latches it, the next one lets it go.
        float[] zl = Pad.at(pad, Controls.Ctl.ZL);
        Pad.tap(pad, zl);
        assertTrue(lastTouch().startsWith(Controls.ZL + " 0 "));
        Pad.tap(pad, zl);
        assertTrue(lastTouch().startsWith("0 0 "));

        // A quick tap on the stick is a short stick click.
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.LSTICK));
        assertTrue(Pad.sent("nativeTouch " + Controls.LSTICK + " 0 "));
        // After 100 ms with no more touches, the short click has ended and the buttons are 0.
        Game.idle(100);
        assertTrue(lastTouch().startsWith("0 0 "));

        float[] empty = {pad.getWidth() * .45f, pad.getHeight() * .25f};
        // Holding empty space for 800 ms and letting go toggles the controls. The first pass hides
        // them, so a tap on A sends nothing; the second shows them again, with a toast.
        for (boolean hidden : new boolean[] {true, false}) {
            Pad.touch(pad, MotionEvent.ACTION_DOWN, empty[0], empty[1]);
            Game.idle(800);
            Pad.touch(pad, MotionEvent.ACTION_UP, empty[0], empty[1]);
            assertEquals(hidden, pad.controlsHidden());
            Game.clearLog();
            Pad.tap(pad, Pad.at(pad, Controls.Ctl.A));
            assertEquals(!hidden, Pad.sent("nativeTouch 1 "));
        }
        assertEquals("Touch controls shown", ShadowToast.getTextOfLatestToast());
    }
}
