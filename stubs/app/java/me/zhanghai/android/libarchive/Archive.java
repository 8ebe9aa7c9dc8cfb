/*
 * Unlike libarchive, which lets every enabled format bid on the data, this stub picks a reader by
 * fixed checks in order. It tests the file's first eight bytes for zip, then 7z, then RAR. Only
 * after those does it try filter and tar detection, and it falls back to raw.
 */
package me.zhanghai.android.libarchive;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedRarV5Exception;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.rarfile.HostSystem;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Stand-in for me.zhanghai.android.libarchive.Archive, the Android library's JNI binding of
 * libarchive (native code for Android only): the same names for the members the app calls, the
 * work handed to Apache Commons Compress (zip, 7z, tar, the compression filters, raw streams) and
 * junrar (RAR up to version 4). Handles are keys to Java objects in a map.
 */
public final class Archive {
    // libarchive's AE_IFDIR and AE_IFREG
    static final int DIRECTORY = 0040000;
    static final int REGULAR = 0100000;

    // The filters of libarchive's "all" that Commons Compress reads.
    private static final Set<String> FILTERS = Set.of(CompressorStreamFactory.GZIP,
        CompressorStreamFactory.BZIP2, CompressorStreamFactory.XZ, CompressorStreamFactory.LZMA,
        CompressorStreamFactory.LZ4_FRAMED, CompressorStreamFactory.Z,
        CompressorStreamFactory.ZSTANDARD);
    private static final byte[] RAR = {'R', 'a', 'r', '!', 0x1a, 0x07};

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    private Archive() {}

    /** An entry's header, as ArchiveEntry reads it. */
    static final class Entry {
        String path;
        int type;
        boolean hardlink;
        boolean encrypted;
        long size = -1; // -1 when the header gives none
    }

    private interface Reader extends Closeable {
        /** The next entry, null at the end. */
        Entry next() throws IOException;

        /** Reads the current entry's bytes, -1 at its end. */
        int read(byte[] b, int off, int len) throws IOException;
    }

    private static final class State {
        final long entry = NEXT.incrementAndGet();
        final Set<String> formats = new HashSet<>();
        boolean filters;
        Charset charset = StandardCharsets.UTF_8;
        Reader reader;
        byte[] buffer = new byte[0];
    }

    private static State state(long h) {
        return (State) HANDLES.get(h);
    }

    static Entry entry(long e) {
        return (Entry) HANDLES.get(e);
    }

    public static long readNew() {
        long h = NEXT.incrementAndGet();
        HANDLES.put(h, new State());
        return h;
    }

    public static void free(long h) {
        State a = (State) HANDLES.remove(h);
        if (a == null) return;
        HANDLES.remove(a.entry);
        try {
            if (a.reader != null) a.reader.close();
        } catch (IOException ignored) {
        }
    }

    public static void setCharset(long h, byte[] c) throws IOException {
        state(h).charset = Charset.forName(new String(c, StandardCharsets.US_ASCII));
    }

    public static void readSupportFilterAll(long h) throws IOException { state(h).filters = true; }
    public static void readSupportFormatZip(long h) throws IOException { state(h).formats.add("zip"); }
    public static void readSupportFormat7zip(long h) throws IOException { state(h).formats.add("7zip"); }
    public static void readSupportFormatRar(long h) throws IOException { state(h).formats.add("rar"); }
    public static void readSupportFormatRar5(long h) throws IOException { state(h).formats.add("rar5"); }
    public static void readSupportFormatTar(long h) throws IOException { state(h).formats.add("tar"); }
    public static void readSupportFormatRaw(long h) throws IOException { state(h).formats.add("raw"); }

