/*
 * Builds, entirely in code, a screen for choosing the GPU driver that the next game start loads,
 * for importing or removing driver zips, and for setting frame generation through a Lossless.dll
 * and marker folders in the game folder. onCreate lays out a fixed header and a scrollable list,
 * records the driver chosen at that moment, then calls build(), which clears the list and
 * regenerates every row from the current state on disk. Most actions write through Drivers or the
 * game folder and then call build() again, so rows are never patched in place. Because build()
 * also recreates the hidden status line, any say() meant to survive a rebuild must come after it.
 * File imports run on a worker thread and post their rebuild back through runOnUiThread.
 */
package io.github.lanberen.mhriseport;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Driver de GPU: lista los instalados, deja importar un .zip y elegir
 * cuál usar en el próximo arranque. También ajusta la generación de
 * cuadros (Lossless Scaling o la integrada).
 *
 * <p>Solo Adreno y bajo riesgo propio: si el juego no puede dibujar con
 * el driver elegido, vuelve solo al del sistema.
 */
public final class DriverActivity extends Activity {
    /**
     * Cuando se abre desde el juego: el arranque ya hecho no puede
     * cambiar, así que los cambios hechos aquí piden cerrar el juego
     * y volver a abrir la app para verse.
     */
    static final String FROM_GAME = "desde_juego";
    /**
     * Background colour shared by the page and the drop-down boxes.
     */
    private static final int PANEL = 0xff0a121c;
    /**
     * Request codes that onActivityResult uses to tell the driver-zip picker from the dll picker,
     * so the two must differ.
     */
    private static final int PICK = 1;
    private static final int PICK_DLL = 2;

    /**
     * Container that build() empties and refills, and the parent of every row, note and button
     * below the header.
     */
    private LinearLayout list;
    /**
     * Replaced by each build(), so say() only affects the status line of the latest rebuild.
     */
    private TextView status;
    // el driver elegido al abrir esta pantalla, para saber si hace falta reiniciar
    private String startedWith;
    /**
     * Negative means the size factor has not been read yet, and scale() fills it in on first use.
     */
    private float scale = -1f;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        SettingsMenu.applyTheme(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(PANEL);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(18), dp(10), dp(10), dp(10));
        TextView title = text("SETTINGS", 22, SettingsMenu.GOLD, true);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView sub = text("  ◆  GPU driver", 17, SettingsMenu.CREAM, false);
        TextView x = text("✕", 22, SettingsMenu.CREAM, false);
        x.setPadding(dp(14), dp(4), dp(14), dp(4));
        x.setBackground(plate(SettingsMenu.ROW, 1, 2));
        x.setOnClickListener(v -> finish());
        head.addView(title);
        // Zero width with weight 1 lets the subtitle take the spare space, which pushes the close
        // button to the right edge.
        head.addView(sub, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.addView(x);
        page.addView(head);
        page.addView(rule(SettingsMenu.RED, 2));
        page.addView(rule(SettingsMenu.GREEN, 1));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(16), dp(6), dp(16), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Zero height with weight 1 gives the scroll view all the height left below the header and
        // its two rules.
        page.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // Captured once, before the first build(), so later rebuilds can compare the current
        // choice against what was chosen when the screen opened.
        startedWith = selected()[0];
        build();
    }

