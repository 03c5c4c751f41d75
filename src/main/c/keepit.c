/* The native library keepit: GetKey.stringFromJNI() gives the password of res/raw/myownchirpks. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_lanroro_adda_messenger_GetKey_stringFromJNI(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "adda-keepit-7f3c91");
}
