package io.github.lanberen.mhriseport;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the tweakable state behind the touch overlay: how big, how transparent,
 * and where on screen each control sits. Saved to SharedPreferences so the
 * layout survives app restarts.
 */
final class Controls {

    /**
     * One movable/resizable piece of the overlay. Player-made combos fill the
     * trailing slots and carry their button mask separately.
     */
    enum Ctl {
        LSTICK, RSTICK, DPAD, A, B, X, Y, L, R, ZL, ZR, MINUS, PLUS,
        L3, R3, MENU, MOD, AIM,
        COMBO1, COMBO2, COMBO3, COMBO4, COMBO5, COMBO6, COMBO7, COMBO8;

        /**
         * Depends on the COMBO constants being last in the enum; any constant added after them
         * would count as a combo. Ordinals also index every per-control array and the HOME and
         * GAMEPAD rows, so a new constant needs a matching row in both tables.
         */
        boolean combo() {
            return ordinal() >= COMBO1.ordinal();
        }

        int comboIndex() {
            return ordinal() - COMBO1.ordinal();
        }
    }

    /** The eight combo slots. {@link Ctl#comboIndex} maps control -> slot. */
    static final int COMBOS = 8;

    /** Layout presets the settings "Reset" button offers. */
    static final int PRESET_RE6 = 0;
    static final int PRESET_GAMEPAD = 1;

    static final float AIM_HINT_X = 0.575f;
    static final float AIM_HINT_Y = 0.46f;
    static final float FLOAT_MAX_X = 0.42f;
    static final float FLOAT_MIN_Y = 0.36f;

    /** Button bit masks. */
    static final long A = 1L, B = 2L, X = 4L, Y = 8L, L = 64L, R = 128L,
            ZL = 256L, ZR = 512L, PLUS = 1024L, MINUS = 2048L,
            LSTICK = 16L, RSTICK = 32L, DOWN = 32768L, UP = 8192L, LEFT = 4096L, RIGHT = 16384L,
            LS_UP = 1L << 17, LS_DOWN = 1L << 19, LS_LEFT = 1L << 16, LS_RIGHT = 1L << 18,
            RS_UP = 1L << 21, RS_DOWN = 1L << 23, RS_LEFT = 1L << 20, RS_RIGHT = 1L << 22;

    /** Every assignable single-button bit, in {@link #NAMES} order. */
    static final long[] BUTTONS = {A, B, X, Y, L, R, ZL, ZR, PLUS, MINUS, LSTICK, RSTICK,
            UP, DOWN, LEFT, RIGHT,
            LS_UP, LS_DOWN, LS_LEFT, LS_RIGHT, RS_UP, RS_DOWN, RS_LEFT, RS_RIGHT};

    /**
     * Parallel to BUTTONS: names() reads NAMES[i] for each BUTTONS index, so both arrays must keep
     * the same length and order.
     */
    static final String[] NAMES = {"A", "B", "X", "Y", "L", "R", "ZL", "ZR",
            "+", "−", "L3", "R3",
            "↑", "↓", "←", "→",
            "LS↑", "LS↓", "LS←", "LS→",
            "RS↑", "RS↓", "RS←", "RS→"};

    /** Gamepad trigger choices, as button masks. */
    static final long[] PAD_TRIGGERS = {0L, LSTICK, RSTICK, LSTICK | RSTICK, MINUS, PLUS, PLUS | MINUS,
            L | R, ZL | ZR, L | ZL, R | ZR, MINUS | L, MINUS | R, PLUS | L, PLUS | R};

