package me.zhanghai.android.libarchive;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for me.zhanghai.android.libarchive.ArchiveEntry (libarchive's entry, through JNI): the
 * members the app calls, read from the header that the Archive stand-in keeps for the handle.
 */
public final class ArchiveEntry {
    private ArchiveEntry() {}

    public static boolean isEncrypted(long e) { return Archive.entry(e).encrypted; }

    /** 16384 for a folder, 32768 for a regular file, libarchive's other AE_IF* types else. */
    public static int filetype(long e) { return Archive.entry(e).type; }

    public static boolean hardlinkIsSet(long e) { return Archive.entry(e).hardlink; }

    /** The readers decode names already, so this is null only for an entry with no name. */
    public static String pathnameUtf8(long e) { return Archive.entry(e).path; }

    public static byte[] pathname(long e) {
        String path = Archive.entry(e).path;
        return path == null ? null : path.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean sizeIsSet(long e) { return Archive.entry(e).size >= 0; }

    public static long size(long e) { return Archive.entry(e).size; }
}
