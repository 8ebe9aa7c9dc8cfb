/*
 * Renders the overlay's on-screen controls with Android's Canvas: round discs, shaped bodies,
 * shoulder bars, directional pads, stick wells and a set of numbered single-color icons. The
 * drawing methods callers use, such as face, shoulder, small, dpad, stick, custom and combo, first
 * lay down a base through disc or body. They then put a glyph, label or bitmap on top through
 * icon, label, gear or drawPicture. Colors are scaled through withAlpha or fade, so one alpha
 * argument fades a whole control together. One instance shares four paints, a scratch Path and a
 * RectF across all calls, and each call overwrites their colors, strokes and bounds, so one call
 * must finish before the next begins. The hint field is read by face, shoulder and combo and stays
 * in effect until the caller changes it.
 */
package io.github.lanberen.mhriseport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Draws the overlay's buttons, pads and sticks onto a canvas, either from
 * geometry or from a given image.
 */
final class Glyphs {

    /**
     * Fill of a pressed plate, disc or body, and of the gear hub on a pressed button.
     */
    static final int LIT = 0xff1d4e86;

    /**
     * Idle fill for discs, bodies, stick wells and gear hubs when no accent color is given.
     */
    static final int WELL = 0xff0c1622;
    /**
     * Fill of the d-pad's cross when no image is given; ARM_LIT paints the held spokes over it.
     */
    static final int ARM = 0xff101c29;
    static final int ARM_LIT = 0xff2a6cb0;
    /**
     * Idle color of labels and icons; GLOW replaces it on lit controls and also draws the halo
     * around held ones.
     */
    static final int INK = 0xfff4f8ff;
    static final int CREAM = 0xffeaf4ff;
    /**
     * Thin inner rim stroke, and the knob rim and side mark of idle controls.
     */
    static final int RING = 0xff5db0ff;
    static final int GLOW = 0xff8fd4ff;
    static final int GOLD = 0xff7cc4ff;
    /**
     * Used at low opacity for the gloss arc, the body highlight line and the bezel ticks.
     */
    static final int SHINE = 0xffdceeff;
    static final int BRONZE = 0xff4a9bea;
    /**
     * Wide outer rim stroke, faded more when idle than when pressed.
     */
    static final int RIM = 0xff2f7fd6;
    static final int DEEP = 0xff07101a;
    static final int WINE = 0xff0e1826;

    // How faded the hint icon beside a button's label reads.
    static final float HINT_OPACITY = 0.7f;

    /** The icon id drawn beside a button's label; zero for none. */
    int hint;

    /**
     * Shared paints: fill paints plates, bodies and shadows, edge strokes rims, rings and outlined
     * icons, and ink fills glyphs. Each method sets the color and width it needs before drawing,
     * overwriting what earlier calls left.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path reused by the glyph and icon code; the body outlines in shoulder, custom and
     * combo are built in their own Path instead.
     */
    private final Path path = new Path();
    /**
     * Paint for bitmaps; its alpha is set before each bitmap draw and its color filter is cleared
     * at the end of drawPicture, so a dimmed image does not dim the next one.
     */
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch rectangle for circles, arcs and bitmap bounds; fitted() stores its result here and
     * drawPicture() and fittedBox() read it back, so nothing may set it in between.
     */
    private final RectF box = new RectF();

