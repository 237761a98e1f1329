/*
 * Native part of AppConfig (System.loadLibrary("util")): hands the app the server user and
 * password and the crypto keys. The values are settings of the host, read from the system
 * properties below; the backend reads the same settings.
 */
#include <jni.h>
#include <string.h>

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring empty = (*env)->NewStringUTF(env, "");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, empty);
}

static jbyteArray propertyBytes(JNIEnv *env, const char *name) {
    jstring value = property(env, name);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    jsize length = (jsize) strlen(chars);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return bytes;
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_AppConfig_getServerUsername(JNIEnv *env, jclass c) {
    return property(env, "cluber.server.username");
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_AppConfig_getServerPassword(JNIEnv *env, jclass c) {
    return property(env, "cluber.server.password");
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_AppConfig_getServerCrypto(JNIEnv *env, jclass c) {
    return property(env, "cluber.server.crypto");
}

JNIEXPORT jstring JNICALL Java_br_com_wellaren_cluberlibrary_AppConfig_getCryptoKey(JNIEnv *env, jclass c) {
    return property(env, "cluber.crypto.key");
}

JNIEXPORT jbyteArray JNICALL Java_br_com_wellaren_cluberlibrary_AppConfig_getCryptoIV(JNIEnv *env, jclass c) {
    return propertyBytes(env, "cluber.crypto.iv");
}

JNIEXPORT jbyteArray JNICALL Java_br_com_wellaren_cluberlibrary_AppConfig_getServerCryptoIV(JNIEnv *env, jclass c) {
    return propertyBytes(env, "cluber.server.crypto.iv");
}
