package io.github.lanberen.mhriseport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RenderNode;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

// Virtual game controls drawn over the game and driven by multi-touch, with an on-screen layout editor.
final class TouchPad extends View {
    interface Host {
        void addButton(int combo);
        boolean aimAssistOn();
        void buttonRemoved();
        /** A long press on empty screen hid or showed the controls. */
        void controlsHiddenByHold(boolean hidden);
        void editControl(Controls.Ctl ctl);
        void editDone();
        void layoutChanged();
        void log(String line);
        /** Offers a touch to a mod window; true when the mod window takes it. */
        boolean modTouch(int action, int id, float rawX, float rawY);
        void openMenu();
        void send(long buttons, int sticks, float lx, float ly, float rx, float ry);
        void tick();
        void toggleAimAssist();
        void toggleModUi();
        void touchPoint(int action, float x, float y, long eventNs, int width, int height);
        void touchedWhileControllerHidden();
    }

    private static final int MAX_FINGERS = 10;
    private static final Controls.Ctl[] CONTROLS = Controls.Ctl.values();

    private final Host host;
    private final Controls cfg;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Glyphs glyphs = new Glyphs();
    /** Controls whose appearance changed since their RenderNode last recorded, one bit per ordinal. */
    private long dirtyGlyphs = -1L;
    private final Rect damage = new Rect();
    private final boolean animateControls;
    private final boolean unturnTest;
    private long pulse;        // buttons sent on top of what the fingers hold, such as a short stick click

    boolean editing;
    private Controls.Ctl selected;
    private float floatX, floatY;       // where the left stick sits while it follows the thumb
    private boolean floating;
    private boolean controllerHidden;
    private boolean userHidden;
    private float lx, ly, rx, ry;
    private int downTurn;               // the turn applied to second fingers once one has shown it is needed
    private final boolean[] latched = new boolean[Controls.Ctl.values().length];
    private int holdFinger = -1;

    // A long press on empty screen hides or shows the controls.
    private final Runnable holdHide = new Runnable() {
        @Override
        public void run() {
            if (!controllerHidden && !editing) {
                // The long press toggles, so the same gesture shows the controls again.
                userHidden = !userHidden;
                // Whatever the fingers held is cancelled, so nothing stays pressed while the
                // controls are hidden.
                releaseAll();
                invalidate();
                host.controlsHiddenByHold(userHidden);
            }
        }
    };

    private static final class Finger {
        int id = -1;
        Controls.Ctl ctl;
        float x0, y0;   // where it went down, after any turn correction
        float gx, gy;   // where it went down as the event gave it
        float x, y;
        float dx, dy;   // editing: offset from the finger to the center of the control it drags
        boolean moved;
        long down;      // when it went down, so a quick tap counts as a click but a drag does not
        float lastX, lastY;     // the camera finger's last position, to turn its movement into velocity
        long lastT;
        long mask;      // buttons it is holding
        boolean check;  // a second finger whose down position is still to be checked against its moves
        int dirs;       // the d-pad directions it holds
        boolean modWindow;   // taken by a mod window, so every movement and release goes there
        boolean hud;    // forwarded to the game as a touch point
        boolean camera; // turning the camera
        boolean floated;     // holding the floating left stick
    }

    private final Finger[] fingers = new Finger[MAX_FINGERS];
    private boolean modsAvailable;

    TouchPad(Context context, Controls cfg, Host host, boolean animateControls) {
        super(context);
        this.cfg = cfg;
        this.host = host;
        this.animateControls = animateControls;
        unturnTest = context instanceof GameActivity
                && new Ini(SettingsMenu.gameFolder((GameActivity) context)).on("touch_unturn_test");
        for (int i = 0; i < artwork.length; i++) artwork[i] = new Appearance();
        for (int i = 0; i < MAX_FINGERS; i++) fingers[i] = new Finger();
        barText.setTextAlign(Paint.Align.CENTER);
        barText.setColor(Glyphs.CREAM);
    }

    TouchPad(Context context, Controls controls, Host host) {
        this(context, controls, host,
                !(context instanceof GameActivity)
                || !new Ini(SettingsMenu.gameFolder((GameActivity) context)).on("static_touch_panel"));
    }

    void setModsAvailable(boolean available) {
        // Redraw only when the value changes.
        if (modsAvailable == available) return;
        modsAvailable = available;
        invalidate();
    }
    private static final int TOUCH_LOGS = 60;  // past these, touch diagnostics stop
    private static final int STALE_LOGS = 40;  // counted apart, so routine touch logging does not use them up
    private int touchLogs;
    private int staleLogs;
    private int twoFingerMoves;         // two-finger moves are logged, the first few only
    private long lastButtons = -1L;
    private int lastSticks = -1;

    // Per-control drawing state, and the pictures a player gave to controls with their outlines.
    private final Appearance[] artwork = new Appearance[Controls.Ctl.values().length];
    private final Bitmap[] bitmaps = new Bitmap[Controls.Ctl.values().length];
    private int bitmapsVersion = -1;
    private final Outline[] shapes = new Outline[Controls.Ctl.values().length];

    /**
     * With size 100 on a 1080-tall view this is 1080, so an A button at scale 1 has a radius of
     * about 67 px.
     */
    private float unit() { return getHeight() * cfg.size / 100f; }

    /**
     * When set aside, MENU sits 1.4 radii plus 2% of the height from the left edge, centered
     * vertically.
     */
    private float cx(Controls.Ctl ctl) { if (menuAside(ctl)) return radius(ctl) * 1.4f + getHeight() * .02f; return ctl == Controls.Ctl.LSTICK && floating ? floatX : cfg.place[ctl.ordinal()][0] * getWidth(); }
    private float cy(Controls.Ctl ctl) { if (menuAside(ctl)) return getHeight() * .5f; return ctl == Controls.Ctl.LSTICK && floating ? floatY : cfg.place[ctl.ordinal()][1] * getHeight(); }

    private boolean inFloatArea(float x, float y) {
        // This is the left 42% of the width and below 36% of the height. On 2400x1080, that means
        // x < 1008 and y > 388.8.
        return cfg.floatStick && active(Controls.Ctl.LSTICK) && x < getWidth() * Controls.FLOAT_MAX_X && y > getHeight() * Controls.FLOAT_MIN_Y;
    }

    private boolean stickTaken() { for (Finger k : fingers) if (k.id >= 0 && k.ctl == Controls.Ctl.LSTICK) return true; return false; }

    /** MENU moves to the left edge while the controller hides the pad. */
    private boolean menuAside(Controls.Ctl ctl) { return ctl == Controls.Ctl.MENU && controllerHidden && !editing; }

    private float scale(Controls.Ctl ctl) { return cfg.place[ctl.ordinal()][2]; }

    private float radius(Controls.Ctl ctl) {
        float u = unit() * scale(ctl);
        switch (ctl) {
            case LSTICK: case RSTICK: return u * .15f;
            case DPAD: return u * .13f;
            case L: case R: return u * .075f;
            case MINUS: case PLUS: case MENU: case MOD: case L3: case R3: return u * .042f;
            case AIM: return u * .05f;
            case A: case B: case X: case Y: return u * .062f;
            default: return u * .06f;    // ZL, ZR and added buttons
        }
    }

    void setControllerHidden(boolean hidden) {
        if (hidden == controllerHidden) return;
        controllerHidden = hidden;
        // Showing the controller again also undoes a hide done by long press.
        if (!hidden) userHidden = false;
        releaseAll();
        invalidate();
    }

    boolean controlsHidden() { return (controllerHidden || userHidden) && !editing; }

    private void cancelHold() {
        if (holdFinger >= 0) removeCallbacks(holdHide);
        holdFinger = -1;
    }

