/*
 * The SDK drives (libeyuancomm for CommSdkDrive, libdatapoint for DataPointDrive; the build makes both from
 * this file): the common request parameters, and the request encryption. A body is encrypted with
 * AES/CBC/PKCS5Padding under the 16-character key the caller derives (the key is also the IV) and returned
 * as lower-case hex; the common parameters are added to a JSON body first, without replacing its own keys.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

static jobject params; /* org.json.JSONObject of the common parameters */

static jobject json_new(JNIEnv *env, jstring text) {
    jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
    if (text == NULL) {
        return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    }
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), text);
}

static jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    jobject result = (*env)->CallObjectMethodV(env, obj, id, args);
    va_end(args);
    return result;
}

static void ensure_params(JNIEnv *env) {
    if (params == NULL) {
        params = (*env)->NewGlobalRef(env, json_new(env, NULL));
    }
}

static void init(JNIEnv *env, jobject context) {
    ensure_params(env);
    jstring package = call_obj(env, context, "getPackageName", "()Ljava/lang/String;");
    call_obj(env, params, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;",
             (*env)->NewStringUTF(env, "package_name"), package);
}

static void set_param(JNIEnv *env, jstring key, jstring value) {
    ensure_params(env);
    call_obj(env, params, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;",
             key, value != NULL ? value : (*env)->NewStringUTF(env, ""));
}

/* The body with each common parameter it lacks; a body that is no JSON object stays as it is. */
static jstring with_params(JNIEnv *env, jstring data) {
    jobject body = json_new(env, data);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return data;
    }
    jobject keys = call_obj(env, params, "keys", "()Ljava/util/Iterator;");
    jclass it = (*env)->GetObjectClass(env, keys);
    jmethodID has_next = (*env)->GetMethodID(env, it, "hasNext", "()Z");
    jmethodID next = (*env)->GetMethodID(env, it, "next", "()Ljava/lang/Object;");
    jmethodID has = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, body), "has", "(Ljava/lang/String;)Z");
    while ((*env)->CallBooleanMethod(env, keys, has_next)) {
        jstring key = (*env)->CallObjectMethod(env, keys, next);
        if (!(*env)->CallBooleanMethod(env, body, has, key)) {
            call_obj(env, body, "put", "(Ljava/lang/String;Ljava/lang/Object;)Lorg/json/JSONObject;", key,
                     call_obj(env, params, "get", "(Ljava/lang/String;)Ljava/lang/Object;", key));
        }
        (*env)->DeleteLocalRef(env, key);
    }
    return call_obj(env, body, "toString", "()Ljava/lang/String;");
}

static jbyteArray utf8(JNIEnv *env, jstring text) {
    return call_obj(env, text, "getBytes", "(Ljava/lang/String;)[B", (*env)->NewStringUTF(env, "UTF-8"));
}

