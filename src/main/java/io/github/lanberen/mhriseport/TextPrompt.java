/*
 * Builds and shows a modal text-entry dialog styled with SettingsMenu colours and scaled by the
 * user's size factor, then reports the typed text, or null, through a callback. show assembles the
 * panel top to bottom: a title with two coloured rules, the edit field, a helper line that also
 * carries the length error, an optional length note, and the Cancel and OK buttons. A one-element
 * flag shared by the submit path and the dismiss listener makes the callback fire once. The
 * private helpers build styled views and turn scaled dp into pixels.
 */
package io.github.lanberen.mhriseport;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TextPrompt {
    interface Answer { void done(String value); }  // null = cancelled

    private final GameActivity activity;
    /**
     * Read once at construction; it multiplies every sp text size and every dp measurement, so a
     * later size-factor change does not affect this instance.
     */
    private final float scale;

    /**
     * Switches the default title, button labels, length note and minimum-length error to Chinese;
     * the caller's title, hint and subtitle are shown as given.
     */
    private final boolean chinese;

    TextPrompt(GameActivity activity) {
        this(activity, false);
    }

    TextPrompt(GameActivity activity, boolean chinese) {
        this.activity = activity;
        this.chinese = chinese;
        scale = SettingsMenu.sizeFactor(activity);
    }

    /** Show a modal text prompt. maxLen 0 = unlimited. Answer fires once: text, or null if cancelled (incl. Back). */
    void show(String title, String hint, String initial, String subtitle, int minLen, int maxLen,
              boolean password, boolean multiline, Answer answer) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(14));
        panel.setBackground(plate(SettingsMenu.PANEL, 2, 0));

        // title, hint and subtitle must be non-null, since isEmpty is called on each.
        TextView titleView = text(title.isEmpty() ? (chinese ? "输入" : "Type") : title, 20, SettingsMenu.GOLD, true);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(titleView);
        panel.addView(rule(SettingsMenu.RED, 2));
        panel.addView(rule(SettingsMenu.GREEN, 1));

        EditText edit = new EditText(activity);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * scale);
        edit.setTextColor(SettingsMenu.CREAM);
        edit.setHintTextColor(SettingsMenu.DIM);
        edit.setBackground(plate(SettingsMenu.ROW, 1, 2));
        edit.setPadding(dp(10), dp(8), dp(10), dp(8));
        int inputType = password ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : InputType.TYPE_CLASS_TEXT;
        if (multiline) inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        edit.setInputType(inputType);
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        // The filter is installed before setText, so the initial text is also held to maxLen.
        if (maxLen > 0) edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        if (!hint.isEmpty()) edit.setHint(hint);
        edit.setText(initial);
        // Puts the cursor after the initial text.
        edit.setSelection(edit.length());
        LinearLayout.LayoutParams eParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        eParams.setMargins(0, dp(10), 0, dp(4));
        panel.addView(edit, eParams);

        // This line doubles as the error slot: it is hidden when the subtitle is empty, but submit
        // can make it visible.
        TextView helper = text(subtitle, 14, 0xFFE07060, false);
        if (subtitle.isEmpty()) helper.setVisibility(View.GONE);
        panel.addView(helper);

        if (maxLen > 0) {
            // For example, minLen 3 and maxLen 12 give "3 to 12 characters", while minLen 0 or 1
            // gives "Up to 12 characters".
            String limit = minLen > 1 ? (minLen + " to " + maxLen + " characters")
                                      : ("Up to " + maxLen + " characters");
            if (chinese) limit = (minLen > 1 ? (minLen + " 至 ") : "最多 ") + maxLen + " 个字符";
            panel.addView(text(limit, 13, SettingsMenu.DIM, false));
        }

        // An array, so the lambdas can change the flag they capture.
        final boolean[] done = {false};
        final Runnable submit = () -> {
            String value = edit.getText().toString();
            // A negative minLen counts as 0, so any text passes. With minLen 4, "abc" shows the
            // error and returns; the dialog stays open and no answer is sent.
            if (value.length() < Math.max(minLen, 0)) {
                helper.setText(chinese ? ("至少需要 " + minLen + " 个字符。") : ("It needs at least " + minLen + " characters."));
                helper.setVisibility(View.VISIBLE);
                return;
            }
            // The flag is set before dismiss so the dismiss listener does not also report null.
            done[0] = true;
            answer.done(value);
            dialog.dismiss();
        };
        edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) { submit.run(); return true; }
            return false;
        });

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setPadding(0, dp(12), 0, 0);
        TextView cancel = button(chinese ? "取消" : "Cancel", false);
        // cancel() ends in the dismiss listener, which answers null.
        cancel.setOnClickListener(v -> dialog.cancel());
        TextView ok = button(chinese ? "确定" : "OK", true);
        ok.setOnClickListener(v -> submit.run());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, dp(46), 1f);
        cp.setMargins(dp(4), 0, dp(4), 0);
        buttons.addView(cancel, cp);
        // Each button gets its own copy of the params, and the equal weights split the row in
        // half.
        buttons.addView(ok, new LinearLayout.LayoutParams(cp));
        panel.addView(buttons);

        // Back / outside cancels: anything not completed answers null exactly once.
        dialog.setOnDismissListener(d -> {
            if (!done[0]) { done[0] = true; answer.done(null); }
        });

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // The width is 85% of the screen, capped at 620 scaled dp. For example, a
            // 1000-pixel-wide screen gives 850 pixels unless dp(620) is smaller.
            int width = Math.min(dp(620), (int) (metrics.widthPixels * 0.85f));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The keyboard opens with the dialog, and the window pans instead of resizing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        dialog.show();
        edit.requestFocus();
    }

    private TextView button(String label, boolean fill) {
        // The filled OK button uses dark text on gold; the other button uses cream text on dark
        // blue.
        TextView view = text(label, 16, fill ? 0xFF06101A : SettingsMenu.CREAM, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(plate(fill ? SettingsMenu.GOLD : 0xFF1A3352, 1, 4));
        view.setFocusable(true);
        return view;
    }

    private View rule(int color, int heightDp) {
        View rule = new View(activity);
        rule.setBackgroundColor(color);
        rule.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(heightDp)));
        return rule;
    }

    private GradientDrawable plate(int color, int strokeDp, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(dp(strokeDp), SettingsMenu.EDGE);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private TextView text(String value, int spSize, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize * scale);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private int dp(int value) {
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value * scale,
                activity.getResources().getDisplayMetrics()));
        // A positive size never rounds below one pixel, so thin rules and strokes stay visible;
        // zero stays zero, as for the unrounded panel in plate.
        return value > 0 ? Math.max(1, px) : px;
    }
}