    private boolean active(Controls.Ctl ctl) {
        // MENU is always on screen, which menuAside depends on.
        if (ctl == Controls.Ctl.MENU) return true; // there is always a MENU on screen, even when touch is off
        if (!cfg.touchOn) return false;
        if (controlsHidden()) return false;
        if (ctl == Controls.Ctl.MOD && !modsAvailable) return false;
        // An added button with no buttons assigned is not on screen.
        if (ctl.combo() && cfg.combo[ctl.comboIndex()] == 0L) return false;
        return cfg.shown[ctl.ordinal()] || editing;
    }

    /** Which control the finger is on, trying the nearest one. */
    private Controls.Ctl hit(float x, float y) {
        Controls.Ctl best = null;
        float bestD = Float.MAX_VALUE;
        for (Controls.Ctl ctl : Controls.Ctl.values()) {
            // active always counts MENU, so the second test also keeps an unshown MENU from being
            // hit outside editing.
            if (!active(ctl) || !editing && !cfg.shown[ctl.ordinal()]) continue;
            float R = radius(ctl);
            float ddx = x - cx(ctl), ddy = y - cy(ctl);
            final int shape = cfg.shape[ctl.ordinal()];
            // An L or R with the default shape is an oval. Doubling dy makes it half as tall as it
            // is wide.
            final boolean oval = (ctl == Controls.Ctl.L || ctl == Controls.Ctl.R) && shape == 0;
            float slop = R * ((ctl == Controls.Ctl.LSTICK || ctl == Controls.Ctl.RSTICK) ? 1.35f : (oval ? 1.15f : 1.25f));
            if (oval) ddy *= 2f;
            // Square shapes use the larger axis distance, so their corners still hit. The d-pad
            // always uses a round distance.
            float d = shape >= 2 && ctl != Controls.Ctl.DPAD ? Math.max(Math.abs(ddx), Math.abs(ddy)) : (float) Math.hypot(ddx, ddy);
            final Boolean inside = insidePicture(ctl, x, y);
            // A picture decides alone. Off its opaque part the control is skipped. On it, d is
            // capped just under the slop so the control always qualifies.
            if (inside != null) { if (!inside) continue; d = Math.min(d, .99f * slop); }
            // Comparing d/slop lets the control nearest in proportion to its own size win where
            // hit areas overlap.
            if (d <= slop && d / slop < bestD) { bestD = d / slop; best = ctl; }
        }
        return best;
    }

    private static boolean isButton(Controls.Ctl c) {
        return c != null
            && c != Controls.Ctl.LSTICK
            && c != Controls.Ctl.RSTICK
            && c != Controls.Ctl.MENU
            && c != Controls.Ctl.MOD
            && c != Controls.Ctl.AIM;
    }

    private Finger finger(int id) { for (Finger k : fingers) if (k.id == id) return k; return null; }
    private Finger free() { for (Finger k : fingers) if (k.id < 0) return k; return null; }

