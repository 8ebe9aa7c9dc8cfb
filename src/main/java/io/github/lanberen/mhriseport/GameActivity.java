package io.github.lanberen.mhriseport;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CombinedVibration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.InputDevice;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GameActivity extends NativeActivity implements TouchPad.Host {

    static {
        // Loaded when the class is first used. A native method missing from the loaded libraries
        // throws UnsatisfiedLinkError at its own call, and each caller here catches that.
        System.loadLibrary("nier");
    }

    /* Reads the device motion sensors for the native side. */
    private Motion motion;

    /**
     * Request codes 41..54, each used once. onActivityResult tells the pickers apart only by these
     * values.
     */
    private static final int PICK_IMAGE = 41;
    private static final int EXPORT_LAYOUT = 42;
    private static final int IMPORT_LAYOUT = 43;
    private static final int IMPORT_MOD = 44;
    /* Imports a cheat file into the game folder. */
    private static final int IMPORT_CHEATS = 45;
    /* Imports a graphics-driver zip as an extra choice. */
    private static final int IMPORT_DRIVER = 46;
    /* Imports a Lossless.dll, used from the next start. */
    private static final int IMPORT_DLL = 47;

    /* A save to install, from a zip or a folder. */
    private static final int SAVE_ZIP = 48;
    private static final int SAVE_FOLDER = 49;
    /* A Steam save to learn from. */
    private static final int LEARN_ZIP = 53;
    private static final int LEARN_FOLDER = 54;
    /* Where to write the zip that was produced. */
    private static final int SAVE_OUT = 52;
    /* A save to convert. */
    private static final int CONVERT_ZIP = 50;
    private static final int CONVERT_FOLDER = 51;

    private TouchPad pad;
    private ModUi modUi;
    private Controls controls;
    /* Whether the pad's window has been added. */
    private boolean shown;
    /* True while the activity is resumed; the notice poll reads it. */
    private boolean resumed;
    /* Vibration for the touch keys: quick pulse on press. */
    private Vibrator vibrator;
    /* Set when an added mod needs the game to restart. */
    boolean restartPending;
    private Thread rumbleThread;
    private volatile boolean rumbleRun;
    /* The controller input devices the pad has used. Also fed from
     * another thread, so it cannot be a plain HashSet. */
    private final Set<Integer> usedPads = ConcurrentHashMap.newKeySet();

    /* Shows what is left in the game folder's notice.txt, one line each,
     * with an optional Chinese text after a tab, then deletes it. Polled
     * once a second while resumed. */
    private final Handler noticeHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every second. The chain stops when it runs while paused, and onResume starts
     * it again.
     */
    private final Runnable pollNotice = new Runnable() {
        @Override public void run() {
            if (!resumed) return;
            File dir = SettingsMenu.gameFolder(GameActivity.this);
            File notice = dir == null ? null : new File(dir, "notice.txt");
            if (notice != null && notice.isFile()) {
                StringBuilder text = new StringBuilder();
                boolean zh = SettingsMenu.usesChinese(GameActivity.this);
                try {
                    for (String line : Files.readAllLines(notice.toPath(), StandardCharsets.UTF_8)) {
                        // Splits on the first tab only: "a\tb\tc" gives "a" and "b\tc". A line
                        // without a tab gives one part, so Chinese readers see that text too.
                        String[] parts = line.split("\t", 2);
                        String part = zh && parts.length > 1 ? parts[1] : parts[0];
                        // An empty chosen part is skipped, so "\tzh" shows nothing in English.
                        if (part.isEmpty()) continue;
                        if (text.length() > 0) text.append('\n');
                        text.append(part);
                    }
                } catch (IOException ignored) { /* unreadable: nothing to show */ }
                // The file is deleted whatever was read, and the toast depends on the delete. If
                // the delete fails, nothing is shown and the file is read again next second.
                if (notice.delete() && text.length() > 0)
                    Toast.makeText(GameActivity.this, text, Toast.LENGTH_LONG).show();
            }
            noticeHandler.postDelayed(this, 1000);
        }
    };

    /* Touching the screen while the pad is hidden for a controller forgets
     * the used controllers, so the pad shows again. */
    @Override public void touchedWhileControllerHidden() {
        // Nothing to forget: skips the native call and the re-layout.
        if (usedPads.isEmpty()) return;
        usedPads.clear();
        // The native side keeps its own record of seen controllers; it is cleared to match
        // usedPads.
        try { nativePadForget(); }
        catch (UnsatisfiedLinkError e) {
            System.err.println("[controles] el loader no tiene nativePadForget: " + e);
        }
        updateControllerHiding();
    }

    /* Whether a controller the player has used is still connected: a
     * non-virtual device with the gamepad or joystick sources. */
    boolean controllerConnected() {
        // Only devices that have sent a button (usedPads) are considered. A connected but
        // untouched controller does not hide the pad.
        for (int id : InputDevice.getDeviceIds()) {
            if (!usedPads.contains(id)) continue;
            InputDevice dev = InputDevice.getDevice(id);
            if (dev == null || dev.isVirtual()) continue;
            int s = dev.getSources();
            // These source constants include the button class bits, so the whole mask must match.
            // Testing for any shared bit would also accept devices such as keyboards.
            if ((s & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD
                    && (s & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK)
                continue;
            return true;
        }
        return false;
    }

    /* Hides the touch controls while a used controller is connected, if
     * the setting asks for it. */
    void updateControllerHiding() {
        // Controller callbacks can run before onCreate has built these.
        if (pad == null || controls == null) return;
        pad.setControllerHidden(
                controls.hideWithController && controllerConnected());
    }

    @Override public void controlsHiddenByHold(boolean hidden) {
        boolean zh = SettingsMenu.usesChinese(this);
        Toast.makeText(this, zh
                ? (hidden ? "触屏按键已隐藏：长按空白处可重新显示"
                          : "触屏按键已显示")
                : (hidden ? "Touch controls hidden: long-press an empty spot to show them"
                          : "Touch controls shown"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Indexed by ApplicationExitInfo.getReason(), so the order must follow the REASON_ constants
     * from 0 up. Other values are written as "reason N".
     */
    private static final String[] exitReasons = {
            "unknown", "the game closed itself", "killed by a signal",
            "killed by Android's low memory killer", "a Java crash",
            "a native crash", "not responding (ANR)", "failed to start",
            "a permission change", "too much CPU or memory use",
            "closed by the user (recent apps)", "force-stopped",
            "a process it depends on died", "other", "frozen",
            "a package change", "the app was updated",
    };

    /* Writes the way the previous run closed into the game folder's
     * last_exit.txt, so that it can be checked without logcat. */
    private void noteLastExit() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ApplicationExitInfo> list =
                    am.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
            // The list is empty when the system has no record, for example on the first run.
            if (list.isEmpty()) return;
            ApplicationExitInfo info = list.get(0);
            int reason = info.getReason();
            String name = reason >= 0 && reason < exitReasons.length
                    ? exitReasons[reason] : "reason " + reason;
            // %<tT reuses the timestamp argument, so one value gives the date, then the time. PSS
            // and RSS are in kB, so /1024 gives MB: 2097152 kB is written as 2048 MB.
            String line = String.format(Locale.ROOT,
                    "last run ended %tF %<tT: %s%s (memory %d MB, %d MB resident)\n",
                    info.getTimestamp(), name,
                    info.getDescription() != null ? " (" + info.getDescription() + ")" : "",
                    info.getPss() / 1024, info.getRss() / 1024);
            // The file is overwritten, so it holds only the latest run.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "last_exit.txt"))) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            /* Best effort. */
        }
    }

    /* Gives the enabled PC mods their patch numbers before the engine
     * reads the RomFS. Best effort: on failure the game starts as is. */
    private void prepareMods() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        try {
            ModFiles.prepareForLaunch(dir);
        } catch (IOException e) {
            System.err.println("[mods] couldn't prepare the PC mods: " + e);
        }
    }

    @Override protected void onCreate(Bundle saved) {
        noteLastExit();
        prepareMods();
        super.onCreate(saved);
        motion = new Motion(this);
        SettingsMenu.applyTheme(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        File dir = SettingsMenu.gameFolder(this);
        /* cutout: draw under the display cutout too. */
        if (dir != null && new Ini(dir).on("cutout")) {
            WindowManager.LayoutParams rp = getWindow().getAttributes();
            rp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(rp);
        }
        controls = new Controls(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Needs controls, which must be created first.
        applyPad();
        pad = new TouchPad(this, controls, this);
        pad.setGameFps(gameFps());
        // luaAtLaunch is set once. modUiReady compares it with luaScripts() to tell mods added
        // since the start.
        pad.setModsAvailable(luaAtLaunch = luaScripts());
        // In onCreate the decor view has no window token yet; showPad waits for it.
        getWindow().getDecorView().post(this::showPad);
        showSaveMessage();
        watchControllers();
    }

    private void watchControllers() {
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        // A null handler delivers callbacks on the calling thread's looper, here the main thread.
        if (inputManager != null)
            inputManager.registerInputDeviceListener(controllerListener, null);
        updateControllerHiding();
    }

    /* Called when a device sends a button: note it and update the
     * visibility on the UI thread. */
    void padUsed(int deviceId) {
        // Callers may be on any thread. add is false for a device already known, so the visibility
        // is recomputed once per new device.
        runOnUiThread(() -> {
            if (usedPads.add(deviceId)) updateControllerHiding();
        });
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    /* Immersive mode, unless system_bars asks to keep the bars. */
    private void hideSystemBars() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir != null && new Ini(dir).on("system_bars")) return;
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController insets = getWindow().getInsetsController();
        if (insets == null) return;
        insets.hide(WindowInsets.Type.systemBars());
        insets.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /* Adds the touch pad as a panel over the game once the decor view has
     * a window token. */
    private void showPad() {
        // shown stops a second addView, and isFinishing stops the retry loop.
        if (shown || isFinishing()) return;
        View decor = getWindow().getDecorView();
        // Retried every 50 ms until the decor view is attached.
        if (decor.getWindowToken() == null) {
            decor.postDelayed(this::showPad, 50);
            return;
        }
        // An application panel is a sub-window that needs the activity's token.
        // FLAG_NOT_FOCUSABLE leaves key and controller input with the game window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                overlayAcceleration()
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.token = decor.getWindowToken();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        lp.setTitle("controles");
        try {
            getWindowManager().addView(pad, lp);
            shown = true;
            if (luaBuild(this)) {
                ModUi ui = modUi = new ModUi(this);
                // onResume may have run before the ModUi existed, so it is replayed here.
                if (resumed) ui.onResume();
            }
            // The capture button is only added once the pad is shown.
            showCapture();
        } catch (RuntimeException e) {
            System.err.println("[controles] no se pudo poner la ventana de los controles: " + e);
        }
    }

    /* Whether the overlays are hardware accelerated: the touch_gpu
     * setting, or by default everywhere but on Mali SoCs. */
    static boolean touchOnGpu(Ini ini) {
        // An explicit setting wins, even when it is off.
        if (ini.get("touch_gpu") != null) return ini.on("touch_gpu");
        return !maliSoc();
    }

    /* MediaTek and Exynos chips, which come with Mali GPUs. */
    static boolean maliSoc() {
        String soc = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : "")
                + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        // Matches, for example, a word "mt" followed by four digits, or "s5e" followed by a digit,
        // anywhere in the combined fields.
        return soc.contains("mediatek") || soc.matches(".*\\bmt\\d{4}.*")
                || soc.contains("exynos") || soc.matches(".*\\bs5e\\d.*");
    }

    private int overlayAcceleration() {
        File dir = SettingsMenu.gameFolder(this);
        // Without a game folder, the choice falls back to the SoC default.
        boolean gpu = dir != null ? touchOnGpu(new Ini(dir)) : !maliSoc();
        return gpu ? WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED : 0;
    }

    /* Turbo is only on while resumed, with adreno_turbo set and an
     * Adreno GPU. */
    private void applyTurbo(boolean on) {
        File dir = SettingsMenu.gameFolder(this);
        // GpuInfo is read only when resuming with adreno_turbo on. Pausing always passes false.
        boolean turbo = on && dir != null && new Ini(dir).on("adreno_turbo")
                && GpuInfo.read(dir).adreno();
        try { nativeTurbo(turbo); }
        catch (UnsatisfiedLinkError ignored) { /* no loader */ }
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        /* Polls the notices left in the game folder, only while the game
         * is on screen. */
        noticeHandler.removeCallbacks(pollNotice);
        noticeHandler.post(pollNotice);
        /* Mirror visibility in the native runtime. */
        RuntimeLifecycle.update(resumed, false);
        if (modUi != null) modUi.onResume();
        /* Back in the foreground: attach the sensors again. */
        if (motion != null) motion.start();
        startRumble();
        applyTurbo(true);
        writeRefreshMax();
        /* Local play needs multicast to be received. */
        holdLanLock(true);
    }

    /* The multicast lock for local play. Best effort: if the system
     * refuses it, the game opens without it. */
    private WifiManager.MulticastLock lanLock;
    private void holdLanLock(boolean on) {
        try {
            if (lanLock == null) {
                WifiManager w = (WifiManager)
                        getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (w == null) return;
                // Not reference counted: one release undoes any number of acquires, so acquiring
                // on every resume is allowed.
                lanLock = w.createMulticastLock("re6-lan");
                lanLock.setReferenceCounted(false);
            }
            if (on) lanLock.acquire();
            else if (lanLock.isHeld()) lanLock.release();
        } catch (Exception ignored) { /* no multicast */ }
    }

    /* Leaves refresh_max in the game's folder: the highest refresh rate
     * the screen supports, capped by the system's peak refresh rate.
     * Best effort. */
    private void writeRefreshMax() {
        try {
            File dir = SettingsMenu.gameFolder(this);
            if (dir == null) return;
            Display d = getWindowManager().getDefaultDisplay();
            // Starts at 60, so a display listing only lower modes still writes at least 60.
            float max = 60f;
            if (d != null)
                for (Display.Mode m : d.getSupportedModes())
                    max = Math.max(max, m.getRefreshRate());
            // Falls back to max when the setting is absent. Values of 1 or less are ignored. Modes
            // of 60/90/120 with a peak of 90 write "90".
            float peak = Settings.System.getFloat(getContentResolver(),
                    "peak_refresh_rate", max);
            if (peak > 1f) max = Math.min(max, peak);
            Files.write(new File(dir, "refresh_max").toPath(),
                    String.valueOf(Math.round(max)).getBytes());
        } catch (Exception ignored) { /* best-effort */ }
    }

    @Override protected void onPause() {
        if (modUi != null) modUi.onPause();
        if (motion != null) motion.stop();
        stopRumble();
        applyTurbo(false);
        /* Release every touch that is still held. */
        if (pad != null) pad.releaseAll();
        if (controls != null) controls.saveNow();
        // resumed is cleared before the lifecycle update, so native code sees the paused state.
        resumed = false;
        RuntimeLifecycle.update(resumed, false);
        holdLanLock(false);
        super.onPause();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        /* Tell the native runtime the window is going away while
         * NativeActivity tears it down. */
        RuntimeLifecycle.update(resumed, true);
        try {
            super.surfaceDestroyed(holder);
        } finally {
            RuntimeLifecycle.update(resumed, false);
        }
    }

    /* The optional screenshot button, shown when capture_button is on and
     * re-checked on every settings refresh. */
    private CaptureButton capture;
    private WindowManager.LayoutParams captureLp;

    private void showCapture() {
        if (!shown) return;
        File dir = SettingsMenu.gameFolder(this);
        boolean want = dir != null && new Ini(dir).on("capture_button");
        // Already in the wanted state: nothing to add or remove.
        if (want == (capture != null)) return;
        if (!want) {
            /* Deactivated in settings: removed. */
            try { getWindowManager().removeViewImmediate(capture); }
            catch (RuntimeException ignored) { /* not attached */ }
            capture = null;
            return;
        }
        CaptureButton c = new CaptureButton(this, new CaptureButton.Host() {
            @Override public File folder() { return SettingsMenu.gameFolder(GameActivity.this); }
            @Override public void moved(int x, int y) { placeCapture(x, y); }
            @Override public void tick() { GameActivity.this.tick(); }
        });
        // A square window of c.size(). FLAG_NOT_TOUCH_MODAL sends touches outside the button to
        // the windows behind it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                c.size(), c.size(), WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                overlayAcceleration()
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        /* Same token as the pad: the button stays in the activity's
         * windows. */
        lp.token = getWindow().getDecorView().getWindowToken();
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // Top-left gravity makes x and y offsets from the top-left corner.
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
        lp.setTitle("capture");
        try {
            getWindowManager().addView(c, lp);
            capture = c;
            captureLp = lp;
            placeCapture(c.x, c.y);
        } catch (RuntimeException e) {
            /* Not having the button is better than crashing the game. */
            System.err.println("[controles] couldn't add the capture button: " + e);
        }
    }

    /* Moves the capture window to (x, y) clamped inside the decor view. */
    private void placeCapture(int x, int y) {
        if (capture == null) return;
        View decor = getWindow().getDecorView();
        int size = capture.size();
        // With a width of 2400 and a size of 120, x = 2500 becomes 2280. A view not laid out yet
        // (width 0) puts the button at 0.
        x = Math.max(0, Math.min(x, decor.getWidth() - size));
        y = Math.max(0, Math.min(y, decor.getHeight() - size));
        capture.x = x;
        capture.y = y;
        captureLp.x = x;
        captureLp.y = y;
        try { getWindowManager().updateViewLayout(capture, captureLp); }
        catch (RuntimeException ignored) { /* already gone */ }
    }

    @Override protected void onDestroy() {
        // Unregistered first, so no controller callback reaches the pad while it is removed.
        if (inputManager != null)
            inputManager.unregisterInputDeviceListener(controllerListener);
        RuntimeLifecycle.update(false, true);
        if (modUi != null) modUi.dispose();
        if (capture != null) {
            try { getWindowManager().removeViewImmediate(capture); }
            catch (RuntimeException ignored) { /* already gone */ }
            capture = null;
        }
        if (shown) {
            try { getWindowManager().removeViewImmediate(pad); }
            catch (RuntimeException ignored) { /* already gone */ }
            shown = false;
        }
        super.onDestroy();
    }

    void applyPad() {
        try {
            // The settings are percentages: 15 becomes 0.15.
            nativePad(controls.padDeadzone / 100f, controls.trigger / 100f,
                    controls.rightAxes, controls.padCombos(), controls.padMapping());
        }
        catch (UnsatisfiedLinkError e) {
            System.err.println("[controles] el loader no tiene nativePad: " + e);
        }
    }

    /* Applies changed settings to the pad, the capture button and the
     * native side. */
    void refresh() {
        controls.save();
        updateControllerHiding();
        applyPad();
        pad.setGameFps(gameFps());
        pad.invalidate();
        showCapture();
        pad.setModsAvailable(luaScripts());
        applyTurbo(true);
    }

    void startEditing() {
        // Keys held when editing starts would otherwise stay pressed.
        pad.releaseAll();
        pad.editing = true;
        pad.invalidate();
    }

    @Override public void send(long buttons, int sticks, float lx, float ly,
            float rx, float ry) {
        try { nativeTouch(buttons, sticks, lx, ly, rx, ry); }
        catch (UnsatisfiedLinkError e) { /* with no loader, nothing moves */ }
    }

    @Override public void log(String line) {
        try { nativeLog(line); }
        catch (UnsatisfiedLinkError e) { /* no loader: nothing is listening */ }
    }

    /* The MOD UI gets the touch first; true when it took it. */
    @Override public boolean modTouch(int action, int id, float rawX, float rawY) {
        // Read once, so a concurrent change of modUi cannot split the null test from the call.
        ModUi ui = modUi;
        return ui != null && ui.routeTouch(action, id, rawX, rawY);
    }

    /* The Lua build ships a lua_build marker in its assets; checked at run
     * time and cached. */
    private static Boolean lua;
    static boolean luaBuild(Context ctx) {
        // Cached for the process. Only whether the asset opens matters; it is never read.
        if (lua == null) {
            try (InputStream in = ctx.getAssets().open("lua_build")) {
                lua = true;
            } catch (IOException e) {
                lua = false;
            }
        }
        return lua;
    }

    /* Whether Lua scripts were installed when the game started. */
    private boolean luaAtLaunch;

    /* Whether there is anything for the MOD UI: the Object Explorer, or
     * an enabled mod with REFramework autorun scripts. */
    private boolean luaScripts() {
        if (!luaBuild(this)) return false;
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return false;
        if (new Ini(dir).on("object_explorer")) return true;
        try {
            for (ModFiles.Mod m : ModFiles.list(dir))
                if (m.on && new File(m.dir, "reframework/autorun").isDirectory())
                    return true;
        } catch (RuntimeException ignored) { /* unreadable folder */ }
        return false;
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // A cancelled or failed pick gives a null uri. importInto and savePicked then just reopen
        // the menu.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (req == IMPORT_MOD || req == IMPORT_CHEATS || req == IMPORT_DRIVER
                || req == IMPORT_DLL) {
            importInto(req, uri);
        } else if (req == SAVE_ZIP || req == SAVE_FOLDER
                || req == CONVERT_ZIP || req == CONVERT_FOLDER
                || req == LEARN_ZIP || req == LEARN_FOLDER) {
            savePicked(req, uri);
        } else if (req == SAVE_OUT) {
            SaveFiles.Zip out = pendingOut;
            // Cleared before writing, so one zip is written at most once.
            pendingOut = null;
            if (uri == null || out == null) { saveDone(null); return; }
            new Thread(() -> {
                try {
                    SaveFiles.write(getContentResolver(), uri, out.bytes);
                    saveDone(out.message);
                } catch (IOException | RuntimeException e) {
                    saveDone("Couldn't write the zip: " + e.getMessage());
                }
            }, "SaveExport").start();
        } else if (req == PICK_IMAGE) {
            if (uri != null && imageFor != null) {
                try {
                    controls.setImage(imageFor,
                            LayoutFiles.readImage(getContentResolver(), uri));
                } catch (IOException | RuntimeException e) {
                    Toast.makeText(this, "Couldn't use that image: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                refresh();
            }
            // Runs whether or not an image was picked, after the fields are cleared.
            Runnable then = afterPick;
            imageFor = null;
            afterPick = null;
            if (then != null) then.run();
        } else if (uri != null && (req == EXPORT_LAYOUT || req == IMPORT_LAYOUT)) {
            try {
                if (req == EXPORT_LAYOUT) {
                    LayoutFiles.export(controls, getContentResolver(), uri);
                    Toast.makeText(this, "Layout exported", Toast.LENGTH_SHORT).show();
                } else {
                    LayoutFiles.importFrom(controls, getContentResolver(), uri);
                    // Saved before refresh, whose save() then finds the imported layout already
                    // stored.
                    controls.saveNow();
                    refresh();
                    Toast.makeText(this, "Layout imported", Toast.LENGTH_SHORT).show();
                }
            } catch (IOException | RuntimeException e) {
                /* A bad file is user input, not a crash: say so. */
                Toast.makeText(this,
                        (req == EXPORT_LAYOUT ? "Export failed: " : "Import failed: ")
                                + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /* The control the picked image is for, and what to run once it
     * comes back. */
    private Controls.Ctl imageFor;
    private Runnable afterPick;

    void pickImage(Controls.Ctl ctl, Runnable then) {
        // Kept across the picker and cleared in onActivityResult.
        imageFor = ctl;
        afterPick = then;
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*"), PICK_IMAGE);
    }

    void exportLayout() {
        start(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, "mhrise-touch-layout.zip"), EXPORT_LAYOUT);
    }

    void importLayout() {
        // Offers the listed types; octet-stream lets generically labelled zips appear too.
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream"}), IMPORT_LAYOUT);
    }

    void importMod() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), IMPORT_MOD);
    }

    void importCheats() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "text/plain", "application/octet-stream"}), IMPORT_CHEATS);
    }

    void importDriver() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                        "application/zip", "application/x-zip-compressed",
                        "application/octet-stream"}), IMPORT_DRIVER);
    }

    void importLosslessDll() {
        start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), IMPORT_DLL);
    }

    /* Unpacking a mod's zip and extracting a driver can take seconds:
     * never on the UI thread. Whatever the outcome, the user ends up on
     * the settings menu. */
    private void importInto(int req, Uri uri) {
        File dir = SettingsMenu.gameFolder(this);
        if (uri == null || dir == null) {
            new SettingsMenu(this, controls).show();
            return;
        }
        Toast.makeText(this, "Adding it…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String msg;
            try {
                if (req == IMPORT_MOD) {
                    // Cleared before the import, so a failed import never reuses the previous
                    // folder.
                    ModFiles.lastImported = null;
                    msg = "Mod added: " + ModFiles.importArchive(
                            getContentResolver(), uri, dir);
                } else if (req == IMPORT_CHEATS) {
                    msg = "Cheats added: " + ModFiles.importCheats(
                            getContentResolver(), uri, dir);
                } else if (req == IMPORT_DRIVER) {
                    msg = "Driver added: " + Drivers.unpack(this, uri)
                            + ". Choose it in the list to use it.";
                } else {
                    msg = "Lossless.dll imported ("
                            + Drivers.importDll(this, uri, dir)
                            + "). It's used from the next start.";
                }
            } catch (IOException | RuntimeException e) {
                msg = "Couldn't add it: " + e.getMessage();
            }
            /* The folder of the mod just imported, if any. */
            File last = ModFiles.lastImported;
            File modDir = req == IMPORT_MOD && last != null && last.isDirectory()
                    ? last : null;
            String result = msg;
            runOnUiThread(() -> {
                // Decided on the UI thread after the import. Only a mod import with a folder can
                // ask for a restart.
                boolean restart = modDir != null
                        && modsChanged(ModFiles.gameFiles(modDir),
                                ModFiles.scripts(modDir));
                String suffix = modDir != null && ModFiles.scripts(modDir) && !restart
                        ? ". Its scripts load without a restart." : ".";
                Toast.makeText(this, result + suffix, Toast.LENGTH_LONG).show();
                // The toast still shows while finishing, but no menu is opened.
                if (isFinishing()) return;
                SettingsMenu menu = new SettingsMenu(this, controls);
                menu.show();
                if (restart) menu.askRestart();
            });
        }, "ModImport").start();
    }

    /* The zip waiting for the user to choose where to write it. */
    private SaveFiles.Zip pendingOut;

    /* Asks for the save as a zip or a folder; kind 1 converts, kind 2
     * learns, anything else installs. */
    void pickSave(boolean folder, int kind) {
        // kind 1 converts, kind 2 learns, and anything else installs; the same mapping applies for
        // zips.
        if (folder)
            start(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                    kind == 1 ? CONVERT_FOLDER
                    : kind == 2 ? LEARN_FOLDER : SAVE_FOLDER);
        else
            start(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                            "application/zip", "application/x-zip-compressed",
                            "application/octet-stream"}),
                    kind == 1 ? CONVERT_ZIP
                    : kind == 2 ? LEARN_ZIP : SAVE_ZIP);
    }

    /* Packs the current save, converted to Steam's format or as it is. */
    void exportSave(boolean steam) {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        Toast.makeText(this, steam ? "Converting…" : "Packing…",
                Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                SaveFiles.Zip out = steam ? SaveFiles.exportSteam(this, dir)
                        : SaveFiles.exportSwitch(dir);
                // Starting the next picker must happen on the UI thread.
                runOnUiThread(() -> saveZip(out));
            } catch (IOException | RuntimeException e) {
                saveDone("Couldn't export it: " + e.getMessage());
            }
        }, "SaveExport").start();
    }

    private void saveZip(SaveFiles.Zip out) {
        pendingOut = out;
        start(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, out.name), SAVE_OUT);
    }

    private void savePicked(int req, Uri uri) {
        File dir = SettingsMenu.gameFolder(this);
        if (uri == null || dir == null) {
            new SettingsMenu(this, controls).show();
            return;
        }
        Toast.makeText(this, "Reading the save…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                boolean folder = req == SAVE_FOLDER || req == CONVERT_FOLDER
                        || req == LEARN_FOLDER;
                SaveFiles.Incoming in = folder ? SaveFiles.readFolder(getContentResolver(), uri)
                        : SaveFiles.readZip(getContentResolver(), uri);
                // The request code maps to mode: convert 1, learn 2, install 0. The Steam ID
                // starts unknown (0).
                saveWork(in, req == CONVERT_ZIP || req == CONVERT_FOLDER ? 1
                        : req == LEARN_ZIP || req == LEARN_FOLDER ? 2 : 0, 0);
            } catch (IOException | RuntimeException e) {
                saveDone("Couldn't read it: " + e.getMessage());
            }
        }, "SaveImport").start();
    }

    /* Installs the save (mode 0), converts it (mode 1) or learns from it
     * (mode 2). id is the Steam account's, or 0 if not known yet. */
    private void saveWork(SaveFiles.Incoming in, int mode, long id) {
        // Runs on a worker thread. Results reach the UI through runOnUiThread or saveDone.
        File dir = SettingsMenu.gameFolder(this);
        try {
            if (mode == 1) {
                SaveFiles.Zip out = SaveFiles.convert(this, in, dir, id);
                runOnUiThread(() -> saveZip(out));
            } else if (mode == 2) {
                saveDone(SaveFiles.learnSteam(this, in, dir, id));
            } else {
                String msg = SaveFiles.install(this, in, dir, id);
                runOnUiThread(() -> saveOver(msg));
            }
        } catch (SaveData.Citrus.NeedId need) {
            // The first request shows no error. A second one means the ID given did not decrypt
            // the save.
            runOnUiThread(() -> askSteamId(in, mode,
                    id != 0 ? "That Steam ID doesn't open this save. It's the account the save was made on." : ""));
        } catch (IOException | RuntimeException e) {
            saveDone((mode == 1 ? "Couldn't convert it: "
                    : mode == 2 ? "Couldn't read it: " : "Couldn't import it: ") + e.getMessage());
        }
    }

    /* Asks for the Steam account the save was made on, needed to
     * decrypt it. */
    private void askSteamId(SaveFiles.Incoming in, int mode, String error) {
        new TextPrompt(this).show(
                "Steam ID of the save's account",
                "17 digits, starting with 7656", "", error,
                0, 24, false, false,
                id -> {
                    if (id == null) { saveDone(null); return; }
                    long acc = SaveData.steamId(id);
                    // steamId gives 0 for text it rejects, and the prompt is asked again until a
                    // valid ID or a cancel.
                    if (acc == 0) {
                        askSteamId(in, mode,
                                "That isn't a Steam ID. It's the 17-digit number on your Steam profile's page (steamid.io finds it from the profile's link).");
                        return;
                    }
                    Toast.makeText(this, "Decrypting…", Toast.LENGTH_SHORT).show();
                    // Decryption runs off the UI thread again, now with the ID.
                    new Thread(() -> saveWork(in, mode, acc), "SaveImport").start();
                });
    }

    /* Leaves the result for the settings menu and reopens it. */
    private void saveDone(String msg) {
        runOnUiThread(() -> {
            // A null message reopens the menu without replacing the last message.
            if (msg != null) SettingsMenu.saveMessage = msg;
            if (!isFinishing()) new SettingsMenu(this, controls).show();
        });
    }

    /* The save is in place: the game has to reopen to read it, so the
     * process is closed. The message is shown on the next start. */
    void saveOver(String msg) {
        File dir = SettingsMenu.gameFolder(this);
        // Written before the process is killed, so showSaveMessage can show it on the next start.
        if (dir != null) try {
            Files.write(SaveFiles.pendingMessage(dir).toPath(),
                    msg.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            /* The message is lost; the save is still in place. */
        }
        Toast.makeText(this, "Save in place. The game closes now; open it again to play it.",
                Toast.LENGTH_LONG).show();
        // The 2.5 s delay leaves the toast on screen before the process ends.
        getWindow().getDecorView().postDelayed(() -> {
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        }, 2500);
    }

    /* Shows the message saveOver left before the restart, once. */
    private void showSaveMessage() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        File f = SaveFiles.pendingMessage(dir);
        try {
            String msg = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // Deleted before showing, so the message appears once. A missing file throws and shows
            // nothing.
            f.delete();
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (IOException ignored) {
            /* No message: nothing to say. */
        }
    }

    /* Opens a picker, releasing the pad's touches first. */
    private void start(Intent intent, int req) {
        // The picker takes the screen, so held keys are released first.
        pad.releaseAll();
        try {
            startActivityForResult(intent, req);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No file picker on this phone", Toast.LENGTH_LONG).show();
        }
    }

    private InputManager inputManager;
    /* A controller connecting, disconnecting or changing can change
     * whether the pad hides. */
    private final InputManager.InputDeviceListener controllerListener =
            new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) { updateControllerHiding(); }
        @Override public void onInputDeviceChanged(int id) { updateControllerHiding(); }
        @Override public void onInputDeviceRemoved(int id) {
            // A reconnected device only counts again after it sends a new button.
            usedPads.remove(id);
            updateControllerHiding();
        }
    };

    /* Whether the MOD UI can open now; if not, a toast says why. */
    private boolean modUiReady() {
        int runtime = ModUi.runtime();
        String msg;
        if (runtime == 1) {
            msg = "The scripts start once you're in the village or a quest (not on the title screen). Open the MOD UI then.";
        } else if (runtime == 2) {
            // Only runtime 2 opens the menu; the other cases pick which explanation to show.
            return true;
        } else if (luaAtLaunch) {
            msg = "The Lua runtime didn't start. Settings → Debug → Lua / TDB shows why.";
        } else if (luaScripts()) {
            msg = "Lua mods added since the game started load the next time it starts: close the game fully and open it again.";
        } else {
            msg = "No Lua scripts are installed, so the MOD UI has nothing to show. Add a REFramework script mod in Settings → Mods & cheats, or turn on Debug → Object Explorer, and restart the game.";
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        return false;
    }

    /* After mods change: asks the running Lua to reload its scripts and
     * returns whether a restart is needed (for game files, or scripts
     * that could not be reloaded). */
    boolean modsChanged(boolean mods, boolean scripts) {
        // Scripts that cannot be reloaded count as needing a restart.
        if (scripts && !reloadScripts()) mods = true;
        // Stays set once raised.
        if (mods) restartPending = true;
        if (pad != null) pad.setModsAvailable(luaScripts());
        return mods;
    }

    /* Leaves reload.request for the running Lua runtime. */
    private boolean reloadScripts() {
        // Runtime 0 means no running Lua to read the request.
        if (!luaBuild(this) || ModUi.runtime() == 0) return false;
        try {
            File dir = new File(getFilesDir(), "reframework");
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            File marker = new File(dir, "reload.request");
            // An existing marker counts as success, because the request is still pending.
            return marker.exists() || marker.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /* Restarts the app into this same activity, in a fresh process. */
    void restartGame() {
        // The menu that asks for this is still open, so its close won't store what it changed.
        if (controls != null) controls.saveNow();
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The new task starts this activity after the process below is killed.
        if (launch != null && launch.getComponent() != null)
            startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /* The frame rate the game's settings pick, 30 by default. */
    int gameFps() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return 30;
        Ini ini = new Ini(dir);
        // 60fps wins. Otherwise the first fps_ flag in ladder order wins, so fps_45 beats fps_25.
        if (ini.on("60fps")) return 60;
        int[] ladder = {45, 40, 25, 20};
        for (int fps : ladder) if (ini.on("fps_" + fps)) return fps;
        return 30;
    }

    /* Cached aim_assist level, re-read at most once a second. */
    private int aimLevel = -1;
    private long aimLevelRead;

    @Override public boolean aimAssistOn() {
        long now = SystemClock.uptimeMillis();
        // A level below 0 forces the first read. After that, the ini is read at most once a
        // second.
        if (aimLevel < 0 || now - aimLevelRead > 1000) {
            aimLevelRead = now;
            File dir = SettingsMenu.gameFolder(this);
            aimLevel = dir == null ? 0 : aimLevelOf(new Ini(dir).get("aim_assist"));
        }
        return aimLevel > 0;
    }

    /* Parses an aim assist value: 0..3 only, anything else is 0. */
    static int aimLevelOf(String raw) {
        if (raw == null) return 0;
        try {
            int level = Integer.parseInt(raw.trim());
            return level < 0 || level > 3 ? 0 : level;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /* Toggles the assist, remembering the last level used (2 if none). */
    @Override public void toggleAimAssist() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return;
        Ini ini = new Ini(dir);
        int level = aimLevelOf(ini.get("aim_assist"));
        if (level > 0) {
            ini.set("aim_assist_last", String.valueOf(level)); // silence without losing the preference
            ini.set("aim_assist", null);
            level = 0;
        } else {
            level = aimLevelOf(ini.get("aim_assist_last"));
            // With no remembered level, the assist turns on at level 2.
            if (level == 0) level = 2;
            ini.set("aim_assist", String.valueOf(level));
        }
        // The cache is updated at once, so aimAssistOn sees the new state without waiting a
        // second.
        aimLevel = level;
        aimLevelRead = SystemClock.uptimeMillis();
    }

    /* MOD UI toggle from the pad, run on the UI thread. */
    @Override public void toggleModUi() {
        runOnUiThread(() -> {
            ModUi ui = modUi;
            if (ui == null) return;
            if (ui.menuOpen()) modUi.setMenu(false);
            else if (modUiReady()) modUi.setMenu(true);
        });
    }

    static native void nativeMotion(float ax, float ay, float az,
                                    float gx, float gy, float gz, long t);

    /* Opens the MOD UI, or the toast that explains why not. */
    void showModUi() {
        if (modUi == null || !modUiReady()) return;
        modUi.setMenu(true);
    }

    @Override public void touchPoint(int action, float x, float y, long eventNs,
                                     int width, int height) {
        try { nativeTouchPoint(action, x, y, eventNs, width, height); }
        catch (UnsatisfiedLinkError e) { /* no loader: nothing moves */ }
    }

    /* Key click: the vibration setting (off, weak, medium, strong) sets
     * the pulse. */
    @Override public void tick() {
        int lvl = controls.vibration;
        Vibrator v = lvl > 0 ? vibrator : null;
        if (v == null || !v.hasVibrator()) return;
        // Level 1 gives 8 ms at 60, level 2 gives 14 ms at 140, and higher levels give 22 ms at
        // 255. Without amplitude control, the default amplitude is used.
        long ms = lvl == 1 ? 8 : lvl == 2 ? 14 : 22;
        int amp = v.hasAmplitudeControl()
                ? (lvl == 1 ? 60 : lvl == 2 ? 140 : 255)
                : VibrationEffect.DEFAULT_AMPLITUDE;
        v.vibrate(VibrationEffect.createOneShot(ms, amp));
    }

    /* The game's text input: shows a prompt and hands the answer (null
     * when cancelled) back to native code. */
    void askText(int id, String title, String hint, String text, String message,
                 int minLength, int maxLength, boolean password, boolean multiline) {
        runOnUiThread(() -> {
            if (pad != null) pad.releaseAll();
            new TextPrompt(this).show(title, hint, text, message, minLength, maxLength,
                    password, multiline, answer -> {
                        // A null answer means the prompt was cancelled.
                        try { nativeTextAnswer(id, answer); }
                        catch (UnsatisfiedLinkError e) {
                            System.err.println("[keyboard] loader has no nativeTextAnswer: " + e);
                        }
                    });
        });
    }

    @Override public void openMenu() {
        pad.releaseAll();
        new SettingsMenu(this, controls).show();
    }

    @Override public void editDone() {
        controls.saveNow();
        pad.invalidate();
    }

    @Override public void layoutChanged() {
        controls.save();
    }

    @Override public void buttonRemoved() {
        controls.save();
        applyPad();
    }

    @Override public void editControl(Controls.Ctl ctl) {
        new SettingsMenu(this, controls).editControl(ctl);
    }

    @Override public void addButton(int combo) {
        new SettingsMenu(this, controls).editCombo(combo);
    }

    /* A vibration target: a controller's motors through its
     * VibratorManager, or a single Vibrator (the phone's when key is -1). */
    private static final class Motor {
        final Vibrator one;
        final VibratorManager all;
        final int key;        // a controller's device; -1 phone vibrator
        final int[] ids;      // empty without vibrator manager
        final boolean amplitudeControl;

        Motor(Vibrator v, VibratorManager m, int key) {
            this.one = v;
            this.all = m;
            this.key = key;
            this.ids = m != null ? m.getVibratorIds() : new int[0];
            // When m is set, this reads ids[0], so a manager must have at least one vibrator.
            // rumbleMotor only passes such managers. Amplitude control is taken from the first
            // motor alone.
            this.amplitudeControl = (m != null ? m.getVibrator(ids[0]) : v)
                    .hasAmplitudeControl();
        }

        boolean twoMotors() { return all != null && ids.length >= 2; }
        boolean controller() { return key != -1; }

        void play(long[] ms, int[] amp) {
            // Only valid for a Motor built with a Vibrator (the phone). A repeat of -1 plays the
            // waveform once.
            one.vibrate(VibrationEffect.createWaveform(ms, amp, -1));
        }

        /* mono drives a single motor; left and right the first two of a
         * controller's motors. */
        void shot(int ms, int mono, int left, int right) {
            if (all == null) {
                one.vibrate(VibrationEffect.createOneShot(ms, mono));
            } else if (!twoMotors()) {
                all.vibrate(CombinedVibration.createParallel(
                        VibrationEffect.createOneShot(ms, mono)));
            } else if (left == 0 && right == 0) {
                // With two motors, all zero cancels rather than sending an empty combination.
                all.cancel();
            } else {
                /* A motor at 0 is left out of the combination. */
                CombinedVibration.ParallelCombination c =
                        CombinedVibration.startParallel();
                if (left > 0) c.addVibrator(ids[0], VibrationEffect.createOneShot(ms, left));
                if (right > 0) c.addVibrator(ids[1], VibrationEffect.createOneShot(ms, right));
                all.vibrate(c.combine());
            }
        }

        void stop() {
            if (all != null) all.cancel();
            else one.cancel();
        }
    }

    /* The first used, real controller with motors, else the phone's
     * vibrator, else null. */
    private Motor rumbleMotor() {
        // Only devices that have sent a button count, as in controllerConnected, but here any
        // source with a motor qualifies.
        for (int id : InputDevice.getDeviceIds()) {
            if (!usedPads.contains(id)) continue;
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager m = d.getVibratorManager();
                if (m.getVibratorIds().length > 0) return new Motor(null, m, id);
            } else {
                Vibrator v = d.getVibrator();
                if (v != null && v.hasVibrator()) return new Motor(v, null, id);
            }
        }
        // The phone is used only when no used controller has motors.
        return vibrator != null && vibrator.hasVibrator()
                ? new Motor(vibrator, null, -1) : null;
    }

    /* The game_vibration level, 1..3, or 0 when off or unreadable. */
    int rumbleLevel() {
        File dir = SettingsMenu.gameFolder(this);
        if (dir == null) return 0;
        try {
            String v = new Ini(dir).get("game_vibration");
            // A missing value is 0. A non-number throws NumberFormatException, which the catch
            // turns into 0.
            int lv = v == null ? 0 : Integer.parseInt(v.trim());
            return lv >= 1 && lv <= 3 ? lv : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private void startRumble() {
        // Only one rumble thread at a time. Daemon, so it never keeps the process alive.
        if (rumbleThread != null) return;
        rumbleRun = true;
        rumbleThread = new Thread(this::rumbleLoop, "Rumble");
        rumbleThread.setDaemon(true);
        rumbleThread.start();
    }

    /* Phone pattern: 10 ms per sample and a 40 ms hold at the end. */
    private static final int kStepMs = 10, kHoldMs = 40;
    private static final int kGate = 14;   /* intensities below this are silence */
    private static final int kFull = 90;   /* intensity that reaches the level's ceiling */
    /* Controller shots: at most one every kPadMs, each kPadShotMs long;
     * an unchanged shot (all motors within kPadChange) is only renewed
     * after kPadRenewMs. */
    private static final int kPadMs = 40;
    private static final int kPadShotMs = 130;
    private static final int kPadRenewMs = 80;
    private static final int kPadChange = 12;

    /* Floor and ceiling of the amplitude for each level, indexed by the
     * game_vibration value. */
    private static final float[] kDeviceFloor = {0.00f, 0.00f, 0.00f, 0.00f};
    private static final float[] kDeviceCeiling = {0.00f, 0.30f, 0.50f, 0.75f};
    private static final float[] kPadFloor = {0.00f, 0.10f, 0.15f, 0.20f};
    private static final float[] kPadCeiling = {0.00f, 0.30f, 0.48f, 0.70f};

    private void stopRumble() {
        // rumbleRun ends the loop at its next check, and the interrupt cuts the 20 ms sleep short.
        // rumbleThread is nulled so the next startRumble creates a new thread.
        rumbleRun = false;
        Thread t = rumbleThread;
        rumbleThread = null;
        if (t != null) t.interrupt();
    }

    /* Plays the game's rumble: polls the native samples every 20 ms and
     * plays them as a waveform on the phone, or as one-shots per motor on
     * a controller. */
    private void rumbleLoop() {
        final int[] raw = new int[128];
        Motor m = null;
        long lastAt = 0, mSince = 0, levelRead = 0, shotAt = 0;
        boolean playing = false;
        int lvl = 0, pk0 = 0, pk1 = 0, pk2 = 0, last0 = 0, last1 = 0, last2 = 0;
        try {
            while (rumbleRun) {
                // An interrupt from stopRumble breaks this sleep. If the interrupt lands
                // elsewhere, the flag stays set and the next sleep throws at once.
                Thread.sleep(20);
                // Each returned entry packs three 8-bit intensities into one int. n is how many
                // entries of raw are valid, and 0 means nothing new.
                int n = nativeRumbleRead(raw);
                long now = SystemClock.uptimeMillis();
                if (n == 0) {
                    /* Nothing new: let the last pattern ring for kHoldMs,
                     * then stop it. */
                    if (playing && now - lastAt > kHoldMs && m != null) {
                        m.stop();
                        playing = false;
                    }
                    continue;
                }
                boolean signalled = false;
                // One entry with any channel at or above kGate is enough to count as signal.
                for (int i = 0; i < n && !signalled; i++)
                    signalled = (raw[i] & 0xff) >= kGate
                            || ((raw[i] >> 8) & 0xff) >= kGate
                            || ((raw[i] >> 16) & 0xff) >= kGate;
                // Below the gate on every channel, the motor stops at once rather than after the
                // hold. The peaks are cleared so old values do not leak into the next shot.
                if (!signalled) {
                    if (playing && m != null) m.stop();
                    playing = false;
                    pk0 = pk1 = pk2 = 0;
                    lastAt = now;
                    continue;
                }
                /* Level and target are re-read at most once a second. */
                if (now - levelRead > 1000) {
                    lvl = rumbleLevel();
                    levelRead = now;
                }
                // The target is chosen again once a second, so a controller that was just used
                // takes over from the phone. A null target is retried on every new sample.
                if (m == null || now - mSince > 1000) {
                    Motor t = rumbleMotor();
                    /* Mute the old target, or its last pattern outlives
                     * the swap. */
                    if (m != null && playing && (t == null || t.key != m.key))
                        m.stop();
                    m = t;
                    mSince = now;
                    pk0 = pk1 = pk2 = 0;
                    if (t == null) {
                        lastAt = now;
                        continue;
                    }
                }
                if (!m.controller()) {
                    /* Phone: one step per pair of samples, at the
                     * stronger one's first-motor intensity. */
                    int pairs = (n + 1) / 2;
                    long[] ms = new long[pairs + 1];
                    int[] amp = new int[pairs + 1];
                    boolean any = false;
                    for (int i = 0; i < pairs; i++) {
                        int first = raw[i * 2] & 0xff;
                        /* An odd tail plays itself out. */
                        int second = i * 2 + 1 < n ? raw[i * 2 + 1] & 0xff : first;
                        amp[i] = strength(m, lvl, Math.max(first, second));
                        any |= amp[i] > 0;
                        ms[i] = kStepMs;
                    }
                    /* The pattern holds the last step, so the motor spins
                     * down instead of stopping dead. */
                    ms[pairs] = kHoldMs;
                    // pairs is at least 1 here, because n > 0 has already been checked.
                    amp[pairs] = amp[pairs - 1];
                    if (!any) {
                        if (playing) m.stop();
                        playing = false;
                    } else {
                        try {
                            m.play(ms, amp);
                            playing = true;
                        } catch (RuntimeException e) {
                            // Dropping the target makes the next loop choose one again, since m ==
                            // null forces rumbleMotor().
                            m = null;
                            playing = false;
                        }
                    }
                    lastAt = now;
                    continue;
                }
                /* Controller: the peaks since the last shot. */
                for (int i = 0; i < n; i++) {
                    pk0 = Math.max(pk0, raw[i] & 0xff);
                    pk1 = Math.max(pk1, (raw[i] >> 8) & 0xff);
                    pk2 = Math.max(pk2, (raw[i] >> 16) & 0xff);
                }
                long since = now - shotAt;
                // This limits controllers to one shot per kPadMs. The peaks keep growing across
                // skipped polls, so a short spike in between is still played.
                if (since < kPadMs) {
                    lastAt = now;
                    continue;
                }
                int l0 = strength(m, lvl, pk0);
                int l1 = strength(m, lvl, pk1);
                int l2 = strength(m, lvl, pk2);
                pk0 = pk1 = pk2 = 0;
                lastAt = now;
                if (l0 == 0 && l1 == 0 && l2 == 0) {
                    if (playing) m.stop();
                    playing = false;
                    continue;
                }
                boolean changed = Math.abs(l0 - last0) >= kPadChange
                        || Math.abs(l1 - last1) >= kPadChange
                        || Math.abs(l2 - last2) >= kPadChange;
                // A shot lasts kPadShotMs (130 ms). Renewing an unchanged one after kPadRenewMs
                // (80 ms) starts the next shot before the last one ends, so a steady rumble never
                // has a gap. A change of at least kPadChange is sent at once.
                if (playing && !changed && since < kPadRenewMs) continue;
                try {
                    // The argument order matters here. l0 goes to mono, so a single-motor
                    // controller plays the first intensity. A two-motor controller plays l1 on its
                    // first motor and l2 on its second, and l0 is not used there.
                    m.shot(kPadShotMs, l0, l1, l2);
                    last0 = l0;
                    last1 = l1;
                    last2 = l2;
                    shotAt = now;
                    playing = true;
                } catch (RuntimeException e) {
                    m = null;
                    playing = false;
                }
            }
        } catch (InterruptedException ignored) {
            /* onPause pulled us out of the sleep. */
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            /* Anything else, a loader without nativeRumbleRead included, ends the rumble, not the
             * process. */
        } finally {
            // Runs on every exit path (pause, interrupt, failure) so a waveform or shot does not
            // keep playing after the loop ends.
            if (m != null && playing) {
                try { m.stop(); }
                catch (RuntimeException ignored) { }
            }
        }
    }

    /* Amplitude for an intensity at the given level, 0 when silent.
     * Motors without amplitude control only play the strong ones, at
     * full strength. */
    private static int strength(Motor v, int level, int intensity) {
        // Worked numbers: on the phone at level 2, intensity 45 gives k = 0.5, so 0.25 × 255 =
        // 63.75, which rounds to 64. On a controller at level 3, intensity 90 or more gives k = 1,
        // so 0.70 × 255 = 178.5, which rounds to 179. Anything below kGate, and any level outside
        // 1..3, returns 0 before the tables are indexed.
        if (intensity < kGate || level < 1 || level > 3) return 0;
        boolean pad = v.controller();
        float floor = pad ? kPadFloor[level] : kDeviceFloor[level];
        float ceiling = pad ? kPadCeiling[level] : kDeviceCeiling[level];
        float k = Math.min(1f, intensity / (float) kFull);
        // The lower bound of 1 keeps a sample at or above the gate from ever coming out as 0, so
        // callers can treat 0 as silence and nothing else.
        int amp = Math.max(1, Math.min(255, Math.round(
                (floor + (ceiling - floor) * k) * 255f)));
        // On/off motors get the scaled value thresholded at 60. At phone level 1, intensity 90
        // scales to 77 and plays at 255, while intensity 45 scales to 38 and stays silent.
        return v.amplitudeControl ? amp : amp >= 60 ? 255 : 0;
    }

    static native void nativePad(float deadzone, float trigger, int rightAxes,
                                 long[] combos, long[] mapping);
    /* Fills dst with the game's rumble samples (three 8-bit intensities
     * per entry) and returns how many there are. */
    static native int nativeRumbleRead(int[] dst);
    /* Drops the native side's record of the controllers it has seen. */
    static native void nativePadForget();
    static native void nativeTouchPoint(int action, float x, float y, long eventNs,
                                        int width, int height);
    static native void nativeLog(String line);
    static native void nativeTextAnswer(int id, String answer);

    static native void nativeTouch(long buttons, int sticks, float lx, float ly,
                                   float rx, float ry);

    /* Turns the turbo mode on or off. Without the loader the method does
     * not exist and each caller ignores the UnsatisfiedLinkError. */
    static native void nativeTurbo(boolean on);

    /**
     * Kept as a nested class so nnsdk is loaded on the first update call, not when GameActivity
     * loads.
     */
    private static final class RuntimeLifecycle {
        static native void update(boolean resumed, boolean ending);

        static {
            System.loadLibrary("nnsdk");
        }
    }
}
