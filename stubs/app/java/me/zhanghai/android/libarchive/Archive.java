package me.zhanghai.android.libarchive;

import java.io.IOException;
import java.nio.ByteBuffer;

// SKELETON: compile placeholder, to be written by issue 13.
public final class Archive {
    public static long readNew() { throw new UnsupportedOperationException("SKELETON"); }
    public static void free(long h) { }
    public static void setCharset(long h, byte[] c) throws IOException { }
    public static void readSupportFilterAll(long h) throws IOException { }
    public static void readSupportFormatZip(long h) throws IOException { }
    public static void readSupportFormat7zip(long h) throws IOException { }
    public static void readSupportFormatRar(long h) throws IOException { }
    public static void readSupportFormatRar5(long h) throws IOException { }
    public static void readSupportFormatTar(long h) throws IOException { }
    public static void readSupportFormatRaw(long h) throws IOException { }
    public static void readOpenFileName(long h, byte[] name, long block) throws IOException { }
    public static long readNextHeader(long h) throws IOException { return 0; }
    public static void readData(long h, ByteBuffer b) throws IOException { }
}
