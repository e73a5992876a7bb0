/* Stand-in for the game's native library (libgear): the game engine and renderer behind the
 * Java shell, which can't be had. It only binds the native methods the shell declares; it keeps
 * nothing, runs no game and prints nothing. The native game would also set GameLoop's
 * s_bLocked and s_bForceMinimizeOnResume and call GameLoop.ShowOSK. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeShouldPause(JNIEnv *env, jobject loop) {}

JNIEXPORT jboolean JNICALL Java_com_seldera_gear_GameLoop_nativeProcessBack(JNIEnv *env, jobject loop) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_seldera_gear_GameLoop_nativeUpdateTouchData(JNIEnv *env, jobject loop, jfloatArray xy) {}

JNIEXPORT void JNICALL Java_com_seldera_gear_GearActivity_setKillAppOnExit(JNIEnv *env, jclass cls, jboolean killApp) {}

JNIEXPORT void JNICALL Java_com_seldera_gear_GearAudio_nativeSetupJNI(JNIEnv *env, jobject audio) {}

JNIEXPORT void JNICALL Java_com_billing_Billing_nativeSetupJNI(JNIEnv *env, jobject billing) {}
