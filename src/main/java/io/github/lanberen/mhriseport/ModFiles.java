package io.github.lanberen.mhriseport;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The {@code mods/} folder wiring:
 * <ul>
 *   <li>listing mods - directories under {@code mods/}; a leading {@code #}
 *       marks a disabled mod's folder, so enable/disable is a rename;</li>
 *   <li>importing archives - unpacked with {@link ModArchive}: natives/STM
 *       resources are converted into one PC loose slot in {@code romfs},
 *       REFramework Lua/data files are staged into {@code reframework/},
 *       and anything else is installed as a Switch-layout mod;</li>
 *   <li>cheats - {@code cheats/<buildId>.txt} inside a mod folder; the
 *       build id is the first 8 bytes of the game's {@code exefs/main} at
 *       +0x40, hex-encoded and upper-cased;</li>
 *   <li>Switch-layout mods - {@code romfs} and {@code cheats} are installed
 *       into the new mod folder, {@code exefs} is reported as unused.</li>
 * </ul>
 */
final class ModFiles {
  /** A toggleable mod folder under {@code mods/}. */
  static final class Mod {
    File dir;
    String name;      // display name, no leading '#'
    boolean on;
    boolean romfs;    // has romfs/
    boolean cheats;   // has cheats/
  }

  /** One [name] or {name} entry from a mod's cheats/&lt;buildId&gt;.txt. */
  static final class Cheat {
    String name;      // display name, no brackets
    String key;       // control id ("cheat_" + FNV-1a of mod/name)
    boolean master;   // '{...}' master entry
  }

  private ModFiles() {}

  /** The mods folder on a reference root. */
  static File modsDir(File ref) {
    return new File(ref, "mods");
  }

  /** Mods under mods/ in name order (ignoring '#'); dirs starting with '.' skipped. */
  static List<Mod> list(File ref) {
    List<Mod> out = new ArrayList<>();
    File[] dirs = modsDir(ref).listFiles(File::isDirectory);
    if (dirs == null) return out;
    // Sorted by the bare name, so disabled mods stay in place among enabled ones.
    Arrays.sort(dirs, (a, b) -> bare(a.getName()).compareToIgnoreCase(bare(b.getName())));
    for (File d : dirs) {
      if (d.getName().startsWith(".")) continue;
      Mod m = new Mod();
      m.dir = d;
      m.on = !d.getName().startsWith("#");
      m.name = bare(d.getName());
      m.romfs = new File(d, "romfs").isDirectory();
      m.cheats = new File(d, "cheats").isDirectory();
      out.add(m);
    }
    return out;
  }

  private static String bare(String dirName) {
    return dirName.startsWith("#") ? dirName.substring(1) : dirName;
  }

  /** Enable/disable by renaming with the '#' marker. Synchronized with
      imports, deletes and launch preparation so a rename can't interleave
      with them. */
  static synchronized boolean setOn(Mod m, boolean on) {
    File dst = new File(m.dir.getParentFile(), (on ? "" : "#") + m.name);
    if (dst.equals(m.dir)) return true;
    // Refuses to rename onto an existing enabled or disabled twin. On failure m keeps its old dir
    // and state.
    if (dst.exists() || !m.dir.renameTo(dst)) return false;
    m.dir = dst;
    m.on = on;
    return true;
  }

  /** Whether the mod folder has the game layout (romfs/ or exefs/). */
  static boolean gameFiles(File dir) {
    return new File(dir, "romfs").isDirectory() || new File(dir, "exefs").isDirectory();
  }

  /** Whether the mod folder has a reframework/ tree. */
  static boolean scripts(File dir) {
    return new File(dir, "reframework").isDirectory();
  }

  /** Deletes a mod folder, enabled or disabled; synchronized like setOn. */
  static synchronized boolean delete(Mod m) {
    return deleteTree(m.dir);
  }

  private static boolean deleteTree(File f) {
    File[] c = f.listFiles();
    if (c != null) for (File x : c) deleteTree(x);
    // The result reflects only the top-level delete; failures deeper in the tree show up as that
    // delete failing on a non-empty folder.
    return f.delete();
  }

  /**
   * The build id of this reference's game: the first 8 bytes of
   * exefs/main (from the dump scan when available) at 0x40, hex-encoded
   * upper-case (e.g. "010043001A94A000").
   * Null when exefs/main is missing or unreadable.
   */
  static String buildId(File ref) {
    DumpScanner.Result dump = DumpScanner.load(ref);
    // The dump scan's exefs folder is used when it knows one; otherwise exefs/ under the reference
    // root.
    File main = new File(dump != null && dump.exefs != null ? dump.exefs : new File(ref, "exefs").getPath(), "main");
    try (RandomAccessFile f = new RandomAccessFile(main, "r")) {
      byte[] b = new byte[8];
      f.seek(0x40);
      // A main shorter than 0x48 bytes throws EOFException, so the result is null.
      f.readFully(b);
      StringBuilder sb = new StringBuilder();
      // Masking stops sign extension: a byte of -1 would otherwise print as FFFFFFFF.
      for (int x : b) sb.append(String.format(Locale.ROOT, "%02X", x & 0xFF));
      return sb.toString();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * The mod's .txt files under cheats/ whose name starts with the given
   * build id, sorted. Empty when the build id is null.
   */
  static List<File> cheatFiles(Mod m, String buildId) {
    List<File> out = new ArrayList<>();
    File[] files = new File(m.dir, "cheats").listFiles();
    if (files != null && buildId != null) {
      Arrays.sort(files);
      for (File f : files) {
        String n = f.getName();
        // The length of at least 20 covers 16 id characters plus ".txt" and keeps substring(0, 16)
        // in range. Names with extra text after the id also match.
        if (n.toLowerCase(Locale.ROOT).endsWith(".txt") && n.length() >= 20
            && n.substring(0, 16).equalsIgnoreCase(buildId)) out.add(f);
      }
    }
    return out;
  }

  /**
   * .txt cheat files under cheats/ that DON'T match the given build id
   * (cheat sets for other game versions). When the build id is null,
   * every .txt file counts as "other".
   */
  static int otherBuilds(Mod m, String buildId) {
    File[] files = new File(m.dir, "cheats")
        .listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".txt"));
    if (files == null) return 0;
    // cheatFiles counts only .txt files, so the difference never includes other files. With a null
    // build id it is empty, so every .txt counts here.
    return files.length - cheatFiles(m, buildId).size();
  }

  /** Parses cheat names for one cheats/&lt;buildId&gt;.txt, in file order. */
  static List<Cheat> cheats(Mod m, File file) {
    List<Cheat> out = new ArrayList<>();
    try {
      // Bytes that aren't UTF-8 (a legacy code page) decode as U+FFFD, so the cheats still list.
      for (String raw : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
          .split("\\R")) {
        String line = raw.trim();
        if (line.isEmpty() || (line.charAt(0) != '[' && line.charAt(0) != '{')) continue;
        char close = line.charAt(0) == '[' ? ']' : '}';
        int end = line.indexOf(close);
        Cheat c = new Cheat();
        // A line with no closing bracket uses the rest of the line as the name.
        c.name = (end < 0 ? line.substring(1) : line.substring(1, end)).trim();
        c.master = line.charAt(0) == '{';
        // The key uses the bare name, which never carries '#', so a cheat's key stays the same
        // when its mod is disabled or re-enabled.
        c.key = key(m.name, c.name);
        out.add(c);
      }
    } catch (IOException ignored) {}
    return out;
  }

  /** Stable control key: "cheat_" + 32-bit FNV-1a of "mod/cheat". */
  static String key(String modName, String cheatName) {
    int h = 0x811C9DC5;
    for (byte b : (modName + "/" + cheatName).getBytes(StandardCharsets.UTF_8)) {
      // Int multiplication wraps mod 2^32 as FNV-1a expects. %08x prints the int as unsigned, so
      // the key is always "cheat_" plus 8 lowercase hex digits.
      h = (h ^ (b & 0xFF)) * 0x01000193;
    }
    return String.format(Locale.ROOT, "cheat_%08x", h);
  }

  /** Picked file's display name via the content resolver; null when the
      provider hides it. */
  static String displayName(ContentResolver cr, Uri uri) {
    try (Cursor c = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // Any provider failure, or an empty result, gives null.
      if (c != null && c.moveToFirst()) return c.getString(0);
    } catch (RuntimeException ignored) {}
    return null;
  }

  /** File name without extension (and a trailing .tar), sanitized into a
      folder name; leading '#' and '.' are stripped so an import never comes
      pre-disabled or hidden. */
  private static String folderName(String fileName, String fallback) {
    String s = fileName != null ? fileName : fallback;
    int dot = s.lastIndexOf('.');
    // dot > 0 keeps a name that is only a leading-dot word whole here. The '.' itself is stripped
    // below. "My Mod.tar.gz" becomes "My Mod".
    if (dot > 0) s = s.substring(0, dot);
    if (s.toLowerCase(Locale.ROOT).endsWith(".tar")) s = s.substring(0, s.length() - 4);
    s = s.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    while (s.startsWith("#") || s.startsWith(".")) s = s.substring(1);
    // A name left empty after sanitizing falls back.
    return s.isEmpty() ? fallback : s;
  }

  /** Free mods/ subdir named base (" (2)"... when taken, enabled or not). */
  private static File freeDir(File ref, String base) {
    File dst = new File(modsDir(ref), base);
    // A disabled "#name" also counts as taken, so enabling either mod can't collide. "Foo" taken
    // gives "Foo (2)", then "Foo (3)".
    for (int n = 2; dst.exists() || new File(modsDir(ref), "#" + dst.getName()).exists(); n++) {
      dst = new File(modsDir(ref), base + " (" + n + ")");
    }
    return dst;
  }

  /** Launcher hook: prepares PC loose slots before boot. */
  static synchronized void prepareForLaunch(File ref) throws IOException {
    PcLooseMod.prepareSlots(ref);
  }

  /**
   * Unpacks an uploaded mod archive into a FRESH mods/&lt;name&gt; built in
   * a hidden staging dir inside mods/ and moved into place only when
   * complete. Never merges into existing folders: re-uploads land in
   * " (2)" ones.
   *
   * @return display line for the status text
   */
  static String importArchive(ContentResolver cr, Uri src, File ref) throws IOException {
    try (InputStream in = cr.openInputStream(src)) {
      if (in == null) throw new IOException("Cannot open archive");
      return importArchive(in, displayName(cr, src), ref);
    }
  }

  /** Copies, unpacks and installs the archive while holding the class lock,
      so no mod rename/delete or launch preparation interleaves with it. */
  static synchronized String importArchive(InputStream in, String fileName, File ref) throws IOException {
    File parent = modsDir(ref);
    Files.createDirectories(parent.toPath());
    // The leading '.' keeps list() from showing the staging dir. The finally block removes it,
    // with the archive copy, whether or not the install succeeded.
    File staging = Files.createTempDirectory(parent.toPath(), ".import-").toFile();
    try {
      File archive = new File(staging, "archive");
      Files.copy(in, archive.toPath());
      Map<String, File> files = ModArchive.unpack(archive, staging);
      return installUnpacked(files, fileName, ref, staging);
    } finally {
      deleteTree(staging);
    }
  }

  /** Installs unpacked contents into a fresh default-enabled mods/ folder,
      converting PC resources and staging REFramework Lua/data files. */
  static String installUnpacked(Map<String, File> files, String fileName, File ref, File work)
      throws IOException {
    File dst = freeDir(ref, folderName(fileName, "Mod"));
    lastImported = dst;
    File ready = new File(work, "ready");
    Files.createDirectory(ready.toPath());
    Map<String, File> selected = PcLooseMod.select(files);
    // Must run before installSwitch: it copies from the unpacked files, while installSwitch moves
    // them away.
    int scriptCount = stageFramework(files, ready);
    String msg = "";
    if (!selected.isEmpty()) {
      File romfs = PcLooseMod.romfs(ref);
      int slot = PcLooseMod.nextSlot(ref, romfs);
      File target = new File(ready, "romfs");
      Files.createDirectory(target.toPath());
      int count = PcLooseMod.convert(selected, romfs, work, new File(target, PcLooseMod.name(slot)));
      Files.write(new File(ready, ".rise-pc-loose").toPath(),
          Long.toString(PcLooseMod.nextOrder(ref)).getBytes(StandardCharsets.UTF_8));
      msg = count + " PC resources converted";
      // Counts natives/STM entries that select() did not take.
      long inactive = files.keySet().stream()
          .filter(n -> n.matches("(?i)(?:.*/)?natives/stm/.+")).count() - selected.size();
      if (inactive > 0) msg += ", " + inactive + " inactive or metadata files skipped";
    } else if (scriptCount == 0 || files.keySet().stream().anyMatch(
        n -> n.matches("(?i)(?:.*/)?(?:natives|romfs|cheats|exefs)/.+"))) {
      msg = installSwitch(files, ready);
    }
    if (scriptCount > 0) {
      // Pure REFramework mods also get a monotonic order.
      if (selected.isEmpty()) {
        Files.write(new File(ready, ".rise-lua-order").toPath(),
            Long.toString(PcLooseMod.nextOrder(ref)).getBytes(StandardCharsets.UTF_8));
      }
      msg += (msg.isEmpty() ? "" : ", ") + scriptCount + " Lua/data files";
    }
    // ready/ lives in the staging dir inside mods/, so this is a rename within one folder tree.
    // The mod folder appears only when complete.
    Files.move(ready.toPath(), dst.toPath());
    return "\"" + dst.getName() + "\": " + msg;
  }

  /** Copies REFramework autorun/data/images/fonts files (or bare Lua
      scripts, as autorun/) into ready/reframework/ without mixing variants
      or duplicating files. Returns the number of files staged. */
  private static int stageFramework(Map<String, File> files, File ready) throws IOException {
    boolean rooted = files.keySet().stream()
        .anyMatch(n -> n.matches("(?i)(?:.*/)?reframework/(autorun|data|images|fonts)/.+"));
    String autorunRoot = null;
    if (!rooted) {
      Pattern autorun = Pattern.compile("(?i)^((?:.*/)?)autorun/.+");
      for (String name : files.keySet()) {
        Matcher autorunMatch = autorun.matcher(name);
        if (!autorunMatch.matches()) continue;
        if (autorunRoot != null && !autorunRoot.equalsIgnoreCase(autorunMatch.group(1)))
          throw new IOException("Multiple autorun folders. Select one mod variant.");
        autorunRoot = autorunMatch.group(1);
      }
    }
    boolean bareScript = !rooted && autorunRoot == null;
    if (bareScript) {
      for (String name : files.keySet()) {
        if (!name.toLowerCase(Locale.ROOT).endsWith(".lua")) continue;
        String root = name.substring(0, name.lastIndexOf('/') + 1);
        if (autorunRoot == null) autorunRoot = root; // start from the first Lua seen
        while (!root.startsWith(autorunRoot)) {       // keep nearest common ancestor
          // Walks the shared prefix up one folder at a time until every Lua path sits under it:
          // "x/y/a.lua" and "x/z/b.lua" give "x/". With no shared folder the search finds no
          // slash, so the prefix becomes "" and the loop ends.
          int parent = autorunRoot.lastIndexOf('/', autorunRoot.length() - 2);
          autorunRoot = autorunRoot.substring(0, parent + 1);
        }
      }
      if (autorunRoot == null) return 0;
    }
    // Group numbering differs by mode. Rooted: 1 is the variant prefix, 2 the subfolder, 3 the
    // rest. Otherwise: 1 is the subfolder, 2 the rest. childGroup picks the matching pair.
    Pattern direct = Pattern.compile("(?i)^" + (rooted
        ? "(?:(.*)/)?reframework/" : Pattern.quote(autorunRoot))
        + "(autorun|data|images|fonts)/(.+)$");
    String variant = null;
    Set<String> staged = new HashSet<>();
    for (Map.Entry<String, File> entry : files.entrySet()) {
      Matcher m = direct.matcher(entry.getKey());
      String destination;
      // Bare-script entries inherit the current variant, so only matches of the direct pattern can
      // trigger the variant conflict.
      String entryVariant = variant;
      if (m.matches()) {
        int childGroup = rooted ? 2 : 1;
        entryVariant = rooted && m.group(1) != null ? m.group(1) : "";
        if (variant != null && !variant.equalsIgnoreCase(entryVariant))
          throw new IOException("Multiple REFramework variants in archive");
        destination = m.group(childGroup).toLowerCase(Locale.ROOT) + "/" + m.group(childGroup + 1);
      } else if (bareScript && entry.getKey().startsWith(autorunRoot)
          && entry.getKey().toLowerCase(Locale.ROOT).endsWith(".lua")) {
        destination = "autorun/" + entry.getKey().substring(autorunRoot.length());
      } else {
        continue;
      }
      // Paths are compared lower-cased, so entries differing only in case are rejected as
      // duplicates.
      if (!staged.add(destination.toLowerCase(Locale.ROOT)))
        throw new IOException("Duplicate REFramework file: " + destination);
      File out = new File(new File(ready, "reframework"), destination);
      Files.createDirectories(out.getParentFile().toPath());
      Files.copy(entry.getValue().toPath(), out.toPath());
      variant = entryVariant;
    }
    return staged.size();
  }

  /** Installs a Switch-layout mod: prefers the shallowest romfs/exefs/cheats
      root, then a legacy natives/ root (moved under romfs/). Returns the
      display line; throws iff neither folder exists. */
  private static String installSwitch(Map<String, File> files, File ready) throws IOException {
    String prefix = null;
    boolean legacy = false;
    for (String group : new String[] {"romfs|exefs|cheats", "natives"}) {
      Pattern root = Pattern.compile("^((?:.*/)?)(" + group + ")/.+$", Pattern.CASE_INSENSITIVE);
      for (String name : files.keySet()) {
        Matcher m = root.matcher(name);
        if (m.matches() && (prefix == null || m.group(1).length() < prefix.length()))
          prefix = m.group(1);
      }
      // natives/ is tried only when no romfs, exefs or cheats folder exists anywhere. The
      // shallowest match wins.
      if (prefix != null) break;
      legacy = true;
    }
    if (prefix == null)
      throw new IOException("No natives/STM, romfs, exefs, cheats or natives folder");
    int n = 0;
    boolean exefsSeen = false;
    for (Map.Entry<String, File> f : files.entrySet()) {
      if (!f.getKey().startsWith(prefix)) continue;
      String rel = f.getKey().substring(prefix.length());
      int s = rel.indexOf('/');
      String sub = s > 0 ? rel.substring(0, s).toLowerCase(Locale.ROOT) : "";
      // In legacy mode everything under the prefix except reframework/ goes under romfs/,
      // top-level files too; reframework/ is left out because stageFramework stages it. Otherwise
      // only romfs, exefs and cheats subtrees are taken, and a non-empty sub guarantees s > 0.
      if (legacy ? sub.equals("reframework")
          : !Arrays.asList("romfs", "exefs", "cheats").contains(sub)) continue;
      String target = legacy ? "romfs/" + rel : sub + rel.substring(s);
      File out = new File(ready, target);
      Files.createDirectories(out.getParentFile().toPath());
      Files.move(f.getValue().toPath(), out.toPath());
      ++n;
      exefsSeen |= sub.equals("exefs");
    }
    return n + " file(s)" + (exefsSeen ? " (exefs patches aren't used by this port)" : "");
  }

  /**
   * Imports a .txt cheat file into a new mod folder as
   * mods/&lt;name&gt;/cheats/&lt;buildId&gt;.txt. When the file name is a
   * build id, validates that it matches the loaded game, and checks that
   * the file contains a '[' or '{'. Returns the display line for the
   * status text.
   */
  static synchronized String importCheats(ContentResolver cr, Uri src, File ref)
      throws IOException {
    String buildId = buildId(ref);
    if (buildId == null) throw new IOException("can't read the game's build ID (is the exefs still there?)");
    String fileName = displayName(cr, src);
    String n = fileName != null ? fileName.replaceAll("(?i)\\.txt$", "") : "";
    // Only the first 16 hex digits are compared with the build id.
    if (n.matches("[0-9A-Fa-f]{16,64}") && !n.substring(0, 16).equalsIgnoreCase(buildId)) {
      throw new IOException("that file is for another game version (build "
          + n.substring(0, 16).toUpperCase(Locale.ROOT) + "; this one is " + buildId + ")");
    }
    byte[] data;
    try (InputStream in = cr.openInputStream(src)) {
      if (in == null) throw new IOException("can't open it");
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
      for (int r; (r = in.read(chunk)) > 0; ) buf.write(chunk, 0, r);
      data = buf.toByteArray();
    }
    String text = new String(data, StandardCharsets.UTF_8);
    // The text is decoded only for this check. The original bytes are written unchanged.
    if (!text.contains("[") && !text.contains("{")) throw new IOException("no [cheat] in it");
    // A file named by a build id gets the "Cheats" folder name instead of hex digits. The cheat
    // file is always saved under the loaded game's build id.
    File dst = freeDir(ref, folderName(n.matches("[0-9A-Fa-f]{16,64}") ? null : fileName, "Cheats"));
    File cf = new File(dst, "cheats");
    // dst is a fresh name from freeDir, so mkdirs fails only when it can't create the folders.
    if (!cf.mkdirs()) throw new IOException("can't write " + cf);
    Files.write(new File(cf, buildId + ".txt").toPath(), data);
    return "\"" + dst.getName() + "\"";
  }

  /** Mod folder chosen by the latest archive import. */
  static volatile File lastImported;
}
