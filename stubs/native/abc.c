/*
 * Stand-in for the game's native engine library "abc", which can't be had here. It holds a
 * handle per engine and gives plain answers; it runs no game.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jlong JNICALL Java_effects_NativeBridge_n(JNIEnv *env, jclass cls, jint type, jobject buffer, jint offset, jobject assets)
{
	return (jlong)(size_t)calloc(1, 16);
}

JNIEXPORT void JNICALL Java_effects_NativeBridge_w(JNIEnv *env, jclass cls, jlong handle, jint first, jint second, jbyteArray data)
{
}

JNIEXPORT jint JNICALL Java_effects_NativeBridge_l(JNIEnv *env, jclass cls, jlong handle, jint a, jint b, jint c, jint d, jint e, jboolean flag)
{
	return 0;
}

JNIEXPORT jboolean JNICALL Java_effects_NativeBridge_o(JNIEnv *env, jclass cls, jlong handle, jstring key)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_effects_NativeBridge_d(JNIEnv *env, jclass cls, jlong handle)
{
	free((void *)(size_t)handle);
	return 0;
}
