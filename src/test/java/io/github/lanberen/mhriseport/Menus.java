package io.github.lanberen.mhriseport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: reads and taps the settings menu's rows in the dialog on top. */
final class Menus {
    private Menus() {}

    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The first TextView in the top dialog showing text (a chosen option's "◆  " aside). */
    static TextView find(String text) {
        return find(top().getWindow().getDecorView(), text);
    }

    /** The first TextView under root showing text (a chosen option's "◆  " aside). */
    static TextView find(View root, String text) {
        return find(root, v -> !(v instanceof EditText)
                && v.getText().toString().replace("◆  ", "").equals(text));
    }

    private static TextView find(View v, Predicate<TextView> wanted) {
        if (v instanceof TextView && wanted.test((TextView) v)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), wanted);
                if (t != null) return t;
            }
        return null;
    }

    /** Types text into the text field of the top dialog. */
    static void type(String text) {
        find(top().getWindow().getDecorView(), v -> v instanceof EditText).setText(text);
    }

    /** Taps the row or button showing text. */
    static void tap(String text) {
        View v = find(text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts());
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Game.idle(10);
    }

    /** Presses and lets go of key in the top dialog. */
    static void press(int key) {
        Dialog dialog = top();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        Game.idle(10);
    }

    /** The activity's Controls, read from its private field. */
    static Controls controls(GameActivity activity) throws Exception {
        Field f = GameActivity.class.getDeclaredField("controls");
        f.setAccessible(true);
        return (Controls) f.get(activity);
    }

    /** The value a row shows beside its name. */
    static String value(String name) {
        ViewGroup line = (ViewGroup) find(name).getParent().getParent();
        return ((TextView) line.getChildAt(1)).getText().toString();
    }

    /** Every text in the top dialog, one a line. */
    static String texts() {
        StringBuilder s = new StringBuilder();
        texts(top().getWindow().getDecorView(), s);
        return s.toString();
    }

    private static void texts(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), s);
    }

    /** Answers the picker the activity started last with file. */
    static void pick(Activity activity, File file) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the main looper while a background job works, until done (at most 5 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            Game.idle(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
