/*
 * Stand-in for libnier, the game engine that GameActivity (a NativeActivity) and ModUi load.
 * The game runtime is not rebuilt here: this library only answers the native methods that
 * GameActivity and ModUi declare, so that the Java side runs. It keeps no game. The calls that
 * carry the player's input or settings each write one line with their arguments to stderr, and
 * also to the file that the ENGINE_LOG environment variable names, when it is set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define GAME(name) Java_io_github_lanberen_mhriseport_GameActivity_##name
#define MODUI(name) Java_io_github_lanberen_mhriseport_ModUi_##name

static jboolean menu_open;

static void say(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vfprintf(stderr, format, args);
    va_end(args);
    fputc('\n', stderr);
    fflush(stderr);
    const char *path = getenv("ENGINE_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        va_start(args, format);
        vfprintf(log, format, args);
        va_end(args);
        fputc('\n', log);
        fclose(log);
    }
}

JNIEXPORT void JNICALL GAME(nativeMotion)(JNIEnv *env, jclass c, jfloat ax, jfloat ay, jfloat az,
        jfloat gx, jfloat gy, jfloat gz, jlong t) {
    say("nativeMotion %g %g %g %g %g %g %lld", ax, ay, az, gx, gy, gz, (long long) t);
}

JNIEXPORT void JNICALL GAME(nativePad)(JNIEnv *env, jclass c, jfloat deadzone, jfloat trigger,
        jint rightAxes, jlongArray combos, jlongArray mapping) {
    char text[1024];
    int at = snprintf(text, sizeof text, "nativePad %g %g %d combos", deadzone, trigger, rightAxes);
    jlongArray arrays[2] = {combos, mapping};
    for (int a = 0; a < 2; a++) {
        if (a == 1) at += snprintf(text + at, sizeof text - at, " mapping");
        jsize n = arrays[a] ? (*env)->GetArrayLength(env, arrays[a]) : 0;
        jlong *v = n ? (*env)->GetLongArrayElements(env, arrays[a], NULL) : NULL;
        for (jsize i = 0; i < n && at < (int) sizeof text - 24; i++)
            at += snprintf(text + at, sizeof text - at, " %llx", (unsigned long long) v[i]);
        if (v) (*env)->ReleaseLongArrayElements(env, arrays[a], v, JNI_ABORT);
    }
    say("%s", text);
}

JNIEXPORT jint JNICALL GAME(nativeRumbleRead)(JNIEnv *env, jclass c, jintArray dst) {
    return 0;
}

JNIEXPORT void JNICALL GAME(nativePadForget)(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL GAME(nativeTouchPoint)(JNIEnv *env, jclass c, jint action, jfloat x,
        jfloat y, jlong eventNs, jint width, jint height) {
    say("nativeTouchPoint %d %g %g %lld %d %d", action, x, y, (long long) eventNs, width, height);
}

JNIEXPORT void JNICALL GAME(nativeLog)(JNIEnv *env, jclass c, jstring line) {
    const char *text = line ? (*env)->GetStringUTFChars(env, line, NULL) : NULL;
    fprintf(stderr, "%s\n", text ? text : "");
    fflush(stderr);
    if (text) (*env)->ReleaseStringUTFChars(env, line, text);
}

JNIEXPORT void JNICALL GAME(nativeTextAnswer)(JNIEnv *env, jclass c, jint id, jstring answer) {
    const char *text = answer ? (*env)->GetStringUTFChars(env, answer, NULL) : NULL;
    say("nativeTextAnswer %d %s", id, text ? text : "(null)");
    if (text) (*env)->ReleaseStringUTFChars(env, answer, text);
}

JNIEXPORT void JNICALL GAME(nativeTouch)(JNIEnv *env, jclass c, jlong buttons, jint sticks,
        jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    say("nativeTouch %lld %x %g %g %g %g", (long long) buttons, sticks, lx, ly, rx, ry);
}

JNIEXPORT void JNICALL GAME(nativeTurbo)(JNIEnv *env, jclass c, jboolean on) {
    say("nativeTurbo %s", on ? "true" : "false");
}

JNIEXPORT void JNICALL MODUI(nativeCreate)(JNIEnv *env, jclass c, jfloat scale) {}
JNIEXPORT void JNICALL MODUI(nativeClose)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL MODUI(nativeSize)(JNIEnv *env, jclass c, jint w, jint h) {}
JNIEXPORT jint JNICALL MODUI(nativeFrame)(JNIEnv *env, jclass c, jint w, jint h) { return 0; }
JNIEXPORT jboolean JNICALL MODUI(nativeWindowAt)(JNIEnv *env, jclass c, jfloat x, jfloat y) {
    return JNI_FALSE;
}
JNIEXPORT jboolean JNICALL MODUI(nativePending)(JNIEnv *env, jclass c) { return JNI_FALSE; }
JNIEXPORT void JNICALL MODUI(nativeTouch)(JNIEnv *env, jclass c, jfloat x, jfloat y,
        jboolean down) {
    say("ModUi.nativeTouch %g %g %s", x, y, down ? "true" : "false");
}

JNIEXPORT void JNICALL MODUI(nativeMenu)(JNIEnv *env, jclass c, jboolean open) {
    menu_open = open;
    say("nativeMenu %s", open ? "true" : "false");
}

JNIEXPORT jboolean JNICALL MODUI(nativeMenuOpen)(JNIEnv *env, jclass c) { return menu_open; }
JNIEXPORT void JNICALL MODUI(nativeScale)(JNIEnv *env, jclass c, jfloat scale) {
    say("nativeScale %g", scale);
}
JNIEXPORT void JNICALL MODUI(nativeOpacity)(JNIEnv *env, jclass c, jfloat opacity) {
    say("nativeOpacity %g", opacity);
}
JNIEXPORT void JNICALL MODUI(nativeChar)(JNIEnv *env, jclass c, jint cp) {
    say("nativeChar %d", cp);
}

/* 2: a Lua runtime running its scripts. */
JNIEXPORT jint JNICALL MODUI(nativeRuntime)(JNIEnv *env, jclass c) { return 2; }
