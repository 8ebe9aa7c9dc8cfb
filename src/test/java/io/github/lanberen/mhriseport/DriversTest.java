package io.github.lanberen.mhriseport;

import static io.github.lanberen.mhriseport.Menus.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class DriversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File drivers = new File(app.getFilesDir(), "drivers");

    /**
     * The meta.json of every valid zip. name becomes the folder and list name, description,
     * driverVersion and vendor make the detail line, and libraryName names a file that the zip
     * must also hold.
     */
    private static final String META = "{\"name\":\"Turnip\",\"description\":\"Mesa Vulkan\","
            + "\"driverVersion\":\"24.1\",\"vendor\":\"Mesa\",\"libraryName\":\"libvk.so\"}";

    /** A zip of name, bytes pairs, as a file:// Uri. */
    private static Uri zip(String... entries) throws IOException {
        File f = File.createTempFile("driver", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            // entries alternate name and content, so they must come in pairs.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return Uri.fromFile(f);
    }

    private static Uri file(byte[] bytes) throws IOException {
        File f = File.createTempFile("pick", ".bin");
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    @Test
    public void addedDriversAreListedChosenAndRemoved() throws IOException {
        // A folder with no driver in it. The list below has only the two Turnip entries, so this
        // folder is left out.
        assertTrue(new File(drivers, "empty").mkdirs());
        Uri turnip = zip("meta.json", META, "libvk.so", "ELF");
        assertEquals("Turnip", Drivers.unpack(app, turnip));
        // Unpacking the same zip twice keeps both copies, the second in Turnip (2), and returns
        // the name each time.
        assertEquals("Turnip", Drivers.unpack(app, turnip));

        List<Drivers.Driver> list = Drivers.list(app);
        assertEquals(2, list.size());
        assertEquals("Turnip", list.get(0).name);
        // The detail joins description, version and vendor with " · ".
        assertEquals("Mesa Vulkan · 24.1 · Mesa", list.get(0).detail);
        List<String> dirs = new ArrayList<>();
        for (Drivers.Driver d : list) dirs.add(d.dir.getName());
        assertTrue(dirs.toString(), dirs.contains("Turnip") && dirs.contains("Turnip (2)"));

        File first = new File(drivers, "Turnip");
        Drivers.choose(app, first);
        assertEquals("Turnip", Drivers.chosen(app));
        // Removing the chosen driver also clears the choice.
        Drivers.remove(app, first);
        assertFalse(first.exists());
        assertNull(Drivers.chosen(app));
        // The same folder name again is not chosen: the choice went with the driver.
        Drivers.unpack(app, turnip);
        assertNull(Drivers.chosen(app));
    }

    @Test
    public void brokenZipsAreRefusedAndLeaveNothing() throws IOException {
        // Each zip breaks one rule: no meta.json; a meta naming libvk.so without that file; an
        // entry whose path climbs out with ../; and a meta.json that is not valid JSON.
        Uri[] bad = {
            zip("libvk.so", "ELF"),
            zip("meta.json", META, "other.so", "ELF"),
            zip("meta.json", META, "libvk.so", "ELF", "../escaped.so", "ELF"),
            zip("meta.json", "{name", "libvk.so", "ELF"),
        };
        for (Uri u : bad) {
            try {
                Drivers.unpack(app, u);
                fail("added " + u);
            } catch (IOException expected) {
            }
        }
        // drivers/ must be empty after all four refusals, so a failed unpack leaves no partial
        // folder.
        assertEquals(0, drivers.listFiles().length);
    }

    @Test
    public void aFailureNoteIsTakenOnceAndPutsBackTheSystemDriver() throws Exception {
        File dir = new File(drivers, "Turnip");
        assertTrue(dir.mkdirs());
        Drivers.choose(app, dir);
        Files.write(new File(drivers, "failure.txt").toPath(),
                "vkCreateDevice failed\n".getBytes(StandardCharsets.UTF_8));
        // takeFailure returns the note without its trailing newline and clears the choice. It also
        // consumes the note, so the second call gives null.
        assertEquals("vkCreateDevice failed", Drivers.takeFailure(app));
        assertNull(Drivers.chosen(app));
        assertNull(Drivers.takeFailure(app));

        // The game is on the system's driver after a failure: no restart is asked for.
        Drivers.choose(app, dir);
        Files.write(new File(drivers, "failure.txt").toPath(), "lost".getBytes());
        ShadowChoreographer.setPaused(true);
        // FROM_GAME marks the screen as opened from the game. With a failure note present, the
        // screen reports the note's text and offers no Close the game prompt.
        Activity screen = Robolectric.buildActivity(DriverActivity.class,
                new Intent(app, DriverActivity.class).putExtra(DriverActivity.FROM_GAME, true))
                .setup().get();
        View root = screen.getWindow().getDecorView();
        assertNotNull(find(root, "The last one didn't work: lost. The system's is in use."));
        assertNull(find(root, "Close the game"));
    }

    @Test
    public void importDllTakesOnlyADllAndTurnsLsfgOn() throws IOException {
        File game = Game.folder();
        // 1572864 bytes is 1.5 × 1024 × 1024, which importDll reports as 1.5 MB. This file starts
        // with MZ, while the refused one below starts with PK.
        byte[] dll = new byte[1572864];
        dll[0] = 'M';
        dll[1] = 'Z';
        assertEquals("1.5 MB", Drivers.importDll(app, file(dll), game));
        // Given the game folder, the import also turns lsfg on in that folder's ini. The refused
        // import below passes null for it.
        assertTrue(new Ini(game).on("lsfg"));
        try {
            Drivers.importDll(app, file("PK not a dll".getBytes(StandardCharsets.UTF_8)), null);
            fail();
        } catch (IOException expected) {
        }
        // The old one stays whole.
        assertEquals(dll.length, Drivers.losslessDll(app).length());
    }

    @Test
    public void driverScreenAddsAPickedZipAndMarksTheChosenRow() throws Exception {
        ShadowChoreographer.setPaused(true);
        Activity screen = Robolectric.buildActivity(DriverActivity.class,
                new Intent(app, DriverActivity.class)).setup().get();
        find(screen.getWindow().getDecorView(), "Add a driver (.zip)").performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The click starts a pick for result. Answering it with a zip Uri runs the same unpacking
        // as a real pick.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(zip("meta.json", META, "libvk.so", "ELF")));
        View root = screen.getWindow().getDecorView();
        // The zip is unpacked on a thread of its own, which posts back to the main looper.
        Menus.await(() -> find(root, "Added: Turnip. Tap it to use it.") != null);
        assertNotNull(find(root, "Added: Turnip. Tap it to use it."));
        // Just after adding, the new driver has no mark and the system driver keeps ✓. A tap on
        // Turnip's row chooses it and moves the mark.
        assertEquals("", mark(find(root, "Turnip")));
        assertEquals("✓", mark(find(root, "System driver")));

        ((View) find(root, "Turnip").getParent().getParent()).performClick();
        assertEquals("Turnip", Drivers.chosen(app));
        assertEquals("✓", mark(find(root, "Turnip")));
        assertEquals("", mark(find(root, "System driver")));
    }

    /** The check mark at the start of a row whose name is the given view. */
    private static String mark(TextView name) {
        // Relies on each row holding the mark as its first child and the name two levels below the
        // row.
        ViewGroup row = (ViewGroup) name.getParent().getParent();
        return ((TextView) row.getChildAt(0)).getText().toString();
    }
}
