/*
 * Stand-in for libnnsdk, the game runtime's lifecycle library that GameActivity.RuntimeLifecycle
 * loads. It keeps no runtime: update only takes the call.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_io_github_lanberen_mhriseport_GameActivity_00024RuntimeLifecycle_update(
        JNIEnv *env, jclass c, jboolean resumed, jboolean ending) {
}
