/*
 * Moves save files between outside sources, the app's own folders and exported zips. readZip or
 * readFolder hands each candidate file to Incoming.offer, and open then decrypts or parses the
 * collected set against a list of candidate Steam ids. install, convert and learnSteam then turn
 * the opened files into written files or zips. The app's files directory holds three folders these
 * methods share (the live save, timestamped backups and .steam layout templates), plus an Ini
 * whose steam_id and steam_curve keys open writes and toSteam and steamAccount read. install and
 * restore call backup before writing the live save, and backup deletes backups past the tenth.
 */
package io.github.lanberen.mhriseport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Where the save files live and how they move: reading what comes in from a zip or a picked
 * folder, converting between the Switch and Steam layouts, exporting, and keeping backups.
 */
final class SaveFiles {

    /** The three hunter slots and data00-1.bin, the common file. */
    static final String[] MAIN = {SaveData.SLOTS[0], SaveData.SLOTS[1], SaveData.SLOTS[2],
            "data00-1.bin"};

    /**
     * Matches a userdata/<digits>/1446780/ segment anywhere in a path, in any case, and group 1
     * (up to ten digits) is taken by offer as a Steam id. For example,
     * "x/userdata/12345/1446780/remote/data00-1.bin" yields 12345.
     */
    private static final Pattern USERDATA = Pattern.compile("(?i)userdata/(\\d{1,10})/1446780/");
    /**
     * Multiline, so ^ matches at the start of each line. It finds the first line of the form
     * account_steamid = digits, with optional spaces around the sign, and captures the digits.
     */
    private static final Pattern GSE_ID = Pattern.compile(
            "(?m)^\\s*account_steamid\\s*=\\s*(\\d+)");

    /** Backups to keep. */
    private static final int KEEP_BACKUPS = 10;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SaveFiles() {}

    /**
     * All three folders are resolved against the same files directory, so every method given that
     * directory sees the same live save, backups and templates.
     */
    static File saveDir(File files) {
        return new File(files, "save");
    }

    static File backupsDir(File files) {
        return new File(files, "save_backups");
    }

    static File steamDir(File files) {
        return new File(files, "save_steam");
    }

    /** Whether the name is one of the SS1_* files. */
    static boolean ss1(String name) {
        // Case-sensitive: "ss1_x.bin" is not an SS1 file here, in wanted or in offer.
        return name.startsWith("SS1_");
    }

    // ---- what comes in ----

