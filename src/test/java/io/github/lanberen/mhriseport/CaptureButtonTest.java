/*
 * Drives the floating capture window through Robolectric. The capture_button setting is written
 * with Ini and applied by GameActivity.refresh, which adds or removes a root window whose name
 * starts with capture/; button() finds that window among the window manager's roots. A tap saves a
 * PNG under the game folder's screenshots directory away from the main thread, so each check waits
 * for the toast that the save leads to. A drag moves the window instead of saving, and the new
 * position must come back after a fresh Game.start.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureButtonTest {
    /** The capture window's button, or null when there is none. */
    private static CaptureButton button() {
        // Scans every root window and returns the first whose name begins with capture/, cast to
        // CaptureButton.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            if (name.startsWith("capture/")) return (CaptureButton) windows.getRootView(name);
        }
        return null;
    }

    private static void tap(CaptureButton b) {
        // A point 20, 20 in the button's own coordinates, the same point the drag test starts
        // from.
        Pad.tap(b, new float[] {20, 20});
    }

    /** Runs the looper until the saving thread's toast shows (at most 5 s). */
    private static String awaitToast() throws InterruptedException {
        // The latest toast text stays null until a toast is shown, and ShadowToast.reset makes it
        // null again, which lets the first test wait on a second toast.
        Menus.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void setButton(File dir, boolean on) {
        new Ini(dir).setOn("capture_button", on);
    }

    @Test
    public void theSettingAddsAndRemovesTheButtonAndATapSavesAScreenshot() throws Exception {
        File dir = Game.folder();
        ActivityController<GameActivity> game = Game.start();
        assertNull(button());
        setButton(dir, true);
        // refresh applies the changed setting, so the window must exist right after this call.
        game.get().refresh();
        CaptureButton b = button();
        assertNotNull(b);

        // With screenshots/ taken by a plain file the PNG can't be written, and the toast says so.
        File shots = new File(dir, "screenshots");
        // Empty contents are enough, since only the file's presence matters.
        Files.write(shots.toPath(), new byte[0]);
        tap(b);
        String failed = awaitToast();
        assertTrue(failed, failed.startsWith("Screenshot failed"));

        ShadowToast.reset();
        // Deleting the blocking file lets the next taps create the directory, and the reset above
        // restarts the toast count at zero.
        assertTrue(shots.delete());
        // Two quick taps keep two screenshots.
        tap(b);
        tap(b);
        // Waiting for two toasts makes sure both saves finished before the folder is listed.
        // listFiles has no fixed order, so the path check below accepts either file.
        Menus.await(() -> ShadowToast.shownToastCount() == 2);
        String saved = ShadowToast.getTextOfLatestToast();
        File[] pngs = shots.listFiles();
        assertEquals(2, pngs.length);
        for (File shot : pngs) assertTrue(shot.getName(), shot.getName().endsWith(".png"));
        byte[] png = Files.readAllBytes(pngs[0].toPath());
        // The saved image must be exactly as wide as the activity's decor view, so it covers the
        // whole window width.
        assertEquals(game.get().getWindow().getDecorView().getWidth(),
                BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertTrue(saved, saved.contains(pngs[0].getPath()) || saved.contains(pngs[1].getPath()));

        setButton(dir, false);
        game.get().refresh();
        assertNull(button());
    }

    @Test
    public void aDragMovesTheButtonAndItStaysThereAfterANewStart() throws Exception {
        File dir = Game.folder();
        setButton(dir, true);
        ActivityController<GameActivity> game = Game.start();
        CaptureButton b = button();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) b.getLayoutParams();
        int x0 = lp.x, y0 = lp.y;

        // The offsets are in the button's coordinates. Going from 20,20 to -80,80 moves -100 in x
        // and +60 in y, so lp.x and lp.y must end at x0-100 and y0+60. The middle move at -30,50
        // must add nothing beyond that.
        Pad.touch(b, MotionEvent.ACTION_DOWN, 20, 20);
        Pad.touch(b, MotionEvent.ACTION_MOVE, -30, 50);
        Pad.touch(b, MotionEvent.ACTION_MOVE, -80, 80);
        Pad.touch(b, MotionEvent.ACTION_UP, -80, 80);
        assertEquals(x0 - 100, lp.x);
        assertEquals(y0 + 60, lp.y);
        // A drag takes no screenshot.
        Game.idle(200);
        assertFalse(new File(dir, "screenshots").exists());

        game.pause().stop().destroy();
        Game.start();
        WindowManager.LayoutParams again = (WindowManager.LayoutParams) button().getLayoutParams();
        // The new start builds a different CaptureButton, so matching coordinates can only come
        // from a stored position.
        assertNotEquals(b, button());
        assertEquals(x0 - 100, again.x);
        assertEquals(y0 + 60, again.y);
    }
}
