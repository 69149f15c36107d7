/*
 * Stand-in for libdpconnect, the publisher's native payload codec that ConnectionHelper loads with
 * System.loadLibrary("dpconnect"). The original library can't be had here; this one implements the
 * four JNI functions that com.ralvavan.dp.connection.ConnectionHelper declares, with a plain
 * encoding that the kiosk server stand-in (stubs/server) shares:
 *
 *  - a request payload (JSON text) is sent as the standard Base64 (no line breaks) of its UTF-8 bytes;
 *  - a response is the envelope {"crypt": B64(json), "seal": {"crypted": B64(n), "envKey": B64(k)}}
 *    where n is the byte length of the JSON in decimal and k the certificate's server key. Java
 *    Base64-decodes the three fields; stringWithDataDictionary checks the seal against the context
 *    and returns the JSON text, or null when the seal does not match.
 *
 * No secret is kept and nothing is encrypted: this is a transport encoding, not a protection.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* The context made by initCCCrypto: copies of the two certificate keys. */
typedef struct {
    char *server_key;
    char *application_key;
} cccrypto_context;

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* Copies a Java string as modified UTF-8 into a new C string (NULL for a null string). */
static char *copy_jstring(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;
    if (s == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        return NULL;
    }
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Standard Base64 of len bytes, NUL-terminated, no line breaks. */
static char *base64_encode(const unsigned char *in, size_t len)
{
    size_t out_len = 4 * ((len + 2) / 3);
    char *out = malloc(out_len + 1);
    size_t i, j = 0;
    if (out == NULL) {
        return NULL;
    }
    for (i = 0; i + 2 < len; i += 3) {
        unsigned v = (in[i] << 16) | (in[i + 1] << 8) | in[i + 2];
        out[j++] = B64[(v >> 18) & 63];
        out[j++] = B64[(v >> 12) & 63];
        out[j++] = B64[(v >> 6) & 63];
        out[j++] = B64[v & 63];
    }
    if (i < len) {
        unsigned v = in[i] << 16;
        if (i + 1 < len) {
            v |= in[i + 1] << 8;
        }
        out[j++] = B64[(v >> 18) & 63];
        out[j++] = B64[(v >> 12) & 63];
        out[j++] = (i + 1 < len) ? B64[(v >> 6) & 63] : '=';
        out[j++] = '=';
    }
    out[j] = '\0';
    return out;
}

/* The UTF-8 bytes of a Java string, through String.getBytes("UTF-8") (real UTF-8, not modified UTF-8). */
static jbyteArray utf8_bytes(JNIEnv *env, jstring s)
{
    jclass string_class = (*env)->GetObjectClass(env, s);
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    if (get_bytes == NULL || charset == NULL) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, s, get_bytes, charset);
}

/* new String(bytes, "UTF-8"). */
static jstring utf8_string(JNIEnv *env, jbyteArray bytes)
{
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor;
    jstring charset;
    if (string_class == NULL) {
        return NULL;
    }
    ctor = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (ctor == NULL || charset == NULL) {
        return NULL;
    }
    return (jstring) (*env)->NewObject(env, string_class, ctor, bytes, charset);
}

/* True when the Java byte array holds exactly the bytes of the C string text. */
static int bytes_equal(JNIEnv *env, jbyteArray array, const char *text)
{
    jsize len;
    jbyte *bytes;
    int equal;
    if (array == NULL || text == NULL) {
        return 0;
    }
    len = (*env)->GetArrayLength(env, array);
    if ((size_t) len != strlen(text)) {
        return 0;
    }
    bytes = (*env)->GetByteArrayElements(env, array, NULL);
    if (bytes == NULL) {
        return 0;
    }
    equal = memcmp(bytes, text, (size_t) len) == 0;
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return equal;
}

/* long initCCCrypto(String serverKey, String applicationKey): 0 when a key is missing. */
JNIEXPORT jlong JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_initCCCrypto(JNIEnv *env, jclass clazz, jstring server_key, jstring application_key)
{
    cccrypto_context *ctx;
    (void) clazz;
    if (server_key == NULL || application_key == NULL) {
        return 0;
    }
    ctx = calloc(1, sizeof(cccrypto_context));
    if (ctx == NULL) {
        return 0;
    }
    ctx->server_key = copy_jstring(env, server_key);
    ctx->application_key = copy_jstring(env, application_key);
    if (ctx->server_key == NULL || ctx->application_key == NULL) {
        free(ctx->server_key);
        free(ctx->application_key);
        free(ctx);
        return 0;
    }
    return (jlong) (intptr_t) ctx;
}

/* void freeCCCrypto(long ctx) */
JNIEXPORT void JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_freeCCCrypto(JNIEnv *env, jclass clazz, jlong handle)
{
    cccrypto_context *ctx = (cccrypto_context *) (intptr_t) handle;
    (void) env;
    (void) clazz;
    if (ctx != NULL) {
        free(ctx->server_key);
        free(ctx->application_key);
        free(ctx);
    }
}

/* String encodedDataWithString(long ctx, String json): Base64 of the UTF-8 bytes, null without a context. */
JNIEXPORT jstring JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_encodedDataWithString(JNIEnv *env, jclass clazz, jlong handle, jstring text)
{
    jbyteArray bytes;
    jbyte *raw;
    jsize len;
    char *encoded;
    jstring result;
    (void) clazz;
    if (handle == 0 || text == NULL) {
        return NULL;
    }
    bytes = utf8_bytes(env, text);
    if (bytes == NULL) {
        return NULL;
    }
    len = (*env)->GetArrayLength(env, bytes);
    raw = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (raw == NULL) {
        return NULL;
    }
    encoded = base64_encode((const unsigned char *) raw, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, bytes, raw, JNI_ABORT);
    if (encoded == NULL) {
        return NULL;
    }
    result = (*env)->NewStringUTF(env, encoded);
    free(encoded);
    return result;
}

/*
 * String stringWithDataDictionary(long ctx, byte[] crypt, byte[] sealCrypted, byte[] sealEnvKey):
 * the JSON text held in crypt when the seal names this context's server key and crypt's length,
 * null otherwise.
 */
JNIEXPORT jstring JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_stringWithDataDictionary(JNIEnv *env, jclass clazz, jlong handle, jbyteArray crypt, jbyteArray seal_crypted, jbyteArray seal_env_key)
{
    cccrypto_context *ctx = (cccrypto_context *) (intptr_t) handle;
    char length_text[24];
    (void) clazz;
    if (ctx == NULL || crypt == NULL) {
        return NULL;
    }
    if (!bytes_equal(env, seal_env_key, ctx->server_key)) {
        return NULL;
    }
    snprintf(length_text, sizeof(length_text), "%ld", (long) (*env)->GetArrayLength(env, crypt));
    if (!bytes_equal(env, seal_crypted, length_text)) {
        return NULL;
    }
    return utf8_string(env, crypt);
}
