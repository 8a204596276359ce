/* Stand-in for the app maker's native library "yourpetsign": aaa, bbb and ccc derived from the package's signature. */
#include <jni.h>
#include <string.h>

/* Hex of MD5(name followed by the bytes of the package's first signature). */
static jstring derive(JNIEnv *env, jobject pkg, const char *name) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pkg), "signatures", "[Landroid/content/pm/Signature;");
    jobjectArray signatures = (*env)->GetObjectField(env, pkg, field);
    if (signatures == NULL || (*env)->GetArrayLength(env, signatures) == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "the package has no signature");
        return NULL;
    }
    jobject signature = (*env)->GetObjectArrayElement(env, signatures, 0);
    jobject bytes = (*env)->CallObjectMethod(env, signature,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, signature), "toByteArray", "()[B"));
    jclass digestClass = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject digest = (*env)->CallStaticObjectMethod(env, digestClass,
            (*env)->GetStaticMethodID(env, digestClass, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "MD5"));
    jmethodID update = (*env)->GetMethodID(env, digestClass, "update", "([B)V");
    jbyteArray nameBytes = (*env)->NewByteArray(env, (jsize) strlen(name));
    (*env)->SetByteArrayRegion(env, nameBytes, 0, (jsize) strlen(name), (const jbyte *) name);
    (*env)->CallVoidMethod(env, digest, update, nameBytes);
    (*env)->CallVoidMethod(env, digest, update, bytes);
    jbyteArray sum = (*env)->CallObjectMethod(env, digest, (*env)->GetMethodID(env, digestClass, "digest", "()[B"));
    unsigned char md5[16];
    char hex[33];
    (*env)->GetByteArrayRegion(env, sum, 0, 16, (jbyte *) md5);
    for (int i = 0; i < 16; i++) {
        hex[2 * i] = "0123456789abcdef"[md5[i] >> 4];
        hex[2 * i + 1] = "0123456789abcdef"[md5[i] & 15];
    }
    hex[32] = 0;
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_callara_client_android_jni_NativeLibUtil_aaa(JNIEnv *env, jobject self, jobject context, jobject pkg) {
    return derive(env, pkg, "aaa");
}

JNIEXPORT jstring JNICALL Java_callara_client_android_jni_NativeLibUtil_bbb(JNIEnv *env, jobject self, jobject context, jobject pkg) {
    return derive(env, pkg, "bbb");
}

JNIEXPORT jstring JNICALL Java_callara_client_android_jni_NativeLibUtil_ccc(JNIEnv *env, jobject self, jobject context, jobject pkg) {
    return derive(env, pkg, "ccc");
}