    Glyphs() {
        // Sets each paint's style, caps, alignment and typeface once; the drawing methods
        // afterwards change color, stroke width and text size and leave these settings in place.
        fill.setStyle(Paint.Style.FILL);
        edge.setStyle(Paint.Style.STROKE);
        ink.setStyle(Paint.Style.FILL);
        ink.setStrokeCap(Paint.Cap.ROUND);
        ink.setStrokeJoin(Paint.Join.ROUND);
        // Centre alignment lets label() pass the centre x straight to drawText.
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    // Scales the color's own alpha by alpha out of 0..255.
    private static int withAlpha(int color, int alpha) {
        // Only the top byte changes and the RGB bits pass through. Example: a color at alpha 255
        // with alpha 128 gives 255*128/255 = 128; a color already at alpha 128 with alpha 128
        // gives 64. The product is at most 65025 for inputs in 0..255, well inside int range.
        return ((color >>> 24) * alpha / 255) << 24 | (color & 0x00ffffff);
    }

    /**
     * Multiplies the caller's alpha by factor, rounds and clamps it to 0..255, then hands it to
     * withAlpha. Example: alpha 200 with factor 0.72 gives 144, so an opaque color ends at alpha
     * 144; a factor above 1 cannot push past 255.
     */
    private static int fade(int color, int alpha, float factor) {
        return withAlpha(color, Math.max(0, Math.min(255, Math.round(alpha * factor))));
    }

    // Sets the fill and rim of a button plate for its idle or pressed state.
    private void plate(int alpha, boolean pressed, float rim) {
        // Pressed plates use LIT at 92% of alpha and idle ones WELL at 72%; the rim is RING at
        // full alpha with the given stroke width. Only custom() calls this, before drawing an
        // image onto the plate.
        fill.setColor(fade(pressed ? LIT : WELL, alpha, pressed ? 0.92f : 0.72f));
        edge.setColor(withAlpha(RING, alpha));
        edge.setStrokeWidth(rim);
    }

    private int inkColor(int alpha, boolean lit) {
        // Glyph and label color: GLOW when lit, INK otherwise, both at the given alpha.
        return withAlpha(lit ? GLOW : INK, alpha);
    }

    // Centred bold text with a drop shadow.
    private void label(Canvas canvas, String text, float cx, float cy, float size, int color) {
        this.text.setTextSize(size);
        Paint.FontMetrics metrics = this.text.getFontMetrics();
        // Canvas draws text from its baseline, so the baseline is moved down by half of ascent
        // plus descent to put the glyphs' middle on cy. Example: ascent -20 and descent 6 give
        // (-20+6)/2 = -7, so the baseline sits at cy + 7.
        float center = cy - (metrics.ascent + metrics.descent) / 2f;
        // A faint drop shadow keeps the letter legible on busy backgrounds.
        this.text.setColor(((color >>> 24) * 0xcc / 255) << 24);
        // The shadow is black, with alpha 0xcc/255 (about 80%) of the text color's, and is offset
        // right and down in proportion to the text size before the real text is drawn over it.
        canvas.drawText(text, cx + size * 0.04f, center + size * 0.05f, this.text);
        this.text.setColor(color);
        canvas.drawText(text, cx, center, this.text);
    }

    /** A filled diamond with the given half size. */
    private void diamond(Canvas canvas, float cx, float cy, float half, int color) {
        // Builds the outline in the shared path and replaces whatever it held; dpad() calls this
        // for its hub mark once the cross path is no longer needed.
        path.reset();
        path.moveTo(cx, cy - half);
        path.lineTo(cx + half, cy);
        path.lineTo(cx, cy + half);
        path.lineTo(cx - half, cy);
        path.close();
        ink.setColor(color);
        canvas.drawPath(path, ink);
    }

    /**
     * A round pressable disc. {@code edgeScale} scales the rim, zero leaving
     * it out, and {@code bezel} adds four short ticks on the rim's diagonals.
     */
    void disc(Canvas canvas, float cx, float cy, float r, boolean pressed,
                      int alpha, int accent, float edgeScale, boolean bezel) {
        // Drop shadow: a black circle 2% larger and shifted down by 6% of r, at 35% of alpha,
        // drawn first so the body covers all but its lower edge.
        fill.setColor(fade(0xff000000, alpha, 0.35f));
        canvas.drawCircle(cx, cy + r * 0.06f, r * 1.02f, fill);

        // Body fill: pressed wins over accent. LIT or a nonzero accent is kept at 90% of alpha,
        // while the default WELL is thinner at 66%, so an accent of zero means no accent.
        fill.setColor(fade(pressed ? LIT : (accent != 0 ? accent : WELL), alpha,
                pressed ? 0.9f : accent != 0 ? 0.9f : 0.66f));
        canvas.drawCircle(cx, cy, r, fill);

        // The gloss goes on before the rims, so the rim strokes sit on top of it.
        shine(canvas, cx, cy, r, alpha);
        if (edgeScale > 0f) {
            // Two rims: a wide, faint RIM band just outside the body at 1.04r, then a thin RING or
            // GLOW line at 0.98r. edgeScale multiplies both widths, so 0.5 halves them.
            edge.setColor(fade(RIM, alpha, pressed ? 0.55f : 0.28f));
            edge.setStrokeWidth(r * 0.09f * edgeScale);
            canvas.drawCircle(cx, cy, r * 1.04f, edge);
            edge.setColor(withAlpha(pressed ? GLOW : RING, alpha));
            edge.setStrokeWidth(r * 0.045f * edgeScale);
            canvas.drawCircle(cx, cy, r * 0.98f, edge);
            if (bezel) {
                // Four short ticks on the diagonals of the rim.
                for (int i = 0; i < 4; i++) {
                    // Angles 45°, 135°, 225° and 315°; with the canvas y axis pointing down, 45°
                    // is the lower right. Each tick runs radially from 0.88r to 0.98r.
                    double angle = i * Math.PI * 0.5 + Math.PI / 4d;
                    float ux = (float) Math.cos(angle);
                    float uy = (float) Math.sin(angle);
                    edge.setStrokeWidth(r * 0.05f * edgeScale);
                    edge.setColor(fade(SHINE, alpha, 0.55f));
                    canvas.drawLine(cx + ux * r * 0.88f, cy + uy * r * 0.88f,
                            cx + ux * r * 0.98f, cy + uy * r * 0.98f, edge);
                }
            }
        }
        // The halo reaches 1.2r plus half its stroke, so a pressed disc needs room beyond r in the
        // caller's layout.
        if (pressed) {
            glow(canvas, cx, cy, r, alpha);
        }
    }

    // A glossy arc across the upper left of a disc.
    private void shine(Canvas canvas, float cx, float cy, float r, int alpha) {
        // Android measures arc angles clockwise from the positive x axis, so a start of 200° with
        // an 80° sweep covers 200° to 280° of a ring at 0.82r.
        edge.setColor(fade(SHINE, alpha, 0.22f));
        edge.setStrokeWidth(r * 0.06f);
        box.set(cx - r * 0.82f, cy - r * 0.82f, cx + r * 0.82f, cy + r * 0.82f);
        canvas.drawArc(box, 200f, 80f, false, edge);
    }

    // The halo drawn around a held control.
    private void glow(Canvas canvas, float cx, float cy, float r, int alpha) {
        // Two rings outside the control: a stronger one at 1.1r with 60% of alpha, then a fainter,
        // wider one at 1.2r with 20%.
        edge.setColor(fade(GLOW, alpha, 0.6f));
        edge.setStrokeWidth(r * 0.07f);
        canvas.drawCircle(cx, cy, r * 1.1f, edge);
        edge.setColor(fade(GLOW, alpha, 0.2f));
        edge.setStrokeWidth(r * 0.08f);
        canvas.drawCircle(cx, cy, r * 1.2f, edge);
    }

    // The raised body of a non-round button, shaped by the caller.
    private void body(Canvas canvas, Path shape, float rx, boolean pressed, int alpha, int accent, float edgeScale) {
        // The shadow is the same shape moved down by 7% of rx; save and restore keep that
        // translation off the body drawn next.
        canvas.save();
        canvas.translate(0f, rx * 0.07f);
        fill.setColor(fade(0xff000000, alpha, 0.35f));
        canvas.drawPath(shape, fill);
        canvas.restore();
        // Same fill rule as disc(): pressed LIT at 90%, else an accent at 90% or WELL at 66%.
        fill.setColor(pressed ? fade(LIT, alpha, 0.9f)
                : fade(accent != 0 ? accent : WELL, alpha, accent != 0 ? 0.9f : 0.66f));
        canvas.drawPath(shape, fill);
        if (edgeScale > 0f) {
            edge.setColor(fade(RIM, alpha, pressed ? 0.55f : 0.28f));
            // Rim widths scale with rx, which callers pass as half the body's height, so taller
            // bodies get thicker rims.
            edge.setStrokeWidth(rx * 0.12f * edgeScale);
            canvas.drawPath(shape, edge);
            edge.setColor(withAlpha(pressed ? GLOW : RING, alpha));
            edge.setStrokeWidth(rx * 0.05f * edgeScale);
            canvas.drawPath(shape, edge);
        }
        RectF bounds = new RectF();
        // Bounds come from the shape itself, so the highlight follows whatever rectangle or cut
        // outline the caller built.
        shape.computeBounds(bounds, true);
        canvas.save();
        canvas.clipPath(shape);
        edge.setColor(fade(SHINE, alpha, 0.16f));
        edge.setStrokeWidth(rx * 0.08f);
        float top = rx * 0.22f;
        canvas.drawLine(bounds.left + top * 1.5f, bounds.top + top, bounds.right - top * 1.5f, bounds.top + top, edge);
        canvas.restore();
    }

    private int hinted(int color) {
        // Scales a color's alpha by the hint opacity: 255 × 0.7 = 178.5 rounds to 179, so an
        // opaque color ends at alpha 179 and a color at alpha 128 ends at 128*179/255 = 89.
        return withAlpha(color, Math.round(255 * HINT_OPACITY));
    }

    /** A round face button with its label, and the hint icon above it when set. */
    void face(Canvas canvas, float cx, float cy, float r, String cap, boolean pressed, int alpha) {
        // Face buttons always get a full rim and the bezel ticks, and never an accent.
        disc(canvas, cx, cy, r, pressed, alpha, 0, 1f, true);
        int color = inkColor(alpha, pressed);
        // With a hint, the icon takes the upper part and the label shrinks to 0.36r below centre;
        // without one, the label alone fills 0.95r.
        if (hint > 0) {
            icon(canvas, cx, cy - r * 0.14f, r * 0.42f, hint, hinted(color));
            label(canvas, cap, cx, cy + r * 0.52f, r * 0.36f, color);
        } else {
            label(canvas, cap, cx, cy, r * 0.95f, color);
        }
    }

    /**
     * The crosshair icon with four arrows pointing outward around it, and an
     * optional letter below.
     */
    void aimHint(Canvas canvas, float cx, float cy, float r, int alpha, String letter) {
        // Icon 9 is the crosshair drawn by icon(); it and the arrows share one color, INK at the
        // given alpha.
        int color = withAlpha(INK, alpha);
        icon(canvas, cx, cy, r * 0.45f, 9, color);

        ink.setColor(color);
        // i selects the direction: 0 right, 1 down, 2 left, 3 up. Each arrow's tip is at 0.95r and
        // its base at 0.72r, spread ±0.13r across the direction by swapping dx and dy. Example:
        // for i = 0 the base corners are (cx+0.72r, cy+0.13r) and (cx+0.72r, cy-0.13r).
        for (int i = 0; i < 4; i++) {
            float dx = i == 0 ? 1f : i == 2 ? -1f : 0f;
            float dy = i == 1 ? 1f : i == 3 ? -1f : 0f;
            float tipx = cx + dx * r * 0.95f;
            float tipy = cy + dy * r * 0.95f;
            float len = r * 0.72f;
            float half = r * 0.13f;
            path.reset();
            path.moveTo(tipx, tipy);
            path.lineTo(cx + dx * len - dy * half, cy + dy * len + dx * half);
            path.lineTo(cx + dx * len + dy * half, cy + dy * len - dx * half);
            path.close();
            canvas.drawPath(path, ink);
        }
        // The letter sits 1.35r below centre, outside the radius r that bounds the arrows.
        if (letter != null) {
            label(canvas, letter, cx, cy + r * 1.35f, r * 0.30f, color);
        }
    }

    /**
     * A shoulder button of the given full width and height. {@code angled}
     * cuts its outer top corner; otherwise it is a fully rounded bar with a
     * small triangle pointing to its side.
     */
    void shoulder(Canvas canvas, float cx, float cy, float width, float height,
                          String label, boolean angled, boolean left, boolean pressed, int alpha) {
        Path shape = new Path();
        // Edges of the bar, taken from its centre and full size.
        float left0 = cx - width / 2f;
        float right0 = cx + width / 2f;
        float top0 = cy - height / 2f;
        float bottom0 = cy + height / 2f;
        float inset;
        if (angled) {
            // One outer top corner is cut straight, the others are rounded.
            float cut = height * 0.42f;
            inset = height * 0.28f;
            // A left shoulder gets the cut at its top-left and a right one at its top-right. The
            // cut spans 0.42 of the height on both edges, and the rounded corners use 0.28 of it.
            // In the left branch close() draws the cut; in the right branch the cut is the first
            // lineTo.
            if (left) {
                shape.moveTo(left0 + cut, top0);
                shape.lineTo(right0 - inset, top0);
                shape.quadTo(right0, top0, right0, top0 + inset);
                shape.lineTo(right0, bottom0 - inset);
                shape.quadTo(right0, bottom0, right0 - inset, bottom0);
                shape.lineTo(left0 + inset, bottom0);
                shape.quadTo(left0, bottom0, left0, bottom0 - inset);
                shape.lineTo(left0, top0 + cut);
            } else {
                shape.moveTo(right0 - cut, top0);
                shape.lineTo(right0, top0 + cut);
                shape.lineTo(right0, bottom0 - inset);
                shape.quadTo(right0, bottom0, right0 - inset, bottom0);
                shape.lineTo(left0 + inset, bottom0);
                shape.quadTo(left0, bottom0, left0, bottom0 - inset);
                shape.lineTo(left0, top0 + inset);
                shape.quadTo(left0, top0, left0 + inset, top0);
            }
            shape.close();
        } else {
            // A corner radius of half the height turns the bar into a pill with fully round ends.
            inset = height * 0.5f;
            box.set(left0, top0, right0, bottom0);
            shape.addRoundRect(box, inset, inset, Path.Direction.CW);
        }
        // rx is half the height, which sets the body's shadow offset, rim widths and highlight
        // inset.
        body(canvas, shape, height / 2f, pressed, alpha, 0, 1f);

        int color = inkColor(alpha, pressed);
        if (!angled) {
            // A small triangle pointing outward marks the side.
            float dir = left ? -1f : 1f;
            // dir is -1 for a left shoulder, so the mark sits 0.34 of the width left of centre and
            // its tip points further left; a right shoulder mirrors this.
            float anchor = cx + width * dir * 0.34f;
            float mark = height * 0.17f;
            path.reset();
            path.moveTo(anchor + dir * mark * 0.8f, cy);
            path.lineTo(anchor - dir * mark * 0.3f, cy - mark);
            path.lineTo(anchor - dir * mark * 0.3f, cy + mark);
            path.close();
            ink.setColor(withAlpha(pressed ? GLOW : RING, alpha));
            canvas.drawPath(path, ink);
            // The label shifts away from the mark.
            cx -= dir * width * 0.07f;
        }
        if (hint > 0) {
            // The hint icon and the label sit side by side.
            float dir = left ? 1f : -1f;
            float symbol = angled ? height * 0.3f : height * 0.32f;
            icon(canvas, cx - dir * height * 0.3f, cy, symbol, hint, hinted(color));
            // The String parameter named label does not hide the label method, since Java looks up
            // method names apart from variable names.
            label(canvas, label, cx + dir * height * 0.42f, cy, height * 0.36f, color);
        } else {
            label(canvas, label, cx, cy, height * 0.55f, color);
        }
    }

    /**
     * Symbols small() can draw; L3 and R3 share one drawing and differ only in their text.
     */
    enum Small {MINUS, PLUS, MENU, L3, R3}

    /** A small round button: minus, plus, menu or a stick click. */
    void small(Canvas canvas, float cx, float cy, float r, Small symbol, boolean pressed, int alpha) {
        // Small buttons get the rim but no bezel ticks.
        disc(canvas, cx, cy, r, pressed, alpha, 0, 1f, false);
        int color = inkColor(alpha, pressed);
        ink.setColor(color);
        // The bar spans ±0.46r and is 0.15r thick with fully round ends; PLUS reuses it and adds
        // the same bar upright.
        float arm = r * 0.46f;
        float bar = r * 0.15f;
        // A null symbol throws NullPointerException here, as any switch on a null enum does in
        // Java.
        switch (symbol) {
            case MINUS:
                box.set(cx - arm, cy - bar / 2f, cx + arm, cy + bar / 2f);
                canvas.drawRoundRect(box, bar / 2f, bar / 2f, ink);
                break;
            case MENU:
                // The gear's hub is drawn in the plate's own color, LIT or WELL, so it reads as a
                // hole through the teeth.
                gear(canvas, cx, cy, r * 0.56f, color, pressed ? LIT : WELL, alpha);
                break;
            case PLUS:
                box.set(cx - arm, cy - bar / 2f, cx + arm, cy + bar / 2f);
                canvas.drawRoundRect(box, bar / 2f, bar / 2f, ink);
                box.set(cx - bar / 2f, cy - arm, cx + bar / 2f, cy + arm);
                canvas.drawRoundRect(box, bar / 2f, bar / 2f, ink);
                break;
            case L3:
            case R3: {
                // A little stick silhouette, ring and knob, with its name beneath.
                edge.setColor(color);
                edge.setStrokeWidth(r * 0.08f);
                // The ring and knob sit 0.2r above centre, leaving room for the 0.42r label at
                // 0.42r below.
                canvas.drawCircle(cx, cy - r * 0.2f, r * 0.32f, edge);
                canvas.drawCircle(cx, cy - r * 0.2f, r * 0.12f, ink);
                label(canvas, symbol == Small.L3 ? "L3" : "R3", cx, cy + r * 0.42f, r * 0.42f, color);
                break;
            }
        }
    }

    /**
     * The aim toggle: a disc with the crosshair and whether it is on. The
     * disc is lit while {@code enabled} or {@code active}.
     */
    void aimToggle(Canvas canvas, float cx, float cy, float r, boolean enabled,
                   boolean active, int alpha) {
        // The disc lights when the toggle is on or currently held, so an active but disabled
        // toggle still shows lit.
        disc(canvas, cx, cy, r, enabled || active, alpha, 0, 1f, false);
        // When disabled, the crosshair and OFF are drawn at 55% of alpha.
        int color = enabled ? withAlpha(INK, alpha) : fade(INK, alpha, 0.55f);
        icon(canvas, cx, cy - r * 0.16f, r * 0.42f, 9, color);
        label(canvas, enabled ? "ON" : "OFF", cx, cy + r * 0.52f, r * 0.30f, color);
    }

    /**
     * Draws a filled gear of radius r with a hub circle of 0.34r on top. color is used as given,
     * while hub is first scaled by alpha, so callers pass color already faded.
     */
    void gear(Canvas canvas, float cx, float cy, float r, int color, int hub, int alpha) {
        // Sixteen segments alternating long and short form the teeth.
        path.reset();
        int segments = 16;
        for (int i = 0; i < segments; i++) {
            // Segment i covers the 22.5° from a0 to a1, centred on i × 22.5°; even segments are
            // teeth at r and odd ones are gaps at 0.76r, which gives eight teeth. Each segment
            // adds its two end points at one radius, and the lineTo into the next segment draws
            // the radial flank.
            double a0 = i * 2d * Math.PI / segments - Math.PI / segments;
            double a1 = a0 + Math.PI / (segments / 2d);
            float far = i % 2 == 0 ? r : r * 0.76f;
            float outX = cx + (float) Math.cos(a0) * far;
            float outY = cy + (float) Math.sin(a0) * far;
            if (i == 0) {
                path.moveTo(outX, outY);
            } else {
                path.lineTo(outX, outY);
            }
            path.lineTo(cx + (float) Math.cos(a1) * far, cy + (float) Math.sin(a1) * far);
        }
        path.close();
        ink.setColor(color);
        canvas.drawPath(path, ink);
        // The hub circle covers the centre in the hub color, which callers match to the button
        // fill.
        ink.setColor(withAlpha(hub, alpha));
        canvas.drawCircle(cx, cy, r * 0.34f, ink);
    }

    /**
     * A directional pad, drawn as a cross or from an image. {@code spokes}
     * holds the held directions as bits: 1 up, 2 down, 4 left, 8 right.
     */
    void dpad(Canvas canvas, float cx, float cy, float r, int spokes, int alpha, int accent,
                      float edgeScale, Bitmap image, boolean fit) {
        // A fitted image replaces the whole pad, with no disc, cross or arrows, and is dimmed
        // while any direction is held.
        if (image != null && fit) {
            // The image is drawn whole, fitted to the pad.
            fitted(image, cx, cy, r);
            // fitted() must run first because drawPicture() draws into the box it sets.
            drawPicture(canvas, image, alpha, spokes != 0);
            return;
        }
        // The base disc is never drawn pressed; held directions show through the lit spokes and
        // the halo instead.
        disc(canvas, cx, cy, r, false, alpha, accent, edgeScale, false);
        // Arms are 0.6r wide (±0.30r) and reach 0.78r from centre; crossPath leaves the outline in
        // the shared path for both the clip and the plain fill.
        float arm = r * 0.30f;
        float tip = r * 0.78f;
        crossPath(cx, cy, arm, tip);
        if (image != null) {
            // The cross doubles as the mask for the image.
            canvas.save();
            canvas.clipPath(path);
            // The image is stretched over the full 2r square without keeping its aspect, and only
            // the part under the cross shows.
            box.set(cx - r, cy - r, cx + r, cy + r);
            imagePaint.setAlpha(alpha);
            canvas.drawBitmap(image, null, box, imagePaint);
            canvas.restore();
        } else {
            ink.setColor(fade(ARM, alpha, 0.55f));
            canvas.drawPath(path, ink);
        }

        // Held spokes light the arm from the hub edge at arm out to the tip. Over an image they
        // use half the alpha so the picture stays visible; integer division means alpha 255
        // becomes 127.
        fill.setColor(fade(ARM_LIT, image != null ? alpha / 2 : alpha, 0.85f));
        // Bits map to 1 up, 2 down, 4 left and 8 right, and any combination can be lit at once,
        // opposite directions included.
        if ((spokes & 1) != 0) {
            box.set(cx - arm, cy - tip, cx + arm, cy - arm);
            canvas.drawRect(box, fill);
        }
        if ((spokes & 2) != 0) {
            box.set(cx - arm, cy + arm, cx + arm, cy + tip);
            canvas.drawRect(box, fill);
        }
        if ((spokes & 4) != 0) {
            box.set(cx - tip, cy - arm, cx - arm, cy + arm);
            canvas.drawRect(box, fill);
        }
        if ((spokes & 8) != 0) {
            box.set(cx + arm, cy - arm, cx + tip, cy + arm);
            canvas.drawRect(box, fill);
        }
        // The halo also runs at half alpha and is drawn once for any set of held directions.
        if (spokes != 0) {
            glow(canvas, cx, cy, r, alpha / 2);
        }
        // With an image, the hub mark and the arrows are left off.
        if (image != null) {
            return;
        }
        // The hub's four-way mark.
        diamond(canvas, cx, cy, arm * 0.34f, fade(INK, alpha, 0.85f));

        // Each spoke's own arrow, lit and pushed out while held.
        for (int i = 0; i < 4; i++) {
            // Index i matches bit 1 << i, so the order is up, down, left, right, as in spokes.
            // Example with r = 100: arm 30, barb 18.6, reach 68 idle or 72 held, roots 68 - 22.32
            // = 45.68, so an idle up arrow has its tip 68 above centre and a base 37.2 wide at
            // 45.68.
            boolean on = (spokes & (1 << i)) != 0;
            float dx = i == 2 ? -1f : i == 3 ? 1f : 0f;
            float dy = i == 0 ? -1f : i == 1 ? 1f : 0f;
            float barb = arm * 0.62f;
            float reach = r * (on ? 0.72f : 0.68f);
            float roots = reach - barb * 1.2f;
            path.reset();
            path.moveTo(cx + dx * reach, cy + dy * reach);
            path.lineTo(cx + dx * roots + dy * barb, cy + dy * roots + dx * barb);
            path.lineTo(cx + dx * roots - dy * barb, cy + dy * roots - dx * barb);
            path.close();
            ink.setColor(inkColor(alpha, on));
            canvas.drawPath(path, ink);
        }
    }

    private void crossPath(float cx, float cy, float arm, float tip) {
        // Traces the plus outline clockwise through twelve corners, starting at the top arm's left
        // end; arm is each arm's half-width and tip its reach from centre.
        path.reset();
        path.moveTo(cx - arm, cy - tip);
        path.lineTo(cx + arm, cy - tip);
        path.lineTo(cx + arm, cy - arm);
        path.lineTo(cx + tip, cy - arm);
        path.lineTo(cx + tip, cy + arm);
        path.lineTo(cx + arm, cy + arm);
        path.lineTo(cx + arm, cy + tip);
        path.lineTo(cx - arm, cy + tip);
        path.lineTo(cx - arm, cy + arm);
        path.lineTo(cx - tip, cy + arm);
        path.lineTo(cx - tip, cy - arm);
        path.lineTo(cx - arm, cy - arm);
        path.close();
    }

    /**
     * A stick well with its knob pushed by {@code (dx, dy)}, where
     * {@code (1, 0)} is right. {@code shape} sets the well's corner rounding:
     * round up to 1, 2 rounded, anything else nearly square. {@code knob} is
     * an optional image for the knob; {@code fit} draws it whole instead of
     * clipped to a circle.
     */
    void stick(Canvas canvas, float cx, float cy, float r, float dx, float dy,
                       boolean active, boolean bound, int alpha, int shape, int accent,
                       float edgeScale, Bitmap knob, boolean fit) {
        float corner;
        // shape 1 or below gives a corner equal to r, which turns the 2r square into a circle; 2
        // gives 0.38r and any other value 0.08r.
        if (shape <= 1) {
            corner = r;
        } else if (shape == 2) {
            corner = r * 0.38f;
        } else {
            corner = r * 0.08f;
        }
        float left = cx - r;
        float top = cy - r;
        float right = cx + r;
        float bottom = cy + r;
        box.set(left, top, right, bottom);
        // An accent fills at 70% in every state; otherwise WELL deepens from 32% to 50% of alpha
        // while active.
        fill.setColor(accent != 0 ? fade(accent, alpha, 0.7f) : fade(WELL, alpha, active ? 0.5f : 0.32f));
        canvas.drawRoundRect(box, corner, corner, fill);
        if (edgeScale > 0f) {
            edge.setColor(fade(RIM, alpha, active ? 0.5f : 0.25f));
            edge.setStrokeWidth(r * 0.08f * edgeScale);
            canvas.drawRoundRect(box, corner, corner, edge);
            edge.setColor(withAlpha(RING, alpha));
            edge.setStrokeWidth(r * 0.03f * edgeScale);
            // Each inner outline is inset and its corner shrunk by the same amount, never below
            // zero, so the rings stay concentric with the well. Example r = 100, round well:
            // corner 100, the thin ring at inset 2 gets corner 98, and the guide at inset 20 gets
            // 80.
            float rimInset = r * 0.02f;
            box.set(left + rimInset, top + rimInset, right - rimInset, bottom - rimInset);
            canvas.drawRoundRect(box, Math.max(0f, corner - rimInset), Math.max(0f, corner - rimInset), edge);
            edge.setColor(fade(RING, alpha, 0.3f));
            edge.setStrokeWidth(r * 0.015f * edgeScale);
            float innerInset = r * 0.2f;
            box.set(left + innerInset, top + innerInset, right - innerInset, bottom - innerInset);
            canvas.drawRoundRect(box, Math.max(0f, corner - innerInset), Math.max(0f, corner - innerInset), edge);
            ink.setColor(fade(RING, alpha, 0.6f));
            // Four small triangles mark the directions, 0 right, 1 down, 2 left, 3 up, each with
            // its tip at 0.9r and a base 0.11r wide.
            for (int direction = 0; direction < 4; direction++) {
                float tx = direction == 0 ? 1f : direction == 2 ? -1f : 0f;
                float ty = direction == 1 ? 1f : direction == 3 ? -1f : 0f;
                float arm = r * 0.9f;
                float wing = r * 0.055f;
                float inner = arm - wing * 1.4f;
                path.reset();
                path.moveTo(cx + tx * arm, cy + ty * arm);
                path.lineTo(cx + tx * inner + ty * wing, cy + ty * inner + tx * wing);
                path.lineTo(cx + tx * inner - ty * wing, cy + ty * inner - tx * wing);
                path.close();
                canvas.drawPath(path, ink);
            }
        }
        float cap = r * 0.42f;
        // The knob moves up to room = r - 0.6 × cap from centre, with dx and dy used as given.
        // Example r = 100: cap 42 and room 74.8, so a full right push centres the knob at cx +
        // 74.8 and its edge reaches 116.8, past the well's edge.
        float room = r - cap * 0.6f;
        float x = cx + dx * room;
        float y = cy + dy * room;
        if (knob != null) {
            if (fit) {
                // Drawn whole, fitted to the knob's size.
                fitted(knob, x, y, cap);
                // fitted() sizes box to the knob at the image's own aspect, and a bound knob is
                // dimmed.
                drawPicture(canvas, knob, alpha, bound);
            } else {
                path.reset();
                path.addCircle(x, y, cap, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(path);
                box.set(x - cap, y - cap, x + cap, y + cap);
                // A bound knob drops to 60% of alpha, an active one shows at full alpha and an
                // idle one at 90%; with alpha 255 these give 153, 255 and 229.
                imagePaint.setAlpha(bound ? alpha * 6 / 10 : active ? alpha : alpha * 9 / 10);
                canvas.drawBitmap(knob, null, box, imagePaint);
                canvas.restore();
                if (edgeScale > 0f) {
                    edge.setColor(withAlpha(bound ? GLOW : RING, alpha));
                    edge.setStrokeWidth(cap * 0.1f * edgeScale);
                    canvas.drawCircle(x, y, cap, edge);
                }
            }
            // Any knob image replaces the drawn knob disc and its active ring.
            return;
        }
        // The knob disc is lit while bound; active adds a separate glow ring.
        disc(canvas, x, y, cap, bound, alpha, accent, edgeScale, false);
        if (active) {
            edge.setColor(fade(GLOW, alpha, 0.8f));
            // The width uses at least half the default edge scale, so the active ring still shows
            // when edgeScale is zero.
            edge.setStrokeWidth(cap * 0.06f * Math.max(edgeScale, 0.5f));
            canvas.drawCircle(x, y, cap * 0.98f, edge);
        }
    }

    /**
     * A mapped button: a disc or rounded body carrying an icon, a label or a
     * gear, or an image in its place. {@code bound} adds a small dot at the
     * top right.
     */
    void custom(Canvas canvas, float cx, float cy, float r, int shape, int glyph,
                        String label, boolean bound, boolean tinted, int alpha, int accent,
                        Bitmap image, float edgeScale, boolean fit) {
        float corner;
        // Unlike stick(), only shape 1 is round here; 2 gives 0.38r and any other value, 0
        // included, gives 0.08r.
        if (shape == 1) {
            corner = r;
        } else {
            corner = (shape == 2 ? 0.38f : 0.08f) * r;
        }
        float left = cx - r;
        float right = cx + r;
        float top = cy - r;
        float bottom = cy + r;
        // Without an image, the body comes from disc() with bezel ticks for shape 1, or from
        // body() around a rounded rectangle; tinted plays the pressed role in both.
        if (image == null) {
            if (shape == 1) {
                disc(canvas, cx, cy, r, tinted, alpha, accent, edgeScale, true);
            } else {
                Path shapePath = new Path();
                shapePath.addRoundRect(new RectF(left, top, right, bottom), corner, corner, Path.Direction.CW);
                body(canvas, shapePath, r, tinted, alpha, accent, edgeScale);
            }
        }
        // plate() readies fill and edge for the image branch below, with a rim width of 0.07r
        // times edgeScale; an untinted accent then replaces the fill at 90% of alpha.
        plate(alpha, tinted, r * 0.07f * edgeScale);
        if (accent != 0 && !tinted) {
            fill.setColor(withAlpha(accent, alpha * 9 / 10));
        }
        box.set(left, top, right, bottom);
        if (image != null) {
            if (fit) {
                // The image is drawn whole, fitted to the button.
                fitted(image, cx, cy, r);
                drawPicture(canvas, image, alpha, tinted);
            } else {
                // A backing plate under a clipped image is drawn only when it would show a color:
                // with an accent or in the tinted state.
                if (accent != 0 || tinted) {
                    canvas.drawRoundRect(box, corner, corner, fill);
                }
                path.reset();
                path.addRoundRect(box, corner, corner, Path.Direction.CW);
                canvas.save();
                canvas.clipPath(path);
                // Tinting dims a clipped image to 60% of alpha rather than applying a color
                // filter.
                imagePaint.setAlpha(tinted ? alpha * 6 / 10 : alpha);
                canvas.drawBitmap(image, null, box, imagePaint);
                canvas.restore();
                if (edgeScale > 0f) {
                    // The edge paint still holds plate()'s RING rim here, since nothing between
                    // sets it.
                    canvas.drawRoundRect(box, corner, corner, edge);
                }
            }
        }
        int color = inkColor(alpha, tinted);
        if (image == null) {
            // Content is drawn only without an image: a positive glyph as an icon, a null label as
            // a gear whose hub matches the body color, otherwise the label.
            if (glyph > 0) {
                icon(canvas, cx, cy, r * 0.55f, glyph, color);
            } else if (label == null) {
                gear(canvas, cx, cy, r * 0.56f, color, tinted ? LIT : accent != 0 ? accent : WELL, alpha);
            } else {
                int chars = label.length();
                // Text size steps down with length: up to 2 characters 0.95r, 3–4 0.62r, 5–7
                // 0.44r, 8 or more 0.32r. Example: a 3-letter label on r = 40 is drawn at size
                // 24.8.
                label(canvas, label, cx, cy,
                        r * (chars <= 2 ? 0.95f : chars <= 4 ? 0.62f : chars <= 7 ? 0.44f : 0.32f), color);
            }
        }
        // The bound dot is drawn even over an image, at the upper right 0.62r out on each axis,
        // with radius 0.1r.
        if (bound) {
            ink.setColor(color);
            canvas.drawCircle(cx + r * 0.62f, cy - r * 0.62f, r * 0.1f, ink);
        }
    }

    private void drawPicture(Canvas canvas, Bitmap image, int alpha, boolean dim) {
        // Draws into the current box, so callers run fitted() first. Dimming lays the fixed filter
        // color over the image with SRC_ATOP, which paints only where the bitmap already has
        // coverage and leaves its transparent parts clear.
        imagePaint.setAlpha(alpha);
        imagePaint.setColorFilter(dim ? new PorterDuffColorFilter(0x90081828, PorterDuff.Mode.SRC_ATOP) : null);
        canvas.drawBitmap(image, null, box, imagePaint);
        // The filter is removed again so later images drawn with the shared paint stay undimmed.
        imagePaint.setColorFilter(null);
    }

    // Places the box around the image at its own aspect, its longer side
    // spanning 2r, centred on (cx, cy).
    void fitted(Bitmap image, float cx, float cy, float r) {
        // The longer side maps to 2r. Example: a 200 × 100 bitmap with r = 50 gives scale 100/200
        // = 0.5 and a 100 × 50 box centred on (cx, cy).
        float sourceW = image.getWidth();
        float sourceH = image.getHeight();
        float scale = r * 2f / Math.max(sourceW, sourceH);
        box.set(cx - sourceW * scale / 2f, cy - sourceH * scale / 2f,
                cx + sourceW * scale / 2f, cy + sourceH * scale / 2f);
    }

    // The rectangle the last fitted() call placed its image in.
    RectF fittedBox() {
        // Returns the shared rectangle itself, so any later drawing call overwrites it; a caller
        // that needs it later has to copy it before the next draw.
        return box;
    }

    /** Draws icon {@code id} in one color, centred on (cx, cy) within radius r. */
    private void icon(Canvas canvas, float cx, float cy, float r, int id, int color) {
        // Both paints take the color so filled and outlined shapes match; edge keeps the 0.16r
        // width after return, and the path is reset so each case starts empty.
        ink.setColor(color);
        edge.setColor(color);
        edge.setStrokeWidth(r * 0.16f);
        path.reset();
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // An arrow: a triangular head and a shaft behind it.
                float dx = id == 3 ? -1f : id == 4 ? 1f : 0f;
                float dy = id == 1 ? -1f : id == 2 ? 1f : 0f;
                path.moveTo(cx + dx * r, cy + dy * r);
                path.lineTo(cx + dy * r * 0.8f, cy + dx * r * 0.8f);
                path.lineTo(cx - dy * r * 0.8f, cy - dx * r * 0.8f);
                path.close();
                canvas.drawPath(path, ink);
                // The shaft runs from the centre backward.
                float shaft = r * 0.22f;
                float x0 = cx - dx * r * 0.9f;
                float y0 = cy - dy * r * 0.9f;
                // Min and max order the corners whichever way the shaft points, and only the axis
                // across the direction gets the ±shaft width.
                box.set(Math.min(x0, cx) - (dx == 0 ? shaft : 0),
                        Math.min(y0, cy) - (dy == 0 ? shaft : 0),
                        Math.max(x0, cx) + (dx == 0 ? shaft : 0),
                        Math.max(y0, cy) + (dy == 0 ? shaft : 0));
                canvas.drawRect(box, ink);
                break;
            }
            case 5: {
                // Star.
                for (int i = 0; i < 10; i++) {
                    // Ten points 36° apart, starting straight up and alternating outer radius r
                    // with inner 0.42r, give five points.
                    double a = -Math.PI / 2d + i * Math.PI / 5d;
                    float rr = i % 2 == 0 ? r : r * 0.42f;
                    float px = cx + (float) Math.cos(a) * rr;
                    float py = cy + (float) Math.sin(a) * rr;
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.close();
                canvas.drawPath(path, ink);
                break;
            }
            case 6: {
                // Diamond.
                path.moveTo(cx, cy - r);
                // Narrower than tall: the side points sit at 0.75r.
                path.lineTo(cx + r * 0.75f, cy);
                path.lineTo(cx, cy + r);
                path.lineTo(cx - r * 0.75f, cy);
                path.close();
                canvas.drawPath(path, ink);
                break;
            }
            case 7: {
                // Shield outline: square shoulders with a point at the foot.
                path.moveTo(cx - r * 0.8f, cy - r * 0.8f);
                path.lineTo(cx + r * 0.8f, cy - r * 0.8f);
                path.lineTo(cx + r * 0.8f, cy);
                path.quadTo(cx + r * 0.7f, cy + r * 0.65f, cx, cy + r);
                path.quadTo(cx - r * 0.7f, cy + r * 0.65f, cx - r * 0.8f, cy);
                path.close();
                // This one is stroked with edge, so it shows as an outline.
                canvas.drawPath(path, edge);
                break;
            }
            case 8: {
                // Sword: blade up, crossguard and grip below.
                path.moveTo(cx, cy - r);
                path.lineTo(cx + r * 0.2f, cy - r * 0.7f);
                path.lineTo(cx + r * 0.2f, cy + r * 0.35f);
                path.lineTo(cx - r * 0.2f, cy + r * 0.35f);
                path.lineTo(cx - r * 0.2f, cy - r * 0.7f);
                path.close();
                canvas.drawPath(path, ink);
                // The crossguard spans 1.2r at the blade's foot, and the grip runs from there to
                // the bottom.
                box.set(cx - r * 0.6f, cy + r * 0.35f, cx + r * 0.6f, cy + r * 0.5f);
                canvas.drawRect(box, ink);
                box.set(cx - r * 0.12f, cy + r * 0.5f, cx + r * 0.12f, cy + r);
                canvas.drawRect(box, ink);
                break;
            }
            case 9: {
                // Crosshair: a ring with four ticks.
                canvas.drawCircle(cx, cy, r * 0.62f, edge);
                // The ring has radius 0.62r and the four ticks run from 0.3r to r on each axis,
                // crossing it; each tick is 0.14r thick.
                box.set(cx - r, cy - r * 0.07f, cx - r * 0.3f, cy + r * 0.07f);
                canvas.drawRect(box, ink);
                box.set(cx + r * 0.3f, cy - r * 0.07f, cx + r, cy + r * 0.07f);
                canvas.drawRect(box, ink);
                box.set(cx - r * 0.07f, cy - r, cx + r * 0.07f, cy - r * 0.3f);
                canvas.drawRect(box, ink);
                box.set(cx - r * 0.07f, cy + r * 0.3f, cx + r * 0.07f, cy + r);
                canvas.drawRect(box, ink);
                break;
            }
            case 11: {
                // A dome-topped column on a wider base.
                path.moveTo(cx - r * 0.3f, cy - r * 0.25f);
                path.quadTo(cx - r * 0.3f, cy - r, cx, cy - r);
                path.quadTo(cx + r * 0.3f, cy - r, cx + r * 0.3f, cy - r * 0.25f);
                path.close();
                canvas.drawPath(path, ink);
                // The column is 0.6r wide and the base 0.76r, with a gap of 0.07r between them.
                box.set(cx - r * 0.3f, cy - r * 0.15f, cx + r * 0.3f, cy + r * 0.75f);
                canvas.drawRect(box, ink);
                box.set(cx - r * 0.38f, cy + r * 0.82f, cx + r * 0.38f, cy + r);
                canvas.drawRect(box, ink);
                break;
            }
            case 12: {
                // An eight-pointed star.
                for (int i = 0; i < 16; i++) {
                    // Sixteen points 22.5° apart, alternating r and 0.45r, give eight points.
                    double a = -Math.PI / 2d + i * Math.PI / 8d;
                    float rr = i % 2 == 0 ? r : r * 0.45f;
                    float px = cx + (float) Math.cos(a) * rr;
                    float py = cy + (float) Math.sin(a) * rr;
                    if (i == 0) {
                        path.moveTo(px, py);
                    } else {
                        path.lineTo(px, py);
                    }
                }
                path.close();
                canvas.drawPath(path, ink);
                break;
            }
            case 13: {
                // A circular arrow.
                edge.setStyle(Paint.Style.STROKE);
                // The arc has radius 0.72r and runs 290° clockwise from -60°, leaving a 70° gap;
                // the arrowhead sits at the arc's start point, (cx + 0.36r, cy - 0.62r).
                box.set(cx - r * 0.72f, cy - r * 0.72f, cx + r * 0.72f, cy + r * 0.72f);
                path.addArc(box, -60f, 290f);
                canvas.drawPath(path, edge);
                // Reset so the arrowhead is filled on its own, apart from the stroked arc.
                path.reset();
                float tipx = cx + r * 0.36f;
                float tipy = cy - r * 0.62f;
                path.moveTo(tipx + r * 0.42f, tipy - r * 0.12f);
                path.lineTo(tipx - r * 0.08f, tipy - r * 0.42f);
                path.lineTo(tipx + r * 0.02f, tipy + r * 0.28f);
                path.close();
                canvas.drawPath(path, ink);
                break;
            }
            case 14: {
                // A tilted capsule, its left half filled.
                canvas.save();
                // Rotates -40° about the centre, which turns the capsule counterclockwise on
                // Android's canvas; restore() undoes it before the next icon.
                canvas.rotate(-40f, cx, cy);
                box.set(cx - r, cy - r * 0.42f, cx + r, cy + r * 0.42f);
                canvas.drawRoundRect(box, r * 0.42f, r * 0.42f, edge);
                box.set(cx - r, cy - r * 0.42f, cx, cy + r * 0.42f);
                // The radii array lists x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so only the left corners are rounded and the half's right edge
                // stays straight.
                path.addRoundRect(box, new float[]{
                        r * 0.42f, r * 0.42f, 0, 0, 0, 0, r * 0.42f, r * 0.42f}, Path.Direction.CW);
                canvas.drawPath(path, ink);
                canvas.restore();
                break;
            }
            case 15: {
                // A padlock: body and shackle.
                box.set(cx - r * 0.85f, cy - r * 0.35f, cx + r * 0.85f, cy + r * 0.85f);
                canvas.drawRoundRect(box, r * 0.2f, r * 0.2f, ink);
                // The shackle is the upper half of an oval 0.84r wide, stroked as an open arc
                // above the body.
                box.set(cx - r * 0.42f, cy - r * 0.9f, cx + r * 0.42f, cy - r * 0.05f);
                path.addArc(box, 180f, 180f);
                canvas.drawPath(path, edge);
                break;
            }
            case 16: {
                // Two figures, head and shoulders.
                for (int side = 0; side < 2; side++) {
                    // The first figure sits right and slightly higher, the second left and lower;
                    // each has a head circle and a filled half-oval for shoulders.
                    float bx = cx + (side == 0 ? r * 0.32f : -r * 0.32f);
                    float by = cy + (side == 0 ? -r * 0.08f : r * 0.08f);
                    canvas.drawCircle(bx, by - r * 0.42f, r * 0.3f, ink);
                    box.set(bx - r * 0.55f, by - r * 0.02f, bx + r * 0.55f, by + r * 1.05f);
                    canvas.drawArc(box, 180f, 180f, true, ink);
                }
                break;
            }
            case 17: {
                // A map pin.
                path.moveTo(cx, cy + r);
                // Three cubic curves trace the teardrop from its bottom point up the left side,
                // over the top and back down the right.
                path.cubicTo(cx - r * 0.35f, cy + r * 0.35f, cx - r * 0.75f, cy,
                        cx - r * 0.75f, cy - r * 0.3f);
                path.cubicTo(cx - r * 0.75f, cy - r * 1.05f, cx + r * 0.75f, cy - r * 1.05f,
                        cx + r * 0.75f, cy - r * 0.3f);
                path.cubicTo(cx + r * 0.75f, cy, cx + r * 0.35f, cy + r * 0.35f, cx, cy + r);
                path.close();
                // The hole is cut out by the even-odd fill.
                path.addCircle(cx, cy - r * 0.32f, r * 0.28f, Path.Direction.CCW);
                path.setFillType(Path.FillType.EVEN_ODD);
                canvas.drawPath(path, ink);
                // The fill type goes back to WINDING because the path is shared with every other
                // shape.
                path.setFillType(Path.FillType.WINDING);
                break;
            }
            case 18: {
                // Two arrows pointing opposite ways.
                for (int side = 0; side < 2; side++) {
                    float dir = side == 0 ? 1f : -1f;
                    // The upper arrow points right and the lower one left, 0.76r apart; each is a
                    // 1.5r bar with a head running from 0.5r to r.
                    float ay = cy + (side == 0 ? -r * 0.38f : r * 0.38f);
                    box.set(cx - r * 0.75f, ay - r * 0.09f, cx + r * 0.75f, ay + r * 0.09f);
                    canvas.drawRect(box, ink);
                    path.reset();
                    path.moveTo(cx + dir * r, ay);
                    path.lineTo(cx + dir * r * 0.5f, ay - r * 0.32f);
                    path.lineTo(cx + dir * r * 0.5f, ay + r * 0.32f);
                    path.close();
                    canvas.drawPath(path, ink);
                }
                break;
            }
            case 19: {
                // Pause bars.
                box.set(cx - r * 0.6f, cy - r * 0.8f, cx - r * 0.18f, cy + r * 0.8f);
                canvas.drawRect(box, ink);
                box.set(cx + r * 0.18f, cy - r * 0.8f, cx + r * 0.6f, cy + r * 0.8f);
                canvas.drawRect(box, ink);
                break;
            }
            case 20: {
                // Four squares in a grid.
                for (int i = 0; i < 4; i++) {
                    // Each square is 0.7r wide and centred 0.45r out on both axes, so neighbours
                    // leave a 0.2r gap.
                    float px = cx + (i % 2 == 0 ? -r * 0.45f : r * 0.45f);
                    float py = cy + (i < 2 ? -r * 0.45f : r * 0.45f);
                    box.set(px - r * 0.35f, py - r * 0.35f, px + r * 0.35f, py + r * 0.35f);
                    canvas.drawRect(box, ink);
                }
                break;
            }
            case 21: {
                // Bolt.
                path.moveTo(cx + r * 0.25f, cy - r);
                path.lineTo(cx - r * 0.55f, cy + r * 0.12f);
                path.lineTo(cx - r * 0.02f, cy + r * 0.12f);
                path.lineTo(cx - r * 0.25f, cy + r);
                path.lineTo(cx + r * 0.55f, cy - r * 0.15f);
                path.lineTo(cx + r * 0.02f, cy - r * 0.15f);
                path.close();
                canvas.drawPath(path, ink);
                break;
            }
            default: {
                // Any other id: a double chevron.
                for (int i = 0; i < 2; i++) {
                    // Id 10 also lands here. The two chevrons are open paths stroked with edge,
                    // 0.7r apart, each pointing right.
                    float sx = cx - r * 0.45f + i * r * 0.7f;
                    path.reset();
                    path.moveTo(sx - r * 0.3f, cy - r * 0.75f);
                    path.lineTo(sx + r * 0.35f, cy);
                    path.lineTo(sx - r * 0.3f, cy + r * 0.75f);
                    canvas.drawPath(path, edge);
                }
                break;
            }
        }
    }

    /**
     * A combo button: a rounded body with the hint icon, or two rings, above
     * its label.
     */
    void combo(Canvas canvas, float cx, float cy, float r, String label, boolean pressed, int alpha) {
        // The body is 2r wide and 1.6r tall with 0.45r corners; ry is passed as body()'s rx, so
        // the shadow and rims scale with half the height.
        float rx = r;
        float ry = r * 0.8f;
        Path shape = new Path();
        shape.addRoundRect(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), r * 0.45f, r * 0.45f, Path.Direction.CW);
        body(canvas, shape, ry, pressed, alpha, 0, 1f);

        int color = inkColor(alpha, pressed);
        if (hint > 0) {
            // The icon sits 0.22r above centre at size 0.36r, at the faded hint opacity.
            icon(canvas, cx, cy - r * 0.22f, r * 0.36f, hint, hinted(color));
        } else {
            // Two rings side by side.
            edge.setColor(color);
            edge.setStrokeWidth(r * 0.07f);
            // The ring centres are 0.4r apart with radius 0.26r, so the two rings overlap.
            float spread = r * 0.2f;
            float y = cy - r * 0.28f;
            canvas.drawCircle(cx - spread, y, r * 0.26f, edge);
            canvas.drawCircle(cx + spread, y, r * 0.26f, edge);
        }
        // label must be non-null because its length picks the size: up to 3 characters 0.55r, 4–6
        // 0.42r, longer 0.32r.
        label(canvas, label, cx, cy + r * 0.38f,
                r * (label.length() <= 3 ? 0.55f : label.length() <= 6 ? 0.42f : 0.32f), color);
    }
}
