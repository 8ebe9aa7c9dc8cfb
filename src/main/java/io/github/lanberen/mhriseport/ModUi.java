/*
 * Hosts a translucent GLES 3 panel window above the game activity whose content is drawn by native
 * code, and decides when that panel takes focus and touches. While the menu is closed the panel
 * neither focuses nor takes touches, and routeTouch claims externally supplied screen coordinates
 * only for a down that lands on a native Lua window; while it is open, setMenu clears those flags
 * so the view's own touch and key handlers drive it. Rendering happens on request: a poll
 * runnable, reposted each animation frame from onResume, redraws when native content is pending
 * and follows a menu closed natively, while onDrawFrame reports whether native code wants the soft
 * keyboard. Native GL state is created on the render thread and released there by closeRenderer,
 * and typed text is queued to that thread too.
 */
package io.github.lanberen.mhriseport;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Overlay host for mod-owned Lua windows. Outside the menu, touches are routed only over those windows. */
final class ModUi extends GLSurfaceView implements GLSurfaceView.Renderer {
    private static native void nativeCreate(float scale);
    private static native void nativeClose();
    private static native void nativeSize(int width, int height);
    /**
     * Returns a set of flags; onDrawFrame reads only the bit with value 2, as the keyboard
     * request.
     */
    private static native int nativeFrame(int width, int height);
    private static native boolean nativeWindowAt(float x, float y);
    private static native boolean nativePending();
    private static native void nativeTouch(float x, float y, boolean down);
    private static native void nativeMenu(boolean open);
    private static native boolean nativeMenuOpen();
    private static native void nativeScale(float scale);
    private static native void nativeOpacity(float opacity);
    private static native void nativeChar(int cp);
    private static native int nativeRuntime();

    /**
     * Ini keys read from the game folder each time setMenu opens the menu.
     */
    final static String OPACITY = "mod_ui_opacity";
    final static String HOTKEY = "mod_ui_hotkey";
    // Left stick click + right stick click.
    final static int[] DEFAULT_HOTKEY = { KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR };

    private final GameActivity activity;
    private final WindowManager.LayoutParams panel;
    /**
     * Reused buffer that getLocationOnScreen fills on every routeTouch call.
     */
    private final int[] screenOrigin = new int[2];
    /**
     * Read and written only on the render thread: by onSurfaceCreated, onSurfaceChanged and
     * closeRenderer, which always runs through queueEvent or from onSurfaceCreated.
     */
    private boolean created;
    /**
     * Volatile because the UI thread writes them and onDrawFrame reads them on the render thread.
     */
    private volatile boolean menu, keyboard;
    /**
     * pointer is the id of the one tracked finger, or -1 when none is tracked; width and height
     * are the last surface size, kept for nativeFrame.
     */
    private int pointer = -1, width, height;
    /**
     * Reposts itself after every run, so onResume, onPause and onDetachedFromWindow each remove it
     * first to keep at most one copy queued.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Follow a menu closed on the native side, and redraw when native content is pending.
            if (menu && !nativeMenuOpen()) setMenu(false);
            if (nativePending()) requestRender();
            postOnAnimation(this);
        }
    };

    /**
     * Key codes pressed since the menu last opened; only onKeyDown adds to it while the menu is
     * open.
     */
    private final Set<Integer> held = new HashSet<>();
    /**
     * Reloaded on each opening when a game folder exists; otherwise the previous chord stays in
     * effect.
     */
    private int[] menuHotkey = DEFAULT_HOTKEY;

    static int runtime() {
        // Returns 0 instead of failing when the native symbol is not linked.
        try { return nativeRuntime(); } catch (UnsatisfiedLinkError ignored) { return 0; }
    }

    // Percentage clamped to 30..100; 94 when missing or malformed.
    static int opacity(Ini ini) {
        try {
            // For example "20" gives 30, " 75 " gives 75, and a missing key makes trim throw
            // NullPointerException, which is caught and gives 94.
            return Math.max(30, Math.min(100, Integer.parseInt(ini.get(OPACITY).trim())));
        } catch (RuntimeException ignored) {
            return 94;
        }
    }