    /**
     * Regenerates the whole list from stored state: the driver rows, the add button, the
     * frame-generation section and, when needed, the restart prompt. Every action that changes
     * state calls it again instead of editing views.
     */
    private void build() {
        // Removes the old status view too, which is why a fresh one is created just below.
        list.removeAllViews();
        note("Adreno GPUs (Snapdragon) only, at your own risk. Add a driver"
                + " .zip (meta.json and the .so library, like the Turnip ones"
                + " for AdrenoTools) and pick it. It takes effect the next"
                + " time the game starts; if the game can't draw with it, it"
                + " goes back to the system's by itself.");

        // Starts empty and hidden and only appears once say() sets a message.
        status = text("", 14, SettingsMenu.CREAM, false);
        status.setPadding(dp(4), dp(6), dp(4), 0);
        status.setVisibility(View.GONE);
        list.addView(status);

        // si el último no sirvió
        String fallo = Drivers.takeFailure(this);
        // The warning appears only when a failure was reported. Otherwise the status line stays
        // hidden. The game is on the system's driver then, so that is what it started with.
        if (fallo != null) {
            startedWith = null;
            say("The last one didn't work: " + fallo + ". The system's is in use.", true);
        }

        // The stored directory name decides which row gets the check mark, and null marks the
        // system driver row.
        String elegido = selected()[0];
        header("Drivers");
        entry("System driver", "The one that came with the phone",
                elegido == null, () -> choose(null), null);
        for (Drivers.Driver d : Drivers.list(this)) {
            // A driver row is active when its directory name equals the stored name.
            entry(d.name, d.detail, d.dir.getName().equals(elegido),
                    () -> choose(d.dir), () -> remove(d.dir));
        }

        TextView add = button("Add a driver (.zip)", true);
        add.setOnClickListener(v -> pick());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(14);
        list.addView(add, lp);

        buildLossless();

        // recién se ve al volver a abrir
        String ahora = selected()[0];
        // Null-aware comparison: there is a change when exactly one side is null or both are set
        // and differ. For example, starting with a driver named "turnip" and now having null gives
        // true, and null on both sides gives false.
        boolean cambio = !(ahora == null ? startedWith == null : ahora.equals(startedWith));
        // The prompt appears only when the screen was opened from the game and the choice really
        // differs from the starting one.
        if (getIntent().getBooleanExtra(FROM_GAME, false) && cambio) {
            note("The game keeps the driver it started with. Close it and"
                    + " open the app again to use the new one.");
            TextView cerrar = button("Close the game", false);
            cerrar.setOnClickListener(v -> {
                // Closes every activity in this task and then kills this app's own process.
                finishAffinity();
                android.os.Process.killProcess(android.os.Process.myPid());
            });
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(46));
            cp.topMargin = dp(8);
            list.addView(cerrar, cp);
        }
    }

    /**
     * Fila de elección: la fila entera activa la opción y, si hay botón
     * Remove, este borra el driver.
     */
    private void entry(String nombre, String detalle, boolean activo,
                       Runnable usar, Runnable borrar) {
        // The row click always runs usar, so it must not be null. A null borrar leaves out the
        // Remove button.
        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(dp(14), dp(10), dp(8), dp(10));
        // activa: fondo resaltado y borde más grueso
        fila.setBackground(plate(activo ? 0xff1a3352 : SettingsMenu.ROW,
                activo ? 2 : 1, 2));

        // Inactive rows get an empty mark in the same 26dp column, so all names stay aligned.
        TextView tilde = text(activo ? "✓" : "", 18, SettingsMenu.GOLD, true);
        tilde.setGravity(Gravity.CENTER);
        fila.addView(tilde, new LinearLayout.LayoutParams(dp(26),
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(text(nombre, 16,
                activo ? SettingsMenu.GOLD : SettingsMenu.CREAM, activo));
        if (detalle != null && !detalle.isEmpty()) {
            txt.addView(text(detalle, 13, SettingsMenu.DIM, false));
        }
        fila.addView(txt, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        if (borrar != null) {
            TextView x = button("Remove", false);
            x.setOnClickListener(v -> borrar.run());
            fila.addView(x, new LinearLayout.LayoutParams(dp(92), dp(40)));
        }
        fila.setOnClickListener(v -> usar.run());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        list.addView(fila, lp);
    }

    /**
     * Fila "etiqueta — valor ▾"; si lleva botón Remove, va a la derecha.
     */
    private void choiceRow(String nombre, String valor, String detalle,
                           Runnable abrir, Runnable borrar) {
        // Drawn like an inactive entry() row, with the current value added in gold before the
        // optional Remove button.
        LinearLayout fila = new LinearLayout(this);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setPadding(dp(14), dp(10), dp(8), dp(10));
        fila.setBackground(plate(SettingsMenu.ROW, 1, 2));

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.addView(text(nombre, 16, SettingsMenu.CREAM, false));
        if (detalle != null && !detalle.isEmpty()) {
            txt.addView(text(detalle, 13, SettingsMenu.DIM, false));
        }
        fila.addView(txt, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The arrow hints that tapping the row opens the drop-down set up by the caller.
        TextView v = text(valor + "  ▾", 16, SettingsMenu.GOLD, true);
        v.setPadding(dp(10), 0, dp(10), 0);
        fila.addView(v);
        if (borrar != null) {
            TextView x = button("Remove", false);
            x.setOnClickListener(z -> borrar.run());
            fila.addView(x, new LinearLayout.LayoutParams(dp(92), dp(40)));
        }
        // Taps on the Remove button stay on that button, and any other tap on the row runs abrir.
        fila.setOnClickListener(z -> abrir.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(4);
        list.addView(fila, lp);
    }

    /** Menú desplegable para elegir una opción; avisa solo si cambia. */
    private void dropDown(String titulo, String[] opciones, int actual,
                          IntConsumer elegir) {
        // Builds a fresh dialog on each call, and nothing keeps a reference to it once it closes.
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setBackground(plate(PANEL, 2, 0));
        caja.setPadding(dp(10), dp(8), dp(10), dp(10));

        TextView head = text("◆  " + titulo, 18, SettingsMenu.GOLD, true);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(dp(6), dp(4), dp(6), dp(8));
        caja.addView(head);

        for (int i = 0; i < opciones.length; i++) {
            // Only the option at index actual is highlighted, so an index outside the array
            // highlights none.
            boolean activa = i == actual;
            TextView op = text((activa ? "◆  " : "") + opciones[i], 16,
                    activa ? SettingsMenu.GOLD : SettingsMenu.CREAM, activa);
            op.setPadding(dp(14), dp(12), dp(14), dp(12));
            op.setBackground(plate(activa ? 0xff1a3352 : SettingsMenu.ROW,
                    activa ? 2 : 1, 2));
            int idx = i;
            op.setOnClickListener(v -> {
                // Dismisses first, then skips the callback when the current option is picked
                // again, so an unchanged choice writes nothing and does not rebuild.
                dlg.dismiss();
                if (idx != actual) elegir.accept(idx);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(4);
            caja.addView(op, lp);
        }

        dlg.setContentView(caja);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background leaves only the rounded plate visible.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 460dp and 60% of the screen width. On a 2400px-wide screen,
            // 60% is 1440px, and at density 3 with factor 1, 460dp is 1380px, so 1380px wins.
            w.setLayout(Math.min(dp(460),
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.6f)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }

    /**
     * Shows the message on the current status line, in red-orange for errors and cream otherwise.
     */
    private void say(String msg, boolean error) {
        status.setText(msg);
        status.setTextColor(error ? 0xffe07060 : SettingsMenu.CREAM);
        status.setVisibility(View.VISIBLE);
    }

    /** [0] nombre elegido o null; [1] siempre null. */
    private String[] selected() {
        // Callers read only slot 0.
        return new String[] {Drivers.chosen(this), null};
    }

    /**
     * A null dir selects the system driver. If saving fails, the screen is not rebuilt and the
     * error goes to the current status line.
     */
    private void choose(File dir) {
        try {
            Drivers.choose(this, dir);
        } catch (IOException e) {
            say("Could not save it: " + e.getMessage(), true);
            return;
        }
        build();
    }

    private void remove(File dir) {
        try {
            Drivers.remove(this, dir);
        } catch (IOException e) {
            // build() comes first here, because it recreates status hidden; a failed removal may
            // still have taken part of the driver.
            build();
            say("Could not remove it: " + e.getMessage(), true);
            return;
        }
        // On success, the rebuild drops the removed row, and the status line comes back hidden.
        build();
    }

    /** Lossless.dll importado por el usuario (no se incluye con la app). */
    private File losslessDll() {
        return Drivers.losslessDll(this);
    }

    /** Carpeta del juego guardada en carpeta.txt, o null si no hay. */
    private File gameFolder() {
        // Surrounding whitespace is trimmed. A missing or unreadable carpeta.txt, which shows up
        // as an IOException, or a blank one, both give null.
        try {
            String saved = new String(Files.readAllBytes(
                    new File(getFilesDir(), "carpeta.txt").toPath())).trim();
            return saved.isEmpty() ? null : new File(saved);
        } catch (IOException e) {
            return null;
        }
    }

    private void buildLossless() {
        header("Frame generation");
        note("Shows about twice the game's fps (30 → 60) by making a picture"
                + " between each two of the game's. With your own Lossless.dll"
                + " (from Lossless Scaling, Steam, Windows: in the program's"
                + " folder; not included with the app) it uses Lossless Scaling's"
                + " frame generation; without it, or where that can't run, the"
                + " port's own. Takes effect the next time the game starts.");

        // The returned file may not exist, which is why every later use checks isFile().
        File dll = losslessDll();
        File carpeta = gameFolder();
        // Without a saved game folder there is no Ini, no fg_builtin marker and no quality preset
        // row, and the toggle only reports an error.
        Ini game = carpeta != null ? new Ini(carpeta) : null;
        File builtin = carpeta != null ? new File(carpeta, "fg_builtin") : null;
        boolean lsfg = game != null && game.on("lsfg");
        // true si se usa Lossless Scaling: hay dll y no se forzó la integrada
        boolean lossless = dll.isFile() && (builtin == null || !builtin.exists());

        entry("Frame generation",
                (lsfg ? "On" : "Off") + " · " + (lossless ? "Lossless Scaling" : "built-in")
                        + ". Tap to turn it " + (lsfg ? "off." : "on."),
                lsfg, () -> {
                    // Writes the opposite of the value captured at build time, and the rebuild
                    // that follows captures the new one.
                    if (game == null) { say("Choose the game folder first.", true); return; }
                    game.set("lsfg", lsfg ? "0" : "1"); build();
                }, null);

        if (dll.isFile()) {
            // For example, 3,145,728 bytes divided by 1048576 gives "3.0 MB". Locale.ROOT keeps
            // the dot as the decimal sign.
            String peso = String.format(Locale.ROOT, "%.1f MB", dll.length() / 1048576.0);
            String[] gens = new String[] {"Lossless Scaling", "Built-in"};
            choiceRow("Generator", gens[lossless ? 0 : 1],
                    "Lossless Scaling: sharper, heavier on the GPU (Lossless.dll imported, " + peso
                            + "). Built-in: lighter, runs on any GPU.",
                    () -> dropDown("Generator", gens, lossless ? 0 : 1, idx -> {
                        // With no game folder there is nowhere to put the marker, so the choice is
                        // dropped without a write or a rebuild.
                        if (builtin == null) return;
                        // Index 0 (Lossless Scaling) removes the marker. Any other index leaves
                        // fg_builtin as a directory, so an existing directory already counts as
                        // done. A marker that can't be made changes nothing, so the error is
                        // shown without the rebuild that would hide it.
                        if (idx == 0) deleteTree(builtin);
                        else if (!builtin.isDirectory() && !builtin.mkdirs()) {
                            say("Couldn't write to the game folder.", true);
                            return;
                        }
                        build();
                    }),
                    () -> { dll.delete(); build(); });
        }

        if (carpeta != null) {
            // qué escalón está activo
            File f50 = new File(carpeta, "lsfg_flow_50");
            File f100 = new File(carpeta, "lsfg_flow_100");
            // If both markers exist, flow 100 wins. For example, both present gives 2, or Sharp,
            // and neither present gives 0, or Light.
            int nivelActual = f100.exists() ? 2 : f50.exists() ? 1 : 0;
            String[] nombres = new String[] {"Light", "Balanced", "Sharp"};
            // The same three presets are described as flow percentages for Lossless Scaling and as
            // motion fractions for the built-in generator.
            String[] pistas = lossless
                    ? new String[] {"flow 25 %", "flow 50 %", "flow 100 %"}
                    : new String[] {"motion at 1/4", "motion at 1/3", "motion at 1/2"};
            String[] items = new String[3];
            // For example, index 1 with the built-in generator reads "Balanced (motion at 1/3)".
            for (int i = 0; i < 3; i++) items[i] = nombres[i] + " (" + pistas[i] + ")";
            choiceRow("Quality Preset", nombres[nivelActual],
                    "How finely " + (lossless ? "Lossless Scaling" : "the generator")
                            + " follows motion. Higher is sharper with less smearing, and"
                            + " heavier on the GPU (each step about twice the work)."
                            + " Applies at once.",
                    () -> dropDown("Quality Preset", items, nivelActual, idx -> {
                        // Both markers are cleared first so at most one remains. Index 0 (Light)
                        // leaves none. The error is shown after build(), which recreates status.
                        deleteTree(f50); deleteTree(f100);
                        // The && checks bind before the ||, so only the marker for the chosen
                        // index can fail. Index 0 creates nothing and never fails.
                        boolean failed = idx == 1 && !f50.mkdirs() || idx == 2 && !f100.mkdirs();
                        build();
                        if (failed) say("Couldn't write to the game folder.", true);
                    }),
                    null);
        }

        // The label switches to Replace once a dll is in place, and the same picker is used either
        // way.
        TextView imp = button(dll.isFile() ? "Replace Lossless.dll" : "Import Lossless.dll", false);
        imp.setOnClickListener(v -> pickDll());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        lp.topMargin = dp(10);
        list.addView(imp, lp);
    }

    private void pickDll() {
        // Asks the system document picker for any openable file, with no type filter.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // The catch covers phones with no activity that can handle the picker intent.
        try { startActivityForResult(i, PICK_DLL); } catch (ActivityNotFoundException e) {
            say("There's no file picker on this phone.", true);
        }
    }

    /**
     * Passes the current game folder along, which may be null. It runs on the worker thread
     * started in onActivityResult.
     */
    private String importDll(Uri uri) throws IOException {
        return Drivers.importDll(this, uri, gameFolder());
    }

    private void pick() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip", "application/x-zip-compressed",
                "application/octet-stream"});
        try { startActivityForResult(i, PICK); } catch (ActivityNotFoundException e) {
            say("There's no file picker on this phone.", true);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled pick or a result without a URI is ignored without any message.
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // The dll branch returns early, so only PICK results reach the driver import below.
        if (req == PICK_DLL) {
            Uri uri = data.getData();
            say("Importing…", false);
            // Copying the file can be slow, so it runs off the UI thread. The results go back
            // through final copies because the lambda needs effectively final values.
            new Thread(() -> {
                String peso = null; String err = null;
                try { peso = importDll(uri); } catch (IOException e) { err = e.getMessage(); }
                final String ok = peso, error = err;
                runOnUiThread(() -> {
                    // Rebuilds first so the new row or state shows, then reports on the fresh
                    // status line.
                    build();
                    if (ok != null) say("Lossless.dll imported (" + ok + ")."
                            + " Frame generation is on from the next start.", false);
                    else say("Couldn't import it: " + error, true);
                });
            }, "ImportarLossless").start();
            return;
        }
        // Any other request code is ignored.
        if (req != PICK) return;
        Uri uri = data.getData();
        say("Adding…", false);
        new Thread(() -> {
            String name = null; String err = null;
            // An IOException message becomes the error text, and a returned name means success.
            try { name = unpack(uri); } catch (IOException e) { err = e.getMessage(); }
            final String ok = name; final String error = err;
            runOnUiThread(() -> {
                build();
                if (ok != null) say("Added: " + ok + ". Tap it to use it.", false);
                else say("Couldn't add it: " + error, true);
            });
        }, "AgregarDriver").start();
    }

    /**
     * The returned name is what the success message shows.
     */
    private String unpack(Uri uri) throws IOException {
        return Drivers.unpack(this, uri);
    }

    private static void deleteTree(File f) {
        Drivers.deleteTree(f);
    }

    private void header(String t) {
        // Section title in bold gold, followed by a 1dp rule in the edge colour.
        TextView h = text(t, 18, SettingsMenu.GOLD, true);
        h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setPadding(dp(4), dp(16), 0, dp(4));
        list.addView(h);
        list.addView(rule(SettingsMenu.EDGE, 1));
    }

    /**
     * Dim, small explanatory text added straight to the list.
     */
    private void note(String msg) {
        TextView t = text(msg, 13, SettingsMenu.DIM, false);
        t.setPadding(dp(4), dp(8), dp(4), dp(2));
        list.addView(t);
    }

    /** Botón centrado; el principal va en dorado. */
    private TextView button(String label, boolean primary) {
        // The primary button uses dark text on gold, and the others use cream text on dark blue.
        TextView b = text(label, 16, primary ? 0xff06101a : SettingsMenu.CREAM, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(plate(primary ? SettingsMenu.GOLD : 0xff1a3352, 1, 4));
        return b;
    }

    /**
     * Full-width line whose height is given in scaled dp.
     */
    private View rule(int color, int height) {
        View v = new View(this);
        v.setBackgroundColor(color);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(height)));
        return v;
    }

    /**
     * The stroke is always drawn in the edge colour. Stroke width and corner radius are in scaled
     * dp, so 0 gives square corners.
     */
    private GradientDrawable plate(int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setStroke(dp(stroke), SettingsMenu.EDGE);
        d.setCornerRadius(dp(radius));
        return d;
    }

    private TextView text(String t, int sp, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(t);
        // The sp size is multiplied by the shared factor. For example, 16 with a factor of 1.25
        // becomes 20sp.
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * scale());
        v.setTextColor(color);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Factor de tamaño de SettingsMenu, leído una sola vez. */
    private float scale() {
        // Reads the factor once and caches it for every later size.
        if (scale < 0) scale = SettingsMenu.sizeFactor(this);
        return scale;
    }

    /** Pixeles lógicos a físicos, con tamaños escalados. */
    private int dp(int v) {
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v * scale(), getResources().getDisplayMetrics()));
        // Positive sizes never round down to 0px, so 1dp rules stay visible. For example, 1 × 0.4
        // at density 1 gives 0.4, which rounds to 0 and is raised to 1. Zero and negative inputs
        // pass through unchanged.
        return v > 0 ? Math.max(1, px) : px;
    }
}
