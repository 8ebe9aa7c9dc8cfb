package io.github.lanberen.mhriseport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the game's save format and the Steam version's cipher, which are not in this
 * repository. This is a layout of its own, not the game's, with only the members SaveFiles and
 * GameActivity use, so that their jobs run end to end on files made by it. A file is a header and
 * a list of roots, each a 32-bit length and that many bytes, all little-endian:
 * <pre>
 *   0  magic "SDSA"
 *   4  release: 1 is this one, anything else is another release's (foreign)
 *   8  kind: 1 Switch, 2 Steam SS1_, 3 Steam unencrypted, 4 Steam encrypted
 *  12  roots (Switch, unencrypted); encrypted: a check of the key, roots from 16;
 *      SS1_: 16 its SteamID64, roots from 24
 * </pre>
 * The "cipher" XORs the roots with a stream keyed by the Steam ID and one entry of the curve table
 * (citrus_curves.bin, 128 entries of 8 bytes, made for this stand-in); it is no real cipher.
 */
final class SaveData {
    static final String[] SLOTS = {"data001Slot.bin", "data002Slot.bin", "data003Slot.bin"};

    private static final int MAGIC = 0x41534453;
    private static final int RELEASE = 1;
    private static final int SWITCH = 1;
    private static final int SS1 = 2;
    private static final int PLAIN = 3;
    private static final int STEAM = 4;

    private SaveData() {}

    static boolean slot(String name) {
        return Arrays.asList(SLOTS).contains(name);
    }

    /** A SteamID64, or a Steam account number (1 to 10 digits) made into one; 0 for anything else. */
    static long steamId(String text) {
        if (text == null) {
            return 0L;
        }
        if (text.matches("7656\\d{13}")) {
            return Long.parseLong(text);
        }
        return text.matches("\\d{1,10}") ? 76561197960265728L + Long.parseLong(text) : 0L;
    }

    static int le32(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    static long le64(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getLong(at);
    }

    /** One top-level object, kept as its bytes. */
    static final class Root {
        final byte[] bytes;

        Root(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /** Handed to fill by SaveFiles, which reads nothing of it: this stand-in counts nothing. */
    static final class Counts {
    }

    static final class Opened {
        String name; boolean steam, foreign; int curve; long steamId; List<Root> roots;
        private byte[] body;
        private int at;

        /** The roots, parsed again from the opened bytes after a drop(). */
        List<Root> roots() {
            if (roots == null) {
                try {
                    roots = parse(body, at);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return roots;
        }

        void drop() {
            roots = null;
        }
    }

    /**
     * Opens a file of any kind. An encrypted one opens only with the id it was written for: the
     * ids are tried in order, each with every curve entry from the given one on, and the one that
     * opens it is reported with its curve; curve is -1 for every other file.
     */
    static Opened open(String name, byte[] bytes, long[] ids, Citrus cipher, int curve) throws IOException {
        int kind = bytes.length < 12 || le32(bytes, 0) != MAGIC ? 0 : le32(bytes, 8);
        int at = kind == STEAM ? 16 : kind == SS1 ? 24 : kind == SWITCH || kind == PLAIN ? 12 : -1;
        if (at < 0 || bytes.length < at) {
            throw new IOException(name + " isn't a save");
        }
        Opened one = new Opened();
        one.name = name;
        one.steam = kind != SWITCH;
        one.foreign = le32(bytes, 4) != RELEASE;
        one.curve = -1;
        one.at = at;
        one.body = kind == STEAM ? null : bytes;
        for (int i = 0; one.body == null && cipher != null && i < ids.length; i++) {
            for (int k = 0; k < 128; k++) {
                int c = (Math.max(curve, 0) + k) % 128;
                if (cipher.check(ids[i], c) == le32(bytes, 12)) {
                    one.body = bytes.clone();
                    cipher.xor(one.body, 16, ids[i], c);
                    one.steamId = ids[i];
                    one.curve = c;
                    break;
                }
            }
        }
        if (one.body == null) {
            throw new Citrus.NeedId(name + " is encrypted for a Steam account whose ID isn't known");
        }
        one.roots = parse(one.body, at);
        return one;
    }

    /** The roots from offset n on. */
    static List<Root> parse(byte[] bytes, int n) throws IOException {
        List<Root> roots = new ArrayList<>();
        for (int at = n; at < bytes.length; ) {
            int size = bytes.length - at >= 4 ? le32(bytes, at) : -1;
            if (size < 0 || size > bytes.length - at - 4) {
                throw new IOException("a broken save");
            }
            roots.add(new Root(Arrays.copyOfRange(bytes, at + 4, at + 4 + size)));
            at += 4 + size;
        }
        return roots;
    }

    /** The roots after n bytes left for the header. */
    static byte[] write(List<Root> roots, int n) throws IOException {
        int size = n;
        for (Root root : roots) {
            size += 4 + root.bytes.length;
        }
        ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        out.position(n);
        for (Root root : roots) {
            out.putInt(root.bytes.length);
            out.put(root.bytes);
        }
        return out.array();
    }

    /**
     * The template's roots with the source's in their places, by position; source roots past the
     * template's are left out. Without a template the source passes through.
     */
    static List<Root> fill(List<Root> template, List<Root> source, String name, boolean toSwitch, Counts counts) throws IOException {
        if (template == null) return source;
        List<Root> filled = new ArrayList<>(template);
        for (int i = 0; i < source.size() && i < filled.size(); i++) filled.set(i, source.get(i));
        return filled;
    }

    /** The header is the same for every name in this layout. */
    static byte[] switchFile(String name, byte[] body) throws IOException {
        return header(body, SWITCH);
    }

    static byte[] plainFile(byte[] body) throws IOException {
        return header(body, PLAIN);
    }

    static byte[] steamFile(byte[] body, long id, Citrus citrus, int curve) throws IOException {
        citrus.xor(body, 16, id, curve);
        ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).putInt(12, citrus.check(id, curve));
        return header(body, STEAM);
    }

    static byte[] steamSs1File(byte[] body, long id) throws IOException {
        ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).putLong(16, id);
        return header(body, SS1);
    }

    private static byte[] header(byte[] body, int kind) {
        ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0, MAGIC).putInt(4, RELEASE).putInt(8, kind);
        return body;
    }

    /** The curve table and the keyed stream made from it. */
    static final class Citrus {
        static final class NeedId extends IOException { NeedId(String m) { super(m); } }

        private final byte[] table;

        Citrus(byte[] table) {
            this.table = table;
        }

        private long key(long id, int curve) {
            return id ^ le64(table, curve * 8);
        }

        int check(long id, int curve) {
            return (int) mix(key(id, curve));
        }

        /** XORs b from offset from on with the stream; the same call undoes it. */
        void xor(byte[] b, int from, long id, int curve) {
            long state = key(id, curve);
            long word = 0;
            for (int i = from; i < b.length; i++) {
                if ((i - from) % 8 == 0) {
                    word = mix(state += 0x9E3779B97F4A7C15L);
                }
                b[i] ^= (byte) word;
                word >>>= 8;
            }
        }

        private static long mix(long z) {
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
    }
}
