/* libxhremote: the JNI side of NativeSodium, over libsodium. */
#include <jni.h>
#include <sodium.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    crypto_secretstream_xchacha20poly1305_state state;
} stream_handle;

static void fail(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (type != NULL) (*env)->ThrowNew(env, type, message);
}

static jbyteArray result(JNIEnv *env, const unsigned char *data, size_t length) {
    jbyteArray out = (*env)->NewByteArray(env, (jsize) length);
    if (out != NULL && length > 0) (*env)->SetByteArrayRegion(env, out, 0, (jsize) length, (const jbyte *) data);
    return out;
}

/* Copies a Java array into fresh native memory; *length is set. NULL arrays give NULL. */
static unsigned char *take(JNIEnv *env, jbyteArray array, size_t *length) {
    *length = 0;
    if (array == NULL) return NULL;
    *length = (size_t) (*env)->GetArrayLength(env, array);
    unsigned char *copy = malloc(*length + 1);
    if (copy == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, array, 0, (jsize) *length, (jbyte *) copy);
    return copy;
}

static void release(unsigned char *value, size_t length) {
    if (value == NULL) return;
    sodium_memzero(value, length);
    free(value);
}

static int ready(JNIEnv *env) {
    if (sodium_init() < 0) {
        fail(env, "sodium_init failed");
        return 0;
    }
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_NativeSodium_op(
        JNIEnv *env, jclass type, jint operation, jbyteArray leftArray, jbyteArray rightArray,
        jbyteArray thirdArray) {
    (void) type;
    if (!ready(env)) return NULL;
    size_t leftLength, rightLength, thirdLength;
    unsigned char *left = take(env, leftArray, &leftLength);
    unsigned char *right = take(env, rightArray, &rightLength);
    unsigned char *third = take(env, thirdArray, &thirdLength);
    unsigned char out[crypto_box_SEALBYTES + 64];
    jbyteArray value = NULL;
    switch (operation) {
    case 0:
        crypto_hash_sha256(out, left, leftLength);
        value = result(env, out, crypto_hash_sha256_BYTES);
        break;
    case 1:
        if (rightLength != 32 || crypto_generichash(out, 32, left, leftLength, right, rightLength) != 0) {
            fail(env, "keyed hash failed");
            break;
        }
        value = result(env, out, 32);
        break;
    case 2: {
        unsigned char publicKey[crypto_sign_PUBLICKEYBYTES], secretKey[crypto_sign_SECRETKEYBYTES];
        if (leftLength != crypto_sign_SEEDBYTES || crypto_sign_seed_keypair(publicKey, secretKey, left) != 0) {
            fail(env, "public key failed");
        } else {
            value = result(env, publicKey, sizeof publicKey);
        }
        sodium_memzero(secretKey, sizeof secretKey);
        break;
    }
    case 3: {
        unsigned char valid = rightLength == crypto_sign_BYTES && thirdLength == crypto_sign_PUBLICKEYBYTES
                && crypto_sign_verify_detached(right, left, leftLength, third) == 0;
        value = result(env, &valid, 1);
        break;
    }
    case 4: {
        unsigned char pair[crypto_box_PUBLICKEYBYTES + crypto_box_SECRETKEYBYTES];
        crypto_box_keypair(pair, pair + crypto_box_PUBLICKEYBYTES);
        value = result(env, pair, sizeof pair);
        sodium_memzero(pair, sizeof pair);
        break;
    }
    case 5: {
        if (leftLength < crypto_box_SEALBYTES || rightLength != crypto_box_PUBLICKEYBYTES
                || thirdLength != crypto_box_SECRETKEYBYTES) {
            fail(env, "sealed box open failed");
            break;
        }
        size_t plainLength = leftLength - crypto_box_SEALBYTES;
        unsigned char *plain = malloc(plainLength + 1);
        if (plain == NULL || crypto_box_seal_open(plain, left, leftLength, right, third) != 0) {
            fail(env, "sealed box open failed");
        } else {
            value = result(env, plain, plainLength);
        }
        release(plain, plainLength);
        break;
    }
    case 6: {
        unsigned char publicKey[crypto_sign_PUBLICKEYBYTES], secretKey[crypto_sign_SECRETKEYBYTES];
        if (rightLength != crypto_sign_SEEDBYTES || crypto_sign_seed_keypair(publicKey, secretKey, right) != 0
                || crypto_sign_detached(out, NULL, left, leftLength, secretKey) != 0) {
            fail(env, "sign failed");
        } else {
            value = result(env, out, crypto_sign_BYTES);
        }
        sodium_memzero(secretKey, sizeof secretKey);
        break;
    }
    default:
        fail(env, "unknown operation");
    }
    sodium_memzero(out, sizeof out);
    release(left, leftLength);
    release(right, rightLength);
    release(third, thirdLength);
    return value;
}

JNIEXPORT jlong JNICALL Java_com_calvanex_display_NativeSodium_streamCreate(
        JNIEnv *env, jclass type, jbyteArray keyArray, jbyteArray headerArray, jboolean push) {
    (void) type;
    if (!ready(env)) return 0;
    size_t keyLength, headerLength;
    unsigned char *key = take(env, keyArray, &keyLength);
    unsigned char *header = take(env, headerArray, &headerLength);
    stream_handle *handle = sodium_malloc(sizeof(stream_handle));
    int status = -1;
    if (handle != NULL && keyLength == crypto_secretstream_xchacha20poly1305_KEYBYTES
            && headerLength == crypto_secretstream_xchacha20poly1305_HEADERBYTES) {
        if (push) {
            status = crypto_secretstream_xchacha20poly1305_init_push(&handle->state, header, key);
            if (status == 0) (*env)->SetByteArrayRegion(env, headerArray, 0, (jsize) headerLength, (const jbyte *) header);
        } else {
            status = crypto_secretstream_xchacha20poly1305_init_pull(&handle->state, header, key);
        }
    }
    release(key, keyLength);
    release(header, headerLength);
    if (status != 0) {
        if (handle != NULL) sodium_free(handle);
        fail(env, "stream create failed");
        return 0;
    }
    return (jlong) (intptr_t) handle;
}

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_NativeSodium_streamCrypt(
        JNIEnv *env, jclass type, jlong value, jbyteArray inputArray, jboolean push) {
    (void) type;
    stream_handle *handle = (stream_handle *) (intptr_t) value;
    size_t inputLength;
    unsigned char *input = take(env, inputArray, &inputLength);
    jbyteArray out = NULL;
    if (handle == NULL || input == NULL) {
        fail(env, "stream failed");
    } else if (push) {
        size_t outLength = inputLength + crypto_secretstream_xchacha20poly1305_ABYTES;
        unsigned char *cipher = malloc(outLength);
        unsigned long long written = 0;
        if (cipher == NULL || crypto_secretstream_xchacha20poly1305_push(&handle->state, cipher, &written,
                input, inputLength, NULL, 0, crypto_secretstream_xchacha20poly1305_TAG_MESSAGE) != 0) {
            fail(env, "stream encrypt failed");
        } else {
            out = result(env, cipher, (size_t) written);
        }
        release(cipher, outLength);
    } else if (inputLength < crypto_secretstream_xchacha20poly1305_ABYTES) {
        fail(env, "stream decrypt failed");
    } else {
        size_t outLength = inputLength - crypto_secretstream_xchacha20poly1305_ABYTES;
        unsigned char *plain = malloc(outLength + 1);
        unsigned long long written = 0;
        unsigned char tag = 0;
        if (plain == NULL || crypto_secretstream_xchacha20poly1305_pull(&handle->state, plain, &written, &tag,
                input, inputLength, NULL, 0) != 0) {
            fail(env, "stream decrypt failed");
        } else {
            out = result(env, plain, (size_t) written);
        }
        release(plain, outLength);
    }
    release(input, inputLength);
    return out;
}

JNIEXPORT void JNICALL Java_com_calvanex_display_NativeSodium_streamClose(JNIEnv *env, jclass type, jlong value) {
    (void) env;
    (void) type;
    stream_handle *handle = (stream_handle *) (intptr_t) value;
    if (handle != NULL) sodium_free(handle);
}

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_NativeSodium_randomNative(JNIEnv *env, jclass type, jint length) {
    (void) type;
    if (!ready(env)) return NULL;
    if (length < 0) {
        fail(env, "invalid random length");
        return NULL;
    }
    unsigned char *value = malloc((size_t) length + 1);
    if (value == NULL) {
        fail(env, "out of memory");
        return NULL;
    }
    randombytes_buf(value, (size_t) length);
    jbyteArray out = result(env, value, (size_t) length);
    release(value, (size_t) length);
    return out;
}
