/*
 * Builds the game's settings screen as one full-screen dialog whose pages are all drawn into a
 * single scrolling column. open clears that column, adds a hidden status line and a Back row, then
 * runs the page's builder, which appends rows through row, toggle, percent, header and note. A tap
 * writes the new value into the Controls fields, into the game folder's Ini, or into shared
 * preferences, and then calls redraw so the page is rebuilt from the stored values. Dismissing the
 * menu calls activity.refresh. The control editor briefly points the column at its own dialog so
 * the same row helpers fill it.
 */
package io.github.lanberen.mhriseport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

/**
 * The settings screen: a full-screen dialog over the game with a top page of rows and one page
 * for each part. Closing it hands what changed to the pad and the engine (GameActivity.refresh).
 */
final class SettingsMenu {
    /* The menu's colours: gold and cream as Glyphs has them, the panel as DriverActivity's. */
    static final int GOLD = Glyphs.GOLD;
    static final int CREAM = Glyphs.CREAM;
    /**
     * ROW is the fill of every tappable row and unpicked option; EDGE is the stroke of every plate
     * and the line under each header; PANEL is the background of the screen and of each small
     * dialog.
     */
    static final int ROW = 0xff13202e;
    static final int RED = 0xffa8322a;
    static final int GREEN = 0xff3f7a46;
    static final int DIM = 0xff9aa6b2;
    static final int EDGE = 0xff2c4058;
    static final int PANEL = 0xff0a121c;

    /* The last save operation's message, shown on the Saves page. */
    static String saveMessage;

    /**
     * The shared-preferences file holds only the menu size here, stored as a whole percentage that
     * defaults to 100.
     */
    private static final String PREFS = "ajustes";
    private static final String MENU_SIZE = "menu_size";

    private final GameActivity activity;
    private final Controls controls;
    private final float scale;
    /**
     * The full-screen menu; it is made anew by each show, and closeThen and the Layout rows
     * dismiss it.
     */
    private Dialog dialog;
    /**
     * The column that every row helper appends to. It stays null until show runs, which is how
     * editControl and editCombo tell whether the menu was built before they redraw.
     */
    private LinearLayout list;
    private TextView pageName;
    /**
     * The message line at the top of the page now on screen; open replaces it with a hidden one
     * and say fills it.
     */
    private TextView status;
    /* Builds the page on screen; null while the top page shows. */
    private Runnable page;

    /**
     * The size factor is read only here, so a new Menu size doesn't change the views this object
     * builds later.
     */
    SettingsMenu(GameActivity activity, Controls controls) {
        this.activity = activity;
        this.controls = controls;
        scale = sizeFactor(activity);
    }

