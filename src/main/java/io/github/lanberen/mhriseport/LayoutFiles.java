/*
 * Moves a control layout to and from a zip behind a content Uri, and shrinks images the user
 * picks. export writes the Controls JSON as layout.json, then copies each control's image file
 * that controls.image marks present. importFrom reads every entry into memory under a size cap and
 * keeps only image entries named after a Controls.Ctl constant that decode as images. It applies
 * the JSON, then replaces all image files and calls rescanImages. If layout.json is missing or
 * fails to parse, nothing on disk changes.
 */
package io.github.lanberen.mhriseport;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

// layout files are zips: layout.json plus PNG pictures under images/
final class LayoutFiles {
    private LayoutFiles() {
    }

    // a phone photo can be megapixels, so bring it down to this longest side
    static final int MAX_SIDE = 256;

    // a real layout is a few tiny buttons: 4 MiB per entry is already absurd
    private static final int MAX_ENTRY = 4 * 1024 * 1024;

    // whatever image Android wants to hand over, scaled down to MAX_SIDE.
    // the bounds pass decides how much to shrink, so memory stays bounded
    static Bitmap readImage(ContentResolver cr, Uri uri) throws IOException {
        // First pass reads only the dimensions, so no pixels are held before the shrink factor is
        // chosen.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = cr.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image");
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // Finds the largest power of two that still keeps the decoded longest side at or above
        // MAX_SIDE. For 4000x3000 the sample is 8, since 4000/16 = 250 stops the loop, giving
        // 500x375.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (2 * opts.inSampleSize) >= MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        Bitmap src;
        try (InputStream in = cr.openInputStream(uri)) {
            src = BitmapFactory.decodeStream(in, null, opts);
        }
        if (src == null) {
            throw new IOException("not an image");
        }
        int longest = Math.max(src.getWidth(), src.getHeight());
        if (longest > MAX_SIDE) {
            // Exact downscale to MAX_SIDE: 500x375 times 256/500 gives 256x192, and each side is
            // kept at least 1.
            float f = (float) MAX_SIDE / longest;
            Bitmap scaled = Bitmap.createScaledBitmap(src,
                Math.max(1, Math.round(src.getWidth() * f)),
                Math.max(1, Math.round(src.getHeight() * f)), true);
            // createScaledBitmap may return its input, which must not be recycled then.
            if (scaled != src) {
                src.recycle();
            }
            return scaled;
        }
        return src;
    }

    static void export(Controls controls, ContentResolver cr, Uri uri) throws IOException {
        OutputStream out = cr.openOutputStream(uri, "w");
        if (out == null) {
            throw new IOException("can't write there");
        }
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("layout.json"));
            try {
                // Indented JSON.
                zip.write(controls.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e.getMessage());
            }
            zip.closeEntry();
            for (Controls.Ctl c : Controls.Ctl.values()) {
                if (!controls.image[c.ordinal()]) {
                    continue;
                }
                // The entry is named after the enum constant, which importFrom matches back with
                // valueOf.
                zip.putNextEntry(new ZipEntry("images/" + c.name() + ".png"));
                zip.write(Files.readAllBytes(controls.imageFile(c).toPath()));
                zip.closeEntry();
            }
        }
    }

    static void importFrom(Controls controls, ContentResolver cr, Uri uri) throws IOException {
        String json = null;
        Map<String, byte[]> images = new HashMap<>();
        InputStream in = cr.openInputStream(uri);
        if (in == null) {
            throw new IOException("can't read it");
        }
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                String name = e.getName();
                if (name.equals("layout.json")) {
                    // A later layout.json entry replaces an earlier one.
                    json = new String(read(zip), StandardCharsets.UTF_8);
                } else if (name.startsWith("images/") && name.endsWith(".png")) {
                    // Strips "images/" and ".png", so "images/A.png" gives "A". A nested path such
                    // as "images/x/A.png" gives "x/A", fails valueOf and is skipped unread.
                    String id = name.substring(7, name.length() - 4);
                    try {
                        Controls.Ctl.valueOf(id);
                    } catch (IllegalArgumentException skip) {
                        continue;
                    }
                    byte[] png = read(zip);
                    // keep only entries that decode as images
                    BitmapFactory.Options probe = new BitmapFactory.Options();
                    probe.inJustDecodeBounds = true;
                    // Decodes only the bounds, so the check costs no pixel memory.
                    BitmapFactory.decodeByteArray(png, 0, png.length, probe);
                    if (probe.outWidth > 0 && probe.outHeight > 0) {
                        images.put(id, png);
                    }
                }
            }
        }
        // Everything so far has been in memory, so failing here leaves the existing layout and
        // images untouched.
        if (json == null) {
            throw new IOException("no layout.json in it: not a layout file");
        }
        try {
            // parse before touching any image file
            controls.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new IOException("not a layout file (" + e.getMessage() + ")");
        }

        File dir = controls.imagesDir();
        dir.mkdirs();
        for (Controls.Ctl c : Controls.Ctl.values()) {
            // All old images are removed first, so a control with no picture in the zip ends up
            // with none.
            controls.imageFile(c).delete();
        }
        for (Map.Entry<String, byte[]> e : images.entrySet()) {
            try (FileOutputStream fos = new FileOutputStream(new File(dir, e.getKey() + ".png"))) {
                fos.write(e.getValue());
            }
        }
        // Runs after all files are written, so the rescan sees the imported set.
        controls.rescanImages();
    }

    /**
     * Buffers one zip entry and stops with an error once it passes MAX_ENTRY. The check follows
     * each write, so up to one chunk past the cap is held before throwing.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
            if (buffer.size() > MAX_ENTRY) {
                throw new IOException("a file in it is too big");
            }
        }
        return buffer.toByteArray();
    }
}
