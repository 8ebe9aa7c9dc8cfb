package me.zhanghai.android.libarchive;

// SKELETON: compile placeholder, to be written by issue 13.
public final class ArchiveEntry {
    public static boolean isEncrypted(long e) { return false; }
    public static int filetype(long e) { return 0; }
    public static boolean hardlinkIsSet(long e) { return false; }
    public static String pathnameUtf8(long e) { return null; }
    public static byte[] pathname(long e) { return null; }
    public static boolean sizeIsSet(long e) { return false; }
    public static long size(long e) { return 0; }
}
