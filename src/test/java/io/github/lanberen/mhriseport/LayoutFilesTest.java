/*
 * Checks that a touch layout goes out and comes back through zip files. pick answers whatever
 * picker the game starts with a chosen document, and png writes a blank picture for an image
 * picker. One test seeds preferences, exports into a content URI backed by a cache file, wipes the
 * install and imports the zip again. The other imports zips whose layout is missing or bad and
 * checks that nothing changed.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LayoutFilesTest {
    private static final Controls.Ctl A = Controls.Ctl.A;
    /**
     * Robolectric's application, shared by the preferences, the cache files and Controls.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a picker of the game and answers it with the document. */
    static void pick(GameActivity game, Runnable opens, Uri document) {
        // The action must start an activity for result; otherwise the next line has no started
        // intent and fails on null.
        opens.run();
        Intent asked = shadowOf(game).getNextStartedActivityForResult().intent;
        // The reply goes back under the very intent that was started, as if the user had picked
        // document.
        shadowOf(game).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(document));
        // Idles the game so its handling of the result has run before the caller checks it.
        Game.idle(16);
    }

    /** A w by h picture in a file, as a picker hands it over. */
    Uri png(int w, int h) throws IOException {
        // A new file name in the app cache on each call, so two pictures never share a file.
        File f = File.createTempFile("picture", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A new ARGB bitmap is fully transparent; only the picture's size and presence are
            // checked later.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void anExportedLayoutBringsPlacesStylesAndImagesToAFreshInstall() throws IOException {
        // Seeds A's stored layout and label the way the game's preferences hold them. After the
        // import, the values asserted are the ones this string and label carry.
        app.getSharedPreferences("controles", 0).edit()
                .putString("disposicion", "A:0.5,0.4,1.5,1,2,5,0,80,3,100,1,0;")
                .putString("label_A", "Go").commit();
        ActivityController<GameActivity> first = Game.start();
        GameActivity game = first.get();
        pick(game, () -> game.pickImage(A, null), png(600, 300));
        // The document the export picker chose, written to a file here.
        File zip = new File(app.getCacheDir(), "layout.zip");
        Uri document = Uri.parse("content://documents/layout.zip");
        // Each output stream the game opens for this URI writes into zip. IOException is rethrown
        // unchecked because the supplier can't throw it.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(document, () -> {
            try { return new FileOutputStream(zip); }
            catch (IOException e) { throw new UncheckedIOException(e); }
        });
        pick(game, game::exportLayout, document);
        assertEquals("Layout exported", ShadowToast.getTextOfLatestToast());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The export holds exactly the layout and A's image, in this order, with the image named
        // after its control.
        assertEquals(List.of("layout.json", "images/A.png"), names);
        // Ends the first activity, so the next start is a fresh launch.
        first.pause().stop().destroy();

        // Wipes the preferences and the stored image, so everything present after the import must
        // come from the zip.
        app.getSharedPreferences("controles", 0).edit().clear().commit();
        new File(app.getFilesDir(), "touch_images/A.png").delete();
        GameActivity fresh = Game.start().get();
        pick(fresh, fresh::importLayout, Uri.fromFile(zip));
        assertEquals("Layout imported", ShadowToast.getTextOfLatestToast());
        Controls c = new Controls(app);
        int i = A.ordinal();
        assertEquals("0.5 0.4 1.5 2 5 80 3 true Go", c.place[i][0] + " " + c.place[i][1] + " "
                + c.place[i][2] + " " + c.shape[i] + " " + c.icon[i] + " " + c.alpha[i] + " "
                + c.color[i] + " " + c.fit[i] + " " + c.label[i]);
        byte[] image = Files.readAllBytes(c.imageFile(A).toPath());
        // The picture was picked 600 wide and comes back 256 wide, so it is scaled down along the
        // way.
        assertEquals(256, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
    }

    @Test
    public void aZipWithoutALayoutOrWithABadOneIsRefusedAndChangesNothing() throws IOException {
        ActivityController<GameActivity> run = Game.start();
        GameActivity game = run.get();
        pick(game, () -> game.pickImage(A, null), png(8, 8));
        byte[] picture = Files.readAllBytes(new File(png(8, 8).getPath()).toPath());
        // Four zips, each with B's image: one with no layout.json, one with unparsable JSON, one
        // with a wrong format name, and one with the right format and an opacity of 20 but no
        // controls section.
        String[] layouts = {null, "{not json", "{\"format\": \"other\", \"controls\": {}}",
                "{\"format\": \"mhrise-touch-layout\", \"opacity\": 20}"};
        for (String layout : layouts) {
            File zip = new File(app.getCacheDir(), "bad.zip");
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                out.putNextEntry(new ZipEntry("images/B.png"));
                out.write(picture);
                if (layout != null) {
                    out.putNextEntry(new ZipEntry("layout.json"));
                    out.write(layout.getBytes(StandardCharsets.UTF_8));
                }
            }
            pick(game, game::importLayout, Uri.fromFile(zip));
            // Each zip is refused, with the reason after this prefix.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed: "));
        }
        // Pauses first, so anything the activity stores on pause is also in what Controls reads.
        run.pause();
        Controls c = new Controls(app);
        // The 20 from the last zip never took hold, and neither did B's picture; A's image from
        // before stays.
        assertEquals(70, c.opacity);
        assertTrue(c.image[A.ordinal()]);
        assertFalse(c.image[Controls.Ctl.B.ordinal()]);
    }
}
