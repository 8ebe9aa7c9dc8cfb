package io.github.lanberen.mhriseport;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.IOException;
import java.util.regex.Pattern;

/** Test helper: the pad window of a started GameActivity, and one finger's touches on a window. */
final class Pad {
    private Pad() {}

    /** The pad's window. */
    static TouchPad of() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames())
            if (name.startsWith("controles/")) return (TouchPad) windows.getRootView(name);
        throw new AssertionError("no pad window");
    }

    /** Where a control of the default layout sits on the pad. */
    static float[] at(TouchPad pad, Controls.Ctl ctl) {
        float[] home = Controls.HOME[ctl.ordinal()];
        return new float[] {home[0] * pad.getWidth(), home[1] * pad.getHeight()};
    }

    /** One event of the first finger on a window's view; the clock moves 16 ms after it. */
    static void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        window.dispatchTouchEvent(e);
        e.recycle();
        Game.idle(16);
    }

    static void tap(View window, float[] at) {
        touch(window, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(window, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A finger that goes down at from, moves to to in steps, and lifts there. */
    static void drag(TouchPad pad, float[] from, float[] to) {
        touch(pad, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int step = 1; step <= 4; step++)
            touch(pad, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * step / 4,
                    from[1] + (to[1] - from[1]) * step / 4);
        touch(pad, MotionEvent.ACTION_UP, to[0], to[1]);
    }

    /** Whether the engine got a line starting with start since the log was cleared. */
    static boolean sent(String start) throws IOException {
        return Pattern.compile("^" + Pattern.quote(start), Pattern.MULTILINE)
                .matcher(Game.engineLog()).find();
    }

    /** The last line of the engine's log that starts with start, or null. */
    static String last(String start) throws IOException {
        String found = null;
        for (String line : Game.engineLog().split("\n")) if (line.startsWith(start)) found = line;
        return found;
    }
}