    /** The game folder saved in files/carpeta.txt, or null when none is set. */
    static File gameFolder(Context context) {
        // The whole file is read and trimmed. A missing or unreadable file, or one holding only
        // blanks, gives null; the path is not checked here for being a folder.
        try {
            String saved = new String(Files.readAllBytes(
                    new File(context.getFilesDir(), "carpeta.txt").toPath()),
                    StandardCharsets.UTF_8).trim();
            // An empty saved path counts as no folder.
            return saved.isEmpty() ? null : new File(saved);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only the first locale counts, and only its language code, so every region and script of
     * Chinese matches "zh".
     */
    static boolean usesChinese(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0)
                .getLanguage().equals("zh");
    }

    /** A dark theme without an action bar, for the activity and the dialogs it opens. */
    static void applyTheme(Activity activity) {
        // Must run before the activity sets its content, as Android applies a theme only to views
        // made after it.
        activity.setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    /** The menu's size factor, 1 = 100 %. */
    static float sizeFactor(Context context) {
        // For example, a stored 120 gives 1.2, which text and dp multiply into every size.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(MENU_SIZE, 100) / 100f;
    }

    /**
     * Every call builds a new dialog and new views; the page-building helpers need show to have
     * run, since they write into list and status.
     */
    void show() {
        // The full-screen theme lets the dialog cover the game, not float over it.
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(PANEL);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The head holds the title, then the page name stretched by weight 1 to fill the middle,
        // then the close button at the right.
        head.setPadding(dp(18), dp(10), dp(10), dp(10));
        TextView title = text("SETTINGS", 22, GOLD, true);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        pageName = text("", 17, CREAM, false);
        TextView x = text("✕", 22, CREAM, false);
        x.setPadding(dp(14), dp(4), dp(14), dp(4));
        x.setBackground(plate(ROW, 1, 2));
        // Closing through ✕ dismisses like Back does, so the dismiss listener below runs in both
        // cases.
        x.setOnClickListener(v -> dialog.dismiss());
        head.addView(title);
        head.addView(pageName, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(x);
        screen.addView(head);
        // A red rule over a green one, the same pair that panel draws under a dialog's title.
        screen.addView(rule(RED, 2));
        screen.addView(rule(GREEN, 1));

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(6), dp(16), dp(16));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scrolling list take all the height left under the head.
        screen.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Back on a page returns to the top page; on the top page it closes the menu.
        dialog.setOnKeyListener((d, key, event) -> {
            // On the top page, page is null and false lets Back close the dialog in the usual way,
            // which runs refresh.
            if (key != KeyEvent.KEYCODE_BACK || page == null) return false;
            // The down event is consumed without action and top runs only on the up event, so one
            // press goes back one page.
            if (event.getAction() == KeyEvent.ACTION_UP) top();
            return true;
        });
        // However the menu closes, what changed reaches the pad and the engine.
        dialog.setOnDismissListener(d -> activity.refresh());
        dialog.setContentView(screen);
        Window w = dialog.getWindow();
        // Set after setContentView, so the window fills the screen, not wrapping the content.
        if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The top page is built before show, so the first frame already has its rows.
        top();
        dialog.show();
    }

    /** The top page: the restart row while one is pending, the game folder and the pages. */
    private void top() {
        // A null page makes Back close the menu and makes redraw rebuild this page.
        open(null, null);
        // This row appears only while the activity has a restart pending; restartGame is not
        // called otherwise.
        if (activity.restartPending)
            row("Restart the game", "", "Mods changed: the game needs a restart to use them.",
                    activity::restartGame);
        File folder = gameFolder(activity);
        row("Game folder", folder != null ? folder.getPath() : "not set",
                "Where the game's files are (exefs, romfs, mods, save).", this::askFolder);
        row("Touch controls", "", null, () -> open("Touch controls", this::touchPage));
        row("Controller", "", null, () -> open("Controller", this::controllerPage));
        row("Combos", "", null, () -> open("Combos", this::combosPage));
        row("Game", "", null, () -> open("Game", this::gamePage));
        row("Mods & cheats", "", null, () -> open("Mods & cheats", this::modsPage));
        row("Saves", "", null, () -> open("Saves", this::savesPage));
        row("Debug", "", null, () -> open("Debug", this::debugPage));
        // Stored in preferences only; scale is final, so this menu keeps its size and the row
        // shows the new value after redraw.
        percent("Menu size", "Used the next time the menu opens.",
                Math.round(sizeFactor(activity) * 100),
                new int[]{80, 90, 100, 110, 120, 130, 140, 150},
                v -> activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt(MENU_SIZE, v).apply());
    }

    /** Shows a page (null: the top page) in the same dialog, built by build. */
    private void open(String name, Runnable build) {
        // Kept so redraw can run the same builder again.
        page = build;
        // The separator is added here and stripped again by redraw to recover the name.
        pageName.setText(name == null ? "" : "  ◆  " + name);
        list.removeAllViews();
        // A new status line on each open, so a message from the last page doesn't carry over. Any
        // say must come after open or top, as askFolder does.
        status = text("", 14, CREAM, false);
        status.setPadding(dp(4), dp(6), dp(4), 0);
        status.setVisibility(View.GONE);
        list.addView(status);
        // The top page has no Back row.
        if (build == null) return;
        row("◂  Back", "", null, this::top);
        // The builder runs after Back, so Back is always the first row under the status line.
        build.run();
    }

    /** Builds the page on screen again, so its rows show the new values. */
    private void redraw() {
        // The page name comes back from the head's text: "  ◆  Saves" becomes "Saves".
        if (page == null) top();
        else open(pageName.getText().toString().replace("  ◆  ", ""), page);
    }

    /** The game folder, or null after saying that a page needs it. */
    private File folder() {
        // After the message, pages return early, so they show only Back and the reason.
        File dir = gameFolder(activity);
        if (dir == null) say("Choose the game folder first.", true);
        return dir;
    }

    /**
     * The prompt starts from the saved folder, or else from the app's external files folder, or
     * else from an empty field.
     */
    private void askFolder() {
        File current = gameFolder(activity);
        File suggested = current != null ? current : activity.getExternalFilesDir(null);
        new TextPrompt(activity).show("Game folder", "/storage/emulated/0/…",
                suggested != null ? suggested.getPath() : "", "", 0, 0, false, false,
                answer -> {
                    // A null answer is a cancel: nothing is written and the page stays as it is.
                    if (answer == null) return;
                    String path = answer.trim();
                    if (path.isEmpty()) {
                        // top comes first in each branch because it makes the status line that say
                        // then fills.
                        top();
                        say("No folder given: the old one stays.", true);
                        return;
                    }
                    // The typed path must already exist as a folder; nothing is created.
                    if (!new File(path).isDirectory()) {
                        top();
                        say("That isn't a folder: " + path, true);
                        return;
                    }
                    try {
                        // Overwrites carpeta.txt with the trimmed path, which gameFolder reads
                        // back.
                        Files.write(new File(activity.getFilesDir(), "carpeta.txt").toPath(),
                                path.getBytes(StandardCharsets.UTF_8));
                        top();
                    } catch (IOException e) {
                        top();
                        say("Couldn't save it: " + e.getMessage(), true);
                    }
                });
    }

    /** Says the game must restart to use a change, and offers to do it now. */
    void askRestart() {
        // Later only closes the question; restartGame runs only on Restart now.
        ask("Restart needed", "The game must restart to use this change.", "Restart now",
                "Later", activity::restartGame);
    }

    // ---- the pages ----

    private void touchPage() {
        // The rows on this page write Controls fields directly; they reach Controls.save when the
        // menu closes, through the dismiss listener's refresh.
        toggle("Touch controls", "The buttons and sticks on the screen.", controls.touchOn,
                on -> controls.touchOn = on);
        percent("Opacity", null, controls.opacity,
                new int[]{20, 30, 40, 50, 60, 70, 80, 90, 100}, v -> controls.opacity = v);
        percent("Size", null, controls.size,
                new int[]{60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160},
                v -> controls.size = v);
        // The four labels are indexed by the stored level, so vibration is read as 0 to 3.
        String[] levels = {"Off", "Weak", "Medium", "Strong"};
        row("Tap vibration", levels[controls.vibration], "A short pulse on each press.",
                () -> choose("Tap vibration", levels, controls.vibration, i -> {
                    controls.vibration = i;
                    redraw();
                }));
        toggle("Slide between buttons", "A finger moving onto another button presses it.",
                controls.slide, on -> controls.slide = on);
        header("Sticks and camera");
        // Kept apart from the controller's padDeadzone; each has its own steps.
        percent("Stick dead zone", null, controls.touchDeadzone,
                new int[]{0, 4, 8, 12, 16, 20, 30, 40, 50}, v -> controls.touchDeadzone = v);
        toggle("Tap the stick to press it", "A quick tap on a stick presses L3 or R3.",
                controls.stickPress, on -> controls.stickPress = on);
        toggle("Swipe to turn the camera", "On the free part of the screen.", controls.cameraSwipe,
                on -> controls.cameraSwipe = on);
        percent("Swipe speed", null, controls.swipeSpeed,
                new int[]{25, 50, 75, 100, 125, 150, 200, 250, 300}, v -> controls.swipeSpeed = v);
        toggle("Floating left stick", "The stick comes to where the thumb lands.",
                controls.floatStick, on -> controls.floatStick = on);
        percent("Aim speed", "The swipe speed while ZL aims.", controls.aimSpeed,
                new int[]{25, 40, 55, 70, 85, 100, 125, 150, 175, 200}, v -> controls.aimSpeed = v);
        header("Look");
        toggle("Function icons", "Buttons show what they do instead of their letter.",
                controls.funcIcons, on -> controls.funcIcons = on);
        toggle("Aim hint", "A mark where a swipe turns the camera.", controls.aimHint,
                on -> controls.aimHint = on);
        toggle("Hide with a controller", "The controls go away while a controller is used.",
                controls.hideWithController, on -> controls.hideWithController = on);
        toggle("Hold to hide", "A long press on an empty part of the screen hides them.",
                controls.holdToHide, on -> controls.holdToHide = on);
        header("Layout");
        row("Edit the layout on screen", "", "Drag, resize, hide and add buttons.", () -> {
            // Dismissing first runs refresh, so the editor starts from the stored settings.
            dialog.dismiss();
            activity.startEditing();
        });
        row("Reset the layout", "", "Every place and style back to a preset.",
                () -> choose("Reset the layout", new String[]{"Default", "Gamepad"}, -1, i -> {
                    controls.resetLayout(i == 0 ? Controls.PRESET_RE6 : Controls.PRESET_GAMEPAD);
                    redraw();
                    say("The layout is back to its " + (i == 0 ? "default" : "gamepad")
                            + " places.", false);
                }));
        row("Export the layout", "", "A zip with the places, styles and images.",
                activity::exportLayout);
        row("Import a layout", "", "From a zip exported here.", () -> {
            // The import changes this page's values: the menu closes rather than show old ones.
            dialog.dismiss();
            activity.importLayout();
        });
    }

    /** A percentage row; a tap offers the steps and stores the one picked through set. */
    private void percent(String name, String detail, int value, int[] steps, IntConsumer set) {
        // The value shown is captured when the page is built; redraw after the store builds the
        // row again with the new number.
        row(name, value + " %", detail, () -> pickPercent(name, value, steps, v -> {
            set.accept(v);
            redraw();
        }));
    }

    /** The steps as a choice, the current value marked; pick gets the percentage. */
    private void pickPercent(String title, int value, int[] steps, IntConsumer pick) {
        // The steps become labels such as "40 %". A value that is not among them leaves current at
        // -1, so nothing is marked and every step can be picked; opacity 65 with steps 20 to 100
        // marks none.
        String[] options = new String[steps.length];
        int current = -1;
        for (int i = 0; i < steps.length; i++) {
            options[i] = steps[i] + " %";
            if (steps[i] == value) current = i;
        }
        choose(title, options, current, i -> pick.accept(steps[i]));
    }

    private void controllerPage() {
        // The controller's dead zone, stored apart from the touch sticks' one.
        percent("Stick dead zone", null, controls.padDeadzone,
                new int[]{0, 4, 8, 12, 16, 20, 25, 30, 40, 50}, v -> controls.padDeadzone = v);
        percent("Trigger threshold", "How far a trigger goes down to press.", controls.trigger,
                new int[]{5, 15, 25, 35, 45, 55, 65, 75, 90}, v -> controls.trigger = v);
        String[] axes = {"Normal", "Invert Y", "Invert X", "Invert both"};
        // The four labels are indexed by rightAxes, which is read as 0 to 3.
        row("Right stick axes", axes[controls.rightAxes], null,
                () -> choose("Right stick axes", axes, controls.rightAxes, i -> {
                    controls.rightAxes = i;
                    redraw();
                }));
        header("Button mapping");
        note("Tap a button, then press the controller's button for it.");
        // NAMES and mapKey run in parallel with BUTTONS, one row per button; b is a final copy of
        // i for the lambda.
        for (int i = 0; i < Controls.BUTTONS.length; i++) {
            int b = i;
            row(Controls.NAMES[i], keyText(controls.mapKey[i]), null,
                    () -> askKey(Controls.NAMES[b], key -> {
                        controls.mapKey[b] = key;
                        redraw();
                    }));
        }
        header("Vibration");
        String[] levels = {"Off", "Weak", "Medium", "Strong"};
        // The level is read once, when the page is built; the tap's picker marks this value until
        // redraw reads it again.
        int level = activity.rumbleLevel();
        row("Game vibration", levels[level], "The game's own rumble, on the controller or phone.",
                () -> {
                    // The folder is checked on the tap, not while building, so the page still
                    // shows without a game folder.
                    File game = folder();
                    if (game == null) return;
                    choose("Game vibration", levels, level, i -> {
                        // Off is written as null; levels 1 to 3 are written as their digit.
                        new Ini(game).set("game_vibration", i == 0 ? null : String.valueOf(i));
                        redraw();
                    });
                });
    }

    /** A key's name, or "None" for no key (0). */
    private static String keyText(int key) {
        // Key code 0 means no key is mapped, both here and in askKey's Clear.
        return key != 0 ? Controls.keyName(key) : "None";
    }

    /**
     * Asks for a controller button: then gets the key code of the one pressed, or 0 on Clear.
     * Cancel leaves things as they are.
     */
    private void askKey(String title, IntConsumer then) {
        Dialog dlg = new Dialog(activity);
        LinearLayout box = panel(dlg, title, text("Press a button on the controller.", 16,
                CREAM, false));
        TextView cancel = button("Cancel", false);
        cancel.setOnClickListener(v -> dlg.dismiss());
        TextView clear = button("Clear", true);
        clear.setOnClickListener(v -> {
            dlg.dismiss();
            then.accept(0);
        });
        box.addView(buttons(cancel, clear));
        // Every key is taken, Back too; a key counts once it is let go, and only if it went down
        // here, so the press that opened this dialog is not read.
        int[] down = {0};
        dlg.setOnKeyListener((d, key, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // The press that opened this dialog is released with down[0] still 0, or still a
                // different key, so that release is ignored.
                down[0] = key;
            } else if (event.getAction() == KeyEvent.ACTION_UP && key == down[0]) {
                dlg.dismiss();
                then.accept(key);
            }
            // Returning true keeps every key, Back included, from reaching the dialog's default
            // handling; only Cancel or a mapped key closes it.
            return true;
        });
        showSmall(dlg, box);
    }

    private void combosPage() {
        note("Buttons added on the screen (Edit the layout, then Add). Each presses the buttons "
                + "chosen for it, also from a controller chord or key.");
        // One row per combo slot; s is a final copy for the lambda.
        for (int slot = 0; slot < Controls.COMBOS; slot++) {
            int s = slot;
            row(controls.comboName(slot), Controls.names(controls.combo[slot]), null, () -> {
                // A slot that already presses something opens its control's editor. This needs the
                // combo controls to follow COMBO1 in slot order in Controls.Ctl.
                if (controls.combo[s] != 0)
                    editControl(Controls.Ctl.values()[Controls.Ctl.COMBO1.ordinal() + s]);
                else editCombo(s);
            });
        }
    }

    private void gamePage() {
        File dir = folder();
        if (dir == null) return;
        // One Ini for the page, shared by every callback built below until the next redraw.
        Ini ini = new Ini(dir);
        header("Display");
        String[] rates = {"20", "25", "30", "40", "45", "60"};
        String fps = String.valueOf(activity.gameFps());
        row("Frame rate", fps + " fps", "The game's frame-rate cap.",
                () -> choose("Frame rate", rates, Arrays.asList(rates).indexOf(fps),
                        i -> {
                            // 60fps for 60, fps_N for the others, none for 30.
                            ini.setOn("60fps", rates[i].equals("60"));
                            // Exactly one flag ends up on for 20, 25, 40, 45 or 60: picking 40
                            // turns fps_40 on and 60fps, fps_20, fps_25 and fps_45 off. Picking 30
                            // turns them all off.
                            for (String r : new String[]{"20", "25", "40", "45"})
                                ini.setOn("fps_" + r, rates[i].equals(r));
                            redraw();
                        }));
        toggle("Draw under the cutout", "Uses the screen around the camera hole. Used the next"
                + " time the game starts.", ini.on("cutout"), on -> ini.setOn("cutout", on));
        toggle("Keep the system bars", "Leaves the status and navigation bars on screen.",
                ini.on("system_bars"), on -> ini.setOn("system_bars", on));

        header("Touch controls");
        // The effective setting, which the row shows alone when a value is set, or as "Auto (On)"
        // or "Auto (Off)" when touch_gpu is unset.
        String gpu = GameActivity.touchOnGpu(ini) ? "On" : "Off";
        String set = ini.get("touch_gpu");
        row("Touch controls on the GPU", set == null ? "Auto (" + gpu + ")" : gpu,
                "Auto leaves them off on Mali GPUs. Used the next time the game starts.",
                () -> choose("Touch controls on the GPU", new String[]{"Auto", "On", "Off"},
                        set == null ? 0 : ini.on("touch_gpu") ? 1 : 2, i -> {
                            // Auto writes null; On and Off write "1" and "0".
                            ini.set("touch_gpu", i == 0 ? null : i == 1 ? "1" : "0");
                            redraw();
                        }));
        toggle("Static touch controls", "Draws the controls without their animations. Used"
                + " the next time the game starts.", ini.on("static_touch_panel"),
                on -> ini.setOn("static_touch_panel", on));
        toggle("Screenshot button", "A button over the game that takes a screenshot.",
                ini.on("capture_button"), on -> ini.setOn("capture_button", on));
        String[] levels = {"Off", "1", "2", "3"};
        // The stored text becomes an index into levels, 0 for Off.
        int aim = GameActivity.aimLevelOf(ini.get("aim_assist"));
        row("Aim assist", levels[aim], null,
                () -> choose("Aim assist", levels, aim, i -> {
                    // Levels are stored as their label, "1" to "3"; Off is written as null.
                    ini.set("aim_assist", i == 0 ? null : levels[i]);
                    redraw();
                }));

        // The Performance header and turbo row appear only when the saved GPU info reads as
        // Adreno.
        if (GpuInfo.read(dir).adreno()) {
            header("Performance");
            toggle("Adreno turbo", "The GPU's turbo mode while the game is on screen.",
                    ini.on("adreno_turbo"), on -> ini.setOn("adreno_turbo", on));
        }

        header("GPU driver");
        // The driver screen opens over the menu with FROM_GAME set, and the menu stays open under
        // it.
        row("Drivers and frame generation", "", "Choose the GPU driver and the frame"
                + " generation.", () -> activity.startActivity(
                new Intent(activity, DriverActivity.class)
                        .putExtra(DriverActivity.FROM_GAME, true)));
        row("Add a driver (.zip)", "", null, () -> closeThen(activity::importDriver));
        row("Import Lossless.dll", "", null, () -> closeThen(activity::importLosslessDll));
    }

    /* The names of what the Game and Debug pages write, for Reset game settings. */
    private static final String[] GAME_FLAGS = {"60fps", "fps_20", "fps_25", "fps_40", "fps_45",
            "cutout", "system_bars", "touch_gpu", "static_touch_panel", "capture_button",
            "aim_assist", "adreno_turbo", "object_explorer"};

    /** Closes the menu, then runs next (a picker or the MOD UI, which reopen or replace it). */
    private void closeThen(Runnable next) {
        // Dismissing first runs refresh, so changes are handed over before the picker or MOD UI
        // takes the screen.
        dialog.dismiss();
        next.run();
    }

    private void debugPage() {
        File dir = folder();
        if (dir == null) return;
        Ini ini = new Ini(dir);
        header("Lua / TDB");
        toggle("Object Explorer", "A MOD UI window that browses the game's objects.",
                ini.on("object_explorer"), on -> ini.setOn("object_explorer", on));
        // Rows without a tap are read-only: this one and the next two only report.
        row("Lua build", GameActivity.luaBuild(activity) ? "Yes" : "No", null, null);
        String[] states = {"Not running", "Waiting for the village or a quest", "Running"};
        int runtime = ModUi.runtime();
        // A runtime state outside the three labels is shown by its number, for example "State 5".
        row("Lua runtime", runtime >= 0 && runtime < states.length ? states[runtime]
                : "State " + runtime, null, null);
        int scripts = 0;
        // Counts enabled mods only, and only those whose folder has reframework/autorun.
        for (ModFiles.Mod m : ModFiles.list(dir))
            if (m.on && new File(m.dir, "reframework/autorun").isDirectory()) scripts++;
        row("Mods with scripts", String.valueOf(scripts), "Enabled mods that bring REFramework"
                + " autorun scripts.", null);

        header("Driver environment");
        List<String> env = ini.env();
        // The row's detail lists the variables one a line, or a hint when there are none.
        row("Variables", env.isEmpty() ? "none" : String.valueOf(env.size()),
                env.isEmpty() ? "KEY=VALUE lines for the GPU driver." : String.join("\n", env),
                () -> new TextPrompt(activity).show("Driver environment", "KEY=VALUE, one a line",
                        String.join("\n", env), "", 0, 0, false, true, answer -> {
                            if (answer == null) return;
                            // Lines split on a newline together with the blanks around it, so "
                            // A=1 \n\n B=2 " gives A=1 and B=2.
                            ini.setEnv(Arrays.asList(answer.trim().split("\\s*\n\\s*")));
                            redraw();
                        }));
        String tu = ini.get("env.TU_DEBUG");
        // Matches sysmem as one comma-separated item with optional spaces: "sysmem" and "a, sysmem
        // ,b" match, "nosysmem" doesn't.
        if (tu != null && tu.matches("(.*,)?\\s*sysmem\\s*(,.*)?")) {
            row("Remove the system memory override", "", "TU_DEBUG has sysmem.", () -> {
                boolean done = ini.removeSystemMemoryOverride();
                redraw();
                // The message is shown in red only when the write failed.
                say(done ? "sysmem removed from TU_DEBUG." : "Couldn't write mhr.ini.", !done);
            });
        }

        header("Reset");
        // The confirming dialog lists what is lost; the reset runs only on Reset.
        row("Reset game settings", "", "Everything in mhr.ini back to its default.", () ->
                ask("Reset game settings", "This empties mhr.ini: the Game and Debug settings,"
                        + " the cheats turned on, the MOD UI's settings and the Steam account"
                        + " set for saves.", "Reset", "Cancel", () -> {
                    // A fresh Ini on the same folder, with the names of what the Game and Debug
                    // pages write.
                    new Ini(dir).reset(GAME_FLAGS);
                    redraw();
                    say("Game settings reset.", false);
                }));
    }

    private void modsPage() {
        File dir = folder();
        if (dir == null) return;
        Ini ini = new Ini(dir);
        row("Add a mod (.zip, .7z, .rar, .tar)", "", null, () -> closeThen(activity::importMod));
        row("Add cheats (.txt)", "", "A cheat file for this version of the game.",
                () -> closeThen(activity::importCheats));

        header("Mods");
        List<ModFiles.Mod> mods = ModFiles.list(dir);
        // The note appears when there are no mods, but the page still goes on to the MOD UI rows.
        if (mods.isEmpty()) note("No mods yet.");
        // Null when the game's exefs/main can't be read; cheats are then listed as unmatched
        // below.
        String build = ModFiles.buildId(dir);
        for (ModFiles.Mod m : mods) {
            List<String> brings = new ArrayList<>();
            if (m.romfs) brings.add("romfs");
            if (m.cheats) brings.add("cheats");
            if (ModFiles.scripts(m.dir)) brings.add("REFramework scripts");
            // A tap on the row turns the mod on or off; its detail says whether it brings romfs,
            // cheats or scripts.
            TextView state = row(m.name, m.on ? "On" : "Off",
                    brings.isEmpty() ? "Nothing the game uses" : String.join(", ", brings),
                    () -> changeMod(m, false));
            TextView delete = button("Delete", false);
            delete.setPadding(dp(12), dp(6), dp(12), dp(6));
            // Deleting always asks first; only Delete in that question runs changeMod.
            delete.setOnClickListener(v -> ask("Delete " + m.name, "Its folder and everything"
                    + " in it are deleted.", "Delete", "Cancel", () -> changeMod(m, true)));
            ((ViewGroup) state.getParent()).addView(delete);
            // Cheats are listed only for mods that are on and bring cheats.
            if (!m.on || !m.cheats) continue;
            if (build == null) {
                note("The game's exefs/main can't be read, so the cheats can't be matched to"
                        + " its version.");
                continue;
            }
            // Only the cheat files that match the game's build are listed, each under its own
            // note.
            for (File f : ModFiles.cheatFiles(m, build)) {
                note("Cheats of " + m.name + " (" + f.getName() + ")");
                for (ModFiles.Cheat c : ModFiles.cheats(m, f)) {
                    // Master codes are always on, so they get a read-only row; the other cheats
                    // turn on and off by their key in mhr.ini.
                    if (c.master) row(c.name, "Always on", "Master code", null);
                    else toggle(c.name, null, ini.on(c.key), on -> ini.setOn(c.key, on));
                }
            }
            // Files for other builds are only counted and named in a note.
            int other = ModFiles.otherBuilds(m, build);
            if (other > 0) note(other + " cheat file(s) of " + m.name
                    + " are for other game versions.");
        }

        header("MOD UI");
        row("Open the MOD UI", "", null, () -> closeThen(activity::showModUi));
        // The MOD UI's opacity is kept in mhr.ini as text under ModUi.OPACITY.
        percent("Opacity", null, ModUi.opacity(ini), new int[]{30, 40, 50, 60, 70, 80, 90, 100},
                v -> ini.set(ModUi.OPACITY, String.valueOf(v)));
        row("Close hotkey", keyNames(ModUi.hotkey(ini)), "The buttons pressed together that"
                + " close the MOD UI.", () -> askHotkey(ini));
    }

    /** Turns a mod on or off, or deletes it, then lets the game say whether it must restart. */
    private void changeMod(ModFiles.Mod m, boolean delete) {
        // What the mod brings is read before the change, while its folder is still where it was; a
        // delete removes it and a toggle renames it.
        boolean files = ModFiles.gameFiles(m.dir);
        boolean scripts = ModFiles.scripts(m.dir);
        boolean done = delete ? ModFiles.delete(m) : ModFiles.setOn(m, !m.on);
        // redraw comes before say, so the message lands in the rebuilt page's status line.
        redraw();
        // A failed change says so in red and asks nothing; a done one asks to restart only when
        // modsChanged says it is needed.
        if (!done) say(delete ? "Couldn't delete " + m.name + "."
                : "Couldn't rename " + m.name + "'s folder.", true);
        else if (activity.modsChanged(files, scripts)) askRestart();
    }

    private static String keyNames(int[] codes) {
        // No codes gives "none"; otherwise each code's name is joined with " + ".
        if (codes.length == 0) return "none";
        StringBuilder s = new StringBuilder();
        for (int code : codes) s.append(s.length() > 0 ? " + " : "").append(Controls.keyName(code));
        return s.toString();
    }

    /**
     * Reads the MOD UI's close hotkey: the keys held together when the last one went down,
     * stored as their codes joined by "+"; Default removes the value.
     */
    private void askHotkey(Ini ini) {
        Dialog dlg = new Dialog(activity);
        TextView keys = text("Press the buttons together on the controller.", 16, CREAM, false);
        LinearLayout box = panel(dlg, "Close hotkey", keys);
        List<Integer> chord = new ArrayList<>();
        Set<Integer> held = new HashSet<>();
        dlg.setOnKeyListener((d, code, event) -> {
            // Back is not taken, so it closes the dialog the usual way and nothing is stored.
            if (code == KeyEvent.KEYCODE_BACK) return false;
            // Auto-repeat downs are skipped, so holding a key adds it only once.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // A press after all keys were let go starts a new chord.
                if (held.isEmpty()) chord.clear();
                held.add(code);
                if (!chord.contains(code)) chord.add(code);
                // The chord shown grows as each key goes down; letting keys go doesn't remove
                // them.
                keys.setText(keyNames(chord.stream().mapToInt(Integer::intValue).toArray()));
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                held.remove(code);
            }
            return true;
        });
        String[] labels = {"Default", "Cancel", "OK"};
        TextView[] choices = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            int which = i;
            TextView b = button(labels[i], i == 2);
            b.setOnClickListener(v -> {
                dlg.dismiss();
                // Cancel stores nothing, and neither does OK before any key was pressed.
                if (which == 1 || which == 2 && chord.isEmpty()) return;
                StringBuilder codes = new StringBuilder();
                for (int code : chord) codes.append(codes.length() > 0 ? "+" : "").append(code);
                // Default writes null; OK writes the codes joined by "+", so codes 102 and 103
                // become "102+103".
                ini.set(ModUi.HOTKEY, which == 0 ? null : codes.toString());
                redraw();
            });
            choices[i] = b;
        }
        box.addView(buttons(choices));
        showSmall(dlg, box);
    }

    private void savesPage() {
        File dir = folder();
        if (dir == null) return;
        // The last save message is shown in red when it starts with "Couldn't".
        if (saveMessage != null) say(saveMessage, saveMessage.startsWith("Couldn't"));
        note(SaveFiles.describe(dir, usesChinese(activity)));
        String account = SaveFiles.steamAccount(dir);
        note("Steam account: " + (account != null ? account : "not set"));

        header("Import a save");
        // pickSave takes whether to read a folder rather than a zip, and a mode that follows the
        // headers: 0 imports, 1 converts, 2 sets the Steam account.
        row("From a zip", "", null, () -> closeThen(() -> activity.pickSave(false, 0)));
        row("From a folder", "", null, () -> closeThen(() -> activity.pickSave(true, 0)));

        header("Export");
        row("Export the save", "", "A zip of the save as it is here.",
                () -> closeThen(() -> activity.exportSave(false)));
        row("Export for Steam", "", "Converted for the Steam account set here.",
                () -> closeThen(() -> activity.exportSave(true)));

        header("Convert a save (Switch ↔ Steam)");
        row("From a zip", "", "Gives a zip to save; the save here stays.",
                () -> closeThen(() -> activity.pickSave(false, 1)));
        row("From a folder", "", null, () -> closeThen(() -> activity.pickSave(true, 1)));

        header("Set from a Steam save");
        row("From a zip", "", "The Steam account a save was made on, for Export for Steam.",
                () -> closeThen(() -> activity.pickSave(false, 2)));
        row("From a folder", "", null, () -> closeThen(() -> activity.pickSave(true, 2)));

        header("Restore a backup");
        // Each backup gets its own row; restoring one always asks first.
        List<File> backups = SaveFiles.backups(dir);
        if (backups.isEmpty()) note("No backups yet: one is kept each time the save is replaced.");
        for (File b : backups) {
            row(b.getName(), "", null, () -> ask("Restore a backup", "Put the save from "
                    + b.getName() + " back? The one here now is backed up first, and the game"
                    + " closes to read it.", "Restore", "Cancel", () -> restore(dir, b)));
        }
    }

    /** Restores a backup off the UI thread; the game then closes to read it. */
    private void restore(File dir, File backup) {
        // Shown at once on the UI thread, before the work starts in the background.
        say("Restoring…", false);
        new Thread(() -> {
            try {
                // The save work runs off the UI thread; its views are touched again only through
                // runOnUiThread.
                String msg = SaveFiles.restore(dir, backup);
                // On success the menu closes and the activity is given the restore's message.
                activity.runOnUiThread(() -> closeThen(() -> activity.saveOver(msg)));
            } catch (IOException | RuntimeException e) {
                // On failure the menu stays open, with the reason in red.
                activity.runOnUiThread(() -> say("Couldn't restore it: " + e.getMessage(), true));
            }
        }, "SaveRestore").start();
    }

    // ---- the control editor ----

    /* The editor's rows, as handleEditControl tells them apart. */
    private static final int SHOWN = 0, SHAPE = 1, ICON = 2, COLOUR = 3, OPACITY = 4, OUTLINE = 5,
            CAPTION = 6, HOLD = 7, DRAG = 8, IMAGE = 9, NO_IMAGE = 10, FIT = 11, BUTTONS = 12,
            CHORD = 13, KEY = 14, REMOVE = 15, SIZE = 16;

    /** One control's settings: a dialog of rows over the pad's editor or the menu. */
    void editControl(Controls.Ctl ctl) {
        // Works with or without the menu on screen: list is saved here and restored before the
        // dialog shows.
        Dialog dlg = new Dialog(activity);
        LinearLayout box = box(dlg, controls.name(ctl));
        // row() adds to list: it points at the editor while the editor's rows are made.
        LinearLayout menuList = list;
        // From here until list is restored, row and header add to this dialog's box, not to the
        // menu.
        list = box;
        int i = ctl.ordinal();
        // MENU stays on screen, as the toolbar's Hide keeps it.
        if (ctl != Controls.Ctl.MENU)
            editRow(SHOWN, "Shown", controls.shown[i] ? "On" : "Off", null, ctl, dlg);
        // The size is kept as a fraction of the base size, so 1.25 shows as "125 %".
        editRow(SIZE, "Size", Math.round(controls.place[i][2] * 100) + " %", null, ctl, dlg);
        editRow(SHAPE, "Shape", Controls.SHAPES[controls.shape[i]], null, ctl, dlg);
        // Icon names come from the Chinese list when the first locale is Chinese, as in
        // handleEditControl.
        editRow(ICON, "Icon", (usesChinese(activity) ? Controls.ICONS_ZH : Controls.ICONS)
                [controls.icon[i]], null, ctl, dlg);
        // The colour row gets its fill's swatch before the name.
        swatch(editRow(COLOUR, "Colour", Controls.COLORS[controls.color[i]], null, ctl, dlg),
                controls.color[i]);
        editRow(OPACITY, "Opacity", controls.alpha[i] + " %", null, ctl, dlg);
        editRow(OUTLINE, "Outline", controls.outline[i] + " %", null, ctl, dlg);
        editRow(CAPTION, "Caption", controls.label[i] != null ? controls.label[i] : "Default",
                null, ctl, dlg);
        // Hold and Drags the camera are offered only for buttons, not for sticks or other
        // controls.
        if (Controls.isButton(ctl)) {
            editRow(HOLD, "Hold", controls.hold[i] ? "On" : "Off",
                    "A tap keeps it pressed; the next tap lets go.", ctl, dlg);
            editRow(DRAG, "Drags the camera", controls.dragCam[i] ? "On" : "Off",
                    "A finger moving on it turns the camera.", ctl, dlg);
        }
        editRow(IMAGE, "Image", "Choose…", "A picture of your own for it.", ctl, dlg);
        // Remove the image appears only while an image is set.
        if (controls.image[i]) editRow(NO_IMAGE, "Remove the image", "", null, ctl, dlg);
        editRow(FIT, "Fit image", controls.fit[i] ? "On" : "Off", null, ctl, dlg);
        // Combo controls add their buttons, chord, key and Remove rows under their own header.
        if (ctl.combo()) {
            int slot = ctl.comboIndex();
            header("Added button");
            editRow(BUTTONS, "Buttons", Controls.names(controls.combo[slot]), "What it presses.",
                    ctl, dlg);
            // A chord of 0 reads as None.
            editRow(CHORD, "Controller chord", controls.comboPad[slot] == 0 ? "None"
                    : Controls.names(controls.comboPad[slot]),
                    "Held together on a controller, they press it too.", ctl, dlg);
            editRow(KEY, "Controller key", keyText(controls.comboKey[slot]),
                    "A controller button that presses it.", ctl, dlg);
            editRow(REMOVE, "Remove this button", "", null, ctl, dlg);
        }
        // Put back before anything can run a callback, so redraw and say act on the menu again.
        list = menuList;
        // Opened from the Combos page, the page shows the change once the editor closes.
        dlg.setOnDismissListener(d -> {
            // list is null when the editor was opened without the menu ever being shown, as from
            // the pad's editor; then nothing is redrawn.
            if (list != null) redraw();
        });
        // The box is scrolled, as the rows may not fit the window.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        showSmall(dlg, scroll);
    }

    /** An editor row: a tap goes to handleEditControl with the row's index. */
    private TextView editRow(int index, String name, String value, String detail,
                             Controls.Ctl ctl, Dialog editor) {
        // The row is built without a tap, then its line gets the listener that carries the row
        // index, the control, the value view and the editor.
        TextView v = row(name, value, detail, null);
        ((View) v.getParent()).setOnClickListener(
                new ControlEditClickListener(this, index, ctl, v, editor));
        return v;
    }

    /** A small square of a colour's fill before its name. */
    private void swatch(TextView value, int colour) {
        // A dp(16) square with the same 1 dp edge and 2 dp corners as a row plate.
        GradientDrawable d = plate(Controls.COLOR_FILLS[colour], 1, 2);
        // Bounds are needed because setCompoundDrawables draws a drawable at the bounds it already
        // has.
        d.setBounds(0, 0, dp(16), dp(16));
        value.setCompoundDrawables(d, null, null, null);
        value.setCompoundDrawablePadding(dp(8));
    }

    /** Asks what an added button presses; cancelled, its slot stays empty and off the screen. */
    void editCombo(int slot) {
        // On OK the mask is stored and refresh hands it on. On Cancel the slot keeps its 0 and
        // nothing is stored.
        pickButtons("What the new button presses", controls.combo[slot], mask -> {
            controls.combo[slot] = mask;
            activity.refresh();
            // The Combos page is redrawn only when the menu was built.
            if (list != null) redraw();
        });
    }

    /** Toggling rows of Controls.BUTTONS and OK: then gets the mask, one button at least. */
    private void pickButtons(String title, long current, LongConsumer then) {
        Dialog dlg = new Dialog(activity);
        LinearLayout box = box(dlg, title);
        TextView hint = text("One or more: together they make a combo.", 13, DIM, false);
        hint.setPadding(dp(6), 0, dp(6), dp(6));
        box.addView(hint);
        // A one-cell array, so the click listeners can change the mask from within their lambdas.
        long[] mask = {current};
        LinearLayout line = null;
        for (int i = 0; i < Controls.BUTTONS.length; i++) {
            // A new line every four buttons, so line is set before its first use at i = 0.
            if (i % 4 == 0) {
                line = new LinearLayout(activity);
                box.addView(line);
            }
            long bit = Controls.BUTTONS[i];
            TextView op = text(Controls.NAMES[i], 16, CREAM, true);
            op.setGravity(Gravity.CENTER);
            op.setPadding(0, dp(12), 0, dp(12));
            // Each button starts marked when its bit is in the mask passed in.
            mark(op, (mask[0] & bit) != 0);
            op.setOnClickListener(v -> {
                // XOR flips only this button's bit: tapping bit 0b0100 on mask 0b0101 leaves
                // 0b0001.
                mask[0] ^= bit;
                mark(op, (mask[0] & bit) != 0);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            line.addView(op, lp);
        }
        TextView cancel = button("Cancel", false);
        cancel.setOnClickListener(v -> dlg.dismiss());
        TextView ok = button("OK", true);
        ok.setOnClickListener(v -> {
            // With no button chosen, OK does nothing and the dialog stays open.
            if (mask[0] == 0) return;
            dlg.dismiss();
            then.accept(mask[0]);
        });
        LinearLayout buttons = buttons(cancel, ok);
        buttons.setPadding(0, dp(10), 0, 0);
        box.addView(buttons);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        showSmall(dlg, scroll);
    }

    /** A button of pickButtons, chosen (gold) or not. */
    private void mark(TextView op, boolean on) {
        op.setTextColor(on ? GOLD : CREAM);
        // A chosen button has the lighter blue fill and a 2 dp edge, the same look as choose's
        // marked option.
        op.setBackground(plate(on ? 0xff1a3352 : ROW, on ? 2 : 1, 2));
    }

    void handleEditControl(int index, Controls.Ctl ctl, TextView valueView, Dialog editor,
                           View view) {
        // slot is used only by the combo rows BUTTONS, CHORD, KEY and REMOVE.
        int i = ctl.ordinal();
        int slot = ctl.comboIndex();
        switch (index) {
            case SHOWN: case HOLD: case DRAG: case FIT: {
                // The four on/off rows share one path: pick the row's array, flip this control's
                // flag, show it.
                boolean[] flags = index == SHOWN ? controls.shown : index == HOLD ? controls.hold
                        : index == DRAG ? controls.dragCam : controls.fit;
                flags[i] = !flags[i];
                edited(valueView, flags[i] ? "On" : "Off");
                break;
            }
            case SHAPE:
                // Each picker stores its choice and calls edited, which shows it and hands it on
                // through refresh.
                choose("Shape", Controls.SHAPES, controls.shape[i], n -> {
                    controls.shape[i] = n;
                    edited(valueView, Controls.SHAPES[n]);
                });
                break;
            case ICON: {
                // The same language test as the Icon row, so the picker matches the names shown.
                String[] icons = usesChinese(activity) ? Controls.ICONS_ZH : Controls.ICONS;
                choose("Icon", icons, controls.icon[i], n -> {
                    controls.icon[i] = n;
                    edited(valueView, icons[n]);
                });
                break;
            }
            case COLOUR:
                choose("Colour", Controls.COLORS, controls.color[i], n -> {
                    controls.color[i] = n;
                    // The swatch is redrawn for the new colour before its name is set.
                    swatch(valueView, n);
                    edited(valueView, Controls.COLORS[n]);
                });
                break;
            case OPACITY:
                pickPercent("Opacity", controls.alpha[i],
                        new int[]{10, 20, 30, 40, 50, 60, 70, 80, 90, 100}, p -> {
                            controls.alpha[i] = p;
                            edited(valueView, p + " %");
                        });
                break;
            case SIZE:
                // Within the edit bar's limits, 50 to 250 %.
                pickPercent("Size", Math.round(controls.place[i][2] * 100),
                        new int[]{50, 75, 100, 125, 150, 175, 200, 225, 250}, p -> {
                            // Stored back as a fraction: 175 % becomes 1.75.
                            controls.place[i][2] = p / 100f;
                            edited(valueView, p + " %");
                        });
                break;
            case OUTLINE:
                pickPercent("Outline", controls.outline[i],
                        new int[]{0, 25, 50, 75, 100, 150, 200, 250, 300}, p -> {
                            controls.outline[i] = p;
                            edited(valueView, p + " %");
                        });
                break;
            case CAPTION:
                new TextPrompt(activity).show("Caption", controls.name(ctl),
                        controls.label[i] != null ? controls.label[i] : "", "", 0, 0, false, false,
                        answer -> {
                            // A null answer is a cancel and changes nothing.
                            if (answer == null) return;
                            // Empty: the default name.
                            controls.label[i] = answer.isEmpty() ? null : answer;
                            edited(valueView, answer.isEmpty() ? "Default" : answer);
                        });
                break;
            case IMAGE:
                // The editor closes for the picker, and the callback opens a new editor for the
                // same control.
                editor.dismiss();
                activity.pickImage(ctl, () -> editControl(ctl));
                break;
            case NO_IMAGE:
                controls.clearImage(ctl);
                // view is the tapped row's line, so only the Remove the image row goes away.
                view.setVisibility(View.GONE);
                activity.refresh();
                break;
            case BUTTONS:
                pickButtons("Buttons", controls.combo[slot], mask -> {
                    controls.combo[slot] = mask;
                    edited(valueView, Controls.names(mask));
                });
                break;
            case CHORD: {
                // The chord options are PAD_TRIGGERS in order, 0 shown as None. A stored chord
                // that is not among them leaves current at -1, so nothing is marked.
                String[] chords = new String[Controls.PAD_TRIGGERS.length];
                int current = -1;
                for (int k = 0; k < chords.length; k++) {
                    long pad = Controls.PAD_TRIGGERS[k];
                    chords[k] = pad == 0 ? "None" : Controls.names(pad);
                    if (pad == controls.comboPad[slot]) current = k;
                }
                choose("Controller chord", chords, current, k -> {
                    controls.comboPad[slot] = Controls.PAD_TRIGGERS[k];
                    edited(valueView, chords[k]);
                });
                break;
            }
            case KEY:
                askKey("Controller key", key -> {
                    controls.comboKey[slot] = key;
                    edited(valueView, keyText(key));
                });
                break;
            case REMOVE:
                // The editor's dismiss listener then redraws the Combos page when the menu was
                // built.
                controls.removeButton(slot);
                editor.dismiss();
                // Stores the emptied slot and hands the engine its masks, as the toolbar's Delete.
                activity.refresh();
                break;
        }
    }

    /**
     * Shows an editor row's new value; refresh stores the change (Controls.save), hands the
     * engine its masks and redraws the pad.
     */
    private void edited(TextView valueView, String value) {
        // Only the tapped row's value changes; the editor is not rebuilt.
        valueView.setText(value);
        activity.refresh();
    }

    // ---- rows and dialogs ----

    private void say(String msg, boolean error) {
        // Writes to the status line of the page now on screen; the next open replaces it with a
        // hidden one.
        status.setText(msg);
        // Errors show in a light red, other messages in cream.
        status.setTextColor(error ? 0xffe07060 : CREAM);
        status.setVisibility(View.VISIBLE);
    }

    private void header(String t) {
        // A gold title with a 1 dp rule under it.
        TextView h = text(t, 18, GOLD, true);
        h.setPadding(dp(4), dp(16), 0, dp(4));
        list.addView(h);
        list.addView(rule(EDGE, 1));
    }

    private void note(String msg) {
        // Dim small text with no tap, for hints and counts between rows.
        TextView t = text(msg, 13, DIM, false);
        t.setPadding(dp(4), dp(8), dp(4), dp(2));
        list.addView(t);
    }

    /** A row "name — value"; tapping it runs tap. Returns the value's view. */
    private TextView row(String name, String value, String detail, Runnable tap) {
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(14), dp(10), dp(8), dp(10));
        line.setBackground(plate(ROW, 1, 2));
        LinearLayout txt = new LinearLayout(activity);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(text(name, 16, CREAM, false));
        if (detail != null && !detail.isEmpty()) txt.addView(text(detail, 13, DIM, false));
        // The name and detail column takes all the width left by weight 1, so the value sits at
        // the row's right end.
        line.addView(txt, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView v = text(value, 16, GOLD, true);
        v.setPadding(dp(10), 0, dp(10), 0);
        line.addView(v);
        // Without a tap the row gets no listener, so it only shows its value.
        if (tap != null) line.setOnClickListener(z -> tap.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        list.addView(line, lp);
        // Callers use the value view's parent to reach the whole row, as editRow and the Mods page
        // do.
        return v;
    }

    /** An on/off row: a tap stores the other state through set and redraws the page. */
    private void toggle(String name, String detail, boolean on,
                        Consumer<Boolean> set) {
        // on is captured when the row is built; a tap stores the opposite and redraw rebuilds the
        // row from what was stored.
        row(name, on ? "On" : "Off", detail, () -> {
            set.accept(!on);
            redraw();
        });
    }

    /** A list of options, the current one marked; picking another runs pick with its index. */
    private void choose(String title, String[] options, int current, IntConsumer pick) {
        Dialog dlg = new Dialog(activity);
        LinearLayout box = box(dlg, title);
        for (int i = 0; i < options.length; i++) {
            // The current option gets a diamond, gold bold text and the lighter fill; a current
            // index of -1 marks none.
            boolean active = i == current;
            TextView op = text((active ? "◆  " : "") + options[i], 16,
                    active ? GOLD : CREAM, active);
            op.setPadding(dp(14), dp(12), dp(14), dp(12));
            op.setBackground(plate(active ? 0xff1a3352 : ROW, active ? 2 : 1, 2));
            int index = i;
            op.setOnClickListener(v -> {
                dlg.dismiss();
                // Any tap closes the list; picking the option already marked runs nothing.
                if (index != current) pick.accept(index);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(4);
            box.addView(op, lp);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        showSmall(dlg, scroll);
    }

    /** A small dialog with a message and two buttons; yes runs then. */
    private void ask(String title, String msg, String yes, String no, Runnable then) {
        Dialog dlg = new Dialog(activity);
        LinearLayout box = panel(dlg, title, text(msg, 16, CREAM, false));
        TextView later = button(no, false);
        later.setOnClickListener(v -> dlg.dismiss());
        TextView now = button(yes, true);
        // The yes button closes the dialog before running then, so then can open another dialog.
        now.setOnClickListener(v -> {
            dlg.dismiss();
            then.run();
        });
        box.addView(buttons(later, now));
        showSmall(dlg, box);
    }

    /** A list dialog's box: the panel and its "◆ title" head. */
    private LinearLayout box(Dialog dlg, String title) {
        // Must come before setContentView, which showSmall calls later, as Android takes window
        // features only before content is added.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // The PANEL fill with a 2 dp edge and square corners.
        box.setBackground(plate(PANEL, 2, 0));
        box.setPadding(dp(10), dp(8), dp(10), dp(10));
        TextView head = text("◆  " + title, 18, GOLD, true);
        head.setPadding(dp(6), dp(4), dp(6), dp(8));
        box.addView(head);
        return box;
    }

    /** A message dialog's box: the title, the two rules and the message. */
    private LinearLayout panel(Dialog dlg, String title, TextView body) {
        // Needs the same order as box: the feature is requested before showSmall sets the content.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(plate(PANEL, 2, 0));
        box.setPadding(dp(16), dp(12), dp(16), dp(14));
        box.addView(text(title, 20, GOLD, true));
        box.addView(rule(RED, 2));
        box.addView(rule(GREEN, 1));
        body.setPadding(0, dp(10), 0, dp(12));
        box.addView(body);
        return box;
    }

    /** A line of buttons sharing its width. */
    private LinearLayout buttons(TextView... buttons) {
        LinearLayout line = new LinearLayout(activity);
        for (TextView b : buttons) {
            // Each button has width 0 and weight 1, so they share the line equally, 46 dp high.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(46), 1f);
            bp.setMargins(dp(4), 0, dp(4), 0);
            line.addView(b, bp);
        }
        return line;
    }

    private void showSmall(Dialog dlg, View content) {
        dlg.setContentView(content);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background, so only the box's own plate shows around the
            // content.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the smaller of 460 dp and 60 % of the screen: at density 3 and scale 1
            // on a 2400 px wide screen, that is 1380 against 1440, so 1380 px.
            w.setLayout(Math.min(dp(460),
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.6f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }

    /** A centred button; the main one in gold. */
    private TextView button(String label, boolean primary) {
        // The primary button has dark text on gold; the others have cream text on blue.
        TextView b = text(label, 16, primary ? 0xff06101a : CREAM, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(plate(primary ? GOLD : 0xff1a3352, 1, 4));
        return b;
    }

    private View rule(int color, int height) {
        View v = new View(activity);
        v.setBackgroundColor(color);
        // Full width, height in scaled dp.
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
        return v;
    }

    private GradientDrawable plate(int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The stroke is always EDGE; stroke and radius are in dp, scaled by the menu size.
        d.setStroke(dp(stroke), EDGE);
        d.setCornerRadius(dp(radius));
        return d;
    }

    private TextView text(String t, int sp, int color, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(t);
        // Text sizes are scaled by the menu size on top of sp, so 16 sp at scale 1.2 becomes 19.2
        // sp.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    private int dp(int v) {
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v * scale, activity.getResources().getDisplayMetrics()));
        // A positive size never drops below 1 px: dp(1) at scale 0.8 on density 0.5 works out to
        // 0.4 px, rounds to 0, and is raised to 1, so rules stay visible. Zero stays 0.
        return v > 0 ? Math.max(1, px) : px;
    }
}
