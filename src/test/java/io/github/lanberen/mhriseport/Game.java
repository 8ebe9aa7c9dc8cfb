package io.github.lanberen.mhriseport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Test helper: a game folder, GameActivity started as the launcher starts it, the engine's log. */
final class Game {
    private Game() {}

    /** A fresh game folder, saved as the app's choice (files/carpeta.txt). */
    static File folder() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("game").toFile();
        Files.write(new File(app.getFilesDir(), "carpeta.txt").toPath(),
                dir.getPath().getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** GameActivity from the manifest's launch intent, resumed, with its pad window added. */
    static ActivityController<GameActivity> start() {
        // Frames wait for the clock, so the overlays' per-frame polls don't run it on forever.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<GameActivity> game =
                Robolectric.buildActivity(GameActivity.class, launch).setup();
        idle(200);
        return game;
    }

    /**
     * Runs the main looper for ms of its clock, a frame (16 ms) at a time: a paused Choreographer
     * draws one frame each time the clock moves, and a window added in one frame is laid out in
     * the next.
     */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
    }

    /** What reached the engine stand-in since the last clearLog, one call a line. */
    static String engineLog() throws IOException {
        File log = new File(System.getenv("ENGINE_LOG"));
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void clearLog() {
        new File(System.getenv("ENGINE_LOG")).delete();
    }
}
