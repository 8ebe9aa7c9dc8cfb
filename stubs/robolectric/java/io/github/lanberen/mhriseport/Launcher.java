package io.github.lanberen.mhriseport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Stand-in for the phone's launcher, for the start: resolves the manifest's launch intent, starts
 * that activity to resumed on a landscape phone screen, lets its main looper run a few seconds
 * and writes a PNG of the screen (the activity's window and the overlay windows it added) to
 * target/launch.png. Run by the README's start command (mvn -B test -Dtest=Launcher), not by the
 * plain test command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class Launcher {
    @Test
    public void start() throws Exception {
        // Frames wait for the clock, so the overlays' per-frame polls don't run it on forever.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // A paused Choreographer draws one frame each time the clock moves, and a window added
        // in one frame (the pad, once the activity's window has a token) is laid out in the next:
        // one jump of 3 s would leave it unmeasured, so the clock moves 15 ms at a time.
        for (int frame = 0; frame < 200; frame++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (View root : windows()) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/launch.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /* The root views of the windows on screen, in the order they were added. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() throws ReflectiveOperationException {
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
    }
}
