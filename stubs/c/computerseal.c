/* Stand-in: the computer's side of the sealed box that carries a relay invitation to the phone
 * (libsodium's crypto_box_seal), for ComputerStandIn. */
#include <jni.h>
#include <sodium.h>
#include <stdlib.h>

JNIEXPORT jbyteArray JNICALL Java_com_calvanex_display_ComputerStandIn_seal(
        JNIEnv *env, jclass type, jbyteArray messageArray, jbyteArray keyArray) {
    (void) type;
    if (sodium_init() < 0 || (*env)->GetArrayLength(env, keyArray) != crypto_box_PUBLICKEYBYTES) return NULL;
    jsize length = (*env)->GetArrayLength(env, messageArray);
    unsigned char key[crypto_box_PUBLICKEYBYTES];
    unsigned char *message = malloc((size_t) length + 1), *sealed = malloc((size_t) length + crypto_box_SEALBYTES);
    jbyteArray out = NULL;
    (*env)->GetByteArrayRegion(env, keyArray, 0, crypto_box_PUBLICKEYBYTES, (jbyte *) key);
    (*env)->GetByteArrayRegion(env, messageArray, 0, length, (jbyte *) message);
    if (message != NULL && sealed != NULL && crypto_box_seal(sealed, message, (unsigned long long) length, key) == 0) {
        out = (*env)->NewByteArray(env, length + crypto_box_SEALBYTES);
        if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, length + crypto_box_SEALBYTES, (const jbyte *) sealed);
    }
    sodium_memzero(message, (size_t) length);
    free(message);
    free(sealed);
    return out;
}
