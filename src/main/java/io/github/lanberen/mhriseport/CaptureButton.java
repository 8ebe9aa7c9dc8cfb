package io.github.lanberen.mhriseport;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// The screenshot button, a round window of its own over the game: a tap saves the game's window
// as a PNG under the folder's screenshots/, a drag moves it and the place is kept in mhr.ini.
final class CaptureButton extends View {
    interface Host { File folder(); void moved(int x, int y); void tick(); }

    /** The window's top-left place, written back by the host after it clamps a move. */
    int x, y;

    private final Host host;
    private final Glyphs glyphs = new Glyphs();
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final int slop;
    private boolean held, dragged;
    private float downX, downY;     // where the finger went down, in screen pixels
    private int startX, startY;     // the window's place then
    private static long lastShot;    // the time the last screenshot is named by, in ms

    CaptureButton(Context context, Host host) {
        super(context);
        this.host = host;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Without a stored place it sits a quarter of its size in from the top-right corner.
        Ini ini = new Ini(host.folder());
        int size = size();
        x = number(ini.get("capture_x"), getResources().getDisplayMetrics().widthPixels - size * 5 / 4);
        y = number(ini.get("capture_y"), size / 4);
    }

    private static int number(String value, int otherwise) {
        if (value == null) return otherwise;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The side of the square window: 48 dp. */
    int size() {
        return Math.round(48 * getResources().getDisplayMetrics().density);
    }

    @Override protected void onDraw(Canvas canvas) {
        float c = getWidth() / 2f;
        // At 0.4 of the side, the halo of a pressed disc (out to 1.24r) still fits the window.
        float r = getWidth() * 0.4f;
        glyphs.disc(canvas, c, c, r, held, 255, 0, 1f, false);
        int color = held ? Glyphs.GLOW : Glyphs.INK;
        // A camera: the body, the viewfinder's hump on top, and a lens ringed in the plate's color.
        ink.setColor(color);
        box.set(c - r * 0.55f, c - r * 0.3f, c + r * 0.55f, c + r * 0.4f);
        canvas.drawRoundRect(box, r * 0.1f, r * 0.1f, ink);
        box.set(c - r * 0.22f, c - r * 0.45f, c + r * 0.22f, c - r * 0.2f);
        canvas.drawRoundRect(box, r * 0.06f, r * 0.06f, ink);
        ink.setColor(held ? Glyphs.LIT : Glyphs.WELL);
        canvas.drawCircle(c, c + r * 0.05f, r * 0.24f, ink);
        ink.setColor(color);
        canvas.drawCircle(c, c + r * 0.05f, r * 0.13f, ink);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Screen coordinates, since the window moves under the finger while it drags.
        float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getRawX();
                downY = e.getRawY();
                startX = x;
                startY = y;
                held = true;
                dragged = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // Past the touch slop the press becomes a drag and no longer takes a screenshot.
                if (!dragged && Math.hypot(dx, dy) > slop) dragged = true;
                if (dragged) host.moved(startX + Math.round(dx), startY + Math.round(dy));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                held = false;
                invalidate();
                if (dragged) {
                    Ini ini = new Ini(host.folder());
                    ini.set("capture_x", Integer.toString(x));
                    ini.set("capture_y", Integer.toString(y));
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    capture();
                }
                break;
        }
        return true;
    }

    // Copies the game's window into a bitmap and saves it off the UI thread.
    private void capture() {
        host.tick();
        Activity activity = (Activity) getContext();
        View decor = activity.getWindow().getDecorView();
        File dir = new File(host.folder(), "screenshots");
        // To the millisecond, and later than the last one, so each tap keeps its own file.
        lastShot = Math.max(System.currentTimeMillis(), lastShot + 1);
        File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ROOT)
                .format(new Date(lastShot)) + ".png");
        try {
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            PixelCopy.request(activity.getWindow(), shot, result -> {
                if (result != PixelCopy.SUCCESS) {
                    toast(activity, "Screenshot failed (PixelCopy error " + result + ")");
                    return;
                }
                new Thread(() -> {
                    String msg;
                    dir.mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        msg = shot.compress(Bitmap.CompressFormat.PNG, 100, out)
                                ? "Screenshot saved to " + file.getPath()
                                : "Screenshot failed: the PNG couldn't be written";
                    } catch (IOException ex) {
                        msg = "Screenshot failed: " + ex.getMessage();
                    }
                    String text = msg;
                    activity.runOnUiThread(() -> toast(activity, text));
                }, "Screenshot").start();
            }, getHandler());
        } catch (IllegalArgumentException ex) {
            // No laid-out decor view or no surface to copy from.
            toast(activity, "Screenshot failed: " + ex.getMessage());
        }
    }

    private static void toast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
