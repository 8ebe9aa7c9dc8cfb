package io.github.lanberen.mhriseport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import java.util.function.IntConsumer;

/**
 * The settings screen: a full-screen dialog over the game with a top page of rows and one page
 * for each part. Closing it hands what changed to the pad and the engine (GameActivity.refresh).
 */
final class SettingsMenu {
    /* The menu's colours: gold and cream as Glyphs has them, the panel as DriverActivity's. */
    static final int GOLD = Glyphs.GOLD;
    static final int CREAM = Glyphs.CREAM;
    static final int ROW = 0xff13202e;
    static final int RED = 0xffa8322a;
    static final int GREEN = 0xff3f7a46;
    static final int DIM = 0xff9aa6b2;
    static final int EDGE = 0xff2c4058;
    static final int PANEL = 0xff0a121c;

    /* The last save operation's message, shown on the Saves page. */
    static String saveMessage;

    private static final String PREFS = "ajustes";
    private static final String MENU_SIZE = "menu_size";

    private final GameActivity activity;
    private final Controls controls;
    private final float scale;
    private Dialog dialog;
    private LinearLayout list;
    private TextView pageName;
    private TextView status;
    /* Builds the page on screen; null while the top page shows. */
    private Runnable page;

    SettingsMenu(GameActivity activity, Controls controls) {
        this.activity = activity;
        this.controls = controls;
        scale = sizeFactor(activity);
    }

    /** The game folder saved in files/carpeta.txt, or null when none is set. */
    static File gameFolder(Context context) {
        try {
            String saved = new String(Files.readAllBytes(
                    new File(context.getFilesDir(), "carpeta.txt").toPath()),
                    StandardCharsets.UTF_8).trim();
            return saved.isEmpty() ? null : new File(saved);
        } catch (IOException e) {
            return null;
        }
    }