    public static void readOpenFileName(long h, byte[] name, long block) throws IOException {
        State a = state(h);
        File file = new File(new String(name, StandardCharsets.UTF_8));
        byte[] magic = new byte[8];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            n = in.readNBytes(magic, 0, magic.length);
        }
        if (a.formats.contains("zip") && ZipArchiveInputStream.matches(magic, n)) {
            a.reader = zip(ZipFile.builder().setFile(file).setCharset(a.charset).get());
        } else if (a.formats.contains("7zip") && SevenZFile.matches(magic, n)) {
            a.reader = sevenZ(SevenZFile.builder().setFile(file).get());
        } else if ((a.formats.contains("rar") || a.formats.contains("rar5"))
                && Arrays.equals(magic, 0, RAR.length, RAR, 0, RAR.length)) {
            try {
                a.reader = rar(new com.github.junrar.Archive(file));
            } catch (UnsupportedRarV5Exception e) {
                // libarchive reads RAR5 archives once its rar5 support is on; here any RAR5
                // archive fails, even after readSupportFormatRar5.
                throw new IOException("RAR5 archives can't be read here (junrar reads up to RAR4)", e);
            } catch (RarException e) {
                throw new IOException("Unreadable RAR archive: " + e, e);
            }
        } else {
            InputStream in = new BufferedInputStream(new FileInputStream(file), (int) block);
            try {
                String filter = "";
                try {
                    filter = CompressorStreamFactory.detect(in);
                } catch (CompressorException none) {
                }
                if (a.filters && FILTERS.contains(filter)) {
                    in = new BufferedInputStream(new CompressorStreamFactory(true)
                        .createCompressorInputStream(filter, in), (int) block);
                }
                String format = "";
                try {
                    format = ArchiveStreamFactory.detect(in);
                } catch (ArchiveException none) {
                }
                if (a.formats.contains("tar") && format.equals(ArchiveStreamFactory.TAR)) {
                    a.reader = tar(new TarArchiveInputStream(in, a.charset.name()));
                } else if (a.formats.contains("raw")) {
                    a.reader = raw(in);
                } else {
                    throw new IOException("Unrecognized archive format");
                }
            } catch (IOException e) {
                in.close();
                throw e;
            }
        }
    }

    /** The next entry's handle, 0 at the end. */
    public static long readNextHeader(long h) throws IOException {
        State a = state(h);
        Entry e = a.reader.next();
        if (e == null) {
            HANDLES.remove(a.entry);
            return 0;
        }
        HANDLES.put(a.entry, e);
        return a.entry;
    }

    /** Reads from the buffer's position to its limit, and adds nothing at the entry's end. */
    public static void readData(long h, ByteBuffer b) throws IOException {
        State a = state(h);
        if (a.buffer.length < b.remaining()) a.buffer = new byte[b.remaining()];
        int n = a.reader.read(a.buffer, 0, b.remaining());
        if (n > 0) b.put(a.buffer, 0, n);
    }

    private static Reader zip(ZipFile zip) {
        Enumeration<ZipArchiveEntry> entries = zip.getEntriesInPhysicalOrder();
        return new Reader() {
            ZipArchiveEntry current;
            InputStream data;

            public Entry next() throws IOException {
                if (data != null) data.close();
                data = null;
                if (!entries.hasMoreElements()) return null;
                current = entries.nextElement();
                Entry e = new Entry();
                e.path = current.getName();
                int mode = current.getPlatform() == ZipArchiveEntry.PLATFORM_UNIX
                    ? current.getUnixMode() & 0170000 : 0;
                e.type = current.isDirectory() ? DIRECTORY : mode != 0 ? mode : REGULAR;
                e.encrypted = current.getGeneralPurposeBit().usesEncryption();
                e.size = current.getSize();
                return e;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (data == null) data = zip.getInputStream(current);
                return data.read(b, off, len);
            }

            public void close() throws IOException {
                if (data != null) data.close();
                zip.close();
            }
        };
    }

    private static Reader sevenZ(SevenZFile sevenZ) {
        return new Reader() {
            public Entry next() throws IOException {
                SevenZArchiveEntry z = sevenZ.getNextEntry();
                if (z == null) return null;
                Entry e = new Entry();
                e.path = z.getName();
                // With bit 15 set, the high half of the attributes is a Unix mode.
                int attributes = z.getHasWindowsAttributes() ? z.getWindowsAttributes() : 0;
                int mode = (attributes & 0x8000) != 0 ? (attributes >>> 16) & 0170000 : 0;
                e.type = z.isDirectory() ? DIRECTORY : mode != 0 ? mode : REGULAR;
                if (z.getContentMethods() != null) {
                    for (SevenZMethodConfiguration m : z.getContentMethods()) {
                        e.encrypted |= m.getMethod() == SevenZMethod.AES256SHA256;
                    }
                }
                e.size = z.getSize();
                return e;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return sevenZ.read(b, off, len);
            }

            public void close() throws IOException {
                sevenZ.close();
            }
        };
    }

    private static Reader rar(com.github.junrar.Archive rar) {
        return new Reader() {
            FileHeader current;
            InputStream data;

            public Entry next() throws IOException {
                if (data != null) data.close();
                data = null;
                current = rar.nextFileHeader();
                if (current == null) return null;
                Entry e = new Entry();
                e.path = current.getFileName();
                int mode = current.getHostOS() == HostSystem.unix
                    ? current.getFileAttr() & 0170000 : 0;
                e.type = current.isDirectory() ? DIRECTORY : mode != 0 ? mode : REGULAR;
                e.encrypted = current.isEncrypted();
                e.size = current.getFullUnpackSize();
                return e;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                if (data == null) {
                    // junrar writes an entry out whole, so it goes through a temporary file, open
                    // and already deleted while it is read.
                    File temporary = File.createTempFile("rar", null);
                    try (OutputStream out = new FileOutputStream(temporary)) {
                        rar.extractFile(current, out);
                        data = new FileInputStream(temporary);
                    } catch (RarException e) {
                        throw new IOException("Unreadable RAR entry: " + e, e);
                    } finally {
                        temporary.delete();
                    }
                }
                return data.read(b, off, len);
            }

            public void close() throws IOException {
                if (data != null) data.close();
                rar.close();
            }
        };
    }

    private static Reader tar(TarArchiveInputStream tar) {
        return new Reader() {
            public Entry next() throws IOException {
                TarArchiveEntry t = tar.getNextEntry();
                if (t == null) return null;
                Entry e = new Entry();
                e.path = t.getName();
                e.type = t.isDirectory() ? DIRECTORY : t.isSymbolicLink() ? 0120000
                    : t.isCharacterDevice() ? 0020000 : t.isBlockDevice() ? 0060000
                    : t.isFIFO() ? 0010000 : REGULAR;
                e.hardlink = t.isLink();
                e.size = t.getSize();
                return e;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return tar.read(b, off, len);
            }

            public void close() throws IOException {
                tar.close();
            }
        };
    }

    /** The raw format: the whole filtered stream as one entry named "data", of unknown size. */
    private static Reader raw(InputStream in) {
        return new Reader() {
            boolean read;

            public Entry next() {
                if (read) return null;
                read = true;
                Entry e = new Entry();
                e.path = "data";
                e.type = REGULAR;
                return e;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }

            public void close() throws IOException {
                in.close();
            }
        };
    }
}
