package io.github.lanberen.mhriseport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

// SKELETON: compile placeholder, to be written by issues 3 to 8.
final class SettingsMenu {
    static final int GOLD = 0xffe8c872, CREAM = 0xfff4ead2, ROW = 0xff101c2a, RED = 0xffb03a2e,
            GREEN = 0xff3a8a4a, DIM = 0xff9aa4b0, EDGE = 0xff2c4058, PANEL = 0xff0a121c;
    static String saveMessage;
    static File gameFolder(Context c) {
        try {
            String p = new String(Files.readAllBytes(new File(c.getFilesDir(), "carpeta.txt").toPath())).trim();
            return p.isEmpty() ? null : new File(p);
        } catch (Exception e) { return null; }
    }
    static boolean usesChinese(Context c) { return false; }
    static void applyTheme(Activity a) { }
    static float sizeFactor(Context c) { return 1f; }
    SettingsMenu(GameActivity activity, Controls controls) { }
    void show() { }
    void askRestart() { }
    void editControl(Controls.Ctl ctl) { }
    void editCombo(int slot) { }
    void handleEditControl(int index, Controls.Ctl ctl, TextView value, Dialog dialog, View view) { }
}
