/*
 * Starts GameActivity from the launch intent and checks that a root window whose name contains
 * controles is added. It then runs pause, stop and destroy and checks that the activity is
 * destroyed and no root windows remain.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startsFromTheLaunchIntentWithItsPadAndGoesThroughTheLifecycle() {
        ActivityController<GameActivity> game = Game.start();
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        assertTrue(String.join(",", windows), String.join(",", windows).contains("controles"));
        game.pause().stop().destroy();
        assertTrue(game.get().isDestroyed());
        assertEquals(0, WindowManagerGlobal.getInstance().getViewRootNames().length);
    }
}
