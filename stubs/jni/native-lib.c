/*
 * Stand-in for libnative-lib, the native part of utils/JniUtils.java: hand-gesture recognition on
 * gesture.jpg. The original native code is not in the project and no served package gives such a
 * recognizer, so this plain stand-in always answers an empty array (no gesture found).
 */
#include <jni.h>

JNIEXPORT jintArray JNICALL
Java_com_mitabex_skydrone_utils_JniUtils_nativeGestureRecognition(JNIEnv *env, jclass cls) {
    return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jintArray JNICALL
Java_com_mitabex_skydrone_utils_JniUtils_nativeGestureRecognition2(JNIEnv *env, jclass cls) {
    return (*env)->NewIntArray(env, 0);
}