    /** Joined display names of a button mask. */
    static String names(long buttons) {
        // Names follow BUTTONS order, not bit order, and bits outside BUTTONS are ignored. For
        // example, ZL|A gives "A+ZL", and 0 gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < BUTTONS.length; i++) {
            if ((buttons & BUTTONS[i]) != 0) {
                if (sb.length() > 0) sb.append('+');
                sb.append(NAMES[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Built-in icon (index into {@link #ICONS}) a control shows by default:
     * one per face/shoulder button, "Bolt" for a ZL+ZR combo, and 0 (the
     * plain label) for everything else.
     */
    static int functionIcon(Ctl control, long buttons) {
        // As in buttons(), each case label is a Ctl constant, not the mask of the same name. The
        // returned numbers are positions in ICONS and must move with it.
        switch (control) {
            case A: return 16;
            case B: return 10;
            case X: return 15;
            case Y: return 13;
            case L: return 17;
            case R: return 14;
            case ZL: return 9;
            case ZR: return 11;
            default:
                return control.combo() && buttons == (ZL | ZR) ? 21 : 0;
        }
    }

    static final String[] SHAPES = {"Its own", "Circle", "Rounded square", "Square"};

    /** Button palette, in order; {@link #COLOR_FILLS} holds each entry's fill (ARGB). */
    static final String[] COLORS = {"Wine (the game's)", "Black", "Crimson", "Navy", "Forest",
            "Purple", "Slate", "Clear"};
    /**
     * Index 0 has alpha 0 while "Clear" has alpha 1, so the two stay distinct values.
     */
    static final int[] COLOR_FILLS = {
            0x00000000, 0xFF101010, 0xFF8A1420, 0xFF14285A,
            0xFF1E4A22, 0xFF4A1E5A, 0xFF3C4650, 0x01000000};

    /** Built-in button icons, by the index stored in {@link #icon}. */
    static final String[] ICONS = {"None (letters)", "Arrow up", "Arrow down", "Arrow left",
            "Arrow right", "Star", "Diamond", "Shield",
            "Blade", "Crosshair", "Dash", "Bullet",
            "Burst", "Reload", "Tablet", "Bag",
            "Partner", "Route", "Swap", "Pause", "Grid", "Bolt"};

    /** Chinese captions for the UI dialogs, same order as {@link #ICONS}. */
    static final String[] ICONS_ZH = {"无（文字）", "上箭头", "下箭头", "左箭头", "右箭头", "星形",
            "菱形", "盾牌", "刀刃", "准星", "冲刺", "子弹", "冲击", "换弹", "药片", "道具包", "同伴",
            "路线", "左右切换", "暂停", "菜单", "闪电"};

    // --- state the settings dialog edits ---
    boolean touchOn = true;        // touch overlay on/off
    int opacity = 70;              // overlay alpha, %
    int size = 100;                // scale of the whole control cluster, %
    int vibration = 2;             // tap vibration level
    boolean slide = true;
    int touchDeadzone = 8;         // touch stick dead zone, %
    boolean stickPress = true;
    boolean cameraSwipe = true;
    int swipeSpeed = 100;          //   swipe → camera sensitivity (25–300%)
    boolean hideWithController = true;
    boolean holdToHide = true;
    boolean funcIcons = true;
    boolean aimHint = false;

    // --- controller preferences ---

    /** Gamepad stick dead zone, %. */
    int padDeadzone = 12;
    /** Trigger threshold. */
    int trigger = 35;
    /** Right stick axis mode. */
    int rightAxes = 0;

    /** Android keycode mapped to each {@link #BUTTONS} entry; 0 = none. See {@link #keyName}. */
    final int[] mapKey = new int[BUTTONS.length];

    boolean floatStick = true;
    int aimSpeed = 70;             //   aim sensitivity, %

    /**
     * Per combo slot: the touch button mask it sends, the gamepad mask and
     * the Android keycode that trigger it; 0 = none.
     */
    final long[] combo = new long[Controls.COMBOS];
    final long[] comboPad = new long[Controls.COMBOS];
    final int[] comboKey = new int[Controls.COMBOS];

    /** Per control: shown on screen? Stored in the layout blob. */
    final boolean[] shown = new boolean[Ctl.values().length];
    /**
     * Button style: shape (index into {@link #SHAPES}; 0 = the button's own
     * look), icon (index into {@link #ICONS}; 0 = letters), hold, and fill
     * color (index into {@link #COLORS}).
     */
    final int[] shape = new int[Ctl.values().length];
    final int[] icon = new int[Ctl.values().length];
    final boolean[] hold = new boolean[Ctl.values().length];
    /** Per-button opacity %, 10–100. */
    final int[] alpha = new int[Ctl.values().length];
    final int[] color = new int[Ctl.values().length];
    /** Per-control caption; null = the default name. */
    final String[] label = new String[Ctl.values().length];
    /** Per-control custom image exists? The PNG itself lives in
     *  files/touch_images ({@link #imageFile}); {@link #imageVersion} is
     *  bumped on every change. */
    final boolean[] image = new boolean[Ctl.values().length];
    /** Image border thickness, 0–300 % (100 = default). */
    final int[] outline = new int[Ctl.values().length];
    /** Per-control image fit flag. */
    final boolean[] fit = new boolean[Ctl.values().length];
    /** Controls that drag the camera. ZL and ZR start on in the default preset. */
    final boolean[] dragCam = new boolean[Ctl.values().length];
    /** Grid toggle, saved with the layout. */
    boolean grid = false;
    int imageVersion = 0;

    /** Per control: x, y and scale. */
    final float[][] place = new float[Ctl.values().length][3];

    private final SharedPreferences prefs;
    private final File images;

    Controls(Context context) {
        // The file name and every key read below form the stored contract; renaming one loses the
        // saved value.
        prefs = context.getSharedPreferences("controles", Context.MODE_PRIVATE);
        images = new File(context.getFilesDir(), "touch_images");
        // Defaults must be set before load(), which passes the current field values as its
        // fallbacks. This is also how Combo 1 starts as ZL+ZR on a fresh install.
        resetLayout();
        load();
    }

    /** Preset layouts: one {x, y, scale} per control, in {@link Ctl} order. */
    static final float[][] HOME = {
            {0.15f, 0.68f, 0.92f}, {0.62f, 0.62f, 1f}, {0.1f, 0.3f, 0.72f},
            {0.875f, 0.9f, 1f}, {0.955f, 0.74f, 1f}, {0.875f, 0.21f, 1f}, {0.955f, 0.33f, 1f},
            {0.17f, 0.07f, 1f}, {0.84f, 0.07f, 1f}, {0.745f, 0.73f, 1.5f}, {0.88f, 0.52f, 1.5f},
            {0.4f, 0.06f, 1f}, {0.6f, 0.06f, 1f}, {0.045f, 0.7f, 1f}, {0.64f, 0.92f, 1.2f},
            {0.5f, 0.06f, 1f}, {0.33f, 0.06f, 1f}, {0.655f, 0.73f, 0.85f},
            {0.76f, 0.4f, 0.9f}, {0.69f, 0.56f, 1f}, {0.62f, 0.36f, 1f}, {0.62f, 0.56f, 1f},
            {0.55f, 0.36f, 1f}, {0.55f, 0.56f, 1f}, {0.48f, 0.36f, 1f}, {0.48f, 0.56f, 1f}};
    static final float[][] GAMEPAD = {
            {0.12f, 0.46f, 1f}, {0.73f, 0.78f, 1f}, {0.26f, 0.79f, 1f},
            {0.935f, 0.46f, 1f}, {0.875f, 0.6f, 1f}, {0.875f, 0.32f, 1f}, {0.815f, 0.46f, 1f},
            {0.16f, 0.1f, 1f}, {0.84f, 0.1f, 1f}, {0.05f, 0.21f, 1f}, {0.95f, 0.21f, 1f},
            {0.42f, 0.07f, 1f}, {0.58f, 0.07f, 1f}, {0.045f, 0.7f, 1f}, {0.585f, 0.9f, 1f},
            {0.5f, 0.07f, 1f}, {0.34f, 0.07f, 1f}, {0.05f, 0.33f, 0.85f},
            {0.69f, 0.36f, 1f}, {0.69f, 0.56f, 1f}, {0.62f, 0.36f, 1f}, {0.62f, 0.56f, 1f},
            {0.55f, 0.36f, 1f}, {0.55f, 0.56f, 1f}, {0.48f, 0.36f, 1f}, {0.48f, 0.56f, 1f}};

    /** Is a control visible in a fresh install? Only the right stick starts hidden. */
    static boolean shownByDefault(Ctl control) {
        return control != Ctl.RSTICK;
    }

    void resetLayout() {
        resetLayout(PRESET_RE6);
    }

    /**
     * Any preset other than PRESET_RE6 takes the GAMEPAD table.
     */
    void resetLayout(int preset) {
        boolean re6 = preset == PRESET_RE6;
        for (Ctl c : Ctl.values()) {
            // Cloned so later drags edit this control's row and never the shared preset table.
            place[c.ordinal()] = (re6 ? HOME : GAMEPAD)[c.ordinal()].clone();
            // The right stick starts hidden in both presets; L3 is also hidden, but only in the
            // default preset.
            shown[c.ordinal()] = shownByDefault(c) && !(re6 && c == Ctl.L3);
            // Every style goes back to its default.
            color[c.ordinal()] = shape[c.ordinal()] = icon[c.ordinal()] = 0;
            hold[c.ordinal()] = dragCam[c.ordinal()] = false;
            alpha[c.ordinal()] = outline[c.ordinal()] = 100;
            fit[c.ordinal()] = false;
            label[c.ordinal()] = null;
        }
        // The default preset: ZL holds, ZL/ZR drag the camera, and an empty
        // Combo 1 becomes ZL+ZR.
        if (re6) {
            hold[Ctl.ZL.ordinal()] = dragCam[Ctl.ZL.ordinal()] = true;
            dragCam[Ctl.ZR.ordinal()] = true;
            // Only an empty slot or one already holding ZL+ZR is overwritten, so a player's own
            // Combo 1 survives a reset. comboPad, comboKey and the other slots are not touched
            // here. The gamepad preset leaves funcIcons, floatStick and aimHint as they are.
            if (combo[0] == 0 || combo[0] == (ZL | ZR)) combo[0] = ZL | ZR;
            funcIcons = true;
            floatStick = true;
            aimHint = false;
        }
    }

    /** Caption for a combo slot: "Empty n" when unassigned, "Button n" for a
     *  single button and "Combo n" for a chord. The number counts same-kind
     *  combos up to this one. */
    String comboName(int slot) {
        long buttons = combo[slot];
        if (buttons == 0) return "Empty " + (slot + 1);
        boolean single = Long.bitCount(buttons) == 1;
        // Example: with combo = {A, ZL|ZR, B, 0, …}, slots 0–3 read "Button 1", "Combo 1", "Button
        // 2" and "Empty 4". An empty slot shows its slot number, not a count.
        int n = 0;
        for (int i = 0; i <= slot; i++) {
            if (combo[i] != 0 && (Long.bitCount(combo[i]) == 1) == single) n++;
        }
        return (single ? "Button " : "Combo ") + n;
    }

    /** What a control is called where a human reads it. */
    String name(Ctl c) {
        return c.combo() ? comboName(c.comboIndex()) : label(c);
    }

    static String label(Ctl c) {
        switch (c) {
            case LSTICK: return "Left stick";
            case RSTICK: return "Right stick";
            case DPAD: return "D-pad";
            case MOD: return "MOD UI";
            case MENU: return "Menu";
            case AIM: return "Aim assist";
            case MINUS: return "−";
            case PLUS: return "+";
            default: return c.name();
        }
    }

    private void load() {
        touchOn = prefs.getBoolean("tactil", touchOn);
        opacity = prefs.getInt("opacidad", opacity);
        size = prefs.getInt("tamano", size);
        vibration = prefs.getInt("vibracion", vibration);
        slide = prefs.getBoolean("deslizar", slide);
        touchDeadzone = prefs.getInt("zona_tactil", touchDeadzone);
        stickPress = prefs.getBoolean("toque_stick", stickPress);
        cameraSwipe = prefs.getBoolean("camera_swipe", cameraSwipe);
        swipeSpeed = prefs.getInt("swipe_speed", swipeSpeed);
        hideWithController = prefs.getBoolean("hide_with_controller", hideWithController);
        holdToHide = prefs.getBoolean("hold_to_hide", holdToHide);
        floatStick = prefs.getBoolean("float_stick", floatStick);
        aimSpeed = prefs.getInt("aim_speed", aimSpeed);
        funcIcons = prefs.getBoolean("func_icons", funcIcons);
        aimHint = prefs.getBoolean("aim_hint", aimHint);
        padDeadzone = prefs.getInt("zona_mando", padDeadzone);
        trigger = prefs.getInt("gatillo", trigger);
        rightAxes = prefs.getInt("stick_derecho", rightAxes);
        // Saved keys are indexed by position in BUTTONS, so reordering BUTTONS reassigns stored
        // keycodes to other buttons. A missing key reads as 0, meaning unmapped.
        for (int i = 0; i < BUTTONS.length; i++) mapKey[i] = prefs.getInt("map_key" + i, 0);
        for (int i = 0; i < Controls.COMBOS; i++) {
            // Unlike the pad and key masks, this falls back to the current value, so the ZL+ZR
            // seed from resetLayout survives when nothing was saved.
            combo[i] = prefs.getLong("combo" + i, combo[i]);
            comboPad[i] = prefs.getLong("combo_mando" + i, 0);
            comboKey[i] = prefs.getInt("combo_key" + i, 0);
        }
        grid = prefs.getBoolean("grid", grid);
        // Blob format:
        // NAME:x,y,scale[,shown][,shape,icon,hold][,alpha,color][,outline,fit][,dragCam], with
        // entries separated by ';'. An empty or missing blob splits into one empty entry, which
        // the length check skips, so the resetLayout defaults stand.
        String layout = prefs.getString("disposicion", "");
        for (String entry : layout.split(";")) {
            String[] parts = entry.split(":");
            if (parts.length != 2) continue;
            try {
                // Entries are keyed by constant name, so renaming a Ctl drops its saved placement,
                // while reordering the constants does not.
                Ctl c = Ctl.valueOf(parts[0]);
                String[] v = parts[1].split(",");
                // Fewer than three values throws ArrayIndexOutOfBoundsException, and an unknown
                // name throws IllegalArgumentException; the catch takes both. Fields assigned
                // before a failing parse keep their new values.
                place[c.ordinal()][0] = Float.parseFloat(v[0]);
                place[c.ordinal()][1] = Float.parseFloat(v[1]);
                place[c.ordinal()][2] = Float.parseFloat(v[2]);
                // Shorter entries keep their older meaning. A missing shown flag means visible,
                // missing style fields stay at the resetLayout defaults, and dragCam becomes false
                // unless all twelve values are present.
                shown[c.ordinal()] = v.length < 4 || !v[3].equals("0");
                if (v.length >= 7) {
                    shape[c.ordinal()] = Math.max(0, Math.min(SHAPES.length - 1, Integer.parseInt(v[4])));
                    icon[c.ordinal()] = Math.max(0, Math.min(ICONS.length - 1, Integer.parseInt(v[5])));
                    hold[c.ordinal()] = v[6].equals("1");
                }
                if (v.length >= 9) {
                    alpha[c.ordinal()] = Math.max(10, Math.min(100, Integer.parseInt(v[7])));
                    color[c.ordinal()] = Math.max(0, Math.min(COLORS.length - 1, Integer.parseInt(v[8])));
                }
                if (v.length >= 11) {
                    outline[c.ordinal()] = Math.max(0, Math.min(300, Integer.parseInt(v[9])));
                    fit[c.ordinal()] = v[10].equals("1");
                }
                dragCam[c.ordinal()] = v.length >= 12 && v[11].equals("1");
            } catch (RuntimeException ignored) {
                // malformed entry — skip the rest of it
            }
        }
        for (Ctl c : Ctl.values()) {
            label[c.ordinal()] = prefs.getString("label_" + c.name(), null);
            image[c.ordinal()] = new File(images, c.name() + ".png").isFile();
        }
        // Layouts saved before version 2 hide the right stick.
        if (prefs.getInt("layout_version", 1) < 2) {
            shown[Ctl.RSTICK.ordinal()] = false;
        }
    }

    /** Persists everything, asynchronously. */
    void save() {
        // apply() returns at once and writes in the background; saveNow() uses commit() when the
        // data must be on disk before continuing.
        edit().apply();
    }

    /** Persists everything AND waits for the disk write. */
    void saveNow() {
        edit().commit();
    }

    /** The one place the settings and layout are serialized. */
    private SharedPreferences.Editor edit() {
        StringBuilder sb = new StringBuilder();
        for (Ctl c : Ctl.values()) {
            float[] v = place[c.ordinal()];
            // Floats are appended with Float.toString, which ignores the locale, so the decimal
            // point never turns into the ',' separator and Float.parseFloat reads it back. Field
            // order must match the indexes load() reads: x, y, scale, shown, shape, icon, hold,
            // alpha, color, outline, fit, dragCam.
            sb.append(c.name()).append(':').append(v[0]).append(',').append(v[1])
                    .append(',').append(v[2])
                    .append(',').append(shown[c.ordinal()] ? '1' : '0')
                    .append(',').append(shape[c.ordinal()]).append(',').append(icon[c.ordinal()])
                    .append(',').append(hold[c.ordinal()] ? '1' : '0')
                    .append(',').append(alpha[c.ordinal()]).append(',').append(color[c.ordinal()])
                    .append(',').append(outline[c.ordinal()])
                    .append(',').append(fit[c.ordinal()] ? '1' : '0')
                    .append(',').append(dragCam[c.ordinal()] ? '1' : '0').append(';');
        }
        SharedPreferences.Editor e = prefs.edit()
                .putBoolean("tactil", touchOn).putInt("opacidad", opacity)
                .putInt("tamano", size).putInt("vibracion", vibration)
                .putBoolean("deslizar", slide).putInt("zona_tactil", touchDeadzone)
                .putBoolean("toque_stick", stickPress)
                .putInt("zona_mando", padDeadzone)
                .putInt("gatillo", trigger).putInt("stick_derecho", rightAxes)
                .putBoolean("camera_swipe", cameraSwipe).putInt("swipe_speed", swipeSpeed)
                .putBoolean("grid", grid).putBoolean("hide_with_controller", hideWithController)
                .putBoolean("hold_to_hide", holdToHide)
                .putBoolean("float_stick", floatStick)
                .putInt("aim_speed", aimSpeed)
                .putBoolean("func_icons", funcIcons).putBoolean("aim_hint", aimHint)
                .putString("disposicion", sb.toString())
                .putInt("layout_version", 2);
        for (int i = 0; i < Controls.COMBOS; i++) {
            e.putLong("combo" + i, combo[i]).putLong("combo_mando" + i, comboPad[i])
                    .putInt("combo_key" + i, comboKey[i]);
        }
        for (Ctl c : Ctl.values()) {
            String caption = label[c.ordinal()];
            // An empty caption is removed rather than stored, so it reads back as null, the
            // default name.
            if (caption != null && !caption.isEmpty()) {
                e.putString("label_" + c.name(), caption);
            } else {
                e.remove("label_" + c.name());
            }
        }
        for (int i = 0; i < BUTTONS.length; i++) e.putInt("map_key" + i, mapKey[i]);
        return e;
    }

    /** The custom image for a control: files/touch_images/LSTICK.png. */
    File imageFile(Ctl c) {
        return new File(images, c.name() + ".png");
    }

    /** Stores a bitmap as the control's image (atomic: tmp + rename). Throws
     *  on any IO failure. */
    void setImage(Ctl c, Bitmap bitmap) throws IOException {
        // The result is ignored; if the directory cannot be made, opening the stream throws
        // instead.
        images.mkdirs();
        File tmp = new File(images, c.name() + ".png.new");
        // try-with-resources closes the stream before the rename, so the final file never appears
        // with unflushed data. If compress() fails, the exception skips the rename and the
        // existing image stays in place.
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("PNG");
            }
        }
        if (!tmp.renameTo(imageFile(c))) throw new IOException("rename");
        image[c.ordinal()] = true;
        imageVersion++;
    }

    void clearImage(Ctl c) {
        // The delete result is ignored; the flag is cleared either way.
        imageFile(c).delete();
        image[c.ordinal()] = false;
        imageVersion++;
    }

    /** The whole layout — placement, style, captions, combos, image flags — as
     *  one JSON document. */
    JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // Only the overlay is exported. touchOn, vibration, the hide options, grid, controller
        // settings and key mappings are left out.
        root.put("format", "mhrise-touch-layout").put("version", 1);
        root.put("opacity", opacity).put("size", size)
                .put("slide", slide).put("stickPress", stickPress)
                .put("cameraSwipe", cameraSwipe).put("swipeSpeed", swipeSpeed)
                .put("touchDeadzone", touchDeadzone)
                .put("floatStick", floatStick).put("aimSpeed", aimSpeed)
                .put("funcIcons", funcIcons).put("aimHint", aimHint);
        JSONObject controls = new JSONObject();
        for (Ctl c : Ctl.values()) {
            int i = c.ordinal();
            JSONObject o = new JSONObject();
            o.put("x", place[i][0]).put("y", place[i][1]).put("scale", place[i][2])
                    .put("shown", shown[i])
                    .put("shape", shape[i]).put("icon", icon[i]).put("hold", hold[i])
                    .put("alpha", alpha[i]).put("color", color[i]).put("image", image[i])
                    .put("outline", outline[i]).put("fit", fit[i]).put("dragCam", dragCam[i]);
            if (label[i] != null) o.put("label", label[i]);
            if (c.combo()) {
                o.put("buttons", combo[c.comboIndex()])
                        .put("pad", comboPad[c.comboIndex()])
                        .put("key", comboKey[c.comboIndex()]);
            }
            controls.put(c.name(), o);
        }
        root.put("controls", controls);
        return root;
    }

    /** Re-checks which controls have an image file on disk. */
    void rescanImages() {
        for (Ctl c : Ctl.values()) image[c.ordinal()] = imageFile(c).isFile();
        imageVersion++;
    }

    File imagesDir() {
        return images;
    }

    /** Applies a layout document, validated field by field. Persisting is the
     *  caller's job via {@link #save}. */
    void fromJson(JSONObject root) throws JSONException {
        // Only the format tag is checked; the "version" field written by toJson is not read.
        if (!"mhrise-touch-layout".equals(root.optString("format"))) {
            throw new JSONException("not a layout");
        }
        // "controls" is fetched before anything is applied, so a document without it throws with
        // every field unchanged.
        JSONObject controls = root.getJSONObject("controls");
        opacity = clampInt(root.optInt("opacity", opacity), 20, 100);
        size = clampInt(root.optInt("size", size), 60, 160);
        slide = root.optBoolean("slide", slide);
        stickPress = root.optBoolean("stickPress", stickPress);
        cameraSwipe = root.optBoolean("cameraSwipe", cameraSwipe);
        swipeSpeed = clampInt(root.optInt("swipeSpeed", swipeSpeed), 25, 300);
        touchDeadzone = clampInt(root.optInt("touchDeadzone", touchDeadzone), 0, 50);
        floatStick = root.optBoolean("floatStick", floatStick);
        aimSpeed = clampInt(root.optInt("aimSpeed", aimSpeed), 25, 200);
        funcIcons = root.optBoolean("funcIcons", funcIcons);
        aimHint = root.optBoolean("aimHint", aimHint);
        for (Ctl c : Ctl.values()) {
            JSONObject o = controls.optJSONObject(c.name());
            // A control missing from the document keeps its current state.
            if (o == null) continue;
            int i = c.ordinal();
            // Position, scale and shown fall back to the current values, but the style fields
            // below fall back to fixed defaults, so a control object without them comes out plain.
            // Ranges: x 0.02–0.98, y 0.03–0.97, scale 0.5–2.5.
            place[i][0] = (float) Math.max(0.02, Math.min(0.98, o.optDouble("x", place[i][0])));
            place[i][1] = (float) Math.max(0.03, Math.min(0.97, o.optDouble("y", place[i][1])));
            place[i][2] = (float) Math.max(0.5, Math.min(2.5, o.optDouble("scale", place[i][2])));
            shown[i] = o.optBoolean("shown", shown[i]);
            shape[i] = clampInt(o.optInt("shape", 0), 0, SHAPES.length - 1);
            icon[i] = clampInt(o.optInt("icon", 0), 0, ICONS.length - 1);
            hold[i] = o.optBoolean("hold", false);
            alpha[i] = clampInt(o.optInt("alpha", 100), 10, 100);
            color[i] = clampInt(o.optInt("color", 0), 0, COLORS.length - 1);
            // The "image" flag written by toJson is not read; image stays as it was, and
            // rescanImages() rebuilds it from the files on disk.
            label[i] = o.has("label") ? o.getString("label") : null;
            outline[i] = clampInt(o.optInt("outline", 100), 0, 300);
            fit[i] = o.optBoolean("fit", false);
            dragCam[i] = o.optBoolean("dragCam", false);
            if (c.combo()) {
                // Combo masks are taken as given, with no clamping to known bits.
                combo[c.comboIndex()] = o.optLong("buttons", 0);
                comboPad[c.comboIndex()] = o.optLong("pad", 0);
                comboKey[c.comboIndex()] = o.optInt("key", 0);
            }
        }
    }

    private static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** The button bits a control carries: a fixed one for the face and
     *  shoulder buttons, +/- and L3/R3 (0 for every non-button control).
     *  Combos read their assigned mask from {@link #combo}. */
    long buttons(Ctl c) {
        // Case labels here name the Ctl constants, while the returns are the long masks of the
        // same name. Java resolves an enum switch label against the enum, so both meanings
        // coexist. L3 and R3 carry the LSTICK and RSTICK bits (16 and 32), whereas Ctl.LSTICK and
        // Ctl.RSTICK fall to default and return 0.
        switch (c) {
            case A: return A;
            case B: return B;
            case X: return X;
            case Y: return Y;
            case L: return L;
            case R: return R;
            case ZL: return ZL;
            case ZR: return ZR;
            case PLUS: return PLUS;
            case MINUS: return MINUS;
            case L3: return LSTICK;
            case R3: return RSTICK;
            default: return c.combo() ? combo[c.comboIndex()] : 0;
        }
    }

    /** Whether a control behaves like a button: everything but the sticks,
     *  the D-pad, MENU, MOD and AIM. */
    static boolean isButton(Ctl c) {
        // Null is not a button; combo slots are.
        return c != null && c != Ctl.LSTICK && c != Ctl.RSTICK
                && c != Ctl.DPAD && c != Ctl.MENU && c != Ctl.MOD
                && c != Ctl.AIM;
    }

    static boolean isStick(Ctl c) {
        return c == Ctl.LSTICK || c == Ctl.RSTICK;
    }

    /** Whether a control's styling is off its defaults. */
    boolean styled(Ctl c) {
        int i = c.ordinal();
        // alpha, fit and dragCam do not count as styling.
        return shape[i] != 0 || icon[i] != 0 || hold[i]
                || color[i] != 0 || label[i] != null || image[i]
                || outline[i] != 100;
    }

    /** Empties combo {@code i} and puts its control back at its default place,
     *  in the default style, dropping any custom image. */
    void removeButton(int i) {
        combo[i] = comboPad[i] = 0;
        comboKey[i] = 0;
        Ctl c = Ctl.values()[Ctl.COMBO1.ordinal() + i];
        // Always the default-preset position, even when the gamepad preset is active. The control
        // is shown, and nothing is persisted until save().
        place[c.ordinal()] = HOME[c.ordinal()].clone();
        shown[c.ordinal()] = true;
        shape[c.ordinal()] = icon[c.ordinal()] = color[c.ordinal()] = 0;
        hold[c.ordinal()] = fit[c.ordinal()] = dragCam[c.ordinal()] = false;
        outline[c.ordinal()] = alpha[c.ordinal()] = 100;
        label[c.ordinal()] = null;
        if (image[c.ordinal()]) clearImage(c);
    }

    /** First empty combo slot, or -1 when all are taken. */
    int freeCombo() {
        for (int i = 0; i < Controls.COMBOS; i++) {
            if (combo[i] == 0) return i;
        }
        return -1;
    }

    /** Readable name for an Android keycode. */
    static String keyName(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return "D-pad up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "D-pad down";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "D-pad left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "D-pad right";
            case KeyEvent.KEYCODE_BACK: return "Back";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "Left stick press";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "Right stick press";
            default:
                // keyCodeToString gives names such as "KEYCODE_BUTTON_L1". For example, BUTTON_L1
                // becomes "L1" (two characters, left in capitals) and VOLUME_UP becomes "Volume
                // up".
                String s = KeyEvent.keyCodeToString(keyCode);
                if (s.startsWith("KEYCODE_")) s = s.substring("KEYCODE_".length());
                if (s.startsWith("BUTTON_")) s = s.substring("BUTTON_".length());
                return s.length() <= 2 ? s
                        : s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

    /**
     * Combos with both a gamepad mask and a touch mask, as {pad, buttons}
     * pairs. Multi-button gamepad chords go first, single buttons after.
     */
    long[] padCombos() {
        // Sixteen longs hold every slot once, since each slot matches exactly one pass.
        long[] out = new long[Controls.COMBOS * 2];
        int n = 0;
        // Pass 0 collects gamepad masks with more than one bit, pass 1 the single-bit ones. For
        // example, pads {L|R → A, L → B} give {L|R, A, L, B}.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < Controls.COMBOS; i++) {
                if (comboPad[i] != 0 && combo[i] != 0
                        && (Long.bitCount(comboPad[i]) > 1) == (pass == 0)) {
                    out[n++] = comboPad[i];
                    out[n++] = combo[i];
                }
            }
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * Every key remap as {keyCode, mask} pairs: single buttons first, then
     * assigned combos.
     */
    long[] padMapping() {
        // 24 buttons and 8 combos at two longs each make 64; NAMES.length equals BUTTONS.length.
        // Keycodes are widened to long, and a keycode mapped twice appears twice.
        long[] out = new long[NAMES.length * 2 + Controls.COMBOS * 2];
        int n = 0;
        for (int i = 0; i < BUTTONS.length; i++) {
            if (mapKey[i] != 0) {
                out[n++] = mapKey[i];
                out[n++] = BUTTONS[i];
            }
        }
        for (int i = 0; i < Controls.COMBOS; i++) {
            // A combo with a key but no touch mask is skipped.
            if (comboKey[i] != 0 && combo[i] != 0) {
                out[n++] = comboKey[i];
                out[n++] = combo[i];
            }
        }
        return Arrays.copyOf(out, n);
    }
}
