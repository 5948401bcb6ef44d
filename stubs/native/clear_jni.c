/*
 * Stand-in for libmobilesafe360_clear-jni-3.4.so, the native library of TrashClearDatabaseNative,
 * which can't be had. Each called native function is handed to the Java class
 * stubs.clearjni.ClearJni (stubs/java), which does the work.
 */
#include <jni.h>

static jclass worker;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass found = (*env)->FindClass(env, "stubs/clearjni/ClearJni");
    if (found == NULL) {
        return JNI_ERR;
    }
    worker = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_6;
}

#define NATIVE(name) Java_com_qihoo360_mobilesafe_opti_jni_dex_TrashClearDatabaseNative_##name
#define METHOD(name, sig) (*env)->GetStaticMethodID(env, worker, name, sig)
#define BYTES "[B"
#define STR "Ljava/lang/String;"

JNIEXPORT jint JNICALL NATIVE(f1)(JNIEnv *env, jclass c, jstring dir, jstring name) {
    return (*env)->CallStaticIntMethod(env, worker, METHOD("f1", "(" STR STR ")I"), dir, name);
}

JNIEXPORT void JNICALL NATIVE(f2)(JNIEnv *env, jclass c, jint handle) {
    (*env)->CallStaticVoidMethod(env, worker, METHOD("f2", "(I)V"), handle);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f3)(JNIEnv *env, jclass c, jint handle, jstring packageName) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f3", "(I" STR ")" BYTES), handle, packageName);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f4)(JNIEnv *env, jclass c, jint handle, jint id) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f4", "(II)" BYTES), handle, id);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f5)(JNIEnv *env, jclass c, jint handle, jbyteArray keys) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f5", "(I" BYTES ")" BYTES), handle, keys);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f6)(JNIEnv *env, jclass c, jint handle) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f6", "(I)" BYTES), handle);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f7)(JNIEnv *env, jclass c, jint handle) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f7", "(I)" BYTES), handle);
}

JNIEXPORT jint JNICALL NATIVE(f9)(JNIEnv *env, jclass c, jstring tempPath, jboolean localized) {
    return (*env)->CallStaticIntMethod(env, worker, METHOD("f9", "(" STR "Z)I"), tempPath, localized);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f16)(JNIEnv *env, jclass c, jstring dir, jint max) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f16", "(" STR "I)" BYTES), dir, max);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f17)(JNIEnv *env, jclass c, jstring dir) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f17", "(" STR ")" BYTES), dir);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f20)(JNIEnv *env, jclass c, jint handle, jstring name) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f20", "(I" STR ")" BYTES), handle, name);
}

JNIEXPORT jstring JNICALL NATIVE(f26)(JNIEnv *env, jclass c, jlong time) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f26", "(J)" STR), time);
}

JNIEXPORT jstring JNICALL NATIVE(f27)(JNIEnv *env, jclass c, jlong time) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f27", "(J)" STR), time);
}

JNIEXPORT jint JNICALL NATIVE(f30)(JNIEnv *env, jclass c, jstring from, jstring to) {
    return (*env)->CallStaticIntMethod(env, worker, METHOD("f30", "(" STR STR ")I"), from, to);
}

JNIEXPORT jlong JNICALL NATIVE(f11)(JNIEnv *env, jclass c, jint handle) {
    return (*env)->CallStaticLongMethod(env, worker, METHOD("f11", "(I)J"), handle);
}

#define PACKET(name) \
JNIEXPORT jbyteArray JNICALL NATIVE(name)(JNIEnv *env, jclass c, jint handle, jbyteArray data) { \
    return (*env)->CallStaticObjectMethod(env, worker, METHOD(#name, "(I" BYTES ")" BYTES), handle, data); \
}

PACKET(f12)
PACKET(f13)
PACKET(f14)
PACKET(f15)
PACKET(f23)
PACKET(f24)

JNIEXPORT jint JNICALL NATIVE(f21)(JNIEnv *env, jclass c, jstring dir, jstring name) {
    return (*env)->CallStaticIntMethod(env, worker, METHOD("f21", "(" STR STR ")I"), dir, name);
}

JNIEXPORT jbyteArray JNICALL NATIVE(f22)(JNIEnv *env, jclass c, jint handle) {
    return (*env)->CallStaticObjectMethod(env, worker, METHOD("f22", "(I)" BYTES), handle);
}
