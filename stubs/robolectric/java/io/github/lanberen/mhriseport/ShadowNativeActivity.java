package io.github.lanberen.mhriseport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for NativeActivity's native half under Robolectric, which has no shadow for it: the
 * real onCreate loads the engine through a dex class loader and fails on the JVM. This one runs
 * Activity.onCreate in its place, so that GameActivity's own lifecycle runs whole. Registered in
 * robolectric.properties.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle saved) {
        reflector(ActivityReflector.class, real).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle saved);
    }
}