    static boolean usesChinese(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0)
                .getLanguage().equals("zh");
    }

    /** A dark theme without an action bar, for the activity and the dialogs it opens. */
    static void applyTheme(Activity activity) {
        activity.setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
    }

    /** The menu's size factor, 1 = 100 %. */
    static float sizeFactor(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(MENU_SIZE, 100) / 100f;
    }

    void show() {
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(PANEL);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(18), dp(10), dp(10), dp(10));
        TextView title = text("SETTINGS", 22, GOLD, true);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        pageName = text("", 17, CREAM, false);
        TextView x = text("✕", 22, CREAM, false);
        x.setPadding(dp(14), dp(4), dp(14), dp(4));
        x.setBackground(plate(ROW, 1, 2));
        x.setOnClickListener(v -> dialog.dismiss());
        head.addView(title);
        head.addView(pageName, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(x);
        screen.addView(head);
        screen.addView(rule(RED, 2));
        screen.addView(rule(GREEN, 1));

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(6), dp(16), dp(16));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        screen.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Back on a page returns to the top page; on the top page it closes the menu.
        dialog.setOnKeyListener((d, key, event) -> {
            if (key != KeyEvent.KEYCODE_BACK || page == null) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) top();
            return true;
        });
        // However the menu closes, what changed reaches the pad and the engine.
        dialog.setOnDismissListener(d -> activity.refresh());
        dialog.setContentView(screen);
        Window w = dialog.getWindow();
        if (w != null) w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        top();
        dialog.show();
    }

    /** The top page: the restart row while one is pending, the game folder and the pages. */
    private void top() {
        open(null, null);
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
        int size = Math.round(scale * 100);
        row("Menu size", size + " %", "Used the next time the menu opens.", () -> {
            String[] steps = {"80 %", "90 %", "100 %", "110 %", "120 %", "130 %", "140 %",
                    "150 %"};
            choose("Menu size", steps, (size - 80) / 10, i -> {
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt(MENU_SIZE, 80 + i * 10).apply();
                top();
            });
        });
    }

    /** Shows a page (null: the top page) in the same dialog, built by build. */
    private void open(String name, Runnable build) {
        page = build;
        pageName.setText(name == null ? "" : "  ◆  " + name);
        list.removeAllViews();
        status = text("", 14, CREAM, false);
        status.setPadding(dp(4), dp(6), dp(4), 0);
        status.setVisibility(View.GONE);
        list.addView(status);
        if (build == null) return;
        row("◂  Back", "", null, this::top);
        build.run();
    }

    /** Builds the page on screen again, so its rows show the new values. */
    private void redraw() {
        if (page == null) top();
        else open(pageName.getText().toString().replace("  ◆  ", ""), page);
    }

    /** The game folder, or null after saying that a page needs it. */
    private File folder() {
        File dir = gameFolder(activity);
        if (dir == null) say("Choose the game folder first.", true);
        return dir;
    }

    private void askFolder() {
        File current = gameFolder(activity);
        File suggested = current != null ? current : activity.getExternalFilesDir(null);
        new TextPrompt(activity).show("Game folder", "/storage/emulated/0/…",
                suggested != null ? suggested.getPath() : "", "", 0, 0, false, false,
                answer -> {
                    if (answer == null) return;
                    String path = answer.trim();
                    if (path.isEmpty()) {
                        top();
                        say("No folder given: the old one stays.", true);
                        return;
                    }
                    if (!new File(path).isDirectory()) {
                        top();
                        say("That isn't a folder: " + path, true);
                        return;
                    }
                    try {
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
        ask("Restart needed", "The game must restart to use this change.", "Restart now",
                "Later", activity::restartGame);
    }

    // ---- the pages ----

    private void touchPage() {
        // PAGE touch
    }

    private void controllerPage() {
        // PAGE controller
    }

    private void combosPage() {
        // PAGE combos
    }

    private void gamePage() {
        // PAGE game
    }

    private void debugPage() {
        // PAGE debug
    }

    private void modsPage() {
        // PAGE mods
    }

    private void savesPage() {
        // PAGE saves
    }

    // ---- the control editor ----

    void editControl(Controls.Ctl ctl) {
        // EDITOR editControl
    }

    void editCombo(int slot) {
        // EDITOR editCombo
    }

    void handleEditControl(int index, Controls.Ctl ctl, TextView valueView, Dialog editor,
                           View view) {
        // EDITOR handleEditControl
    }

    // ---- rows and dialogs ----

    private void say(String msg, boolean error) {
        status.setText(msg);
        status.setTextColor(error ? 0xffe07060 : CREAM);
        status.setVisibility(View.VISIBLE);
    }

    private void header(String t) {
        TextView h = text(t, 18, GOLD, true);
        h.setPadding(dp(4), dp(16), 0, dp(4));
        list.addView(h);
        list.addView(rule(EDGE, 1));
    }

    private void note(String msg) {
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
        line.addView(txt, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView v = text(value, 16, GOLD, true);
        v.setPadding(dp(10), 0, dp(10), 0);
        line.addView(v);
        if (tap != null) line.setOnClickListener(z -> tap.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        list.addView(line, lp);
        return v;
    }

    /** An on/off row: a tap stores the other state through set and redraws the page. */
    private void toggle(String name, String detail, boolean on,
                        java.util.function.Consumer<Boolean> set) {
        row(name, on ? "On" : "Off", detail, () -> {
            set.accept(!on);
            redraw();
        });
    }

    /** A list of options, the current one marked; picking another runs pick with its index. */
    private void choose(String title, String[] options, int current, IntConsumer pick) {
        Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(plate(PANEL, 2, 0));
        box.setPadding(dp(10), dp(8), dp(10), dp(10));
        TextView head = text("◆  " + title, 18, GOLD, true);
        head.setPadding(dp(6), dp(4), dp(6), dp(8));
        box.addView(head);
        for (int i = 0; i < options.length; i++) {
            boolean active = i == current;
            TextView op = text((active ? "◆  " : "") + options[i], 16,
                    active ? GOLD : CREAM, active);
            op.setPadding(dp(14), dp(12), dp(14), dp(12));
            op.setBackground(plate(active ? 0xff1a3352 : ROW, active ? 2 : 1, 2));
            int index = i;
            op.setOnClickListener(v -> {
                dlg.dismiss();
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
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(plate(PANEL, 2, 0));
        box.setPadding(dp(16), dp(12), dp(16), dp(14));
        box.addView(text(title, 20, GOLD, true));
        box.addView(rule(RED, 2));
        box.addView(rule(GREEN, 1));
        TextView body = text(msg, 16, CREAM, false);
        body.setPadding(0, dp(10), 0, dp(12));
        box.addView(body);
        LinearLayout buttons = new LinearLayout(activity);
        TextView later = button(no, false);
        later.setOnClickListener(v -> dlg.dismiss());
        TextView now = button(yes, true);
        now.setOnClickListener(v -> {
            dlg.dismiss();
            then.run();
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        bp.setMargins(dp(4), 0, dp(4), 0);
        buttons.addView(later, bp);
        buttons.addView(now, new LinearLayout.LayoutParams(bp));
        box.addView(buttons);
        showSmall(dlg, box);
    }

    private void showSmall(Dialog dlg, View content) {
        dlg.setContentView(content);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout(Math.min(dp(460),
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.6f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }

    /** A centred button; the main one in gold. */
    private TextView button(String label, boolean primary) {
        TextView b = text(label, 16, primary ? 0xff06101a : CREAM, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(plate(primary ? GOLD : 0xff1a3352, 1, 4));
        return b;
    }

    private View rule(int color, int height) {
        View v = new View(activity);
        v.setBackgroundColor(color);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
        return v;
    }

    private GradientDrawable plate(int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setStroke(dp(stroke), EDGE);
        d.setCornerRadius(dp(radius));
        return d;
    }

    private TextView text(String t, int sp, int color, boolean bold) {
        TextView v = new TextView(activity);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale);
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    private int dp(int v) {
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v * scale, activity.getResources().getDisplayMetrics()));
        return v > 0 ? Math.max(1, px) : px;
    }
}
