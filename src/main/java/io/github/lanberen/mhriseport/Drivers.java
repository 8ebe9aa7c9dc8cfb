package io.github.lanberen.mhriseport;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;

// SKELETON: compile placeholder, to be written by issue 9.
final class Drivers {
    static final class Driver { String name; String detail; File dir; }
    static List<Driver> list(Context c) { throw new UnsupportedOperationException("SKELETON"); }
    static String unpack(Context c, Uri u) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static String chosen(Context c) { throw new UnsupportedOperationException("SKELETON"); }
    static void choose(Context c, File dir) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static void remove(Context c, File dir) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static String takeFailure(Context c) { return null; }
    static File losslessDll(Context c) { throw new UnsupportedOperationException("SKELETON"); }
    static String importDll(Context c, Uri u, File game) throws IOException { throw new UnsupportedOperationException("SKELETON"); }
    static void deleteTree(File f) { throw new UnsupportedOperationException("SKELETON"); }
}
