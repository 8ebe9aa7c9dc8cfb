package io.github.lanberen.mhriseport;

import java.io.IOException;
import java.util.List;

// SKELETON: compile placeholder, to be written by issue 10.
final class SaveData {
    static final String[] SLOTS = {"data001Slot.bin", "data002Slot.bin", "data003Slot.bin"};
    static boolean slot(String name) { throw new UnsupportedOperationException("SKELETON"); }
    static long steamId(String text) { throw new UnsupportedOperationException("SKELETON"); }
    static int le32(byte[] b, int at) { throw new UnsupportedOperationException("SKELETON"); }
    static long le64(byte[] b, int at) { throw new UnsupportedOperationException("SKELETON"); }
    static final class Root { }
    static final class Counts { }
    static final class Opened {
        String name; boolean steam, foreign; int curve; long steamId; List<Root> roots;
        List<Root> roots() { return roots; }
        void drop() { }
    }
    static Opened open(String name, byte[] bytes, long[] ids, Citrus cipher, int curve) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static List<Root> parse(byte[] bytes, int n) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static byte[] write(List<Root> roots, int n) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static List<Root> fill(List<Root> template, List<Root> source, String name, boolean toSwitch, Counts counts) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static byte[] switchFile(String name, byte[] body) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static byte[] plainFile(byte[] body) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static byte[] steamFile(byte[] body, long id, Citrus citrus, int curve) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static byte[] steamSs1File(byte[] body, long id) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static final class Citrus {
        static final class NeedId extends IOException { NeedId(String m) { super(m); } }
        Citrus(byte[] table) { }
    }
}