    /** Stores numeric key codes, e.g. mod_ui_hotkey=24+25 for Volume Up+Down. */
    static int[] hotkey(Ini ini) {
        String value = ini.get(HOTKEY);
        if (value == null) return DEFAULT_HOTKEY;

        List<Integer> keys = new ArrayList<>();
        // Splits on a literal plus sign; non-numeric parts and codes of zero or less are dropped
        // while order and duplicates are kept, so "24+ 25" gives {24, 25} and "x+0" gives an empty
        // array, which onKeyDown treats as having no closing chord.
        for (String part : value.split("\\+")) {
            try {
                int code = Integer.parseInt(part.trim());
                if (code > 0) keys.add(code);
            } catch (NumberFormatException ignored) {}
        }
        int[] out = new int[keys.size()];
        for (int i = 0; i < out.length; i++) out[i] = keys.get(i);
        return out;
    }

    ModUi(GameActivity activity) {
        super(activity);
        this.activity = activity;
        // Translucent GLES 3 overlay drawn above the game surface, rendered only on request.
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        setFocusableInTouchMode(true);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        // The panel starts neither focusable nor touchable, so the game gets all input until the
        // menu opens.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        panel = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, flags, PixelFormat.TRANSLUCENT);
        panel.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        // A panel window needs its parent's token, so the activity's decor view must already be
        // attached when this constructor runs.
        panel.token = activity.getWindow().getDecorView().getWindowToken();
        panel.setTitle("Lua HUD");
        activity.getWindowManager().addView(this, panel);
    }

    boolean menuOpen() { return menu; }

    void setMenu(boolean open) {
        // Repeated calls with the same state do nothing, so callers need not check menuOpen first.
        if (menu == open) return;

        // Releases any finger held in the old mode so native code never keeps a press across the
        // switch.
        cancelPointer();
        menu = open;
        held.clear(); // never inherit a partially held chord across menu sessions
        if (open) {
            // With no game folder, the previous hotkey and opacity stay in effect.
            File gameFolder = SettingsMenu.gameFolder(activity);
            if (gameFolder != null) {
                Ini ini = new Ini(gameFolder);
                menuHotkey = hotkey(ini);
                // Percent to fraction, e.g. 94 becomes 0.94.
                nativeOpacity(opacity(ini) / 100.f);
            }
        }
        // Prime the text scale before a menu opens, so its very first frame is already at size.
        if (open) nativeScale(uiScale());
        nativeMenu(open);
        // The open menu takes focus and touches; closed, both pass through to the game.
        if (open) panel.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        else panel.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // Flag changes take effect only when the layout is pushed to the window manager.
        activity.getWindowManager().updateViewLayout(this, panel);

        // While open, the keyboard follows the native frame's request (see onDrawFrame).
        if (open) requestFocus(); else setKeyboard(false);
    }

    void dispose() {
        // Removing the view at once detaches it, and onDetachedFromWindow then drops the poll
        // callback.
        nativeMenu(false);
        activity.getWindowManager().removeViewImmediate(this);
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Repeats are skipped so a held key is added only once; the chord completes when every
        // hotkey code is in held, in any press order and even with extra keys down.
        if (menu && event.getRepeatCount() == 0 && menuHotkey.length > 0) {
            held.add(code);
            boolean combo = true;
            for (int key : menuHotkey) combo &= held.contains(key);
            // The completed chord closes the menu and is consumed.
            if (combo) { setMenu(false); return true; }
        }
        return super.onKeyDown(code, event);
    }

    @Override public boolean onKeyUp(int code, KeyEvent event) {
        // Releases are removed whether or not the menu is open, so a key released while the menu
        // is closed cannot linger in held.
        held.remove(code);
        // Releasing Back while the menu is open closes it and is consumed.
        if (menu && code == KeyEvent.KEYCODE_BACK) { setMenu(false); return true; }
        return super.onKeyUp(code, event);
    }

    @Override public void onResume() {
        super.onResume();
        // Removing before posting keeps a second resume from starting a second poll loop.
        removeCallbacks(poll);
        postOnAnimation(poll);
    }

    @Override public void onPause() {
        // Sends a release for any tracked finger before the surface goes away.
        cancelPointer();
        removeCallbacks(poll);
        // Native GL state is released on the render thread.
        queueEvent(this::closeRenderer);
        super.onPause();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(poll);
        super.onDetachedFromWindow();
    }

    private void closeRenderer() {
        // The created flag makes this idempotent, so nativeClose runs at most once per
        // nativeCreate.
        if (created) nativeClose();
        created = false;
    }

    private float uiScale() {
        // Density times the user size factor, e.g. 2.75 × 1.2 gives 3.3.
        return getResources().getDisplayMetrics().density * SettingsMenu.sizeFactor(getContext());
    }