    private boolean hudTaken() { for (Finger k : fingers) if (k.id >= 0 && k.hud) return true; return false; }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int act = e.getActionMasked(), idx = e.getActionIndex();
        // getEventTime is in milliseconds of uptime, so 1234 ms becomes 1,234,000,000 ns.
        long eventNs = e.getEventTime() * 1000000L;   // event time in ns
        // A fresh ACTION_DOWN means no pointer should still be held. Any finger with an id is
        // stale and gets logged, but it is not cleared here.
        if (act == MotionEvent.ACTION_DOWN) logStale();
        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) {
            Finger s = finger(e.getPointerId(idx));
            if (s != null && staleLogs < STALE_LOGS) {
                staleLogs++;
                host.log("[touch] pointer id " + s.id + " goes down again while still held (on "
                         + s.ctl + ")");
            }
        }
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (act == MotionEvent.ACTION_POINTER_DOWN) cancelHold();
                Finger s = free();
                // With all ten slots taken, the finger is ignored. Its later moves and up find no
                // slot and are skipped.
                if (s == null) { if (staleLogs < STALE_LOGS) { staleLogs++; host.log("[touch] no free finger slot"); }  break; }
                s.id = e.getPointerId(idx);
                s.gx = e.getX(idx); s.gy = e.getY(idx);
                // Only second and later fingers have their down position checked for a turn.
                s.check = act == MotionEvent.ACTION_POINTER_DOWN;
                // Test mode feeds second fingers a turned position. On a 1080-tall view, (100,
                // 200) becomes (880, 100).
                if (s.check && unturnTest) { final float gx = s.gx; s.gx = getHeight() - s.gy; s.gy = gx; }
                float[] d = s.check ? newFingerAt(s.gx, s.gy) : null;
                s.x0 = d != null ? d[0] : s.gx; s.x = s.x0;
                s.y0 = d != null ? d[1] : s.gy; s.y = s.y0;
                s.down = SystemClock.uptimeMillis();
                s.moved = false; s.mask = 0; s.dirs = 0; s.hud = false;
                // A finger that a mod window takes goes there entirely. While editing, the screen is ours.
                s.modWindow = !editing && host.modTouch(MotionEvent.ACTION_DOWN, s.id, e.getRawX(idx), e.getRawY(idx));
                if (s.modWindow) { s.ctl = null; s.check = false; }
                else place(s, e.getPointerCount(), eventNs);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (int i = 0; i < e.getPointerCount(); i++) {
                    Finger s = finger(e.getPointerId(i));
                    if (s == null) continue;
                    if (s.modWindow) { host.modTouch(MotionEvent.ACTION_MOVE, s.id, e.getRawX(i), e.getRawY(i)); continue; }
                    // This runs before x and y take the new position, because recheck compares
                    // against the old placement.
                    if (s.check) recheck(s, e.getX(i), e.getY(i), e.getPointerCount(), eventNs, false);
                    s.x = e.getX(i); s.y = e.getY(i);
                    // The threshold is 2.5% of the height, 27 px at 1080. Once set, moved stays
                    // set until the finger is placed again.
                    if (Math.hypot(s.x - s.x0, s.y - s.y0) > getHeight() * .025f) {
                        s.moved = true;
                        if (s.id == holdFinger) cancelHold();
                    }
                    if (editing) {
                        // A finger that went down on nothing has nothing to move.
                        if (s.ctl != null) {
                            float g = gridStep();
                            float px = s.x + s.dx, py = s.y + s.dy;
                            // The grid step is height/40, 27 px at 1080. The snapped center is
                            // stored as a fraction of the view, kept away from the edges.
                            if (cfg.grid) { px = Math.round(px / g) * g; py = Math.round(py / g) * g; }
                            cfg.place[s.ctl.ordinal()][0] = clamp(px / getWidth(), .02f, .98f);
                            cfg.place[s.ctl.ordinal()][1] = clamp(py / getHeight(), .03f, .97f);
                        }
                    } else if (s.camera) swipe(s, e.getEventTime());
                    else if (s.ctl == null && cfg.cameraSwipe && s.moved) {
                        // A drag on empty screen turns the camera; the touch point it began is cancelled.
                        if (s.hud) host.touchPoint(MotionEvent.ACTION_CANCEL, s.x, s.y, eventNs, getWidth(), getHeight());
                        s.hud = false;
                        s.camera = true; s.lastX = s.x; s.lastY = s.y; s.lastT = e.getEventTime();
                    } else if (s.hud) host.touchPoint(MotionEvent.ACTION_MOVE, s.x, s.y, eventNs, getWidth(), getHeight());
                    else if (s.ctl != null && s.moved && Controls.isButton(s.ctl) && cfg.dragCam[s.ctl.ordinal()]) {
                        // Dragging from such a button turns the camera.
                        s.camera = true; s.lastX = s.x; s.lastY = s.y; s.lastT = e.getEventTime();
                    } else if (s.ctl != null) move(s);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A cancel lets every finger go; an up only the one at the action index.
                boolean all = act == MotionEvent.ACTION_CANCEL;
                // Lifting the finger that started the long press before 750 ms cancels it, so a
                // short tap never hides the controls.
                if (act == MotionEvent.ACTION_CANCEL || e.getPointerId(idx) == holdFinger) cancelHold();
                // Every lift while editing reports the layout, so moves are saved as they happen.
                if (editing) host.layoutChanged();
                for (int i = 0; i < e.getPointerCount(); i++) {
                    if (!all && i != idx) continue;
                    Finger s = finger(e.getPointerId(i));
                    if (s == null) continue;
                    // A finger lifted before it ever moved still gets its turn check. A cancel
                    // skips the check.
                    if (s.check && !all && !s.modWindow) recheck(s, e.getX(i), e.getY(i), e.getPointerCount(), eventNs, true);
                    s.check = false;
                    if (s.modWindow) {
                        host.modTouch(all ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, s.id, e.getRawX(i), e.getRawY(i));
                        s.modWindow = false;
                    } else if (s.hud) host.touchPoint(all ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, e.getX(i), e.getY(i), eventNs, getWidth(), getHeight());
                    else if (!editing && s.ctl != null) release(s, !all);
                    // The right stick drops to center at once instead of waiting for cameraStop.
                    if (s.camera) { removeCallbacks(cameraStop); ry = rx = 0; s.camera = false; }
                    if (s.floated) { floating = false; s.floated = false; invalidate(); }
                    // id -1 frees the slot for the next finger.
                    s.id = -1; s.ctl = null; s.hud = false;
                }
                break;
            }
        }
        // Only moves ask for a paced redraw. Downs and ups redraw at once.
        update(act == MotionEvent.ACTION_MOVE);
        logTouch(e, act, idx);
        return true;
    }

    /** A finger has gone down: give it to the edit bar, a control, the floating stick or the game. */
    private void place(Finger s, int pointers, long ns) {
            // The edit bar acts as soon as a finger lands on it, and that finger drags nothing.
            if (editing && toolbar(s.x, s.y)) { s.ctl = null; }
            else {
                s.ctl = hit(s.x, s.y);
                s.floated = false;
                // The floating stick only starts on empty screen inside the lower-left area, and
                // only while no other finger holds the left stick.
                if (!editing && s.ctl == null && inFloatArea(s.x, s.y) && !stickTaken()) {
                    s.ctl = Controls.Ctl.LSTICK; floating = true; s.floated = true;
                    floatX = s.x; floatY = s.y; invalidate();  // the stick jumps to the thumb
                }
                // The offset keeps the control from jumping its center to the finger when the drag
                // starts.
                if (editing) { selected = s.ctl; if (s.ctl != null) { s.dx = cx(s.ctl) - s.x; s.dy = cy(s.ctl) - s.y; } }
                else if (s.ctl == null) {
                    final boolean wasControllerHidden = this.controllerHidden;
                    // Showing the pad lets every finger go: this one keeps its id, so its up follows.
                    if (wasControllerHidden) { int id = s.id; host.touchedWhileControllerHidden(); s.id = id; }
                    cancelHold();
                    // A single finger held on empty screen starts the long press that hides the controls.
                    if (cfg.holdToHide && cfg.touchOn && !wasControllerHidden && !controllerHidden && pointers == 1) {
                        holdFinger = s.id; postDelayed(holdHide, 750);
                    }
                    // Only one finger at a time is forwarded to the game as a touch point.
                    if (!hudTaken()) { s.hud = true; host.touchPoint(MotionEvent.ACTION_DOWN, s.x, s.y, ns, getWidth(), getHeight()); }
                } else {
                    press(s, true);
                }
            }
    }

    /** Where a second finger really went down when its position is off this view or a turn is
     *  already known; null when the position stands as given. */
    private float[] newFingerAt(float x, float y) {
        // A stored turn is always applied. Without one, the display's turn is tried only when the
        // given point falls outside the view.
        int w = downTurn == 0 && !inside(x, y) ? screenTurn() : downTurn;
        if (w == 0) return null;
        float[] p = turned(x, y, w);
        // A turned point that still lands outside the view is dropped, and the position stands as
        // given.
        return inside(p[0], p[1]) ? p : null;
    }

    private boolean inside(float x, float y) {
        return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }

    /** The display's rotation in degrees, 90 or 270, or 0 for any other. */
    private int screenTurn() {
        Display d = getDisplay();
        // With no display, ROTATION_90 is assumed.
        int rotation = d != null ? d.getRotation() : Surface.ROTATION_90;
        return rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_270 ? 270 : 0;
    }

    /** The point turned by {@code degrees} on the display, in this view's coordinates. */
    private float[] turned(float x, float y, int degrees) {
        int[] l = new int[2];
        getLocationOnScreen(l);
        Point size = new Point(getWidth(), getHeight());
        Display d = getDisplay();
        if (d != null) d.getRealSize(size);
        // Only 90 is tested; any other value is mapped as 270. With the view at 0,0 on a 2400x1080
        // display, (300, 500) turned by 90 becomes (500, 780), and by 270 becomes (1900, 300).
        return degrees == 90 ? new float[] {y - l[0], size.y - x - l[1]}
                              : new float[] {size.x - y - l[0], x - l[1]};
    }

    /** A second finger's first real move shows whether its down position was turned. If it was
     *  (or a turn was wrongly applied), the finger is placed again where it is, and the turn is
     *  kept for later fingers. */
    private void recheck(Finger s, float x, float y, int pointers, long ns, boolean up) {
        // Cleared first, so each finger is checked on its first real move or release only once.
        s.check = false;
        if (editing) return;
        // Eight percent of the height, about 86 px at 1080. A move within this distance of the
        // placed position confirms the placement, and nothing changes.
        float slop = getHeight() * .08f;
        if (Math.hypot(x - s.x0, y - s.y0) <= slop) return;
        // 0 means the move fits the position as the event gave it. Otherwise 90 and then 270 are
        // tried, and the first turn whose mapped point lies within the slop wins. If none fits,
        // the placement stands and the turn is left as it was.
        int held = Math.hypot(x - s.gx, y - s.gy) <= slop ? 0 : -1;
        for (int w = 90; held < 0 && w <= 270; w += 180) {
            float[] p = turned(s.gx, s.gy, w);
            if (Math.hypot(x - p[0], y - p[1]) <= slop) held = w;
        }
        if (held < 0) return;
        // A fit with no turn while a turn is stored resets downTurn to 0, so one wrong guess does
        // not stick.
        if (held != downTurn) {
            host.log(String.format(Locale.ROOT, "[touch] a second finger went down at %d,%d but is at %d,%d: %s",
                     Math.round(s.gx), Math.round(s.gy), Math.round(x), Math.round(y),
                     held == 0 ? "positions as given again" : "its first position comes unturned (" + held + "), turned from now on"));
            downTurn = held;
        }
        // The old placement is fully undone before placing again, so a toggle or touch point does
        // not act twice.
        unplace(s, ns);
        s.x0 = s.x = x; s.y0 = s.y = y;
        place(s, pointers, ns);
        // A finger lifted already still gets its press, as a short pulse.
        if (up && s.mask != 0) { long m = s.mask; pulse |= m; postDelayed(() -> { pulse &= ~m; update(); }, 90); }
    }

    /** Undo what placing {@code s} did, so it can be placed again. */
    private void unplace(Finger s, long ns) {
        if (s.hud) host.touchPoint(MotionEvent.ACTION_CANCEL, s.x, s.y, ns, getWidth(), getHeight());
        s.hud = false;
        if (s.ctl != null) {
            // Press flipped such a toggle when the finger landed, so it is flipped back here.
            // Drag-camera toggles and the stick, d-pad, MENU, MOD and AIM never flipped on press,
            // so they are left alone.
            if (s.ctl != Controls.Ctl.LSTICK && s.ctl != Controls.Ctl.RSTICK && s.ctl != Controls.Ctl.DPAD && s.ctl != Controls.Ctl.MENU && s.ctl != Controls.Ctl.MOD && s.ctl != Controls.Ctl.AIM && cfg.hold[s.ctl.ordinal()] && !cfg.dragCam[s.ctl.ordinal()]) { latched[s.ctl.ordinal()] = !latched[s.ctl.ordinal()]; }
            // Not fired, so no tap action such as opening the menu runs for the misplaced finger.
            release(s, false);
        }
        if (s.floated) { floating = false; s.floated = false; invalidate(); }
        s.ctl = null;
    }

    /** Logs every finger still held when a new touch begins. */
    private void logStale() {
        for (Finger s : fingers) if (s.id >= 0 && staleLogs < STALE_LOGS) {
            staleLogs++;
            host.log(String.format(Locale.ROOT,
                "[touch] a new touch begins but finger id %d is still held: on %s at %d,%d (down %d ms ago)%s%s%s",
                s.id, s.modWindow ? "mod" : s.camera ? "camera" : s.ctl != null ? s.ctl.toString() : s.hud ? "hud" : "none",
                Math.round(s.x), Math.round(s.y), SystemClock.uptimeMillis() - s.down,
                s.check ? ", unchecked" : "", s.floated ? ", floated" : "",
                controlsHidden() ? ", controls hidden" : ""));
        }
    }

    private void log(String text) { touchLogs++; host.log(text); }

    /** Logs a touch event with where every finger stands after it. */
    private void logTouch(MotionEvent e, int act, int idx) {
        if (touchLogs >= TOUCH_LOGS) return;
        if (act == MotionEvent.ACTION_MOVE) {
            // Only moves with two or more fingers are logged, and only the first three of those.
            if (e.getPointerCount() < 2 || twoFingerMoves++ >= 3) return;
        }
        // The first line logged also describes the window.
        if (touchLogs == 0) {
            int[] w = new int[2];
            getLocationOnScreen(w);
            log("[touch] controls window " + getWidth() + "x" + getHeight()
                + " at " + w[0] + "," + w[1]
                + ", touch " + (cfg.touchOn ? "on" : "off")
                + (controlsHidden() ? ", hidden" : "") + (editing ? ", editing" : ""));
        }
        String what = act == MotionEvent.ACTION_DOWN ? "DOWN"
            : act == MotionEvent.ACTION_MOVE ? "MOVE"
            : act == MotionEvent.ACTION_UP ? "UP"
            : act == MotionEvent.ACTION_CANCEL ? "CANCEL"
            : act == MotionEvent.ACTION_POINTER_DOWN ? "POINTER_DOWN"
            : act == MotionEvent.ACTION_POINTER_UP ? "POINTER_UP" : "action " + act;
        StringBuilder s = new StringBuilder("[touch] ").append(what);
        if (act != MotionEvent.ACTION_MOVE) s.append(" index ").append(idx);
        s.append(", ").append(e.getPointerCount()).append(" pointer(s):");
        for (int i = 0; i < e.getPointerCount(); i++) {
            s.append(" id ").append(e.getPointerId(i))
             .append(" at ").append(Math.round(e.getX(i))).append(',').append(Math.round(e.getY(i)));
            if (i == idx && act == MotionEvent.ACTION_POINTER_DOWN)
                s.append(" (raw ").append(Math.round(e.getRawX(i))).append(',').append(Math.round(e.getRawY(i))).append(')');
        }
        s.append("; fingers:");
        boolean any = false;
        for (Finger k : fingers) if (k.id >= 0) {
            any = true;
            s.append(" id ").append(k.id).append('=')
             .append(k.modWindow ? "mod" : k.camera ? "camera"
                 : k.ctl != null ? k.ctl.toString() : k.hud ? "hud" : "none");
        }
        if (!any) s.append(" none");
        s.append(String.format(Locale.ROOT, "; buttons 0x%x, device %d, source 0x%x, flags 0x%x",
            lastButtons, e.getDeviceId(), e.getSource(), e.getFlags()));
        log(s.toString());
    }

    private static float clamp(float v, float a, float b) { return Math.max(a, Math.min(b, v)); }

    /** A camera finger's movement becomes the right stick's velocity, which springs back to center
     *  shortly after the finger stops. */
    private final Runnable cameraStop = () -> { ry = rx = 0; update(); };

    private void swipe(Finger s, long uptimeMs) {
        // The time step is at least 4 ms, so two moves in the same millisecond cannot divide by
        // zero.
        float dt = Math.max(uptimeMs - s.lastT, 4) / 1000f;
        // With swipeSpeed 100 on a 1080-tall view, f is about 0.00185. A 5 px move in 16 ms gives
        // about 0.58, and larger speeds clamp at 1.
        float f = cfg.swipeSpeed * 2f / 100f / getHeight();
        // lastButtons starts at -1 with every bit set, so that value must not count as the bit
        // being held.
        if (lastButtons != -1 && (lastButtons & Controls.ZL) != 0) f *= cfg.aimSpeed / 100f; // aiming: its own speed
        float inX = clamp((s.x - s.lastX)/ dt * f, -1, 1), inY = clamp((s.y - s.lastY)/ dt * f, -1, 1);
        rx = rx * .4f + inX * .6f;                      // low-pass: finger noise would show as jitter
        ry = ry * .4f + inY * .6f;
        s.lastX = s.x; s.lastY = s.y; s.lastT = uptimeMs;
        removeCallbacks(cameraStop);
        // If no move arrives within 70 ms, the right stick returns to center.
        postDelayed(cameraStop, 70);                    // no movement = stop
    }

    private void press(Finger s, boolean first) {
        Controls.Ctl c = s.ctl;
        if (c == Controls.Ctl.LSTICK || c == Controls.Ctl.RSTICK) stickTo(s);
        else if (c == Controls.Ctl.DPAD) {
            final int before = s.dirs;
            s.dirs = dpadDirs(s); s.mask = dirMask(s.dirs);
            // Tick when a new direction is reached, not while one is held.
            if (s.dirs != 0 && s.dirs != before) host.tick();
        }
        // MENU, MOD and AIM act on release.
        else if (c == Controls.Ctl.MENU || c == Controls.Ctl.MOD || c == Controls.Ctl.AIM) return;
        else if (cfg.hold[c.ordinal()] && cfg.dragCam[c.ordinal()]) {
            // A toggle that also drags the camera is held while the finger is down.
            s.mask = cfg.buttons(c);
            if (first) host.tick();
        } else if (cfg.hold[c.ordinal()]) {
            // A toggle flips when a finger first lands on it.
            s.mask = 0;
            if (first) { latched[c.ordinal()] = !latched[c.ordinal()]; host.tick(); }
        } else {
            s.mask = cfg.buttons(c);
            if (first || s.mask != 0) host.tick();
        }
    }

    /** The finger moved while on a control. */
    private void move(Finger s) {
        Controls.Ctl c = s.ctl;
        if (c == Controls.Ctl.LSTICK || c == Controls.Ctl.RSTICK) { stickTo(s); return; }
        if (c == Controls.Ctl.DPAD) {
            Controls.Ctl over = cfg.slide ? hit(s.x, s.y) : Controls.Ctl.DPAD;
            // With sliding on, a d-pad finger that reaches another button falls through to press
            // that button. Otherwise it keeps steering the d-pad.
            if (over == Controls.Ctl.DPAD || !isButton(over)) { press(s, false); return; }
        }
        if (!cfg.slide) return;
        Controls.Ctl over = hit(s.x, s.y);
        if (over == null || over == s.ctl || !isButton(over)) return;      // sliding onto another button presses it instead
        // The d-pad directions are dropped, and the new button's mask replaces the old one.
        s.ctl = over; s.dirs = 0; press(s, true);
    }

    /** The finger left the control: release it, and act on a tap when {@code fired}. */
    private void release(Finger s, boolean fired) {
        // MENU opens on a tap only. A drag that started on it does nothing.
        if (s.ctl == Controls.Ctl.MENU && fired && !s.moved) host.openMenu();
        if (s.ctl == Controls.Ctl.AIM && fired && !s.moved && !editing) {
            host.tick();
            host.toggleAimAssist();
            invalidate();
        }
        if (s.ctl == Controls.Ctl.MOD && fired && !s.moved) { host.tick(); host.toggleModUi(); }
        // A quick tap on a toggle that drags the camera flips it.
        if (s.ctl != null && fired && Controls.isButton(s.ctl) && cfg.hold[s.ctl.ordinal()] && cfg.dragCam[s.ctl.ordinal()] && !s.moved && SystemClock.uptimeMillis() - s.down < 400) latched[s.ctl.ordinal()] = !latched[s.ctl.ordinal()];
        // A quick tap on a stick is a short stick click.
        if ((s.ctl == Controls.Ctl.LSTICK || s.ctl == Controls.Ctl.RSTICK) && fired && cfg.stickPress && !s.floated && SystemClock.uptimeMillis() - s.down < 250 && Math.hypot(s.x - s.x0, s.y - s.y0) < radius(s.ctl)*.18f) {
            // These are the bits syncAppearance lights for the left stick and L3, or the right
            // stick and R3.
            final long bit = s.ctl == Controls.Ctl.LSTICK ? Controls.LSTICK : Controls.RSTICK;
            pulse |= bit; host.tick(); postDelayed(() -> { pulse &= ~bit; update(); }, 90);
        }
        if (s.ctl == Controls.Ctl.LSTICK) {ly = lx = 0;}
        if (s.ctl == Controls.Ctl.RSTICK) {ry = rx = 0;}
        s.mask = 0; s.dirs = 0;
    }

    private void stickTo(Finger s) {
        Controls.Ctl c = s.ctl;
        // Full deflection is reached at 80% of the drawn radius.
        float R = radius(c) * .80f;
        float i = (s.x - cx(c)) / R, j = (s.y - cy(c)) / R;
        float deflection = (float) Math.hypot(i, j);        // in [0..1], with a dead zone
        if (deflection > 1) { i /= deflection; j /= deflection; deflection = 1; }
        float dead = cfg.touchDeadzone / 100f;
        float sx, sy;
        if (deflection <= dead) sx = sy = 0;
        else { float s1 = (deflection - dead) / (1 - dead) / deflection; sx = i * s1; sy = j * s1; }
        if (c == Controls.Ctl.LSTICK) { lx = sx; ly = sy; }
        else { rx = sx; ry = sy; }
    }

    private int dpadDirs(Finger s) {
        float dx = s.x - cx(Controls.Ctl.DPAD), dy = s.y - cy(Controls.Ctl.DPAD);
        // Within 22% of the radius from the center, no direction is held.
        if (Math.hypot(dx, dy) < radius(Controls.Ctl.DPAD)*.22f) return 0;     // center dead zone
        // Eight 45-degree sectors are shifted by 22.5 degrees, so each is centered on an axis or
        // diagonal. Screen y grows downward, so sector 2 is down and sector 6 is up.
        final int oct = (int) Math.floor((Math.toDegrees(Math.atan2(dy, dx)) + 360 + 22.5) % 360 / 45);
        // Direction bits are 1 up, 2 down, 4 left and 8 right, and diagonals combine two. (10, 10)
        // gives sector 1, which returns 10: down and right.
        switch (oct) {
            case 0: return 8;
            case 1: return 10;
            case 2: return 2;
            case 3: return 6;
            case 4: return 4;
            case 5: return 5;
            case 6: return 1;
            default: return 9;
        }
    }

    /** Send whatever should be held. Call after any change. */
    private void update() { update(false); }

    /** Sends the held buttons and sticks, then redraws: during a move on the next paced frame. */
    private void update(boolean animate) {
        long b = pulse;
        // Latched toggles send only while their control is active, so hiding the controls drops
        // them.
        if (!editing) for (Controls.Ctl c : Controls.Ctl.values()) if (latched[c.ordinal()] && cfg.hold[c.ordinal()] && active(c)) b |= cfg.buttons(c);
        int sticks = 0;
        for (Finger s : fingers) if (s.id >= 0 && s.ctl != null && !editing) {
            b |= s.mask;
            if (s.ctl == Controls.Ctl.LSTICK) sticks |= 1;
            if (s.ctl == Controls.Ctl.RSTICK) sticks |= 2;
        }
        // A camera finger drives the right stick too.
        for (Finger s : fingers) if (s.id >= 0 && s.camera && !editing) sticks |= 2;
        // After a camera finger lifts, a right stick value still decaying until cameraStop keeps
        // being sent.
        if (sticks == 0 && (rx != 0 || ry != 0)) sticks |= 2;
        sticksOn = sticks;
        // While any stick is held, this sends on every call even if nothing changed. When the last
        // stick goes, one more send carries 0. Y is negated because screen y grows downward.
        if (b != lastButtons || sticks != 0 || lastSticks != sticks) { host.send(b, sticks, lx, -ly, rx, -ry); lastButtons = b; lastSticks = sticks; }
        if (editing) invalidate();
        else if (animate && animateControls) {
            if (!animationFramePending) {
                animationFramePending = true;
                Choreographer.getInstance().postFrameCallback(animationFrame);
            }
        } else if (animateControls && syncAppearance(isHardwareAccelerated() ? null : damage)) {
            if (isHardwareAccelerated()) super.invalidate();
            else super.invalidate(damage);
        }
    }
    private int sticksOn;           // bit 0: left stick held, bit 1: right stick or camera

    private boolean animationFramePending;
    private final Choreographer.FrameCallback animationFrame = this::drawAnimatedControls;

    private long nextAnimationFrame;
    private long animationFrameNs = 33_333_333L;

    void setGameFps(int fps) {
        // fps is clamped to 20..60. 45 fps gives 22,222,222 ns, and 0 gives 50 ms.
        animationFrameNs = 1_000_000_000L / Math.max(20, Math.min(60, fps));
    }

    /** Sample one animated frame if the pacing interval elapsed, else wait for the next callback. */
    private void drawAnimatedControls(long frameTimeNs) {
        // A callback up to 0.5 ms early still draws. An earlier one waits for the next vsync.
        if (frameTimeNs + 500_000L < nextAnimationFrame) {
            Choreographer.getInstance().postFrameCallback(animationFrame);
            return;
        }
        animationFramePending = false;
        // On time, the schedule steps from its own slot to keep a steady cadence. Running a full
        // interval late restarts it from now. With 33.3 ms, a frame at 101 (due 100) sets 133.3,
        // and a frame at 140 sets 173.3.
        nextAnimationFrame = frameTimeNs >= nextAnimationFrame + animationFrameNs ? frameTimeNs + animationFrameNs : nextAnimationFrame + animationFrameNs;
        if (editing) return;
        if (isHardwareAccelerated()) { if (syncAppearance(null)) super.invalidate(); }
        else if (syncAppearance(damage)) super.invalidate(damage);
    }

    /**
     * Brings each control's drawn state up to date.
     *
     * @return whether any control changed; {@code dirty}, when given, gets the area to redraw
     */
    private boolean syncAppearance(Rect dirty) {
        if (dirty != null) dirty.setEmpty();
        final boolean update = animateControls && !editing;
        boolean animated = false;
        for (Controls.Ctl c : CONTROLS) if (active(c)) {
            final int i = c.ordinal();
            final boolean lStick = c == Controls.Ctl.LSTICK, rStick = c == Controls.Ctl.RSTICK;
            // The sticks and L3/R3 light on the same short click bits.
            final long bit = lStick || c == Controls.Ctl.L3 ? Controls.LSTICK : rStick || c == Controls.Ctl.R3 ? Controls.RSTICK : 0L;
            final boolean down = update && !lStick && !rStick && c != Controls.Ctl.DPAD && (pressed(c) || latched[i] && cfg.hold[i]);
            final boolean thumbed = update && (lStick && (sticksOn & 1) != 0 || rStick && (sticksOn & 2) != 0);
            final int dirs = update && c == Controls.Ctl.DPAD ? dpadHeld() : 0;
            final float ax = update && lStick ? lx : update && rStick ? rx : 0, ay = update && lStick ? ly : update && rStick ? ry : 0;
            if (artwork[i].set(down, thumbed, update && (pulse & bit) != 0, dirs, ax, ay)) {
                // 1L << i only tells ordinals apart up to 64 controls.
                dirtyGlyphs |= 1L << i;
                if (dirty != null) {
                    // A labelled or added button may draw anywhere: redraw it all.
                    if (cfg.label[i] != null || c.combo()) dirty.set(0, 0, getWidth(), getHeight());
                    else {
                        // The redraw area is 1.25 radii plus 2 px around the center, enough for
                        // the drawn outline.
                        final float R = radius(c) * 1.25f;
                        dirty.union((int) Math.floor(cx(c) - R - 2), (int) Math.floor(cy(c) - R - 2),
                                    (int) Math.ceil(cx(c) + R + 2), (int) Math.ceil(cy(c) + R + 2));
                    }
                }
                animated = true;
            }
        }
        return animated;
    }

    /**
     * A full invalidate marks every control, so every node records again.
     */
    @Override public void invalidate() { dirtyGlyphs = -1; super.invalidate(); }
    @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { super.onSizeChanged(w, h, oldW, oldH); dirtyGlyphs = -1; }            // every position changes
    @Override protected void onDetachedFromWindow() {
        Choreographer.getInstance().removeFrameCallback(animationFrame);
        animationFramePending = false;
        nextAnimationFrame = 0;
        // A discarded list has no display list, so drawRetained records it again after a reattach.
        for (Appearance draw : artwork) if (draw.node != null) draw.node.discardDisplayList();
        dirtyGlyphs = -1; super.onDetachedFromWindow();
    }
    void releaseAll() {
        // Cancelled, not released: nothing held fires.
        for (Finger s : fingers) {
            // Mod windows get a cancel at 0,0, because no real position applies.
            if (s.modWindow) { host.modTouch(MotionEvent.ACTION_CANCEL, s.id, 0, 0); s.modWindow = false; }
            if (s.hud) host.touchPoint(MotionEvent.ACTION_CANCEL, s.x, s.y,
                    SystemClock.uptimeMillis() * 1_000_000L, getWidth(), getHeight());
            s.id = -1; s.ctl = null; s.hud = false; s.camera = false; s.floated = false;
            s.mask = 0;
        }
        floating = false; removeCallbacks(cameraStop); pulse = 0; Arrays.fill(latched, false); rx = ry = lx = ly = 0; update();
    }

    // Layout editor (edit mode).

    private float gridStep() { return getHeight() / 40f; }

    private static final int BAR_SMALLER = 0, BAR_BIGGER = 1, BAR_EDIT = 2, BAR_ADD = 3, BAR_DELETE = 4, BAR_HIDE = 5, BAR_GRID = 6, BAR_RESET = 7, BAR_DONE = 8;
    private static final int BAR_ITEMS = 9;

    /** The edit bar's buttons, in a centered row near the top. */
    private RectF barItem(int i) {
        // Items are w wide and h tall. At height 1080, each is about 184x92 with a 27.5 px gap,
        // 1873 px in all, and sits 194 px from the top. On a screen narrower than 1.75:1 they
        // shrink so that the row, Done included, stays on it.
        float s = Math.min(getHeight(), getWidth() / 1.75f);
        float h = s * .085f, w = s * .17f, gap = h * .3f;
        float total = BAR_ITEMS * w + (BAR_ITEMS - 1) * gap;
        float x = (getWidth() - total)/2 + i * (w + gap), y = getHeight() * .18f;
        return new RectF(x, y, x + w, y + h);
    }

    private boolean zh() { return SettingsMenu.usesChinese(getContext()); }
    private String tr(String en, String zhText) { return zh() ? zhText : en; }

    private String barLabel(int i) {
        switch (i) {
            case BAR_SMALLER: return "\u2212";
            case BAR_BIGGER:  return "+";
            case BAR_EDIT:    return tr("Edit", "设置");
            case BAR_ADD:     return tr("Add", "添加");
            case BAR_DELETE:  return tr("Delete", "删除");
            case BAR_HIDE:    return selected != null && !cfg.shown[selected.ordinal()] ? tr("Show", "显示") : tr("Hide", "隐藏");
            case BAR_GRID:    return cfg.grid ? tr("Grid \u2713", "网格 \u2713") : tr("Grid", "网格");
            case BAR_RESET:   return tr("Reset", "重置");
            default:          return tr("Done", "完成");
        }
    }

    private String hint;
    private boolean toolbar(float x, float y) {
        for (int i = 0; i < BAR_ITEMS; i++) if (barItem(i).contains(x, y)) {
            // Each tap clears the last hint; a failed Add or Delete sets its own.
            hint = null;
            switch (i) {
                case BAR_SMALLER: case BAR_BIGGER:
                    // Scale steps by .1 and stays within .5..2.5.
                    if (selected != null) cfg.place[selected.ordinal()][2] = clamp(cfg.place[selected.ordinal()][2] + (i==BAR_BIGGER ? .1f : -.1f), .5f, 2.5f);
                    break;
                case BAR_EDIT:
                    if (selected != null) host.editControl(selected);
                    break;
                case BAR_ADD:
                    // Added buttons use the free combo slots.
                    final int free = cfg.freeCombo();
                    if (free < 0) { hint = tr("All 8 added buttons are in use: clear one in Settings → Combos.",
                        "自定义按键已满 8 个，请先在 设置 → 组合键 里清除一个。"); break; }
                    // This assumes the combo controls follow COMBO1 in slot order.
                    final Controls.Ctl nb = Controls.Ctl.values()[Controls.Ctl.COMBO1.ordinal() + free];
                    // A new button starts at the center of the screen at scale 1, already chosen.
                    cfg.place[nb.ordinal()][0] = .5f; cfg.place[nb.ordinal()][1] = .5f; cfg.place[nb.ordinal()][2] = 1;
                    cfg.shown[nb.ordinal()] = true; selected = nb;
                    host.addButton(free);
                    break;
                case BAR_DELETE:
                    // Only added buttons can be deleted.
                    if (selected == null) { hint = tr("Tap a button you added, then Delete.", "先点选一个自己添加的按键，再点删除。"); break; }
                    if (!selected.combo()) { hint = tr("Only buttons you added can be deleted: Hide takes this one off the screen.",
                        "只能删除自己添加的按键；这个可以用「隐藏」从屏幕上拿掉。"); break; }
                    cfg.removeButton(selected.comboIndex()); selected = null;
                    host.buttonRemoved();
                    break;
                case BAR_HIDE:
                    // MENU can never be hidden.
                    if (selected != null && selected != Controls.Ctl.MENU) cfg.shown[selected.ordinal()] = !cfg.shown[selected.ordinal()];
                    break;
                case BAR_GRID:   cfg.grid = !cfg.grid; break;
                case BAR_RESET:  cfg.resetLayout(); break;
                default: editing = false; selected = null; host.editDone(); break;
            }
            if (editing) host.layoutChanged();
            host.tick();
            invalidate();
            return true;
        }
        return false;
    }

    @Override protected void onDraw(Canvas canvas) {
        // -1 means everything changed. Bring the drawn state up to date before recording.
        if (dirtyGlyphs == -1) syncAppearance(null);
        int a = Math.round(cfg.opacity * 255 / 100f);
        if (editing && cfg.grid) {
            float g = gridStep(); int n = 0;
            for (float x = 0; x <= getWidth(); x += g, n++) { barPaint.setColor(n % 5 == 0 ? 0x50C49646 : 0x24C49646); canvas.drawRect(x, 0, x+1, getHeight(), barPaint); }
            n = 0;
            for (float y = 0; y <= getHeight(); y += g, n++) { barPaint.setColor(n % 5 == 0 ? 0x50C49646 : 0x24C49646); canvas.drawRect(0, y, getWidth(), y+1, barPaint); }
        }
        // A hint that dragging on the screen aims the camera.
        if (cfg.aimHint && cfg.cameraSwipe && cfg.touchOn && !controlsHidden()) glyphs.aimHint(canvas, getWidth() * Controls.AIM_HINT_X, getHeight() * Controls.AIM_HINT_Y, unit() * .11f, 45 * a / 100,
                SettingsMenu.usesChinese(getContext()) ? "\u6ed1\u52a8\u7784\u51c6" : "Drag to aim");
        for (Controls.Ctl ctl : CONTROLS) {
            if (!active(ctl)) continue;
            int ga = cfg.alpha[ctl.ordinal()] * a / 100;
            if (editing && !cfg.shown[ctl.ordinal()]) ga /= 3;
            if (editing && ctl == selected) ga = 255;
            if (menuAside(ctl)) ga /= 4;      // still there, but faint
            if (!editing && canvas.isHardwareAccelerated()) drawRetained(canvas, ctl, ga);
            else draw(canvas, ctl, ga);
            if (editing && ctl == selected) {
                barPaint.setStyle(Paint.Style.STROKE); barPaint.setStrokeWidth(getHeight() * .004f); barPaint.setColor(Glyphs.GOLD);
                barPaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
                float R = radius(ctl) * 1.25f;
                canvas.drawCircle(cx(ctl), cy(ctl), R, barPaint);
                barPaint.setPathEffect(null);
            }
        }
        if (editing) drawBar(canvas);
        // Every recorded node is current now.
        if (!editing && canvas.isHardwareAccelerated()) dirtyGlyphs = 0;
    }

    private void drawRetained(Canvas canvas, Controls.Ctl ctl, int a) {
        int i = ctl.ordinal();
        Appearance draw = artwork[i];
        if (draw.node == null) draw.node = new RenderNode(ctl.name());
        RenderNode node = draw.node;
        // The node spans the whole view, because a control may draw beyond its own circle. The
        // alpha is baked into the recording.
        if ((dirtyGlyphs & 1L << i) != 0 || !node.hasDisplayList()) {
            node.setPosition(0, 0, getWidth(), getHeight());
            RecordingCanvas recording = node.beginRecording();
            try { draw(recording, ctl, a); } finally { node.endRecording(); }
        }
        canvas.drawRenderNode(node);
    }
    private void draw(Canvas canvas, Controls.Ctl ctl, int a) {
        glyphs.hint = cfg.funcIcons ? Controls.functionIcon(ctl, ctl.combo() ? cfg.combo[ctl.comboIndex()] : 0L) : 0;
        try {
            drawControl(canvas, ctl, a);
        } finally {
            // The hint is reset even if drawing throws, so it never carries over to the next
            // control.
            glyphs.hint = 0;
        }
    }

    private void drawControl(Canvas canvas, Controls.Ctl ctl, int a) {
        float x = cx(ctl), y = cy(ctl), R = radius(ctl);
        final int i = ctl.ordinal();
        final Appearance draw = artwork[i];
        final boolean d = draw.down;
        final Bitmap picture = cfg.image[i] ? bitmap(ctl) : null;
        if (ctl == Controls.Ctl.MOD) glyphs.custom(canvas, x, y, R, cfg.shape[i] == 0 ? 1 : cfg.shape[i],
            cfg.icon[i], cfg.label[i] != null ? cfg.label[i] : "MOD", false, d, a, Controls.COLOR_FILLS[cfg.color[i]], picture, cfg.outline[i] / 100f, cfg.fit[i]);
        else if (ctl == Controls.Ctl.MENU && cfg.styled(ctl)) glyphs.custom(canvas, x, y, R, cfg.shape[i] == 0 ? 1 : cfg.shape[i],
            cfg.icon[i], cfg.label[i], false, d, a, Controls.COLOR_FILLS[cfg.color[i]], picture, cfg.outline[i] / 100f, cfg.fit[i]);
        // A styled button, or an added one that is a single button, is drawn in the custom look.
        else if (Controls.isButton(ctl) && (cfg.styled(ctl) || single(ctl))) {
            // Shape 0 means the default: 2 for an added button pressing several buttons, 1
            // otherwise.
            final int st = cfg.shape[i] == 0 ? ctl.combo() && !single(ctl) ? 2 : 1 : cfg.shape[i];
            final String lbl = cfg.label[i] != null ? cfg.label[i] : ctl.combo() ? Controls.names(cfg.combo[ctl.comboIndex()]) : buttonText(ctl);
            glyphs.custom(canvas, x, y, R, st, cfg.icon[i], lbl, cfg.hold[i], d, a,
                    Controls.COLOR_FILLS[cfg.color[i]], picture, cfg.outline[i] / 100f, cfg.fit[i]);
        }
        else switch (ctl) {
            case LSTICK: glyphs.stick(canvas, x, y, R, draw.x, draw.y, draw.held, draw.click, a,
                cfg.shape[i], Controls.COLOR_FILLS[cfg.color[i]], cfg.outline[i] / 100f, picture, cfg.fit[i]); break;
            case RSTICK: glyphs.stick(canvas, x, y, R, draw.x, draw.y, draw.held, draw.click, a,
                cfg.shape[i], Controls.COLOR_FILLS[cfg.color[i]], cfg.outline[i] / 100f, picture, cfg.fit[i]); break;
            case DPAD:  glyphs.dpad(canvas, x, y, R, draw.dirs, a,
                Controls.COLOR_FILLS[cfg.color[i]], cfg.outline[i] / 100f, picture, cfg.fit[i]); break;
            case L: case R: glyphs.shoulder(canvas, x, y, R*2f, R*.9f, ctl.name(), false, ctl == Controls.Ctl.L, d, a); break;
            case ZL: case ZR: glyphs.shoulder(canvas, x, y, R*2f, R*1.3f, ctl.name(), true, ctl == Controls.Ctl.ZL, d, a); break;
            case MINUS: glyphs.small(canvas, x, y, R, Glyphs.Small.MINUS, d, a); break;
            case PLUS:  glyphs.small(canvas, x, y, R, Glyphs.Small.PLUS, d, a); break;
            case MENU:  glyphs.small(canvas, x, y, R, Glyphs.Small.MENU, d, a); break;
            case L3: glyphs.small(canvas, x, y, R, Glyphs.Small.L3, d || draw.click, a); break;
            case R3: glyphs.small(canvas, x, y, R, Glyphs.Small.R3, d || draw.click, a); break;
            case AIM: glyphs.aimToggle(canvas, x, y, R, host.aimAssistOn(), d, a); break;
            case A: case B: case X: case Y: glyphs.face(canvas, x, y, R, ctl.name(), d, a); break;
            default: glyphs.combo(canvas, x, y, R, Controls.names(cfg.combo[ctl.comboIndex()]), d, a); break;
        }
    }

    /** An added button that presses exactly one button. */
    private boolean single(Controls.Ctl ctl) {
        return ctl.combo() && Long.bitCount(cfg.combo[ctl.comboIndex()]) == 1;
    }

    private static String buttonText(Controls.Ctl ctl) {
        return ctl == Controls.Ctl.MINUS ? "\u2212" : ctl == Controls.Ctl.PLUS ? "+" : ctl.name();
    }

    private boolean pressed(Controls.Ctl ctl) {
        for (Finger s : fingers) if (s.id >= 0 && s.ctl == ctl && !editing)
            return ctl != Controls.Ctl.MENU || !s.moved;  // a drag that began on MENU does not light it
        return false;
    }

    /** Directions currently held on the d-pad, for the lit wedge. */
    private int dpadHeld() {
        int d = 0;
        for (Finger s : fingers) if (s.id >= 0 && s.ctl == Controls.Ctl.DPAD) d |= s.dirs;
        return d;
    }

    private void drawBar(Canvas canvas) {
        barText.setTextSize(getHeight() * 0.034f); barText.setTypeface(Typeface.DEFAULT_BOLD);
        for (int i = 0; i < BAR_ITEMS; i++) {
            RectF r = barItem(i);
            barPaint.setStyle(Paint.Style.FILL); barPaint.setColor(i == BAR_DONE ? 0xF0E2B65C : 0xF0281010);
            canvas.drawRect(r, barPaint);
            barPaint.setStyle(Paint.Style.STROKE); barPaint.setStrokeWidth(getHeight() * .003f); barPaint.setColor(Glyphs.BRONZE);
            canvas.drawRect(r, barPaint);
            barText.setColor(i == BAR_DONE ? Glyphs.DEEP : Glyphs.CREAM);
            Paint.FontMetrics fm = barText.getFontMetrics();
            canvas.drawText(barLabel(i), r.centerX(), r.centerY() - (fm.ascent + fm.descent)/2, barText);
        }
        barText.setTextSize(getHeight() * 0.030f); barText.setColor(Glyphs.CREAM);
        String msg = hint != null ? hint
            : selected == null ? tr("Drag a control to move it; tap it to choose it, then Edit for its size and look.",
                               "拖动按键可移动位置；点选按键后，点「设置」调整大小、外观和拖动转视角。")
            : tr("Chosen: ", "已选中：") + label(selected);
        rect.set(barItem(0).left, barItem(0).bottom, barItem(BAR_ITEMS - 1).right, barItem(0).bottom + getHeight() * 0.06f);
        canvas.drawText(msg, rect.centerX(), rect.centerY() + getHeight() * 0.012f, barText);
    }

    /** The control's name; longer names of built-in controls in lower case. */
    private String label(Controls.Ctl ctl) {
        String n = cfg.name(ctl);
        // Names of two characters or fewer keep their case.
        return ctl.combo() || n.length() <= 2 ? n : n.toLowerCase(Locale.ROOT);
    }

    /** The button mask for a set of d-pad directions. */
    private static long dirMask(int d) {
        long m = (d & 1) != 0 ? Controls.UP : 0;
        if ((d & 2) != 0) m |= Controls.DOWN;
        if ((d & 4) != 0) m |= Controls.LEFT;
        // Each direction bit adds one mask bit, so diagonals OR two together.
        if ((d & 8) != 0) m |= Controls.RIGHT;
        return m;
    }

    /** The left and right edges of the silhouette on each row, or -1 where the row is empty. */
    private static final class Outline {
        int[] left, right;
        boolean usable;

        static Outline of(Bitmap bitmap) {
            Outline o = new Outline();
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            o.left = new int[h]; o.right = new int[h];
            int[] row = new int[w];
            long filled = 0;
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                int l = -1, r = -1;
                // Pixels with alpha of 40 or more out of 255 count as opaque. Gaps between the
                // outermost opaque pixels count as filled.
                for (int x = 0; x < w; x++) if ((row[x] >>> 24) >= 40) { if (l < 0) l = x; r = x; }
                o.left[y] = l; o.right[y] = r;
                if (l >= 0) filled += r - l + 1;
            }
            // On a 100x100 picture, at least 2500 filled pixels are needed.
            o.usable = filled >= (long) w * h * 25 / 100;   // too thin a silhouette is not used for hit testing
            return o;
        }
    }

    /** Whether the finger is on the opaque part of a control's fitted picture; null when the control
     *  has no usable picture and is hit by its plain shape. */
    private Boolean insidePicture(Controls.Ctl ctl, float x, float y) {
        if (!cfg.image[ctl.ordinal()] || !cfg.fit[ctl.ordinal()] || Controls.isStick(ctl)) return null;
        Bitmap b = bitmap(ctl);
        Outline o = shapes[ctl.ordinal()];
        if (b == null || o == null || !o.usable) return null;
        glyphs.fitted(b, cx(ctl), cy(ctl), radius(ctl));
        final RectF box = glyphs.fittedBox();
        float slop = radius(ctl) * .12f;   // a little margin so a thin picture is still easy to hit
        if (x < box.left - slop || x > box.right + slop || y < box.top - slop || y > box.bottom + slop) return false;
        // The row is clamped into the picture. px is not clamped, since the edge comparisons below
        // reject anything outside.
        int row = Math.max(0, Math.min(b.getHeight() - 1, (int) ((y - box.top) / box.height() * b.getHeight())));
        int px = (int) ((x - box.left) / box.width() * b.getWidth());
        // rr is at least 1 pixel. The finger also hits if within rr rows or rr pixels of a row's
        // span.
        int rr = Math.max(1, (int) (slop / box.width() * b.getWidth()));     // the same slop, in the picture's own pixels
        for (int k = -rr; k <= rr; k++) {
            final int y2 = row + k;
            if (y2 >= 0 && y2 < b.getHeight() && o.left[y2] >= 0 && px >= o.left[y2] - rr && px <= o.right[y2] + rr) return true;
        }
        return false;
    }

    private Bitmap bitmap(Controls.Ctl ctl) {
        // Any change of imageVersion reloads every picture. A file that fails to decode leaves a
        // null bitmap and no outline.
        if (bitmapsVersion != cfg.imageVersion) {
            Arrays.fill(bitmaps, null); Arrays.fill(shapes, null);
            for (Controls.Ctl c : Controls.Ctl.values()) if (cfg.image[c.ordinal()]) {
                bitmaps[c.ordinal()] = BitmapFactory.decodeFile(cfg.imageFile(c).getPath());
                if (bitmaps[c.ordinal()] != null) shapes[c.ordinal()] = Outline.of(bitmaps[c.ordinal()]);
            }
            bitmapsVersion = cfg.imageVersion;
        }
        return bitmaps[ctl.ordinal()];
    }

    private static final class Appearance {
        boolean down, held, click;
        int dirs;
        float x, y;
        RenderNode node;

        boolean set(boolean down, boolean held, boolean click, int dirs, float x, float y) {
            if (this.down == down && this.held == held && this.click == click
                    && this.dirs == dirs && this.x == x && this.y == y) return false;
            this.down = down; this.held = held; this.click = click;
            this.dirs = dirs; this.x = x; this.y = y;
            return true;
        }
    }
}
