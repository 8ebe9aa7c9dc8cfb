package io.github.lanberen.mhriseport;

import android.content.Context;
import android.view.View;

import java.io.File;

// SKELETON: compile placeholder, to be written by issue 11.
final class CaptureButton extends View {
    interface Host { File folder(); void moved(int x, int y); void tick(); }
    int x, y;
    CaptureButton(Context context, Host host) { super(context); }
    int size() { return 96; }
}