    /**
     * The config argument is not used, which lets onSurfaceChanged call this with null.
     */
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        closeRenderer(); // recover cleanly if Android recreates the host surface
        nativeCreate(uiScale());
        created = true;
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // The native release is queued to the render thread instead of run here on the UI thread.
        queueEvent(this::closeRenderer);
        super.surfaceDestroyed(holder);
    }

    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (!created) onSurfaceCreated(gl, null); // recreate native state after a close
        // Stored for onDrawFrame, which passes them to nativeFrame every frame.
        this.width = width;
        this.height = height;
        nativeSize(width, height);
    }

    @Override public void onDrawFrame(GL10 gl) {
        boolean wantKeyboard = (nativeFrame(width, height) & 2) != 0;
        // The keyboard change is posted to the UI thread, and the posted task checks attachment
        // and menu again, because the menu may close or the view detach before it runs.
        if (menu && wantKeyboard != keyboard) {
            post(() -> { if (isAttachedToWindow() && menu) setKeyboard(wantKeyboard); });
        }
    }

    private void setKeyboard(boolean show) {
        // The keyboard field records the last requested state, so each show or hide reaches the
        // input method manager once per change.
        if (keyboard == show) return;
        keyboard = show;
        var imm = getContext().getSystemService(InputMethodManager.class);
        if (show) imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        else imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /** Releases the tracked pointer far off-screen. */
    private void cancelPointer() {
        if (pointer == -1) return;
        // The release is sent at the most negative coordinates so it lands outside every native
        // window.
        nativeTouch(-Float.MAX_VALUE, -Float.MAX_VALUE, false);
        pointer = -1;
    }

    /**
     * Tracks a single pointer in view coordinates. Returns false only for a down outside the menu
     * that hits no Lua window.
     */
    boolean routeTouch(int action, int id, float rawX, float rawY) {
        // Raw coordinates are screen-relative; subtracting the view's origin gives view
        // coordinates, e.g. raw (500, 300) with origin (0, 48) gives (500, 252).
        getLocationOnScreen(screenOrigin);
        float x = rawX - screenOrigin[0];
        float y = rawY - screenOrigin[1];
        if (action == MotionEvent.ACTION_DOWN) {
            // While closed, a down outside every Lua window returns false and leaves the pointer
            // untracked.
            if (!menu && !nativeWindowAt(x, y)) return false;
            if (pointer != -1) return true; // a second finger must not warp/release the HUD
            pointer = id;
        }
        // Events from any other finger are consumed but not forwarded.
        if (pointer != id) return true;
        if (action == MotionEvent.ACTION_CANCEL) {
            cancelPointer();
        } else {
            // Down and move send a pressed touch; up sends a release and frees the slot for the
            // next down.
            boolean pressed = action != MotionEvent.ACTION_UP;
            nativeTouch(x, y, pressed);
            if (!pressed) pointer = -1;
        }
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A cancel releases the tracked finger whatever pointer it names.
        if (action == MotionEvent.ACTION_CANCEL) { cancelPointer(); return true; }
        // A move uses the tracked finger's index, which is -1 when none is tracked or it is
        // absent, so such moves are skipped; other actions use the finger that changed.
        int index = action == MotionEvent.ACTION_MOVE
                ? event.findPointerIndex(pointer) : event.getActionIndex();
        // Secondary fingers are mapped to plain down and up, so routeTouch's single-finger rule
        // ignores them while another finger is tracked.
        if (action == MotionEvent.ACTION_POINTER_DOWN) action = MotionEvent.ACTION_DOWN;
        else if (action == MotionEvent.ACTION_POINTER_UP) action = MotionEvent.ACTION_UP;

        if (index >= 0) {
            routeTouch(action, event.getPointerId(index), event.getRawX(index), event.getRawY(index));
        }
        // Always consumed, since this view only receives touches while the menu is open.
        return true;
    }

    /**
     * Declaring a text editor lets the soft keyboard connect to this view.
     */
    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        return new BaseInputConnection(this, false) {
            // Copy on the Android thread; touch the non-thread-safe native Lua state only on GL's.
            @Override public boolean commitText(CharSequence text, int cursor) {
                // Code points keep a surrogate pair as one value for nativeChar.
                int[] cps = text.toString().codePoints().toArray();
                queueEvent(() -> { for (int cp : cps) nativeChar(cp); });
                return true;
            }

            @Override public boolean deleteSurroundingText(int before, int after) {
                // Sends code point 8 once for each character before the cursor.
                queueEvent(() -> { for (int i = 0; i < before; i++) nativeChar(8); });
                return true;
            }
        };
    }
}