    /** Everything in a zip that looks like a save, wherever in the zip it is. */
    static Incoming readZip(ContentResolver resolver, Uri uri) throws IOException {
        // Streams the zip once and reads each wanted entry in full before advancing, since
        // ZipInputStream only exposes the bytes of the current entry.
        Incoming incoming = new Incoming();
        try (InputStream raw = resolver.openInputStream(uri)) {
            // openInputStream can return null when the provider has nothing to open, and that is
            // reported as an IOException instead of failing later.
            if (raw == null) {
                throw new IOException("can't open it");
            }
            try (ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Zips made on Windows may use backslashes
                    String path = entry.getName().replace('\\', '/');
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Only the last path segment decides whether the entry is wanted. The full
                    // path still goes to offer, which uses it for depth and for id hints.
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    if (Incoming.wanted(name)) {
                        incoming.offer(path, readAll(zip));
                    }
                }
            }
        }
        return incoming;
    }

    /** The same, from a folder tree granted by the picker, down to seven levels below it. */
    static Incoming readFolder(ContentResolver resolver, Uri tree) throws IOException {
        Incoming incoming = new Incoming();
        // Starts from the tree's own document id with an empty relative path, so a file directly
        // in the picked folder is offered under just its name.
        String root = DocumentsContract.getTreeDocumentId(tree);
        walk(resolver, tree, root, "", 0, incoming);
        return incoming;
    }

    private static void walk(ContentResolver resolver, Uri tree, String docId,
            String path, int depth, Incoming into) throws IOException {
        // All rows are copied out and the cursor is closed before any recursion or file opening,
        // so at most one cursor is open at a time however deep the tree goes.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        List<String[]> entries = new ArrayList<>();
        try (Cursor cursor = resolver.query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor is treated as an empty folder.
            while (cursor != null && cursor.moveToNext()) {
                entries.add(new String[] {
                        cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } catch (RuntimeException e) {
            // Provider failures during the query surface as runtime exceptions, and they become an
            // IOException with a readable message.
            throw new IOException("can't read that folder");
        }
        for (String[] entry : entries) {
            String sub = path + entry[1];
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(entry[2])) {
                // The root is depth 0, so folders nested up to seven levels under it are listed
                // and anything deeper is ignored.
                if (depth < 7) {
                    walk(resolver, tree, entry[0], sub + "/", depth + 1, into);
                }
            } else if (Incoming.wanted(entry[1])) {
                InputStream raw;
                // A file that fails to open is skipped instead of aborting the whole walk.
                try {
                    raw = resolver.openInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(tree, entry[0]));
                } catch (IOException e) {
                    raw = null;
                }
                if (raw != null) {
                    // Each stream is closed right after it is read, so the walk never holds files
                    // open while it continues.
                    try (InputStream data = raw) {
                        into.offer(sub, readAll(data));
                    }
                }
            }
        }
    }

    /**
     * Loads the curve table from the app's assets. open loads it at most once per call and only
     * when a file needs it, while toSteam loads it again for each encrypted file.
     */
    static SaveData.Citrus citrus(Context context) throws IOException {
        try (InputStream stream = context.getAssets().open("citrus_curves.bin")) {
            return new SaveData.Citrus(readAll(stream));
        }
    }

    /** Opens every incoming file, trying the known Steam ids on the encrypted ones. */
    static Map<String, SaveData.Opened> open(Context context, Incoming incoming,
            File files, long steamId) throws IOException {
        // An empty set means neither reader found a wanted save name, so the message names the
        // files that were expected.
        if (incoming.files.isEmpty()) {
            throw new IOException("no save files in it (data00-1.bin, data001Slot.bin...)");
        }
        Ini ini = new Ini(files);
        // Candidate Steam ids: the given one first, then those found in the files, then the
        // remembered one.
        List<Long> seeds = new ArrayList<>();
        if (steamId != 0L) {
            seeds.add(steamId);
        }
        for (long id : incoming.ids) {
            if (!seeds.contains(id)) {
                seeds.add(id);
            }
        }
        long remembered = SaveData.steamId(ini.get("steam_id"));
        if (remembered != 0L && !seeds.contains(remembered)) {
            seeds.add(remembered);
        }
        // Example: with steamId 0, ids [7, 9] found in the files and 9 remembered, the array is
        // {7, 9}.
        long[] ids = new long[seeds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = seeds.get(i);
        }
        // Gives -1 when no valid curve is stored, and SaveData.open receives it that way.
        int curve = curve(ini);

        Map<String, SaveData.Opened> opened = new LinkedHashMap<>();
        SaveData.Citrus cipher = null;
        // Files are handled in the order offer first accepted them, so a later file can use an id
        // and curve learned from an earlier one.
        for (Map.Entry<String, byte[]> entry : incoming.files.entrySet()) {
            byte[] bytes = entry.getValue();
            // Files with 4 at offset 8 need the curve table
            if (cipher == null && bytes.length > 12
                    && SaveData.le32(bytes, 8) == 4) {
                cipher = citrus(context);
            }
            SaveData.Opened one = SaveData.open(entry.getKey(), bytes, ids, cipher, curve);
            // A curve of 0 or more means this file opened with a key. From then on only that id is
            // tried, and both values are stored for toSteam.
            if (one.curve >= 0) {
                curve = one.curve;
                ids = new long[] {one.steamId};
                // Remember it: one Steam save unlocks this for every file after it.
                ini.set("steam_id", Long.toString(one.steamId));
                ini.set("steam_curve", Integer.toString(curve));
            }
            one.drop();
            opened.put(entry.getKey(), one);
        }
        return opened;
    }

    /**
     * Anything that fails to parse, or falls outside 0 to 127, gives -1, which callers read as no
     * curve. For example, " 5 " gives 5 and "200" gives -1.
     */
    private static int curve(Ini ini) {
        try {
            int value = Integer.parseInt(ini.get("steam_curve").trim());
            return value < 0 || value >= 128 ? -1 : value;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- what goes out ----

    /** Your current files, as the template for a slot that is still empty. */
    private static List<SaveData.Root> current(File files, String name) {
        // The current save first, then the backups, newest first.
        List<File> folders = new ArrayList<>();
        // Backups follow in newest-first order, so the most recent usable layout wins.
        folders.add(saveDir(files));
        folders.addAll(backups(files));
        for (File folder : folders) {
            List<SaveData.Root> usable = switchRoots(new File(folder, name), name);
            // If the file of that name is absent or unusable and the name is a hunter slot, each
            // slot file in the same folder is tried in order before moving to the next folder.
            for (int i = 0; usable == null && SaveData.slot(name) && i < SaveData.SLOTS.length; i++) {
                usable = switchRoots(new File(folder, SaveData.SLOTS[i]), name);
            }
            if (usable != null) {
                return usable;
            }
        }
        return null;
    }

    private static List<SaveData.Root> switchRoots(File file, String name) {
        if (!file.isFile()) {
            return null;
        }
        try {
            // Opens the file with no ids, no cipher and curve -1. The file counts as a template
            // only if it is neither Steam nor foreign, and any read or parse failure just means it
            // can't serve.
            SaveData.Opened one = SaveData.open(name, Files.readAllBytes(file.toPath()),
                    new long[0], null, -1);
            return one.steam || one.foreign ? null : one.roots;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The Steam save kept from the account, as the layout for Steam exports. */
    private static List<SaveData.Root> steamTemplate(File files, String name) {
        // keepSteam stores templates under the save name plus ".steam".
        File file = new File(steamDir(files), name + ".steam");
        // A slot without its own template borrows another slot's.
        for (int i = 0; !file.isFile() && SaveData.slot(name) && i < SaveData.SLOTS.length; i++) {
            file = new File(steamDir(files), SaveData.SLOTS[i] + ".steam");
        }
        try {
            // A missing template file throws NoSuchFileException, which is an IOException, so the
            // result is null instead of an error.
            return SaveData.parse(Files.readAllBytes(file.toPath()), 16);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] toSwitch(File files, SaveData.Opened one, StringBuilder notes)
            throws IOException {
        // SS1 files are rewritten from their own roots alone and never take a template.
        if (ss1(one.name)) {
            return SaveData.switchFile(one.name, SaveData.write(one.roots(), 12));
        }
        // Comes from the live save or a backup, and is null when none of them had a usable file.
        List<SaveData.Root> template = current(files, one.name);
        if (template == null && one.foreign) {
            // Without a save of this version there is no layout to fill
            throw new IOException("a save from another release needs one of this version to fill. "
                    + "Start the game, make a hunter and save once, then import it again");
        }
        // The note is added only once per builder, even when several files in one import lack a
        // template.
        if (template == null && notes.indexOf(" No Switch save was here to take the layout from,"
                + " so only what Steam alone has was left out.") < 0) {
            notes.append(" No Switch save was here to take the layout from,"
                    + " so only what Steam alone has was left out.");
        }
        SaveData.Counts counts = new SaveData.Counts();
        List<SaveData.Root> filled = SaveData.fill(template, one.roots(), one.name, true, counts);
        return SaveData.switchFile(one.name, SaveData.write(filled, 12));
    }

    private static byte[] toSteam(Context context, File files, SaveData.Opened one,
            boolean[] signed, StringBuilder notes) throws IOException {
        // The account is read from the Ini on each call. Without both a nonzero id and a valid
        // curve, the output is a plain unencrypted file.
        Ini ini = new Ini(files);
        long id = SaveData.steamId(ini.get("steam_id"));
        int curve = curve(ini);
        if (ss1(one.name)) {
            if (id == 0L || curve < 0) {
                return SaveData.plainFile(SaveData.write(one.roots(), 12));
            }
            // SS1 files with an account are written with width 24 and the id, and do not use the
            // curve table.
            return SaveData.steamSs1File(SaveData.write(one.roots(), 24), id);
        }
        List<SaveData.Root> filled = SaveData.fill(steamTemplate(files, one.name), one.roots(),
                one.name, false, new SaveData.Counts());
        if (id == 0L || curve < 0) {
            // signed is an out parameter shared across one export. Each non-SS1 file sets it, and
            // SS1 files leave it unchanged.
            signed[0] = false;
            return SaveData.plainFile(SaveData.write(filled, 12));
        }
        signed[0] = true;
        return SaveData.steamFile(SaveData.write(filled, 16), id,
                citrus(context), curve);
    }

    /**
     * The message always gets one of the two encryption sentences. The sentence about missing
     * parts is added only when whole is false.
     */
    private static String steamNotes(boolean signed, boolean whole) {
        String notes = signed
                ? " Encrypted for the Steam account set in Saves."
                : " Not encrypted: set the Steam account first (Saves → Set from a Steam save),"
                        + " or encrypt these with a save editor such as ree-save-editor.";
        if (!whole) {
            notes += " Without a Steam save of yours to fill, a few things only the PC version has are missing.";
        }
        return notes;
    }

    /** Keeps a Steam file's layout as the template for later Steam exports. */
    private static void keepSteam(File files, SaveData.Opened one) throws IOException {
        // SS1 files get no template, which matches steamTemplate never being asked for one.
        if (ss1(one.name)) {
            return;
        }
        File steam = steamDir(files);
        if (!steam.isDirectory() && !steam.mkdirs()) {
            throw new IOException("can't write " + steam);
        }
        // Written with width 16, the same width steamTemplate parses with.
        writeFile(new File(steam, one.name + ".steam"), SaveData.write(one.roots(), 16));
    }

    /** The Steam account set, with a note on what is missing from it, or null if none is set. */
    static String steamAccount(File files) {
        Ini ini = new Ini(files);
        long id = SaveData.steamId(ini.get("steam_id"));
        // Uses the same test as toSteam, so a non-null result means Steam exports will be
        // encrypted.
        if (id == 0L || curve(ini) < 0) {
            return null;
        }
        boolean slot = false;
        for (String name : SaveData.SLOTS) {
            slot |= new File(steamDir(files), name + ".steam").isFile();
        }
        boolean common = new File(steamDir(files), "data00-1.bin.steam").isFile();
        // Example: id 123 with slot templates but no common-file template gives "123 (from a save
        // without data00-1.bin)". With neither kind of template, the note names a hunter's file
        // instead.
        return id + (slot && common ? ""
                : " (from a save without " + (slot ? "data00-1.bin" : "a hunter's file") + ")");
    }

    /** Sets the Steam account from a Steam save and keeps its layout. */
    static String learnSteam(Context context, Incoming incoming, File files, long steamId)
            throws IOException {
        // open already stores the id and curve in the Ini as soon as an encrypted file opens, so
        // this loop keeps templates and checks the outcome.
        Map<String, SaveData.Opened> opened = open(context, incoming, files, steamId);
        List<String> steam = new ArrayList<>();
        boolean keyed = false;
        for (SaveData.Opened one : opened.values()) {
            if (!one.steam) {
                continue;
            }
            // Templates are written before the checks below, so they remain even if the call then
            // throws.
            keepSteam(files, one);
            keyed |= one.curve >= 0;
            one.drop();
            steam.add(one.name);
        }
        if (steam.isEmpty()) {
            throw new IOException("that's a Switch save; pick one from the Steam account");
        }
        // Only opening an encrypted file gives an id and curve, so a plain Steam save sets no
        // account, whatever account was set before.
        if (!keyed) {
            throw new IOException("it isn't encrypted, so it doesn't give the account's key;"
                    + " pick the save as Steam wrote it");
        }
        return "Steam account set from that save (" + String.join(", ", steam)
                + "). Export for Steam now encrypts for it.";
    }

    /**
     * Imports a save into the app's folder, converting Steam saves and saves from another
     * release first, and backing up what was there.
     */
    static String install(Context context, Incoming incoming, File files, long steamId)
            throws IOException {
        // All opening and converting happens before the backup or any write to the live save, so a
        // failure at this stage leaves that save as it was.
        Map<String, SaveData.Opened> opened = open(context, incoming, files, steamId);
        Map<String, byte[]> writing = new LinkedHashMap<>();
        StringBuilder notes = new StringBuilder();
        boolean foreign = foreign(opened);
        boolean fromSteam = false;

        for (SaveData.Opened one : opened.values()) {
            // When any file is foreign, SS1 files are left out of the import entirely.
            if (foreign && ss1(one.name)) {
                continue;
            }
            if (!one.steam && !one.foreign) {
                // Files that are already native are written byte for byte as received, not
                // re-encoded.
                writing.put(one.name, incoming.files.get(one.name));
                continue;
            }
            writing.put(one.name, toSwitch(files, one, notes));
            if (one.steam) {
                keepSteam(files, one);
                fromSteam = true;
            }
            one.drop();
        }

        // Backs up whatever the live save held before it is overwritten. The result is null when
        // the save folder was empty.
        String backup = backup(files);
        File save = saveDir(files);
        if (!save.isDirectory() && !save.mkdirs()) {
            throw new IOException("can't write " + save);
        }
        for (Map.Entry<String, byte[]> entry : writing.entrySet()) {
            writeFile(new File(save, entry.getKey()), entry.getValue());
        }
        // SS1_* files not in this import go, and so do the slots when the common file came with it
        boolean single = writing.containsKey("data00-1.bin");
        File[] stale = save.listFiles((dir, name) -> {
            if (writing.containsKey(name)) {
                return false;
            }
            // Example: importing data00-1.bin with one slot removes the other slot files and every
            // SS1 file not imported. Importing one slot alone removes only the SS1 files that were
            // not imported.
            return ss1(name) || single && SaveData.slot(name);
        });
        // listFiles returns null when the folder can't be listed, and then nothing is removed.
        if (stale != null) {
            for (File path : stale) {
                path.delete();
            }
        }
        // The marker file .pendiente under save.bak is removed after every import, and restore
        // removes it too.
        new File(new File(files, "save.bak"), ".pendiente").delete();

        List<String> shown = new ArrayList<>();
        // SS1 files are counted instead of listed, which keeps the message short. Other files are
        // shown by the path they had inside the zip or folder.
        int slots = 0;
        for (String name : writing.keySet()) {
            if (ss1(name)) {
                slots++;
                continue;
            }
            shown.add(incoming.paths.containsKey(name) ? incoming.paths.get(name) : name);
        }
        if (slots > 0) {
            shown.add(slots + " SS1_* file(s)");
        }
        return (fromSteam ? "Steam save converted and imported" : foreign
                ? "Save from another release converted and imported" : "Save imported")
                + " (" + String.join(", ", shown) + ")."
                + (backup != null ? " The one before is in Saves → Restore a backup (" + backup + ")." : "")
                + notes;
    }

    /**
     * True as soon as any opened file is foreign. install and convert use it to drop SS1 files and
     * to choose their wording.
     */
    private static boolean foreign(Map<String, SaveData.Opened> opened) {
        for (SaveData.Opened one : opened.values()) {
            if (one.foreign) {
                return true;
            }
        }
        return false;
    }

    static Zip exportSwitch(File files) throws IOException {
        // Zips every regular file in the live save exactly as it is on disk, at the zip's root,
        // sorted by path so the entry order is stable.
        File[] present = saveDir(files).listFiles(File::isFile);
        if (present == null || present.length == 0) {
            throw new IOException("there's no save yet");
        }
        Arrays.sort(present);
        Map<String, byte[]> named = new LinkedHashMap<>();
        for (File file : present) {
            named.put(file.getName(), Files.readAllBytes(file.toPath()));
        }
        Zip zip = new Zip();
        zip.bytes = zip(named, "");
        zip.name = "RE6 save " + stamp() + ".zip";
        zip.message = "Save exported: " + String.join(", ", named.keySet()) + ".";
        return zip;
    }

    static Zip exportSteam(Context context, File files) throws IOException {
        Map<String, byte[]> named = new LinkedHashMap<>();
        boolean[] signed = {false};
        StringBuilder notes = new StringBuilder();
        // The three slots and the common file come first in MAIN order, followed by the SS1 .bin
        // files sorted by name.
        List<String> names = new ArrayList<>(Arrays.asList(MAIN));
        String[] extra = saveDir(files).list(
                (dir, name) -> ss1(name) && name.toLowerCase(Locale.ROOT).endsWith(".bin"));
        if (extra != null) {
            Arrays.sort(extra);
            names.addAll(Arrays.asList(extra));
        }
        boolean whole = true;
        for (String name : names) {
            File file = new File(saveDir(files), name);
            // Names not on disk are skipped, so a partial save exports whatever exists.
            if (!file.isFile()) {
                continue;
            }
            // Live files are opened without ids or a cipher, the same way switchRoots opens them.
            SaveData.Opened one = SaveData.open(name, Files.readAllBytes(file.toPath()),
                    new long[0], null, -1);
            if (!ss1(name)) {
                // whole stays true only if every exported non-SS1 file has a Steam template,
                // counting one borrowed from another slot.
                whole &= steamTemplate(files, name) != null;
            }
            named.put(name, toSteam(context, files, one, signed, notes));
        }
        // Empty when none of the expected names exists, even if the folder holds other files.
        if (named.isEmpty()) {
            throw new IOException("there's no save yet");
        }
        Zip zip = new Zip();
        zip.bytes = zip(named, "win64_save/");
        zip.name = "MHRise Steam save " + stamp() + ".zip";
        zip.message = "Steam save exported." + steamNotes(signed[0], whole);
        return zip;
    }

    /**
     * Converts without installing: a set with any Steam or foreign file goes to the Switch,
     * anything else to Steam.
     */
    static Zip convert(Context context, Incoming incoming, File files, long steamId)
            throws IOException {
        Map<String, SaveData.Opened> opened = open(context, incoming, files, steamId);
        boolean foreign = foreign(opened);
        boolean intoSwitch = false;
        for (SaveData.Opened one : opened.values()) {
            // A single Steam or foreign file is enough to send the whole set to the Switch side.
            intoSwitch |= one.steam || one.foreign;
        }
        Map<String, byte[]> writing = new LinkedHashMap<>();
        StringBuilder notes = new StringBuilder();
        boolean[] signed = {false};
        boolean whole = true;
        for (SaveData.Opened one : opened.values()) {
            if (foreign && ss1(one.name)) {
                continue;
            }
            if (intoSwitch) {
                // Native files pass through with their received bytes, and the rest are converted.
                writing.put(one.name, !one.steam && !one.foreign
                        ? incoming.files.get(one.name) : toSwitch(files, one, notes));
                if (one.steam) {
                    // Steam files still refresh the stored templates even though nothing is
                    // installed.
                    keepSteam(files, one);
                }
            } else {
                if (!ss1(one.name)) {
                    whole &= steamTemplate(files, one.name) != null;
                }
                writing.put(one.name, toSteam(context, files, one, signed, notes));
            }
            one.drop();
        }
        Zip zip = new Zip();
        // Steam-side zips nest files under win64_save/, while Switch-side zips keep them at the
        // root, as exportSwitch and exportSteam do.
        zip.bytes = zip(writing, intoSwitch ? "" : "win64_save/");
        // A foreign set takes the first name, even though it also goes to the Switch side.
        zip.name = (foreign ? "MHRise Switch save " : intoSwitch ? "MHRise save from Steam "
                : "MHRise Steam save ") + stamp() + ".zip";
        zip.message = intoSwitch
                ? "Converted to the Switch's save." + notes
                : "Converted to a Steam save." + steamNotes(signed[0], whole);
        return zip;
    }

    /**
     * Gathers candidate files keyed by save name, plus the Steam ids seen along the way. readZip
     * and walk fill it through offer, and open reads both files and ids.
     */
    static final class Incoming {

        /** One per save name; the file nearest the top of the folder or zip wins. */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        /**
         * Path segment count of the kept copy for each name, used to prefer the shallower copy.
         */
        private final Map<String, Integer> depth = new LinkedHashMap<>();
        /**
         * Slash-normalized original path of the kept copy for each name, which install shows back
         * to the user.
         */
        final Map<String, String> paths = new LinkedHashMap<>();

        /** Steam ids seen along the way, tried when opening the files. */
        final List<Long> ids = new ArrayList<>();

        void offer(String path, byte[] bytes) {
            String name = path.replace('\\', '/');
            name = name.substring(name.lastIndexOf('/') + 1);
            // Depth counts path segments, so "a/b/data00-1.bin" is 3 and a bare "data00-1.bin" is
            // 1.
            int depth = path.replace('\\', '/').split("/").length;

            // Ids are gathered from every offered path and file, including files that are not kept
            // below.
            Matcher owner = USERDATA.matcher(path.replace('\\', '/'));
            if (owner.find()) {
                id(SaveData.steamId(owner.group(1)));
            }
            // SS1_* files with 2 at offset 8 carry their Steam id at offset 16
            if (name.startsWith("SS1_") && bytes.length > 24
                    && SaveData.le32(bytes, 8) == 2) {
                // The 64-bit value goes through steamId as text, so the same rule applies as for
                // ids taken from paths and the ini.
                id(SaveData.steamId(Long.toString(SaveData.le64(bytes, 16))));
            }
            // An emulator's configs.user.ini names its account
            if (name.equalsIgnoreCase("configs.user.ini")) {
                Matcher gse = GSE_ID.matcher(new String(bytes, StandardCharsets.UTF_8));
                if (gse.find()) {
                    id(SaveData.steamId(gse.group(1)));
                }
            }
            String matchedMain = null;
            // Maps any capitalization to the spelling in MAIN, so "DATA00-1.BIN" is stored as
            // "data00-1.bin".
            for (String candidate : MAIN) {
                if (name.equalsIgnoreCase(candidate)) {
                    matchedMain = candidate;
                }
            }
            // SS1 files ending in .bin keep their own name. Every other name becomes its MAIN
            // match or null, which drops configs.user.ini and other SS1 files once their ids are
            // read.
            if (!ss1(name) || !name.toLowerCase(Locale.ROOT).endsWith(".bin")) {
                name = matchedMain;
            }
            // A shallower copy replaces a deeper one, and at equal depth the first one offered
            // stays.
            if (name != null && (!this.depth.containsKey(name) || depth < this.depth.get(name))) {
                files.put(name, bytes);
                this.depth.put(name, depth);
                paths.put(name, path.replace('\\', '/'));
            }
        }

        void id(long candidate) {
            // Ignores zero and duplicates while keeping first-seen order, which is the order open
            // tries these ids in after the caller's id.
            if (candidate != 0L && !ids.contains(candidate)) {
                ids.add(candidate);
            }
        }

        static boolean wanted(String name) {
            // Main names and the ini match in any case, but the SS1_ prefix is case-sensitive. SS1
            // files of any extension pass here, and offer later keeps only the .bin ones.
            for (String main : MAIN) {
                if (name.equalsIgnoreCase(main)) {
                    return true;
                }
            }
            return name.startsWith("SS1_") || name.equalsIgnoreCase("configs.user.ini");
        }
    }

    /** A zip ready to hand out: its bytes, file name, and what the user reads. */
    static final class Zip {

        /**
         * Filled by exportSwitch, exportSteam and convert, where bytes is an archive already
         * closed and complete.
         */
        byte[] bytes;
        String message;
        String name;
    }

    // ---- the backups ----

    /** Newest first. */
    static List<File> backups(File files) {
        List<File> rows = new ArrayList<>();
        File[] dirs = backupsDir(files).listFiles(File::isDirectory);
        // A missing backups folder gives an empty list.
        if (dirs == null) {
            return rows;
        }
        // Sorted by name in descending order. Names start with a year-first stamp, so later
        // backups come first.
        Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
        rows.addAll(Arrays.asList(dirs));
        return rows;
    }

    /** Returns the name of the one written, or null if there was nothing to write it from. */
    static String backup(File files) throws IOException {
        File save = saveDir(files);
        File[] current = save.listFiles(File::isFile);
        if (current == null || current.length == 0) {
            return null;
        }
        // The stamp has one-second resolution, so a second backup within the same second gets a
        // suffix such as " (2)".
        String name = stamp();
        File out = new File(backupsDir(files), name);
        for (int n = 2; out.exists(); n++) {
            out = new File(backupsDir(files), name + " (" + n + ")");
        }
        // mkdirs also creates the backups folder on first use.
        if (!out.mkdirs()) {
            throw new IOException("can't write " + out);
        }
        for (File file : current) {
            Files.copy(file.toPath(), new File(out, file.getName()).toPath());
        }

        // The listing includes the backup just written, and every entry past the tenth in this
        // order is deleted.
        List<File> rows = backups(files);
        for (int i = KEEP_BACKUPS; i < rows.size(); i++) {
            Drivers.deleteTree(rows.get(i));
        }
        return out.getName();
    }

    static String restore(File files, File from) throws IOException {
        File[] wanted = from.listFiles(File::isFile);
        if (wanted == null || wanted.length == 0) {
            throw new IOException("that backup is empty");
        }
        // The backup is read before the save being replaced is backed up, since that new backup
        // may prune this one as the oldest. Files in the save folder that the backup lacks are
        // not removed.
        List<byte[]> bytes = new ArrayList<>();
        for (File file : wanted) {
            bytes.add(Files.readAllBytes(file.toPath()));
        }
        // Null when the live save was empty and nothing needed backing up.
        String first = backup(files);
        File save = saveDir(files);
        if (!save.isDirectory() && !save.mkdirs()) {
            throw new IOException("can't write " + save);
        }
        for (int i = 0; i < wanted.length; i++) {
            writeFile(new File(save, wanted[i].getName()), bytes.get(i));
        }
        // Clears the same marker that install clears.
        new File(new File(files, "save.bak"), ".pendiente").delete();
        return "Save from " + from.getName() + " restored."
                + (first != null ? " The one before is backed up as " + first + "." : "");
    }

    // ---- state ----

    static String describe(File files, boolean chinese) {
        File[] present = saveDir(files).listFiles(File::isFile);
        if (present == null || present.length == 0) {
            return chinese ? "还没有存档。" : "No save here yet.";
        }
        // The newest modification time among the files stands for when the save was last written.
        long newest = 0;
        for (File file : present) {
            newest = Math.max(newest, file.lastModified());
        }
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(newest));
        return chinese
                ? "共有 " + present.length + " 个存档文件，上次写入于 " + when + "。"
                : "Save: " + present.length + " file(s), last written " + when + ".";
    }

    static File pendingMessage(File files) {
        return new File(files, "save_imported.txt");
    }

    /** Writes to a document picked by the user, truncating it first. */
    static void write(ContentResolver resolver, Uri document, byte[] bytes) throws IOException {
        // "wt" asks the provider to truncate as it opens for writing, so a shorter file never
        // keeps trailing bytes from an older one.
        try (OutputStream out = resolver.openOutputStream(document, "wt")) {
            if (out == null) {
                throw new IOException("can't write there");
            }
            out.write(bytes);
        }
    }

    // ---- helpers ----

    private static void writeFile(File path, byte[] bytes) throws IOException {
        // Writes to a sibling .tmp file, syncs it to the device, then renames it over the target,
        // so the target holds either its old content or the complete new content.
        File tmp = new File(path.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(bytes);
            out.getFD().sync();
        }
        // If the rename fails, the temporary file is removed and the target is left as it was.
        if (!tmp.renameTo(path)) {
            tmp.delete();
            throw new IOException("can't write " + path.getName());
        }
    }

    private static byte[] zip(Map<String, byte[]> named, String prefix) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The zip stream is closed before toByteArray so its central directory gets written.
        // Reading raw earlier would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(raw)) {
            for (Map.Entry<String, byte[]> entry : named.entrySet()) {
                zip.putNextEntry(new ZipEntry(prefix + entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return raw.toByteArray();
    }

    private static String stamp() {
        // Hyphens keep colons out of folder and zip names, and the fixed-width, year-first form
        // makes names sort in time order.
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(new Date());
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 64 KiB chunks until read returns no more bytes, then returns the whole stream
        // as one array.
        byte[] buffer = new byte[64 << 10];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