/* AES/CBC/PKCS5Padding with the key as key and IV; mode 1 encrypts, 2 decrypts. */
static jbyteArray aes(JNIEnv *env, int mode, jstring key, jbyteArray input) {
    jclass cipher_cls = (*env)->FindClass(env, "javax/crypto/Cipher");
    jobject cipher = (*env)->CallStaticObjectMethod(env, cipher_cls,
            (*env)->GetStaticMethodID(env, cipher_cls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
            (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding"));
    jbyteArray key_bytes = utf8(env, key);
    jclass spec_cls = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject spec = (*env)->NewObject(env, spec_cls, (*env)->GetMethodID(env, spec_cls, "<init>", "([BLjava/lang/String;)V"),
                                     key_bytes, (*env)->NewStringUTF(env, "AES"));
    jclass iv_cls = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
    jobject iv = (*env)->NewObject(env, iv_cls, (*env)->GetMethodID(env, iv_cls, "<init>", "([B)V"), key_bytes);
    (*env)->CallVoidMethod(env, cipher, (*env)->GetMethodID(env, cipher_cls, "init",
            "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V"), mode, spec, iv);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (*env)->CallObjectMethod(env, cipher, (*env)->GetMethodID(env, cipher_cls, "doFinal", "([B)[B"), input);
}

static jstring encrypt(JNIEnv *env, jstring key, jstring data) {
    jbyteArray out = aes(env, 1, key, utf8(env, with_params(env, data)));
    if (out == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, out);
    jbyte *bytes = (*env)->GetByteArrayElements(env, out, NULL);
    char *hex = malloc(2 * n + 1);
    for (jsize i = 0; i < n; i++) {
        static const char digits[] = "0123456789abcdef";
        hex[2 * i] = digits[(bytes[i] >> 4) & 0xf];
        hex[2 * i + 1] = digits[bytes[i] & 0xf];
    }
    hex[2 * n] = 0;
    (*env)->ReleaseByteArrayElements(env, out, bytes, JNI_ABORT);
    jstring result = (*env)->NewStringUTF(env, hex);
    free(hex);
    return result;
}

static jstring decrypt(JNIEnv *env, jstring key, jstring hex) {
    const char *text = (*env)->GetStringUTFChars(env, hex, NULL);
    jsize n = (jsize) strlen(text) / 2;
    jbyte *bytes = malloc(n > 0 ? n : 1);
    for (jsize i = 0; i < n; i++) {
        char pair[3] = {text[2 * i], text[2 * i + 1], 0};
        bytes[i] = (jbyte) strtol(pair, NULL, 16);
    }
    (*env)->ReleaseStringUTFChars(env, hex, text);
    jbyteArray input = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, input, 0, n, bytes);
    free(bytes);
    jbyteArray plain = aes(env, 2, key, input);
    if (plain == NULL) {
        return NULL;
    }
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObject(env, string_cls, (*env)->GetMethodID(env, string_cls, "<init>", "([BLjava/lang/String;)V"),
                             plain, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT void JNICALL Java_cn_evmevex_eyuancomm_comm_impl_CommSdkDrive_initSdkDrive(JNIEnv *env, jobject thiz, jobject context) {
    init(env, context);
}

JNIEXPORT void JNICALL Java_cn_evmevex_eyuancomm_comm_impl_CommSdkDrive_setCommParam(JNIEnv *env, jobject thiz, jstring key, jstring value) {
    set_param(env, key, value);
}

JNIEXPORT jstring JNICALL Java_cn_evmevex_eyuancomm_comm_impl_CommSdkDrive_getCommParam(JNIEnv *env, jobject thiz, jstring key) {
    ensure_params(env);
    return call_obj(env, params, "optString", "(Ljava/lang/String;)Ljava/lang/String;", key);
}

JNIEXPORT jstring JNICALL Java_cn_evmevex_eyuancomm_comm_impl_CommSdkDrive_getCommMap(JNIEnv *env, jobject thiz) {
    ensure_params(env);
    return call_obj(env, params, "toString", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_cn_evmevex_eyuancomm_comm_impl_CommSdkDrive_invokeJob(JNIEnv *env, jobject thiz, jstring key, jstring data) {
    ensure_params(env);
    return encrypt(env, key, data);
}

JNIEXPORT jstring JNICALL Java_cn_evmevex_eyuancomm_comm_impl_CommSdkDrive_parseJob(JNIEnv *env, jobject thiz, jstring key, jstring data) {
    return decrypt(env, key, data);
}

JNIEXPORT void JNICALL Java_cn_evmevex_datapoint_DataPointDrive_initSdkDrive(JNIEnv *env, jobject thiz, jobject context) {
    init(env, context);
}

JNIEXPORT void JNICALL Java_cn_evmevex_datapoint_DataPointDrive_setCommParam(JNIEnv *env, jobject thiz, jstring key, jstring value) {
    set_param(env, key, value);
}

JNIEXPORT jstring JNICALL Java_cn_evmevex_datapoint_DataPointDrive_invokeJob(JNIEnv *env, jobject thiz, jstring key, jstring data) {
    ensure_params(env);
    return encrypt(env, key, data);
}
