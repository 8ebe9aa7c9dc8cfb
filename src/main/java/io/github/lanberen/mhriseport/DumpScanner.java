package io.github.lanberen.mhriseport;

import java.io.File;

// SKELETON: compile placeholder, to be written by issue 12.
final class DumpScanner {
    static final class Result { String exefs; String romfs; }
    static Result load(File ref) { return null; }
}
