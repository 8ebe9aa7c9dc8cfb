/*
 * Tests what GameActivity does around the engine on an 800×360 landscape screen: the notice toast,
 * the exit and refresh-rate files it leaves in the game folder, the aim button's assist toggle,
 * hiding the pad for controllers, motion and turbo calls, the text prompt, and the MOD UI. Engine
 * calls are read back from the log that Game.engineLog reads, cleared before each test, and
 * Pad.last and Pad.sent pick lines out of it. Robolectric shadows supply the exit record, display
 * modes, input devices, sensors and rotation.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class GameServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearLog() {
        // Each test reads the log from a clean start, so calls from an earlier test can't match.
        Game.clearLog();
    }

    static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aNoticeShowsItsEnglishPartOnce() throws IOException {
        File dir = Game.folder();
        // Each line is English, a tab, then Chinese. A line with nothing before the tab has no
        // English part and is dropped, and a line with no tab is shown as it is. The file is
        // deleted once shown, and 2 s of idling brings no second toast.
        write(dir, "notice.txt", "Saved\t已保存\n\t只有中文\nplain");
        Game.start();
        assertEquals("Saved\nplain", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "notice.txt").exists());
        Game.idle(2000);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    @Config(qualifiers = "+zh")
    public void aNoticeShowsItsChinesePartOnAChinesePhone() throws IOException {
        write(Game.folder(), "notice.txt", "Saved\t已保存\n\t只有中文\nplain");
        Game.start();
        // Under zh the part after each tab is used, and the line with no tab is still kept.
        assertEquals("已保存\n只有中文\nplain", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLastExitAndTheFastestRefreshRateUpToThePeakAreLeftInTheGameFolder()
            throws IOException {
        File dir = Game.folder();
        // pss 2097152 and rss 1048576, divided by 1024, appear in last_exit.txt as 2048 MB and
        // 1024 MB.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).setDescription("lmk")
                        .setPss(2097152).setRss(1048576).build());
        // Modes at 60, 120 and 90 Hz. With no peak set, the fastest (120) is written. After
        // peak_refresh_rate is set to 90 and the activity is paused and resumed, refresh_max is
        // rewritten as 90.
        Display.Mode[] modes = new Display.Mode[3];
        for (int i = 0; i < 3; i++) modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1)
                .setWidth(800).setHeight(360).setRefreshRate(new float[] {60, 120, 90}[i]).build();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        ActivityController<GameActivity> run = Game.start();
        assertTrue(read(dir, "last_exit.txt").endsWith(
                ": killed by Android's low memory killer (lmk) (memory 2048 MB, 1024 MB resident)\n"));
        assertEquals("120", read(dir, "refresh_max"));
        Settings.System.putFloat(app.getContentResolver(), "peak_refresh_rate", 90f);
        run.pause().resume();
        assertEquals("90", read(dir, "refresh_max"));
    }

    @Test
    public void theAimButtonTurnsTheAssistOffAndBackOnAtItsLastLevel() throws IOException {
        File dir = Game.folder();
        write(dir, Ini.NAME, "aim_assist = 9\n");
        Game.start();
        TouchPad pad = Pad.of();
        // Only levels 1 to 3 count: 9 is off, and a last level of 5 comes back as 2.
        String[] last = {null, "2", "3", "3", "5"}, then = {"2", null, "3", null, "2"};
        for (int i = 0; i < 5; i++) {
            if (i == 2 || i == 4) new Ini(dir).set("aim_assist_last", last[i]);
            Pad.tap(pad, Pad.at(pad, Controls.Ctl.AIM));
            assertEquals(then[i], new Ini(dir).get("aim_assist"));
            assertEquals(last[i], new Ini(dir).get("aim_assist_last"));
        }
    }

    /** A device that pressed a button of the game: it goes to padUsed, as the engine sends it. */
    private TouchPad use(int sources) {
        // Device 7 is registered with the given sources and then reported as used. One 16 ms frame
        // lets the pad react before it is returned.
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder
                .newBuilder().setId(7).setName("device").setSources(sources).build());
        Game.start().get().padUsed(7);
        TouchPad pad = Pad.of();
        Game.idle(16);
        return pad;
    }

    @Test
    public void aUsedControllerHidesThePadUntilATouch() throws IOException {
        TouchPad pad = use(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        assertTrue(pad.controlsHidden());
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.A));
        // The first tap on a hidden pad only shows it again: it sends no nativeTouch 1, the call
        // that a tap on A sends once the pad is shown.
        assertFalse(Pad.sent("nativeTouch 1 "));
        assertFalse(pad.controlsHidden());
        // That tap reaches the game as a touch point, its down (0) followed by its up (1).
        assertEquals("0 1", Game.engineLog().replaceAll("(?m)^(?!nativeTouchPoint).*\n", "")
                .replaceAll("nativeTouchPoint (\\d+) .*\n", "$1 ").trim());
    }

    @Test
    public void aKeyboardDoesNotHideThePad() {
        // Keyboard and d-pad sources leave the pad shown.
        assertFalse(use(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD).controlsHidden());
    }

    private void send(SensorManager sensors, Sensor sensor, long t, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(t).build());
    }

    @Test
    public void motionSamplesReachTheEngineTurnedToTheDisplayWhileResumed() throws IOException {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(gyro);
        shadowOf(sensors).addSensor(accel);
        // At ROTATION_90, gyro (1,2,3) arrives as (-2,1,3): x becomes -y, y becomes x, and z is
        // unchanged. Before any accelerometer sample the accel part is 0 0 9.80665, gravity on z;
        // after accel (4,5,6) it is turned the same way to -5 4 6. The timestamp sent is the
        // gyro's.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        ActivityController<GameActivity> run = Game.start();
        send(sensors, gyro, 42, 1, 2, 3);
        assertEquals("nativeMotion -2 1 3 0 0 9.80665 42", Pad.last("nativeMotion"));
        send(sensors, accel, 43, 4, 5, 6);
        send(sensors, gyro, 44, 1, 2, 3);
        assertEquals("nativeMotion -2 1 3 -5 4 6 44", Pad.last("nativeMotion"));
        run.pause();
        // While paused, a gyro event sends no new nativeMotion.
        send(sensors, gyro, 45, 1, 2, 3);
        assertEquals("nativeMotion -2 1 3 -5 4 6 44", Pad.last("nativeMotion"));
    }

    @Test
    public void turboIsOnWhileResumedWithTheSettingAndAnAdrenoOrUnknownGpu() throws IOException {
        File dir = Game.folder();
        // With adreno_turbo on and gpu.txt naming an Adreno 740, resume sends true and pause sends
        // false.
        write(dir, Ini.NAME, "adreno_turbo = 1\n");
        write(dir, "gpu.txt", "vendor 0x5143\nname Adreno 740\n");
        ActivityController<GameActivity> run = Game.start();
        assertEquals("nativeTurbo true", Pad.last("nativeTurbo"));
        run.pause();
        assertEquals("nativeTurbo false", Pad.last("nativeTurbo"));
        // Loop trace: at i=0 the other vendor gives false; at i=1 there is no gpu.txt and the
        // result is true; at i=2 the file is still missing but the setting is off, giving false.
        String[] gpus = {"vendor 0x13B5\n", null, null};
        for (int i = 0; i < 3; i++) {
            if (gpus[i] != null) write(dir, "gpu.txt", gpus[i]);
            else new File(dir, "gpu.txt").delete();
            if (i == 2) new Ini(dir).set("adreno_turbo", "0");
            Game.clearLog();
            run.resume();
            assertEquals("nativeTurbo " + (i == 1), Pad.last("nativeTurbo"));
            run.pause();
        }
    }

    /** The engine's text prompt, as askText shows it. */
    static Dialog ask(GameActivity game, int id, String text, int min, int max) {
        // The given text fills the field cut to max characters; one frame lets the dialog show
        // before it is returned.
        game.askText(id, "Name", "", text, "", min, max, false, false);
        Game.idle(16);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theEnginesTextPromptAnswersOnceWithTheTextOrNullWhenCancelled() throws IOException {
        GameActivity game = Game.start().get();
        Dialog prompt = ask(game, 7, "abcdefgh", 3, 4);
        EditText edit = (EditText) prompt.getCurrentFocus();
        // The preset abcdefgh is cut to max 4, giving abcd.
        assertEquals("abcd", edit.getText().toString());
        // The keyboard's Done key submits: too short, the prompt stays.
        edit.setText("ab");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(prompt.isShowing());
        edit.setText("abc");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Game.idle(16);
        // Cancelling prompt 8 answers (null). Each prompt answers once, so exactly two answer
        // lines appear.
        ask(game, 8, "", 0, 0).cancel();
        Game.idle(16);
        assertEquals("nativeTextAnswer 7 abc\nnativeTextAnswer 8 (null)",
                Game.engineLog().replaceAll("(?m)^(?!nativeTextAnswer).*\n", "").trim());
    }

    @Test
    public void theModButtonOpensTheModUiWhichThenTakesTheTouches() throws IOException {
        write(Game.folder(), Ini.NAME, "object_explorer = 1\n");
        Game.start();
        TouchPad pad = Pad.of();
        // With object_explorer on, the MOD button opens the mod UI and sends nativeMenu true.
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.MOD));
        assertEquals("nativeMenu true", Pad.last("nativeMenu"));
        Game.clearLog();
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.A));
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.MOD));
        // Both taps reach the MOD UI, down then up, and none reaches the game.
        String log = Game.engineLog();
        // The regex requires exactly two down/up pairs and nothing else in the log, so no
        // nativeTouch reaches the game.
        assertTrue(log, log.matches(
                "(ModUi\\.nativeTouch \\S+ \\S+ true\nModUi\\.nativeTouch \\S+ \\S+ false\n){2}"));

        // The open menu takes every touch, the MOD button's too: Back closes it.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Back goes as a key-up to each root window named Lua HUD/. Afterwards nativeMenu false is
        // sent, and a tap on A reaches the game as nativeTouch 1 again.
        for (String name : windows.getViewRootNames())
            if (name.startsWith("Lua HUD/")) windows.getRootView(name).dispatchKeyEvent(
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("nativeMenu false", Pad.last("nativeMenu"));
        Pad.tap(pad, Pad.at(pad, Controls.Ctl.A));
        assertTrue(Pad.sent("nativeTouch 1 "));
    }
}
